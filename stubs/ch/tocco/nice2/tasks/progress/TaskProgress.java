// Stand-in for the host application: the progress and progress log of a running task, printed
// through the task queue's logger.
package ch.tocco.nice2.tasks.progress;

import java.util.Map;

import org.slf4j.Logger;

public class TaskProgress {
    private final String taskName;
    private final Logger log;

    public TaskProgress(String taskName, Logger log) {
        this.taskName = taskName;
        this.log = log;
    }

    public void updateAbsolute(String key, int total, int current, Map<String, ?> parameters) {
        log.info("[{}] {} {}/{} {}", taskName, key, current, total, parameters);
    }

    public LogEntry log(String key, Map<String, ?> parameters) {
        log.info("[{}] {} {}", taskName, key, parameters);
        return new LogEntry(this, key);
    }

    void failed(String key, LogEntry.State state) {
        log.warn("[{}] {} failed: {}", taskName, key, state.getDetails());
    }
}
