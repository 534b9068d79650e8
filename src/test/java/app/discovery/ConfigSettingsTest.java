/*
 * Robolectric tests of ConfigSettings driven through TestDevice. The first test counts
 * updatePlayerActivity broadcasts on BROADCAST_PLAYER. It moves the manager count through the app
 * notifier from 1 to 0, checking that auto-start, idle timeout and the player flag follow the
 * active mode. It also checks that each mode keeps its imported config version. The second test
 * checks that the same assignment, repeated after reset, is stored again and survives a settings
 * restart. updates() drains the main looper before reading the counter.
 */
package app.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;

import app.campaign.ReportManagersAround;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfigSettingsTest {

    private final TestDevice device = new TestDevice();
    /**
     * JUnit creates a fresh instance per test method, so this counter starts at 0 in each test.
     */
    private int playerUpdates;

    @Test
    public void settingsFollowTheModeAndThePlayerHearsOfAChange() throws Exception {
        ConfigSettings settings = TestDevice.restartSettings();
        // The receiver is registered before any import, so every later player update in this test
        // is counted.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("updatePlayerActivity".equals(intent.getStringExtra("message"))) playerUpdates++;
            }
        }, new IntentFilter("BROADCAST_PLAYER"));
        // standalone until a manager level is reported
        assertEquals(120, settings.getAutoStartDelay());
        assertFalse(settings.isAutoStartMode());

        // a configuration for a mode that is not active is stored, not applied
        assertTrue(settings.importNomanConfig(1, "{\"idleTimeout\":60,\"useExoPlayer\":true}"));
        // Idle timeout still 0 and the flag still false show the no-manager config was stored but
        // not applied.
        assertEquals(0, settings.getIdleTimeout());
        assertFalse(settings.isUseExoPlayer());
        assertEquals(0, updates());

        // Reporting one manager switches to managed mode: the delay drops from 120 to 30, but the
        // stored no-manager config is not applied, so useExoPlayer stays false.
        TheApp.getNotifier().dispatch(ReportManagersAround.getInstance().setCount(1));
        assertEquals(30, settings.getAutoStartDelay());
        assertTrue(settings.isAutoStartMode());
        assertFalse(settings.isUseExoPlayer());
        assertEquals(0, updates());

        // one for the active mode is applied, and the player is told of the changed player flag
        assertTrue(settings.importManagedConfig(2, "{\"idleTimeout\":30,\"useExoPlayer\":true}"));
        assertEquals(30, settings.getIdleTimeout());
        assertTrue(settings.isUseExoPlayer());
        // One broadcast for the import that changed both the idle timeout and the player flag.
        assertEquals(1, updates());

        TheApp.getNotifier().dispatch(ReportManagersAround.getInstance().setCount(0));
        // With no managers again, the stored no-manager config applies its idle timeout of 60.
        // useExoPlayer is true in both configs, so no further broadcast is sent.
        assertEquals(60, settings.getIdleTimeout());
        assertEquals(1, updates());
        // Each mode keeps the version of its own last import after the switches: 2 for managed, 1
        // for no-manager.
        assertEquals(2, settings.getManagedManConfigVer());
        assertEquals(1, settings.getManagedNomanConfigVer());
    }

    @Test
    public void anAssignmentRepeatedAfterResetIsStored() throws Exception {
        ConfigSettings settings = TestDevice.restartSettings();
        TestDevice.assign("Test Store", "LK-TEST-0001", 1, 300);
        // isReady turning true shows the first assignment was taken.
        assertTrue(settings.isReady());

        // enrolment again into the same slot: reset, then the same assignment
        settings.reset();
        // The test checks that this repeat is stored and not skipped as a duplicate of the
        // assignment reset removed.
        TestDevice.assign("Test Store", "LK-TEST-0001", 1, 300);

        // Restarting reloads settings from storage, so the asserts below check what was persisted
        // rather than in-memory state.
        settings = TestDevice.restartSettings();
        assertTrue(settings.isReady());
        assertEquals("LK-TEST-0001", settings.getLocationKey());
        assertEquals(300, settings.getRemoteDsId());
    }

    private int updates() {
        // Local broadcasts are delivered through the main looper; idling it delivers any pending
        // ones before the count is read.
        ShadowLooper.idleMainLooper();
        return playerUpdates;
    }
}
