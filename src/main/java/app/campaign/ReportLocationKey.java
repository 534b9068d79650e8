package app.campaign;

/**
 * Created lazily and shared by every caller. The location key is process-wide and is null until set.
 */
public final class ReportLocationKey {

    private static ReportLocationKey instance;
    private String locationKey;

    private ReportLocationKey() {
    }

    public static final ReportLocationKey getInstance() {
        if (instance == null) {
            instance = new ReportLocationKey();
        }
        return instance;
    }

    public final String getLocationKey() {
        return locationKey;
    }

    public ReportLocationKey setLocationKey(String locationKey) {
        this.locationKey = locationKey;
        return this;
    }
}
