// Stand-in for the host application: the kind of client being served (e.g. "frontend", "backend").
package ch.tocco.nice2.netui.client;

public class ClientType {
    private final String type;

    public ClientType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type;
    }
}
