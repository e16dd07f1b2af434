// Stand-in for the host application: the security context of the current thread.
package ch.tocco.nice2.security;

import ch.tocco.nice2.boot.executioncontext.ExecutionContext;

public final class SecurityUtil {
    private SecurityUtil() {
    }

    /** Null when nobody is logged in on this thread. */
    public static SecurityContext getSecurityContext() {
        return ExecutionContext.Current.get().getContext(SecurityContext.class);
    }
}
