/*
 * Keeps one int in a lazily created shared instance. withCount replaces it and returns the
 * instance for chaining, and getCount reads it; it is 0 before any call.
 */
package app.campaign;

public final class ReportType {

    private static ReportType instance;
    private int type;

    private ReportType() {
    }

    public static final ReportType getInstance() {
        if (instance == null) {
            instance = new ReportType();
        }
        return instance;
    }

    public final int getCount() {
        return type;
    }

    public ReportType withCount(int type) {
        this.type = type;
        return this;
    }
}
