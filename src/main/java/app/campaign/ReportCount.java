package app.campaign;

/**
 * Created lazily and shared by every caller. The count is process-wide and starts at 0.
 */
public final class ReportCount {

    private static ReportCount instance;
    private int count;

    private ReportCount() {
    }

    public static final ReportCount getInstance() {
        if (instance == null) {
            instance = new ReportCount();
        }
        return instance;
    }

    public final int getCount() {
        return count;
    }

    public ReportCount setCount(int count) {
        this.count = count;
        return this;
    }
}
