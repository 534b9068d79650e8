package app.campaign;

/**
 * Created lazily and shared by every caller. The remote DS id is process-wide and is 0 until set.
 */
public final class ReportRemoteDsId {

    private static ReportRemoteDsId instance;
    private int remoteDsId;

    private ReportRemoteDsId() {
    }

    public static final ReportRemoteDsId getInstance() {
        if (instance == null) {
            instance = new ReportRemoteDsId();
        }
        return instance;
    }

    public final int getRemoteDsId() {
        return remoteDsId;
    }

    public ReportRemoteDsId setRemoteDsId(int remoteDsId) {
        this.remoteDsId = remoteDsId;
        return this;
    }
}
