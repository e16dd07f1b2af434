/*
 * Keeps the fulltext index in step with persisted entities after each commit. The base listener
 * collects the changes and asks getAfterCommitTask for a task to run them. That task switches to
 * privileged mode and adds every created entity, updates every modified one and deletes every
 * removed id. It then leaves privileged mode in a finally block.
 */
package ch.tocco.nice2.enterprisesearch.impl.listener;

import ch.tocco.nice2.enterprisesearch.FulltextIndexService;
import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityId;
import ch.tocco.nice2.persist.exec.CommandContext;
import ch.tocco.nice2.persist.exec.CommandExecutor;
import ch.tocco.nice2.persist.util.AfterCommitTask;
import ch.tocco.nice2.persist.util.CollectingAfterCommitListener;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Adds, updates or deletes entities in the fulltext index after they were created, modified or deleted
 * and the transaction was committed.
 */
public class FulltextIndexEntityListener extends CollectingAfterCommitListener {

    @Nonnull
    private final ch.tocco.nice2.security.SecurityManager securityManager;

    @Nonnull
    private final FulltextIndexService fulltextIndexService;

    @Nonnull
    private final Logger log;

    /**
     * Create an instance of the listener.
     *
     * @param context the context
     * @param commandExecutor the command executor
     * @param securityManager security manager to switch to a privileged user
     * @param fulltextIndexService service to update the fulltext index
     * @param log logger to be used
     */
    public FulltextIndexEntityListener(@Nonnull Context context, @Nonnull CommandExecutor commandExecutor, 
            @Nonnull ch.tocco.nice2.security.SecurityManager securityManager, @Nonnull FulltextIndexService fulltextIndexService, 
            @Nonnull Logger log) {
        super(context, commandExecutor);

        this.securityManager = securityManager;
        this.fulltextIndexService = fulltextIndexService;
        this.log = log;
    }

    @Override
    protected AfterCommitTask getAfterCommitTask() {
        // Each call returns a new task holding only the shared collaborators. The entities it
        // processes come from the collections it inherits from AfterCommitTask.
        return new FulltextIndexAfterCommitTask(securityManager, fulltextIndexService, log);
    }

    private static final class FulltextIndexAfterCommitTask extends AfterCommitTask {

        @Nonnull
        private final ch.tocco.nice2.security.SecurityManager securityManager;
        @Nonnull
        private final FulltextIndexService fulltextIndexService;
        @Nonnull
        private final Logger log;

        private FulltextIndexAfterCommitTask(@Nonnull ch.tocco.nice2.security.SecurityManager securityManager, @Nonnull FulltextIndexService fulltextIndexService,
                @Nonnull Logger log) {
            this.securityManager = securityManager;
            this.log = log;
            this.fulltextIndexService = fulltextIndexService;
        }

        @Override
        public void onAfterCommit(@NotNull CommandContext commandContext) {
            // The finally block makes sure privileged mode is left even when an index call throws.
            securityManager.enterPrivileged();
            try {
                // Additions run first, then updates, then deletions. Nothing catches exceptions
                // here, so a failing index call skips every later entry of this commit.
                Iterable<Entity> createdEntities = getCreatedEntities();
                for (Entity entity : createdEntities) {
                    fulltextIndexService.addEntity(entity);
                }

                Iterable<Entity> updatedEntities = getUpdatedEntities();
                for (Entity entity : updatedEntities) {
                    fulltextIndexService.updateEntity(entity);
                }

                // Deleted entries are known only by their EntityId, so the index is told which id
                // to remove rather than given an entity.
                Iterable<EntityId> deletedEntities = getDeletedEntities();
                for (EntityId entityId : deletedEntities) {
                    fulltextIndexService.deleteEntity(entityId);
                }
            } finally {
                securityManager.exitPrivileged();
            }
        }
    }
}
