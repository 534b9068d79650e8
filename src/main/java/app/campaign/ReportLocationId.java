package app.campaign;

/**
 * Created lazily and shared by every caller. The location id is process-wide and starts at 0.
 */
public final class ReportLocationId {

    private static ReportLocationId instance;
    private int locationId;

    private ReportLocationId() {
    }

    public static final ReportLocationId getInstance() {
        if (instance == null) {
            instance = new ReportLocationId();
        }
        return instance;
    }

    public final int getLocationId() {
        return locationId;
    }

    public ReportLocationId setLocationId(int locationId) {
        this.locationId = locationId;
        return this;
    }
}
