package app.campaign;

/**
 * Created lazily and shared by every caller. The level is process-wide and starts at 0.
 */
public final class ReportLevel {

    private static ReportLevel instance;
    private int level;

    private ReportLevel() {
    }

    public static final ReportLevel getInstance() {
        if (instance == null) {
            instance = new ReportLevel();
        }
        return instance;
    }

    public final int getLevel() {
        return level;
    }

    public ReportLevel setLevel(int level) {
        this.level = level;
        return this;
    }
}
