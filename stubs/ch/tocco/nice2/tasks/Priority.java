// Stand-in for the host application: the priority of a background task.
package ch.tocco.nice2.tasks;

public enum Priority {
    NORMAL, MAINTENANCE
}
