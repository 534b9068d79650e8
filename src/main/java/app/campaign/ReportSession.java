package app.campaign;

/**
 * Created lazily and shared. withCampaign replaces the name and count together; before the first
 * call they are an empty string and 0.
 */
public final class ReportSession {

    private static ReportSession instance;
    private String sessionName = "";
    private int sessionCount = 0;

    private ReportSession() {
    }

    public static ReportSession getInstance() {
        if (instance == null) {
            instance = new ReportSession();
        }
        return instance;
    }

    public String getSessionName() {
        return sessionName;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public ReportSession withCampaign(String sessionName, int sessionCount) {
        this.sessionName = sessionName;
        this.sessionCount = sessionCount;
        return this;
    }
 }
