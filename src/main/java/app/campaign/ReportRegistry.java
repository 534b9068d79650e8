package app.campaign;

/**
 * Holds no state. create only creates and returns the one shared instance.
 */
public final class ReportRegistry {

    private static ReportRegistry instance;

    private ReportRegistry() {
    }

    public static ReportRegistry create() {
        if (instance == null) {
            instance = new ReportRegistry();
        }
        return instance;
    }
}
