// Stand-in for the host application: the base of a background task's work.
package ch.tocco.nice2.tasks.util;

import java.util.concurrent.Callable;

public abstract class AbstractTaskCallable<T> implements Callable<T> {
}
