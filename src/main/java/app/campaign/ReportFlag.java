/*
 * Keeps one boolean in a lazily created shared instance. setFlag replaces it and returns the
 * instance for chaining, and getValue reads it; it is false until first set.
 */
package app.campaign;

public final class ReportFlag {

    private static ReportFlag instance;
    private boolean flag;

    private ReportFlag() {
    }

    public static final ReportFlag getInstance() {
        if (instance == null) {
            instance = new ReportFlag();
        }
        return instance;
    }

    public final boolean getValue() {
        return flag;
    }

    public ReportFlag setFlag(boolean flag) {
        this.flag = flag;
        return this;
    }
}
