/*
 * Sends BOOT_COMPLETED and checks that the receiver sets RDSStateMachineService's private static
 * forcedOverride to true. It also checks that MainActivity is started with NEW_TASK and SINGLE_TOP
 * and becomes visible once the device runs.
 */
package com.ralvinia.smartcircle.remoteds.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.activities.MainActivity;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

    @Test
    public void bootForcesTheCampaignAndOpensTheLauncher() throws Exception {
        TestDevice device = new TestDevice().owned();
        // The flag is cleared first so that a true value can only come from the broadcast.
        RDSStateMachineService.setForcedOverride(false);
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The field is private and static, so it is read by reflection with a null instance.
        Field forced = RDSStateMachineService.class.getDeclaredField("forcedOverride");
        forced.setAccessible(true);
        assertTrue(forced.getBoolean(null));
        // peekNextStartedActivity leaves the intent queued for the later device.run.
        Intent open = shadowOf(device.app).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
        device.run(100);
        assertTrue(MainActivity.visible);
    }
}
