package app.campaign;

/**
 * Created lazily and shared by every caller. The priority is process-wide and is 0 until set.
 */
public final class ReportPriority {

    private static ReportPriority instance;
    private int priority;

    private ReportPriority() {
    }

    public static final ReportPriority getInstance() {
        if (instance == null) {
            instance = new ReportPriority();
        }
        return instance;
    }

    public final int getPriority() {
        return priority;
    }

    public ReportPriority setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
