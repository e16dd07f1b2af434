// Stand-in for the host application: a business unit (tenant) identified by its id.
package ch.tocco.nice2.businessunit;

public class BusinessUnit {
    public static final BusinessUnit NULL_BUSINESS_UNIT = new BusinessUnit("NULL_BU");

    private final String id;

    public BusinessUnit(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
