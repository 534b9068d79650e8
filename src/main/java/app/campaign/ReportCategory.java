/*
 * Keeps one int in a lazily created shared instance. withCount replaces the value and returns the
 * instance for chaining, and getCount reads it; it is 0 before any call.
 */
package app.campaign;

public final class ReportCategory {

    private static ReportCategory instance;
    private int category;

    private ReportCategory() {
    }

    public static final ReportCategory getInstance() {
        if (instance == null) {
            instance = new ReportCategory();
        }
        return instance;
    }

    public final int getCount() {
        return category;
    }

    public ReportCategory withCount(int category) {
        this.category = category;
        return this;
    }
}
