package app.campaign;

/**
 * Created lazily and shared by every caller. The location name is process-wide and is null until set.
 */
public final class ReportLocationName {

    private static ReportLocationName instance;
    private String locationName;

    private ReportLocationName() {
    }

    public static final ReportLocationName getInstance() {
        if (instance == null) {
            instance = new ReportLocationName();
        }
        return instance;
    }

    public final String getLocationName() {
        return locationName;
    }

    public ReportLocationName setLocationName(String locationName) {
        this.locationName = locationName;
        return this;
    }
}
