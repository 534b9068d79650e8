package app.campaign;

/**
 * Created lazily and shared by every caller. The number of managers around is process-wide and
 * starts at 0.
 */
public final class ReportManagersAround {

    private static ReportManagersAround instance;
    private int count;

    private ReportManagersAround() {
    }

    public static final ReportManagersAround getInstance() {
        if (instance == null) {
            instance = new ReportManagersAround();
        }
        return instance;
    }

    public final int getCount() {
        return count;
    }

    public ReportManagersAround setCount(int count) {
        this.count = count;
        return this;
    }
}
