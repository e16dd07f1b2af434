// Stand-in for the host application: a permission to access a field of an entity.
package ch.tocco.nice2.persist.security;

public final class AccessPermission {
    private final String field;

    private AccessPermission(String field) {
        this.field = field;
    }

    /** The permission to read the field; the stand-in knows no other. */
    public static AccessPermission read(String field) {
        return new AccessPermission(field);
    }

    public String getField() {
        return field;
    }
}
