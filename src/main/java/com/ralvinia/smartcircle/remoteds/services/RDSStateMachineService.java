package com.ralvinia.smartcircle.remoteds.services;

import dispatch.EventDispatcher;

import events.Subscriber;
import events.Listener;
import events.Notifier;

import util.DeviceIds;
import util.DeviceInfoUtils;

import devices.Device;
import devices.DeviceRegistry;

import androidx.core.app.NotificationCompat;

import app.campaign.ReportCategory;
import app.campaign.ReportSession;
import app.campaign.ReportEnabled;
import app.campaign.ReportRegistry;
import app.campaign.ReportConfig;
import app.campaign.ReportType;
import app.campaign.ReportTag;
import app.campaign.ReportFlag;

import registry.CampaignRegistry;

import observers.SettingsObserver;

import relay.UsbRelay;

import app.discovery.ConfigSettings;

import timber.log.Timber;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.activities.MainActivity;
import com.ralvinia.smartcircle.remoteds.activities.MediaPlayerActivity;
import com.ralvinia.smartcircle.remoteds.data.CampaignMediaPreferences;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;
import com.ralvinia.smartcircle.remoteds.data.MediaItemPlaylistKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Listener, so the app notifier can deliver ReportEnabled, ReportFlag and ReportRegistry updates
 * to onStateChanged; subscribers added through addSubscriber go to the static dispatcher, so every
 * instance of the service shares one subscriber list.
 */
public class RDSStateMachineService extends Service implements Listener {
    /**
     * Set in startWorkerThreads, then interrupted, joined and set back to null in
     * stopWorkerThreads.
     */
    private static Thread usbThread;
    private static Thread stateThread;
    /**
     * Static dispatcher that carries the reports this class sends, from both worker threads and
     * from onStateChanged alike.
     */
    private static final EventDispatcher controller = new EventDispatcher();
    /**
     * Parses schedule bounds and updatedAt stamps; a text that does not fit the pattern throws
     * ParseException, which most callers turn into a skipped campaign or a null.
     */
    private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parses the recurring "HH:mm" times; the date part stays at the format's default, and
     * isWithinSchedule reads only the hour and minute from the result.
     */
    private final static SimpleDateFormat timeFormat     = new SimpleDateFormat("HH:mm");

    /**
     * Set by onStartCommand and cleared by stopWorkerThreads; both worker loops test it on every
     * pass, which is why it is volatile.
     */
    private static volatile boolean running              = false;
    /**
     * Changed only through setCampaignActive; the state thread runs device tracking and campaign
     * selection only while this and screenOn are both true.
     */
    private static       boolean campaignActive       = false;
    /**
     * Mirrors the last ReportFlag value received in onStateChanged.
     */
    private static       boolean screenIdle           = false;
    /**
     * Start of the auto-start delay in updateCampaignState; reset whenever setCampaignActive
     * leaves the campaign inactive, so each stop restarts the countdown.
     */
    private static       long    lastInputTime        = System.currentTimeMillis();
    /**
     * updateCampaignState consumes it by activating the campaign and clearing it once config is
     * ready and campaigns exist; until then it stays set and is retried on each tick.
     */
    private static       boolean forcedOverride       = false;
    /**
     * Last idle, lifted and touched values per device scid, used by the state thread to detect a
     * change and force a report; a scid seen for the first time is stored without counting as a
     * change.
     */
    private static       HashMap<String, Boolean> idleStates    = new HashMap<String, Boolean>();
    private static       HashMap<String, Boolean> liftedStates  = new HashMap<String, Boolean>();
    private static       HashMap<String, Boolean> touchedStates = new HashMap<String, Boolean>();
    /**
     * Created on the first onStartCommand; the keyguard lock is reenabled in onDestroy, and the
     * wake lock is briefly acquired and released by the state thread to turn the screen on.
     */
    private static       KeyguardManager.KeyguardLock keyguardLock = null;
    private static       PowerManager.WakeLock wakeLock = null;
    private static       PowerManager powerManager    = null;
    /**
     * Wall-clock start of an app override, 0 when none; set by setAppOverride and cleared by the
     * state thread once older than refreshIntervalMs. While nonzero, an idle selection result is
     * sent as a touch with action "app".
     */
    private static       long    appOverrideTime      = 0L;
    /**
     * Sent as the link and click URL in place of the campaign's lifted and touched data while the
     * override lasts.
     */
    private static       String  appOverrideId        = "";

    /**
     * Idle timeout in ms, taken from the config's seconds, with 10000 used when that value is 0 or
     * negative; it also bounds how long an app override lasts. Example: a timeout of 30 gives
     * 30000 ms.
     */
    public    static volatile int     refreshIntervalMs = 10*1000;
    /**
     * Read by the state thread as a precondition for running a campaign; set true when the screen
     * is forced on and when a campaign is activated.
     */
    public    static volatile boolean screenOn          = true;
    /**
     * Refreshed on each state tick from getHdmiState.
     */
    public    static volatile int     hdmiState         = 0;    //  0=unknown (fail safe), 1=Connected, 2=Disconnected

    /**
     * While true, setCampaignActive ignores requests to activate and updateCampaignState neither
     * forces nor auto-starts a campaign; deactivation still goes through.
     */
    public static volatile boolean overrideActive       = false;
    public static volatile int     portsActive          = 0;            // Bit per port, set while the port is lifted
    public static volatile int     portsLatest          = 0;            // Bit of the most recently lifted port
    /**
     * Port bits already announced by debug toasts, so sendCampaignToPlay toasts only bits that
     * changed since; updated only in debug mode.
     */
    public static volatile int     portsLastNotified    = 0;
    /**
     * Replaced by a fresh copy on each parsed report instead of pointing at the USB thread's
     * working array.
     */
    public static volatile long[]  portTimestamps       = null;         // Time each port was lifted, 0 while it is down
    public static volatile long    portEventTime        = 0L;           // -1 marks a new port report, then the time it was picked up
    /**
     * Per-port values of the matched controller, indexed 0 to 7 by port, with null for a port
     * disabled in config. They are reset to null for each supported adapter checked and stay null
     * when its serial is not configured.
     */
    public static volatile String[] portSerials         = null;
    public static volatile String[] portModels          = null;
    public static volatile String[] portManufacturers   = null;
    /**
     * One relay per port that has a scid, created when an adapter session starts, reset and set to
     * null when it ends.
     */
    public static volatile UsbRelay[] relays            = null;

    /**
     * Created once and reused across starts; registered on Settings.System in onStartCommand and
     * unregistered in onDestroy.
     */
    private static SettingsObserver settingsObserver = null;

    /**
     * USB worker: on each pass, about 5 s apart, it reloads the controller config if the campaign
     * or the targets config version changed, then looks for a supported adapter whose serial is
     * configured and, if found, holds a read session on it until the adapter fails, running is
     * cleared or the config must be reloaded. Each parsed report updates the relays and the shared
     * port fields.
     */
    private final static Runnable usbRunnable = new Runnable() {
        @Override
        public void run() {
            UsbManager usbManager;
            try {
                // Without a UsbManager the thread returns at once and no ports are read.
                usbManager = (UsbManager) TheApp.getInstance().getSystemService(Context.USB_SERVICE);
            } catch (Exception e) {
                Timber.w(e);
                return;
            }

            // Config from the last load, kept across passes so reconnecting an adapter reuses it;
            // idsByCtl holds controller serials and the other three hold the per-port scid,
            // manufacturer and model arrays, each indexed by controller.
            String     prevCampaignId   = null;
            boolean    haveConfig       = false;
            String[]   idsByCtl         = null;
            String[][] manufacturersByCtl = null;
            String[][] namesByCtl       = null;
            String[][] modelsByCtl      = null;
            try {
                // Stops once running is cleared. A session that is reading checks it after each
                // read.
                while (running) {
                    try {
                        //
                        // Reload the controller configuration when the campaign or the targets configuration changed
                        //
                        String campaignId = currentCampaignId;
                        // Reloads when a non-empty campaign id differs from the one last loaded,
                        // or when the targets config version differs from the one last applied.
                        // targetsConfigVer only advances after a non-empty config was read, so an
                        // empty config is retried on every pass, about every 5 s.
                        if (((campaignId != null) && (campaignId.isEmpty() == false) && ((prevCampaignId == null) || (prevCampaignId.equals(campaignId) == false)))
                                || (targetsConfigVer.equals(ConfigSettings.getInstance().getTargetsConfigVer()) == false)) {
                            try {
                                // Cleared first, so a failed load stops adapter reading until a
                                // later load succeeds.
                                haveConfig = false;
                                JSONArray controllerCfg         = new JSONArray();
                                // The settings string wins; an empty string or an empty array
                                // falls back to assets/controller.json in the campaign's media
                                // directory.
                                String    controllerCfgString   = ConfigSettings.getInstance().getUsbHubsData();
                                if (!controllerCfgString.isEmpty()) {
                                    controllerCfg = new JSONArray(controllerCfgString);
                                }
                                if ((controllerCfgString.isEmpty()) || (controllerCfg.length() == 0)) {
                                    File assetsFile = new File(MediaDownloadService.getCampaignDirectory(TheApp.getInstance(), campaignId), "assets/controller.json");
                                    if ((assetsFile.exists()) && (assetsFile.isFile())) {
                                        long        bytes = assetsFile.length();
                                        InputStream is    = new FileInputStream(assetsFile);
                                        // The whole file is read into one buffer sized from its
                                        // length and decoded with the platform's default charset.
                                        byte        data[]= new byte[(int)bytes];
                                        is.read(data);
                                        is.close();
                                        controllerCfgString = new String(data);
                                        controllerCfg       = new JSONArray(controllerCfgString);
                                    }
                                }
                                // Expected shape: an array of controller objects with enabled,
                                // serialnumber and ports, each port an object with enabled, scid,
                                // manufacturer and model. A missing key throws and aborts the
                                // whole load.
                                if (controllerCfg.length() > 0) {
                                    idsByCtl        = new String[controllerCfg.length()];
                                    manufacturersByCtl = new String[controllerCfg.length()][];
                                    namesByCtl      = new String[controllerCfg.length()][];
                                    modelsByCtl     = new String[controllerCfg.length()][];

                                    for (int controller=0; controller<controllerCfg.length(); controller++) {
                                        JSONObject json = controllerCfg.getJSONObject(controller);
                                        // A disabled controller, or one with fewer than 8 ports,
                                        // keeps null entries at its index, so no adapter can match
                                        // it.
                                        if (json.getBoolean("enabled")) {
                                            JSONArray ja = json.getJSONArray("ports");
                                            // At least 8 ports are needed because the report
                                            // parser reads port indexes 0 to 7 directly.
                                            if (ja.length() >= 8) {
                                                String[] ctlNames  = new String[ja.length()];
                                                String[] ctlManufacturers = new String[ja.length()];
                                                String[] ctlModels = new String[ja.length()];
                                                for (int port=0; port<ja.length(); port++) {
                                                    JSONObject pj = ja.getJSONObject(port);
                                                    // Disabled ports get null in all three arrays; the
                                                    // parser skips ports whose model is null, so their
                                                    // bits never show as lifted.
                                                    if (pj.getBoolean("enabled")) {
                                                        ctlNames[port] = pj.getString("scid");
                                                        ctlManufacturers[port]= pj.getString("manufacturer");
                                                        ctlModels[port]= pj.getString("model");
                                                    } else {
                                                        ctlNames[port] = null;
                                                        ctlManufacturers[port]= null;
                                                        ctlModels[port]= null;
                                                    }
                                                }
                                                idsByCtl[controller]    = json.getString("serialnumber");
                                                namesByCtl[controller]  = ctlNames;
                                                manufacturersByCtl[controller] = ctlManufacturers;
                                                modelsByCtl[controller] = ctlModels;
                                            }
                                        }
                                    }
                                    // Set even when no controller qualified; every adapter is then
                                    // reported as not programmed.
                                    haveConfig = true;
                                    targetsConfigVer = ConfigSettings.getInstance().getTargetsConfigVer();
                                }
                            } catch (Exception e) {
                                Timber.w(e);
                                showToast("L1 error: " + e.getMessage());
                            }
                            prevCampaignId = campaignId;
                        }

                        if (haveConfig) {
                            UsbDevice selectedUsb   = null;
                            // Walks the attached USB devices and stops at the first supported
                            // adapter whose serial is in the config.
                            Iterator<Map.Entry<String, UsbDevice>> deviceIterator = usbManager.getDeviceList().entrySet().iterator();
                            while (deviceIterator.hasNext()) {
                                UsbDevice device = deviceIterator.next().getValue();

                                // Only the two supported USB serial adapters are used
                                if (((device.getVendorId() != 0x0403) || (device.getProductId() != 0x6001))
                                        && ((device.getVendorId() != 0x10c4) || (device.getProductId() != 0xea60))) {
                                    continue;
                                }

                                // Reset for each candidate, so a serial missing from the config
                                // leaves them null and the device is skipped.
                                portSerials          = null;
                                portModels           = null;
                                portManufacturers    = null;
                                String index = device.getSerialNumber();
                                // Serials are compared ignoring case; a null entry from a skipped
                                // controller matches nothing.
                                for (int ctl = 0; ctl < idsByCtl.length; ctl++) {
                                    Log.e("RDSUSB", "Controller serial: " + index);
                                    if (index.equalsIgnoreCase(idsByCtl[ctl])) {
                                        // portSerials takes the ports' "scid" values,
                                        // portModels their "model" values and portManufacturers
                                        // their "manufacturer" values.
                                        portSerials = namesByCtl[ctl];
                                        portModels = modelsByCtl[ctl];
                                        portManufacturers = manufacturersByCtl[ctl];
                                        selectedUsb = device;
                                        break;
                                    }
                                }

                                // An unknown adapter is toasted and the scan moves on; a
                                // programmed one ends the scan with selectedUsb set.
                                if ((portSerials == null) || (portModels == null) || (portManufacturers == null)) {
                                    showToast("8ID: " + index + " not programmed");
                                    continue;
                                } else {
                                    showToast("8ID: " + index + " programmed");
                                }
                                break;
                            }
                            if (selectedUsb != null) {
                                UsbDeviceConnection usbConnection = usbManager.openDevice(selectedUsb);
                                // Only interface 0 is used; the last bulk IN and last bulk OUT
                                // endpoints found on it are kept.
                                UsbInterface usbInterface = selectedUsb.getInterface(0);
                                // get bulk endpoints
                                UsbEndpoint epBulkIn   = null;
                                UsbEndpoint epBulkOut  = null;
                                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                                    UsbEndpoint tmpEndpoint = usbInterface.getEndpoint(i);
                                    if ((tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) && (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_IN)) {
                                        epBulkIn = tmpEndpoint;
                                    } else if ((tmpEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) && (tmpEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)) {
                                        epBulkOut = tmpEndpoint;
                                    }
                                }

                                // Without both bulk endpoints the connection is closed and the
                                // next pass, 5 s later, tries again.
                                if ((epBulkIn != null) && (epBulkOut != null)) {
                                    // Passing true makes Android disconnect any kernel driver
                                    // bound to the interface before claiming it.
                                    usbConnection.claimInterface(usbInterface, true);
                                    showToast("8ID: " + selectedUsb.getSerialNumber() + " connected");
                                    // Collects text across packets, since one report may arrive
                                    // split over several reads.
                                    StringBuilder sb     = new StringBuilder(128);

                                    try {
                                        // Serial line setup for each adapter type
                                        if ((selectedUsb.getVendorId() == 0x0403) && (selectedUsb.getProductId() == 0x6001)) {
                                            usbConnection.controlTransfer(64, 0, 0, 0, null, 0, 5000);
                                            usbConnection.controlTransfer(64, 1, 257, 0, null, 0, 5000);
                                            usbConnection.controlTransfer(64, 1, 514, 0, null, 0, 5000);
                                            usbConnection.controlTransfer(64, 2, 0, 0, null, 0, 5000);
                                            usbConnection.controlTransfer(64, 3, 16696, 0, null, 0, 5000);
                                            usbConnection.controlTransfer(64, 4, 8, 0, null, 0, 5000);
                                        }
                                        if ((selectedUsb.getVendorId() == 0x10c4) && (selectedUsb.getProductId() == 0xea60)) {
                                            usbConnection.controlTransfer(64, 5, 13, 0, null, 0, 5000);
                                            usbConnection.controlTransfer(64, 0, 255, 255, null, 0, 0);
                                            usbConnection.controlTransfer(64, 2, 2, 0, null, 0, 0);
                                        }
                                        // Reads land in a 64-byte buffer; the first two bytes of
                                        // each are status bytes.
                                        byte[] usbData = new byte[64];

                                        // When each port was first seen lifted during this
                                        // session, 0 while it is down; being local to the session,
                                        // a reconnect restarts every port's 3-minute window.
                                        long[] usbFirstDownTime = new long[8];
                                        usbFirstDownTime[0]	= 0;
                                        usbFirstDownTime[1]	= 0;
                                        usbFirstDownTime[2]	= 0;
                                        usbFirstDownTime[3]	= 0;
                                        usbFirstDownTime[4]	= 0;
                                        usbFirstDownTime[5]	= 0;
                                        usbFirstDownTime[6]	= 0;
                                        usbFirstDownTime[7]	= 0;

                                        // Relays start in state 1, the same state a port gets
                                        // while it is down or once its window has run out.
                                        relays = new UsbRelay[8];
                                        for (int i=0; i<8; i++) {
                                            if (portSerials[i] != null) {
                                                relays[i] = new UsbRelay(portSerials[i]);
                                                relays[i].setState(1, 0, 0, 0, 0);
                                            }
                                        }

                                        // Counts consecutive status-only packets; after more than
                                        // 5 in a row, or once the buffer holds over 100 chars,
                                        // leftover partial text is dropped instead of being kept
                                        // indefinitely.
                                        int   readCount   = 0;
                                        while (running) {
                                            // Waits up to 60 s for data; a negative result, from a
                                            // timeout or an error, ends the session.
                                            int k = usbConnection.bulkTransfer(epBulkIn, usbData, usbData.length, 60*1000);
                                            if (k < 0) {
                                                // The adapter is gone or silent, so none of its ports
                                                // stays lifted. As with a new port report, the state
                                                // thread reports this at once.
                                                portsActive         = 0;
                                                portsLatest         = 0;
                                                portEventTime       = -1L;
                                                break;
                                            }
                                            // Packets of 1 or 2 bytes carry only the status bytes;
                                            // the 100 ms sleep paces polling, and an interrupt
                                            // ends the session.
                                            if ((k == 2) || (k == 1)) {    // status-only packet, no data
                                                readCount++;
                                                if ((readCount > 5) || (sb.length() > 100)) {
                                                    sb.setLength(0);
                                                }
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (Exception e) {
                                                    break;
                                                }
                                                continue;
                                            }
                                            // Nothing read, so poll again at once.
                                            if (k == 0) {
                                                continue;
                                            }
                                            // A data packet resets the status-only count; k is at
                                            // least 3 here, so at least one data char follows the
                                            // two status bytes.
                                            readCount = 0;

                                            // The first two bytes of each packet are status bytes
                                            sb.append(new String(usbData, 2, k-2));
                                            // A report is 'I', four hex digits and "\r\n"
                                            String stringD = null;
                                            // Consumes every complete 7-char report in the buffer
                                            // and keeps only the last valid one. Example:
                                            // "I00FE\r\nI00F" yields "00FE" and deletes those 7
                                            // chars, leaving "I00F" for the next packet to
                                            // complete. A 7-char run from 'I' without "\r\n" at
                                            // its end is deleted with no result.
                                            while (true) {
                                                int lengthD = sb.length();
                                                if (lengthD < 7) {
                                                    break;
                                                }
                                                int index_Start = sb.indexOf("I");
                                                if ((index_Start < 0) || (lengthD - index_Start < 7)) {
                                                    break;
                                                }
                                                int index_Terminator = index_Start + 5;
                                                if ((sb.charAt(index_Terminator)=='\r') && (sb.charAt(index_Start + 6)=='\n')) {
                                                    stringD = sb.substring(index_Start + 1, index_Terminator);
                                                }
                                                sb.delete(index_Start, index_Start+7);
                                            }
                                            if ( stringD != null ) {
                                                try {
                                                    // Four hex digits give the down bits of ports 1 to 8
                                                    // in the low byte. Example: "00FD" is 0xFD, so bit 0
                                                    // is clear and only port 1 reads as lifted. A bad
                                                    // digit throws and that report is dropped.
                                                    int port = Integer.parseInt(stringD, 16);

                                                    // Wall-clock ms used for the lift windows.
                                                    long timeSinceStarted = System.currentTimeMillis();

                                                    // Collects the ports that are lifted and still
                                                    // inside their 3-minute window. A port disabled in
                                                    // the config has null in portModels and is
                                                    // skipped, so its bit stays clear.
                                                    int usbPortBits = 0;

                                                    // A set bit means the port is down, a clear bit means it is lifted

                                                    // PORT 1
                                                    if(portModels[0]!=null) {
                                                        // Three cases per port. A set bit means down: the
                                                        // window resets and the relay returns to state 1. A
                                                        // clear bit within 180000 ms of the first lift sets
                                                        // the port's bit, stamping the time and switching
                                                        // the relay to 0,1 only on the first such report. A
                                                        // longer lift switches the relay back and leaves the
                                                        // bit clear, keeping the old stamp so the port stays
                                                        // out until it goes down. Example: lifted at 1000
                                                        // and reported at 181000 gives 180000, not under
                                                        // 180000, so it has expired.
                                                        if ((port & 0x01) != 0) {
                                                            Log.e("RDSUSB", "  port 1 down");
                                                            usbFirstDownTime[0] = 0L;
                                                            relays[0].setState(1, 0, 0, 0, 0);
                                                        } else if ((usbFirstDownTime[0] == 0L) || ((timeSinceStarted - usbFirstDownTime[0]) < 3 * 60 * 1000 )) {
                                                            if ( usbFirstDownTime[0] == 0L ) {
                                                                usbFirstDownTime[0]	= timeSinceStarted;
                                                                relays[0].setState(0, 1, 0, 0, 0);
                                                            }
                                                            usbPortBits |= 0x01;
                                                        } else {
                                                            relays[0].setState(1, 0, 0, 0, 0);
                                                        }
                                                    }

                                                    // PORT 2
                                                    if(portModels[1]!=null) {
                                                        // Same three cases as port 1, for bit 0x02 and index
                                                        // 1.
                                                        if ((port & 0x02) != 0) {
                                                            Log.e("RDSUSB", "  port 2 down");
                                                            usbFirstDownTime[1] = 0L;
                                                            relays[1].setState(1, 0, 0, 0, 0);
                                                        } else if ((usbFirstDownTime[1] == 0L) || ((timeSinceStarted - usbFirstDownTime[1]) < 3*60*1000)) {
                                                            if ( usbFirstDownTime[1] == 0L ) {
                                                                usbFirstDownTime[1]	= timeSinceStarted;
                                                                relays[1].setState(0, 1, 0, 0, 0);
                                                            }
                                                            usbPortBits |= 0x02;
                                                        } else {
                                                            relays[1].setState(1, 0, 0, 0, 0);
                                                        }
                                                    }

                                                    // PORT 3
                                                    if(portModels[2]!=null) {

                                                        // Same three cases, for bit 0x04 and index 2.
                                                        if ((port & 0x04) != 0) {
                                                            Log.e("RDSUSB", "  port 3 down");
                                                            usbFirstDownTime[2] = 0L;
                                                            relays[2].setState(1, 0, 0, 0, 0);
                                                        } else if ((usbFirstDownTime[2] == 0L) || ((timeSinceStarted - usbFirstDownTime[2]) < 3*60*1000)) {
                                                            if ( usbFirstDownTime[2] == 0L ) {
                                                                usbFirstDownTime[2]	= timeSinceStarted;
                                                                relays[2].setState(0, 1, 0, 0, 0);
                                                            }
                                                            usbPortBits |= 0x04;
                                                        } else {
                                                            relays[2].setState(1, 0, 0, 0, 0);
                                                        }
                                                    }

                                                    // PORT 4
                                                    if(portModels[3]!=null) {

                                                        // Same three cases, for bit 0x08 and index 3.
                                                        if ((port & 0x08) != 0) {
                                                            Log.e("RDSUSB", "  port 4 down");
                                                            usbFirstDownTime[3] = 0L;
                                                            relays[3].setState(1, 0, 0, 0, 0);
                                                        } else if ((usbFirstDownTime[3] == 0L) || ((timeSinceStarted - usbFirstDownTime[3]) < 3*60*1000)) {
                                                            if ( usbFirstDownTime[3] == 0L ) {
                                                                usbFirstDownTime[3]	= timeSinceStarted;
                                                                relays[3].setState(0, 1, 0, 0, 0);
                                                            }
                                                            usbPortBits |= 0x08;
                                                        } else {
                                                            relays[3].setState(1, 0, 0, 0, 0);
                                                        }
                                                    }

                                                    // PORT 5
                                                    if(portModels[4]!=null) {

                                                        // Same three cases, for bit 0x10 and index 4.
                                                        if ((port & 0x10) != 0) {
                                                            Log.e("RDSUSB", "  port 5 down");
                                                            usbFirstDownTime[4] = 0L;
                                                            relays[4].setState(1, 0, 0, 0, 0);
                                                        } else if ((usbFirstDownTime[4] == 0L) || ((timeSinceStarted - usbFirstDownTime[4]) < 3*60*1000)) {
                                                            if ( usbFirstDownTime[4] == 0L ) {
                                                                usbFirstDownTime[4]	= timeSinceStarted;
                                                                relays[4].setState(0, 1, 0, 0, 0);
                                                            }
                                                            usbPortBits |= 0x10;
                                                        } else {
                                                            relays[4].setState(1, 0, 0, 0, 0);
                                                        }
                                                    }

                                                    // PORT 6
                                                    if(portModels[5]!=null) {

                                                        // Same three cases, for bit 0x20 and index 5.
                                                        if ((port & 0x20) != 0) {
                                                            Log.e("RDSUSB", "  port 6 down");
                                                            usbFirstDownTime[5] = 0L;
                                                            relays[5].setState(1, 0, 0, 0, 0);
                                                        } else if ((usbFirstDownTime[5] == 0L) || ((timeSinceStarted - usbFirstDownTime[5]) < 3*60*1000)) {
                                                            if ( usbFirstDownTime[5] == 0L ) {
                                                                usbFirstDownTime[5]	= timeSinceStarted;
                                                                relays[5].setState(0, 1, 0, 0, 0);
                                                            }
                                                            usbPortBits |= 0x20;
                                                        } else {
                                                            relays[5].setState(1, 0, 0, 0, 0);
                                                        }
                                                    }

                                                    // PORT 7
                                                    if(portModels[6]!=null) {

                                                        // Same three cases, for bit 0x40 and index 6.
                                                        if ((port & 0x40) != 0) {
                                                            Log.e("RDSUSB", "  port 7 down");
                                                            usbFirstDownTime[6] = 0L;
                                                            relays[6].setState(1, 0, 0, 0, 0);
                                                        } else if ((usbFirstDownTime[6] == 0L) || ((timeSinceStarted - usbFirstDownTime[6]) < 3*60*1000)) {
                                                            if ( usbFirstDownTime[6] == 0L ) {
                                                                usbFirstDownTime[6]	= timeSinceStarted;
                                                                relays[6].setState(0, 1, 0, 0, 0);
                                                            }
                                                            usbPortBits |= 0x40;
                                                        } else {
                                                            relays[6].setState(1, 0, 0, 0, 0);
                                                        }
                                                    }

                                                    // PORT 8
                                                    if(portModels[7]!=null) {

                                                        // Same three cases, for bit 0x80 and index 7.
                                                        if ((port & 0x80) != 0) {
                                                            Log.e("RDSUSB", "  port 8 down");
                                                            usbFirstDownTime[7] = 0L;
                                                            relays[7].setState(1, 0, 0, 0, 0);
                                                        } else if ((usbFirstDownTime[7] == 0L) || ((timeSinceStarted - usbFirstDownTime[7]) < 3*60*1000)) {
                                                            if ( usbFirstDownTime[7] == 0L ) {
                                                                usbFirstDownTime[7]	= timeSinceStarted;
                                                                relays[7].setState(0, 1, 0, 0, 0);
                                                            }
                                                            usbPortBits |= 0x80;
                                                        } else {
                                                            relays[7].setState(1, 0, 0, 0, 0);
                                                        }
                                                    }

                                                    // Find the most recently lifted port
                                                    int    portLatestFiredEvent = 0;
                                                    long   timeLatestPortEvent  = 0L;
                                                    if ( ((usbPortBits & 0x01) != 0) && (usbFirstDownTime[0] > 0L) ) {
                                                        timeLatestPortEvent	= usbFirstDownTime[0];
                                                        portLatestFiredEvent= 0x01;
                                                    } else {
                                                        timeLatestPortEvent	= 0L;
                                                    }
                                                    if ( ((usbPortBits & 0x02) != 0) && (usbFirstDownTime[1] > timeLatestPortEvent) ) {
                                                        timeLatestPortEvent	= usbFirstDownTime[1];
                                                        portLatestFiredEvent= 0x02;
                                                    }
                                                    if ( ((usbPortBits & 0x04) != 0) && (usbFirstDownTime[2] > timeLatestPortEvent) ) {
                                                        timeLatestPortEvent	= usbFirstDownTime[2];
                                                        portLatestFiredEvent= 0x04;
                                                    }
                                                    if ( ((usbPortBits & 0x08) != 0) && (usbFirstDownTime[3] > timeLatestPortEvent) ) {
                                                        timeLatestPortEvent	= usbFirstDownTime[3];
                                                        portLatestFiredEvent= 0x08;
                                                    }
                                                    if ( ((usbPortBits & 0x10) != 0) && (usbFirstDownTime[4] > timeLatestPortEvent) ) {
                                                        timeLatestPortEvent	= usbFirstDownTime[4];
                                                        portLatestFiredEvent= 0x10;
                                                    }
                                                    if ( ((usbPortBits & 0x20) != 0) && (usbFirstDownTime[5] > timeLatestPortEvent) ) {
                                                        timeLatestPortEvent	= usbFirstDownTime[5];
                                                        portLatestFiredEvent= 0x20;
                                                    }
                                                    if ( ((usbPortBits & 0x40) != 0) && (usbFirstDownTime[6] > timeLatestPortEvent) ) {
                                                        timeLatestPortEvent	= usbFirstDownTime[6];
                                                        portLatestFiredEvent= 0x40;
                                                    }
                                                    if ( ((usbPortBits & 0x80) != 0) && (usbFirstDownTime[7] > timeLatestPortEvent) ) {
                                                        timeLatestPortEvent	= usbFirstDownTime[7];
                                                        portLatestFiredEvent= 0x80;
                                                    }

                                                    // Picked up by the state thread, which stamps the time
                                                    portEventTime          = -1L;

                                                    // portsActive holds only ports still inside their
                                                    // window, so a port lifted for over 3 minutes drops
                                                    // out even though it is still up.
                                                    portsActive         = usbPortBits;
                                                    portsLatest         = portLatestFiredEvent;
                                                    portTimestamps      = usbFirstDownTime.clone();
                                                } catch (Exception e) {
                                                    Timber.w(e);
                                                    showToast("8Port L2 error: " + e.getMessage());
                                                }
                                            }
                                            // Same reload test as at the top of the pass; leaving
                                            // the session lets the outer loop reload the config
                                            // and reconnect, which restarts every lift window.
                                            if (((currentCampaignId != null) && (currentCampaignId.isEmpty() == false) && ((prevCampaignId == null) || (prevCampaignId.equals(currentCampaignId) == false)))
                                                    || (targetsConfigVer.equals(ConfigSettings.getInstance().getTargetsConfigVer()) == false)) {
                                                break;
                                            }
                                        }

                                    } catch (Exception e) {
                                        // Any exception during setup or reading ends the session;
                                        // the relay reset and interface release below still run.
                                        Timber.w(e);
                                        showToast("8Port L1 error: " + e.getMessage());
                                    }
                                    // Relays go back to state 1 and the shared array is cleared,
                                    // so no relay stays switched after the session.
                                    if (relays != null) {
                                        for (int i=0; i<8; i++) {
                                            if (relays[i] != null) {
                                                relays[i].setState(1, 0, 0, 0, 0);
                                                relays[i] = null;
                                            }
                                        }
                                        relays = null;
                                    }
                                    showToast("8ID: " + selectedUsb.getSerialNumber() + " disconnected");
                                    usbConnection.releaseInterface(usbInterface);
                                }
                                // Closed after every session attempt, including one without usable
                                // endpoints.
                                usbConnection.close();
                            }
                        }
                    } catch (Exception exc) {
                        // Errors in config handling or the scan are toasted in debug mode, and the
                        // loop continues after the usual pause.
                        Timber.w(exc);
                        showToast("L0 error: "+exc.getMessage());
                    }
                    try {
                        // The 5 s pause between passes; an interrupt here, as sent by
                        // stopWorkerThreads, ends the thread.
                        Thread.sleep(5 * 1000L);
                    } catch (Exception e) {
                        return;
                    }
                }
            } catch (Exception e) {
                // Reached only for errors outside the per-pass handlers; the thread then ends.
                Timber.w(e);
            }

        }
    };

    /**
     * State worker: each tick refreshes HDMI state, turns the screen back on and updates whether a
     * campaign runs, then either reports device counts while stopped or tracks device states and
     * runs campaign selection on a report tick.
     */
    private static final Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            // Reused every tick and cleared before being refilled.
            StringBuilder sbFiredLifted = new StringBuilder();
            StringBuilder sbFiredTouched= new StringBuilder();
            HashMap<String, Device> matchedDevices = new HashMap<String, Device>();

            // Read once here and again after each report, so a changed idle timeout takes effect
            // from the next report on.
            refreshIntervalMs        = ConfigSettings.getInstance().getIdleTimeout() * 1000;
            if (refreshIntervalMs <= 0) {
                refreshIntervalMs = 10*1000;
            }
            int        ds            = 0;                                   // 0 forces a state report

            // lastIdleOverride remembers the idle override seen on the previous tick;
            // timeTillCampaignStart latches that the current app override has already forced its
            // opening report.
            boolean    lastIdleOverride = false;
            boolean    timeTillCampaignStart = false;
            while (running) {
                try {
                    // Runs two su shell commands each tick through getHdmiState.
                    hdmiState = getHdmiState();

                    // Force the screen back on
                    if (powerManager.isScreenOn() == false) {
                        // Acquiring the wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on,
                        // and ON_AFTER_RELEASE keeps it lit a while after the immediate release.
                        wakeLock.acquire();
                        wakeLock.release();
                        screenOn = true;
                    }

                    // May start or stop the campaign before the running test below, so a change
                    // applies on this same tick.
                    updateCampaignState();

                    //
                    // If the system settings are in the foreground while a campaign is active, bring the main activity back
                    //
                    if (("com.android.settings".equals(queryForegroundPackage())) && (isCampaignActive())) {
                        // queryForegroundPackage gives the most recently used package per usage
                        // stats; when that is the system settings app during an active campaign,
                        // MainActivity is relaunched, and SINGLE_TOP reuses an instance already on
                        // top.
                        Intent intent = new Intent(TheApp.getInstance(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        TheApp.getInstance().startActivity(intent);
                    }

                    // Report at least every 25 ticks
                    if (++ds >= 25) {
                        ds = 0;
                    }
                    // A campaign counts as running only while active and while the screen is
                    // flagged on.
                    boolean bRunningCampaign = ((isCampaignActive()) && (screenOn));
                    LinkedList<String> locationKeys = ConfigSettings.getInstance().getLocations();

                    //
                    // If we are stopped, keep reporting the device counts and delay
                    //
                    if (!bRunningCampaign) {
                        // While stopped, the player flag is cleared, device counts go out on
                        // report ticks, and tracking and selection are skipped.
                        if (MediaPlayerActivity.isPlayerEnabled) {
                            MediaPlayerActivity.isPlayerEnabled = false;
                        }
                        if (ds == 0) {

                            // Counts only configured location keys the registry currently knows;
                            // ReportCategory gets that number and ReportType the number of
                            // configured keys. Example: 3 keys with 2 registered devices send 2
                            // and 3.
                            int locationCount = 0;
                            if (locationKeys != null && locationKeys.size() > 0) {
                                for (String key : locationKeys) {
                                    Device dd = DeviceRegistry.getInstance().find(key);
                                    if (dd != null) {
                                        locationCount++;
                                    }
                                }
                            }
                            controller.dispatch(ReportCategory.getInstance().withCount(locationCount));
                            controller.dispatch(ReportType.getInstance().withCount(locationKeys != null ? locationKeys.size() : 0));
                        }
                        DeviceInfoUtils.sleep(200L);
                        continue;
                    }
                    // Keeps the player flag in step with the running state without rewriting it
                    // every tick.
                    if (bRunningCampaign != MediaPlayerActivity.isPlayerEnabled)
                        MediaPlayerActivity.isPlayerEnabled = bRunningCampaign;

                    // Rebuilt each tick from the configured keys; keys the registry does not know
                    // are left out.
                    matchedDevices.clear();

                    int iWatchedCount = 0;
                    if (locationKeys != null && locationKeys.size() > 0) {
                        for (String key : locationKeys) {
                            Device device = DeviceRegistry.getInstance().find(key);
                            if (device != null) {
                                matchedDevices.put(key, device);
                                iWatchedCount++;
                            }
                        }
                    }

                    // A change of the idle override forces a report so selection applies it.
                    if (idleOverride!=lastIdleOverride) {
                        lastIdleOverride = idleOverride;
                        ds = 0;
                    }

                    // The first tick that sees an app override forces one report and latches, so
                    // later ticks of the same override do not.
                    if ((appOverrideTime!=0L) && (!timeTillCampaignStart)) {
                        ds = 0;
                        timeTillCampaignStart = true;
                    }
                    //
                    // End the app override once it timed out
                    //
                    if ((appOverrideTime!=0L) && ((System.currentTimeMillis() - appOverrideTime) > refreshIntervalMs)) {
                        // Example: with refreshIntervalMs 10000 and an override set at t, the
                        // first tick after t+10000 clears it and forces a report so selection
                        // returns to the campaign.
                        appOverrideTime = 0L;
                        ds = 0;
                        timeTillCampaignStart = false;
                    }

                    sbFiredLifted.setLength(0);
                    sbFiredTouched.setLength(0);

                    // Handshake with the USB thread: -1 marks a new report, stamped here with the
                    // current time and reported at once; 3 minutes later the stamp is cleared and
                    // one more report runs, matching the USB thread's lift window. Example:
                    // stamped at 0, a tick at 180001 clears it.
                    if (portEventTime!=0L) {
                        if (portEventTime<0L) {
                            portEventTime = System.currentTimeMillis();
                            ds = 0;
                        }
                        else if (portEventTime>0L) {
                            if (((System.currentTimeMillis() - portEventTime) > (3 * 60 * 1000L))) {
                                portEventTime = 0L;
                                ds = 0;
                            }
                        }
                    }

                    // Any exception while reading devices is logged, and the tick continues to the
                    // report step with ds as it was.
                    try {
                        // Track the idle, lifted and touched states of each matched device
                        boolean somethingChanged = false;
                        for (Map.Entry<String, Device> entry : matchedDevices.entrySet()) {
                            Device d = entry.getValue();

                            // One snapshot of each flag per device, used both for the model lists
                            // and for the change check.
                            String currentScid = d.getScid();
                            boolean newValIdle = d.isIdle();
                            boolean newValLift = d.isLifted();
                            boolean newValTouch = d.isTouched();

                            // sbFiredLifted lists the model of every lifted or touched device,
                            // separated by '|', and sbFiredTouched that of every touched one.
                            // Devices of type 2 give the model from their descriptor instead.
                            if ((newValLift) || (newValTouch)) {
                                if (sbFiredLifted.length()>0)
                                    sbFiredLifted.append("|");

                                if (d.getDeviceType() != 2) {
                                    sbFiredLifted.append(d.getModel());
                                } else {
                                    sbFiredLifted.append(d.getDescriptor().model);
                                }
                            }
                            if (newValTouch) {
                                if (sbFiredTouched.length()>0)
                                    sbFiredTouched.append("|");
                                sbFiredTouched.append((d.getDeviceType() != 2) ? d.getModel() : d.getDescriptor().model);
                            }

                            // The stored Boolean is unboxed for the comparison; a different value
                            // is stored and counts as a change, forcing a report.
                            if (!idleStates.containsKey(currentScid)) {
                                idleStates.put(currentScid, newValIdle);
                            } else if (idleStates.get(currentScid) != newValIdle) {
                                idleStates.put(currentScid, newValIdle);
                                somethingChanged = true;
                            }

                            if (!liftedStates.containsKey(currentScid)) {
                                liftedStates.put(currentScid, newValLift);
                            } else if (liftedStates.get(currentScid) != newValLift) {
                                liftedStates.put(currentScid, newValLift);
                                somethingChanged = true;
                            }

                            if (!touchedStates.containsKey(currentScid)) {
                                touchedStates.put(currentScid, newValTouch);
                            } else if (touchedStates.get(currentScid) != newValTouch) {
                                touchedStates.put(currentScid, newValTouch);
                                somethingChanged = true;
                            }
                        }
                        if (somethingChanged) {
                            ds = 0;
                        }
                    } catch ( Exception ec ) {
                        Timber.w( ec );
                    }

                    //
                    // Send state for the registered devices
                    //
                    if (ds == 0) {
                        // Report step: sends device counts, may reboot, and runs campaign
                        // selection with the model lists from this tick. Unlike the stopped path,
                        // ReportCategory here gets the number of matched devices.
                        controller.dispatch(ReportCategory.getInstance().withCount(iWatchedCount));
                        controller.dispatch(ReportType.getInstance().withCount(locationKeys!=null?locationKeys.size():0));

                        // Nightly reboot at 1 AM, once the device has been up for a day
                        if ((ConfigSettings.getInstance().isMidnightReboot()) && (SystemClock.uptimeMillis()> (24*60*60*1000L))) {
                            // Requiring more than a day of uptime means the reboot itself resets
                            // uptime, so the 1 o'clock hour cannot trigger it again until the next
                            // night.
                            Calendar rightNow = Calendar.getInstance();
                            rightNow.setTimeInMillis(System.currentTimeMillis());
                            if (rightNow.get(Calendar.HOUR_OF_DAY) == 1) {
                                rebootDevice();
                            }
                        }

                        // Picks the triggering device and forwards the lists; this may dispatch a
                        // new ReportConfig.
                        selectCampaign( matchedDevices, sbFiredLifted.toString(), sbFiredTouched.toString());

                        refreshIntervalMs   = ConfigSettings.getInstance().getIdleTimeout() * 1000;
                        if (refreshIntervalMs <= 0) {
                            refreshIntervalMs = 10*1000;
                        }
                    }
                } catch (Exception e) {
                    // Any other exception is logged and the loop carries on after the usual sleep.
                    Timber.e(e);
                }
                // This sleep sets the roughly 200 ms tick length.
                DeviceInfoUtils.sleep(200L);
            }
        }
    };

    /**
     * Guards the last-sent campaign fields below, which sendCampaignToPlay compares and replaces
     * and resendCampaign copies back into ReportConfig.
     */
    private static final Object campaignLock = new Object();
    /**
     * The following fields hold the ReportConfig values last dispatched, one per setter:
     * campaignType the action, campaignTarget the trigger, campaignCode the lifted action,
     * deviceId the touched action, title the idle action, body and buttonText the lifted and
     * touched URLs, imageUrl the idle URL, and items, tag and index the playlist, playlist id and
     * version. An empty campaignId means nothing was sent yet.
     */
    private static volatile String campaignId = "";
    private static volatile boolean active = false;
    private static volatile String campaignType = "";
    private static volatile String campaignTarget = "";
    private static volatile String campaignCode = "";
    private static volatile String deviceId = "";
    private static volatile String title = "";
    private static volatile String body = "";
    private static volatile String buttonText = "";
    private static volatile String imageUrl = "";
    private static volatile String linkUrl = "";
    private static volatile String clickUrl = "";
    private static volatile String iconUrl = "";
    private static volatile String packageName = "";
    private static volatile String trackingId = "";
    private static volatile String language = "";
    private static volatile int priority = -1;
    private static volatile boolean shown = false;
    private static volatile boolean closed = false;
    private static volatile boolean skippable = false;
    private static volatile boolean clicked = false;
    private static volatile boolean visible = false;
    private static volatile boolean autoPlay = false;
    /**
     * Set to the default campaign's id during selection; the USB thread watches it and reloads its
     * controller config when it changes to a new non-empty id.
     */
    private static volatile String currentCampaignId = "";
    private static volatile boolean expanded = false;
    private static volatile String tag = "";
    private static volatile int index = 0;
    private static volatile List items = new ArrayList<>();
    private static volatile String videoUrl = "";
    private static volatile String thumbnailUrl = "";
    private static volatile String actionUrl = "";
    /**
     * Targets config version last applied by the USB thread, compared with equals to the one in
     * ConfigSettings; 0 until the first non-empty controller config is loaded.
     */
    private static volatile Integer targetsConfigVer = 0;
    /**
     * Parallel lists filled by sendCampaignToPlay: the media at each index belongs to the targeted
     * campaign at the same index; both are cleared at the start of each call.
     */
    private static LinkedList<CampaignPreferences> matchingCampaigns = new LinkedList<>();
    private static LinkedList<CampaignMediaPreferences> matchingAssets = new LinkedList<>();
    /**
     * Read by sendCampaignToPlay for interruptible idle campaigns and watched by the state thread,
     * which forces a report when it changes; cleared when a campaign is activated.
     */
    private static boolean idleOverride = false;
    private static boolean suspended = false;

    /**
     * Start services required for this Service to run.
     */
    private void startSupportServices() {
        // UDPBroadcastService and TCPCommandService start only when the app is not standalone. One
        // try covers every call, so a failing start leaves the services after it unstarted.
        try {
            startService(new Intent(this, UDPReceiverService.class));

            if (TheApp.isStandalone() == false) {
                startService(new Intent(this, UDPBroadcastService.class));
                startService(new Intent(this, TCPCommandService.class));
            }
            startService(new Intent(this, SettingsLoaderService.class));
            startService(new Intent(this, MediaDownloadService.class));
            startService(new Intent(this, SensorService.class));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static boolean isCampaignActive() {
        return campaignActive;
    }

    public static boolean isScreenIdle() {
        return screenIdle;
    }

    /**
     * Inclusive check of now against validFrom..validUntil and, when both recurring times are
     * given, against a daily hour:minute window; seconds are ignored. Example: a 09:30 to 17:15
     * window accepts 09:30 and 17:15 but rejects 09:29 and 17:16. A window that wraps midnight,
     * such as 22:00 to 02:00, fails the order check, so the method returns false.
     */
    public static boolean isWithinSchedule(Date now, Date validFrom, Date validUntil, Date validFromRecurring, Date validUntilRecurring) {
        // Ensure that the range of dates given make sense.
        if (validFrom.compareTo(validUntil) > 0) return false;
        // The recurring order is checked only when both times exist; a single recurring time is
        // ignored.
        if (validFromRecurring != null && validUntilRecurring != null) if (validFromRecurring.compareTo(validUntilRecurring) > 0) return false;

        if ((now.compareTo(validFrom) >= 0) && (now.compareTo(validUntil) <= 0)) {
            // We are within the valid date range.

            // Check if the "recurring" daily time frame is set.
            if ((validFromRecurring != null) && (validUntilRecurring != null)) {
                // Determine if the current time is NOT within the recurring daily time frame.
                Calendar calendar = Calendar.getInstance();
                // One Calendar in the default time zone reads hours and minutes of now and of both
                // recurring times in turn.
                calendar.setTime(now);
                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                int currentMinutes = calendar.get(Calendar.MINUTE);
                calendar.setTime(validFromRecurring);
                int fromHour = calendar.get(Calendar.HOUR_OF_DAY);
                int fromMinutes = calendar.get(Calendar.MINUTE);
                calendar.setTime(validUntilRecurring);
                int untilHour = calendar.get(Calendar.HOUR_OF_DAY);
                int untilMinutes = calendar.get(Calendar.MINUTE);
                // Hours decide first; minutes are compared only when the hour equals a bound.
                if (currentHour < fromHour) return false;
                if (currentHour == fromHour) if (currentMinutes < fromMinutes) return false;

                if (currentHour > untilHour) return false;
                if (currentHour == untilHour) if (currentMinutes > untilMinutes) return false;
            }

            // The current time is within the recurring time frame.
        } else {
            // We are currently outside the valid date range.
            return false;
        }

        return true;
    }

    /**
     * The date of a "yyyy-MM-dd HH:mm:ss" text, or null (logged) when it does not parse.
     */
    private static Date parseDateTime(String text) {
        // Returns null instead of throwing, so a caller can skip just that campaign.
        try {
            return dateTimeFormat.parse(text);
        } catch (ParseException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Replays the last-sent campaign: copies every stored field back onto the ReportConfig
     * singleton, marks it changed and dispatches it. onStateChanged calls it on a ReportRegistry
     * update; it does nothing while campaignId is empty.
     */
    private static void resendCampaign()
    {
        if ((campaignId!=null) && (campaignId.isEmpty()==false))
        {
            // Held while copying, so sendCampaignToPlay cannot replace the fields halfway through.
            synchronized (campaignLock)
            {
                // Marked changed whatever the content, so receivers handle the resend as new.
                ReportConfig.getInstance().setChanged(true);
                ReportConfig.getInstance().setCampaignId(campaignId);
                ReportConfig.getInstance().setActive(active);
                ReportConfig.getInstance().setAction(campaignType);
                ReportConfig.getInstance().setTrigger(campaignTarget);
                ReportConfig.getInstance().setLiftedAction(campaignCode);
                ReportConfig.getInstance().setDeviceId(deviceId);
                ReportConfig.getInstance().setIdleAction(title);
                ReportConfig.getInstance().setBody(body);
                ReportConfig.getInstance().setButtonText(buttonText);
                ReportConfig.getInstance().setIdleUrl(imageUrl);
                ReportConfig.getInstance().setLinkUrl(linkUrl);
                ReportConfig.getInstance().setClickUrl(clickUrl);
                ReportConfig.getInstance().setIconUrl(iconUrl);
                ReportConfig.getInstance().setPackageName(packageName);
                ReportConfig.getInstance().setTrackingId(trackingId);
                ReportConfig.getInstance().setLanguage(language);
                ReportConfig.getInstance().setPriority(priority);
                ReportConfig.getInstance().setShown(shown);
                ReportConfig.getInstance().setClosed(closed);
                ReportConfig.getInstance().setSkippable(skippable);
                ReportConfig.getInstance().setClicked(clicked);
                ReportConfig.getInstance().setVideoUrl(videoUrl);
                ReportConfig.getInstance().setThumbnailUrl(thumbnailUrl);
                ReportConfig.getInstance().setActionUrl(actionUrl);
                ReportConfig.getInstance().setAutoPlay(autoPlay);
                ReportConfig.getInstance().setVisible(visible);
                ReportConfig.getInstance().setExpanded(expanded);
                ReportConfig.getInstance().setPlaylist(items);

                ReportConfig.getInstance().setPlaylistId(tag);
                ReportConfig.getInstance().setVersion(index);

                controller.dispatch(ReportConfig.getInstance());

                Timber.i("SetCampaignToPlay resent (ID="+campaignId+")");
            }
        }
    }

    /**
     * Starts an app override: the state thread forces a report on its next tick, selection sends
     * an idle result as a touch with action "app", and the override ends after refreshIntervalMs.
     * The touch is also recorded with SensorService.
     */
    public static void setAppOverride( String appId ) {
        appOverrideId   = appId;
        appOverrideTime = System.currentTimeMillis();

        SensorService.recordUserTouch();
    }

    /**
     * Appends location and device parameters to a campaign URL.
     *
     * @param mediaFileURL URL to extend
     * @param iRDS target device, or null for this device
     * @param processQuery whether the device brand, model and scid are added as well
     * @param campaignId campaign the URL belongs to
     * @return the extended URL, or the given one if it could not be built
     */
    public static String buildCampaignUrl(String mediaFileURL, Device iRDS, boolean processQuery, String campaignId) {
        try {
            Timber.tag("campaign").d("Building campaign > "+campaignId+" url - "+mediaFileURL);
            // With no target device the values come from this unit's own config and Build, with no
            // caching.
            if (iRDS == null) {
                // Adds _locationkey, _sku, _brand, _model, _scid and _campaignid, with Build
                // supplying brand and model.
                mediaFileURL =  Uri.parse(mediaFileURL).buildUpon().appendQueryParameter("_locationkey", ConfigSettings.getInstance().getLocationKey()).appendQueryParameter("_sku", ConfigSettings.getInstance().getPositionSku()).appendQueryParameter("_brand", Build.MANUFACTURER).appendQueryParameter("_model", Build.MODEL).appendQueryParameter("_scid", ConfigSettings.getInstance().getScid()).appendQueryParameter("_campaignid", campaignId).build().toString();
            } else {
                // All values of interest are target specific, so cache everything
                ConcurrentHashMap<String, HashMap<String,String>> _targetCache_configuration = CampaignRegistry.getInstance().getTargetCache(TheApp.getInstance());

                String locationKey      = null;
                int    deviceType       = -1;
                String deviceBrand      = null;
                String deviceModel      = null;
                String deviceScid       = null;
                String deviceAppRevision= null;
                boolean     docUpdated  = false;
                HashMap<String,String> cache = null;
                // The cache is keyed by device scid; each entry maps the "!TARGET_CACHED_*" keys
                // to that device's last known values.
                if ( _targetCache_configuration != null ) {
                    cache = _targetCache_configuration.get(iRDS.getScid());
                }
                if (cache != null) {
                    locationKey         = cache.get("!TARGET_CACHED_LOCATION_KEY");
                    String dt           = cache.get("!TARGET_CACHED_DEVICE_TYPE");
                    // A non-numeric cached type throws here; the catch below then returns the URL
                    // unchanged.
                    if ((dt!=null) && (dt.isEmpty()==false))    deviceType = Integer.parseInt(dt);
                    deviceBrand         = cache.get("!TARGET_CACHED_DEVICE_BRAND");
                    deviceModel         = cache.get("!TARGET_CACHED_DEVICE_MODEL");
                    deviceScid          = cache.get("!TARGET_CACHED_SCID");
                    deviceAppRevision   = cache.get("!TARGET_CACHED_APPREVISION");
                }
                // Each value is compared with the live device; any mismatch, including a missing
                // cache entry, marks the entry for rewrite.
                if (!iRDS.getLocationKey().equals(locationKey)) {
                    locationKey = iRDS.getLocationKey();
                    docUpdated  = true;
                }
                if (iRDS.getDeviceType()!= deviceType) {
                    deviceType  = iRDS.getDeviceType();
                    docUpdated  = true;
                }
                // Brand and model come from SettingsLoaderService for this device rather than from
                // the device object directly.
                String devBrand = SettingsLoaderService.getBrand(iRDS);

                if (!devBrand.equals(deviceBrand)) {
                    deviceBrand = devBrand;
                    docUpdated = true;
                }

                String devModel = SettingsLoaderService.getModel(iRDS);

                if (!devModel.equals(deviceModel)) {
                    deviceModel = devModel;
                    docUpdated = true;
                }

                if (!iRDS.getScid().equals(deviceScid)) {
                    deviceScid  = iRDS.getScid();
                    docUpdated  = true;
                }

                // Version and build joined with a dot, e.g. version "2.1" and build "40" give
                // "2.1.40".
                String appRevision = String.format("%s.%s", iRDS.getAppVersion(), iRDS.getAppBuild());
                if (!appRevision.equals(deviceAppRevision)) {
                    deviceAppRevision   = appRevision;
                    docUpdated          = true;
                }

                // Only a changed entry is rebuilt, and the whole map is then saved, so unchanged
                // devices cost no write.
                if (docUpdated) {
                    if (cache == null) {
                        cache = new HashMap<String, String>();
                    }
                    cache.clear();
                    cache.put("!TARGET_CACHED_LOCATION_KEY", locationKey);
                    cache.put("!TARGET_CACHED_DEVICE_TYPE", Integer.toString(deviceType));
                    cache.put("!TARGET_CACHED_DEVICE_BRAND", deviceBrand);
                    cache.put("!TARGET_CACHED_DEVICE_MODEL", deviceModel);
                    cache.put("!TARGET_CACHED_SCID", deviceScid);
                    cache.put("!TARGET_CACHED_APPREVISION", appRevision);

                    if (_targetCache_configuration==null) {
                        _targetCache_configuration = new ConcurrentHashMap<String, HashMap<String,String>>();
                    }
                    _targetCache_configuration.put( iRDS.getScid(), cache );
                    CampaignRegistry.getInstance().saveTargetCache(_targetCache_configuration, TheApp.getInstance() );
                }
                // Parameters are added only when every value is present and the type is at least
                // 1; otherwise the URL is returned as given.
                if ((locationKey!=null) && (deviceType>=1) && (deviceBrand!=null) && (deviceModel!=null) && (deviceScid!=null) && (deviceAppRevision!=null)) {
                    // With processQuery, brand, model, the target's scid and an empty _IMEI are
                    // added as well; screen size goes out as width x height, e.g. "1920x1080".
                    if (processQuery) {
                        mediaFileURL = Uri.parse(mediaFileURL).
                                buildUpon().
                                appendQueryParameter("_locationkey", locationKey).
                                appendQueryParameter("_brand", deviceBrand).
                                appendQueryParameter("_model", deviceModel).
                                appendQueryParameter("_scid", deviceScid).
                                appendQueryParameter("_IMEI", "").
                                appendQueryParameter("_scrsize", DeviceIds.getScreenSize(TheApp.getInstance()).x + "x" + DeviceIds.getScreenSize(TheApp.getInstance()).y).
                                appendQueryParameter("_sku", ConfigSettings.getInstance().getPositionSku()).appendQueryParameter("_target", "1").
                                appendQueryParameter("_scid", ConfigSettings.getInstance().getScid()).
                                appendQueryParameter("_campaignid", campaignId).
                                build().
                                toString();
                    } else {
                        // Without processQuery, only location key, screen size, sku, target flag,
                        // this unit's scid and campaign id are added.
                        mediaFileURL = Uri.parse(mediaFileURL).
                                buildUpon().
                                appendQueryParameter("_locationkey", locationKey).
                                appendQueryParameter("_scrsize", DeviceIds.getScreenSize(TheApp.getInstance()).x + "x" + DeviceIds.getScreenSize(TheApp.getInstance()).y).
                                appendQueryParameter("_sku", ConfigSettings.getInstance().getPositionSku()).appendQueryParameter("_target", "1").
                                appendQueryParameter("_scid", ConfigSettings.getInstance().getScid()).
                                appendQueryParameter("_campaignid", campaignId).
                                build().
                                toString();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure leaves mediaFileURL as passed in, since each reassignment happens only
            // after its builder chain completes.
            Timber.e(e);
        }
        return mediaFileURL;
    }

    /**
     * Runs "su root reboot" on its own thread and waits for it there, so the calling state thread
     * is not blocked; failures are only logged.
     */
    public static void rebootDevice() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Runtime.getRuntime().exec("su root reboot").waitFor();
                    } catch (Exception e) {
                        Timber.w(e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Timber.w(e);
        }
    }

    /**
     * Wakes the device; with HDMI-CEC on, waking turns the display on as well (One Touch Play).
     * Needs root through su.
     */
    public static void sendPowerOn() {
        runRootCommand("su root input keyevent KEYCODE_WAKEUP");
    }

    /**
     * Puts the device to sleep; with HDMI-CEC on, the display is sent to standby as well. Needs
     * root through su.
     */
    public static void sendStandby() {
        runRootCommand("su root input keyevent KEYCODE_SLEEP");
    }

    /**
     * Runs the command on its own thread, as runShellCommand blocks until the command's output
     * ends, and logs that output.
     */
    private static void runRootCommand(final String command) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Timber.i("%s: %s", command, runShellCommand(command));
                }
            }).start();
        } catch (Exception e) {
            Timber.w(e);
        }
    }

    /**
     * Picked up by updateCampaignState on the next state tick.
     */
    public final static void setForcedOverride(boolean value) {
        forcedOverride = value;
    }

    public static void setUpdatingCampaign(boolean value) {
        suspended = value;
    }

    /**
     * Activation is refused while overrideActive and succeeds only when config is ready and at
     * least one campaign is registered; any other request leaves the campaign inactive and
     * restarts the auto-start delay. Example: activating with an empty registry sets
     * campaignActive false and lastInputTime to now.
     */
    private static void setCampaignActive(boolean value) {
        if ((value==true) && (RDSStateMachineService.overrideActive==true))
            return;

        boolean stateChanged = campaignActive != value;
        ConcurrentHashMap<String, CampaignPreferences> campaigns = CampaignRegistry.getInstance().getCampaigns(TheApp.getInstance());
        if ((value == true) && (ConfigSettings.getInstance().isReady()) && (campaigns != null) && (campaigns.size() > 0)) {
            campaignActive = true;
            // Activating clears the idle override and flags the screen on, so the state thread
            // treats the campaign as running.
            setIdleOverride( false );
            screenOn = true;
        } else {
            campaignActive = false;
            lastInputTime = System.currentTimeMillis();
        }
        // Only an actual change resets the backend call time in ConfigSettings, as a changed
        // campaign also does in sendCampaignToPlay.
        if (stateChanged) {
            ConfigSettings.getInstance().setTimeBackendCall(0L);
        }
    }

    private static void setScreenIdle(boolean value) {
        screenIdle = value;
    }

    public static void setIdleOverride(boolean value) {
        idleOverride = value;
    }

    /**
     * Worker threads call this freely; a toast shows only in debug mode and while MainActivity has
     * a refresh handler, and it is posted to that handler so the handler's thread shows it. Errors
     * while showing are swallowed.
     */
    public static void showToast(final String msg) {
        if (MainActivity.refreshHandler != null) {
            if (ConfigSettings.getInstance().isDebugMode()) {
                try {
                    MainActivity.refreshHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(TheApp.getInstance(), msg, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                            }
                        }
                    }, 0L);
                } catch (Exception e) {
                    Timber.w(e);
                }
            }
        }
    }


    /**
     * Expects running to be true already, as onStartCommand sets it; otherwise both loops end on
     * their first check. Support services start after the threads.
     */
    private void startWorkerThreads()
    {
        try
        {
            usbThread	= new Thread(usbRunnable);
            usbThread.start();
        }
        catch(Exception e)
        {
            Timber.e(e);
        }
        try
        {
            stateThread	= new Thread(stateRunnable);
            stateThread.start();
        }
        catch(Exception e)
        {
            Timber.e(e);
        }

        //
        // Start up all our background stuff
        //
        startSupportServices();

    }

    private void stopWorkerThreads() {
        // Clearing running ends both loops, and the interrupt cuts the USB loop's 5 s sleep short.
        running        = false;
        try
        {
            // join waits for the loop to return; an interrupted join is ignored and the handle is
            // cleared either way.
            stateThread.interrupt();
            stateThread.join();
        } catch (InterruptedException e) {
        }
        stateThread = null;
        try {
            usbThread.interrupt();
            usbThread.join();
        } catch (InterruptedException e) {
        }
        usbThread = null;
    }

    /**
     * Called each state tick: a running campaign is stopped when config stops being ready;
     * otherwise, unless overrideActive, a forced override activates it once campaigns exist, or
     * auto-start mode activates it once getAutoStartDelay seconds have passed since lastInputTime.
     * Example: with a delay of 30 and lastInputTime t, the first tick at or after t+30000 starts
     * it.
     */
    private static void updateCampaignState() {
        ConcurrentHashMap<String, CampaignPreferences> campaigns = CampaignRegistry.getInstance().getCampaigns(TheApp.getInstance());
        if ((campaignActive) && (!ConfigSettings.getInstance().isReady())) {
            setCampaignActive(false);
            // Each change is announced as a ReportEnabled.
            controller.dispatch(ReportEnabled.getInstance().setEnabled(false));
        } else if (!overrideActive) {
            if (forcedOverride) {
                if (ConfigSettings.getInstance().isReady() && (campaigns != null) && (campaigns.size() > 0)) {
                    setCampaignActive(true);
                    controller.dispatch(ReportEnabled.getInstance().setEnabled(true));
                    forcedOverride = false;
                }
            } else {
                // Auto start once the configured delay after the last input has passed
                if ((ConfigSettings.getInstance().isAutoStartMode()) && (campaignActive == false) && (ConfigSettings.getInstance().isReady()) && (campaigns != null) && (campaigns.size() > 0)) {
                    if (System.currentTimeMillis() >= (lastInputTime + (ConfigSettings.getInstance().getAutoStartDelay() * 1000))) {
                        setCampaignActive(true);
                        controller.dispatch(ReportEnabled.getInstance().setEnabled(true));
                    }
                }
            }
        }
    }

    /**
     * ReportEnabled turns the campaign on or off under the same rules as the state thread,
     * ReportFlag sets screenIdle, and ReportRegistry replays the last campaign.
     */
    @Override
    public void onStateChanged(Notifier notifier, Object update) {
        if (update instanceof ReportEnabled) {
            setCampaignActive(((ReportEnabled)update).isEnabled());
        }
        else if (update instanceof ReportFlag) {
            setScreenIdle(((ReportFlag)update).getValue());
        }
        else if (update instanceof ReportRegistry) {
            resendCampaign();
        }
    }

    /**
     * Delegates to the static dispatcher, so all instances share one subscriber list.
     */
    @Override
    public void removeSubscriber(Subscriber subscriber) {
        controller.removeSubscriber(subscriber);
    }


    /**
     * The channel id "Remote DS" must match the id the notification is built with in
     * onStartCommand; earlier releases need no channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Remote DS", "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Executes a shell command and returns its output followed by its error output.
     */
    public static String runShellCommand(String command) {
        // Reads standard output to its end and then standard error, so the call blocks until the
        // command closes its output. An IOException is swallowed and whatever was read so far is
        // returned.
        StringBuilder output = new StringBuilder();
        BufferedReader reader;
        BufferedReader errorReader;
        Process process = null;
        try {
            // Run the command
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String line;
            // Read the output
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            while ((line = errorReader.readLine()) != null) {
                output.append(line).append("\n");
            }
        } catch (IOException e) {
        } finally {
            // Destroying the process also closes its three streams, which the readers wrap.
            if (process != null) {
                process.destroy();
            }
        }
        return output.toString();
    }


    @Override
    public void addSubscriber(Subscriber subscriber) {
        controller.addSubscriber(subscriber);
    }

    /**
     * Returns an empty Binder, so a bound client gets no methods to call.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {};
    }

    /**
     * Teardown runs only when running is set; the notifier listener is removed in any case.
     */
    @Override
    public void onDestroy() {
        if(running) {
            // Undoes the keyguard disabling done on the first start.
            keyguardLock.reenableKeyguard();
            if (settingsObserver != null) {
                getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
            }
            // Blocks until both worker threads have returned.
            stopWorkerThreads();
        }
        TheApp.getNotifier().removeListener(this);

        Timber.i(getClass().getCanonicalName()+" destroyed.");
        super.onDestroy();
    }

    /**
     * Only the first start, with running false, sets up the keyguard, wake lock, settings observer
     * and threads; later starts only refresh the foreground notification and register the listener
     * again. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int sid) {
        super.onStartCommand(i, flags, sid);
        if(running==false) {
            running = true;
            // The keyguard stays disabled until onDestroy reenables it.
            keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
            keyguardLock.disableKeyguard();
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ExampleVendorRemoteDS");
            if (settingsObserver == null) {
                settingsObserver = new SettingsObserver(this, new Handler());
            }
            // Passing true observes every URI below Settings.System as well.
            getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
            startWorkerThreads();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Tapping the notification opens MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

            // The notification text comes from the intent's "inputExtra" string, falling back to
            // "Sync" when it is absent or null.
            String inputExtra = "Sync";
            if (i != null) {
                if (i.hasExtra("inputExtra")) {
                    inputExtra = i.getStringExtra("inputExtra");
                }
            }

            createNotificationChannel();

            // Notification id 1 is reused, so each start replaces the same ongoing notification.
            startForeground(1, new NotificationCompat.Builder(this, "Remote DS")
                    .setContentTitle("Remote DS")
                    .setContentText(inputExtra != null ? inputExtra : "Sync")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .build());
        }
        // Registered on every start, not only the first.
        TheApp.getNotifier().addListener(this);

        Timber.i("%s started.", getClass().getCanonicalName());
        return(START_STICKY);
    }

    /**
     * Picks the most recently active device that is not idle and sends the campaign to play for it.
     * @param matchedDevices matched devices by location key
     * @param sbFiredLifted lifted or touched device models, separated by '|'
     * @param sbFiredTouched touched ports, passed on as is
     */
    private static void selectCampaign(HashMap<String, Device> matchedDevices, String sbFiredLifted, String sbFiredTouched)
    {
        try {
            Iterator<Map.Entry<String, Device>> it = matchedDevices.entrySet().iterator();
            // Starting at -1 lets a device with a last event time of 0 win; among non-idle devices
            // the latest event wins, and ties keep the one met first in map iteration order.
            long proximity = -1L;
            Device nearest = null;
            while (it.hasNext()) {
                Device pair = it.next().getValue();
                if ((pair!=null) && !pair.isIdle()) {
                    if (pair.getLastEventTime() > proximity) {
                        proximity	= pair.getLastEventTime();
                        nearest		= pair;
                    }
                }
            }
            if (nearest != null) {
                if (nearest.isIdle()) {
                    nearest = null;
                }
            }
            // A null device is passed when no device is active, leaving selection to port data or
            // the untargeted campaign.
            sendCampaignToPlay(nearest, sbFiredLifted, sbFiredTouched);
        }
        catch(Exception e)
        {
            Timber.e(e);
        }
    }

    /**
     * Chooses the campaign for the current port and device states and sends it to the players when it changed.
     * @param rdsNear the device that triggered, or null
     * @param sbFiredLifted lifted or touched device models, separated by '|'
     * @param sbFiredTouched touched ports
     */
    private static void sendCampaignToPlay(Device rdsNear, String sbFiredLifted, String sbFiredTouched) {
        try {
            // Defaults to the lifted-or-touched model list and is replaced below when ports are
            // lifted.
            String updatedPorts = sbFiredLifted;
            // Nothing is sent while the config is not ready.
            if (ConfigSettings.getInstance().isReady() == false)
                return;

            // Without both registry maps nothing is sent and no session report follows.
            ConcurrentHashMap<String, CampaignPreferences> campaigns    = CampaignRegistry.getInstance().getCampaigns(TheApp.getInstance());
            if (campaigns == null) {
                return;
            }
            ConcurrentHashMap<String, CampaignMediaPreferences>	assets  = CampaignRegistry.getInstance().getCampaignMedia(TheApp.getInstance());
            if (assets==null) {
                return;
            }

            Date dt = new Date();
            matchingCampaigns.clear();
            matchingAssets.clear();
            Iterator<Map.Entry<String, CampaignPreferences>> it = campaigns.entrySet().iterator();
            CampaignPreferences interactiveOverride = null;
            CampaignPreferences defaultCampaign    = null;

            // Sorts campaigns: inactive or not downloaded ones are skipped, non-default ones
            // outside their schedule are skipped, untargeted ones become the default or the newest
            // untargeted candidate, and the rest go to the targeted lists.
            while (it.hasNext()) {
                CampaignPreferences prefs = it.next().getValue();
                if (prefs.isActive()==false)
                    continue;
                CampaignMediaPreferences media = assets.get( prefs.getID() );
                if ((media==null) || (media.isDownloaded()==false))
                    continue;

                // Default campaigns skip the schedule check.
                if (prefs.isDefault() == false) {
                    Date start, end;
                    try {
                        // A start or end date that does not parse drops the campaign.
                        start 	= dateTimeFormat.parse(prefs.getScheduleFrom());
                    } catch (ParseException e) {
                        Timber.e(e);
                        continue;
                    }
                    try {
                        end 	= dateTimeFormat.parse(prefs.getScheduleTo());
                    } catch (ParseException e) {
                        Timber.e(e);
                        continue;
                    }

                    Date validFromRecurring;
                    Date validUntilRecurring;
                    // A recurring time that does not parse becomes null, which turns the daily
                    // window off.
                    try {
                        validFromRecurring	= timeFormat.parse(prefs.getRecurringTimeFrom());
                    } catch (ParseException e) {
                        validFromRecurring = null;
                    }
                    try {
                        validUntilRecurring	= timeFormat.parse(prefs.getRecurringTimeTo());
                    } catch (ParseException e) {
                        validUntilRecurring	= null;
                    }

                    if ( !isWithinSchedule(dt, start, end, validFromRecurring, validUntilRecurring) )
                        continue;
                }

                if  (prefs.isUntargeted()) {
                    // The default campaign
                    if (prefs.isDefault()) {
                        // With several default campaigns the last one iterated wins; ReportTag is
                        // sent for each one met.
                        if (currentCampaignId.equals(prefs.getID()) == false) {
                            currentCampaignId = prefs.getID();
                        }
                        controller.dispatch(ReportTag.getInstance().withCampaignId(currentCampaignId));
                        defaultCampaign = prefs;
                        continue;
                    }
                    // Keep the most recently updated untargeted campaign; one whose date does not
                    // parse is left out
                    Date campaignDate = parseDateTime(prefs.getUpdatedAt());
                    if (campaignDate == null)
                        continue;
                    if (interactiveOverride!=null) {
                        // Equal timestamps keep the candidate found first.
                        Date currentCampaignDate = dateTimeFormat.parse( interactiveOverride.getUpdatedAt() );
                        if (campaignDate.compareTo( currentCampaignDate )<=0)
                            continue;
                    }
                    interactiveOverride = prefs;
                    continue;
                }

                //
                // Targeted campaign, matched against the lifted ports below
                //
                matchingCampaigns.add(prefs);
                matchingAssets.add(media);
            }
            // Without an untargeted non-default campaign, the default campaign stands in.
            if (interactiveOverride==null)
                interactiveOverride = defaultCampaign;

            //
            // Model and brand of the most recently lifted port
            //
            int activePorts = portsActive;
            int latestPort  = portsLatest;
            String latestModel = null;
            String latestBrand = null;
            // portsLatest holds a single bit or 0. latestModel comes from portModels, which holds
            // the config "model" values, and latestBrand from portManufacturers, which holds the
            // "manufacturer" values.
            switch (latestPort) {
                // Only a single bit matches a case; 0 or several bits leave model and brand null.
                case 1:
                    latestModel = portModels[0];
                    latestBrand = portManufacturers[0];
                    break;
                case 2:
                    latestModel = portModels[1];
                    latestBrand = portManufacturers[1];
                    break;
                case 4:
                    latestModel = portModels[2];
                    latestBrand = portManufacturers[2];
                    break;
                case 8:
                    latestModel = portModels[3];
                    latestBrand = portManufacturers[3];
                    break;
                case 16:
                    latestModel = portModels[4];
                    latestBrand = portManufacturers[4];
                    break;
                case 32:
                    latestModel = portModels[5];
                    latestBrand = portManufacturers[5];
                    break;
                case 64:
                    latestModel = portModels[6];
                    latestBrand = portManufacturers[6];
                    break;
                case 128:
                    latestModel = portModels[7];
                    latestBrand = portManufacturers[7];
                    break;
            }

            // Maps each active port index to its model, e.g. portsActive 0x05 gives entries 0 and
            // 2.
            HashMap<Integer, String> portList = new HashMap<Integer, String>();
            if ((activePorts & 1) == 1) {
                portList.put(0,portModels[0]);
            }
            if ((activePorts & 2) == 2) {
                portList.put(1,portModels[1]);
            }
            if ((activePorts & 4) == 4) {
                portList.put(2,portModels[2]);
            }
            if ((activePorts & 8) == 8) {
                portList.put(3,portModels[3]);
            }
            if ((activePorts & 16) == 16) {
                portList.put(4,portModels[4]);
            }
            if ((activePorts & 32) == 32) {
                portList.put(5,portModels[5]);
            }
            if ((activePorts & 64) == 64) {
                portList.put(6,portModels[6]);
            }
            if ((activePorts & 128) == 128) {
                portList.put(7,portModels[7]);
            }

            if ( portList.size()>0 ) {
                ArrayList<Integer> keys = new ArrayList<Integer>(portList.keySet());
                Collections.sort(keys,
                        new Comparator<Integer>() {
                            @Override
                            public int compare(Integer lhs, Integer rhs) {
                                return lhs >= rhs ? 1 : -1;
                            }
                        });
                // Builds "|m0|m2" from the sorted ports, appends the device list and drops the
                // leading bar. Example: port models "A" and "C" with device list "X" give "A|C|X".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < keys.size(); i++) {
                    sb.append("|");
                    sb.append(portList.get(keys.get(i)));
                }
                if ((sbFiredLifted != null) && (sbFiredLifted.isEmpty()==false)) {
                    sb.append("|");
                    sb.append(sbFiredLifted);
                }
                updatedPorts = sb.substring(1);
            } else if (sbFiredLifted == null) {
                updatedPorts = "";
            }

            boolean isIdle        = (rdsNear!=null) && (rdsNear.isIdle());
            boolean isLifted      = (rdsNear!=null) && (rdsNear.isLifted());
            boolean isInteractive = (rdsNear!=null) && (rdsNear.isTouched());
            CampaignPreferences campaign;
            // With no port model or brand and no active device, the untargeted choice stands and
            // no targeted search runs.
            if ((latestBrand == null) && (latestModel == null) && ((rdsNear == null) || isIdle)) {
                campaign = interactiveOverride;
            } else {
                // Starting from the epoch, any parsable updatedAt beats it; the newest targeted
                // campaign whose brand and model equal the lifted ones, ignoring case, wins.
                Date start = new Date(0L);
                // A lifted port with both values counts as a lift whatever the device's own flags
                // say.
                if ((latestBrand != null) && (latestModel != null)) {
                    isIdle   = false;
                    isLifted = true;
                }
                // Missing port values are filled from the triggering device through
                // SettingsLoaderService.
                if (latestBrand == null) {
                    latestBrand = SettingsLoaderService.getBrand(rdsNear);
                }
                if (latestModel == null) {
                    latestModel = SettingsLoaderService.getModel(rdsNear);
                }
                Timber.tag( "campaign" ).d("matchingCampaigns -> %s", matchingCampaigns);
                //
                // Find the latest campaign defined for the lifted brand and model
                //
                campaign = null;
                for (int i=0; i<matchingCampaigns.size(); i++) {
                    CampaignPreferences c = matchingCampaigns.get(i);
                    CampaignMediaPreferences m = matchingAssets.get(i);

                    if ((c.getDeviceBrand().compareToIgnoreCase(latestBrand) == 0) && (c.getDeviceModel().compareToIgnoreCase(latestModel) == 0)) {
                        Date campaignDate;
                        try {
                            // A targeted campaign with a stamp that does not parse is skipped.
                            campaignDate = dateTimeFormat.parse(c.getUpdatedAt());
                        } catch (ParseException e) {
                            Timber.e(e);
                            continue;
                        }
                        if (campaignDate.compareTo(start) > 0) {
                            start = campaignDate;
                            campaign = c;
                        }
                    }
                }
            }
            //
            // Prefer the matched campaign unless the untargeted one is newer
            //
            if (campaign != null) {
                // The targeted campaign is kept unless the untargeted one is strictly newer, in
                // which case the flags stay as they are. Without an untargeted campaign both dates
                // are null and the targeted one is kept, as it is when the untargeted one's date
                // does not parse.
                Date currentCampaignDate    = (interactiveOverride==null) ? null : dateTimeFormat.parse(campaign.getUpdatedAt());
                Date newCampaignDate        = (interactiveOverride==null) ? null : parseDateTime(interactiveOverride.getUpdatedAt());
                if ((currentCampaignDate == null) || (newCampaignDate == null) || (newCampaignDate.compareTo(currentCampaignDate) <= 0)) {
                    // A lift whose lifted action is disabled, home or default: if the campaign is
                    // not lift-triggered but a touch with an enabled touched action is also
                    // present, only the lift is dropped; otherwise a non-lift-triggered campaign
                    // yields to the untargeted one and the flags become idle. A touch whose
                    // touched action is off: if an enabled lift remains the targeted campaign is
                    // chosen, else the untargeted one stays and the result is idle. Otherwise
                    // campaign becomes the choice.
                    boolean liftTriggered = campaign.isLiftTriggered();
                    boolean liftedOff  = isLifted && (campaign.getLiftedAction().equals("disabled") || campaign.getLiftedAction().equals("home") || campaign.getLiftedAction().equals("default"));
                    boolean touchedOff = isInteractive && (campaign.getTouchedAction().equals("disabled") || campaign.getTouchedAction().equals("home") || campaign.getTouchedAction().equals("default"));
                    if (isLifted && liftedOff) {
                        if ((liftTriggered == false) && isInteractive && (touchedOff == false)) {
                            isLifted = false;
                        } else {
                            if (liftTriggered == false) {
                                campaign = interactiveOverride;
                            }
                            isIdle        = true;
                            isLifted      = false;
                            isInteractive = false;
                        }
                    }
                    if (isInteractive && touchedOff) {
                        if (isLifted && (liftedOff == false)) {
                            interactiveOverride = campaign;
                        } else {
                            isIdle   = true;
                            isLifted = false;
                        }
                        isInteractive = false;
                    } else {
                        interactiveOverride = campaign;
                    }
                }
            }

            // With nothing to show the method returns before any dispatch, including the session
            // report.
            if (interactiveOverride == null) {
                Timber.i("No matching campaigns found, and no default campaign specified.");
                return;
            }
            // An idle action of "default" takes idle content from the default campaign, which must
            // then exist.
            boolean isDefaultIdle = interactiveOverride.getIdleAction().equals("default");
            if (isDefaultIdle && (defaultCampaign == null)) {
                Timber.i("Matching campaign with default idle action found but no default campaign specified.");
                return;
            }
            // The chosen campaign's own actions reset the flags: an off lifted action clears
            // lifted, and an off touched action, or an off lifted action on a lift-triggered
            // campaign, clears touched; with nothing left the result is idle.
            boolean liftTriggered = interactiveOverride.isLiftTriggered();
            boolean isLiftedOff  = interactiveOverride.getLiftedAction().equals("disabled") || interactiveOverride.getLiftedAction().equals("home") || interactiveOverride.getLiftedAction().equals("default");
            boolean isTouchedOff = interactiveOverride.getTouchedAction().equals("disabled") || interactiveOverride.getTouchedAction().equals("home") || interactiveOverride.getTouchedAction().equals("default");
            if (isLiftedOff) {
                isLifted = false;
            }
            if (isTouchedOff || (isLiftedOff && liftTriggered)) {
                isInteractive = false;
            }
            if (!isIdle && !isInteractive && !isLifted) {
                isIdle = true;
            }
            // An idle override turns an interruptible idle campaign into a touched one
            if (isIdle && interactiveOverride.isInterruptible()) {
                // The override applies only when touch is not switched off in those same ways; the
                // result then becomes touched instead of idle.
                boolean overrideIdle = idleOverride;
                if (overrideIdle) {
                    if (isTouchedOff || (isLiftedOff && liftTriggered)) {
                        overrideIdle = false;
                    }
                    isInteractive = overrideIdle;
                    isIdle        = !overrideIdle;
                    isLifted      = false;
                }
            }
            // During an app override an idle result is sent as a touch, and the branch below then
            // uses action "app".
            if (isIdle && (appOverrideTime != 0L)) {
                isIdle        = false;
                isLifted      = false;
                isInteractive = true;
            }

            // Debug toasts compare the bits with those announced last. Example: announced 0x01 and
            // active 0x04 toast port 3 as lifted and port 1 as idle.
            if (ConfigSettings.getInstance().isDebugMode()) {
                for (int port = 0; port <= 7; port++) {
                    int bit = 1 << port;
                    if (((portsActive & bit) != 0) && ((portsLastNotified & bit) == 0)) {
                        showToast("Port " + (port + 1) + " / Lifted / "
                                + ((portModels[port] != null && portManufacturers[port] != null) ? portManufacturers[port] + " " + portModels[port] : "n/a")
                                + " / CID: " + interactiveOverride.getID());
                    } else if (((portsActive & bit) == 0) && ((bit & portsLastNotified) != 0)) {
                        showToast("Port " + (port + 1) + " / Idle / "
                                + ((portModels[port] != null && portManufacturers[port] != null) ? portManufacturers[port] + " " + portModels[port] : "n/a")
                                + " / CID: " + interactiveOverride.getID());
                    }
                }
                portsLastNotified = portsActive;
            }

            // Local media folders of the chosen campaign and, for a default idle action, of the
            // default campaign.
            File mediaDirectory         = MediaDownloadService.getCampaignDirectory(TheApp.getInstance(), interactiveOverride.getID());
            File idleMediaDirectory     = isDefaultIdle ? MediaDownloadService.getCampaignDirectory(TheApp.getInstance(), defaultCampaign.getID()) : null;
            ReportConfig campaignParameters = ReportConfig.getInstance();
            CampaignPreferences idleCampaign = isDefaultIdle ? defaultCampaign : interactiveOverride;
            String idleUrl;
            // An action starting with "url" uses the campaign's own URL, one starting with "web" a
            // local page from its media folder, and anything else gives ""; the "urlsplit" and
            // "websplit" forms pass false, so device brand, model and scid are not added.
            if (idleCampaign.getIdleAction().startsWith("url")) {
                idleUrl = buildCampaignUrl(idleCampaign.getIdleUrl(), rdsNear, !idleCampaign.getIdleAction().equals("urlsplit"), idleCampaign.getID());
            } else if (idleCampaign.getIdleAction().startsWith("web")) {
                idleUrl = buildCampaignUrl(MediaPlayerActivity.getWebUrl(!isDefaultIdle ? mediaDirectory : idleMediaDirectory, "idle"), rdsNear,
                        !idleCampaign.getIdleAction().equals("websplit"), idleCampaign.getID());
            } else {
                idleUrl = "";
            }
            String liftedUrl;
            // Same rules for the lifted URL, whose web page always comes from the chosen
            // campaign's folder.
            if (interactiveOverride.getLiftedAction().startsWith("url")) {
                liftedUrl = buildCampaignUrl(interactiveOverride.getLiftedUrl(), rdsNear, !interactiveOverride.getLiftedAction().equals("urlsplit"), interactiveOverride.getID());
            } else if (interactiveOverride.getLiftedAction().startsWith("web")) {
                liftedUrl = buildCampaignUrl(MediaPlayerActivity.getWebUrl(mediaDirectory, "lifted"), rdsNear, !interactiveOverride.getLiftedAction().equals("websplit"), interactiveOverride.getID());
            } else {
                liftedUrl = "";
            }
            String touchedUrl;
            // Same rules again for the touched URL.
            if (interactiveOverride.getTouchedAction().startsWith("url")) {
                touchedUrl = buildCampaignUrl(interactiveOverride.getTouchedUrl(), rdsNear, !interactiveOverride.getTouchedAction().equals("urlsplit"), interactiveOverride.getID());
            } else if (interactiveOverride.getTouchedAction().startsWith("web")) {
                touchedUrl = buildCampaignUrl(MediaPlayerActivity.getWebUrl(mediaDirectory, "touched"), rdsNear, !interactiveOverride.getTouchedAction().equals("websplit"),
                        interactiveOverride.getID());
            } else {
                touchedUrl = "";
            }
            // Copies the chosen campaign into the shared ReportConfig singleton under its setter
            // names: setActive takes the untargeted flag, setClosed interruptible, setSkippable
            // looping, setClicked shuffled, setShown muted, setAutoPlay fullscreen and setVisible
            // rotated; setLiftedAction and setDeviceId get the lifted and touched actions, or
            // "app" during an app override.
            campaignParameters.setCampaignId(interactiveOverride.getID());
            campaignParameters.setActive(interactiveOverride.isUntargeted());
            campaignParameters.setPriority(interactiveOverride.getPriority());
            campaignParameters.setClosed(interactiveOverride.isInterruptible());
            campaignParameters.setSkippable(interactiveOverride.isLooping());
            campaignParameters.setClicked(interactiveOverride.isShuffled());
            campaignParameters.setShown(interactiveOverride.isMuted());
            campaignParameters.setLiftedAction(appOverrideTime != 0L ? "app" : interactiveOverride.getLiftedAction());
            campaignParameters.setDeviceId(appOverrideTime != 0L ? "app" : interactiveOverride.getTouchedAction());
            campaignParameters.setIdleAction(isDefaultIdle ? defaultCampaign.getIdleAction() : interactiveOverride.getIdleAction());
            campaignParameters.setBody(liftedUrl == null ? "" : liftedUrl);
            campaignParameters.setButtonText(touchedUrl == null ? "" : touchedUrl);
            campaignParameters.setIdleUrl(idleUrl == null ? "" : idleUrl);
            campaignParameters.setLinkUrl(appOverrideTime != 0L ? appOverrideId : interactiveOverride.getLiftedData());
            campaignParameters.setClickUrl(appOverrideTime != 0L ? appOverrideId : interactiveOverride.getTouchedData());
            campaignParameters.setIconUrl(interactiveOverride.getIdleData());
            // The three extras go to the package name, tracking id and language setters: lifted,
            // touched and idle in that order.
            campaignParameters.setPackageName(interactiveOverride.getLiftedExtras());
            campaignParameters.setTrackingId(interactiveOverride.getTouchedExtras());
            campaignParameters.setLanguage(interactiveOverride.getIdleExtras());
            // Cleared here and filled with a scid only for a lifted or touched trigger below.
            campaignParameters.setVideoUrl("");
            // The thumbnail URL carries the lifted model list and the action URL the touched one.
            campaignParameters.setThumbnailUrl(updatedPorts);
            campaignParameters.setActionUrl(sbFiredTouched);
            campaignParameters.setAutoPlay(isDefaultIdle ? defaultCampaign.isFullscreen() : interactiveOverride.isFullscreen());
            campaignParameters.setVisible(isDefaultIdle ? defaultCampaign.isRotated() : interactiveOverride.isRotated());
            campaignParameters.setExpanded(interactiveOverride.isIdlePlaylist());
            campaignParameters.setVersion(interactiveOverride.getVersion());
            // A playlist is parsed only for campaigns with an idle playlist; others send null and
            // an empty id.
            if (interactiveOverride.isIdlePlaylist()) {
                campaignParameters.setPlaylist(MediaItemPlaylistKt.parsePlaylistJson(interactiveOverride.getIdlePlayList()));
                campaignParameters.setPlaylistId(interactiveOverride.getPlaylistId());
            } else {
                campaignParameters.setPlaylist(null);
                campaignParameters.setPlaylistId("");
            }

            // Sets action and trigger: idle sends the idle action, switching the campaign id to
            // the default one when its idle content is used; a touch or lift sends the scid of the
            // device, or this unit's when none, with the matching action, falling back to the idle
            // action and trigger when that action is "disabled".
            if (isIdle) {
                if (isDefaultIdle) {
                    campaignParameters.setCampaignId(defaultCampaign.getID());
                    campaignParameters.setAction(defaultCampaign.getIdleAction());
                } else {
                    campaignParameters.setAction(interactiveOverride.getIdleAction());
                }
                campaignParameters.setTrigger("idle");
            } else if (isInteractive) {
                if (appOverrideTime != 0L) {
                    campaignParameters.setAction("app");
                    campaignParameters.setTrigger("touched");
                } else {
                    campaignParameters.setVideoUrl( rdsNear==null ? ConfigSettings.getInstance().getScid():rdsNear.getScid() );
                    // A lift-triggered campaign reports a touch as a lift with its lifted action.
                    campaignParameters.setAction(liftTriggered ? interactiveOverride.getLiftedAction() : interactiveOverride.getTouchedAction());
                    campaignParameters.setTrigger(liftTriggered ? "lifted" : "touched");
                    if ("disabled".equals(campaignParameters.getAction())) {
                        campaignParameters.setAction( interactiveOverride.getIdleAction() );
                        campaignParameters.setTrigger("idle");
                    }
                }
            } else if (isLifted) {
                campaignParameters.setVideoUrl( rdsNear==null ? ConfigSettings.getInstance().getScid():rdsNear.getScid() );
                campaignParameters.setAction(interactiveOverride.getLiftedAction());
                campaignParameters.setTrigger("lifted");
                if ("disabled".equals(campaignParameters.getAction())) {
                    campaignParameters.setAction( interactiveOverride.getIdleAction() );
                    campaignParameters.setTrigger("idle");
                }
            } else {
                Timber.i("Neither of idle, lifted or interacted bits are set for the target device.");
                if (isDefaultIdle) {
                    campaignParameters.setCampaignId(defaultCampaign.getID());
                    campaignParameters.setAction(defaultCampaign.getIdleAction());
                } else {
                    campaignParameters.setAction(interactiveOverride.getIdleAction());
                }
                campaignParameters.setTrigger("idle");
            }

            // Under the lock, the first test sets the changed flag from the content fields, and
            // the second decides whether to dispatch at all, also covering action, trigger and
            // version.
            synchronized (campaignLock) {
                if ( campaignId.equals(campaignParameters.getCampaignId()) && campaignCode.equals(campaignParameters.getLiftedAction()) && deviceId.equals(campaignParameters.getDeviceId()) &&
                        title.equals(campaignParameters.getIdleAction()) && body.equals(campaignParameters.getBody()) && buttonText.equals(campaignParameters.getButtonText()) &&
                        imageUrl.equals(campaignParameters.getIdleUrl()) && linkUrl.equals(campaignParameters.getLinkUrl()) && clickUrl.equals(campaignParameters.getClickUrl()) &&
                        iconUrl.equals(campaignParameters.getIconUrl()) && (priority == campaignParameters.getPriority()) && (shown == campaignParameters.isShown()) &&
                        (closed == campaignParameters.isClosed()) && (skippable == campaignParameters.isSkippable()) && videoUrl.equals(campaignParameters.getVideoUrl()) &&
                        thumbnailUrl.equals(campaignParameters.getThumbnailUrl()) && actionUrl.equals(campaignParameters.getActionUrl()) && (autoPlay == campaignParameters.isAutoPlay()) &&
                        (visible == campaignParameters.isVisible()) && (expanded == campaignParameters.isExpanded())
                        ) {
                    campaignParameters.setChanged(false);
                } else {
                    campaignParameters.setChanged(true);
                    // A change resets the backend call time, as setCampaignActive does on a state
                    // change.
                    ConfigSettings.getInstance().setTimeBackendCall(0L);
                }
                // Nothing is dispatched when every compared value matches the last send, so
                // periodic reports do not repeat a campaign. Example: only the trigger moving from
                // idle to lifted leaves changed false yet dispatches.
                if ((campaignId.equals(campaignParameters.getCampaignId()) == false) || (campaignType.equals(campaignParameters.getAction()) == false) || (campaignTarget.equals(campaignParameters.getTrigger()) == false) || (campaignCode.equals(campaignParameters.getLiftedAction()) == false) || (deviceId.equals(campaignParameters.getDeviceId()) == false) || (title.equals(campaignParameters.getIdleAction()) == false) || (body.equals(campaignParameters.getBody()) == false) || (buttonText.equals(campaignParameters.getButtonText()) == false) || (imageUrl.equals(campaignParameters.getIdleUrl()) == false) || (linkUrl.equals(campaignParameters.getLinkUrl()) == false)
                        || (clickUrl.equals(campaignParameters.getClickUrl()) == false) || (iconUrl.equals(campaignParameters.getIconUrl()) == false) || (priority != campaignParameters.getPriority()) || (shown != campaignParameters.isShown()) || (closed != campaignParameters.isClosed()) || (skippable != campaignParameters.isSkippable()) || (videoUrl.equals(campaignParameters.getVideoUrl()) == false) || (thumbnailUrl.equals(campaignParameters.getThumbnailUrl()) == false) || (actionUrl.equals(campaignParameters.getActionUrl()) == false) || (autoPlay != campaignParameters.isAutoPlay()) || (visible != campaignParameters.isVisible()) || (expanded != campaignParameters.isExpanded()) || (index != campaignParameters.getVersion())) {
                    // Stored before dispatch, so resendCampaign replays exactly what went out.
                    campaignId = campaignParameters.getCampaignId();

                    active = campaignParameters.getActive();
                    campaignType = campaignParameters.getAction();
                    campaignTarget = campaignParameters.getTrigger();
                    campaignCode = campaignParameters.getLiftedAction();
                    deviceId = campaignParameters.getDeviceId();
                    title = campaignParameters.getIdleAction();
                    body = campaignParameters.getBody();
                    buttonText = campaignParameters.getButtonText();
                    imageUrl = campaignParameters.getIdleUrl();
                    linkUrl = campaignParameters.getLinkUrl();
                    clickUrl = campaignParameters.getClickUrl();
                    iconUrl = campaignParameters.getIconUrl();
                    packageName = campaignParameters.getPackageName();
                    trackingId = campaignParameters.getTrackingId();
                    language = campaignParameters.getLanguage();
                    priority = campaignParameters.getPriority();
                    shown = campaignParameters.isShown();
                    closed = campaignParameters.isClosed();
                    skippable = campaignParameters.isSkippable();
                    clicked = campaignParameters.isClicked();
                    videoUrl = campaignParameters.getVideoUrl();
                    thumbnailUrl = campaignParameters.getThumbnailUrl();
                    actionUrl = campaignParameters.getActionUrl();
                    autoPlay = campaignParameters.isAutoPlay();
                    visible = campaignParameters.isVisible();
                    expanded = campaignParameters.isExpanded();
                    items = campaignParameters.getPlaylist();
                    tag = campaignParameters.getPlaylistId();
                    index = campaignParameters.getVersion();

                    if (ConfigSettings.getInstance().isDebugMode()) {
                        showToast("CID: "+campaignId+" VER: "+index);
                    }

                    // The singleton itself is dispatched, so subscribers hold the object this
                    // method fills again on later calls.
                    controller.dispatch(campaignParameters);
                    Timber.i("SetCampaignToPlay sent (ID=" + interactiveOverride.getID() +" VER: "+index+ ")");
                }
            }
            // Sent on every call that gets this far, with the last dispatched id and version even
            // when nothing changed.
            controller.dispatch( ReportSession.getInstance().withCampaign( campaignId, index ) );
        } catch (Exception e) {
            // Any exception abandons the rest of the call; what was dispatched before it stays
            // sent.
            Timber.e(e);
        }
    }


    /**
     * Usage stats for the last 1,000,000 ms, about 16.7 minutes; the package with the latest
     * lastTimeUsed wins, with later entries overwriting equal times. Returns "None" for an empty
     * list and null when stats are null or the query throws.
     */
    private static String queryForegroundPackage() {
        String foreground_package = null;
        try {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager)TheApp.getInstance().getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // Usage stats of the last 1000 seconds
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000*1000, time);

            if (stats != null) {
                TreeMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                foreground_package = mySortedMap.isEmpty() ? "None" : mySortedMap.get(mySortedMap.lastKey()).getPackageName();
            }
        } catch (Exception e) {
            Timber.w(e);
        }
        return foreground_package;
    }

    /**
     * Return HDMI state: 0 unknown, 1 connected, 2 disconnected
     */
    public static int getHdmiState () {
        // Reads two switch state files through su with whitespace removed. Both ending in "1"
        // gives 1, either ending in "0" gives 2, and anything else, including empty output, gives
        // 0. Example: "1\n" and "0\n" become "1" and "0", so the result is 2.
        String hdmiPowerV, hdmiStateV;
        try {
            hdmiPowerV = RDSStateMachineService.runShellCommand("su root cat /sys/class/switch/hdmi_power/state").replaceAll("\\s+", "");
            hdmiStateV = RDSStateMachineService.runShellCommand("su root cat /sys/class/switch/hdmi/state").replaceAll("\\s+", "");
            if (hdmiPowerV.endsWith("1") && hdmiStateV.endsWith("1"))
                return(1);
            if (hdmiPowerV.endsWith("0") || hdmiStateV.endsWith("0"))
                return(2);
        } catch (Exception e) {
            Timber.w(e);
        }
        return(0);
    }
}
