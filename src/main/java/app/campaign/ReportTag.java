/*
 * Keeps one string in a lazily created shared instance; it is empty until withCampaignId stores a
 * value, null included. The setter returns the instance for chaining.
 */
package app.campaign;

public final class ReportTag {

    private static ReportTag instance;
    private String tag = "";

    private ReportTag() {
    }

    public static ReportTag getInstance() {
        if (instance == null) {
            instance = new ReportTag();
        }
        return instance;
    }

    public final String getTag() {
        return tag;
    }

    public final ReportTag withCampaignId(String tag) {
        this.tag = tag;
        return this;
    }
}
