// Stand-in for the host application: the current business unit per thread.
package ch.tocco.nice2.businessunit;

public class BusinessUnitManager {
    private final ThreadLocal<BusinessUnit> current = ThreadLocal.withInitial(() -> BusinessUnit.NULL_BUSINESS_UNIT);

    public BusinessUnit getCurrentBusinessUnit() {
        return current.get();
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        current.set(businessUnit == null ? BusinessUnit.NULL_BUSINESS_UNIT : businessUnit);
    }
}
