// Stand-in for the host application: the security of one logged-in principal.
package ch.tocco.nice2.security;

import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.security.AccessPermission;

import java.security.Principal;

public class SecurityContext {
    private final SecurityManager securityManager;

    SecurityContext(Principal principal, SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    public Guard getGuard(Entity entity) {
        return permission -> securityManager.mayRead(entity.getModel().getName(), permission.getField());
    }

    public interface Guard {
        boolean askPermission(AccessPermission permission);
    }
}
