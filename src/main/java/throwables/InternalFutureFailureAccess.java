/*
 * Abstract base whose subclasses return a Throwable that InternalFutures reads through its static
 * method.
 */
package throwables;

public abstract class InternalFutureFailureAccess {
    protected InternalFutureFailureAccess() { }

    /**
     * Protected, so outside callers reach it only through InternalFutures.
     */
    protected abstract Throwable tryInternalFastPathGetFailure();
}
