// Stand-in for the host application: the description of a background task.
package ch.tocco.nice2.tasks;

public final class TaskData {
    private final long delay;
    private final String name;
    private final String type;

    private TaskData(Builder builder) {
        delay = builder.delay;
        name = builder.name;
        type = builder.type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public long getDelay() {
        return delay;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public static final class Builder {
        private long delay;
        private String name;
        private String type;
        private Priority priority = Priority.NORMAL;

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public TaskData create() {
            return new TaskData(this);
        }
    }
}
