// Stand-in for the host application: work done after a transaction was committed, with what the
// transaction created, updated and deleted.
package ch.tocco.nice2.persist.util;

import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityId;
import ch.tocco.nice2.persist.exec.CommandContext;

import java.util.List;

public abstract class AfterCommitTask {
    List<Entity> createdEntities = List.of();
    List<Entity> updatedEntities = List.of();
    List<EntityId> deletedEntities = List.of();

    public Iterable<Entity> getCreatedEntities() {
        return createdEntities;
    }

    public Iterable<Entity> getUpdatedEntities() {
        return updatedEntities;
    }

    public Iterable<EntityId> getDeletedEntities() {
        return deletedEntities;
    }

    public abstract void onAfterCommit(CommandContext commandContext);
}
