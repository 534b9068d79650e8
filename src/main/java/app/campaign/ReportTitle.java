package app.campaign;

/**
 * Created lazily and shared by every caller. The title is process-wide and is null until set.
 */
public final class ReportTitle {

    private static ReportTitle instance;
    private String title;

    private ReportTitle() {
    }

    public static final ReportTitle getInstance() {
        if (instance == null) {
            instance = new ReportTitle();
        }
        return instance;
    }

    public final String getTitle() {
        return title;
    }

    public ReportTitle setTitle(String title) {
        this.title = title;
        return this;
    }
}
