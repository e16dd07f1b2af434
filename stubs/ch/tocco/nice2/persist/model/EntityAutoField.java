// Stand-in for the host application: the fields that the persistence layer maintains itself.
package ch.tocco.nice2.persist.model;

public enum EntityAutoField {
    version, create_timestamp, update_timestamp, create_user, update_user
}
