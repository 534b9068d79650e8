package throwables;

/**
 * Subclasses supply the Throwable; the protected constructor means only subclasses can create one.
 */
public abstract class ThrowableProvider {
    protected ThrowableProvider() { }

    protected abstract Throwable getThrowable();
}
