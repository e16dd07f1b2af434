/*
 * Schedules a one-off maintenance task that checks the fulltext index about a minute after it is
 * submitted. init builds the TaskData and an anonymous callable and hands both to the TaskQueue.
 * run only delegates to init, so the startup can also be driven as a Runnable. When the task runs,
 * a wildcard query decides what happens: an empty index triggers complete indexing, otherwise the
 * run environment chooses between fixIndex and a complete index check.
 */
package ch.tocco.nice2.enterprisesearch.impl.startup;

import ch.tocco.nice2.boot.Nice2;
import ch.tocco.nice2.boot.RunEnv;
import ch.tocco.nice2.enterprisesearch.FulltextIndexService;
import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;
import ch.tocco.nice2.enterprisesearch.FulltextSearchResponse;
import ch.tocco.nice2.tasks.Priority;
import ch.tocco.nice2.tasks.TaskData;
import ch.tocco.nice2.tasks.TaskQueue;
import ch.tocco.nice2.tasks.util.AbstractTaskCallable;

import java.time.Duration;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

public class FulltextIndexStartupImpl implements FulltextIndexStartup {

    @Nonnull
    private final FulltextIndexService fulltextIndexService;

    @Nonnull
    private final TaskQueue taskQueue;

    @Nonnull
    private final Logger logger;

    public FulltextIndexStartupImpl(@Nonnull FulltextIndexService fulltextIndexService, @Nonnull TaskQueue taskQueue, @Nonnull Logger logger) {
        this.fulltextIndexService = fulltextIndexService;
        this.taskQueue = taskQueue;
        this.logger = logger;
    }

    @Override
    public void init() {
        // The delay is given in milliseconds, so one minute becomes 60000 ms and the check runs
        // after submission rather than inside init.
        TaskData taskData = TaskData.newBuilder()
                .setDelay(Duration.ofMinutes(1).toMillis())
                .setName("index_startup")
                .setType("fulltext_index")
                .setPriority(Priority.MAINTENANCE)
                .create();

        AbstractTaskCallable<Void> taskCallable = new AbstractTaskCallable<Void>() {
            @Override
            public Void call() {
                // Only getNumFound is read below, so a limit of one is enough; the query is built
                // with secure(false).
                FulltextSearchQuery query = new FulltextSearchQuery("*").secure(false).withLimit(1).withMinimalIndexPriority(-1);
                FulltextSearchResponse queryForAll = fulltextIndexService.query(query);

                // A count of zero means the wildcard matched nothing, so the whole index is built
                // from scratch instead of being checked.
                if (queryForAll.getNumFound() == 0) {
                    logger.warn("Index is empty; automatically generating a new one now.");
                    fulltextIndexService.runCompleteIndexing();
                } else {
                    RunEnv runEnv = Nice2.getRunEnv();
                    // TEST and PRODUCTION both run fixIndex, and every other environment runs the
                    // complete index check.
                    if (runEnv == RunEnv.TEST || runEnv == RunEnv.PRODUCTION) {
                        fulltextIndexService.fixIndex();
                    } else {
                        fulltextIndexService.runCompleteIndexCheck();
                    }
                }

                return null;
            }
        };

        taskQueue.submit(taskData, taskCallable);
    }

    @Override
    public void run() {
        init();
    }

}
