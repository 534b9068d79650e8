/*
 * Runs the state machine service at about 1 AM local time with more than a day of simulated uptime
 * and the nightly reboot enabled through managed configuration. After the start command it checks
 * that the keyguard is disabled. It then reports the screen off and polls the latest wake lock and
 * the su log, since the service acts on its own schedule. Last it calls onDestroy on a separate
 * thread and expects it to finish within ten seconds with the keyguard enabled again.
 */
package com.ralvinia.smartcircle.remoteds.services;

import static com.ralvinia.smartcircle.remoteds.services.CampaignFixtures.MEDIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.os.PowerManager;

import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import app.campaign.ReportEnabled;
import app.campaign.ReportManagersAround;
import app.discovery.ConfigSettings;

/**
 * Keyguard, wake lock, HDMI state and the nightly reboot; root commands go to the su stand-in, which
 * logs them to target/su.log.
 */
@RunWith(RobolectricTestRunner.class)
public class RDSStateMachineServiceDeviceTest {

    /**
     * Returns what was appended to target/su.log after offset, decoded with the platform charset;
     * the file must exist, or RandomAccessFile throws FileNotFoundException.
     */
    private static String suLogSince(long offset) throws Exception {
        try (RandomAccessFile log = new RandomAccessFile(new File("target/su.log"), "r")) {
            byte[] data = new byte[(int) Math.max(0, log.length() - offset)];
            log.seek(offset);
            log.readFully(data);
            return new String(data);
        }
    }

    @Test
    public void keepsTheDeviceAwakeAndRebootsItAtNight() throws Exception {
        // 1 AM here, up for more than a day, and the managed configuration asks for the nightly reboot
        int offset = Math.floorMod(1 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        Application app = RuntimeEnvironment.getApplication();
        TheApp.getNotifier().dispatch(ReportManagersAround.getInstance().setCount(1));
        ConfigSettings.getInstance().importManagedConfig(1, "{midnightReboot:true}");
        TestDevice.assign("Store D", "LK-D", 10, 9004);
        CampaignFixtures.storeCampaigns(app, "[{Player:{CampaignID:1001, Active:true, DefaultCampaign:true,"
                + " LastEdit:'2024-01-01 00:00:00', IdleAction:'video', IdleURL:'" + MEDIA + "idle.mp4'}}]");
        File suLog = new File("target/su.log");
        long start = suLog.length();

        // create and startCommand run synchronously here, so the keyguard state can be checked
        // right after.
        Service service = Robolectric.buildService(RDSStateMachineService.class).create().startCommand(0, 1).get();
        KeyguardManager.KeyguardLock keyguard = app.getSystemService(KeyguardManager.class).newKeyguardLock("test");
        assertFalse(shadowOf(keyguard).isEnabled());
        TheApp.getNotifier().dispatch(ReportEnabled.getInstance().setEnabled(true));

        // the screen goes off: the state loop wakes it
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Waits up to 20 s until a wake lock has been held at least once and the reboot line is
        // logged; both happen on the service's own schedule.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld() == 0 || !suLogSince(start).contains("root reboot\n")); ) {
            CampaignFixtures.sleep(200);
        }
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("ExampleVendorRemoteDS", shadowOf(wakeLock).getTag());
        assertTrue(shadowOf(wakeLock).getTimesHeld() > 0);
        // The lock was held at some point but is released by now, so the service does not keep it.
        assertFalse(wakeLock.isHeld());
        assertTrue(RDSStateMachineService.screenOn);

        String su = suLogSince(start);
        assertTrue(su, su.contains("root reboot\n"));
        // Both HDMI switch files are read through su.
        assertTrue(su.contains("root cat /sys/class/switch/hdmi_power/state\n"));
        assertTrue(su.contains("root cat /sys/class/switch/hdmi/state\n"));
        // the stand-in answers nothing: unknown
        assertEquals(0, RDSStateMachineService.hdmiState);

        // stopping ends both threads and gives the keyguard back
        Thread stop = new Thread(service::onDestroy);
        // onDestroy runs on another thread, so a hang shows up as isAlive after the 10 s join
        // instead of stalling the test.
        stop.start();
        stop.join(10000);
        assertFalse(stop.isAlive());
        assertTrue(shadowOf(keyguard).isEnabled());
    }
}
