// Stand-in for the host application: the entity asked for does not exist.
package ch.tocco.nice2.persist.entity;

public class NoEntityToLoadException extends RuntimeException {
    public NoEntityToLoadException(String message) {
        super(message);
    }
}
