// Stand-in for the host application: control of the entity cache. The stand-in loads every
// entity from its table and keeps no cache, so there is nothing to clear.
package ch.tocco.nice2.persist.entity;

public class CacheControl {
    public void clearEntity(String entityName, PrimaryKey key) {
    }
}
