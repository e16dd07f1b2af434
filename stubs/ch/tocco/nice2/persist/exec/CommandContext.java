// Stand-in for the host application: what a command runs with.
package ch.tocco.nice2.persist.exec;

import ch.tocco.nice2.persist.Context;

public class CommandContext {
    private final Context context;

    public CommandContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
