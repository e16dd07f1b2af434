// Stand-in for the host application: the persistence context. It hands out entity managers over
// the tables of a DataSource, runs one JDBC transaction per thread and tells its after-commit
// listeners what the transaction created, updated and deleted; while a task runs on the thread,
// it offers the task's progress.
package ch.tocco.nice2.persist;

import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityId;
import ch.tocco.nice2.persist.entity.EntityManager;
import ch.tocco.nice2.persist.model.DataModel;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.util.CollectingAfterCommitListener;
import ch.tocco.nice2.tasks.progress.TaskProgress;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

public class Context {
    private final DataSource dataSource;
    private final DataModel dataModel;
    private final List<CollectingAfterCommitListener> listeners = new CopyOnWriteArrayList<>();
    private final ThreadLocal<Transaction> transaction = new ThreadLocal<>();
    private final ThreadLocal<TaskProgress> progress = new ThreadLocal<>();

    public Context(DataSource dataSource, DataModel dataModel) {
        this.dataSource = dataSource;
        this.dataModel = dataModel;
    }

    public EntityManager getEntityManager(String name) throws PersistException {
        EntityModel model = dataModel.requireEntityModel(name);
        return new EntityManager(this, model);
    }

    public void addAfterCommitListener(CollectingAfterCommitListener listener) {
        listeners.add(listener);
    }

    public void beginTransaction() throws PersistException {
        try {
            Connection connection = dataSource.getConnection();
            connection.setAutoCommit(false);
            transaction.set(new Transaction(connection));
        } catch (SQLException e) {
            throw new PersistException("Cannot begin a transaction", e);
        }
    }

    public Transaction getTransaction() {
        Transaction current = transaction.get();
        if (current == null) {
            throw new IllegalStateException("No transaction");
        }
        return current;
    }

    /** Commits the transaction, then tells the listeners. */
    public void commit() throws PersistException {
        Transaction current = getTransaction();
        transaction.remove();
        try (Connection connection = current.connection) {
            connection.commit();
        } catch (SQLException e) {
            throw new PersistException("Commit failed", e);
        }
        for (CollectingAfterCommitListener listener : listeners) {
            listener.afterCommit(current.created, current.updated, current.deleted);
        }
    }

    public void rollback() {
        Transaction current = transaction.get();
        transaction.remove();
        if (current != null) {
            try (Connection connection = current.connection) {
                connection.rollback();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the work on the transaction's connection, or on a connection of its own outside one. */
    public <T> T withConnection(SqlWork<T> work) throws PersistException {
        try {
            Transaction current = transaction.get();
            if (current != null) {
                return work.run(current.connection);
            }
            try (Connection connection = dataSource.getConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new PersistException(e.getMessage(), e);
        }
    }

    public void setProgress(TaskProgress taskProgress) {
        if (taskProgress == null) {
            progress.remove();
        } else {
            progress.set(taskProgress);
        }
    }

    public boolean isProgressAvailable() {
        return progress.get() != null;
    }

    public TaskProgress getProgress() {
        return progress.get();
    }

    public boolean isProgressLogAvailable() {
        return progress.get() != null;
    }

    public TaskProgress getProgressLog() {
        return progress.get();
    }

    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    public static final class Transaction {
        private final Connection connection;
        private final List<Entity> created = new ArrayList<>();
        private final List<Entity> updated = new ArrayList<>();
        private final List<EntityId> deleted = new ArrayList<>();

        private Transaction(Connection connection) {
            this.connection = connection;
        }

        public List<Entity> getCreated() {
            return created;
        }

        public List<Entity> getUpdated() {
            return updated;
        }

        public List<EntityId> getDeleted() {
            return deleted;
        }
    }
}
