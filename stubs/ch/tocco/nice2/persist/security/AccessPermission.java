// Stand-in for the host application: a permission to access a field of an entity.
package ch.tocco.nice2.persist.security;

public final class AccessPermission {
    private final String action;
    private final String field;

    private AccessPermission(String action, String field) {
        this.action = action;
        this.field = field;
    }

    public static AccessPermission read(String field) {
        return new AccessPermission("read", field);
    }

    public String getAction() {
        return action;
    }

    public String getField() {
        return field;
    }
}
