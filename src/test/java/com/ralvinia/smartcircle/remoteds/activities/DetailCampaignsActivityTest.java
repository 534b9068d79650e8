/*
 * Tests the campaign list screen under Robolectric. Campaigns and their media are written through
 * CampaignRegistry, the screen is opened through TestDevice, and the device is run so the list
 * binds. Each row's title and status are then read back through the RecyclerView's view holders.
 * The first test checks how each mix of the active flag, the default flag, the schedule start and
 * the media flags is labelled, and how a progress broadcast and a later media store change a row.
 * The second test checks focus moves, row activation and the intent that Back sends.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.campaign.ReportConfig;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignMediaPreferences;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;
import com.ralvinia.smartcircle.remoteds.services.MediaDownloadService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import registry.CampaignRegistry;

/**
 * row() reads view holders, and RecyclerView only has them for rows that are laid out, so a tall
 * screen keeps all five rows laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DetailCampaignsActivityTest {

    private TestDevice device;

    @Test
    public void listsEachStoredCampaignWithItsState() throws Exception {
        device = new TestDevice();
        // Now plus 86400000 ms (one day), formatted as a date; with " 00:00:00" added, campaign
        // 1002's schedule starts after the test runs, while the others started in 2020.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 86400000L));
        ConcurrentHashMap<Integer, CampaignPreferences> campaigns = new ConcurrentHashMap<>();
        // Keys 0 to 4 are the list positions: 1001 is active and default, 1002 is active but not
        // started yet, 1003 and 1005 are active and started, and 1004 is inactive.
        campaigns.put(0, campaign(1001, true, true, "2020-01-01 00:00:00"));
        campaigns.put(1, campaign(1002, true, false, tomorrow + " 00:00:00"));
        campaigns.put(2, campaign(1003, true, false, "2020-01-01 00:00:00"));
        campaigns.put(3, campaign(1004, false, false, "2020-01-01 00:00:00"));
        campaigns.put(4, campaign(1005, true, false, "2020-01-01 00:00:00"));
        CampaignRegistry.getInstance().storeCampaigns(campaigns, device.app);
        ConcurrentHashMap<String, CampaignMediaPreferences> media = new ConcurrentHashMap<>();
        // Flags are downloaded, warnings, ready and needed; 1004 gets no media entry, and its row
        // is expected to read "unknown".
        media.put("1001", media("1001", true, false, true, false));
        media.put("1002", media("1002", false, false, false, true));
        media.put("1003", media("1003", true, true, true, true));
        media.put("1005", media("1005", true, false, false, false));
        CampaignRegistry.getInstance().storeCampaignMedia(media, device.app);
        // The campaign the state machine gave the player last.
        TheApp.getNotifier().dispatch(ReportConfig.getInstance().setCampaignId("1001"));

        // Running 200 ms lets the main looper process the posted work, so the rows are bound
        // before they are read.
        Activity screen = device.start(new Intent(device.app, DetailCampaignsActivity.class));
        device.run(200);
        assertEquals("Current campaign: 1001", title(screen, 0));
        assertEquals("Status Ready", status(screen, 0));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.campaignIcon).getVisibility());
        assertEquals("Next campaign: 1002", title(screen, 1));
        // The status text is compared after status() has folded its whitespace; 1002 is expected
        // as not downloaded because its media is neither downloaded nor ready.
        assertEquals("Status \ud83d\udedc Not downloaded ()", status(screen, 1));
        assertEquals("Campaign : 1003 (Active)", title(screen, 2));
        assertEquals("Status \ud83d\udedc downloaded with warnings - On time", status(screen, 2));
        assertEquals("Campaign : 1004 (Inactive)", title(screen, 3));
        assertEquals("Status \ud83d\udedc unknown", status(screen, 3));
        assertEquals(View.GONE, row(screen, 3).findViewById(R.id.campaignIcon).getVisibility());
        assertEquals("Status Invalid", status(screen, 4));

        // MediaDownloadService reports progress, then stores the campaign as downloaded.
        LocalBroadcastManager.getInstance(device.app).sendBroadcast(new Intent(MediaDownloadService.ACTION_DOWNLOAD_PROGRESS)
                .putExtra("campaignId", "1002").putExtra("progress", 42));
        // The local broadcast is delivered on the main looper, so the device must run before the
        // row shows 42%.
        device.run(200);
        assertEquals("Status \ud83d\udedc Downloading 42% ()", status(screen, 1));
        // 1002's media is now stored as downloaded and ready; no broadcast follows, so the row is
        // expected to change within 3.2 s of running on its own.
        media.put("1002", media("1002", true, false, true, false));
        CampaignRegistry.getInstance().storeCampaignMedia(media, device.app);
        device.run(3200);
        assertEquals("Status Ready - Out date", status(screen, 1));
    }

    @Test
    public void rowsToggleAndTheDpadAndBackMoveAsTheCodeSays() throws Exception {
        device = new TestDevice();
        // No campaign is stored in this test before this screen opens, so the list is expected to
        // have no items; focus must still move from Back into the empty list with DPAD down and
        // return with DPAD up.
        Activity empty = device.start(new Intent(device.app, DetailCampaignsActivity.class));
        RecyclerView list = empty.findViewById(R.id.scrollContent);
        View back = empty.findViewById(R.id.backButton);
        assertEquals(0, list.getAdapter().getItemCount());
        back.requestFocus();
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(list.isFocused());
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(back.isFocused());
        // Finishing the screen lets TestDevice close it on its next run, after the new screen has
        // covered it.
        empty.finish();

        ConcurrentHashMap<Integer, CampaignPreferences> campaigns = new ConcurrentHashMap<>();
        campaigns.put(0, campaign(1001, true, true, "2020-01-01 00:00:00"));
        campaigns.put(1, campaign(1003, true, false, "2020-01-01 00:00:00"));
        CampaignRegistry.getInstance().storeCampaigns(campaigns, device.app);
        Activity screen = device.start(new Intent(device.app, DetailCampaignsActivity.class));
        device.run(200);
        // A click activates only the clicked row, and a second click on the same row deactivates
        // it.
        row(screen, 1).performClick();
        device.run(200);
        assertTrue(row(screen, 1).isActivated());
        assertFalse(row(screen, 0).isActivated());
        row(screen, 1).performClick();
        device.run(200);
        assertFalse(row(screen, 1).isActivated());

        screen.findViewById(R.id.backButton).performClick();
        // The intent is read straight from the shadow, before any run, because TestDevice.run
        // would take it and start MainActivity.
        Intent main = shadowOf(device.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flags are masked, so only NEW_TASK and CLEAR_TASK are checked and any other flags
        // may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Each campaign is scheduled from the given start to the end of 2099, all day long, so only
     * the id, the start date, Active and DefaultCampaign differ between rows.
     */
    private static CampaignPreferences campaign(int id, boolean active, boolean isDefault, String from) throws Exception {
        return CampaignPreferences.fromJson(null, true, new JSONObject()
                .put("CampaignID", id).put("Active", active).put("DefaultCampaign", isDefault)
                .put("ScheduleFrom", from).put("ScheduleTo", "2099-12-31 23:59:59")
                .put("RecurringTimeFrom", "00:00").put("RecurringTimeTo", "23:59")
                .put("IdleAction", "video").put("LiftAction", "pic").put("TouchAction", "url")
                .put("LastEdit", "2024-01-01 00:00:00"));
    }

    /**
     * The warnings argument is stored through setFailed; 1003 sets it and is expected to show
     * "downloaded with warnings".
     */
    private static CampaignMediaPreferences media(String id, boolean downloaded, boolean warnings, boolean ready, boolean needed) {
        CampaignMediaPreferences m = new CampaignMediaPreferences();
        m.setID(id);
        m.setDownloaded(downloaded);
        m.setFailed(warnings);
        m.setReady(ready);
        m.setNeededDownload(needed);
        return m;
    }

    /**
     * Throws NullPointerException when the position has no bound view holder.
     */
    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.scrollContent);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.campaignTitle)).getText().toString();
    }

    private static String status(Activity screen, int position) {
        // Runs of whitespace, line breaks included, become one space and the ends are trimmed, so
        // the expected strings ignore how the layout wraps the text.
        return ((TextView) row(screen, position).findViewById(R.id.campaignStatus)).getText().toString().replaceAll("\\s+", " ").trim();
    }
}
