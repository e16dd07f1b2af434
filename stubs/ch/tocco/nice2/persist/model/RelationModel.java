// Stand-in for the host application: a relation by foreign-key column. A to-one relation keeps the
// column in its own table, a to-many one in the target's table.
package ch.tocco.nice2.persist.model;

public class RelationModel {
    private final String name;
    private final EntityModel targetEntity;
    private final String column;
    private final boolean toMany;

    public RelationModel(String name, EntityModel targetEntity, String column, boolean toMany) {
        this.name = name;
        this.targetEntity = targetEntity;
        this.column = column;
        this.toMany = toMany;
    }

    public String getName() {
        return name;
    }

    public EntityModel getTargetEntity() {
        return targetEntity;
    }

    public String getColumn() {
        return column;
    }

    public boolean isToMany() {
        return toMany;
    }
}
