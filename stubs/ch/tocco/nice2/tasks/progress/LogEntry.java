// Stand-in for the host application: one entry of a task's progress log.
package ch.tocco.nice2.tasks.progress;

public class LogEntry {
    private final TaskProgress progress;
    private final String key;

    LogEntry(TaskProgress progress, String key) {
        this.progress = progress;
        this.key = key;
    }

    public void fail(State state) {
        progress.failed(key, state);
    }

    public static final class State {
        public static final State EMPTY = new State(null);

        private final String details;

        private State(String details) {
            this.details = details;
        }

        public State withDetails(String details) {
            return new State(details);
        }

        public String getDetails() {
            return details;
        }
    }
}
