// Stand-in for the host application: an information for the user, given as a text resource key.
package ch.tocco.nice2.netui.dwr;

public class TextresourceInformationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String key;

    public TextresourceInformationException(String key) {
        super(key);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
