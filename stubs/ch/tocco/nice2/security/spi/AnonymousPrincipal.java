// Stand-in for the host application: the principal of nobody logged in.
package ch.tocco.nice2.security.spi;

import java.security.Principal;

public final class AnonymousPrincipal implements Principal {
    public static final AnonymousPrincipal INSTANCE = new AnonymousPrincipal();

    private AnonymousPrincipal() {
    }

    @Override
    public String getName() {
        return "anonymous";
    }
}
