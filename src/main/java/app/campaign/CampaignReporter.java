/*
 * Builds a small JSON report of a campaign event and posts it in the background. Each public
 * method forwards to sendCampaignReport with a fixed action code. Null arguments fall back to the
 * configured scid, the device's model and manufacturer, or an empty campaign id. The post runs on
 * its own thread through HttpClient.postBytesAsync and the response body is ignored, so callers
 * return at once and never learn whether the report arrived.
 */
package app.campaign;

import android.os.Build;

import app.discovery.ConfigSettings;

import timber.log.Timber;

import java.io.InputStream;

import org.json.JSONObject;

public abstract class CampaignReporter {

    public static void reportCampaign(String scid, String model, String brand, String campaignid) {
        sendCampaignReport(scid, model, brand, campaignid, 0);
    }

    public static void reportCampaignAction2(String scid, String model, String brand, String campaignid) {
        sendCampaignReport(scid, model, brand, campaignid, 2);
    }

    /**
     * Media request reports pass an empty campaign id rather than null, so the campaignid fallback
     * never changes them.
     */
    public static void reportMediaRequest(String scid, String model, String brand) {
        sendCampaignReport(scid, model, brand, "", 6);
    }

    public static void reportMediaRequestDone(String scid, String model, String brand) {
        sendCampaignReport(scid, model, brand, "", 7);
    }

    public static void reportMediaRequestFailed(String scid, String model, String brand, String campaignid) {
        sendCampaignReport(scid, model, brand, campaignid, 13);
    }

    public static void reportCampaignAction3(String scid, String model, String brand, String campaignid) {
        sendCampaignReport(scid, model, brand, campaignid, 3);
    }

    public static void reportCampaignAction5(String scid, String model, String brand, String campaignid) {
        sendCampaignReport(scid, model, brand, campaignid, 5);
    }

    public static void reportCampaignAction1(String scid, String model, String brand, String campaignid) {
        sendCampaignReport(scid, model, brand, campaignid, 1);
    }

    /**
     * Any exception while filling in defaults or building the JSON is logged and dropped; failures
     * on the background thread are logged inside HttpClient instead.
     */
    private static void sendCampaignReport(String scid, String model, String brand, String campaignid, final int action) {
        try {
            // The scid is read from ConfigSettings when each report is sent, so a later config
            // change affects only reports sent after it.
            if (scid == null)
                scid = ConfigSettings.getInstance().getScid();

            if (model == null)
                model = Build.MODEL;

            if (brand == null)
                brand = Build.MANUFACTURER;

            if (campaignid == null)
                campaignid = "";

            // The payload has five keys. For reportCampaign(null, null, null, null) they would be
            // the ConfigSettings scid, campaignid "", action 0, Build.MODEL and
            // Build.MANUFACTURER.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("scid", scid);
            jsonObject.put("campaignid", campaignid);
            jsonObject.put("action", action);
            jsonObject.put("model", model);
            jsonObject.put("brand", brand);

            // getBytes uses the platform default charset. The handler reads nothing, so the
            // connection is disconnected right after it returns.
            HttpClient.postBytesAsync("https://data.example/api/?_op=campaignreport", jsonObject.toString().getBytes(),

                    new HttpClient.ResponseHandler() {

                        @Override
                        public void onResponse(InputStream in) {
                        }
                    });
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
