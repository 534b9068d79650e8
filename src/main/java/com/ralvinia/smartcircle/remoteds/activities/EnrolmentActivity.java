/*
 * Handles device enrolment. The user types an enrolment code, and a worker thread
 * (EnrolmentInfoLoader) fetches the location's layout and fills three spinners. The submit handler
 * then assigns this device to the chosen position and posts the whole edited layout back to the
 * server. The loader and the click handlers share this activity's enrolmentCode, location and
 * selected index through package-level static accessors, so a submission needs a successful info
 * request first. Network calls run on plain threads behind non-cancelable progress dialogs and
 * report back through runOnUiThread. A successful update resets stored configuration, reports the
 * new location and position to subscribers of the event dispatcher, and moves on to MainActivity.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import app.campaign.HttpClient;
import app.campaign.ReportEnabled;
import app.campaign.ReportLocationId;
import app.campaign.ReportLocationKey;
import app.campaign.ReportLocationName;
import app.campaign.ReportRemoteDsId;
import util.DeviceIds;
import app.discovery.ConfigSettings;
import dispatch.EventDispatcher;
import events.Subscriber;
import events.Listener;
import events.Notifier;
import timber.log.Timber;
import registry.CampaignRegistry;
import base.BaseActivity;

import com.ralvinia.smartcircle.remoteds.databinding.ContentMainBinding;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.databinding.DataBindingUtil;

import com.ralvinia.smartcircle.remoteds.R;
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

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnrolmentActivity extends BaseActivity implements Listener, View.OnClickListener {

    /**
     * Set from the code field in onClick, then read by both worker threads, which send it as
     * ENROLMENTCODE in the info request and in the update request.
     */
    private String enrolmentCode = null;
    /**
     * Layout parsed by EnrolmentInfoLoader. onClick edits it in place before uploading it, and
     * both network error paths set it back to null.
     */
    private PreferencesLocation location = null;
    /**
     * One dispatcher per activity. Subscribers added through addSubscriber receive the
     * ReportEnabled events from the play button and the form display, and the location reports
     * sent after a successful update.
     */
    private EventDispatcher eventDispatcher = new EventDispatcher();
    /**
     * The loader stores here the spinner position of the first SKU whose brand and model match
     * this device, and populateSpinners applies it to the SKU spinner. A value of -1 keeps the
     * spinner's default selection.
     */
    private int selectedRemoteDsIndex = -1;
    private int rotationDegrees = 0;
    /**
     * True when software rendering is forced or any non-zero rotation is configured. It makes
     * onCreate request the mapped orientation even when the current request already equals it.
     */
    private boolean landscapeLocked = false;
    private boolean busy = false;
    private ContentMainBinding binding;
    /**
     * First entry of the campaign spinner. While it stays selected, onClick leaves campaignID at 0
     * and the update request carries no campaign.
     */
    private static String campaignPlaceholder = "No Campaign selected";
    /**
     * First entry of the SKU spinner. The loader pairs it with an empty SKU record stored under
     * key 0.
     */
    private static String skuPlaceholder = "No SKU selected";

    static PopupMenu getPopupMenu() {
        return sharedPopupMenu;
    }
    static void setPopupMenu(PopupMenu pm) {
        sharedPopupMenu = pm;
    }
    /**
     * Static so that the logging toggle in onOptionsItemSelected can retitle the popup's copy of
     * the item. It is built on the first sixthPanel tap, reused for later taps and set to null in
     * onDestroy.
     */
    private static PopupMenu sharedPopupMenu;
    /**
     * The last menu passed to onCreateOptionsMenu, kept so that a logging toggle made from the
     * popup can retitle its item too.
     */
    private static Menu sharedOptionsMenu;

    /**
     * These static accessors give EnrolmentInfoLoader and the anonymous handlers below access to
     * this instance's private state.
     */
    static ContentMainBinding getBinding(EnrolmentActivity a) {
        return a.binding;
    }

    static String getEnrolmentCode(EnrolmentActivity a) {
        return a.enrolmentCode;
    }

    static PreferencesLocation getLocation(EnrolmentActivity a) {
        return a.location;
    }

    static void setLocation(EnrolmentActivity a, PreferencesLocation l) {
        a.location = l;
    }

    static int getSelectedRemoteDsIndex(EnrolmentActivity a) {
        return a.selectedRemoteDsIndex;
    }
    static void setSelectedRemoteDsIndex(EnrolmentActivity a, int i) {
        a.selectedRemoteDsIndex = i;
    }

    static EventDispatcher getEventDispatcher(EnrolmentActivity a) {
        return a.eventDispatcher;
    }

    static String getCampaignPlaceholder() {
        return campaignPlaceholder;
    }

    static String getSkuPlaceholder() {
        return skuPlaceholder;
    }

    @Override
    public void onStateChanged(Notifier notifier, Object object) {
    }

    /**
     * Lets outside code subscribe to the events this activity dispatches, such as the location
     * name, key, id and position reports sent after a successful update.
     */
    @Override
    public void addSubscriber(Subscriber subscriber) {
        getEventDispatcher(this).addSubscriber(subscriber);
    }

    @Override
    public void removeSubscriber(Subscriber subscriber) {
        getEventDispatcher(this).removeSubscriber(subscriber);
    }

    /**
     * Branches on which bound panel was tapped. fourthPanel fetches enrolment info, thirdPanel
     * opens an external page after confirmation, firstPanel submits the assignment, and
     * secondPanel closes the screen. Any exception thrown on the UI thread inside this handler is
     * logged and swallowed.
     */
    @Override
    public void onClick(View view) {

        try {

            ContentMainBinding b = getBinding(this);

            if (view == b.fourthPanel) {

                // Stored in the field rather than a local because both worker threads read it
                // later through getEnrolmentCode.
                enrolmentCode = b.inputOne.getText().toString();

                // An empty code only shows an alert; no request is sent.
                if (enrolmentCode.length() < 1) {

                    AlertDialog ad = new AlertDialog.Builder(EnrolmentActivity.this).create();
                    ad.setTitle("Enrollment Error");
                    ad.setMessage("You must enter enrollment code.");
                    ad.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    ad.show();
                } else {

                    // Non-cancelable, so the user cannot act while EnrolmentInfoLoader runs. The
                    // loader dismisses it on its success, rejection and exception paths.
                    ProgressDialog pd = ProgressDialog.show(this, "Enrollment", "Contacting server...");
                    pd.setCancelable(false);

                    // Runs the info request off the UI thread. The loader posts its spinner update
                    // and its dialogs back with runOnUiThread.
                    new Thread(new EnrolmentInfoLoader(this, pd)).start();
                }
            } else if (view == b.thirdPanel) {

                // Asks for confirmation before leaving the app for a web page. Decline only
                // dismisses the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
                alertDialog.setTitle("Enrollment");
                alertDialog.setMessage("You are now exiting the app and being redirected to an external webpage.");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Decline", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://accounts.provider.example/portal/key-recovery.php"));
                        // The browser intent is started from the dialog's own context.
                        alertDialog.getContext().startActivity(intent);
                    }
                });
                alertDialog.show();
            } else if (view == b.firstPanel) {

                // The spinner text is the only link back to the chosen record. The label is
                // therefore rebuilt for every position in the format the loader used and compared
                // by exact text.
                String request = b.secondSpinner.getSelectedItem().toString();

                int remoteDsID = 0;

                for (Enumeration<PreferencesRemoteDS> e = location.remoteds.elements(); e.hasMoreElements(); ) {
                    PreferencesRemoteDS p = e.nextElement();
                    // This must stay identical to the loader's device label. A mac that is empty
                    // or equals the twelve-zero placeholder shows as empty; otherwise the
                    // manufacturer and model follow.
                    String requestOne = p.name + " (" + p.code + ") - " + (p.mac.isEmpty() || p.mac.equals("000000000000") ? "empty" : p.manufacturer + ", " + p.model);

                    if (requestOne.compareTo(request) == 0) {
                        remoteDsID = p.id;
                        break;
                    }
                }

                // Fallback that matches only the name-and-code prefix. After the Yes path below
                // clears a position's mac, the rebuilt label ends in empty while the spinner still
                // shows the old manufacturer and model, so the exact match fails. Example: the
                // spinner shows 'Shelf A (12) - X, Y', the rebuild gives 'Shelf A (12) - empty',
                // and the prefix 'Shelf A (12) - ' still matches.
                if (remoteDsID == 0) {
                    for (Enumeration<PreferencesRemoteDS> e = this.location.remoteds.elements(); e.hasMoreElements(); ) {
                        PreferencesRemoteDS p = e.nextElement();

                        if (request.startsWith(p.name + " (" + p.code + ") - ")) {
                            remoteDsID = p.id;
                            break;
                        }
                    }
                }

                // Zero means no campaign. The update request adds CAMPAIGNID and CAMPAIGNSCID only
                // when this value ends up positive.
                int campaignID = 0;

                // When the location has no campaigns, the campaign spinner is hidden by the loader
                // and is not read here.
                if (this.location.campaigns.size() > 0) {
                    request = b.firstSpinner.getSelectedItem().toString();

                    if (!request.equals(this.campaignPlaceholder)) {

                        for (Enumeration<PreferencesCampaign> e = this.location.campaigns.elements(); e.hasMoreElements(); ) {
                            PreferencesCampaign p = e.nextElement();
                            String requestOne = p.id + " - " + p.name;

                            if (requestOne.compareTo(request) == 0) {
                                campaignID = p.id;
                                break;
                            }
                        }
                    }
                }

                // Zero is the key of the loader's placeholder SKU record, so it stands for no SKU
                // chosen.
                int skuID = 0;

                request = b.thirdSpinner.getSelectedItem().toString();
                // The map key supplies the id because the loader stores SKUs under their list
                // position: the placeholder at 0, the first real SKU at 1, and so on.
                for (Iterator i = this.location.skus.entrySet().iterator(); i.hasNext(); ) {

                    Map.Entry a = (Map.Entry) i.next();

                    PreferencesSKU p = (PreferencesSKU) a.getValue();

                    int tempID = (Integer) a.getKey();

                    String requestOne = p.sku + " - " + p.brand + " " + p.name;
                    if (requestOne.compareTo(request) == 0) {
                        skuID = tempID;
                        break;
                    }
                }

                // Copied into finals so the anonymous dialog and thread classes below can capture
                // them.
                final String name = this.location.name;
                final String code = this.location.code;
                final String tag = b.inputTwo.getText().toString();
                final int locationID = this.location.id;
                final String locationKey = this.location.key;
                final int remoteDsIndex = remoteDsID;
                final int skuIndex = skuID;
                final int campaignIndex = campaignID;

                PreferencesRemoteDS pRemoteDs = this.location.remoteds.get(remoteDsID);

                // A position that already holds a different device's mac asks before overwriting.
                // A position that is empty, holds the placeholder, or already holds this device's
                // SCID goes straight to the update.
                if (pRemoteDs != null && !pRemoteDs.mac.isEmpty() && !pRemoteDs.mac.equals("000000000000") && !pRemoteDs.mac.equals(ConfigSettings.getInstance().getScid())) {
                    AlertDialog alertDialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
                    alertDialog.setTitle("Enrollment Warning");
                    String alertMessage = "Device " + pRemoteDs.manufacturer + ", " + (pRemoteDs.tag.isEmpty() ? pRemoteDs.model : pRemoteDs.model + ", " + pRemoteDs.tag) +
                        " (SCID: " + pRemoteDs.mac + ") is already assigned to this position. Are you sure you want to overwrite it?";
                    alertDialog.setMessage(alertMessage);
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            // Yes clears the old mac in memory and reruns this handler. The rerun
                            // takes the else branch because the position now looks empty, and the
                            // prefix match above finds the position again.
                            getLocation(EnrolmentActivity.this).remoteds.get(remoteDsIndex).mac = "000000000000";
                            EnrolmentActivity.this.onClick(getBinding(EnrolmentActivity.this).firstPanel);
                        }
                    });
                    alertDialog.show();

                } else {

                    // Builds the new record for the chosen position: this device's SCID, the build
                    // manufacturer and model, and the typed tag. The name and code come from the
                    // old record, and the SKU code comes from the spinner, or is empty when none
                    // was chosen.
                    PreferencesRemoteDS pr = new PreferencesRemoteDS();
                    pr.id = remoteDsID;
                    pr.mac = ConfigSettings.getInstance().getScid();
                    pr.manufacturer = Build.MANUFACTURER;
                    pr.model = Build.MODEL;
                    pr.tag = tag;
                    pr.code = pRemoteDs.code;
                    pr.name = pRemoteDs.name;
                    pr.sku = this.location.skus.size() > 0 && skuID > 0 ? this.location.skus.get(skuID).sku : "";

                    // Releases every slot in the location that already names this device's SCID,
                    // so that after the update the device appears only at the chosen position.
                    // Display entries are blanked, displayds entries are removed, and remote and
                    // controller entries are blanked.
                    for (Enumeration<PreferencesFixture> e = this.location.fixtures.elements(); e.hasMoreElements(); ) {
                        PreferencesFixture pf = e.nextElement();

                        for (Enumeration<PreferencesDisplay> f = pf.displays.elements(); f.hasMoreElements(); ) {
                            PreferencesDisplay pDisplay = f.nextElement();
                            if (!pDisplay.mac.isEmpty() && !pDisplay.mac.equals("000000000000") && pDisplay.mac.equals(ConfigSettings.getInstance().getScid())) {
                                pf.displays.get(pDisplay.id).mac = "000000000000";
                                pf.displays.get(pDisplay.id).model = "";
                                pf.displays.get(pDisplay.id).manufacturer = "";
                                pf.displays.get(pDisplay.id).tag = "";
                                pf.displays.get(pDisplay.id).type = (byte) 0;
                            }
                        }
                        for (Enumeration<PreferencesDisplayDS> f = pf.displayds.elements(); f.hasMoreElements(); ) {
                            PreferencesDisplayDS pDisplayDS = f.nextElement();
                            if (!pDisplayDS.mac.isEmpty() && !pDisplayDS.mac.equals("000000000000") && pDisplayDS.mac.equals(ConfigSettings.getInstance().getScid())) {
                                pf.displayds.remove(pDisplayDS.id);
                            }
                        }
                    }
                    for (Enumeration<PreferencesRemoteDS> e = this.location.remoteds.elements(); e.hasMoreElements(); ) {
                        PreferencesRemoteDS p = e.nextElement();
                        if (!p.mac.isEmpty() && !p.mac.equals("000000000000") && p.mac.equals(ConfigSettings.getInstance().getScid())) {
                            this.location.remoteds.get(p.id).mac = "000000000000";
                            location.remoteds.get(p.id).model = "";
                            location.remoteds.get(p.id).manufacturer = "";
                            location.remoteds.get(p.id).tag = "";
                        }
                    }
                    for (Enumeration<PreferencesController> e = this.location.controllers.elements(); e.hasMoreElements(); ) {
                        PreferencesController p = e.nextElement();
                        if (!p.mac.isEmpty() && !p.mac.equals("000000000000") && p.mac.equals(ConfigSettings.getInstance().getScid())) {
                            this.location.controllers.get(p.id).mac = "000000000000";
                            location.controllers.get(p.id).model = "";
                            location.controllers.get(p.id).manufacturer = "";
                            location.controllers.get(p.id).tag = "";
                        }
                    }

                    // Put after the clearing loops so that the new record, whose mac is this SCID,
                    // is not blanked by them.
                    this.location.remoteds.put(remoteDsID, pr);
                    // Raises the working version only once per loaded layout. With version 7 and
                    // version_curr 7, the first submission sends VERCURR 8, and a repeat
                    // submission on the same layout still sends 8.
                    if (location.version == location.version_curr) location.version_curr++;

                    // The update runs on its own thread and reads the same location object that
                    // was just edited above.
                    final ProgressDialog pd = ProgressDialog.show(this, "Enrollment", "Contacting server...");
                    pd.setCancelable(false);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            boolean success = false;

                            try {

                                // Serialises the whole edited location: the version pair, the id,
                                // an optional campaign, and arrays of fixtures with their displays
                                // and displayds, remote positions with their display ids,
                                // controllers, and sensor pads.
                                JSONObject r = new JSONObject();

                                r.put("ENROLMENTCODE", getEnrolmentCode(EnrolmentActivity.this));

                                JSONObject l = new JSONObject();
                                // VER is the version from the info response; VERCURR is the bumped
                                // working version.
                                l.put("VER", getLocation(EnrolmentActivity.this).version);
                                l.put("VERCURR", getLocation(EnrolmentActivity.this).version_curr);
                                l.put("ID", getLocation(EnrolmentActivity.this).id);

                                if (campaignIndex > 0) {
                                    l.put("CAMPAIGNID", campaignIndex);
                                    // The campaign is tied to this device's SCID.
                                    l.put("CAMPAIGNSCID", ConfigSettings.getInstance().getScid());
                                }

                                JSONArray fa = new JSONArray();

                                for (Iterator i = getLocation(EnrolmentActivity.this).fixtures.entrySet().iterator(); i.hasNext(); ) {

                                    Map.Entry p = (Map.Entry) i.next();

                                    PreferencesFixture pf = (PreferencesFixture) p.getValue();

                                    JSONObject f = new JSONObject();

                                    f.put("ID", pf.id);

                                    JSONArray da = new JSONArray();

                                    for (Iterator j = pf.displays.entrySet().iterator(); j.hasNext(); ) {
                                        Map.Entry a = (Map.Entry) j.next();
                                        PreferencesDisplay pd = (PreferencesDisplay) a.getValue();

                                        JSONObject d = new JSONObject();
                                        d.put("ID", pd.id);
                                        d.put("TAG", pd.tag);
                                        d.put("MANUFACTURER", pd.manufacturer);
                                        d.put("MODEL", pd.model);
                                        d.put("MAC", pd.mac);
                                        d.put("TYPE", pd.type);

                                        da.put(d);
                                    }

                                    f.put("DISPLAY", da);

                                    JSONArray da1 = new JSONArray();

                                    for (Iterator j1 = pf.displayds.entrySet().iterator(); j1.hasNext(); ) {
                                        Map.Entry a = (Map.Entry) j1.next();
                                        PreferencesDisplayDS pd = (PreferencesDisplayDS) a.getValue();
                                        JSONObject d1 = new JSONObject();
                                        d1.put("ID", pd.id);
                                        d1.put("TAG", pd.tag);
                                        d1.put("MANUFACTURER", pd.manufacturer);
                                        d1.put("MODEL", pd.model);
                                        d1.put("MAC", pd.mac);
                                        d1.put("DISPLAYID", pd.displayid);
                                        da1.put(d1);
                                    }
                                    f.put("DISPLAYDS", da1);

                                    fa.put(f);
                                }

                                l.put("FIXTURE", fa);

                                JSONArray ra = new JSONArray();

                                for (Iterator i = getLocation(EnrolmentActivity.this).remoteds.entrySet().iterator(); i.hasNext(); ) {

                                    Map.Entry p = (Map.Entry) i.next();

                                    PreferencesRemoteDS pr = (PreferencesRemoteDS) p.getValue();

                                    JSONObject r1 = new JSONObject();
                                    r1.put("ID", pr.id);
                                    r1.put("TAG", pr.tag);
                                    r1.put("MANUFACTURER", pr.manufacturer);
                                    r1.put("MODEL", pr.model);
                                    r1.put("MAC", pr.mac);
                                    r1.put("SKU", pr.sku);

                                    // Only display ids are sent for each remote position.
                                    JSONArray da = new JSONArray();

                                    for (Iterator j = pr.displays.entrySet().iterator(); j.hasNext(); ) {
                                        Map.Entry a = (Map.Entry) j.next();
                                        PreferencesDisplay pd = (PreferencesDisplay) a.getValue();

                                        JSONObject d = new JSONObject();
                                        d.put("ID", pd.id);
                                        da.put(d);
                                    }

                                    r1.put("DISPLAY", da);

                                    ra.put(r1);
                                }

                                l.put("REMOTEDS", ra);

                                JSONArray ca = new JSONArray();

                                for (Iterator i = getLocation(EnrolmentActivity.this).controllers.entrySet().iterator(); i.hasNext(); ) {

                                    Map.Entry p = (Map.Entry) i.next();

                                    PreferencesController pc = (PreferencesController) p.getValue();

                                    JSONObject c = new JSONObject();
                                    c.put("ID", pc.id);
                                    c.put("TAG", pc.tag);
                                    c.put("MANUFACTURER", pc.manufacturer);
                                    c.put("MODEL", pc.model);
                                    c.put("MAC", pc.mac);

                                    ca.put(c);
                                }

                                l.put("CONTROLLER", ca);

                                JSONArray pa = new JSONArray();
                                for (Iterator it = getLocation(EnrolmentActivity.this).sensorpads.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry p = (Map.Entry) it.next();
                                    PreferencesSensorPad sp = (PreferencesSensorPad) p.getValue();

                                    JSONObject sensorPadJSON = new JSONObject();
                                    sensorPadJSON.put("ID", sp.id);
                                    sensorPadJSON.put("DISPLAYID", sp.displayID);
                                    sensorPadJSON.put("FIXTUREID", sp.fixtureID);
                                    sensorPadJSON.put("SCID", sp.SCID);
                                    sensorPadJSON.put("CTLSCID", sp.ctlSCID);

                                    pa.put(sensorPadJSON);
                                }
                                l.put("SENSORPAD", pa);

                                // The server receives LOCATION as a one-element array.
                                JSONArray la = new JSONArray();
                                la.put(l);
                                r.put("LOCATION", la);

                                // The JSON text goes through SettingsLoaderService.passThrough
                                // before sending, and the reply goes through unwrapResponse before
                                // parsing. EnrolmentInfoLoader uses the same pair.
                                String rr = HttpClient.postBytes("https://accounts.provider.example/portal/api/?_op=enrolment_update",
                                        SettingsLoaderService.passThrough(r.toString()).getBytes());

                                String response1 = SettingsLoaderService.unwrapResponse(rr);

                                JSONObject rs = new JSONObject(response1);

                                // A false SUCCESS is reported to the user as a layout change. A
                                // missing SUCCESS key makes getBoolean throw, which leads to the
                                // generic error path.
                                if (rs.getBoolean("SUCCESS")) {

                                    success = true;
                                    Timber.tag("enroll").d("Enrollment successful is current assigned %s ", ConfigSettings.getInstance().isReady());
                                    // Existing configuration is reset only when ConfigSettings
                                    // reports it ready, and before any of the new location values
                                    // are written.
                                    if (ConfigSettings.getInstance().isReady()){
                                        Timber.tag("enroll").d("Enrollment to clean");
                                        ConfigSettings.getInstance().reset();
                                    }
                                    // Subscribers receive the new location name, key, id and
                                    // position id, in that order.
                                    EnrolmentActivity.getEventDispatcher(EnrolmentActivity.this).dispatch(ReportLocationName.getInstance().setLocationName(name));
                                    EnrolmentActivity.getEventDispatcher(EnrolmentActivity.this).dispatch(ReportLocationKey.getInstance().setLocationKey(locationKey));
                                    EnrolmentActivity.getEventDispatcher(EnrolmentActivity.this).dispatch(ReportLocationId.getInstance().setLocationId(locationID));
                                    EnrolmentActivity.getEventDispatcher(EnrolmentActivity.this).dispatch(ReportRemoteDsId.getInstance().setRemoteDsId(remoteDsIndex));
                                    // Stores the bumped version as the config version and the
                                    // chosen SKU code as the position SKU. With no SKU chosen,
                                    // skuIndex 0 reads the placeholder record.
                                    ConfigSettings.getInstance().setConfigVer(getLocation(EnrolmentActivity.this).version_curr);
                                    ConfigSettings.getInstance();
                                    ConfigSettings.setPositionSku(getLocation(EnrolmentActivity.this).skus.get(skuIndex).sku);

                                    // Sets the target versions to -1, replaces the stored
                                    // campaigns and targets with empty collections, and sets the
                                    // backend call time to 0, so no campaigns or targets from an
                                    // earlier assignment remain stored.
                                    ConfigSettings.getInstance().setTargetsDlVer(-1);
                                    ConfigSettings.getInstance().setTargetsConfigVer(-1);

                                    CampaignRegistry.getInstance().storeCampaigns(new ConcurrentHashMap<>(), TheApp.getContext());
                                    CampaignRegistry.getInstance().setTargets(new LinkedList<>(), TheApp.getContext());
                                    ConfigSettings.getInstance().setTimeBackendCall(0L);
                                }

                                // Dismissed before either result dialog is posted, on both the
                                // success path and the SUCCESS-false path.
                                pd.dismiss();

                                if (success) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The room text is the build model, with the tag
                                            // appended when one was typed.
                                            String room = tag.isEmpty() ? Build.MODEL : Build.MODEL + ", " + tag;

                                            AlertDialog ad1 = new AlertDialog.Builder(EnrolmentActivity.this).create();
                                            ad1.setTitle("Enrollment");
                                            ad1.setMessage("Your device " + Build.MANUFACTURER + ", " + room + " (SCID: " + ConfigSettings.getInstance().getScid() + ") has been successfully assigned to location: " + name + " (" + code + "), " + getLocation(EnrolmentActivity.this).remoteds.get(remoteDsIndex).name + " (" + getLocation(EnrolmentActivity.this).remoteds.get(remoteDsIndex).code + ").");

                                            ad1.setButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // OK leaves enrolment for MainActivity and finishes
                                                    // this screen.
                                                    Intent intent = new Intent(EnrolmentActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                            ad1.show();
                                        }
                                    });
                                } else {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On this path the edited location is kept in the
                                            // activity.
                                            AlertDialog ad = new AlertDialog.Builder(EnrolmentActivity.this).create();
                                            ad.setTitle("Enrollment Error");
                                            ad.setMessage("Planogram data has been changed recently. Please restart the process.");
                                            ad.setButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            ad.show();
                                        }
                                    });
                                }
                            } catch (Exception e) {

                                Timber.e(e);

                                // Any failure while building, sending or parsing drops the loaded
                                // location; a fresh info request sets it again.
                                EnrolmentActivity.setLocation(EnrolmentActivity.this, null);

                                // Guarded so that a failing dismiss cannot stop the error dialog
                                // from being posted.
                                try {
                                    pd.dismiss();
                                } catch (Exception e1) {
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog ad = new AlertDialog.Builder(EnrolmentActivity.this).create();
                                        ad.setTitle("Enrollment Error");
                                        ad.setMessage("An unexpected error has occurred. Please check your internet connection or try again later.");
                                        ad.setButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        ad.show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            } else if (view == b.secondPanel) {

                // Closes the enrolment screen without sending anything.
                finish();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Shared by the action bar and the popup, both inflated from menu_enrolment; the popup
     * forwards its clicks here. The three handled items return true, and anything else goes to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.option_menu_item_select_sku:
                break;
            case R.id.option_menu_item_ids:
                DeviceIds.dialog(this);
                break;
            case R.id.option_menu_item_logging:
                // Flips debug mode and gives the clicked item the title for the new state.
                if (ConfigSettings.getInstance().isDebugMode()) {
                    ConfigSettings.getInstance().setDebugMode(false);
                    item.setTitle(R.string.option_menu_item_logging_off);
                } else {
                    ConfigSettings.getInstance().setDebugMode(true);
                    item.setTitle(R.string.option_menu_item_logging_on);
                }
                // Both menus rely on the logging item being third in menu_enrolment. The other menu's
                // copy is retitled to match the clicked one.
                if (sharedPopupMenu != null) {
                    MenuItem theItem = sharedPopupMenu.getMenu().getItem(2);
                    // The clicked item already has its new title, so only the other menu's copy is
                    // changed.
                    if (theItem != item) {
                        theItem.setTitle(item.getTitle());
                    }
                }
                if (sharedOptionsMenu != null) {
                    MenuItem theItem = sharedOptionsMenu.getItem(2);
                    if (theItem != item) {
                        theItem.setTitle(item.getTitle());
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Binds the layout and registers with the app notifier, which onDestroy undoes. It then wires
     * the panel handlers and the popup menu, and finally applies the configured screen
     * orientation. Any exception is logged, and the steps after the failing one do not run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            binding = DataBindingUtil.setContentView(this, R.layout.content_main);
            // The form starts hidden; the loader also sets this flag to false when the info
            // arrives.
            binding.setVisible(Boolean.FALSE);
            // The footer toolbar serves as the action bar, so onCreateOptionsMenu fills it.
            setSupportActionBar(binding.footerPanel);
            initWindow(true);

            TheApp.getNotifier().addListener(this);

            // Neither text input starts with focus.
            EnrolmentActivity.getBinding(this).inputTwo.clearFocus();
            EnrolmentActivity.getBinding(this).inputOne.clearFocus();
            // All four panels route to onClick, which tells them apart by identity.
            EnrolmentActivity.getBinding(this).firstPanel.setOnClickListener(this);
            EnrolmentActivity.getBinding(this).secondPanel.setOnClickListener(this);
            EnrolmentActivity.getBinding(this).fourthPanel.setOnClickListener(this);
            EnrolmentActivity.getBinding(this).thirdPanel.setOnClickListener(this);
            // createFromAsset throws if the font file is missing, and the catch below logs the
            // failure.
            final Typeface tf = Typeface.createFromAsset(TheApp.getContext().getAssets(), "fonts/Roboto-Regular.ttf");

            binding.fourthLabel.setTypeface(tf);

            binding.sixthPanel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The popup is built once and reused. Its logging item starts titled for the
                    // current debug state, and every title is enlarged by a factor of 1.5.
                    if (getPopupMenu() == null){
                        setPopupMenu(new PopupMenu(EnrolmentActivity.this, getBinding(EnrolmentActivity.this).sixthPanel));
                        (getPopupMenu()).getMenuInflater().inflate(R.menu.menu_enrolment, sharedPopupMenu.getMenu());
                        // Item 2 is the logging toggle, the same index onOptionsItemSelected
                        // relies on.
                        if (ConfigSettings.getInstance().isDebugMode()) {
                            (getPopupMenu()).getMenu().getItem(2).setTitle(R.string.option_menu_item_logging_on);
                        }
                        for (int i = 0; i < (getPopupMenu()).getMenu().size(); i++) {
                            MenuItem a = (getPopupMenu()).getMenu().getItem(i);
                            SpannableString s = new SpannableString(a.getTitle().toString());
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            a.setTitle(s);
                        }
                        (getPopupMenu()).setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Popup clicks reuse the options-menu handler, so both menus
                                // behave the same.
                                return onOptionsItemSelected(item);
                            }
                        });
                    }
                    getPopupMenu().show();
                }
            });

            // Sends the enabled report, the counterpart of the disabled report the loader sends
            // when the form is filled.
            binding.fifthPanel.setOnClickListener(view -> {
                    onTitlePlayClicked(view);
            });
            boolean forceSw = ConfigSettings.getInstance().isSoftwareRender();
            int rot = ConfigSettings.getInstance().getScreenRotation();
            rotationDegrees = rot;
            landscapeLocked = forceSw || rot != 0;
            // Configured rotation mapped to a requested orientation; 0 and 90 both stay landscape.
            int rotation = 0;
            // Example values: 180 gives reverse portrait, 270 gives reverse landscape, and any
            // other value ends at 0.
            if (rot != 0) {
                rotation = rot == 180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT :
                           rot == 270 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
                           0;
            }
            // Example: rotation 270 sets landscapeLocked and requests reverse landscape. Rotation
            // 0 without forced software rendering requests 0 only when the current request
            // differs.
            if (landscapeLocked || getRequestedOrientation() != rotation) {
                setRequestedOrientation(rotation);
            }
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    /**
     * Reports enabled to this activity's subscribers.
     */
    private void onTitlePlayClicked(View view) {
        Timber.i("Title play button pressed.");
        eventDispatcher.dispatch(ReportEnabled.getInstance().setEnabled(true));
    }

    /**
     * Inflates only into an empty menu, so a repeated call does not duplicate items. It keeps the
     * menu for the logging retitle, shows the current debug state on item 2, and enlarges every
     * title by a factor of 1.5.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu.size() == 0) {
            getMenuInflater().inflate(R.menu.menu_enrolment, menu);
        }

        sharedOptionsMenu = menu;

        if (ConfigSettings.getInstance().isDebugMode()) {
            sharedOptionsMenu.getItem(2).setTitle(R.string.option_menu_item_logging_on);
        }

        for (int i = 0; i < sharedOptionsMenu.size(); i++) {
            MenuItem a = sharedOptionsMenu.getItem(i);
            SpannableString s = new SpannableString(a.getTitle().toString());
            s.setSpan(new RelativeSizeSpan(1.5f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            a.setTitle(s);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clears the flag that populateSpinners sets when the assignment form appears.
     */
    @Override
    protected void onPause() {
        super.onPause();
        RDSStateMachineService.overrideActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Drops the static popup, which was built with this activity as its context, and unregisters
     * from the notifier before the base teardown.
     */
    @Override
    protected void onDestroy() {
        setPopupMenu(null);
        TheApp.getNotifier().removeListener(this);
        super.onDestroy();
    }
}
