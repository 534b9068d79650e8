package app.campaign;

/**
 * Holds no state. getInstance only creates and returns the one shared instance.
 */
public final class ReportRegistry {

    private static ReportRegistry instance;

    private ReportRegistry() {
    }

    public static ReportRegistry getInstance() {
        if (instance == null) {
            instance = new ReportRegistry();
        }
        return instance;
    }
}
