// Stand-in for the host application: a listener that the context tells after each commit; it
// hands what the transaction changed to a fresh after-commit task and runs it through the executor.
package ch.tocco.nice2.persist.util;

import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityId;
import ch.tocco.nice2.persist.exec.CommandExecutor;

import java.util.List;

public abstract class CollectingAfterCommitListener {
    private final CommandExecutor commandExecutor;

    protected CollectingAfterCommitListener(Context context, CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
        context.addAfterCommitListener(this);
    }

    protected abstract AfterCommitTask getAfterCommitTask();

    public void afterCommit(List<Entity> created, List<Entity> updated, List<EntityId> deleted) {
        if (created.isEmpty() && updated.isEmpty() && deleted.isEmpty()) {
            return;
        }
        AfterCommitTask task = getAfterCommitTask();
        task.createdEntities = created;
        task.updatedEntities = updated;
        task.deletedEntities = deleted;
        commandExecutor.execute(task::onAfterCommit);
    }
}
