/*
 * Fetches the location layout for an enrolment code on a worker thread. It posts the code, parses
 * the first LOCATION entry into a PreferencesLocation with fixtures, displays, remote positions,
 * controllers, sensor pads, campaigns and SKUs, and builds the spinner labels along the way. It
 * stores the location and the matched SKU position in the activity, then posts populateSpinners to
 * the UI thread to fill and show the assignment form. A false SUCCESS shows the rejected-code
 * dialog, while an exception clears the activity's location and shows a generic error. The
 * progress dialog passed in is dismissed on each of these paths.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import app.analytics.AnalyticsTracker;
import app.campaign.HttpClient;
import app.campaign.ReportEnabled;
import timber.log.Timber;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.PreferencesCampaign;
import com.ralvinia.smartcircle.remoteds.data.PreferencesController;
import com.ralvinia.smartcircle.remoteds.data.PreferencesDisplay;
import com.ralvinia.smartcircle.remoteds.data.PreferencesDisplayDS;
import com.ralvinia.smartcircle.remoteds.data.PreferencesFixture;
import com.ralvinia.smartcircle.remoteds.data.PreferencesLocation;
import com.ralvinia.smartcircle.remoteds.data.PreferencesRemoteDS;
import com.ralvinia.smartcircle.remoteds.data.PreferencesSKU;
import com.ralvinia.smartcircle.remoteds.data.PreferencesSensorPad;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;
import com.ralvinia.smartcircle.remoteds.services.SettingsLoaderService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started once per code submission by EnrolmentActivity. The activity and the progress dialog are
 * fixed at construction.
 */
class EnrolmentInfoLoader implements Runnable {

    final EnrolmentActivity activity;
    final ProgressDialog dialog;

    EnrolmentInfoLoader(EnrolmentActivity a, ProgressDialog pd) {
        this.activity = a;
        this.dialog = pd;
    }

    /**
     * Runs on the UI thread. Each spinner must match what onClick reads: secondSpinner holds
     * positions, firstSpinner campaigns, and thirdSpinner SKUs.
     */
    private void populateSpinners(List<String> deviceList, List<String> campaignList, List<String> skuList, PreferencesLocation location) {

        ArrayAdapter<String> deviceAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, deviceList);
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        EnrolmentActivity.getBinding(activity).secondSpinner.setAdapter(deviceAdapter);

        ArrayAdapter<String> campaignAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, campaignList);
        campaignAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        EnrolmentActivity.getBinding(activity).firstSpinner.setAdapter(campaignAdapter);

        ArrayAdapter<String> skuAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, skuList);
        skuAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        EnrolmentActivity.getBinding(activity).thirdSpinner.setAdapter(skuAdapter);

        // Preselects the SKU that matched this device. The stored value is a list position, which
        // lines up because the placeholder fills position 0.
        if (EnrolmentActivity.getSelectedRemoteDsIndex(activity) > -1) {
            EnrolmentActivity.getBinding(activity).thirdSpinner.setSelection(EnrolmentActivity.getSelectedRemoteDsIndex(activity));
        }

        // The header shows the code, key, name and address of the loaded location.
        EnrolmentActivity.getBinding(activity).thirdLabel.setText(EnrolmentActivity.getLocation(activity).code + " (" + EnrolmentActivity.getLocation(activity).key + ")\n" + EnrolmentActivity.getLocation(activity).name + ", " + EnrolmentActivity.getLocation(activity).address);

        EnrolmentActivity.getBinding(activity).seventhPanel.setVisibility(View.GONE);
        EnrolmentActivity.getBinding(activity).eighthPanel.setVisibility(View.GONE);
        EnrolmentActivity.getBinding(activity).ninthPanel.setVisibility(View.VISIBLE);
        EnrolmentActivity.getBinding(activity).tenthPanel.setVisibility(View.VISIBLE);

        // The campaign widgets appear only when the location has campaigns; onClick skips the
        // campaign spinner under the same test.
        if (location.campaigns.size() > 0) {
            EnrolmentActivity.getBinding(activity).firstSpinner.setVisibility(View.VISIBLE);
            EnrolmentActivity.getBinding(activity).fifthLabel.setVisibility(View.VISIBLE);
            EnrolmentActivity.getBinding(activity).firstLabel.setVisibility(View.VISIBLE);
        } else {
            EnrolmentActivity.getBinding(activity).firstSpinner.setVisibility(View.GONE);
            EnrolmentActivity.getBinding(activity).fifthLabel.setVisibility(View.GONE);
            EnrolmentActivity.getBinding(activity).firstLabel.setVisibility(View.GONE);
        }

        if (location.skus.size() > 0) {
            EnrolmentActivity.getBinding(activity).thirdSpinner.setVisibility(View.VISIBLE);
            EnrolmentActivity.getBinding(activity).sixthLabel.setVisibility(View.VISIBLE);
            EnrolmentActivity.getBinding(activity).secondLabel.setVisibility(View.VISIBLE);
        } else {
            EnrolmentActivity.getBinding(activity).thirdSpinner.setVisibility(View.GONE);
            EnrolmentActivity.getBinding(activity).sixthLabel.setVisibility(View.GONE);
            EnrolmentActivity.getBinding(activity).secondLabel.setVisibility(View.GONE);
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // Set here when the form appears and cleared again in EnrolmentActivity.onPause.
        RDSStateMachineService.overrideActive = true;

        // Subscribers receive a disabled report; the title play button sends the enabled one.
        EnrolmentActivity.getEventDispatcher(activity).dispatch(ReportEnabled.getInstance().setEnabled(false));
    }

    /**
     * No-op OK handler; the AlertDialog still dismisses itself after the click.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Shown when the server answers with SUCCESS false.
     */
    private void showRejectedCodeDialog() {
        AlertDialog ad = new AlertDialog.Builder(activity).create();
        ad.setTitle("Enrollment Error");
        ad.setMessage("Your enrollment code has not been accepted. Please verify all digits.");
        ad.setButton("OK", (dialog, which) -> ignoreDialogClick(dialog, which));
        ad.show();
    }

    /**
     * Shown for any exception during the request or the parsing.
     */
    private void showErrorDialog() {
        AlertDialog ad = new AlertDialog.Builder(activity).create();
        ad.setTitle("Enrollment Error");
        ad.setMessage("An unexpected error has occurred. Please check your internet connection or try again later.");
        ad.setButton("OK", new EnrolmentErrorDismissListener(this));
        ad.show();
    }

    /**
     * Order matters: the location is stored in the activity before populateSpinners is posted,
     * because that method reads it back through getLocation.
     */
    @Override
    public void run() {
        boolean success = false;

        try {
            JSONObject r = new JSONObject();

            r.put("ENROLMENTCODE", EnrolmentActivity.getEnrolmentCode(activity));
            r.put("CAMPAIGNS", 8);

            // Uses the same passThrough and unwrapResponse pair as the update request in
            // EnrolmentActivity.
            String rr = HttpClient.postBytes("https://accounts.provider.example/portal/api/?_op=enrolment_info",
                    SettingsLoaderService.passThrough(r.toString()).getBytes());

            String response = SettingsLoaderService.unwrapResponse(rr);

            JSONObject rs = new JSONObject(response);

            // A missing SUCCESS key makes getBoolean throw and is handled as a generic error.
            if (rs.getBoolean("SUCCESS")) {

                success = true;

                EnrolmentActivity.getBinding(activity).setVisible(Boolean.FALSE);

                final List<String> deviceList = new ArrayList<String>();
                final List<String> campaignList = new ArrayList<String>();
                final List<String> skuList = new ArrayList<String>();

                JSONArray la = rs.getJSONArray("LOCATION");
                // Only the first location in the array is used.
                JSONObject l = la.getJSONObject(0);
                PreferencesLocation p = new PreferencesLocation();
                // Ids and versions arrive as JSON strings. A numeric JSON value fails the String
                // cast and a non-numeric string fails parseInt; both end in the error dialog.
                p.id = Integer.parseInt((String) l.get("ID"));
                p.key = (String) l.get("KEY");
                p.code = (String) l.get("CODE");
                p.name = (String) l.get("NAME");
                p.address = (String) l.get("ADDRESS");
                p.version = Integer.parseInt((String) l.get("VER"));
                // The working version starts equal to the loaded one; EnrolmentActivity bumps it
                // at most once on submission.
                p.version_curr = p.version;
                p.fixtures = new ConcurrentHashMap<Integer, PreferencesFixture>();

                JSONArray fa = l.getJSONArray("FIXTURE");

                // Analytics failures are logged and do not stop enrolment.
                try {
                    AnalyticsTracker.init(TheApp.getContext());

                    Bundle params = new Bundle();
                    params.putString("location_id", String.valueOf(p.id));
                    params.putString("location_key", String.valueOf(p.key));
                    params.putString("location_code", String.valueOf(p.code));
                    params.putString("location_name", String.valueOf(p.name));

                    AnalyticsTracker.logEvent("enrol", params);
                } catch (Exception analyticsException) {
                    Timber.e(analyticsException);
                }

                for (int i = 0; i < fa.length(); i++) {

                    JSONObject f = fa.getJSONObject(i);

                    PreferencesFixture pf = new PreferencesFixture();
                    pf.id = Integer.parseInt((String) f.get("ID"));
                    pf.code = (String) f.get("CODE");
                    pf.name = (String) f.get("NAME");
                    pf.displays = new ConcurrentHashMap<Integer, PreferencesDisplay>();

                    JSONArray da = f.getJSONArray("DISPLAY");

                    for (int j = 0; j < da.length(); j++) {

                        JSONObject d = da.getJSONObject(j);

                        PreferencesDisplay pd = new PreferencesDisplay();
                        pd.id = Integer.parseInt((String) d.get("ID"));
                        pd.type = Byte.parseByte((String) d.get("TYPE"));
                        pd.tag = (String) d.get("TAG");
                        pd.manufacturer = (String) d.get("MANUFACTURER");
                        pd.model = (String) d.get("MODEL");
                        pd.mac = (String) d.get("MAC");
                        pd.code = (String) d.get("CODE");
                        pd.name = (String) d.get("NAME");

                        pf.displays.put(pd.id, pd);
                    }

                    pf.displayds = new ConcurrentHashMap<Integer, PreferencesDisplayDS>();

                    JSONArray da1 = f.getJSONArray("DISPLAYDS");

                    for (int j = 0; j < da1.length(); j++) {

                        JSONObject d1 = da1.getJSONObject(j);

                        PreferencesDisplayDS pd1 = new PreferencesDisplayDS();
                        pd1.id = Integer.parseInt((String) d1.get("ID"));
                        // Displayds fields other than ID and DISPLAYID are optional. Missing or
                        // null values become empty strings, and a missing mac becomes the
                        // twelve-zero placeholder.
                        pd1.tag = d1.has("TAG") && !d1.isNull("TAG") ? (String) d1.get("TAG") : "";
                        pd1.manufacturer = d1.has("MANUFACTURER") && !d1.isNull("MANUFACTURER") ? (String) d1.get("MANUFACTURER") : "";
                        pd1.model = d1.has("MODEL") && !d1.isNull("MODEL") ? (String) d1.get("MODEL") : "";
                        pd1.mac = d1.has("MAC") && !d1.isNull("MAC") ? (String) d1.get("MAC") : "000000000000";
                        pd1.code = d1.has("CODE") && !d1.isNull("CODE") ? (String) d1.get("CODE") : "";
                        pd1.name = d1.has("NAME") && !d1.isNull("NAME") ? (String) d1.get("NAME") : "";
                        pd1.displayid = Integer.parseInt((String) d1.get("DISPLAYID"));

                        pf.displayds.put(pd1.id, pd1);
                    }

                    p.fixtures.put(pf.id, pf);
                }

                p.remoteds = new ConcurrentHashMap<Integer, PreferencesRemoteDS>();

                JSONArray ra = l.getJSONArray("REMOTEDS");

                for (int i = 0; i < ra.length(); i++) {

                    JSONObject r1 = ra.getJSONObject(i);

                    PreferencesRemoteDS pr = new PreferencesRemoteDS();
                    pr.id = Integer.parseInt((String) r1.get("ID"));
                    pr.tag = (String) r1.get("TAG");
                    pr.manufacturer = (String) r1.get("MANUFACTURER");
                    pr.model = (String) r1.get("MODEL");
                    pr.mac = (String) r1.get("MAC");
                    pr.code = (String) r1.get("CODE");
                    pr.name = (String) r1.get("NAME");
                    // isNull is true for both a missing key and JSON null, so either gives an
                    // empty SKU.
                    pr.sku = !r1.isNull("SKU") ? (String) r1.get("SKU") : "";

                    // This label format must match the one EnrolmentActivity.onClick rebuilds.
                    // Example: name Shelf A, code 12, a set mac, maker X and model Y give 'Shelf A
                    // (12) - X, Y', while a free position gives 'Shelf A (12) - empty'.
                    if (!pr.mac.isEmpty() && !pr.mac.equals("000000000000")) {
                        deviceList.add(pr.name + " (" + pr.code + ") - " + pr.manufacturer + ", " + pr.model);
                    } else {
                        deviceList.add(pr.name + " (" + pr.code + ") - empty");
                    }

                    pr.displays = new ConcurrentHashMap<Integer, PreferencesDisplay>();

                    // Only display ids are kept for a remote position.
                    JSONArray da = r1.getJSONArray("DISPLAY");

                    for (int j = 0; j < da.length(); j++) {

                        JSONObject d = da.getJSONObject(j);

                        PreferencesDisplay pd = new PreferencesDisplay();
                        pd.id = Integer.parseInt((String) d.get("ID"));

                        pr.displays.put(pd.id, pd);
                    }

                    p.remoteds.put(pr.id, pr);
                }

                p.controllers = new ConcurrentHashMap<Integer, PreferencesController>();

                JSONArray ca = l.getJSONArray("CONTROLLER");

                for (int i = 0; i < ca.length(); i++) {

                    JSONObject c = ca.getJSONObject(i);

                    PreferencesController pc = new PreferencesController();
                    pc.id = Integer.parseInt((String) c.get("ID"));
                    pc.tag = (String) c.get("TAG");
                    pc.manufacturer = (String) c.get("MANUFACTURER");
                    pc.model = (String) c.get("MODEL");
                    pc.mac = (String) c.get("MAC");
                    pc.code = (String) c.get("CODE");
                    pc.name = (String) c.get("NAME");

                    p.controllers.put(pc.id, pc);
                }

                p.sensorpads = new ConcurrentHashMap<>();

                JSONArray pa = l.getJSONArray("SENSORPAD");
                for (int i = 0; i < pa.length(); i++) {
                    JSONObject sp = pa.getJSONObject(i);
                    PreferencesSensorPad ps = new PreferencesSensorPad();
                    ps.id = Integer.parseInt((String) sp.get("ID"));
                    ps.fixtureID = Integer.parseInt((String) sp.get("FIXTUREID"));
                    ps.displayID = Integer.parseInt((String) sp.get("DISPLAYID"));
                    ps.SCID = (String) sp.get("SCID");
                    ps.ctlSCID = (String) sp.get("CTLSCID");
                    p.sensorpads.put(ps.id, ps);
                }


                // The placeholder goes first, so position 0 of the campaign spinner means no
                // campaign.
                campaignList.add(EnrolmentActivity.getCampaignPlaceholder());

                p.campaigns = new ConcurrentHashMap<Integer, PreferencesCampaign>();

                // Campaigns are optional; without them only the placeholder is listed and the
                // campaign map stays empty.
                if (l.has("CAMPAIGNS") && !l.isNull("CAMPAIGNS")) {
                    JSONArray ca1 = l.getJSONArray("CAMPAIGNS");

                    for (int i = 0; i < ca1.length(); i++) {

                        JSONObject c = ca1.getJSONObject(i);

                        PreferencesCampaign pc = new PreferencesCampaign();
                        pc.id = Integer.parseInt((String) c.get("ID"));
                        pc.name = (String) c.get("NAME");

                        campaignList.add(pc.id + " - " + pc.name);

                        p.campaigns.put(pc.id, pc);
                    }
                }

                skuList.add(EnrolmentActivity.getSkuPlaceholder());

                p.skus = new ConcurrentHashMap<Integer, PreferencesSKU>();
                // The empty record under key 0 pairs with the placeholder label, so each SKU map
                // key equals its spinner position.
                PreferencesSKU np = new PreferencesSKU();
                p.skus.put(0, np);

                // Index of the first SKU matching this device's brand and model, or -1.
                int selectedSku = -1;

                // A SKU value that is not an array is ignored, which leaves only the placeholder.
                if (l.has("SKU") && !l.isNull("SKU")) {
                    Object o = l.get("SKU");

                    if (o instanceof JSONArray) {
                        JSONArray sa = (JSONArray) o;

                        for (int i = 0; i < sa.length(); i++) {

                            JSONObject s = sa.getJSONObject(i);

                            PreferencesSKU s1 = new PreferencesSKU();
                            s1.sku = (String) s.get("SKU");
                            s1.name = (String) s.get("NAME");
                            s1.brand = (String) s.get("BRAND");

                            // The model is optional, and an empty model never matches the device.
                            if (s.has("MODEL") && !s.isNull("MODEL")) {
                                s1.model = (String) s.get("MODEL");
                            } else {
                                s1.model = "";
                            }

                            skuList.add(s1.sku + " - " + s1.brand + " " + s1.name);

                            // Only the first match counts. Example: among three SKUs, if the
                            // second has this device's brand and model (ignoring case),
                            // selectedSku becomes 2, its spinner position after the placeholder.
                            if (selectedSku < 0 && !s1.model.isEmpty() && s1.brand.equalsIgnoreCase(Build.MANUFACTURER) && s1.model.equalsIgnoreCase(Build.MODEL)) {
                                selectedSku = i + 1;
                            }

                            p.skus.put(i + 1, s1);
                        }
                    }
                }

                // Stored before posting because populateSpinners reads the location back through
                // the activity.
                EnrolmentActivity.setLocation(activity, p);

                EnrolmentActivity.setSelectedRemoteDsIndex(activity, selectedSku);

                activity.runOnUiThread(() -> EnrolmentInfoLoader.this.populateSpinners(deviceList, campaignList, skuList, p));
            }

            // Dismissed whether or not the code was accepted.
            dialog.dismiss();

            if (!success) {
                activity.runOnUiThread(() -> EnrolmentInfoLoader.this.showRejectedCodeDialog());
            }

        } catch (Exception e) {
            Timber.e(e);

            // Clears any location left from an earlier load.
            EnrolmentActivity.setLocation(activity, null);

            // Guarded so that a failing dismiss cannot block the error dialog.
            try {
                dialog.dismiss();
            } catch (Exception e1) {
            }

            activity.runOnUiThread(() -> EnrolmentInfoLoader.this.showErrorDialog());
        }
    }
}
