/*
 * Drives the state machine service through campaign choice and playback and reads the results from
 * the Player fixture's reports. The first test starts the service as a foreground service. It
 * walks a registered peer from idle to lifted to touched and back, then touches this device,
 * checking which trigger, target and URL query the player gets at each step. The second test
 * stores seven campaigns that each fail a different rule and checks which one plays. It then
 * checks targeted lifts by model, a touch handled as a lift, and standalone mode. Peers live in
 * the shared DeviceRegistry, and their flags are changed directly.
 */
package com.ralvinia.smartcircle.remoteds.services;

import static com.ralvinia.smartcircle.remoteds.services.CampaignFixtures.IN_SCHEDULE;
import static com.ralvinia.smartcircle.remoteds.services.CampaignFixtures.MEDIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.activities.MediaPlayerActivity;
import com.ralvinia.smartcircle.remoteds.common.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.campaign.ReportEnabled;
import app.campaign.ReportRegistry;
import app.discovery.ConfigSettings;
import devices.Device;
import devices.DeviceRegistry;

@RunWith(RobolectricTestRunner.class)
public class RDSStateMachineServiceTest {

    private Service service;

    @After
    public void stop() {
        if (service != null) service.onDestroy();
    }

    /**
     * Registers a peer device with the given SCID and model and fixed location, brand and version
     * fields; the lift URLs below echo these as _locationkey, _brand and _model.
     */
    private static Device peer(String scid, String model) {
        Device device = new Device(scid);
        device.setDeviceType(1);
        device.setBrand("Acme");
        device.setModel(model);
        device.setLocationKey("LK-PEER");
        device.setAppVersion("3.2");
        device.setAppBuild("41");
        device.setIdle(true);
        DeviceRegistry.getInstance().put(device);
        return device;
    }

    /**
     * idle is derived from the other two flags so the three never disagree, and the event time is
     * stamped with the current clock.
     */
    private static void lift(Device device, boolean lifted, boolean touched) {
        device.setLifted(lifted);
        device.setTouched(touched);
        device.setIdle(!lifted && !touched);
        device.setLastEventTime(System.currentTimeMillis());
    }

    @Test
    public void playsIdleLiftedAndTouchedContent() throws Exception {
        TestDevice device = new TestDevice();
        TestDevice.assign("Store C1", "LK-C1", 7, 9001);
        // The SCID listed here is the one peer() registers below.
        ConfigSettings.getInstance().importTargetsConfig(1, "[\"0A1B2C3D4E01\"]");
        // One default campaign 1001 with a single target for the Phone X model; the target's lift
        // and touch links differ only in the p query value, so the assertions can tell them apart.
        CampaignFixtures.storeCampaigns(device.app, "[{Player:{CampaignID:1001, Active:true, DefaultCampaign:true,"
                + " LastEdit:'2024-01-01 00:00:00', IdleAction:'video', IdleURL:'" + MEDIA + "idle.mp4', LiftAction:'pic',"
                + " LiftURL:'" + MEDIA + "image.png', TouchAction:'url', TouchURL:'" + MEDIA + "page.html', TouchEnabled:true},"
                + " Targets:[{CampaignID:1001, Active:true, DeviceBrand:'Acme', DeviceModel:'Phone X', LastEdit:'2024-01-01 00:00:00', "
                + IN_SCHEDULE + ", IdleAction:'video', IdleURL:'" + MEDIA + "idle.mp4', LiftAction:'url', LiftURL:'" + MEDIA + "page.html?p=lift',"
                + " TouchAction:'url', TouchURL:'" + MEDIA + "page.html?p=touch'}]}]");
        CampaignFixtures.Player player = new CampaignFixtures.Player();
        // Steps the device 200 ms between the player's polls.
        Runnable run = () -> device.run(200);

        // MainActivity starts the state machine, which starts the media download; Play forces the campaign on
        device.app.startForegroundService(new Intent(device.app, RDSStateMachineService.class).putExtra("inputExtra", "Sync in progress"));
        // Gives the started service a step to be created before it is looked up.
        device.run(100);
        service = device.service(RDSStateMachineService.class);
        RDSStateMachineService.setForcedOverride(true);

        // The matched report comes back as a key-value map; idle content carries an empty target.
        Map<String, String> idle = player.await(run, "id=1001", "trigger=idle", "action=video");
        assertEquals("", idle.get("target"));
        assertEquals("1001", MediaPlayerActivity.getLastNotificationId());
        assertEquals(1, player.configured);
        assertEquals(0, player.watched);

        String own = ConfigSettings.getInstance().getScid();
        Device phone = peer("0A1B2C3D4E01", "Phone X");
        lift(phone, true, false);
        // A lift on the peer plays the target's url action, naming the peer as target and its
        // model in liftedPorts.
        Map<String, String> lifted = player.await(run, "id=1001", "trigger=lifted", "action=url", "target=0A1B2C3D4E01", "liftedPorts=Phone X");
        Uri url = Uri.parse(lifted.get("liftedUrl"));
        // The base link keeps its own p=lift, and the service appends the peer's details to it.
        assertEquals(MEDIA + "page.html", url.buildUpon().clearQuery().build().toString());
        assertEquals("lift", url.getQueryParameter("p"));
        assertEquals("LK-PEER", url.getQueryParameter("_locationkey"));
        assertEquals("Acme", url.getQueryParameter("_brand"));
        assertEquals("Phone X", url.getQueryParameter("_model"));
        // Two _scid values: the peer's first and this device's second.
        assertEquals(List.of("0A1B2C3D4E01", own), url.getQueryParameters("_scid"));
        assertEquals("1", url.getQueryParameter("_target"));
        assertEquals("1001", url.getQueryParameter("_campaignid"));
        assertEquals(1, player.watched);

        lift(phone, false, true);
        Map<String, String> touched = player.await(run, "trigger=touched", "action=url", "touchedPorts=Phone X");
        assertEquals("touch", Uri.parse(touched.get("touchedUrl")).getQueryParameter("p"));

        // Clearing both flags makes the peer idle again, and playback returns to this device's own
        // idle video with an empty target.
        lift(phone, false, false);
        player.await(run, "trigger=idle", "action=video", "target=");

        // a touch on this device's own screen
        SensorService.recordUserTouch();
        // A touch on this screen names this device as target, so the URL carries its own location
        // key, Build.MODEL and only its own SCID, with no _target.
        url = Uri.parse(player.await(run, "trigger=touched", "action=url", "target=" + own).get("touchedUrl"));
        assertEquals("LK-C1", url.getQueryParameter("_locationkey"));
        assertEquals(Build.MODEL, url.getQueryParameter("_model"));
        assertEquals(List.of(own), url.getQueryParameters("_scid"));
        assertNull(url.getQueryParameter("_target"));
    }

    @Test
    public void choosesByStateScheduleTargetAndTrigger() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestDevice.assign("Store R", "LK-R", 8, 9002);
        ConfigSettings.getInstance().importTargetsConfig(2, "[\"0A1B2C3D4E02\"]");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Builds daily hours that exclude the current hour. Example: at 15:00 it gives 00:00 to
        // 14:00; at midnight it falls back to 23:00 to 23:30.
        String otherHours = hour > 0 ? String.format(Locale.US, "RecurringTimeFrom:'00:00', RecurringTimeTo:'%02d:00'", hour - 1)
                : "RecurringTimeFrom:'23:00', RecurringTimeTo:'23:30'";
        String video = ", IdleAction:'video', IdleURL:'" + MEDIA + "idle.mp4', LiftAction:'video', LiftURL:'" + MEDIA + "idle.mp4'";
        // Each campaign newer than 2007 is ruled out by one condition: 2002 is inactive, 2003's
        // schedule ended in 2021, 2004 runs in other hours, 2005 is not marked downloaded below,
        // and 2006 has an empty edit date. 2001 is the default, and its Phone Y target has the
        // newest edit date of all.
        CampaignFixtures.storeCampaigns(app, "["
                + "{Player:{CampaignID:2001, Active:true, DefaultCampaign:true, LastEdit:'2024-01-01 00:00:00'" + video + "},"
                + " Targets:[{CampaignID:2001, Active:true, DeviceBrand:'Acme', DeviceModel:'Phone Y', LastEdit:'2024-03-01 00:00:00', "
                + IN_SCHEDULE + video + ", TouchedSameAsLifted:true, LiftAction:'urlsplit', LiftURL:'" + MEDIA + "page.html',"
                + " TouchAction:'url', TouchURL:'" + MEDIA + "page.html'}]},"
                + "{Player:{CampaignID:2002, Active:false, LastEdit:'2024-02-06 00:00:00', " + IN_SCHEDULE + video + "}},"
                + "{Player:{CampaignID:2003, Active:true, LastEdit:'2024-02-05 00:00:00', ScheduleFrom:'2020-01-01 00:00:00',"
                + " ScheduleTo:'2021-01-01 00:00:00'" + video + "}},"
                + "{Player:{CampaignID:2004, Active:true, LastEdit:'2024-02-04 00:00:00', " + IN_SCHEDULE + ", " + otherHours + video + "}},"
                + "{Player:{CampaignID:2005, Active:true, LastEdit:'2024-02-03 00:00:00', " + IN_SCHEDULE + video + "}},"
                + "{Player:{CampaignID:2006, Active:true, LastEdit:'', " + IN_SCHEDULE + video + "}},"
                + "{Player:{CampaignID:2007, Active:true, LastEdit:'2024-02-01 00:00:00', " + IN_SCHEDULE + video
                + ", AllowMediaInterupt:false, UseNativeVideo:true, LiftAPPActivity:'com.acme.Demo'}}]");
        // 2005's media are not in yet
        CampaignFixtures.markDownloaded(app, "2001", "2002", "2003", "2004", "2006", "2007");
        CampaignFixtures.Player player = new CampaignFixtures.Player();
        // Sleeps between polls instead of stepping the device.
        Runnable wait = () -> CampaignFixtures.sleep(200);

        // Started directly rather than as a foreground service, and without the forced override
        // used in the first test.
        service = Robolectric.buildService(RDSStateMachineService.class).create().startCommand(0, 1).get();
        TheApp.getNotifier().dispatch(ReportEnabled.getInstance().setEnabled(true));

        // the newest untargeted campaign that is enabled, downloaded and in its schedule and daily
        // hours wins over the default one; one without a valid edit date is left out
        player.await(wait, "id=2007", "trigger=idle", "action=video");
        // the player coming back asks for the campaign again: looping, shuffled and the app activity as they were sent
        TheApp.getNotifier().dispatch(ReportRegistry.create());
        player.await(wait, "id=2007", "looping=false", "shuffled=true", "liftedActivity=com.acme.Demo");

        // a lift of a model no targeted campaign names plays the untargeted campaign's lift
        Device phone = peer("0A1B2C3D4E02", "Phone X");
        // No target here names Phone X, since 2001's only target names Phone Y.
        lift(phone, true, false);
        player.await(wait, "id=2007", "trigger=lifted", "action=video", "target=0A1B2C3D4E02");

        // the targeted campaign for the lifted model; "urlsplit" leaves out the target's brand and model
        phone.setModel("Phone Y");
        // Lifting again after the model change makes the same peer match 2001's target.
        lift(phone, true, false);
        Uri url = Uri.parse(player.await(wait, "id=2001", "trigger=lifted", "action=urlsplit").get("liftedUrl"));
        assertEquals("LK-PEER", url.getQueryParameter("_locationkey"));
        assertNull(url.getQueryParameter("_brand"));
        // Only this device's SCID is appended under urlsplit, unlike the two values in a url lift.
        assertEquals(List.of(ConfigSettings.getInstance().getScid()), url.getQueryParameters("_scid"));

        // touched as lifted: a touch plays the lift
        lift(phone, false, true);
        // 2001's target sets TouchedSameAsLifted, so a touch reports trigger lifted while
        // touchedPorts still names the touched model.
        player.await(wait, "id=2001", "trigger=lifted", "action=urlsplit", "touchedPorts=Phone Y");

        // standalone, only this device's own state counts: back to idle
        ConfigSettings.getInstance().setManagementMode(Config.STANDALONE);
        // The mode is restored in finally, so a failed await does not leave the shared
        // ConfigSettings instance in standalone mode.
        try {
            // The peer is still touched, but standalone mode ignores it, so the target is empty.
            player.await(wait, "id=2007", "trigger=idle", "target=");
        } finally {
            ConfigSettings.getInstance().setManagementMode(Config.NONE);
        }
    }
}
