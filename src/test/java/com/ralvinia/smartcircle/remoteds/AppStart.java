package com.ralvinia.smartcircle.remoteds;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: boots the app in Robolectric as a device would (the Application from the
 * manifest, the launcher activity from its intent filter, then what they start) and prints what the
 * screen shows every 5 seconds, for -Dstart.seconds (default 20) seconds, with the launcher's dashboard
 * when another screen is in front of it. The device is a landscape screen on Wi-Fi whose owner gave the
 * app the HOME role, overlay and usage access.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestDevice device = new TestDevice().owned().id("a1b2c3d4e5f60718").onWifi("StoreNet", "192.168.1.23");
        System.out.println("Application: " + device.app.getClass().getName());
        Activity main = device.launch();
        long seconds = Long.getLong("start.seconds", 20);
        for (long s = 5; s <= seconds; s += 5) {
            device.run(5000);
            Activity screen = device.current();
            System.out.println("--- screen after " + s + " s: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
            if (screen != null) System.out.print(TestDevice.screenText(screen));
            if (screen != main && !main.isDestroyed()) {
                System.out.println("--- beneath it: " + main.getClass().getSimpleName());
                System.out.print(TestDevice.screenText(main));
            }
        }
    }
}
