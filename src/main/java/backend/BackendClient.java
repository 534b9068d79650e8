package backend;

import app.campaign.HttpClient;
import app.discovery.ConfigSettings;

import timber.log.Timber;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend calls of the push service.
 */
public final class BackendClient {

    private static final BackendClient instance = new BackendClient();

    private BackendClient() {
    }

    public static BackendClient getInstance() {
        return instance;
    }

    /**
     * Sets the time of the last backend sync; 0 makes SettingsLoaderService sync on its next pass.
     */
    public void refresh(long time) {
        ConfigSettings.getInstance().setTimeBackendCall(time);
    }

    /**
     * Posts this device's SCID with its push token. The response, null on failure, is logged.
     */
    public static void updatePushToken(String token) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("SCID", ConfigSettings.getInstance().getScid());
        json.put("TOKEN", token);
        String response = HttpClient.postBytes("https://accounts.signage.example/platform/api/?_op=push_token", json.toString().getBytes(StandardCharsets.UTF_8));
        Timber.i("push_token: %s", response);
    }
}
