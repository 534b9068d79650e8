package com.ralvinia.smartcircle.remoteds;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: boots the app in Robolectric as a device would (the Application from the
 * manifest, the launcher activity from its intent filter, then what they start) and prints what the
 * screen shows every 5 seconds, for -Dstart.seconds (default 20) seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        TestDevice device = new TestDevice();
        System.out.println("Application: " + device.app.getClass().getName());
        device.launch();
        long seconds = Long.getLong("start.seconds", 20);
        for (long s = 5; s <= seconds; s += 5) {
            device.run(5000);
            Activity screen = device.current();
            System.out.println("--- screen after " + s + " s: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
            if (screen != null) System.out.print(TestDevice.screenText(screen));
        }
    }
}
