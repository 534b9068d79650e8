package app.campaign;

/**
 * Created lazily and shared by every caller. The number of displays around is process-wide and is
 * 0 until set.
 */
public final class ReportDisplaysAround {

    private static ReportDisplaysAround instance;
    private int count;

    private ReportDisplaysAround() {
    }

    public static final ReportDisplaysAround getInstance() {
        if (instance == null) {
            instance = new ReportDisplaysAround();
        }
        return instance;
    }

    public final int getCount() {
        return count;
    }

    public ReportDisplaysAround setCount(int count) {
        this.count = count;
        return this;
    }
}
