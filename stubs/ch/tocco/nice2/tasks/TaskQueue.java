// Stand-in for the host application: the background task queue. Tasks run one at a time, in
// order, on one background thread, each after its delay; while one runs, the context offers its
// progress.
package ch.tocco.nice2.tasks;

import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.tasks.progress.TaskProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskQueue {
    private static final Logger LOG = LoggerFactory.getLogger(TaskQueue.class);

    private final Context context;
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "task-queue");
        thread.setDaemon(true);
        return thread;
    });

    public TaskQueue(Context context) {
        this.context = context;
    }

    public <T> Future<T> submit(String type, String name, Priority priority, Callable<T> callable) {
        return submit(TaskData.newBuilder().setType(type).setName(name).setPriority(priority).create(), callable);
    }

    public <T> Future<T> submit(TaskData taskData, Callable<T> callable) {
        return executor.schedule(() -> run(taskData, callable), taskData.getDelay(), TimeUnit.MILLISECONDS);
    }

    private <T> T run(TaskData taskData, Callable<T> callable) throws Exception {
        LOG.info("Task '{}' started", taskData.getName());
        context.setProgress(new TaskProgress(taskData.getName(), LOG));
        try {
            return callable.call();
        } catch (Exception e) {
            LOG.error("Task '{}' failed", taskData.getName(), e);
            throw e;
        } finally {
            context.setProgress(null);
            LOG.info("Task '{}' finished", taskData.getName());
        }
    }

    /** Runs the tasks that still wait for their delay at once, on the caller's thread. */
    public void runDelayedNow() {
        for (Runnable task : executor.getQueue().toArray(new Runnable[0])) {
            if (executor.remove(task)) {
                task.run();
            }
        }
    }

    /** Waits until the tasks that are due now have run. */
    public void awaitDue() {
        try {
            executor.schedule(() -> null, 0, TimeUnit.MILLISECONDS).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
