/*
 * Runs a started Android service whose background loop reports this display's state to backend
 * endpoints and pulls back its assignment, targets config, campaigns and requested files.
 * onStartCommand registers a battery receiver and starts one worker thread running syncRunnable,
 * and onDestroy stops it. Static volatile fields hold battery readings and values pushed in
 * through onStateChanged, and buildDeviceInfo reads them into a JSON status payload. Each pass of
 * the worker either polls for activation while the config is not ready or, once ready, runs the
 * targets, media and files calls in that order, stamping the backend-call time only when all of
 * them succeed. Assignment results go out through the static EventDispatcher to subscribers added
 * with addSubscriber.
 */
package com.ralvinia.smartcircle.remoteds.services;

import dispatch.EventDispatcher;

import events.Subscriber;
import events.Listener;
import events.Notifier;

import util.DeviceIds;
import util.DeviceInfoUtils;

import devices.Device;
import devices.DeviceRegistry;

import app.discovery.ConfigSettings;

import app.campaign.ReportLocationId;
import app.campaign.ReportDisplaysAround;
import app.campaign.ReportEnabled;
import app.campaign.ReportLocationKey;
import app.campaign.ReportManagersAround;
import app.campaign.ReportLocationName;
import app.campaign.ReportSession;
import app.campaign.ReportRemoteDsId;
import app.campaign.ReportTag;
import app.campaign.CampaignReporter;
import app.campaign.HttpClient;

import registry.CampaignRegistry;

import storage.PreferenceStore;

import timber.log.Timber;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Binder;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;
import com.ralvinia.smartcircle.remoteds.data.PreferencesLogFile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Listener so the app notifier can push report objects into onStateChanged. The
 * subscriber methods forward to one static dispatcher, so every instance of the service shares a
 * single subscriber list.
 */
public class SettingsLoaderService extends Service implements Listener {
    /**
     * Shared by all instances; the worker thread dispatches activation and unassignment results
     * through it.
     */
    private static final EventDispatcher dispatcher;
    private static volatile int displaysAround;
    private static volatile int managerAround;
    private static volatile String currentCampaign;
    private static volatile int currentCampaignVersion;
    private static volatile String defaultCampaign;
    /**
     * Starts true in the static block and is sent in the status payload as 1 or 0.
     */
    private static volatile boolean armed;
    /**
     * Raw level from the battery broadcast; it is turned into a percentage only when the status
     * payload is built.
     */
    private static volatile int batteryLevel;
    /**
     * Zero until the first battery broadcast arrives, and buildDeviceInfo then reports the level
     * as 0.
     */
    private static volatile int batteryScale;
    /**
     * The loop runs only while the current thread is the one stored here, so replacing or nulling
     * this field ends an older thread's loop at its next check.
     */
    private static volatile Thread workerThread;
    /**
     * Set by onStartCommand and checked there, so repeated start commands do not start a second
     * thread or register the receiver twice.
     */
    private static volatile boolean running;
    private static BroadcastReceiver batteryReceiver;
    private static final SimpleDateFormat dateFormat;
    /**
     * A single Runnable instance; each thread that startSyncThread creates runs this same loop.
     */
    private static final Runnable syncRunnable;

    static boolean isRunning() {
        return running;
    }

    static EventDispatcher getDispatcher() {
        return dispatcher;
    }

    static void setBatteryLevel(int newLevel) {
        batteryLevel = newLevel;
    }

    static void setBatteryScale(int newScale) {
        batteryScale = newScale;
    }

    /**
     * Returns null when building the JSON fails, and the loop then skips the rest of that pass.
     */
    static String getDeviceInfo(long nextSync) {
        return buildDeviceInfo(nextSync);
    }

    static String getLocationJson() {
        return buildLocationJson();
    }

    static String getHashJson() {
        return buildHashJson();
    }

    /**
     * Device type 2 always gets a fixed brand string; every other type uses the device's own
     * brand.
     */
    public static final String getBrand(Device device) {
        String brandName;
        if (device.getDeviceType() == 2) {
            brandName = "Apple";
        } else {
            brandName = device.getBrand();
        }
        return brandName;
    }

    /**
     * Counterpart to getBrand, keyed on the same device type value.
     */
    public static final String getModel(Device device) {
        String modelName;
        // For type 2, the model comes from getDescriptor() instead of getModel().
        if (device.getDeviceType() == 2) {
            modelName = device.getDescriptor().model;
        } else {
            modelName = device.getModel();
        }
        return modelName;
    }

    /**
     * Builds the status JSON posted in the media request. Storage, memory and Wi-Fi are each
     * probed in their own try, so a failed probe only leaves its value at 0 or an empty string and
     * the rest is still sent. Only a failure while filling the JSON returns null.
     */
    private static String buildDeviceInfo(long nextSync) {
        String deviceInfo = null;
        try {
            Context ctx = TheApp.getInstance();
            int scale = SettingsLoaderService.batteryScale;
            int battLevel = SettingsLoaderService.batteryLevel;
            long freeSpace = 0L;
            try {
                // Uses the external app files directory only when external storage reports
                // "mounted"; otherwise it falls back to internal storage.
                File filesDir = Environment.getExternalStorageState().equals("mounted") ? ctx.getExternalFilesDir(null) : ctx.getFilesDir();
                StatFs fsInfo = new StatFs(filesDir.getAbsolutePath());
                // Both factors are cast to long before multiplying so large volumes cannot
                // overflow int. The result is in MiB: 250000 blocks of 4096 bytes is 1024000000
                // bytes, and integer division by 1024 twice gives 976.
                freeSpace = ((long) fsInfo.getAvailableBlocks() * (long)fsInfo.getBlockSize()) / 1024L / 1024L;
            } catch (Exception ex2) {
                Timber.e(ex2);
            }
            long availMem = 0L;
            int isLowMemory = 0;
            long totalMem = 0L;
            try {
                ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                // Converted to MiB with integer division, like totalMem below.
                availMem = mi.availMem / 1024L / 1024L;
                isLowMemory = mi.lowMemory ? 1 : 0;
                totalMem = mi.totalMem / 1024L / 1024L;
            } catch (Exception ex2) {
                Timber.e(ex2);
            }
            String currentSSID = "";
            String deviceIP = "";
            try {
                WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfoFin = wifiManager.getConnectionInfo();
                    if (wifiInfoFin != null) {
                        currentSSID = wifiInfoFin.getSSID();
                        deviceIP = Formatter.formatIpAddress(wifiInfoFin.getIpAddress());
                    }
                }
            } catch (Exception con) {
                Timber.e(con);
            }
            JSONObject json = new JSONObject();
            json.put("locationkey", ConfigSettings.getInstance().getLocationKey());
            json.put("devicetype", 8);
            json.put("devicebrand", Build.MANUFACTURER);
            json.put("devicemodel", Build.MODEL);
            // This key carries the SCID from ConfigSettings, not a hardware address.
            json.put("deviceMAC", ConfigSettings.getInstance().getScid());
            json.put("targetMAC", "");
            json.put("nextsync", DateFormat.format("yyyy-MM-dd kk:mm:ss", nextSync));
            json.put("apprevision", DeviceIds.getAppRevision(TheApp.getInstance()));
            json.put("devicetimeutc", System.currentTimeMillis());
            json.put("devicetimezone", java.util.TimeZone.getDefault().getID());
            json.put("screenResolution", String.format(Locale.US, "%dx%d", DeviceIds.getScreenSize(TheApp.getInstance()).x, DeviceIds.getScreenSize(TheApp.getInstance()).y));
            json.put("freeSpace", freeSpace);
            json.put("uptime", SystemClock.uptimeMillis());
            // Percentage from level and scale, for example level 45 with scale 50 gives 45*100/50
            // = 90. A scale of 0 gives 0 instead of dividing by zero.
            json.put("batterylevel", scale > 0 ? battLevel * 100 / scale : 0);
            json.put("currentcampaign", currentCampaign);
            json.put("defaultcampaign", defaultCampaign);
            json.put("manageraround", SettingsLoaderService.managerAround);
            json.put("displaysaround", SettingsLoaderService.displaysAround);
            json.put("armed", armed ? 1 : 0);
            json.put("availmem", availMem);
            json.put("totalmem", totalMem);
            json.put("lowmemory", isLowMemory);
            json.put("ssid", currentSSID);
            json.put("foreground", TheApp.getInstance().isForeground());
            json.put("deviceip", deviceIP);
            json.put("appuptime", TheApp.getInstance().getAppUptime());
            json.put("managerconfig", ConfigSettings.getInstance().getManagedManConfigVer());
            json.put("nomanagerconfig", ConfigSettings.getInstance().getManagedNomanConfigVer());
            // Reads a static field of another service directly.
            json.put("isscreeenon", RDSStateMachineService.hdmiState);
            json.put("currentcampaign_version", currentCampaignVersion);
            deviceInfo = json.toString();
        } catch (Exception e) {
            Timber.e(e);
            // Null tells the caller to skip this round.
            return null;
        }
        return deviceInfo;
    }

    /**
     * Builds the payload for the requested-files call. Null on a JSON error makes the loop skip
     * that call.
     */
    private static String buildLocationJson() {
        try {
            int locationId = ConfigSettings.getInstance().getLocationId();
            String locationKey = ConfigSettings.getInstance().getScid();
            JSONObject json = new JSONObject();
            json.put("locationId", locationId);
            json.put("scid", locationKey);
            return json.toString();
        } catch (JSONException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Builds the payload for the targets call with a SHA-256 hash of the location key, location id
     * and remote DS id concatenated as text. For example, key "abc", id 12 and DS id 7 hash the
     * string "abc127". It also saves these identifiers to PreferenceStore on every call.
     */
    private static String buildHashJson() {
        try {
            TheApp.getInstance();
            int displayDSID = ConfigSettings.getInstance().getRemoteDsId();
            int locationId = ConfigSettings.getInstance().getLocationId();
            String locationKey = ConfigSettings.getInstance().getLocationKey();
            String hash = "";
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // Locale.US keeps the formatted numbers in ASCII digits, so the hashed text does
                // not change with the device locale.
                String salt = String.format(Locale.US, "%s%d%d", locationKey, locationId, displayDSID);
                byte[] byteData = md.digest(salt.getBytes("UTF-8"));
                // If the digest or encoding throws, hash stays an empty string and is still sent
                // as HASH.
                hash = DeviceInfoUtils.toHex(byteData);
            } catch (NoSuchAlgorithmException ex) {
                Timber.e(ex);
            } catch (UnsupportedEncodingException ex2) {
                Timber.e(ex2);
            }
            JSONObject json = new JSONObject();
            json.put("REMOTEDSID", displayDSID);
            json.put("HASH", hash);
            try {
                // The store is initialised before each batch of writes. A failure here is only
                // logged and the JSON is still returned.
                PreferenceStore.init(TheApp.getInstance());
                PreferenceStore.saveScid(ConfigSettings.getInstance().getScid());
                PreferenceStore.put("displayDSID", String.valueOf(displayDSID));
                PreferenceStore.put("locationID", String.valueOf(locationId));
                PreferenceStore.put("locationKey", String.valueOf(locationKey));
                PreferenceStore.put("locationName", ConfigSettings.getInstance().getLocationName());
            } catch (Exception ex3) {
                Timber.e(ex3);
            }
            return json.toString();
        } catch (JSONException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * The field is assigned before start, so the new thread passes the loop's identity check on
     * its first iteration.
     */
    private void startSyncThread() {
        try {
            workerThread = new Thread(syncRunnable);
            workerThread.start();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void stopSyncThread() {
        // The flag is cleared before the interrupt so the loop exits instead of starting another
        // pass. join waits at most a second: a pass still waiting on the backend finishes by
        // itself, and the loop only goes on in the thread started last.
        running = false;
        if (workerThread != null) {
            try {
                workerThread.interrupt();
            } catch (Exception e) {
                Timber.e(e);
            }
            try {
                workerThread.join(1000L);
            } catch (InterruptedException e2) {
                Timber.e(e2);
            }
        }
        workerThread = null;
    }

    @Override
    public void addSubscriber(Subscriber subscriber) {
        dispatcher.addSubscriber(subscriber);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a plain Binder with no methods, so clients can bind but get no interface to
        // call.
        return new Binder() {};
    }

    @Override
    public void onDestroy() {
        // The loop is stopped first. Then the listener is removed so the notifier stops pushing
        // state into this instance, and last the shared receiver is unregistered; an exception
        // from unregistering is only logged.
        this.stopSyncThread();
        TheApp.getNotifier().removeListener(this);
        try {
            this.unregisterReceiver(SettingsLoaderService.batteryReceiver);
        } catch (Exception ex) {
            Timber.e(ex);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (!SettingsLoaderService.running) {
            SettingsLoaderService.running = true;
            try {
                // BATTERY_CHANGED is a sticky broadcast, so the receiver gets the last battery
                // state right after it is registered.
                this.registerReceiver(SettingsLoaderService.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            } catch (Exception ex) {
                Timber.e(ex);
            }
            this.startSyncThread();
        }
        TheApp.getNotifier().addListener(this);
        return START_STICKY;
    }

    @Override
    public void onStateChanged(Notifier notifier, Object detail) {
        if (detail instanceof ReportEnabled) {
            armed = ((ReportEnabled)detail).isEnabled();
        } else if (detail instanceof ReportSession) {
            ReportSession session = (ReportSession)detail;
            currentCampaign = session.getSessionName();
            currentCampaignVersion = session.getSessionCount();
        } else if (detail instanceof ReportTag) {
            defaultCampaign = ((ReportTag)detail).getTag();
        } else if (detail instanceof ReportDisplaysAround) {
            displaysAround = ((ReportDisplaysAround)detail).getCount();
        } else if (detail instanceof ReportManagersAround) {
            managerAround = ((ReportManagersAround)detail).getCount();
        }
    }

    @Override
    public void removeSubscriber(Subscriber subscriber) {
        dispatcher.removeSubscriber(subscriber);
    }

    /**
     * Returns the response unchanged; the loop passes every backend response through it.
     */
    public static String unwrapResponse(String response) {
        return response;
    }

    /**
     * Returns the request unchanged; the loop passes each request payload through it.
     */
    public static String passThrough(String request) {
        return request;
    }

    static {
        dispatcher = new EventDispatcher();
        displaysAround = 0;
        managerAround = 0;
        currentCampaign = "";
        currentCampaignVersion = 0;
        defaultCampaign = "";
        // Armed starts as true until a ReportEnabled arrives.
        armed = true;
        batteryLevel = 0;
        batteryScale = 0;
        workerThread = null;
        running = false;
        // Static, so one receiver object is shared by every instance that registers it.
        batteryReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                        // Missing extras default to 0; a zero scale makes the reported battery
                        // level 0.
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 0);
                        SettingsLoaderService.setBatteryLevel(level);
                        SettingsLoaderService.setBatteryScale(scale);
                    }
                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }
        };
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                // Waits 10 s before the first pass.
                DeviceInfoUtils.sleep(10000L);
                // The loop ends once running is cleared or another thread has replaced this one in
                // workerThread.
                while (SettingsLoaderService.isRunning() && Thread.currentThread() == workerThread) {
                    try {
                        // Activation branch for a display whose config is not ready yet.
                        if (!ConfigSettings.getInstance().isReady()) {
                            // 180000 ms is 3 minutes in debug mode and 600000 ms is 10 minutes
                            // otherwise.
                            long activationCheckInterval = ConfigSettings.getInstance().isDebugMode() ? 180000L : 600000L;
                            // Polls only after the interval has passed since the last recorded
                            // backend call, and only while no devices are registered.
                            if (System.currentTimeMillis() - ConfigSettings.getInstance().getTimeBackendCall() > activationCheckInterval && DeviceRegistry.getInstance().getDeviceCount() < 1) {
                                // for not activated rds:
                                try {
                                    JSONObject jsonRequest = new JSONObject();
                                    jsonRequest.put("SCID", ConfigSettings.getInstance().getScid());
                                    String response = HttpClient.postBytes("https://accounts.signage.example/platform/api/?_op=scid_info_rds", jsonRequest.toString().getBytes("UTF-8"));
                                    if (response!=null && !response.isEmpty()) {
                                        JSONObject jsResponse = new JSONObject(response);
                                        if (jsResponse.getBoolean("SUCCESS")) {
                                            if(jsResponse.getBoolean("ASSIGNED")) {
                                                // Location and position values are handed to
                                                // dispatcher subscribers rather than written here;
                                                // only the config version and call time are set
                                                // directly.
                                                getDispatcher().dispatch(ReportLocationName.getInstance().setLocationName(jsResponse.getString("LOCATIONNAME")));
                                                getDispatcher().dispatch(ReportLocationKey.getInstance().setLocationKey(jsResponse.getString("LOCATIONKEY")));
                                                getDispatcher().dispatch(ReportLocationId.getInstance().setLocationId(jsResponse.getInt("LOCATIONID")));
                                                getDispatcher().dispatch(ReportRemoteDsId.getInstance().setRemoteDsId(jsResponse.getInt("POSITIONID")));
                                                ConfigSettings.getInstance().setConfigVer(jsResponse.getInt("VER"));
                                                // Resetting the call time to 0 makes the
                                                // elapsed-time check pass at once, so if the config
                                                // is ready by the next check the full sync runs in
                                                // this same pass.
                                                ConfigSettings.getInstance().setTimeBackendCall(0L);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Timber.e(ex);
                                }
                            }
                        }
                        // A separate check, not an else, so a display that has just become ready
                        // is synced in the same pass.
                        if (ConfigSettings.getInstance().isReady()) {
                            long campaignCheckInterval = ConfigSettings.getInstance().isDebugMode() ? 180000L : 600000L;
                            ConcurrentHashMap<Integer, CampaignPreferences> tempPlayers = CampaignRegistry.getInstance().getCampaigns(TheApp.getInstance());
                            // Runs when the interval has passed or when no campaigns are stored.
                            // With an empty or null store, the sync is retried on every pass,
                            // about 5 s apart.
                            if (System.currentTimeMillis() - ConfigSettings.getInstance().getTimeBackendCall() > campaignCheckInterval || tempPlayers == null || tempPlayers.size() == 0) {
                                // Building this payload also saves the identifiers to
                                // PreferenceStore.
                                String params = SettingsLoaderService.passThrough(SettingsLoaderService.getHashJson());
                                String body;
                                // Stays true only if the targets, media and files calls all
                                // succeed. Only then is the call time stamped; otherwise the
                                // elapsed check still passes and the sync repeats on the next
                                // pass.
                                boolean deviceUpdate = true;
                                if (params != null) {
                                    body = SettingsLoaderService.unwrapResponse(HttpClient.postBytes("https://accounts2.signage.example/platform/api/?_op=remoteds_targets2", params.getBytes()));
                                    try {
                                        Timber.tag("networking").d("JSON_REQUEST:[" + params + "]");
                                        Timber.tag("networking").d("JSON_RESPONSE:[" + body + "]");
                                        // A null or malformed body throws into the catch below,
                                        // which clears deviceUpdate, but the media request still
                                        // runs. A SUCCESS of false changes nothing and leaves
                                        // deviceUpdate true.
                                        JSONObject deviceUpdateData = new JSONObject(body);
                                        if (deviceUpdateData.getBoolean("SUCCESS")) {
                                            String mac = deviceUpdateData.getString("MAC");
                                            // A response for a different SCID is handled as an
                                            // unassignment in the else branch.
                                            if (mac.equals(ConfigSettings.getInstance().getScid())) {
                                                int configVer = deviceUpdateData.getInt("VER");
                                                String planogram = deviceUpdateData.getString("CODE");
                                                // Targets are imported only when the received
                                                // version is not older than the stored one, so an
                                                // equal version is imported again.
                                                if (configVer >= ConfigSettings.getInstance().getTargetsConfigVer()) {
                                                    JSONArray deviceUpdateJson = new JSONArray();
                                                    JSONArray availableData = deviceUpdateData.getJSONArray("TARGETS");
                                                    HashMap<String, String> SKUmap = new HashMap();
                                                    for (int i = 0; i < availableData.length(); i++) {
                                                        JSONObject target = availableData.getJSONObject(i);
                                                        deviceUpdateJson.put(target.getString("DEVICEMAC"));
                                                        if (target.has("SKU") && !target.isNull("SKU")) {
                                                            SKUmap.put(availableData.getJSONObject(i).getString("DEVICEMAC"), availableData.getJSONObject(i).getString("SKU"));
                                                        }
                                                    }
                                                    ConfigSettings.getInstance().importTargetsConfig(configVer, deviceUpdateJson.toString());
                                                    if (deviceUpdateData.has("HUBS")) {
                                                        ConfigSettings.getInstance().setUsbHubsData(deviceUpdateData.getString("HUBS"));
                                                    }
                                                }
                                                // The config version is stored even when the targets
                                                // import was skipped.
                                                ConfigSettings.getInstance().setConfigVer(configVer);
                                                JSONObject management = deviceUpdateData.getJSONObject("CONFIGURATION");
                                                // parseInt throws on non-numeric text, which ends
                                                // this block through the catch and clears
                                                // deviceUpdate.
                                                int managedId = Integer.parseInt(management.getString("CONFMANAGERID"));
                                                int nomanId = Integer.parseInt(management.getString("CONFNOMANAGERID"));
                                                // A manager config is imported only when its id is
                                                // positive and differs from the stored version; the
                                                // no-manager config below follows the same rule.
                                                if (managedId > 0 && managedId != ConfigSettings.getInstance().getManagedManConfigVer()) {
                                                    ConfigSettings.getInstance().importManagedConfig(managedId, management.getString("CONFMANAGERDATA"));
                                                }
                                                if (nomanId > 0 && nomanId != ConfigSettings.getInstance().getManagedNomanConfigVer()) {
                                                    ConfigSettings.getInstance().importNomanConfig(nomanId, management.getString("CONFNOMANAGERDATA"));
                                                }
                                                try {
                                                    PreferenceStore.init(TheApp.getInstance());
                                                    PreferenceStore.put("VER_planogram", String.valueOf(configVer));
                                                    PreferenceStore.put("CODE_planogram", planogram);
                                                    PreferenceStore.put("use_exoplayer", String.valueOf(ConfigSettings.getInstance().isUseExoPlayer()));
                                                } catch (Exception ex) {
                                                    Timber.e(ex);
                                                }
                                            } else {
                                                // device was unassigned: clear everything and wait for the next round
                                                getDispatcher().dispatch(ReportEnabled.getInstance().setEnabled(false));
                                                TheApp app = TheApp.getInstance();
                                                CampaignRegistry.getInstance().storeCampaigns(new ConcurrentHashMap(), app);
                                                CampaignRegistry.getInstance().setTargets(new LinkedList(), app);
                                                getDispatcher().dispatch(ReportLocationName.getInstance().setLocationName(""));
                                                getDispatcher().dispatch(ReportLocationKey.getInstance().setLocationKey(""));
                                                getDispatcher().dispatch(ReportLocationId.getInstance().setLocationId(-1));
                                                getDispatcher().dispatch(ReportRemoteDsId.getInstance().setRemoteDsId(-1));
                                                // continue still runs the finally sleep. The media
                                                // and files calls are skipped and the call time is
                                                // not stamped, so the next pass tries again.
                                                continue;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Timber.e(ex);
                                        deviceUpdate = false;
                                    }
                                }
                                // Keyed by a running index j, not by campaign id.
                                ConcurrentHashMap players = new ConcurrentHashMap();
                                // nextsync is the last recorded call time plus the check interval.
                                String deviceInfo = SettingsLoaderService.getDeviceInfo(ConfigSettings.getInstance().getTimeBackendCall() + campaignCheckInterval);
                                if (deviceInfo == null) {
                                    // A null status payload skips the media and files calls; the
                                    // finally sleep still runs.
                                    continue;
                                }
                                CampaignReporter.reportMediaRequest(ConfigSettings.getInstance().getScid(), Build.MODEL, Build.MANUFACTURER);
                                String mediaResponse = HttpClient.postBytes("https://data.signage.example/api/?_op=dsmediarequest", deviceInfo.getBytes());
                                Timber.tag("networking").d("JSON_REQUEST:[" + "https://data.signage.example/api/?_op=dsmediarequest" + "]");
                                Timber.tag("networking").d("JSON_REQUEST:[" + deviceInfo + "]");
                                Timber.tag("networking").d("JSON_RESPONSE:[" + mediaResponse + "]");
                                boolean campaignsUpdate = false;
                                try {
                                    // A null or malformed response throws here; the catch reports
                                    // the request as failed and clears deviceUpdate.
                                    JSONObject campaignData = new JSONObject(mediaResponse);
                                    if (!campaignData.getBoolean("status")) {
                                        Timber.tag("campaign").d("Status is false in JSON response.");
                                        // A false status skips storing campaigns and the files
                                        // call, and leaves the call time unstamped.
                                        continue;
                                    }
                                    JSONArray campaignList = campaignData.getJSONArray("data");
                                    int j = 0;
                                    // Each campaign adds its Player entry and then its Targets
                                    // entries, with j numbering them across all campaigns.
                                    // Campaign A with 2 targets gets keys 0, 1 and 2, and campaign
                                    // B with 1 target then gets 3 and 4.
                                    for (int i = 0; i < campaignList.length(); i++) {
                                        JSONObject campaign = campaignList.getJSONObject(i);
                                        try {
                                            JSONObject jPlayer = campaign.getJSONObject("Player");
                                            CampaignPreferences campaignPlayer = CampaignPreferences.fromJson(null, true, jPlayer);

                                            players.put(j, campaignPlayer);
                                            j += 1;
                                            CampaignReporter.reportCampaign(ConfigSettings.getInstance().getScid(), Build.MODEL, Build.MANUFACTURER, campaignPlayer.getID());
                                        } catch (JSONException e) {
                                            Timber.tag("campaign").e(e);
                                            // A bad Player entry skips that campaign's targets
                                            // entirely and does not advance j.
                                            continue;
                                        }

                                        boolean foundError = false;
                                        // Read outside the inner try, so a missing Targets array
                                        // jumps to the outer catch. Campaigns finished before it
                                        // can already have set campaignsUpdate, and their entries
                                        // are then stored.
                                        JSONArray campaignDataArray = campaign.getJSONArray("Targets");
                                        for (int k = 0; k < campaignDataArray.length(); k++) {
                                            try {
                                                CampaignPreferences pref = CampaignPreferences.fromJson(null, false, campaignDataArray.getJSONObject(k));
                                                players.put(j, pref);
                                                j += 1;
                                                CampaignReporter.reportCampaign(ConfigSettings.getInstance().getScid(), pref.getDeviceModel(), pref.getDeviceBrand(), pref.getID());
                                            } catch (JSONException e) {
                                                Timber.tag("campaign").e(e);
                                                foundError = true;
                                                // A bad target stops that campaign's remaining
                                                // targets, but entries already put in players stay
                                                // there.
                                                break;
                                            }
                                        }
                                        if (!foundError) {
                                            // One fully parsed campaign is enough to store the
                                            // whole map, including entries from campaigns that
                                            // were cut short.
                                            campaignsUpdate = true;
                                        }
                                    }
                                    CampaignReporter.reportMediaRequestDone(ConfigSettings.getInstance().getScid(), Build.MODEL, Build.MANUFACTURER);
                                } catch (Exception e) {
                                    Timber.tag("campaign").e(e);
                                    CampaignReporter.reportMediaRequestFailed(ConfigSettings.getInstance().getScid(), Build.MODEL, Build.MANUFACTURER, "");
                                    deviceUpdate = false;
                                }

                                // An empty data array leaves campaignsUpdate false, so nothing is
                                // stored and the pass counts as failed.
                                if (campaignsUpdate) {
                                    CampaignRegistry.getInstance().storeCampaigns(players, TheApp.getInstance());
                                } else {
                                    deviceUpdate = false;
                                }
                                // The files request runs whatever happened in the earlier calls.
                                params = SettingsLoaderService.passThrough(SettingsLoaderService.getLocationJson());
                                Timber.tag("networking").d("JSON_REQUEST:[" + params + "]");
                                if (params != null) {
                                    body = SettingsLoaderService.unwrapResponse(HttpClient.postBytes("https://accounts2.signage.example/platform/api/?_op=requested_files", params.getBytes()));
                                    Timber.tag("networking").d("JSON_RESPONSE:[" + body + "]");
                                    ConcurrentHashMap<Integer, PreferencesLogFile> requestedFiles = new ConcurrentHashMap();
                                    boolean filesUpdate = false;
                                    try {
                                        JSONObject setParams = new JSONObject(body);
                                        // The status is compared case-insensitively.
                                        if (setParams.getString("status").equalsIgnoreCase("ok")) {
                                            // files parsed before an error are still stored
                                            filesUpdate = true;
                                            JSONArray filesData = setParams.getJSONArray("requestedFiles");
                                            for (int i = 0; i < filesData.length(); i++) {
                                                JSONObject singleFile = filesData.getJSONObject(i);
                                                PreferencesLogFile preferencesLogFile = new PreferencesLogFile();
                                                preferencesLogFile.id = singleFile.getInt("fileID");
                                                preferencesLogFile.name = singleFile.getString("fileName");
                                                // Keyed by fileID, so a repeated id keeps the last
                                                // entry.
                                                requestedFiles.put(preferencesLogFile.id, preferencesLogFile);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Timber.e(e);
                                        deviceUpdate = false;
                                    }
                                    if (filesUpdate) {
                                        CampaignRegistry.getInstance().storeFiles(requestedFiles);
                                    }
                                }
                                if (deviceUpdate) {
                                    // Stamped only after all three calls succeeded, which
                                    // postpones the next sync by a full interval.
                                    ConfigSettings.getInstance().setTimeBackendCall(System.currentTimeMillis());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Timber.e(ex);
                    } finally {
                        // Every pass, including one ended by continue or an exception, waits 5 s
                        // before the loop condition is checked again.
                        DeviceInfoUtils.sleep(5000L);
                    }
                }
            }
        };
    }
}
