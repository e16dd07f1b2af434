// Stand-in for the host application: logs principals in and holds the policy, a deny list of
// "Entity.field" read permissions; privileged mode (nesting, per thread) allows everything.
package ch.tocco.nice2.security;

import java.security.Principal;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityManager {
    private final Set<String> deniedReads = ConcurrentHashMap.newKeySet();
    private final ThreadLocal<Integer> privileged = ThreadLocal.withInitial(() -> 0);

    public SecurityContext login(Principal principal) {
        return new SecurityContext(principal, this);
    }

    public void denyRead(String entityDotField) {
        deniedReads.add(entityDotField);
    }

    public void enterPrivileged() {
        privileged.set(privileged.get() + 1);
    }

    public void exitPrivileged() {
        privileged.set(privileged.get() - 1);
    }

    boolean mayRead(String entityName, String field) {
        return privileged.get() > 0 || !deniedReads.contains(entityName + "." + field);
    }
}
