// Stand-in for the host application: the application's global facts, here its run environment.
package ch.tocco.nice2.boot;

import java.util.Locale;

public final class Nice2 {
    public static final String RUN_ENV_PROPERTY = "nice2.runEnv";

    private Nice2() {
    }

    public static RunEnv getRunEnv() {
        String value = System.getProperty(RUN_ENV_PROPERTY);
        if (value == null || value.isBlank()) {
            return RunEnv.DEVELOPMENT;
        }
        return RunEnv.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
