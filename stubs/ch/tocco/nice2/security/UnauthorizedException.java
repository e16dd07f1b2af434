// Stand-in for the host application: access was refused.
package ch.tocco.nice2.security;

public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
