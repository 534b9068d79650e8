/*
 * Starts the media download service on its own and checks what it leaves behind for three stored
 * campaigns: one with intro, idle, lift and touch links, one whose idle content is a two-item
 * playlist, and one whose idle video the stub backend does not serve. Progress broadcasts are
 * collected while the device is stepped. Then the saved files are compared byte for byte with the
 * backend's copies, and each campaign's download record is read back from the registry.
 */
package com.ralvinia.smartcircle.remoteds.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ralvinia.smartcircle.remoteds.services.CampaignFixtures.MEDIA;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.data.CampaignMediaPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import registry.CampaignRegistry;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadServiceTest {

    @Test
    public void fetchesEachCampaignsMediaIntoItsFolder() throws Exception {
        TestDevice device = new TestDevice();
        // Campaign 1001 uses the same idle.mp4 link for intro and idle, and a url touch action;
        // 1003 points at gone.mp4, which is expected to come back as HTTP 404.
        CampaignFixtures.storeCampaigns(device.app, "["
                + "{Player:{CampaignID:1001, Active:true, DefaultCampaign:true, LastEdit:'2024-01-01 00:00:00',"
                + " IntroAction:'video', IntroURL:'" + MEDIA + "idle.mp4', IdleAction:'video', IdleURL:'" + MEDIA + "idle.mp4',"
                + " LiftAction:'pic', LiftURL:'" + MEDIA + "image.png', TouchAction:'url', TouchURL:'" + MEDIA + "page.html'}},"
                + "{Player:{CampaignID:1002, Active:true, LastEdit:'2024-01-02 00:00:00', IdleAction:'web', IsIdlePlaylist:true,"
                + " IdlePlaylistItems:[{index:'1', filename:'image', type:'pic', file_url:'" + MEDIA + "image.png', duration:'5'},"
                + " {index:'2', filename:'promo', type:'web', file_url:'" + MEDIA + "promo.zip', duration:'8'}]}},"
                + "{Player:{CampaignID:1003, Active:true, LastEdit:'2024-01-03 00:00:00', IdleAction:'video', IdleURL:'" + MEDIA + "gone.mp4'}}]");
        List<String> progress = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each entry reads campaignId:progress, for example 1001:0; a broadcast without a
                // progress extra is recorded with -1.
                progress.add(intent.getStringExtra("campaignId") + ":" + intent.getIntExtra("progress", -1));
            }
        }, new IntentFilter("com.ralvinia.smartcircle.remoteds.CAMPAIGN_DOWNLOAD_PROGRESS"));

        // RDSStateMachineService starts it so
        device.app.startService(new Intent(device.app, MediaDownloadService.class));
        // Waits until 1003 reports 100 or 60 seconds pass, stepping the device 200 ms at a time;
        // on timeout the assertions below show what is missing.
        for (long end = System.currentTimeMillis() + 60000; !progress.contains("1003:100") && System.currentTimeMillis() < end; ) {
            device.run(200);
        }

        File served = new File("stubs/backend/data/files/media");
        File dir = MediaDownloadService.getCampaignDirectory(device.app, "1001");
        assertArrayEquals(Files.readAllBytes(new File(served, "idle.mp4").toPath()), Files.readAllBytes(new File(dir, "idle.mp4").toPath()));
        // The intro shares the idle link, so intro.mp4 must hold the same bytes as the served
        // idle.mp4.
        assertArrayEquals(Files.readAllBytes(new File(served, "idle.mp4").toPath()), Files.readAllBytes(new File(dir, "intro.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(served, "image.png").toPath()), Files.readAllBytes(new File(dir, "lifted.png").toPath()));
        // A url touch action saves no video, so no touched file is found.
        assertEquals(null, MediaDownloadService.findVideo(dir, "touched", "landscape"));
        File playlist = new File(MediaDownloadService.getCampaignDirectory(device.app, "1002"), "web/playlist");
        assertTrue(new File(playlist, "image.png").isFile());
        assertTrue(new File(playlist, "promo.zip").isFile());
        // The zip item is kept as promo.zip and also unpacked into a non-empty promo folder.
        assertTrue(new File(playlist, "promo").list().length > 0);

        Map<String, CampaignMediaPreferences> media = CampaignRegistry.getInstance().getCampaignMedia(device.app);
        assertTrue(media.get("1001").isDownloaded() && media.get("1001").isComplete());
        assertTrue(media.get("1002").isDownloaded() && media.get("1002").isComplete());
        // The unserved file leaves 1003 not downloaded, and the HTTP status is kept as its status
        // text.
        assertFalse(media.get("1003").isDownloaded());
        assertEquals("HTTP 404", media.get("1003").getStatus());
        // containsAll lets intermediate percentages arrive too; the list itself is the failure
        // message.
        assertTrue(progress.toString(), progress.containsAll(List.of("1001:0", "1001:100", "1002:100", "1003:0")));
    }
}
