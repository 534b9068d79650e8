package com.ralvinia.smartcircle.remoteds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.discovery.ConfigSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the device's activity and service managers under Robolectric, which only records what the app
 * starts: activities and services the app starts are created and run, as a device would, while the main
 * looper's clock moves along with real time (the app's own threads run in real time).
 */
public final class TestDevice {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private ActivityController<? extends Activity> top;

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
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (covered != null) covered.stop();
            activities.add(controller);
            top = controller;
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

    /**
     * Restarts the app's settings as a new process would: the ConfigSettings singleton, which outlives a
     * test in the same JVM, makes way on the app's hub for a new one read from the stored prefs.
     */
    public static ConfigSettings restartSettings() throws ReflectiveOperationException {
        Field instance = ConfigSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        TheApp.getNotifier().removeListener((ConfigSettings) instance.get(null));
        instance.set(null, null);
        TheApp.getNotifier().addListener(ConfigSettings.getInstance());
        return ConfigSettings.getInstance();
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
