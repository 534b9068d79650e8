package com.ralvinia.smartcircle.remoteds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.campaign.ReportLocationId;
import app.campaign.ReportLocationKey;
import app.campaign.ReportLocationName;
import app.campaign.ReportRemoteDsId;
import app.discovery.ConfigSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the device's activity and service managers under Robolectric, which only records what the app
 * starts: activities and services the app starts are created and run, as a device would, while the main
 * looper's clock moves along with real time (the app's own threads run in real time). Activities that
 * finish are closed (paused, stopped, destroyed) as the device runs.
 */
public final class TestDevice {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private ActivityController<? extends Activity> top;

    /**
     * Grants what a device owner gives the app: the HOME role, drawing over other apps and usage
     * access (the launcher's gates check these).
     */
    public TestDevice owned() {
        ((ShadowRoleManager) Shadow.extract(app.getSystemService(RoleManager.class))).addHeldRole(RoleManager.ROLE_HOME);
        ShadowSettings.setCanDrawOverlays(true);
        ((ShadowAppOpsManager) Shadow.extract(app.getSystemService(AppOpsManager.class)))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        return this;
    }

    /** Gives the device its ANDROID_ID, from which the app makes its SCID. */
    public TestDevice id(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return this;
    }

    /** Connects the device to the Wi-Fi network of the given name, with the given address. */
    public TestDevice onWifi(String ssid, String address) throws UnknownHostException {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        return this;
    }

    /**
     * Assigns this device to a location's slot as enrolment, the sync and the LAN commands do: name, key,
     * location id and slot id through the event hub.
     */
    public static void assign(String name, String key, int locationId, int slotId) {
        TheApp.getNotifier().dispatch(ReportLocationName.getInstance().setLocationName(name));
        TheApp.getNotifier().dispatch(ReportLocationKey.getInstance().setLocationKey(key));
        TheApp.getNotifier().dispatch(ReportLocationId.getInstance().setLocationId(locationId));
        TheApp.getNotifier().dispatch(ReportRemoteDsId.getInstance().setRemoteDsId(slotId));
    }

    /**
     * Drops the settings held in memory, as a restart of the app's process does: a new ConfigSettings
     * reads what the prefs keep and joins the event hub in its place.
     */
    public static ConfigSettings restartSettings() {
        try {
            Field instance = ConfigSettings.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Constructor<ConfigSettings> constructor = ConfigSettings.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            // made before it replaces the old one, so the app's threads never see none and make another
            ConfigSettings settings = constructor.newInstance();
            TheApp.getNotifier().removeListener((ConfigSettings) instance.get(null));
            instance.set(null, settings);
            TheApp.getNotifier().addListener(settings);
            return settings;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the launcher activity named by the manifest's MAIN/LAUNCHER filter. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Opens an activity from an explicit intent and brings it to the resumed state; the activity it
     * covers is paused and stopped, as on a device.
     */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> covered = top == null || top.get().isDestroyed() ? null : top;
            if (covered != null) covered.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            if (controller.get().isFinishing()) {
                // finished in onCreate: the device destroys it without showing it
                controller.destroy();
                if (covered != null) covered.resume();
            } else {
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
                if (covered != null) covered.stop();
                activities.add(controller);
                top = controller;
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the device for the given time, starting what the app asks for on the way. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            startRequested();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        startRequested();
    }

    /** Closes every activity still open (paused, stopped and destroyed), as leaving the app does. */
    public void close() {
        for (ActivityController<? extends Activity> controller : activities) controller.close();
    }

    /** The running instance of a service the app started, or null. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(cls));
    }

    /** The activity started last that is not finishing, or null. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** The texts that the activity shows, one per line, in view order. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private void startRequested() {
        // a finished activity is closed: paused, stopped and destroyed
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service s = services.get(cls);
                if (s == null) {
                    s = Robolectric.buildService(cls, intent).create().get();
                    services.put(cls, s);
                }
                s.onStartCommand(intent, 0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                start(intent);
            }
        }
    }
}
