/*
 * Tests MainActivity, the launcher, on a device with owner rights. Play must turn the campaign on
 * for an assigned device that has a stored campaign. The menu items record their intents and
 * change settings. Back leaves only in debug mode, and the requested orientation follows the
 * managed config's screenRotation. Each test starts with ConfigSettings rebuilt from the prefs.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;

import java.util.concurrent.ConcurrentHashMap;

import app.campaign.ReportEnabled;
import app.campaign.ReportManagersAround;
import app.discovery.ConfigSettings;
import registry.CampaignRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The dashboard's controls: Play, the menu, Back, and the orientation it keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityControlsTest {

    @Before
    public void freshSettings() {
        // Values held in memory from an earlier test would otherwise leak into this one's
        // assignment and debug mode.
        TestDevice.restartSettings();
    }

    @Test
    public void playForcesTheCampaignOn() throws Exception {
        // the SCID that the stand-in's slot 300 holds, so a sync in the app's running loop keeps the assignment
        TestDevice device = new TestDevice().owned().id("0123456789abcdef");
        Activity main = device.launch();
        // The override is static, so it is cleared here and the campaign can only become active
        // through Play.
        RDSStateMachineService.setForcedOverride(false);
        // assigned to a slot and synced, as enrolment and the sync leave the device
        TestDevice.assign("Test Store", "LK-TEST-0001", 1, 300);
        ConcurrentHashMap<String, CampaignPreferences> campaigns = new ConcurrentHashMap<>();
        // One campaign, 1001, is stored so that Play has something to start.
        campaigns.put("1001", CampaignPreferences.fromJson("1001", false, new JSONObject("{\"CampaignID\":1001}")));
        CampaignRegistry.getInstance().storeCampaigns(campaigns, device.app);
        try {
            // After a second of running without Play, the campaign must still be inactive.
            device.run(1000);
            assertFalse(RDSStateMachineService.isCampaignActive());
            main.findViewById(R.id.imgPlay).performClick();
            // Polls for up to 30 steps of 100 ms, since the campaign starts on the app's own
            // threads.
            for (int i = 0; i < 30 && !RDSStateMachineService.isCampaignActive(); i++) device.run(100);
            assertTrue(RDSStateMachineService.isCampaignActive());
        } finally {
            // The campaign is turned off even when an assertion fails, so no forced-on state
            // carries into later tests.
            TheApp.getNotifier().dispatch(ReportEnabled.getInstance().setEnabled(false));
        }
    }

    @Test
    public void menuAndBack() {
        TestDevice device = new TestDevice().owned();
        Activity main = device.launch();
        // Back outside debug mode is ignored, and the launcher stays open.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        main.findViewById(R.id.btnMenu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Each item's intent is read straight from the shadow, with no run, so none of these
        // activities is started.
        menu.performIdentifierAction(R.id.menuEnrol, 0);
        assertEquals(EnrolmentActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.menuSupport, 0);
        assertEquals(Uri.parse("https://support.vendor.example/knowledge"), shadowOf(device.app).getNextStartedActivity().getData());
        menu.performIdentifierAction(R.id.menuEditWifi, 0);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(device.app).getNextStartedActivity().getAction());
        ComponentName launcher = new ComponentName(device.app, MainActivity.class);
        menu.performIdentifierAction(R.id.menuSetHome, 0);
        assertNotNull(shadowOf(device.app).getNextStartedActivity());
        // Setting the home app disables the launcher component while the chosen activity is
        // started.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, device.app.getPackageManager().getComponentEnabledSetting(launcher));
        menu.performIdentifierAction(R.id.menuDbg, 0);
        assertTrue(ConfigSettings.getInstance().isDebugMode());
        // The debug item turns debug mode on and retitles the menu item at index 2.
        assertEquals("Debug screen (enabled)", menu.getItem(2).getTitle().toString());

        // in debug mode Back leaves the launcher
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // After finishing in debug mode, 1.1 s of running is expected to enable the launcher
        // component again.
        device.run(1100);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, device.app.getPackageManager().getComponentEnabledSetting(launcher));
    }

    @Test
    public void orientationFollowsTheRotationSetting() {
        TestDevice device = new TestDevice().owned();
        Activity main = device.launch();
        // A count of one is dispatched before the cases, and every orientation below is checked
        // with that count in effect.
        TheApp.getNotifier().dispatch(ReportManagersAround.getInstance().setCount(1));
        // Each pair holds a rotation in degrees and the orientation expected for it: 180 is
        // reverse portrait, 270 reverse landscape and 90 landscape.
        int[][] cases = {{180, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {270, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}, {90, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}};
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            // The first argument rises with each case (1, 2, 3), so each import is a different
            // call rather than a repeat.
            ConfigSettings.getInstance().importManagedConfig(i + 1, "{\"screenRotation\":" + c[0] + "}");
            // The launcher gets 1.1 s to apply the new rotation before the requested orientation
            // is read.
            device.run(1100);
            assertEquals(c[1], main.getRequestedOrientation());
        }
    }
}
