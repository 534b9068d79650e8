/*
 * Walks UnlockActivity through a wrong PIN, the right PIN and Back while a campaign is active. The
 * device is first assigned, one campaign is stored and reporting is enabled through the hub, so
 * RDSStateMachineService reports a campaign active. Each step reads the PIN dialog and then checks
 * the toast, screenOn, campaign state and started intents.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;

import java.util.concurrent.ConcurrentHashMap;

import app.campaign.ReportEnabled;
import registry.CampaignRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

    @Test
    public void pinStopsTheRunningCampaign() throws Exception {
        TestDevice.restartSettings();
        TestDevice device = new TestDevice().owned();
        device.launch();
        device.run(100);
        RDSStateMachineService.setForcedOverride(false);
        // assigned and synced, with the campaign playing
        TestDevice.assign("Test Store", "LK-TEST-0001", 1, 300);
        ConcurrentHashMap<String, CampaignPreferences> campaigns = new ConcurrentHashMap<>();
        // A single campaign with only its CampaignID is enough, together with the enabled report,
        // for isCampaignActive to be true.
        campaigns.put("1001", CampaignPreferences.fromJson("1001", false, new JSONObject("{\"CampaignID\":1001}")));
        CampaignRegistry.getInstance().storeCampaigns(campaigns, device.app);
        TheApp.getNotifier().dispatch(ReportEnabled.getInstance().setEnabled(true));
        assertTrue(RDSStateMachineService.isCampaignActive());

        // a wrong PIN is refused and the screen closes
        Activity unlock = device.start(new Intent(device.app, UnlockActivity.class));
        // screenOn is false while the unlock screen is open. After the wrong PIN finishes it,
        // running the device brings it back to true.
        assertFalse(RDSStateMachineService.screenOn);
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter PIN", shadowOf(pin).getTitle().toString());
        ((EditText) shadowOf(pin).getView()).setText("9999");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(unlock.isFinishing());
        // A refused PIN leaves the campaign running.
        assertTrue(RDSStateMachineService.isCampaignActive());
        device.run(100);
        assertTrue(RDSStateMachineService.screenOn);

        // the right one is taken as soon as it is typed: the campaign stops and the launcher opens
        unlock = device.start(new Intent(device.app, UnlockActivity.class));
        pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText("1234");
        // There is no OK click here: a key-up event after the text is set is enough for the PIN to
        // be checked and accepted.
        pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RDSStateMachineService.isCampaignActive());
        assertTrue(unlock.isFinishing());
        boolean launcher = false;
        // Drains every started intent and passes if any one starts MainActivity with exactly
        // SINGLE_TOP and REORDER_TO_FRONT. Other intents started on the way are allowed.
        for (Intent i; (i = shadowOf(device.app).getNextStartedActivity()) != null; ) {
            launcher |= i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())
                    && i.getFlags() == (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        assertTrue(launcher);

        // Back closes it
        unlock = device.start(new Intent(device.app, UnlockActivity.class));
        // Back finishes the screen without any PIN being entered.
        unlock.onBackPressed();
        assertTrue(unlock.isFinishing());
    }
}
