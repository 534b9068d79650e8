/*
 * Drives MediaPlayerActivity end to end under Robolectric. setUp makes a standalone device with
 * campaign 1001 stored and its media folder created, starts the state machine service and the UI
 * pulse, and enables playback. Each test then dispatches ReportConfig events through the app's
 * notifier and uses until() to advance the device 100 ms at a time until the expected view shows.
 * A hub observer records every payload dispatched after setUp, so tests can check what the player
 * itself posted. Shared singletons such as ConfigSettings, ReportEnabled and TheApp.timeOffset
 * outlive a test, so tearDown puts back the values the tests change.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.test.platform.app.InstrumentationRegistry;

import app.campaign.ReportConfig;
import app.campaign.ReportEnabled;
import app.campaign.ReportLocationKey;
import app.campaign.ReportManagersAround;
import app.discovery.ConfigSettings;
import events.Subscriber;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.common.Config;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;
import com.ralvinia.smartcircle.remoteds.data.MediaItemPlaylistKt;
import com.ralvinia.smartcircle.remoteds.services.MediaDownloadService;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import registry.CampaignRegistry;

/**
 * The player as the app runs it: the UI pulse opens it once the state machine enables it, and the
 * campaign arrives as a ReportConfig through the app's event hub, with its media in the campaign
 * folder where MediaDownloadService stores them. Conscrypt is off: with Robolectric's Conscrypt the
 * JDK's TLS to the backend stand-in (the playlist downloads) fails.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MediaPlayerActivityTest {

    /**
     * Must equal the CampaignID stored in setUp and names the campaign folder. That is why the
     * asserted media URIs end in campaigns/1001/.
     */
    private static final String ID = "1001";
    /**
     * campaign() sets this as every campaign's button text, and the web tests also use it as body
     * or idle URL. Loaded-URL assertions compare against it.
     */
    private static final String PAGE = "https://data.signage.example/media/page.html";
    /**
     * Raised before every settings import, so each import in this class passes a larger version
     * number than the one before.
     */
    private static int configVersion;

    private TestDevice device;
    private File dir;
    /**
     * A copy-on-write list, so a test can iterate it while the observer is appending without a
     * ConcurrentModificationException.
     */
    private final List<Object> posted = new CopyOnWriteArrayList<>();
    /**
     * Added at the end of setUp, so the dispatches made during setUp itself are not recorded.
     */
    private final Subscriber hubObserver = (source, payload) -> posted.add(payload);

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        // Holding the home role means the app does not ask for it. MainActivityTest shows that
        // asking for the role finishes the activity.
        shadowOf(device.app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        // Playback goes through the plain video views unless a test imports useExoPlayer true.
        // "1234" is the PIN that the PIN test expects to be accepted.
        settings("{\"useExoPlayer\":false,\"introInterval\":1,\"pin\":\"1234\"}");
        // A standalone device with its location key is ready to play. The settings object
        // outlives each test's preferences and stores only changes, hence the detours.
        ConfigSettings.getInstance().setManagementMode(Config.NONE);
        ConfigSettings.getInstance().setManagementMode(Config.STANDALONE);
        TheApp.getNotifier().dispatch(ReportLocationKey.getInstance().setLocationKey(""));
        TheApp.getNotifier().dispatch(ReportLocationKey.getInstance().setLocationKey("LK-PLAYER-TEST"));
        // Stores campaign 1001 as active; the key 0 only serves as the map key handed to
        // storeCampaigns.
        ConcurrentHashMap<Integer, CampaignPreferences> stored = new ConcurrentHashMap<>();
        stored.put(0, CampaignPreferences.fromJson(null, true, new JSONObject().put("CampaignID", 1001).put("Active", true)));
        CampaignRegistry.getInstance().storeCampaigns(stored, device.app);
        // Tests write their media into this folder, which is the one MediaDownloadService resolves
        // for the campaign id.
        dir = MediaDownloadService.getCampaignDirectory(device.app, ID);
        dir.mkdirs();
        // The app's start: MainActivity starts the state machine and the UI pulse, then the
        // campaign is started.
        device.app.startService(new Intent(device.app, RDSStateMachineService.class));
        // The refresh task runs on this static handler, so the handler has to be assigned before
        // the first pulse is scheduled one second out.
        MediaPlayerActivity.handler = new Handler(Looper.getMainLooper());
        MediaPlayerActivity.handler.postDelayed(MediaPlayerActivity.uiRefreshTask, 1000);
        // Lets the service start before playback is enabled, in the same order as at app start.
        device.run(100);
        // Once enabled, the pulse opens the player; player() waits for that to happen.
        TheApp.getNotifier().dispatch(ReportEnabled.getInstance().setEnabled(true));
        TheApp.getNotifier().addSubscriber(hubObserver);
    }

    @After
    public void tearDown() {
        // The notifier outlives this test instance, so the observer is removed to stop it
        // appending to a list nobody reads.
        TheApp.getNotifier().removeSubscriber(hubObserver);
        // ReportEnabled is a shared instance, so it is set back to disabled for the next test.
        TheApp.getNotifier().dispatch(ReportEnabled.getInstance().setEnabled(false));
        // The intro test changes the clock offset; zeroing it keeps later tests on the plain
        // clock.
        TheApp.timeOffset = 0L;
        // Closing the device also closes the player; the intro test relies on this to check that
        // its ExoPlayer is released.
        device.close();
    }

    @Test
    public void playsThePostedCampaignForEachTrigger() throws Exception {
        // A few bytes of text are enough here, because only the URI handed to the video view is
        // checked.
        write(new File(dir, "idle.mp4"), "video");
        // A real PNG, so the image view ends up holding a BitmapDrawable.
        png(new File(dir, "lifted.png"), 4, 2);

        // Marked as changed, because it is the first campaign the player receives.
        ReportConfig idle = campaign("idle", "video", true);
        idle.setIdleAction("video");
        idle.setLiftedAction("pic");
        post(idle);
        MediaPlayerActivity player = player();
        until(10, () -> player.binding.firstVideo.getVisibility() == View.VISIBLE);
        // The file is named after the trigger, with the extension of the action: idle with video
        // gives idle.mp4, and lifted with pic gives lifted.png.
        assertTrue(shadowOf(player.binding.firstVideo).getVideoURIString().endsWith("campaigns/1001/idle.mp4"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

        // Not marked as changed: the same campaign, only with a new trigger.
        ReportConfig lifted = campaign("lifted", "pic", false);
        lifted.setIdleAction("video");
        lifted.setLiftedAction("pic");
        post(lifted);
        until(10, () -> player.binding.secondImage.getVisibility() == View.VISIBLE);
        assertTrue(player.binding.secondImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, player.binding.firstVideo.getVisibility());

        // No body or idle URL is set, so the page the third web view loads can only come from the
        // button text that campaign() sets.
        ReportConfig touched = campaign("touched", "url", false);
        touched.setIdleAction("video");
        touched.setLiftedAction("pic");
        post(touched);
        until(10, () -> player.binding.thirdWeb.getVisibility() == View.VISIBLE);
        assertEquals(PAGE, shadowOf(player.binding.thirdWeb).getLastLoadedUrl());
        assertEquals(View.GONE, player.binding.secondImage.getVisibility());

        ReportConfig app = campaign("touched", "app", false);
        app.setIdleAction("video");
        app.setLiftedAction("pic");
        // No package with this name is installed on the test device, so the player is expected to
        // open MissingAppActivity naming it.
        app.setClickUrl("com.example.shop");
        app.setTrackingId("");
        post(app);
        until(10, () -> device.current() instanceof MissingAppActivity);
        assertTrue(TestDevice.screenText(device.current()).contains("com.example.shop"));
    }

    @Test
    public void liftedPagesKeepTheirPageOrLoadItAgainAsTheirActionSays() throws Exception {
        // Tells the player ahead of time that the lifted action is a split page showing PAGE.
        ReportConfig split = campaign("idle", "pic", true);
        split.setLiftedAction("urlsplit");
        split.setBody(PAGE);
        post(split);
        MediaPlayerActivity player = player();
        until(10, () -> player.binding.firstImage.getVisibility() == View.VISIBLE);

        // The thumbnail value is the one the page's price-tag call receives, as the M2 check below
        // shows.
        ReportConfig lift = campaign("lifted", "urlsplit", false);
        lift.setLiftedAction("urlsplit");
        lift.setBody(PAGE);
        lift.setThumbnailUrl("M1");
        post(lift);
        until(10, () -> player.binding.secondWeb.getVisibility() == View.VISIBLE);
        assertEquals(PAGE, shadowOf(player.binding.secondWeb).getLastLoadedUrl());
        // Another lifted product: a split page only gets the new price tags.
        lift.setThumbnailUrl("M2");
        post(lift);
        // The same split page is not reloaded. Instead, the JavaScript call with the new thumbnail
        // value becomes the last loaded URL.
        until(10, () -> "javascript:insertPricetags('M2')".equals(shadowOf(player.binding.secondWeb).getLastLoadedUrl()));

        // A plain page is blanked when the product is put back and loaded again on the next lift.
        ReportConfig plain = campaign("lifted", "url", true);
        plain.setLiftedAction("url");
        plain.setBody(PAGE);
        post(plain);
        // Marked as changed, so the plain page is loaded even though the split page already shows
        // PAGE.
        until(10, () -> PAGE.equals(shadowOf(player.binding.secondWeb).getLastLoadedUrl()));
        // Putting the product back, the idle trigger, should hide and blank the web view.
        post(campaign("idle", "pic", false));
        until(10, () -> player.binding.secondWeb.getVisibility() == View.GONE);
        assertEquals("about:blank", shadowOf(player.binding.secondWeb).getLastLoadedUrl());
        plain = campaign("lifted", "url", false);
        plain.setLiftedAction("url");
        plain.setBody(PAGE);
        post(plain);
        until(10, () -> player.binding.secondWeb.getVisibility() == View.VISIBLE);
        assertEquals(PAGE, shadowOf(player.binding.secondWeb).getLastLoadedUrl());

        // A page that fails to load is loaded again a second later, the main thread free meanwhile.
        player.binding.secondWeb.loadUrl("about:blank");
        // Right after the error the URL is still about:blank, so the reload is scheduled rather
        // than done inside the callback. until() then waits up to 5 s for PAGE to come back.
        shadowOf(player.binding.secondWeb).getWebViewClient().onReceivedError(player.binding.secondWeb, -2, "offline", PAGE);
        assertEquals("about:blank", shadowOf(player.binding.secondWeb).getLastLoadedUrl());
        until(5, () -> PAGE.equals(shadowOf(player.binding.secondWeb).getLastLoadedUrl()));
    }

    @Test
    public void introPlaysOnTheCorrectedMinuteAfterAnErrorAndIsReleasedOnClose() throws Exception {
        png(new File(dir, "idle.png"), 4, 2);
        write(new File(dir, "intro.mp4"), "video");
        // The NTP offset puts the corrected clock 35 s into a minute: the intro is due in 25 s.
        long corrected = System.currentTimeMillis();
        // Sets the corrected clock, now + offset, to exactly 35 s into a minute. For example, if
        // now is 12 s into its minute, the offset is 23000 ms and now + offset is 35 s in, which
        // leaves 25 s to the next whole minute.
        TheApp.timeOffset = 35000L - corrected % 60000L;
        // The next whole corrected minute, which is the earliest time the intro may start.
        long due = corrected + TheApp.timeOffset + 25000L;

        post(campaign("idle", "pic", true));
        MediaPlayerActivity player = player();
        until(10, () -> player.binding.firstImage.getVisibility() == View.VISIBLE);
        // The media server died while the intro was prepared.
        shadowOf(player.binding.secondVideo).getOnErrorListener().onError(null, 100, 0);

        // Kept so the loop below can put the offset back on every round.
        long offset = TheApp.timeOffset;
        // The 40 s limit covers the 25 s wait plus some slack.
        until(40, () -> {
            TheApp.timeOffset = offset; // what SensorService keeps from its NTP answers
            return player.binding.secondVideo.getVisibility() == View.VISIBLE;
        });
        // The intro must not have started before the corrected minute.
        assertTrue(System.currentTimeMillis() + TheApp.timeOffset >= due);
        assertTrue(shadowOf(player.binding.secondVideo).getVideoURIString().endsWith("campaigns/1001/intro.mp4"));
        assertEquals(View.GONE, player.binding.firstImage.getVisibility());

        // When the intro completes, the player should return to the idle image.
        shadowOf(player.binding.secondVideo).getOnCompletionListener().onCompletion(null);
        until(10, () -> player.binding.secondVideo.getVisibility() == View.GONE
                && player.binding.firstImage.getVisibility() == View.VISIBLE);

        // Fetched before closing, so the player instance can still be checked after the device is
        // torn down.
        ExoPlayer intro = (ExoPlayer) player.binding.secondPlayer.getPlayer();
        device.close();
        assertTrue(intro.isReleased());
    }

    @Test
    public void fiveCornerTapsAskForThePinAndOnlyTheRightOneLeaves() throws Exception {
        post(campaign("idle", "pic", true));
        MediaPlayerActivity player = player();
        // The tap coordinates come from the window's decor view, so the corner tap is its
        // bottom-right pixel.
        View decor = player.getWindow().getDecorView();
        // Four corner taps followed by one tap at the top left must not open the PIN dialog.
        for (int i = 0; i < 4; i++) tap(player, decor.getWidth() - 1, decor.getHeight() - 1);
        tap(player, 1, 1);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Five corner taps in a row open the PIN dialog.
        for (int i = 0; i < 5; i++) tap(player, decor.getWidth() - 1, decor.getHeight() - 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(device.app.getString(R.string.label_enter_pin), shadowOf(dialog).getTitle().toString());

        // A wrong PIN shows the incorrect-PIN toast and changes nothing: no ReportEnabled is
        // posted and no activity is started.
        enterPin(dialog, "0000");
        assertEquals(device.app.getString(R.string.label_incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(posted.contains(ReportEnabled.getInstance()));
        assertEquals(null, shadowOf(device.app).peekNextStartedActivity());

        // The dialog closed after the wrong PIN, so it has to be opened again with five more taps.
        for (int i = 0; i < 5; i++) tap(player, decor.getWidth() - 1, decor.getHeight() - 1);
        enterPin(ShadowAlertDialog.getLatestAlertDialog(), "1234");
        // The right PIN posts a disabled ReportEnabled and starts MainActivity.
        assertTrue(posted.contains(ReportEnabled.getInstance()));
        assertFalse(ReportEnabled.getInstance().isEnabled());
        assertEquals(MainActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dpadVolumeBackAndTheTvLeaveHint() throws Exception {
        post(campaign("idle", "pic", true));
        MediaPlayerActivity player = player();
        // The campaign's start armed one volume key press to ask for the PIN.
        key(player, KeyEvent.KEYCODE_VOLUME_UP);
        AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(volume.isShowing());
        volume.dismiss();
        // A second volume press opens no new dialog, because the one armed press has been used up.
        key(player, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertSame(volume, ShadowAlertDialog.getLatestAlertDialog());
        // A new enabled ReportEnabled arms the volume key again, as the campaign's start did.
        TheApp.getNotifier().dispatch(ReportEnabled.getInstance().setEnabled(true));
        key(player, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertNotSame(volume, ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The centre key follows the same rule as the corner taps: four presses do nothing and the
        // fifth opens a dialog.
        for (int i = 0; i < 4; i++) key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Back leaves only where the home check is off (debug mode).
        player.onBackPressed();
        assertEquals(null, shadowOf(device.app).peekNextStartedActivity());
        // With debug mode on, back should disable playback and start MainActivity.
        ConfigSettings.getInstance().setDebugMode(true);
        player.onBackPressed();
        assertFalse(ReportEnabled.getInstance().isEnabled());
        assertEquals(MainActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());

        // On a TV, leaving the player disables the campaign.
        TheApp.getNotifier().dispatch(ReportEnabled.getInstance().setEnabled(true));
        // The leanback feature is what marks the device as a TV.
        shadowOf(device.app.getPackageManager()).setSystemFeature("android.software.leanback", true);
        // Cleared so that only what the user-leave callback posts is counted.
        posted.clear();
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(player);
        assertTrue(posted.contains(ReportEnabled.getInstance()));
        assertFalse(ReportEnabled.getInstance().isEnabled());
    }

    @Test
    public void theAndroidBridgeAnswersThePage() throws Exception {
        write(new File(dir, "clip.mp4"), "video");
        ReportConfig web = campaign("idle", "web", true);
        web.setIdleAction("web");
        web.setIdleUrl(PAGE);
        // The video URL serves as the bridge's storage key; switching it below gives the page a
        // separate set of stored values.
        web.setVideoUrl("SCID-1");
        web.setClicked(true);
        post(web);
        MediaPlayerActivity player = player();
        until(10, () -> player.binding.firstWeb.getVisibility() == View.VISIBLE);
        assertEquals(PAGE, shadowOf(player.binding.firstWeb).getLastLoadedUrl());

        // The bridge is registered on the web view under the name "Android".
        MediaPlayerActivity.PlaylistJsBridge bridge =
                (MediaPlayerActivity.PlaylistJsBridge) shadowOf(player.binding.firstWeb).getJavascriptInterface("Android");
        bridge.logMessage("hello");
        bridge.write("basket", "3 items");
        // A value of 2049 characters leaves the stored "3 items" in place, and a name of 201
        // characters stores nothing.
        bridge.write("basket", new String(new char[2049]).replace('\0', 'x'));
        bridge.write(new String(new char[201]).replace('\0', 'n'), "too long a name");
        assertEquals("3 items", bridge.read("basket"));
        assertEquals("", bridge.read(new String(new char[201]).replace('\0', 'n')));
        // Each campaign's storage key keeps its own values.
        web.setChanged(false);
        web.setVideoUrl("SCID-2");
        post(web);
        device.run(200);
        assertEquals("", bridge.read("basket"));

        // The page asks for a video by file name, and the video view replaces the web view.
        bridge.playVideoPlaylistNoRefresh("clip.mp4");
        until(10, () -> player.binding.firstVideo.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(player.binding.firstVideo).getVideoURIString().endsWith("campaigns/1001/clip.mp4"));
        assertEquals(View.GONE, player.binding.firstWeb.getVisibility());
    }

    @Test
    public void thePageAsksExoPlayerForTheNamedVideoNotTheIdleOne() throws Exception {
        // Switches playback to ExoPlayer, so videos show in firstPlayer instead of the plain video
        // view.
        settings("{\"useExoPlayer\":true}");
        write(new File(dir, "idle.mp4"), "video");
        write(new File(dir, "clip.mp4"), "video");
        ReportConfig video = campaign("idle", "video", true);
        video.setIdleAction("video");
        post(video);
        MediaPlayerActivity player = player();
        until(10, () -> player.binding.firstPlayer.getVisibility() == View.VISIBLE);
        assertTrue(playing(player).endsWith("campaigns/1001/idle.mp4"));

        ReportConfig web = campaign("idle", "web", true);
        web.setIdleAction("web");
        web.setIdleUrl(PAGE);
        web.setClicked(true);
        post(web);
        until(10, () -> player.binding.firstWeb.getVisibility() == View.VISIBLE);
        ((MediaPlayerActivity.PlaylistJsBridge) shadowOf(player.binding.firstWeb).getJavascriptInterface("Android"))
                .playVideoPlaylistNoRefresh("clip.mp4");
        until(10, () -> player.binding.firstPlayer.getVisibility() == View.VISIBLE && playing(player).endsWith("clip.mp4"));
    }

    @Test
    public void playerBroadcastUpdatesAndResets() throws Exception {
        write(new File(dir, "idle.mp4"), "video");
        ReportConfig video = campaign("idle", "video", true);
        video.setIdleAction("video");
        post(video);
        MediaPlayerActivity player = player();
        until(10, () -> player.binding.firstVideo.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, player.binding.firstPlayer.getVisibility());

        // The location's management level changes to one whose settings use ExoPlayer:
        // ConfigSettings tells the player to update.
        ConfigSettings.getInstance().importNomanConfig(++configVersion, "{\"useExoPlayer\":true}");
        TheApp.getNotifier().dispatch(ReportManagersAround.getInstance().setCount(0));
        until(10, () -> player.binding.firstPlayer.getVisibility() == View.VISIBLE);
        assertTrue(playing(player).endsWith("campaigns/1001/idle.mp4"));

        // A wipe resets the player.
        ConfigSettings.getInstance().reset();
        until(10, player::isFinishing);
    }

    @Test
    public void webPlaylistPageIsBuiltAsItsItemsArrive() throws Exception {
        // Uses a second campaign id, so the built page and its downloads land in their own folder.
        File web = new File(MediaDownloadService.getCampaignDirectory(device.app, "1002"), "web");
        ReportConfig playlist = campaign("idle", "web", true);
        playlist.setCampaignId("1002");
        playlist.setIdleAction("web");
        playlist.setIdleUrl("");
        playlist.setExpanded(true);
        // The items are listed out of order (2, 1, 3). The built page is expected to follow the
        // index, so image comes before video, then promo, as the order check below shows.
        playlist.setPlaylist(MediaItemPlaylistKt.parsePlaylistJson("["
                + "{\"index\":\"2\",\"filename\":\"idle\",\"type\":\"video\",\"file_url\":\"https://data.signage.example/media/idle.mp4\",\"duration\":\"10\"},"
                + "{\"index\":\"1\",\"filename\":\"image\",\"type\":\"pic\",\"file_url\":\"https://data.signage.example/media/image.png\",\"duration\":\"5\"},"
                + "{\"index\":\"3\",\"filename\":\"promo\",\"type\":\"web\",\"file_url\":\"https://data.signage.example/media/promo.zip\",\"duration\":\"8\"}]"));
        post(playlist);
        MediaPlayerActivity player = player();
        String page = "file://" + new File(web, "sc-idle-index.html").getAbsolutePath();
        // Waits up to 30 s for the downloads, then for the web view to load the built page and for
        // that page to contain the promo iframe.
        until(30, () -> page.equals(shadowOf(player.binding.firstWeb).getLastLoadedUrl())
                && read(new File(web, "sc-idle-index.html")).contains("<iframe"));

        assertTrue(new File(web, "playlist/image.png").isFile());
        assertTrue(new File(web, "playlist/idle.mp4").isFile());
        // The promo zip is expected to be unpacked into its own folder, which has its own index
        // page.
        assertTrue(new File(web, "playlist/promo/sc-idle-index.html").isFile());
        String html = read(new File(web, "sc-idle-index.html"));
        int image = html.indexOf("<img src=\"playlist/image.png\">");
        int video = html.indexOf("<source src=\"playlist/idle.mp4\"");
        int promo = html.indexOf("<iframe src=\"playlist/promo/sc-idle-index.html\"");
        assertTrue(html, 0 < image && image < video && video < promo);
        assertEquals(View.VISIBLE, player.binding.firstWeb.getVisibility());
    }

    @Test
    public void nativePlaylistPlaysItsVideosInTurnOnExoPlayer() throws Exception {
        settings("{\"useExoPlayer\":true}");
        // The videos are placed where playlist items are expected; their file_url is left empty.
        File folder = new File(dir, "web/playlist");
        folder.mkdirs();
        write(new File(folder, "first.mp4"), "video");
        write(new File(folder, "second.mp4"), "video");
        ReportConfig playlist = campaign("idle", "web", true);
        playlist.setIdleAction("web");
        playlist.setIdleUrl("");
        playlist.setExpanded(true);
        playlist.setPlaylist(MediaItemPlaylistKt.parsePlaylistJson("["
                + "{\"index\":\"2\",\"filename\":\"second\",\"type\":\"video\",\"file_url\":\"\",\"duration\":\"1\"},"
                + "{\"index\":\"1\",\"filename\":\"first\",\"type\":\"video\",\"file_url\":\"\",\"duration\":\"1\"}]"));
        post(playlist);
        MediaPlayerActivity player = player();
        // The stand-in videos cannot be decoded: each one fails and the next one is played.
        until(10, () -> player.binding.firstPlayer.getVisibility() == View.VISIBLE && playing(player).endsWith("first.mp4"));
        until(10, () -> playing(player).endsWith("second.mp4"));
        until(10, () -> playing(player).endsWith("first.mp4"));
        assertEquals(View.GONE, player.binding.firstWeb.getVisibility());
    }

    /**
     * Dispatches a manager count of 1 before importing, so the managed configuration is applied
     * with a version one higher than the last.
     */
    private static void settings(String json) {
        // As SettingsLoaderService applies the hub's managed configuration.
        TheApp.getNotifier().dispatch(ReportManagersAround.getInstance().setCount(1));
        ConfigSettings.getInstance().importManagedConfig(++configVersion, json);
    }

    /** The campaign as RDSStateMachineService.sendCampaignToPlay fills it. */
    private static ReportConfig campaign(String trigger, String action, boolean changed) {
        // Every field is assigned here, so the result does not depend on values left in whatever
        // object getInstance returns. Callers change idle or lifted actions afterwards as they
        // need.
        ReportConfig c = ReportConfig.getInstance();
        c.setChanged(changed);
        c.setCampaignId(ID);
        c.setActive(true);
        c.setIdleAction("pic");
        c.setIdleUrl("");
        c.setLiftedAction("video");
        c.setBody("");
        c.setDeviceId("url");
        c.setButtonText(PAGE);
        c.setPriority(1);
        c.setClicked(false);
        c.setVideoUrl("");
        c.setThumbnailUrl("");
        c.setExpanded(false);
        c.setPlaylist(null);
        c.setPlaylistId("");
        c.setVersion(1);
        c.setAction(action);
        c.setTrigger(trigger);
        return c;
    }

    private static void post(ReportConfig campaign) {
        // The campaign goes through the same notifier the state machine uses. The player reacts
        // only while until() runs the device.
        TheApp.getNotifier().dispatch(campaign);
    }

    /** Runs the device until the pulse has opened the player. */
    private MediaPlayerActivity player() {
        until(10, () -> device.current() instanceof MediaPlayerActivity);
        return (MediaPlayerActivity) device.current();
    }

    /**
     * Checks the condition before each step, so a condition that already holds costs no device
     * time. It fails once System.currentTimeMillis passes the deadline and otherwise advances the
     * device 100 ms per round.
     */
    private void until(int seconds, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in " + seconds + " s", System.currentTimeMillis() < deadline);
            device.run(100);
        }
    }

    private static String playing(MediaPlayerActivity player) {
        Player exo = player.binding.firstPlayer.getPlayer();
        // Returns "" when there is no ExoPlayer or no current item, so the endsWith checks fail
        // and until() keeps polling.
        return exo == null || exo.getCurrentMediaItem() == null ? ""
                : String.valueOf(exo.getCurrentMediaItem().localConfiguration.uri);
    }

    private static void tap(MediaPlayerActivity player, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point count as one tap.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void key(MediaPlayerActivity player, int code) {
        // Calls onKeyDown directly with only the key-down event, skipping the window's key
        // dispatch.
        player.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static void enterPin(AlertDialog dialog, String pin) {
        // The dialog's first EditText in depth-first order, which is taken to be the PIN field.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so that the toast, dispatches and activity starts caused by the
        // click happen before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first view of the type, or null if there
     * is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void png(File file, int width, int height) throws IOException {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns "" when the file cannot be read, so a wait on a page that is not written yet keeps
     * polling instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
