package app.campaign;

/**
 * Created lazily and shared by every caller. The message is process-wide and is null until set.
 */
public final class ReportMessage {

    private static ReportMessage instance;
    private String message;

    private ReportMessage() {
    }

    public static final ReportMessage getInstance() {
        if (instance == null) {
            instance = new ReportMessage();
        }
        return instance;
    }

    public final String getMessage() {
        return message;
    }

    public ReportMessage setMessage(String message) {
        this.message = message;
        return this;
    }
}
