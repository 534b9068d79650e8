package app.campaign;

/**
 * Created lazily and shared by every caller. The label is process-wide and is null until set.
 */
public final class ReportLabel {

    private static ReportLabel instance;
    private String label;

    private ReportLabel() {
    }

    public static final ReportLabel getInstance() {
        if (instance == null) {
            instance = new ReportLabel();
        }
        return instance;
    }

    public final String getLabel() {
        return label;
    }

    public ReportLabel setLabel(String label) {
        this.label = label;
        return this;
    }
}
