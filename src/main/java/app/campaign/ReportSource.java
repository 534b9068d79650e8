package app.campaign;

/**
 * Created lazily and shared by every caller. The source is process-wide and is 0 until set.
 */
public final class ReportSource {

    private static ReportSource instance;
    private int source;

    private ReportSource() {
    }

    public static final ReportSource getInstance() {
        if (instance == null) {
            instance = new ReportSource();
        }
        return instance;
    }

    public final int getSource() {
        return source;
    }

    public ReportSource setSource(int source) {
        this.source = source;
        return this;
    }
}
