/*
 * Drives the enrolment screen end to end against the backend. Each test opens the launcher, taps
 * Enrol and starts the screen through TestDevice. It then types a code and runs the device until
 * the progress dialog closes, before checking the slot spinner, the dialogs and ConfigSettings.
 * freshDevice rebuilds ConfigSettings from the prefs, grants the owner rights, sets the build's
 * maker and model, and records every payload dispatched on the event hub.
 * TestDevice.restartSettings between steps checks that an assignment is read back from the prefs
 * as well as held in memory.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.campaign.ReportEnabled;
import app.discovery.ConfigSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class EnrolmentActivityTest {

    /**
     * The SCID matches the ANDROID_ID that openEnrolment(2) sets: a1b2c3d4e5f60712 holds
     * C3D4E5F60712 in upper case.
     */
    private static final String ASSIGNED = "Your device Acme, Phone X (SCID: C3D4E5F60712) has been successfully assigned"
            + " to location: Test Store (STORE-001), Wall screen (RDS-301).";

    private TestDevice device;
    private MainActivity launcher;
    /**
     * Copy-on-write, so the subscriber can add payloads from any thread while the test thread
     * calls contains.
     */
    private final List<Object> posted = new CopyOnWriteArrayList<>();

    @Before
    public void freshDevice() {
        // A new ConfigSettings is built from the prefs, so values held in memory from an earlier
        // test don't carry over.
        TestDevice.restartSettings();
        device = new TestDevice().owned();
        // These values reach the SKU choice, the slot labels and the dialogs, as "Acme, Phone X"
        // or "Acme Phone X".
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone X");
        // Every dispatched payload is recorded, so the tests can check that a report such as
        // ReportEnabled was sent, and not only its final state.
        TheApp.getNotifier().addSubscriber((source, payload) -> posted.add(payload));
    }

    @Test
    public void lookupFillsTheSlotsFromTheBackend() {
        // The lookup panel is clicked before any code is typed, then with a code the backend
        // rejects; each case must show its own dialog.
        EnrolmentActivity screen = openEnrolment(1);
        screen.findViewById(R.id.fourthPanel).performClick();
        waitForDialog("You must enter enrollment code.");
        lookUp(screen, "NOPE");
        waitForDialog("Your enrollment code has not been accepted. Please verify all digits.");

        // The spinner holds two slots for TEST1, and slot RDS-301 is listed as empty.
        Spinner slots = lookUp(screen, "TEST1");
        assertEquals(2, slots.getAdapter().getCount());
        assertEquals("Wall screen (RDS-301) - empty", slots.getAdapter().getItem(1));
        // the SKU whose brand and model are this device's is chosen
        assertEquals("SKU-1 - Acme Phone X", ((Spinner) screen.findViewById(R.id.thirdSpinner)).getSelectedItem());
        assertEquals("STORE-001 (LK-TEST-0001)\nTest Store, 1 Test Street, Testville",
                ((TextView) screen.findViewById(R.id.thirdLabel)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ninthPanel).getVisibility());
        // the location has campaigns: one can be chosen
        assertEquals(View.VISIBLE, screen.findViewById(R.id.firstSpinner).getVisibility());
        // A lookup is expected to turn on the state machine's static override and to dispatch
        // ReportEnabled with enabled set to false.
        assertTrue(RDSStateMachineService.overrideActive);
        assertTrue(posted.contains(ReportEnabled.getInstance()));
        assertFalse(ReportEnabled.getInstance().isEnabled());
    }

    @Test
    public void assignedSlotIsKeptAcrossRestartsAndEnrollingAgain() {
        // The second test uses ANDROID_ID a1b2c3d4e5f60712, which the ASSIGNED message's SCID must
        // match.
        EnrolmentActivity screen = openEnrolment(2);
        lookUp(screen, "TEST1").setSelection(1);
        screen.findViewById(R.id.firstPanel).performClick();
        AlertDialog done = waitForDialog(ASSIGNED);
        assertAssigned("Test Store", "LK-TEST-0001", 1, 301);
        // pressed again with the layout loaded before the backend took this one
        screen.findViewById(R.id.firstPanel).performClick();
        waitForDialog("Planogram data has been changed recently. Please restart the process.");
        // Pressing OK on the success dialog needs the main looper to run before the screen is
        // finishing and the launcher's intent is recorded.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // the launcher, which is open already, comes to the front
        assertEquals(MainActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
        // The assignment must now come from the prefs, since the settings in memory are replaced.
        TestDevice.restartSettings();
        assertAssigned("Test Store", "LK-TEST-0001", 1, 301);

        // enrolled again to the same slot, which now shows this device
        launcher.findViewById(R.id.btnEnrol).performClick();
        // The intent is taken from the shadow and started by hand, because no run has passed it to
        // TestDevice yet.
        screen = (EnrolmentActivity) device.start(shadowOf(device.app).getNextStartedActivity());
        Spinner slots = lookUp(screen, "TEST1");
        // The backend kept the earlier assignment, so the slot now lists this device's maker and
        // model in place of "empty".
        assertEquals("Wall screen (RDS-301) - Acme, Phone X", slots.getAdapter().getItem(1));
        slots.setSelection(1);
        screen.findViewById(R.id.firstPanel).performClick();
        waitForDialog(ASSIGNED);
        TestDevice.restartSettings();
        assertAssigned("Test Store", "LK-TEST-0001", 1, 301);
    }

    @Test
    public void sameSlotAssignedAfterAResetIsStillStoredAfterARestart() {
        // In the first round the settings are not yet ready and are only assigned; in the second
        // they are reset first and assigned the same values, and the restart then checks that the
        // reset didn't leave them unstored.
        for (int round = 0; round < 2; round++) {
            // what a successful enrolment does with an assigned device: reset, then the slot's values
            if (ConfigSettings.getInstance().isReady()) ConfigSettings.getInstance().reset();
            TestDevice.assign("Test Store", "LK-TEST-0001", 1, 300);
        }
        TestDevice.restartSettings();
        assertAssigned("Test Store", "LK-TEST-0001", 1, 300);
    }

    @Test
    public void slotOfAnotherDeviceIsTakenOnlyAfterTheWarning() {
        // TEST2's only slot is held by another device, so taking it must first show the overwrite
        // warning.
        EnrolmentActivity screen = openEnrolment(3);
        Spinner slots = lookUp(screen, "TEST2");
        assertEquals("Counter screen (RDS-310) - Acme, Tab 8", slots.getAdapter().getItem(0));
        String warning = "Device Acme, Tab 8 (SCID: 0A1B2C3D4E77) is already assigned to this position."
                + " Are you sure you want to overwrite it?";
        screen.findViewById(R.id.firstPanel).performClick();
        // Declining the warning must leave the device unassigned, even after 500 ms of running.
        waitForDialog(warning).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.run(500);
        assertFalse(ConfigSettings.getInstance().isReady());
        screen.findViewById(R.id.firstPanel).performClick();
        // Accepting the warning assigns the slot; the SCID in the message ends in 13, from
        // openEnrolment(3).
        waitForDialog(warning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialog("Your device Acme, Phone X (SCID: C3D4E5F60713) has been successfully assigned to location:"
                + " Second Store (STORE-002), Counter screen (RDS-310).");
        assertAssigned("Second Store", "LK-TEST-0002", 2, 310);
    }

    @Test
    public void controls() {
        // Checks the screen's other panels: key recovery opens a page through ACTION_VIEW after a
        // warning, the fifth panel enables the campaign, the sixth opens a menu, and the second
        // finishes the screen.
        EnrolmentActivity screen = openEnrolment(4);
        screen.findViewById(R.id.thirdPanel).performClick();
        waitForDialog("You are now exiting the app and being redirected to an external webpage.")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://accounts.provider.example/portal/key-recovery.php"), page.getData());

        screen.findViewById(R.id.fifthPanel).performClick();
        assertTrue(posted.contains(ReportEnabled.getInstance()));
        assertTrue(ReportEnabled.getInstance().isEnabled());

        screen.findViewById(R.id.sixthPanel).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        menu.performIdentifierAction(R.id.option_menu_item_ids, 0);
        // The ids item shows SCID, ANDROID_ID and app version; the ANDROID_ID is the one
        // openEnrolment(4) set.
        waitForDialog("SCID: C3D4E5F60714\nANDROID_ID: a1b2c3d4e5f60714\nVersion: 1.0.1");
        menu.performIdentifierAction(R.id.option_menu_item_logging, 0);
        assertTrue(ConfigSettings.getInstance().isDebugMode());
        // Turning logging on also retitles the menu item at index 2.
        assertEquals("Logging: on", menu.getItem(2).getTitle().toString());

        screen.findViewById(R.id.secondPanel).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Enrolment opened from the launcher's Enrol button; each test's device has an id of its own (the
     * backend keeps what earlier tests enrolled).
     */
    private EnrolmentActivity openEnrolment(int id) {
        // Builds a 16-character ANDROID_ID from the test's number, e.g. 4 gives a1b2c3d4e5f60714,
        // so the tests don't share an enrolled device.
        device.id("a1b2c3d4e5f6071" + id);
        launcher = (MainActivity) device.launch();
        // The click only records the enrolment intent; device.start below opens the screen.
        launcher.findViewById(R.id.btnEnrol).performClick();
        return (EnrolmentActivity) device.start(shadowOf(device.app).getNextStartedActivity());
    }

    /** Types the code and looks it up; the slot spinner once the backend has answered. */
    private Spinner lookUp(EnrolmentActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.inputOne)).setText(code);
        screen.findViewById(R.id.fourthPanel).performClick();
        // The latest dialog after the click is taken to be the progress dialog; the loop runs the
        // device for up to 100 steps of 100 ms until it closes.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 100 && progress.isShowing(); i++) device.run(100);
        return screen.findViewById(R.id.secondSpinner);
    }

    /**
     * Polls up to 150 times with 100 ms runs in between, so a dialog has about 15 s of device time
     * to appear.
     */
    private AlertDialog waitForDialog(String message) {
        for (int i = 0; i < 150; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null", so a dialog without a message
            // doesn't throw and simply doesn't match.
            if (dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()))) return dialog;
            device.run(100);
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The failure names the latest dialog's message, or null when no dialog was shown.
        throw new AssertionError("expected dialog: " + message + "\nlatest: " + (latest == null ? null : shadowOf(latest).getMessage()));
    }

    /**
     * Reads ConfigSettings.getInstance() each time, so after restartSettings it checks the new
     * instance; isReady must hold once all four values are set.
     */
    private static void assertAssigned(String name, String key, int locationId, int slotId) {
        ConfigSettings settings = ConfigSettings.getInstance();
        assertEquals(name, settings.getLocationName());
        assertEquals(key, settings.getLocationKey());
        assertEquals(locationId, settings.getLocationId());
        assertEquals(slotId, settings.getRemoteDsId());
        assertTrue(settings.isReady());
    }
}
