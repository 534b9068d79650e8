package throwables;

public abstract class InternalFutures {
    /**
     * Static entry point to the protected tryInternalFastPathGetFailure; a null instance throws
     * NullPointerException.
     */
    public static Throwable tryInternalFastPathGetFailure(
            final InternalFutureFailureAccess instance)  {
        return instance.tryInternalFastPathGetFailure();
    }
}
