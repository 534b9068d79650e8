/*
 * Launches MainActivity under Robolectric on a 1280x720 dp screen and reads its dashboard back as
 * text. The first test prepares an owned device on Wi-Fi with stored location keys, campaigns and
 * a backend-call time, dispatches two reports through the app's notifier, then checks that all
 * seven services were created and that each dashboard row shows the expected values. The second
 * test uses a plain device, so the activity asks for the home role and closes. Settings are
 * restarted before each test so neither test sees values the other left behind.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;

import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;
import com.ralvinia.smartcircle.remoteds.services.MediaDownloadService;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;
import com.ralvinia.smartcircle.remoteds.services.SensorService;
import com.ralvinia.smartcircle.remoteds.services.SettingsLoaderService;
import com.ralvinia.smartcircle.remoteds.services.TCPCommandService;
import com.ralvinia.smartcircle.remoteds.services.UDPBroadcastService;
import com.ralvinia.smartcircle.remoteds.services.UDPReceiverService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import app.campaign.ReportSession;
import app.campaign.ReportTag;
import app.discovery.ConfigSettings;
import registry.CampaignRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class MainActivityTest {

    @Before
    public void freshSettings() {
        TestDevice.restartSettings();
    }

    @Test
    public void startShowsTheDashboardAndStartsTheServices() throws Exception {
        // The id's last twelve hex digits, upper-cased, are what the dashboard is expected to
        // show: C3D4E5F60718 as the host and C3:D4:E5:F6:07:18 as the device ID.
        TestDevice device = new TestDevice().owned().id("a1b2c3d4e5f60718").onWifi("StoreNet", "192.168.1.23");
        // left by an earlier sync: two location keys; three campaigns, one switched off and one over
        CampaignRegistry.getInstance().setTargets(new LinkedList<>(Arrays.asList("LK-1", "LK-2")), device.app);
        // Keyed by each campaign's own getID(), the way storeCampaigns receives them here.
        ConcurrentHashMap<String, CampaignPreferences> campaigns = new ConcurrentHashMap<>();
        for (String json : new String[] {"{'CampaignID':1,'Active':true}", "{'CampaignID':2,'Active':false}",
                "{'CampaignID':3,'Active':true,'ScheduleTo':'2001-01-01 00:00:00'}"}) {
            CampaignPreferences campaign = CampaignPreferences.fromJson(null, false, new JSONObject(json));
            campaigns.put(campaign.getID(), campaign);
        }
        CampaignRegistry.getInstance().storeCampaigns(campaigns, device.app);
        // With the last backend call at 12:00, the dashboard is expected to show the next sync at
        // 12:10.
        ConfigSettings.getInstance().setTimeBackendCall(new GregorianCalendar(2030, Calendar.MARCH, 4, 12, 0).getTimeInMillis());

        Activity main = device.launch();
        // as the state machine posts them while a campaign plays
        TheApp.getNotifier().dispatch(ReportSession.getInstance().withCampaign("Idle video", 2));
        // Together with the session above, this makes the Campaign row read "Idle video(2)"
        // followed by the tag's id 1001.
        TheApp.getNotifier().dispatch(ReportTag.getInstance().withCampaignId("1001"));
        // Waits for each row separately, because the rows may fill in at different times. The
        // screen text returned by the second wait is the one that gets asserted.
        waitForText(device, main, "Devices found / configured\n0\n2\n");
        String screen = waitForText(device, main, "Next sync / active campaigns\n2030-03-04 12:10\n1\n");

        // Every one of these services must have been started by the launch alone.
        for (Class<?> service : Arrays.asList(RDSStateMachineService.class, SettingsLoaderService.class, SensorService.class,
                UDPReceiverService.class, UDPBroadcastService.class, TCPCommandService.class, MediaDownloadService.class)) {
            assertNotNull(service.getSimpleName(), device.service(service.asSubclass(android.app.Service.class)));
        }
        // The SSID is expected with its quotes, and the version as "1.0 (Build 1)".
        assertTrue(screen, screen.contains("Device ID / version\nC3:D4:E5:F6:07:18\n1.0 (Build 1)\n"
                + "MAC / host\nC3D4E5F60718\nLK-1, LK-2\n"
                + "Wi-Fi / IP address\n\"StoreNet\"\n192.168.1.23\n"
                + "Next sync / active campaigns\n2030-03-04 12:10\n1\n"
                + "Campaign\nIdle video(2)\n1001\n"));
        assertTrue(screen, screen.contains("Config version / mode\n0\nmanaged\n"));
    }

    @Test
    public void withoutTheHomeRoleItAsksForItAndCloses() {
        TestDevice device = new TestDevice();
        Activity main = device.launch();
        // Without the home role, the activity's first started intent is the role request.
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(device.app).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());
        // Runs the looper 100 ms so the finish completes and the static visible flag can be
        // checked afterwards.
        device.run(100);
        assertFalse(MainActivity.visible);
    }

    private static String waitForText(TestDevice device, Activity activity, String part) {
        // Polls at most 80 times with 100 ms of device time each, so about 8 s. It returns the
        // screen text even on a miss, and the caller's assertion then reports what was shown.
        for (int i = 0; i < 80 && !TestDevice.screenText(activity).contains(part); i++) device.run(100);
        return TestDevice.screenText(activity);
    }
}
