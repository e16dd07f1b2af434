// Stand-in for the host application: the checked failure of the persistence layer.
package ch.tocco.nice2.persist;

public class PersistException extends Exception {
    public PersistException(String message) {
        super(message);
    }

    public PersistException(String message, Throwable cause) {
        super(message, cause);
    }
}
