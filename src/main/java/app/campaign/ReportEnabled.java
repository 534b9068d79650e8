/*
 * Keeps one boolean in a lazily created shared instance. setEnabled replaces it and returns the
 * instance for chaining, and isEnabled reads it; it is false until first set.
 */
package app.campaign;

public final class ReportEnabled {

    private static ReportEnabled instance;
    private boolean enabled;

    private ReportEnabled() {
    }

    public static final ReportEnabled getInstance() {
        if (instance == null) {
            instance = new ReportEnabled();
        }
        return instance;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public ReportEnabled setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
