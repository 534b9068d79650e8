package app.campaign;

/**
 * Created lazily and shared by every caller. The assignment id is process-wide and is null until
 * set.
 */
public final class ReportAssignmentId {

    private static ReportAssignmentId instance;
    private String assignmentId;

    private ReportAssignmentId() {
    }

    public static final ReportAssignmentId getInstance() {
        if (instance == null) {
            instance = new ReportAssignmentId();
        }
        return instance;
    }

    public final String getAssignmentId() {
        return assignmentId;
    }

    public ReportAssignmentId setAssignmentId(String assignmentId) {
        this.assignmentId = assignmentId;
        return this;
    }
}
