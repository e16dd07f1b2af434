// Stand-in for the host application: a failure while executing a remote call from the client.
package ch.tocco.nice2.netui.bind;

public class RpcExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public RpcExecutionException(String message) {
        super(message);
    }
}
