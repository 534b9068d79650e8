/*
 * Robolectric tests of the setup wizard, in two parts. The first drives the wizard's usage-access
 * and overlay sections through their Grant and Skip buttons and checks the settings intents
 * started, the stored skip values and the hand-off to MainActivity. The second checks the static
 * canProceed rule against combinations of overlay permission, usage-access mode and stored skip
 * values. Permission state comes from the shadowed AppOpsManager and ShadowSettings, and
 * ConfigSettings holds what the skips record.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TestDevice;

import app.discovery.ConfigSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SetupWizActivityTest {

    @Test
    public void wizardAsksForTheMissingAccessThenGoesOnToTheLauncher() {
        // Both permissions start denied, so the launch has to stop at the wizard rather than go on
        // to MainActivity.
        TestDevice device = new TestDevice().owned();
        ShadowSettings.setCanDrawOverlays(false);
        usageAccess(device, AppOpsManager.MODE_IGNORED);
        device.launch();
        // Running the device gives the launch time to settle before current() is read.
        device.run(100);
        Activity wizard = device.current();
        assertTrue(wizard instanceof SetupWizActivity);
        View usage = wizard.findViewById(R.id.linearLayoutSetupUsageStats);
        View overlay = wizard.findViewById(R.id.linearLayoutSetupOverlayAccess);

        // getNextStartedActivity removes the intent from the shadow's queue, so the later checks
        // see only intents started after this one.
        button(usage, "Grant").performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(device.app).getNextStartedActivity().getAction());
        button(usage, "Skip").performClick();
        // Skip on the usage section asks for confirmation in a dialog. The looper is idled after
        // the positive button so the posted work runs before the stored flag and the hidden
        // section are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConfigSettings.getUsageStatsOnce());
        assertEquals(View.GONE, usage.getVisibility());
        assertFalse(wizard.isFinishing());

        // Grant on the overlay section targets this package through a "package:" URI and counts
        // one request in the overlay count.
        button(overlay, "Grant").performClick();
        Intent request = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals(Uri.parse("package:" + device.app.getPackageName()), request.getData());
        assertEquals(1, ConfigSettings.getOverlayCount().intValue());
        // Overlay permission is granted before the skip so that both requirements hold; the skip
        // then finishes the wizard. peekNextStartedActivity leaves the MainActivity intent queued.
        ShadowSettings.setCanDrawOverlays(true);
        button(overlay, "Skip").performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(device.app).peekNextStartedActivity().getComponent().getClassName());
        device.run(100);
        assertTrue(MainActivity.visible);
    }

    @Test
    public void canProceedNeedsOverlayAndUsageAccessOrTheirSkips() {
        TestDevice device = new TestDevice();
        usageAccess(device, AppOpsManager.MODE_IGNORED);
        // Worked cases follow. Overlay granted alone fails. Overlay plus allowed usage passes. A
        // stored usage skip stands in for usage access. With overlay denied, an overlay count of 1
        // fails while 2 passes.
        assertFalse(SetupWizActivity.canProceed(device.app, true));
        ShadowSettings.setCanDrawOverlays(true);
        assertFalse(SetupWizActivity.canProceed(device.app, true));
        usageAccess(device, AppOpsManager.MODE_ALLOWED);
        assertTrue(SetupWizActivity.canProceed(device.app, true));
        usageAccess(device, AppOpsManager.MODE_IGNORED);
        ConfigSettings.setUsageStatsOnce(true);
        assertTrue(SetupWizActivity.canProceed(device.app, true));
        ShadowSettings.setCanDrawOverlays(false);
        ConfigSettings.setOverlayCount(1);
        assertFalse(SetupWizActivity.canProceed(device.app, true));
        ConfigSettings.setOverlayCount(2);
        assertTrue(SetupWizActivity.canProceed(device.app, true));
    }

    /**
     * Sets the shadowed usage-stats app-op mode for this process's uid and package. These tests
     * use MODE_IGNORED for "no access" and MODE_ALLOWED for access.
     */
    private static void usageAccess(TestDevice device, int mode) {
        shadowOf(device.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), device.app.getPackageName(), mode);
    }

    /**
     * Depth-first search for the first Button whose text equals the label exactly. It returns null
     * when there is none, so a wrong label surfaces as a NullPointerException at performClick.
     */
    private static Button button(View section, String text) {
        if (section instanceof Button && ((Button) section).getText().toString().equals(text)) return (Button) section;
        if (section instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) section).getChildCount(); i++) {
                Button b = button(((ViewGroup) section).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
