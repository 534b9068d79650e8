/*
 * Shows a status dashboard for the device and keeps it current. The dashboard covers the device
 * id, version, network and Wi-Fi details, the next sync time, the active campaign count, counters
 * from notifier reports, and session text. onStateChanged stores reported values in static fields.
 * refreshFields reads those fields and ConfigSettings, then writes the results into TextViews that
 * bindViews receives in FIFO groups keyed by the FIELD_* constants. While the screen is visible,
 * refreshTask reposts itself on refreshHandler every second and redraws every group; onResume
 * starts this loop and onPause stops it. onCreate and onResume first require the home role and a
 * finished setup wizard, and otherwise hand off to the role request, home selector or wizard and
 * finish.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import app.campaign.ReportCategory;
import app.campaign.ReportDisplaysAround;
import app.campaign.ReportManagersAround;
import app.campaign.ReportSession;
import app.campaign.ReportTag;
import app.campaign.ReportType;

import registry.CampaignRegistry;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.common.Config;
import com.ralvinia.smartcircle.remoteds.data.CampaignMediaPreferences;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;

import app.discovery.ConfigDiscovery;
import app.discovery.ConfigSettings;

import events.Subscriber;
import events.Listener;
import events.Notifier;

import dispatch.EventDispatcher;

import util.DeviceIds;
import util.DeviceInfoUtils;

import base.BaseActivity;

import com.ralvinia.smartcircle.remoteds.activities.adapters.DeviceListAdapter;

import timber.log.Timber;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements Listener so notifier reports arrive in onStateChanged, and OnItemClickListener so a
 * click on any device row opens enrolment.
 */
public class MainActivity extends BaseActivity implements Listener, DeviceListAdapter.AdapterCallback, AdapterView.OnItemClickListener {

    //-----CONSTANTS---------------------------------------------------------------------------------
    private static final int FIELD_DEVICE_INFO = 0;
    /**
     * Each FIELD_* value names a group of two TextViews. bindViews stores the pair for a value,
     * and refreshFields redraws that group when given the value or when given any negative number.
     */
    private static final int FIELD_NETWORK_INFO = 1;
    private static final int FIELD_WIFI_INFO = 2;
    private static final int FIELD_NEXT_SYNC = 3;
    private static final int FIELD_TITLE = 4;
    private static final int FIELD_COUNTERS = 5;
    private static final int FIELD_FORCED_OVERRIDE = 6;
    private static final int FIELD_CHANNEL = 7;

    //-----STATIC VARIABLES--------------------------------------------------------------------------
    private static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final SimpleDateFormat secondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * onStateChanged sets these from ReportSession and ReportTag, and refreshFields reads them.
     * Because they are static, they outlive one activity instance, so a recreated screen shows the
     * last reported values on its first redraw.
     */
    private static String titleText = "";
    private static Integer titleCount = 0;
    private static String subtitleText = "";

    /**
     * Recomputed by countActiveCampaigns each time the FIELD_NEXT_SYNC group is redrawn.
     */
    private static Integer activeCampaignCount = 0;

    /**
     * onStateChanged sets these counters and refreshFields reads them. fileCount comes from
     * ReportDisplaysAround, errorCount from ReportManagersAround, pendingCount from ReportCategory
     * and retryCount from ReportType.
     */
    private static AtomicInteger fileCount = new AtomicInteger(0);
    private static AtomicInteger errorCount = new AtomicInteger(0);
    private static AtomicInteger pendingCount = new AtomicInteger(0);
    private static AtomicInteger retryCount = new AtomicInteger(0);

    /**
     * Created once per process in onCreate and shared by later instances. refreshTask runs and
     * reposts itself on this handler.
     */
    public static Handler refreshHandler = null;

    /**
     * Set true in onCreate and onResume, and false in onPause and onDestroy. refreshTask schedules
     * its next run only while this is true.
     */
    public static volatile boolean visible = false;
    /**
     * Fetched once in onCreate. Until then, formatIpAddress and getWifiSsid return empty strings.
     */
    private static volatile WifiManager wifiManager = null;

    /**
     * When set, the next refreshFields call rebinds the ListView to the adapter and then clears
     * the flag.
     */
    public static AtomicBoolean needsListRefresh = new AtomicBoolean(false);
    /**
     * Cleared by the first onCreate in the process, so the forced override in onCreate runs once
     * per process.
     */
    private static boolean firstRun = true;
    public static volatile int stateOne = 0;
    public static volatile int stateTwo = 0;

    /**
     * Counts registry entries that are neither expired, disabled nor deleted; a null map gives 0.
     * Example: three entries with one expired gives 2.
     */
    private static int countActiveCampaigns() {
        int result = 0;

        ConcurrentHashMap<String, CampaignMediaPreferences> mediaSet = CampaignRegistry.getInstance().getCampaignMedia(TheApp.getInstance());
        if (mediaSet != null) {
            for (Map.Entry<String, CampaignMediaPreferences> entry : mediaSet.entrySet()) {
                CampaignMediaPreferences cpref = entry.getValue();
                if (!cpref.isExpired() && !cpref.isDisabled() && !cpref.isDeleted()) {
                    result++;
                }
            }
        }

        return result;
    }

    //-----STATIC FUNCTIONS--------------------------------------------------------------------------
    public static void disableActivity() {
        // DONT_KILL_APP changes the component state without stopping the process. menuSetHome
        // disables this activity while the home selector opens and re-enables it 1000 ms later.
        PackageManager pm = TheApp.getInstance().getPackageManager();
        ComponentName cn = new ComponentName(TheApp.getInstance(), MainActivity.class);
        pm.setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * onCreate and onResume call this before asking for the home role, so that a component left
     * disabled by menuSetHome can resolve again.
     */
    public static void enableActivity() {
        PackageManager pm = TheApp.getInstance().getPackageManager();
        ComponentName cn = new ComponentName(TheApp.getInstance(), MainActivity.class);
        pm.setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * WifiInfo holds the address with the first octet in the lowest byte, so the bytes are emitted
     * from low to high. Example: 0x0101A8C0 becomes 192.168.1.1. The method returns an empty
     * string when there is no manager or no connection info.
     */
    private static String formatIpAddress() {
        String retValue = "";

        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            int addr = wifiManager.getConnectionInfo().getIpAddress();

            retValue = String.format("%d.%d.%d.%d",
                    (addr) & 0xff, (addr >> 8) & 0xff, (addr >> 16) & 0xff, (addr >> 24) & 0xff);
        }

        return retValue;
    }

    /**
     * Returns the SSID as WifiInfo reports it, which can include surrounding quotes, or an empty
     * string when the manager or the info is null.
     */
    private static String getWifiSsid() {
        String retValue = "";

        if (wifiManager != null) {
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (wInfo != null) {
                retValue = wInfo.getSSID();
            }
        }
        return retValue;
    }

    //-----PRIVATE VARIABLES-------------------------------------------------------------------------
    private TextView deviceIdView;
    /**
     * These views, like deviceIdView, start null and are assigned only in bindViews. refreshFields
     * skips any view that is still null.
     */
    private TextView versionView;
    private TextView macAddressView;
    private TextView hostNameView;
    private TextView wifiSsidView;
    private TextView ipAddressView;
    private TextView lastSyncView;
    private TextView campaignCountView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView fileCountView;
    private TextView errorCountView;
    private TextView pendingCountView;
    private TextView retryCountView;
    private TextView channelView;
    private TextView managedStateView;
    /**
     * A scratch buffer shared by all refreshFields steps and cleared with setLength(0) before each
     * value. onCreate creates it before the adapter, so it exists by the time bindViews triggers a
     * redraw.
     */
    private StringBuilder textBuilder;
    private RelativeLayout overlayLayout;

    /**
     * addSubscriber and removeSubscriber delegate to this dispatcher.
     */
    private EventDispatcher eventDispatcher = new EventDispatcher();
    /**
     * Built on the first menu button click. It is static so getPopupMenu and setPopupMenu share
     * it. onPause and onDestroy clear it, so the next click builds a new one tied to the current
     * activity.
     */
    private static PopupMenu popupMenu = null;
    /**
     * Kept so that toggling debug mode can update item 2 in both the options menu and the popup
     * menu.
     */
    private static Menu optionsMenu = null;
    private ListView listView;
    private DeviceListAdapter listAdapter;
    /**
     * Filled on the first FIELD_DEVICE_INFO redraw and reused afterwards. It stays empty, so the
     * lookup is retried, when the package info cannot be read.
     */
    private String versionCache = "";
    /**
     * Written in onCreate and on every refreshFields call from the configured rotation and
     * software-render lock.
     */
    private int rotationSetting = 0;
    private boolean orientationLocked = false;

    /**
     * Main-looper handler for the delayed enrolment check. onDestroy removes every callback on it,
     * so enrolment never opens after the activity is destroyed.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Redraws every group (field -1) once a second. Exceptions are logged so that one failed
     * redraw does not end the loop. Removing this task before reposting keeps at most one pending
     * copy on refreshHandler.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                refreshFromTask(MainActivity.this, -1);
            } catch (Exception e) {
                Timber.e(e);
            }

            if (visible) {
                refreshHandler.removeCallbacks(this);
                refreshHandler.postDelayed(this, 1000);
            }
        }
    };

    private FirebaseAnalytics analytics;

    //-----METHODS THAT EXECUTE IN UI THREAD---------------------------------------------------------

    private void bindListView() {
        // The instanceof test also rejects null, so a layout without lvDevices leaves listView
        // unset.
        final View v = findViewById(R.id.lvDevices);
        if (v != null && v instanceof ListView) {
            listView = (ListView) v;
            listView.setOnItemClickListener(this);
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * On API 26 and later, the service starts as a foreground service, which then has to call
     * startForeground; older versions use startService. Failures are only logged.
     */
    private void startSyncService() {
        try {
            TheApp.isStandalone();

            Intent serviceIntent = new Intent(this, RDSStateMachineService.class);
            serviceIntent.putExtra("inputExtra", "Sync in progress");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Opens enrolment only while ConfigSettings reports it is not ready. onCreate posts this call
     * with a 3000 ms delay.
     */
    private void openEnrolmentIfNeeded() {
        if (!ConfigSettings.getInstance().isReady())
        {
            Intent intent = new Intent(this, EnrolmentActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Returns true outright when the home check is disabled. On API 29 and later it asks
     * RoleManager for ROLE_HOME. Before that, it compares the package that the default HOME intent
     * resolves to against this app's package name, ignoring case.
     */
    public static boolean isHomeRoleHeld() {
        boolean roleHeld = false;

        if (DeviceIds.isHomeCheckDisabled(TheApp.getInstance())) {
            roleHeld = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) ContextCompat.getSystemService(TheApp.getInstance(), RoleManager.class);
            roleHeld = roleManager.isRoleHeld(RoleManager.ROLE_HOME);
        } else {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            final ResolveInfo resolveInfo = TheApp.getInstance().getPackageManager().resolveActivity(intent, 0);
            roleHeld = resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.ralvinia.smartcircle.remoteds");
        }

        return roleHeld;
    }

    /**
     * A negative field redraws all eight groups; any other value redraws only the matching group.
     * The pending list rebind and the orientation update at the end run on every call, whatever
     * the field.
     */
    private void refreshFields(int field) {
        if (needsListRefresh.get()) {
            bindListView();
            needsListRefresh.set(false);
        }

        if (field < 0 || field == FIELD_DEVICE_INFO) {
            if (deviceIdView != null) {
                textBuilder.setLength(0);

                // The displayed device id is getScid passed through formatDeviceId; a null or
                // empty result shows not_available.
                String devName = DeviceInfoUtils.formatDeviceId(ConfigSettings.getInstance().getScid());
                if (devName != null && !devName.isEmpty()) {
                    textBuilder.append(devName);
                } else {
                    textBuilder.append(getString(R.string.not_available));
                }

                deviceIdView.setText(textBuilder.toString());
            }

            if (versionView != null) {
                if (versionCache == null || versionCache.isEmpty())
                {
                    textBuilder.setLength(0);

                    PackageInfo pInfo = null;
                    try {
                        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        Timber.e(e);
                    }

                    if (pInfo != null) {
                        // Example: versionName 2.1 with versionCode 45 gives "2.1 (Build 45)".
                        textBuilder.append(pInfo.versionName).append(" (Build ").append(pInfo.versionCode).append(")");
                    }

                    versionCache = textBuilder.toString();
                }

                versionView.setText(versionCache);
            }
        }

        if (field < 0 || field == FIELD_NETWORK_INFO) {
            if (macAddressView != null) {
                textBuilder.setLength(0);

                String macA = ConfigSettings.getInstance().getScid();
                // The raw getScid value is shown unless it is null, empty or equal to the constant
                // compared here; those cases show not_available.
                if (macA != null && !macA.isEmpty() && !"000000000000".equals(macA)) {
                    textBuilder.append(macA);
                } else {
                    textBuilder.append(getString(R.string.not_available));
                }

                macAddressView.setText(textBuilder.toString());
            }

            if (hostNameView != null) {
                String hName = ConfigSettings.getInstance().getHostName(null);
                // Standalone mode always shows not_available, even when a host name is stored.
                if (TheApp.isStandalone() || hName == null || hName.isEmpty()) {
                    hostNameView.setText(getString(R.string.not_available));
                } else {
                    hostNameView.setText(hName);
                }
            }
        }

        if (field < 0 || field == FIELD_WIFI_INFO) {
            if (wifiSsidView != null) {
                textBuilder.setLength(0);

                String ssid = getWifiSsid();
                if (ssid != null && !ssid.isEmpty()) {
                    textBuilder.append(ssid);
                } else {
                    textBuilder.append(getString(R.string.not_available));
                }

                wifiSsidView.setText(textBuilder.toString());
            }

            if (ipAddressView != null) {
                textBuilder.setLength(0);

                String ipA = formatIpAddress();
                if (ipA != null && !ipA.isEmpty()) {
                    textBuilder.append(ipA);
                } else {
                    textBuilder.append("0.0.0.0");
                }

                ipAddressView.setText(textBuilder.toString());
            }
        }

        if (field < 0 || field == FIELD_NEXT_SYNC) {
            if (lastSyncView != null) {
                // The next sync is the last backend call plus 3 minutes in debug mode or 10
                // minutes otherwise. Example: a call at 12:00 outside debug mode shows 12:10. A
                // value of 0 or less shows the current time.
                long mills = ConfigSettings.getInstance().getTimeBackendCall();
                if (mills <= 0) {
                    textBuilder.setLength(0);
                    Date date = new Date();
                    textBuilder.append(minuteFormat.format(date));
                    lastSyncView.setText(textBuilder.toString());
                }
                else {
                    textBuilder.setLength(0);

                    mills = mills + (ConfigSettings.getInstance().isDebugMode() ? (3 * 60 * 1000) : (10 * 60 * 1000));
                    Date date = new Date(mills);
                    textBuilder.append(minuteFormat.format(date));
                    lastSyncView.setText(textBuilder.toString());
                }
            }

            if (campaignCountView != null)
            {
                activeCampaignCount = countActiveCampaigns();
                campaignCountView.setText(activeCampaignCount.toString());
            }
        }

        if (field < 0 || field == FIELD_TITLE) {
            if (titleView != null) {
                // A nonzero count is appended in parentheses, so "Lobby" with count 3 shows
                // "Lobby(3)". An empty title shows not_available whatever the count is.
                if (titleCount != 0) {
                    titleView.setText(titleText != null && !titleText.isEmpty() ? titleText.concat("(" + titleCount + ")") : getString(R.string.not_available));
                } else {
                    titleView.setText(titleText != null && !titleText.isEmpty() ? titleText : getString(R.string.not_available));
                }
            }

            if (subtitleView != null) {
                subtitleView.setText(subtitleText != null && !subtitleText.isEmpty() ? subtitleText : getString(R.string.not_available));
            }
        }

        if (field < 0 || field == FIELD_COUNTERS) {
            if (fileCountView != null) {
                textBuilder.setLength(0);
                textBuilder.append(fileCount.get());
                fileCountView.setText(textBuilder.toString());
            }

            if (errorCountView != null) {
                textBuilder.setLength(0);
                textBuilder.append(errorCount.get());
                errorCountView.setText(textBuilder.toString());
            }
        }

        // This group shows pendingCount and retryCount, not the forced-override flag itself.
        if (field < 0 || field == FIELD_FORCED_OVERRIDE) {
            if (pendingCountView != null) {
                textBuilder.setLength(0);
                textBuilder.append(pendingCount.get());
                pendingCountView.setText(textBuilder.toString());
            }

            if (retryCountView != null) {
                textBuilder.setLength(0);
                textBuilder.append(retryCount.get());
                retryCountView.setText(textBuilder.toString());
            }
        }

        if (field < 0 || field == FIELD_CHANNEL) {
            if (channelView != null) {
                // Concatenating with an empty string turns the config version, whatever its type,
                // into text.
                channelView.setText(ConfigSettings.getInstance().getConfigVer() + "");
            }

            if (managedStateView != null)
                managedStateView.setText(ConfigSettings.getInstance().isDebugMode() ? "managed (debug)" : "managed");
        }

        boolean lock = ConfigSettings.getInstance().isSoftwareRender();
        int rotation = ConfigSettings.getInstance().getScreenRotation();
        // Landscape is the default orientation for rotation 0 and for any value not handled by the
        // switch below, such as 90.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        // only rotation 0 uses the lock setting; any other rotation is always locked
        if (rotation != 0) {
            lock = true;
        }

        rotationSetting = rotation;
        orientationLocked = lock;

        // 180 maps to reverse portrait and 270 to reverse landscape.
        switch(rotation) {
            case 180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case 270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }

        // Because any nonzero rotation forces lock, setRequestedOrientation is reapplied on every
        // redraw in that case. Only an unlocked rotation 0 skips the call once the activity is
        // already landscape.
        if (lock || getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    /**
     * Static entry point that refreshTask uses to redraw the given activity.
     */
    static void refreshFromTask(MainActivity activity, int field) {
        activity.refreshFields(field);
    }

    static PopupMenu getPopupMenu() {
        return popupMenu;
    }

    static void setPopupMenu(PopupMenu menu) {
        popupMenu = menu;
    }

    /**
     * Delegates to eventDispatcher.
     */
    @Override
    public void addSubscriber(Subscriber subscriber) {
        eventDispatcher.addSubscriber(subscriber);
    }

    //-----PUBLIC METHODS FOR UI THREAD--------------------------------------------------------------
    @Override
    public void bindViews(int type, TextView primary, TextView secondary) {
        // Keeps only the first pair of views offered for each group, so later calls with other
        // views for the same type change nothing but still trigger a redraw of that group. An
        // unknown type returns without any redraw. Example: type 2 stores the SSID and IP views,
        // then redraws only the Wi-Fi group.
        switch (type) {
            case MainActivity.FIELD_DEVICE_INFO:
                if (deviceIdView == null) {
                    deviceIdView = primary;
                }
                if (versionView == null) {
                    versionView = secondary;
                }
                break;

            case MainActivity.FIELD_NETWORK_INFO:
                if (macAddressView == null) {
                    macAddressView = primary;
                }
                if (hostNameView == null) {
                    hostNameView = secondary;
                }
                break;

            case MainActivity.FIELD_WIFI_INFO:
                if (wifiSsidView == null) {
                    wifiSsidView = primary;
                }
                if (ipAddressView == null) {
                    ipAddressView = secondary;
                }
                break;

            case MainActivity.FIELD_NEXT_SYNC:
                if (lastSyncView == null) {
                    lastSyncView = primary;
                }
                if (campaignCountView == null) {
                    campaignCountView = secondary;
                }
                break;

            case MainActivity.FIELD_TITLE:
                if (titleView == null) {
                    titleView = primary;
                }
                if (subtitleView == null) {
                    subtitleView = secondary;
                }
                break;

            case MainActivity.FIELD_COUNTERS:
                if (fileCountView == null) {
                    fileCountView = primary;
                }
                if (errorCountView == null) {
                    errorCountView = secondary;
                }
                break;

            case MainActivity.FIELD_FORCED_OVERRIDE:
                if (pendingCountView == null) {
                    pendingCountView = primary;
                }
                if (retryCountView == null) {
                    retryCountView = secondary;
                }
                break;

            case MainActivity.FIELD_CHANNEL:
                if (channelView == null) {
                    channelView = primary;
                }
                if (managedStateView == null) {
                    managedStateView = secondary;
                }
                break;

            default:
                return;
        }

        refreshFields(type);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless the home check is disabled, so the back key does not leave this
        // screen while it acts as home.
        if(DeviceIds.isHomeCheckDisabled(this)) {
            super.onBackPressed();
        }
    }

    //-----SYSTEM OVERRIDE CALLBACKS-----------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Timber.d("MainActivity.onCreate");
        analytics = FirebaseAnalytics.getInstance(this);


        // Set before the checks below, so the flag is already true if onCreate finishes early.
        visible = true;

        try {

            View view = findViewById(R.id.mediaRelative);
            initMainView(view);
            initWindow(true);

            // Without the home role, the activity re-enables itself, launches the role request
            // (request code 1002) on API 29 and later or the home selector on older versions, and
            // finishes without building the screen.
            if (!isHomeRoleHeld()) {
                enableActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    RoleManager roleManager = (RoleManager) ContextCompat.getSystemService(this, RoleManager.class);
                    Intent requestRoleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
                    startActivityForResult(requestRoleIntent, 1002);
                } else {
                    final Context ctx = getApplicationContext();
                    DeviceIds.showHomeSelector(ctx);
                }
                finish();
                return;
            } else if (!SetupWizActivity.canProceed(this, true)) {
                Intent wizIntent = new Intent(this, SetupWizActivity.class);
                wizIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(wizIntent);
                finish();
                return;
            }

            // open enrolment after a delay if the device is not ready yet
            MainActivity thisActivity = this;
            // Posted on mainHandler so that onDestroy can cancel it before it runs.
            mainHandler.postDelayed(() -> thisActivity.openEnrolmentIfNeeded(), 3000);

            // Created only once per process. It attaches to the looper of the calling thread,
            // which is the main thread for onCreate.
            if (refreshHandler == null) {
                refreshHandler = new Handler();
            }

            // The media player's UI refresh is also started here, but only once, when its handler
            // does not exist yet.
            if (MediaPlayerActivity.handler == null) {
                MediaPlayerActivity.handler = new Handler();
                MediaPlayerActivity.handler.postDelayed(MediaPlayerActivity.uiRefreshTask, 1000);
            }

            // The activity, ConfigSettings and the media player's campaign listener are all
            // registered with the app notifier. onDestroy removes only this activity.
            TheApp.getNotifier().addListener(this);
            TheApp.getNotifier().addListener(ConfigSettings.getInstance());

            // Discovery is obtained only outside standalone mode; the returned instance is not
            // kept here.
            if (!TheApp.isStandalone()) {
                ConfigDiscovery.getInstance();
            }

            TheApp.getNotifier().addListener(MediaPlayerActivity.campaignListener);

            try {
                // A management mode of NONE is switched to MANAGED_MAN before the service starts.
                // Every other mode starts the service unchanged.
                if (Config.NONE.equals(ConfigSettings.getInstance().getManagementMode())) {
                    ConfigSettings.getInstance().setManagementMode(Config.MANAGED_MAN);
                    startSyncService();
                } else {
                    startSyncService();
                }
            }
            catch (Exception e) {
                Timber.e(e);
            }

            // The Wi-Fi manager is fetched only once per process.
            if (wifiManager == null) {
                wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            }

            View v = findViewById(R.id.tvTitle);
            if (v != null && v instanceof TextView) {
                final Typeface font = Typeface.createFromAsset(TheApp.getInstance().getAssets(), "fonts/Roboto-Regular.ttf");
                ((TextView) v).setTypeface(font);
            }

            v = findViewById(R.id.btnMenu);
            if (v != null && v instanceof LinearLayout) {
                // Building the popup on the first click means it is inflated, restyled and wired
                // only once until onPause or onDestroy clears it.
                LinearLayout btn = (LinearLayout) v;
                ((LinearLayout) v).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getPopupMenu() == null) {
                            setPopupMenu(new PopupMenu(MainActivity.this, btn));
                            getPopupMenu().getMenuInflater().inflate(R.menu.menu_main, getPopupMenu().getMenu());
                            if (ConfigSettings.getInstance().isDebugMode()) {
                                // Item index 2 is treated as the debug entry, which is the same
                                // index that onOptionsItemSelected updates.
                                getPopupMenu().getMenu().getItem(2).setTitle(R.string.menu_dbg_screen_enabled);
                            }

                            for (int i = 0; i < getPopupMenu().getMenu().size(); i++) {
                                MenuItem menuItem = getPopupMenu().getMenu().getItem(i);
                                // Each title is scaled to 1.5 times the normal size through a
                                // RelativeSizeSpan covering the whole text.
                                SpannableString spanString = new SpannableString(menuItem.getTitle().toString());
                                int end = spanString.length();
                                spanString.setSpan(new RelativeSizeSpan(1.5f), 0,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                menuItem.setTitle(spanString);
                            }
                            getPopupMenu().setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Routes popup clicks to onOptionsItemSelected, so the popup
                                    // and the options menu share one handler.
                                    return onOptionsItemSelected(item);
                                }
                            });
                        }

                        getPopupMenu().show();
                    }
                });

                View playBtn = findViewById(R.id.imgPlay);
                if (playBtn != null && playBtn instanceof LinearLayout) {
                    ((LinearLayout)playBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Timber.d("Title play button pressed.");
                            // Pressing play asks the state machine service to force an override.
                            RDSStateMachineService.setForcedOverride(true);
                        }
                    });
                }

                LinearLayout enrolBtn = findViewById(R.id.btnEnrol);
                if (enrolBtn != null) {
                    enrolBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, EnrolmentActivity.class);
                            MainActivity.this.startActivity(intent);
                        }
                    });
                }

                // The text buffer and the adapter are only created when the menu button exists in
                // the layout.
                textBuilder = new StringBuilder(512);
                listAdapter = new DeviceListAdapter(this, this);
                bindListView();
            }

            if (firstRun) {
                firstRun = false;
                // Only the first onCreate in the process forces an override; later recreations
                // skip it.
                RDSStateMachineService.setForcedOverride(true);
            }

            overlayLayout = (RelativeLayout) findViewById(R.id.overlayLayout);

            // Uses the same rule as refreshFields: any nonzero rotation locks. The rule is only
            // recorded here; the orientation itself is applied at the first redraw.
            boolean lock = ConfigSettings.getInstance().isSoftwareRender();
            int rotation = ConfigSettings.getInstance().getScreenRotation();

            if (rotation != 0) {
                lock = true;
            }

            //load the rotation settings
            rotationSetting = rotation;
            orientationLocked = lock;
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Every row opens enrolment, whatever its position. Failures are swallowed.
            Intent intent = new Intent(this, EnrolmentActivity.class);
            startActivity(intent);
        }
        catch (Exception e) {
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the menu only when it is empty, so repeated calls do not duplicate its items.
        if (menu.size() == 0) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }

        optionsMenu = menu;

        // Shows the enabled label on item 2 when debug mode is already on.
        if (ConfigSettings.getInstance().isDebugMode()) {
            optionsMenu.getItem(2).setTitle(R.string.menu_dbg_screen_enabled);
        }

        for (int i = 0; i < optionsMenu.size(); i++) {
            MenuItem menuItem =optionsMenu.getItem(i);
            SpannableString spanString = new SpannableString(menuItem.getTitle().toString());
            int end = spanString.length();
            spanString.setSpan(new RelativeSizeSpan(1.5f), 0,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuItem.setTitle(spanString);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        Timber.d("MainActivity.onDestroy()");
        // Clears shared state so a destroyed instance leaves no popup or running flag behind, and
        // removes the delayed enrolment task.
        popupMenu = null;
        visible = false;
        mainHandler.removeCallbacksAndMessages(null);
        TheApp.getNotifier().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retValue = false;

        switch (item.getItemId()) {
            case R.id.menuEnrol:
                retValue = true;
                Intent intent = new Intent(this, EnrolmentActivity.class);
                startActivity(intent);
                break;

            case R.id.menuSupport:
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://support.vendor.example/knowledge"));
                // Opens the support page in the browser as a separate task.
                startActivity(i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                retValue = true;
                break;

            case R.id.menuDbg:
                // Toggling debug mode also changes the next sync interval (3 versus 10 minutes)
                // and the managed label at the next redraw.
                if (ConfigSettings.getInstance().isDebugMode()) {
                    ConfigSettings.getInstance().setDebugMode(false);
                    item.setTitle(R.string.menu_dbg_screen);
                } else {
                    ConfigSettings.getInstance().setDebugMode(true);
                    item.setTitle(R.string.menu_dbg_screen_enabled);
                }
                // Copies the new title to item 2 of whichever menu did not raise this click, so
                // both menus stay in step.
                if (popupMenu != null && popupMenu.getMenu().getItem(2) != item) {
                    popupMenu.getMenu().getItem(2).setTitle(item.getTitle());
                }
                if (optionsMenu != null && optionsMenu.getItem(2) != item) {
                    optionsMenu.getItem(2).setTitle(item.getTitle());
                }
                retValue = true;
                break;

            case R.id.menuEditWifi:
                Intent j = new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(j);
                retValue = true;
                break;

            case R.id.menuSetHome:
                // While this activity holds the home role, it is disabled so that it cannot
                // resolve as a home activity while the selector opens. It is enabled again 1000 ms
                // later. Without the role, only the selector is shown.
                if (isHomeRoleHeld()) {
                    disableActivity();
                    DeviceIds.showHomeSelector(TheApp.getInstance());

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enableActivity();
                        }
                    }, 1000);
                } else {
                    DeviceIds.showHomeSelector(TheApp.getInstance());
                }

                retValue = true;
                break;

            default:
                // Unknown items go to the default handling, and its result is returned directly.
                return super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("MainActivity.onPause()");
        // Stops the redraw loop and marks the app as not in the foreground. The try block covers
        // refreshHandler still being null when onCreate returned before creating it.
        visible = false;
        popupMenu = null;
        TheApp.getInstance().setForegroundState(0);
        try {
            refreshHandler.removeCallbacks(refreshTask);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("MainActivity.onResume()");
        visible = true;

        try {
            // Repeats the home role check on each resume. Failing it finishes the activity before
            // the redraw loop starts.
            if (!isHomeRoleHeld()) {
                enableActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    RoleManager roleManager = (RoleManager) ContextCompat.getSystemService(this, RoleManager.class);
                    Intent requestRoleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
                    startActivityForResult(requestRoleIntent, 1002);
                } else {
                    final Context ctx = getApplicationContext();
                    DeviceIds.showHomeSelector(ctx);
                }
                finish();
                return;
            }
            TheApp.getInstance().setForegroundState(1);
            // Starts the once-a-second redraw loop, with the first redraw one second after resume.
            refreshHandler.postDelayed(refreshTask, 1000);
        } catch (Exception e) {
            Timber.e(e);
        }

        // Runs even when the block above threw, and finishes the activity into the wizard when
        // setup is incomplete.
        if (!SetupWizActivity.canProceed(this, true)) {
            Log.e("DisplayClient", "setup wiz not complete");
            Intent wizIntent = new Intent(this, SetupWizActivity.class);

            wizIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(wizIntent);

            finish();
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStateChanged(Notifier notifier, Object object) {
        try {
            if (object instanceof ReportDisplaysAround) {
                fileCount.set(((ReportDisplaysAround)object).getCount());
            } else if (object instanceof ReportManagersAround) {
                errorCount.set(((ReportManagersAround)object).getCount());
            } else if (object instanceof ReportCategory) {
                pendingCount.set(((ReportCategory)object).getCount());
            } else if (object instanceof ReportType) {
                retryCount.set(((ReportType)object).getCount());
            } else if (object instanceof ReportSession) {
                titleText = ((ReportSession)object).getSessionName();
                titleCount = ((ReportSession)object).getSessionCount();
            } else if (object instanceof ReportTag) {
                subtitleText = ((ReportTag)object).getTag();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void removeSubscriber(Subscriber subscriber) {
        // Delegates to eventDispatcher.
        eventDispatcher.removeSubscriber(subscriber);
    }
}
