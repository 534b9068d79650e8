package throwables;

public abstract class ThrowableHelper {
    /**
     * Static entry point to the protected getThrowable; a null instance throws
     * NullPointerException.
     */
    public static Throwable getThrowable(
            final ThrowableProvider instance)  {
        return instance.getThrowable();
    }
}
