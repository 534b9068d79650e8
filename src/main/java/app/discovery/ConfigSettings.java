/*
 * Keeps the device's settings as a lazily created singleton whose fields mirror Android shared
 * preferences. The preferences use two key spaces: keys beginning with "!" are global, and all
 * others are prefixed with the active Config's string, so each Config has its own copy.
 * applyConfig loads every field from preferences, falling back to Config's per-mode defaults, and
 * saveConfig writes the fields back; either can borrow another Config's prefix for one call.
 * Managed and noman imports map a JSON object onto the fields, save them under the target Config,
 * then reload the active one, so after an import the in-memory values are the active Config's
 * again. As a Listener it takes campaign reports that pick the active Config from a manager count
 * and update location identity, and a reload that changes the useExoPlayer flag sends the player a
 * local broadcast.
 */
package app.discovery;

import events.Subscriber;
import events.Listener;
import events.Notifier;

import app.campaign.ReportAssignmentId;
import app.campaign.ReportLocationId;
import app.campaign.ReportLocationKey;
import app.campaign.ReportLocationName;
import app.campaign.ReportManagersAround;
import app.campaign.ReportRemoteDsId;

import util.DeviceIds;
import util.DeviceInfoUtils;

import timber.log.Timber;

import registry.CampaignRegistry;

import storage.Prefs;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.activities.MediaPlayerActivity;
import com.ralvinia.smartcircle.remoteds.common.Config;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigSettings implements Listener {

    /**
     * Built on the first getInstance call; building it reads and writes the whole preference set.
     */
    private static ConfigSettings instance = null;
    /**
     * currentConfig is the active Config whose string prefixes every key not starting with "!"
     * (see key()); selectedConfig is a separately stored choice that only getManagementMode and
     * setManagementMode touch, and it never changes the prefix.
     */
    private Config currentConfig, selectedConfig;
    private String pin, syncApiSrv, assignmentId, locationName, locationKey;
    private String scid;
    /**
     * These setting fields get nothing from setDefaults; applyConfig gives them the value stored
     * under the active prefix or, when none is stored, Config's default for that Config.
     */
    private int screenOrientation, unlockType, emailFreq, autoStartDelay, screenRotation, scheduleInterval, configVer, hideNavBar, idleTimeout;
    private int introInterval, locationId, remoteDsId;
    private int hwAcceleration;
    private boolean syncAuto, mediaDefOn, mediaSoundOn, touchEnabled, emailSend, emailPin, autoStartMode, softwareRender, midnightReboot;
    private boolean scheduleWlan, screenDim, screenOff;
    /**
     * Version numbers for the two managed Configs and for targets, all -1 until an import
     * succeeds; the DlVer values record the version last offered to an import, the ConfigVer
     * values the last one that parsed.
     */
    private int managedNomanConfigVer, managedManConfigVer, managedNomanDlVer, managedManDlVer, targetsConfigVer, targetsDlVer;
    /**
     * Starts false, so the constructor's first applyConfig sends a player update broadcast
     * whenever the stored or default value is true.
     */
    private boolean useExoPlayer;

    /**
     * Order matters: setDefaults gives the STANDALONE prefix and -1 versions, applyConfig overlays
     * whatever is already stored, and saveConfig writes the merged result back, so after
     * construction every key exists under the STANDALONE prefix and among the global "!" keys.
     */
    private ConfigSettings() {
        setDefaults();
        applyConfig(null);
        saveConfig(null);
    }

    /**
     * Get offset of last known time
     */
    public static long getTimeOffset() {
        // These static helpers call Prefs directly and bypass key(), so the value is one shared
        // entry for all Configs; 0 when it was never set.
        return Prefs.getLong("TIME_OFFSET", TheApp.getContext(), 0);
    }

    /**
     * Set time offset
     */
    public static void setTimeOffset(long offset) {
        Prefs.putLong("TIME_OFFSET", offset, TheApp.getContext());
    }

    /**
     * Get timezone offset
     */
    public static int getTimezoneOffset() {
        return Prefs.getInt("TIMEZONE_OFFSET", TheApp.getContext(), 0);
    }

    /**
     * Check if timezone offset has been received
     */
    public static boolean isTimezoneReceived() {
        return Prefs.getBoolean("TIMEZONE_RECEIVED", TheApp.getContext(), false);
    }

    /**
     * Get usage stats once flag
     */
    public static Boolean getUsageStatsOnce() {
        // reset reads this before wiping preferences and writes it back afterwards, so the flag
        // survives a reset.
        return Prefs.getBoolean("USAGESTATS_ONCE", TheApp.getContext(), false);
    }

    /**
     * Set usage stats once flag
     */
    public static void setUsageStatsOnce(Boolean usageStatsSet) {
        Prefs.putBoolean("USAGESTATS_ONCE", usageStatsSet, TheApp.getContext());
    }

    /**
     * Get current overlay count
     */
    public static Integer getOverlayCount() {
        return Prefs.getInt("OVERLAY_COUNT", TheApp.getContext(), 0);
    }

    /**
     * Set current overlay count
     */
    public static void setOverlayCount(Integer overlayCount) {
        Prefs.putInt("OVERLAY_COUNT", overlayCount, TheApp.getContext());
    }

    /**
     * Get current position SKU
     */
    public static String getPositionSku() {
        // Empty string until a position is set.
        return Prefs.getString("POSITION_SKU", TheApp.getContext(), "");
    }

    /**
     * Set current position SKU
     */
    public static void setPositionSku(String positionSku) {
        Prefs.putString("POSITION_SKU", positionSku, TheApp.getContext());
    }

    /**
     * Get main instance
     */
    public final static ConfigSettings getInstance() {
        // Later calls return the same object, so all callers share one set of fields and one
        // active Config.
        if (null == instance) instance = new ConfigSettings();
        return instance;
    }

    /**
     * Load settings from shared prefs, using the given Config (if not null) as key base for the duration of the call
     */
    private synchronized void applyConfig(Config iniConfig) {
        // The previous Config is kept so that a prefix passed in by the caller is undone at the
        // end; with null the active prefix is used as it is.
        Config oldConfig = this.currentConfig;
        if (null != iniConfig) this.currentConfig = iniConfig;
        // Keys starting with "!" ignore the prefix, so selection, scid, versions and location
        // identity read the same whichever Config is active.
        this.selectedConfig = Config.fromString(getString("!SELECTED_CONFIG", Config.NONE.toString()));
        this.scid = getString("!SCID", "");
        // These version keys start with the Config's marker, which begins with "!", so key() leaves
        // them unprefixed: reads here and writes in saveConfig meet whichever Config is active.
        this.managedNomanConfigVer = getInt(Config.MANAGED_NOMAN.toString() + "CONFIG_VER", -1);
        this.managedNomanDlVer = getInt(Config.MANAGED_NOMAN.toString() + "CONFIG_DL_VER", -1);
        this.managedManConfigVer = getInt(Config.MANAGED_MAN.toString() + "CONFIG_VER", -1);
        this.managedManDlVer = getInt(Config.MANAGED_MAN.toString() + "CONFIG_DL_VER", -1);
        // Target versions use plain "!" keys of their own, outside any Config marker.
        this.targetsConfigVer = getInt("!TARGETS_CONFIG_VER", -1);
        this.targetsDlVer = getInt("!TARGETS_CONFIG_DL_VER", -1);
        this.assignmentId = getString("!ASSIGNMENT_ID", "");
        this.locationName = getString("!LOCATION_NAME", "");
        this.locationKey = getString("!LOCATION_KEY", "");
        this.locationId = getInt("!LOCATION_ID", -1);
        this.remoteDsId = getInt("!REMOTEDS_ID", -1);
        // From here each key is prefixed: with currentConfig MANAGED_MAN, "pin" is read from
        // MANAGED_MAN's string followed by "pin", and when that entry is absent the MANAGED_MAN
        // default from Config.getStringSetting is used.
        this.screenOrientation = getInt("screenOrientation", Config.getIntSetting("screenOrientation", this.currentConfig));
        this.pin = getString("pin", Config.getStringSetting("pin", this.currentConfig));
        this.syncAuto = getBoolean("syncAuto", Config.getBooleanSetting("syncAuto", this.currentConfig));
        this.syncApiSrv = getString("syncApiSrv", Config.getStringSetting("syncApiSrv", this.currentConfig));
        this.unlockType = getInt("unlockType", Config.getIntSetting("unlockType", this.currentConfig));
        this.mediaDefOn = getBoolean("mediaDefOn", Config.getBooleanSetting("mediaDefOn", this.currentConfig));
        this.mediaSoundOn = getBoolean("mediaSoundOn", Config.getBooleanSetting("mediaSoundOn", this.currentConfig));
        this.touchEnabled = getBoolean("touchEnabled", Config.getBooleanSetting("touchEnabled", this.currentConfig));
        this.emailSend = getBoolean("emailSend", Config.getBooleanSetting("emailSend", this.currentConfig));
        this.emailPin = getBoolean("emailPin", Config.getBooleanSetting("emailPin", this.currentConfig));
        this.emailFreq = getInt("emailFreq", Config.getIntSetting("emailFreq", this.currentConfig));
        this.autoStartMode = getBoolean("autoStartMode", Config.getBooleanSetting("autoStartMode", this.currentConfig));
        this.autoStartDelay = getInt("autoStartDelay", Config.getIntSetting("autoStartDelay", this.currentConfig));
        this.softwareRender = getBoolean("softwareRender", Config.getBooleanSetting("softwareRender", this.currentConfig));
        this.screenRotation = getInt("screenRotation", Config.getIntSetting("screenRotation", this.currentConfig));
        this.scheduleWlan = getBoolean("scheduleWLAN", Config.getBooleanSetting("scheduleWLAN", this.currentConfig));
        this.scheduleInterval = getInt("scheduleInterval", Config.getIntSetting("scheduleInterval", this.currentConfig));
        this.screenDim = getBoolean("screenDim", Config.getBooleanSetting("screenDim", this.currentConfig));
        this.screenOff = getBoolean("screenOff", Config.getBooleanSetting("screenOff", this.currentConfig));
        this.hwAcceleration = getInt("hwAcceleration", Config.getIntSetting("hwAcceleration", this.currentConfig));
        this.configVer = getInt("configVer", Config.getIntSetting("configVer", this.currentConfig));
        this.hideNavBar = getInt("hideNavBar", Config.getIntSetting("hideNavBar", this.currentConfig));
        this.idleTimeout = getInt("idleTimeout", Config.getIntSetting("idleTimeout", this.currentConfig));
        this.midnightReboot = getBoolean("midnightReboot", Config.getBooleanSetting("midnightReboot", this.currentConfig));
        this.introInterval = getInt("introInterval", Config.getIntSetting("introInterval", this.currentConfig));
        // Read into a local so it can be compared with the old field before overwriting; only a
        // difference broadcasts updatePlayerActivity, and a failure to broadcast is logged as a
        // warning without stopping the load.
        boolean _useExoPlayer = getBoolean("useExoPlayer", Config.getBooleanSetting("useExoPlayer", this.currentConfig));
        if (useExoPlayer != _useExoPlayer) {
            try {
                Intent intent = new Intent("BROADCAST_PLAYER");
                intent.putExtra("message", "updatePlayerActivity");
                LocalBroadcastManager.getInstance(TheApp.getContext()).sendBroadcast(intent);
            } catch (Exception e) {
                Timber.w(e);
            }
        }
        useExoPlayer = _useExoPlayer;
        // Restoring here lets a call with a temporary Config load that Config's values into the
        // fields while the active prefix stays unchanged for later reads and writes.
        this.currentConfig = oldConfig;
    }

    /**
     * Import targets JSON string to database and store it in shared prefs
     */
    private boolean importTargets(String json) {
        // Each array element is read as a string into the list in array order, so ["a","b"] gives
        // targets a then b, and an empty array gives an empty list.
        try {
            Timber.d("TARGETS_JSON: [" + json + "]");
            JSONArray jsonArray = new JSONArray(json);
            java.util.LinkedList<String> importedTargets = new java.util.LinkedList<>();
            for (int i = 0, len = jsonArray.length(); i < len; i++) importedTargets.add(jsonArray.getString(i));
            // The registry takes the list before the JSON is stored, so a parse or registry
            // failure returns false and leaves "!TARGETS_JSON" as it was.
            CampaignRegistry.getInstance().setTargets(importedTargets, TheApp.getContext());
            putString("!TARGETS_JSON", json);
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Map config values from JSON string and store the JSON for the given Config
     */
    private boolean importConfig(Config config, int configVer, String json) {
        try {
            // Each key overwrites its field only when present and not null, so {"pin":"1234"}
            // changes pin alone and keeps every other current value. The fields written are the
            // active Config's in-memory ones; the callers save them under the target prefix and
            // then reload to put the active values back. A wrongly typed value throws partway,
            // returning false with the earlier fields already changed.
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("screenOrientation") && !jsonObject.isNull("screenOrientation"))
                this.screenOrientation = jsonObject.getInt("screenOrientation");
            if (jsonObject.has("pin") && !jsonObject.isNull("pin"))
                this.pin = jsonObject.getString("pin");
            if (jsonObject.has("syncAuto") && !jsonObject.isNull("syncAuto"))
                this.syncAuto = jsonObject.getBoolean("syncAuto");
            if (jsonObject.has("syncApiSrv") && !jsonObject.isNull("syncApiSrv"))
                this.syncApiSrv = jsonObject.getString("syncApiSrv");
            if (jsonObject.has("unlockType") && !jsonObject.isNull("unlockType"))
                this.unlockType = jsonObject.getInt("unlockType");
            if (jsonObject.has("mediaDefOn") && !jsonObject.isNull("mediaDefOn"))
                this.mediaDefOn = jsonObject.getBoolean("mediaDefOn");
            if (jsonObject.has("mediaSoundOn") && !jsonObject.isNull("mediaSoundOn"))
                this.mediaSoundOn = jsonObject.getBoolean("mediaSoundOn");
            if (jsonObject.has("touchEnabled") && !jsonObject.isNull("touchEnabled"))
                this.touchEnabled = jsonObject.getBoolean("touchEnabled");
            if (jsonObject.has("emailSend") && !jsonObject.isNull("emailSend"))
                this.emailSend = jsonObject.getBoolean("emailSend");
            if (jsonObject.has("emailPin") && !jsonObject.isNull("emailPin"))
                this.emailPin = jsonObject.getBoolean("emailPin");
            if (jsonObject.has("emailFreq") && !jsonObject.isNull("emailFreq"))
                this.emailFreq = jsonObject.getInt("emailFreq");
            if (jsonObject.has("autoStartMode") && !jsonObject.isNull("autoStartMode"))
                this.autoStartMode = jsonObject.getBoolean("autoStartMode");
            if (jsonObject.has("autoStartDelay") && !jsonObject.isNull("autoStartDelay"))
                this.autoStartDelay = jsonObject.getInt("autoStartDelay");
            if (jsonObject.has("softwareRender") && !jsonObject.isNull("softwareRender"))
                this.softwareRender = jsonObject.getBoolean("softwareRender");
            if (jsonObject.has("screenRotation") && !jsonObject.isNull("screenRotation"))
                this.screenRotation = jsonObject.getInt("screenRotation");
            if (jsonObject.has("scheduleWLAN") && !jsonObject.isNull("scheduleWLAN"))
                this.scheduleWlan = jsonObject.getBoolean("scheduleWLAN");
            if (jsonObject.has("scheduleInterval") && !jsonObject.isNull("scheduleInterval"))
                this.scheduleInterval = jsonObject.getInt("scheduleInterval");
            if (jsonObject.has("screenDim") && !jsonObject.isNull("screenDim"))
                this.screenDim = jsonObject.getBoolean("screenDim");
            if (jsonObject.has("screenOff") && !jsonObject.isNull("screenOff"))
                this.screenOff = jsonObject.getBoolean("screenOff");
            if (jsonObject.has("hwAcceleration") && !jsonObject.isNull("hwAcceleration"))
                this.hwAcceleration = jsonObject.getInt("hwAcceleration");
            if (jsonObject.has("hideNavBar") && !jsonObject.isNull("hideNavBar"))
                this.hideNavBar = jsonObject.getInt("hideNavBar");
            if (jsonObject.has("idleTimeout") && !jsonObject.isNull("idleTimeout"))
                this.idleTimeout = jsonObject.getInt("idleTimeout");
            if (jsonObject.has("midnightReboot") && !jsonObject.isNull("midnightReboot"))
                this.midnightReboot = jsonObject.getBoolean("midnightReboot");
            if (jsonObject.has("introInterval") && !jsonObject.isNull("introInterval"))
                this.introInterval = jsonObject.getInt("introInterval");
            if (jsonObject.has("useExoPlayer") && !jsonObject.isNull("useExoPlayer"))
                this.useExoPlayer = jsonObject.getBoolean("useExoPlayer");
            // The re-serialized JSON is kept under the target Config's marker followed by
            // "ALL_JSON"; this write happens before the caller's saveConfig.
            putString(config.toString() + "ALL_JSON", jsonObject.toString());
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Reset to default state
     */
    private void setDefaults() {
        // Only selection, prefix, versions and location identity are reset here; the setting
        // fields keep their values until applyConfig reloads them.
        this.selectedConfig = Config.NONE;
        this.currentConfig = Config.STANDALONE;
        this.scid = "";
        this.managedNomanConfigVer = -1;
        this.managedManConfigVer = -1;
        this.managedNomanDlVer = -1;
        this.managedManDlVer = -1;
        this.targetsConfigVer = -1;
        this.targetsDlVer = -1;

        this.assignmentId = "";
        this.locationName = "";
        this.locationKey = "";
        this.locationId = -1;
        this.remoteDsId = -1;
    }

    /**
     * Store config data to shared prefs, using the given Config (if not null) as key base for the duration of the call
     */
    private synchronized void saveConfig(Config iniConfig) {
        Config oldConfig = this.currentConfig;
        if (null != iniConfig) this.currentConfig = iniConfig;
        // write values to shared prefs
        putString("!SELECTED_CONFIG", this.selectedConfig.toString());
        putString("!SCID", this.scid);
        putInt(Config.MANAGED_NOMAN.toString() + "CONFIG_VER", this.managedNomanConfigVer);
        putInt(Config.MANAGED_NOMAN.toString() + "CONFIG_DL_VER", this.managedNomanDlVer);
        putInt(Config.MANAGED_MAN.toString() + "CONFIG_VER", this.managedManConfigVer);
        putInt(Config.MANAGED_MAN.toString() + "CONFIG_DL_VER", this.managedManDlVer);
        putInt("!TARGETS_CONFIG_VER", this.targetsConfigVer);
        putInt("!TARGETS_CONFIG_DL_VER", this.targetsDlVer);
        putString("!ASSIGNMENT_ID", this.assignmentId);
        putString("!LOCATION_NAME", this.locationName);
        putString("!LOCATION_KEY", this.locationKey);
        putInt("!LOCATION_ID", this.locationId);
        putInt("!REMOTEDS_ID", this.remoteDsId);
        // Keys without "!" land under the prefix in force, which is iniConfig when one is given
        // and the active Config otherwise.
        putInt("screenOrientation", this.screenOrientation);
        putString("pin", this.pin);
        putBoolean("syncAuto", this.syncAuto);
        putString("syncApiSrv", this.syncApiSrv);
        putInt("unlockType", this.unlockType);
        putBoolean("mediaDefOn", this.mediaDefOn);
        putBoolean("mediaSoundOn", this.mediaSoundOn);
        putBoolean("touchEnabled", this.touchEnabled);
        putBoolean("emailSend", this.emailSend);
        putBoolean("emailPin", this.emailPin);
        putInt("emailFreq", this.emailFreq);
        putBoolean("autoStartMode", this.autoStartMode);
        putInt("autoStartDelay", this.autoStartDelay);
        putBoolean("softwareRender", this.softwareRender);
        putInt("screenRotation", this.screenRotation);
        putBoolean("scheduleWLAN", this.scheduleWlan);
        putInt("scheduleInterval", this.scheduleInterval);
        putBoolean("screenDim", this.screenDim);
        putBoolean("screenOff", this.screenOff);
        putInt("hwAcceleration", this.hwAcceleration);
        putInt("configVer", this.configVer);
        putInt("hideNavBar", this.hideNavBar);
        putInt("idleTimeout", this.idleTimeout);
        putBoolean("midnightReboot", this.midnightReboot);
        putInt("introInterval", this.introInterval);
        putBoolean("useExoPlayer", this.useExoPlayer);
        this.currentConfig = oldConfig;
    }

    /**
     * Set a new active Config and reload settings
     */
    private synchronized void setConfig(Config config) {
        // Switching to the Config already active does nothing, so repeated manager reports with
        // the same outcome cause no reload.
        if (this.currentConfig.equals(config)) return;
        this.currentConfig = config;
        // The fields are not saved before the switch; they are replaced by the new Config's stored
        // values or defaults, and a different useExoPlayer value triggers the player broadcast.
        applyConfig(null);
    }

    /**
     * Set a new location assignment ID
     */
    private synchronized final void setAssignmentId(String assignmentId) {
        // An equal id returns early, so repeated reports neither rewrite preferences nor log.
        if (this.assignmentId.equals(assignmentId)) return;
        this.assignmentId = assignmentId;
        putString("!ASSIGNMENT_ID", this.assignmentId);
        // The id is logged as hex of its bytes in the platform default charset rather than as
        // text.
        Timber.d("assignID set: [ " + DeviceInfoUtils.toHex(this.assignmentId.getBytes()) + " ]");
    }

    /**
     * Store a value, prefixing the key with the current Config unless it starts with "!"
     */
    private void putBoolean(String key, boolean value) {
        // Preference errors are logged and swallowed, so a failed write is invisible to the
        // caller.
        try {
            Prefs.putBoolean(key(key), value, TheApp.getContext());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Get Config prefixed key version where required in Shared Prefs
     */
    private String key(String key) {
        // With currentConfig STANDALONE, key("pin") becomes STANDALONE's string followed by "pin",
        // while key("!SCID") stays "!SCID".
        if (key.startsWith("!")) return key;
        return currentConfig.toString() + key;
    }

    /**
     * Store a value, prefixing the key with the current Config unless it starts with "!"
     */
    private void putInt(String key, int value) {
        try {
            Prefs.putInt(key(key), value, TheApp.getContext());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Store a value, prefixing the key with the current Config unless it starts with "!"
     */
    private void putLong(String key, long value) {
        try {
            Prefs.putLong(key(key), value, TheApp.getContext());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Store a value, prefixing the key with the current Config unless it starts with "!"
     */
    private void putString(String key, String value) {
        try {
            Prefs.putString(key(key), value, TheApp.getContext());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Set a new location ID
     */
    private synchronized final void setLocationId(int locationId) {
        if (this.locationId == locationId) return;
        this.locationId = locationId;
        // Global key, so the id stays the same across Config switches.
        putInt("!LOCATION_ID", this.locationId);
    }

    /**
     * Read a value, prefixing the key with the current Config unless it starts with "!"
     */
    private boolean getBoolean(String key, boolean defVal) {
        // On any error the default is returned, exactly as for a missing key.
        try {
            return Prefs.getBoolean(key(key), TheApp.getContext(), defVal);
        } catch (Exception e) {
            Timber.e(e);
            return defVal;
        }
    }

    /**
     * Set a new location key
     */
    private synchronized final void setLocationKey(String locationKey) {
        if (this.locationKey.equals(locationKey)) return;
        this.locationKey = locationKey;
        putString("!LOCATION_KEY", this.locationKey);
    }

    /**
     * Read a value, prefixing the key with the current Config unless it starts with "!"
     */
    private int getInt(String key, int defVal) {
        try {
            return Prefs.getInt(key(key), TheApp.getContext(), defVal);
        } catch (Exception e) {
            Timber.e(e);
            return defVal;
        }
    }

    /**
     * Set a new location name
     */
    private synchronized final void setLocationName(String locationName) {
        if (this.locationName.equals(locationName)) return;
        this.locationName = locationName;
        putString("!LOCATION_NAME", this.locationName);
    }

    /**
     * Read a value, prefixing the key with the current Config unless it starts with "!"
     */
    private long getLong(String key, long defVal) {
        try {
            return Prefs.getLong(key(key), TheApp.getContext(), defVal);
        } catch (Exception e) {
            Timber.e(e);
            return defVal;
        }
    }

    /**
     * Read a value, prefixing the key with the current Config unless it starts with "!"
     */
    private String getString(String key, String defVal) {
        try {
            return Prefs.getString(key(key), TheApp.getContext(), defVal);
        } catch (Exception e) {
            Timber.e(e);
            return defVal;
        }
    }

    /**
     * Get screen rotation
     */
    public final synchronized int getScreenRotation() {
        // The getters share the lock with applyConfig and the imports, so a reader never sees a
        // value between an import's overwrite and its reload.
        return this.screenRotation;
    }

    /**
     * Return selected Config
     */
    public final synchronized Config getManagementMode() {
        // Returns the stored selection, which is independent of the active prefix that
        // onStateChanged switches.
        return this.selectedConfig;
    }

    /**
     * Get remote targets config version
     */
    public final synchronized int getTargetsConfigVer() {
        return this.targetsConfigVer;
    }

    /**
     * A standalone device reports one location, its scid; otherwise the registry's targets are
     * returned. Any exception leaves the empty list created first.
     */
    public final java.util.LinkedList<String> getLocations() {
        java.util.LinkedList<String> locations = new java.util.LinkedList<>();
        try {
            if (TheApp.isStandalone()) locations.add(getScid());
            else locations = CampaignRegistry.getInstance().getTargets(TheApp.getContext());
        } catch (Exception e) {
            Timber.e(e);
        }
        return locations;
    }

    public String getUsbHubsData() {
        // No "!" on this key, so each Config holds its own value; after a Config switch the value
        // stored under the old Config is not seen.
        return getString("USB_HUBS_DATA", "");
    }

    /**
     * Import managed config from JSON string
     */
    public synchronized boolean importManagedConfig(int configVer, String json) {
        // The download version is set before parsing; on success saveConfig(MANAGED_MAN) writes it
        // together with the config version.
        this.managedManDlVer = configVer;
        // Kept so that the value applyConfig compares against is the pre-import flag, not the one
        // importConfig may have just written.
        boolean exoPlayer = this.useExoPlayer;
        boolean success = importConfig(Config.MANAGED_MAN, configVer, json);
        // Only a successful parse is saved; saveConfig with MANAGED_MAN writes the imported
        // setting fields under that prefix, plus the shared "!" keys.
        if (success) {
            // if successfully parsed the data...
            this.managedManConfigVer = configVer;
            // store permanently
            saveConfig(Config.MANAGED_MAN);
        }
        // the player is told in applyConfig when the reload changes the active flag
        this.useExoPlayer = exoPlayer;
        // reload values for the current Config
        applyConfig(null);
        // By now the fields hold the active Config's values again: while STANDALONE is active, an
        // imported pin goes only to MANAGED_MAN's keys, and getPin still returns the standalone
        // pin.
        if (success) Timber.d("Managed config ver." + configVer + " imported OK.");
        else Timber.d("Error importing man config ver." + configVer + ".");
        return success;
    }

    /**
     * Import noman config from JSON string
     */
    public synchronized boolean importNomanConfig(int configVer, String json) {
        // Same sequence as importManagedConfig, using the MANAGED_NOMAN prefix and version fields.
        this.managedNomanDlVer = configVer;
        boolean exoPlayer = this.useExoPlayer;
        boolean success = importConfig(Config.MANAGED_NOMAN, configVer, json);
        if (success) {
            // if successfully parsed the data...
            this.managedNomanConfigVer = configVer;
            // store permanently
            saveConfig(Config.MANAGED_NOMAN);
        }
        // the player is told in applyConfig when the reload changes the active flag
        this.useExoPlayer = exoPlayer;
        // reload values for the current Config
        applyConfig(null);
        if (success) Timber.d("Noman config ver." + configVer + " imported OK.");
        else Timber.d("Error importing noman config ver." + configVer + ".");
        return success;
    }

    /**
     * Import remote targets config into database
     */
    public synchronized boolean importTargetsConfig(int configVer, String json) {
        // No prefix swap or reload here: targets live in the registry and "!TARGETS_JSON", and
        // saveConfig(null) persists every field under the active prefix together with the new
        // versions.
        this.targetsDlVer = configVer;
        boolean success = importTargets(json);
        // On failure only the in-memory download version changes; it reaches preferences with the
        // next save.
        if (success) {
            this.targetsConfigVer = configVer;
            saveConfig(null);
        }
        if (success) Timber.d("Targets config ver." + configVer + " imported OK.");
        else Timber.d("Error importing targets config ver." + configVer + ". JSON:[" + json + "]");
        return success;
    }

    /**
     * Checks if the location data needed to operate is present.
     */
    public synchronized boolean isReady() {
        // Standalone needs only a non-empty location key; other modes also need a name and
        // non-negative location and remote DS ids, so the -1 defaults mean not ready. Key "k",
        // name "n", locationId 3 and remoteDsId -1 give false.
        if (TheApp.isStandalone()) return null != locationKey && locationKey.length() > 0;
        else
            return null != locationName && locationName.length() > 0 && null != locationKey && locationKey.length() > 0 && locationId >= 0 && remoteDsId >= 0;
    }

    /**
     * Get auto start mode
     */
    public final synchronized boolean isAutoStartMode() {
        return this.autoStartMode;
    }

    public boolean isDebugMode() {
        // Global key read from preferences on each call instead of being cached in a field.
        return getBoolean("!DEBUG_MODE", false);
    }

    /**
     * Get software render mode
     */
    public final synchronized boolean isSoftwareRender() {
        return this.softwareRender;
    }

    public boolean isUseExoPlayer() {
        return useExoPlayer;
    }

    /**
     * Subscribers are not stored; both registration methods do nothing.
     */
    @Override
    public void addSubscriber(Subscriber subscriber) {
    }

    /**
     * Set current config version
     */
    public final synchronized void setConfigVer(int configVer) {
        // Written under the active prefix only, so each Config keeps its own configVer.
        this.configVer = configVer;
        putInt("configVer", this.configVer);
    }

    /**
     * Get idle timeout
     */
    public final synchronized int getIdleTimeout() {
        return this.idleTimeout;
    }

    /**
     * Get intro interval
     */
    public final synchronized int getIntroInterval() {
        return this.introInterval;
    }

    /**
     * Get location ID
     */
    public final synchronized int getLocationId() {
        return this.locationId;
    }

    /**
     * Set current selected Config
     */
    public final synchronized void setManagementMode(Config config) {
        // Stored under a global key; the active prefix, and so the values being read, stays as it
        // is.
        if (this.selectedConfig.equals(config)) return;
        this.selectedConfig = config;
        putString("!SELECTED_CONFIG", this.selectedConfig.toString());
    }

    /**
     * Get location key
     */
    public final synchronized String getLocationKey() {
        return this.locationKey;
    }

    /**
     * Set remote targets config download version
     */
    public final synchronized void setTargetsDlVer(int cfgDlVer) {
        // Writes only this global key; the targets config version is left alone.
        this.targetsDlVer = cfgDlVer;
        putInt("!TARGETS_CONFIG_DL_VER", this.targetsDlVer);
    }

    /**
     * Get location name
     */
    public final synchronized String getLocationName() {
        return this.locationName;
    }

    /**
     * Set remote targets config version
     */
    public final synchronized void setTargetsConfigVer(int configVer) {
        // Writes only this global key; the download version is left alone.
        this.targetsConfigVer = configVer;
        putInt("!TARGETS_CONFIG_VER", this.targetsConfigVer);
    }

    /**
     * Handle a payload from a notifier
     */
    @Override
    public void onStateChanged(Notifier source, Object payload) {
        if (payload instanceof ReportManagersAround) {
            // A manager count above 0 selects MANAGED_MAN, and 0 or below selects MANAGED_NOMAN.
            if (((ReportManagersAround) payload).getCount() > 0) setConfig(Config.MANAGED_MAN);
            else setConfig(Config.MANAGED_NOMAN);
        } else if (payload instanceof ReportAssignmentId) {
            // Each remaining report updates one location field through a setter that skips
            // unchanged values; payloads of any other type are ignored.
            setAssignmentId(((ReportAssignmentId) payload).getAssignmentId());
        } else if (payload instanceof ReportLocationName) {
            setLocationName(((ReportLocationName) payload).getLocationName());
        } else if (payload instanceof ReportLocationKey) {
            setLocationKey(((ReportLocationKey) payload).getLocationKey());
        } else if (payload instanceof ReportLocationId) {
            setLocationId(((ReportLocationId) payload).getLocationId());
        } else if (payload instanceof ReportRemoteDsId) {
            setRemoteDsId(((ReportRemoteDsId) payload).getRemoteDsId());
        }
    }

    /**
     * Get managed config version
     */
    public final synchronized int getManagedManConfigVer() {
        return this.managedManConfigVer;
    }

    /**
     * Get config version
     */
    public final synchronized int getConfigVer() {
        return this.configVer;
    }

    /**
     * Set usbHubs data
     */
    public void setUsbHubsData(String usbHubs) {
        putString("USB_HUBS_DATA", usbHubs);
    }

    /**
     * Get midnight reboot mode
     */
    public final synchronized boolean isMidnightReboot() {
        return this.midnightReboot;
    }

    /**
     * Get noman config version
     */
    public final synchronized int getManagedNomanConfigVer() {
        return this.managedNomanConfigVer;
    }

    /**
     * Get PIN
     */
    public final synchronized String getPin() {
        return this.pin;
    }

    /**
     * Get remote DS Id
     */
    public final synchronized int getRemoteDsId() {
        return this.remoteDsId;
    }

    /**
     * Get scid value or attempt to create
     */
    public final synchronized String getScid() {
        // Filled lazily from the device's unique id; an empty result is not stored, so a later
        // call asks again.
        if (this.scid.isEmpty()) {
            String uniqueID = DeviceIds.getUniqueId(TheApp.getContext());
            if (!uniqueID.equals(this.scid)) {
                this.scid = uniqueID;
                putString("!SCID", this.scid);
            }
        }
        return this.scid;
    }

    /**
     * Set a new remote DS ID, save to Config/shared pref
     */
    private synchronized final void setRemoteDsId(int remoteDsId) {
        if (this.remoteDsId == remoteDsId) return;
        this.remoteDsId = remoteDsId;
        putInt("!REMOTEDS_ID", this.remoteDsId);
    }

    /**
     * Clear stored settings and data, then reset the player
     */
    public void reset() {
        // preserve usage stats flag across the wipe
        Boolean usageStatsSet = getUsageStatsOnce();
        // remove all shared prefs
        Prefs.clear(TheApp.getContext());
        // restore usage stats flag
        setUsageStatsOnce(usageStatsSet);
        // The fields go back to what the emptied prefs hold, so that the setters write the next
        // assignment even where it repeats the old one. The active Config stays.
        Config config = this.currentConfig;
        setDefaults();
        this.currentConfig = config;
        // With the preferences wiped, the reload finds nothing stored, so the setting fields take
        // Config's defaults for the kept Config; nothing is saved, so the preferences stay empty
        // apart from the usage stats flag until a setter or import writes.
        applyConfig(null);
        // Passing null to the registry clears both the stored campaigns and the targets.
        CampaignRegistry.getInstance().storeCampaigns(null, TheApp.getContext());
        CampaignRegistry.getInstance().setTargets(null, TheApp.getContext());
        Timber.tag("enroll").i("Cleaning database");
        // The schedule is cleared before the resetPlayerActivity broadcast goes out through the
        // local broadcast manager.
        MediaPlayerActivity.setSchedule(null);
        // broadcast player reset
        Intent intent = new Intent("BROADCAST_PLAYER");
        intent.putExtra("message", "resetPlayerActivity");
        LocalBroadcastManager.getInstance(TheApp.getContext()).sendBroadcast(intent);
    }

    /**
     * Standalone returns the scid. Otherwise the given list, or the registry's targets when it is
     * null, is joined with ", ", so ["A","B"] gives "A, B". An empty list, a null from the
     * registry or any exception gives an empty string.
     */
    public final String getHostName(java.util.LinkedList<String> locations) {
        try {
            if (TheApp.isStandalone()) return getScid();
            else if (null == locations)
                locations = CampaignRegistry.getInstance().getTargets(TheApp.getContext());
            if (null != locations && locations.size() > 0) {
                StringBuilder targets = new StringBuilder();
                java.util.Iterator<String> iterator = locations.iterator();
                while (iterator.hasNext()) {
                    if (targets.length() != 0) targets.append(", ");
                    targets.append(iterator.next());
                }
                return targets.toString();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return "";
    }

    /**
     * Get auto start delay interval
     */
    public final synchronized int getAutoStartDelay() {
        return this.autoStartDelay;
    }

    /**
     * Get time of last backend call
     */
    public long getTimeBackendCall() {
        // Global key, 0 when no call has been recorded.
        return getLong("!TIME_BACKEND_CALL", 0);
    }

    /**
     * Set time of last backend call and persist value
     */
    public void setTimeBackendCall(long l) {
        // Global key, so the time is shared by every Config; reset clears it.
        putLong("!TIME_BACKEND_CALL", l);
    }

    /**
     * Turn debug mode on/off and persists
     */
    public void setDebugMode(boolean debugMode) {
        // Stored under a global "!" key, so it applies in every Config; reset clears it.
        putBoolean("!DEBUG_MODE", debugMode);
    }

    @Override
    public void removeSubscriber(Subscriber subscriber) {
    }
}
