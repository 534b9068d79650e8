package updates;

/**
 * Where AppUpdateWorker downloads the release APK from.
 */
public final class UpdateUrlProvider {

    private UpdateUrlProvider() {
    }

    public static String getReleaseApkUrl() {
        return "https://data.signage.example/updates/remoteds.apk";
    }
}
