/*
 * Drives a full-screen kiosk player that shows a campaign's content for three sensor events, idle,
 * lifted and touched, as a video, an image, a web page, a playlist or an external app. The static
 * campaignListener copies each ReportConfig into the static lastNotification fields and posts
 * mediaStateTask on the shared main handler. That task launches an app or the home screen, or
 * calls updateMedia on the resumed instance, which reloads media when a new campaign is flagged
 * and then shows the current event's views while hiding the rest. A 100 ms uiRefreshTask started
 * in onCreate keeps foreground state, immersive mode, the PIN dialog timeout and the root layout
 * size in step, and a background thread started in onResume schedules the intro video through
 * IntroMode. Video goes through VideoView or ExoPlayer as ConfigSettings chooses, and static code
 * reaches the activity only through activeInstance, which is set between onResume and onPause, so
 * that code skips or retries whenever it is null.
 */
package com.ralvinia.smartcircle.remoteds.activities;

import kotlin.Unit;

import com.ralvinia.smartcircle.remoteds.databinding.ActivityMediaPlayerBinding;
import dispatch.EventDispatcher;
import storage.Prefs;
import app.discovery.ConfigSettings;
import util.DeviceIds;
import app.campaign.ReportRegistry;
import app.campaign.ReportConfig;
import app.campaign.ReportEnabled;
import events.Subscriber;
import events.Listener;
import events.Notifier;
import timber.log.Timber;
import app.analytics.AnalyticsTracker;
import campaign.CampaignFiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;

import com.ralvinia.smartcircle.remoteds.R;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.MediaItemPlaylistKt;
import com.ralvinia.smartcircle.remoteds.data.MediaSource;
import com.ralvinia.smartcircle.remoteds.data.PlaybackMode;
import com.ralvinia.smartcircle.remoteds.services.MediaDownloadService;
import com.ralvinia.smartcircle.remoteds.services.RDSStateMachineService;
import com.ralvinia.smartcircle.remoteds.services.SensorService;
import com.ralvinia.smartcircle.remoteds.services.SettingsLoaderService;
import com.ralvinia.smartcircle.remoteds.services.TCPCommandService;
import com.ralvinia.smartcircle.remoteds.services.UDPBroadcastService;
import com.ralvinia.smartcircle.remoteds.services.UDPReceiverService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * This activity plays assets (video, image, URL) for different states (idle, lifted, touched).
 */
public class MediaPlayerActivity
        extends androidx.appcompat.app.AppCompatActivity
{
    private static final String TAG = "MediaPlayerActivity";
    /**
     * True when the current campaign's idle web content is a playlist. The listener compares it
     * with its previous value to decide on a rebuild, and video completions call finishedVideo in
     * the idle page only while it is set.
     */
    private static volatile boolean lastNotificationIsPlayList;
    /**
     * Background thread running introVideoTask. onResume starts it only while this is null, and
     * nothing here clears it, so one loop serves every later instance of the activity.
     */
    private static Thread introThread;
    /**
     * Size used to lay out rootLayout. updateMedia fills it from the parent view, then from the
     * default display, whenever either value is still zero, and uiRefreshTask swaps the two for 90
     * and 270 degree rotations.
     */
    public static volatile int videoWidth;
    public static volatile int videoHeight;
    /**
     * Set to true at every pulse of uiRefreshTask that runs.
     */
    public static volatile boolean uiRunning = true;
    /**
     * This flags if the activity is in the background.
     */
    public static volatile boolean isPaused;
    /**
     * True while this activity is in front: set in onCreate and onResume, cleared in onPause and
     * hide(). uiRefreshTask compares it with isPlayerEnabled to decide whether to call show() or
     * hide().
     */
    public static volatile boolean isForeground;
    /**
     * This flag indicates if THIS player is active (i.e. on foreground and focus)
     */
    public static volatile boolean isPlayerEnabled;
    /**
     * Armed by an enabled ReportEnabled event; the next volume key then opens the PIN dialog once
     * and disarms it.
     */
    public static volatile boolean pinOnVolumeEnabled;
    /**
     * Time of the last activity start in show(), used to allow at most one start per second.
     */
    public static long lastShowTime;
    /**
     * Package, with an optional class on the next line, of the external app the campaign wants in
     * front; empty means none. While it is set, uiRefreshTask relaunches it whenever this activity
     * or MainActivity is visible.
     */
    private static String currentPackage = "";
    private static String currentClass = "";
    /**
     * Copied from the campaign when its media is loaded; when true, every app launch also sets
     * RDSStateMachineService.screenOn to false.
     */
    private static boolean disableScreenOnApp;
    /**
     * The signal that we want "home" to be active now
     */
    private static boolean homeActive;
    /**
     * The resumed instance, set in onResume and cleared in onPause. Static tasks and the intro
     * thread read it once per pass and skip instance work when it is null.
     */
    private static MediaPlayerActivity activeInstance;
    /**
     * Pulse counters for uiRefreshTask. idleLoopCount runs 0..10 and wraps every 11 pulses, about
     * 1.1 s; idleCycleCount counts those wraps 0..5, so it is zero for 11 of every 66 pulses,
     * about once every 6.6 s.
     */
    private static int idleLoopCount;
    private static int idleCycleCount;
    /**
     * Bottom-right corner taps counted by dispatchTouchEvent, with the time of the first one; five
     * in a row open the PIN dialog, and uiRefreshTask drops a count whose first tap is more than 5
     * s old.
     */
    private static int touchCount;
    /**
     * Centre key presses counted by onKeyDown, with the time of the first press; five open the PIN
     * dialog and uiRefreshTask drops the count after 5 s.
     */
    private static int keyPressCount;
    private static long touchStartTime;
    private static long keyStartTime;
    /**
     * Set when any received config was cached and cleared only when updateMedia reloads media, so
     * a cached config is not lost when a non-cached one arrives before the next load.
     */
    private static volatile boolean lastNotificationCache;
    /**
     * The fields from here to lastNotificationVersion hold the latest campaign config. The
     * listener writes them from whatever thread notifies it and the main thread reads them, hence
     * volatile; updateMedia and the launch code read only these fields, never the config object.
     */
    private static volatile String lastNotificationId = "";
    private static volatile boolean lastNotificationHasIdle;
    private static volatile String lastNotificationAction = "";
    private static volatile String lastNotificationEvent = "";
    private static volatile String lastNotificationLiftAction = "";
    private static volatile String lastNotificationTouchAction = "";
    private static volatile String lastNotificationIdleAction = "";
    private static volatile String lastNotificationLiftURL = "";
    private static volatile String lastNotificationTouchURL = "";
    private static volatile String lastNotificationIdleURL = "";
    private static volatile String lastNotificationLiftPackage = "";
    private static volatile String lastNotificationLiftClass = "";
    private static volatile String lastNotificationTouchPackage = "";
    private static volatile String lastNotificationTouchClass = "";
    private static volatile String lastNotificationIdlePackage = "";
    private static volatile String lastNotificationIdleClass = "";
    /**
     * Orientation request: 1 locks portrait, 2 locks landscape, and other values follow the device
     * through applyOrientation. The value 0 also turns off software rendering and rotation in
     * onCreate and uiRefreshTask; -1 means no campaign has been received yet.
     */
    private static volatile int lastNotificationOrientation = -1;
    private static volatile boolean lastNotificationSound;
    private static volatile boolean lastNotificationWaitAfterWebTouch;
    private static volatile boolean lastNotificationInterruptVideo;
    private static volatile boolean lastNotificationNativePlay;
    private static volatile String lastNotificationStorageKey = "";
    private static volatile String lastNotificationTargetModels = "";
    private static volatile String lastNotificationLabel = "";
    private static volatile boolean lastNotificationOption;
    private static volatile boolean lastNotificationDisableScreenOnApp;
    /**
     * Raw playlist items of the campaign, also replaced by setSchedule; updateMedia walks them as
     * model.MediaItem entries.
     */
    private static volatile List lastNotificationPlaylist = new ArrayList<>();
    /**
     * Requests that the idle playlist page or native playlist be rebuilt. Raised when the playlist
     * changes, an item finishes downloading or a refresh broadcast arrives; cleared once a page or
     * native playlist is built.
     */
    private static volatile boolean lastNotificationNeedBuildPlaylist = false;
    private static volatile String lastNotificationPlaylistKey = "";
    private static volatile int lastNotificationVersion = 0;
    /**
     * Intro video state shared by the intro thread, the main thread and the player callbacks.
     */
    private static volatile IntroMode introMode = IntroMode.RESET;
    /**
     * Set by PlaylistJsBridge to play a single playlist file in the idle player on the next
     * updateMedia pass; cleared once that pass runs and on idle completion or error.
     */
    private static volatile boolean showPlaylistPlayerOnce = false;
    /**
     * Absolute path of that file: the campaign media directory plus the name sent from the page.
     */
    private static volatile String playlistVideoPath = "";
    /**
     * Local dispatcher for ReportEnabled and ReportRegistry events; subscribers join and leave
     * through campaignListener.
     */
    private static final EventDispatcher campaignBus = new EventDispatcher();
    /**
     * Main-thread handler created once in onCreate and shared by every instance; the static tasks
     * post themselves on it. Several paths check it for null because a campaign may arrive before
     * the first onCreate.
     */
    public static Handler handler = null;
    /**
     * Guards the single pending three-hour recreate. It is static so that the new instance after
     * recreate() can schedule its own; cleared when the recreate runs and in onDestroy.
     */
    private static volatile boolean recreateScheduled = false;
    /**
     * This runnable executes on the UI thread every pulse and keeps the view in line with the state machine.
     */
    public static final Runnable uiRefreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            // While paused the whole body, including the repost at the end, is skipped, so the
            // pulse stops until something posts this task again.
            uiRunning = true;
            if(!isPaused)
            {
                // Each shared flag is read once so that one pulse decides on consistent values
                // even if another thread changes them meanwhile.
                boolean campaignActive = RDSStateMachineService.isCampaignActive();
                boolean playerEnabled = isPlayerEnabled;
                boolean foreground = isForeground;
                boolean mainVisible = MainActivity.visible;
                idleLoopCount = idleLoopCount + 1;
                int loopCount = idleLoopCount;
                boolean fullFrame = false;
                // Example: pulses 1 to 10 raise idleLoopCount; the 11th makes it 11, so it drops
                // to 0 and idleCycleCount goes up; after the sixth such wrap idleCycleCount
                // reaches 6 and drops to 0.
                if(loopCount > 10)
                {
                    idleLoopCount = 0;
                    idleCycleCount = idleCycleCount + 1;
                    if(idleCycleCount > 5)
                    {
                        idleCycleCount = 0;
                    }
                }
                // Java groups this as (!playerEnabled && !campaignActive) || no app pending, so
                // this branch runs unless an app package is set while the player or a campaign is
                // active; that case goes to the launch branch below.
                if(!playerEnabled && !campaignActive || currentPackage.isEmpty())
                {
                    // With the home action active, the home screen is opened again on every pulse
                    // that finds this activity in front.
                    if(playerEnabled && homeActive)
                    {
                        if(foreground)
                        {
                            DeviceIds.openHome(TheApp.getInstance());
                        }
                    }
                    else if(playerEnabled != foreground)
                    {
                        // The wanted and actual foreground states differ, so the player is brought
                        // up or sent back; show() limits itself to one start per second, which
                        // keeps repeated pulses from stacking starts.
                        if(playerEnabled)
                        {
                            show();
                        }
                        else
                        {
                            hide();
                        }
                    }
                    else if(idleLoopCount == 0)
                    {
                        // Reset the hidden-corner touch count after 5 seconds
                        if(touchCount > 0
                                && System.currentTimeMillis() > touchStartTime + 5000L)
                        {
                            touchCount = 0;
                            touchStartTime = 0L;
                        }
                        // Reset the key press count after 5 seconds
                        if(keyPressCount > 0
                                && System.currentTimeMillis() > keyStartTime + 5000L)
                        {
                            keyPressCount = 0;
                            keyStartTime = 0L;
                        }
                        // This housekeeping runs only on the pulse where idleLoopCount has just
                        // wrapped to 0, about every 1.1 s. The PIN timeout and immersive restore
                        // need a resumed instance and are skipped without one.
                        if(activeInstance != null)
                        {
                            // Close a PIN dialog left without input
                            if(activeInstance.pinDialog != null && System.currentTimeMillis()
                                    > activeInstance.pinDialogTime + 20000L)
                            {
                                try
                                {
                                    // pinDialogTime is refreshed by every key in the dialog, so
                                    // the 20 s limit counts from the last key, not from opening.
                                    // Clearing the field below lets dispatchTouchEvent count
                                    // corner taps again.
                                    activeInstance.pinDialog.dismiss();
                                }
                                catch(Exception e)
                                {
                                    Timber.tag(TAG).e(e);
                                }
                                activeInstance.pinDialog = null;
                            }
                            // Restore immersive mode if a gesture brought the system bars back
                            int systemUiVisibility = activeInstance.getWindow().getDecorView()
                                    .getSystemUiVisibility();
                            // If any of the three flags is missing, all three are set again while
                            // the other visibility bits are kept.
                            if((systemUiVisibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0
                                    || (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                                    || (systemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            {
                                activeInstance.getWindow().getDecorView()
                                        .setSystemUiVisibility(systemUiVisibility
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            }
                        }
                    }
                }
                else if(foreground || mainVisible)
                {
                    // Launch order, repeated in mediaStateTask: an installed package opens
                    // normally; otherwise on Android 11 and later a known class is started
                    // directly; otherwise MissingAppActivity opens with the package name.
                    if(MediaDownloadService.isAppInstalled(currentPackage))
                    {
                        DeviceIds.launchApp(currentPackage, TheApp.getInstance());
                    }
                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !currentClass.isEmpty())
                    {
                        DeviceIds.launchActivity(currentPackage, currentClass, TheApp.getInstance());
                    }
                    else
                    {
                        Intent intent = new Intent(TheApp.getInstance(), MissingAppActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
                        // application context, not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("PackageName", currentPackage);
                        TheApp.getInstance().startActivity(intent);
                    }
                    // With the campaign flag set, showing an app also switches the state machine's
                    // screen flag off.
                    if(disableScreenOnApp)
                    {
                        RDSStateMachineService.screenOn = false;
                    }
                }
                // Render and size checks run on the 11 pulses in every 66 where idleCycleCount is
                // 0, about every 6.6 s, and only with a resumed instance.
                if(idleCycleCount == 0 && activeInstance != null)
                {
                    try
                    {
                        // Same rule as onCreate: any rotation forces software rendering, and
                        // orientation 0 forces hardware rendering with no rotation. The result
                        // must be derived exactly as onCreate does for the comparison with the
                        // stored values to hold.
                        boolean software = ConfigSettings.getInstance().isSoftwareRender();
                        int rotation = ConfigSettings.getInstance().getScreenRotation();
                        if(rotation != 0)
                        {
                            software = true;
                        }
                        if(lastNotificationOrientation == 0)
                        {
                            software = false;
                            rotation = 0;
                        }
                        if(software == activeInstance.softwareRender
                                && rotation == activeInstance.rotation)
                        {
                            // Videos and the intro are always shown unrotated
                            if(activeInstance.currentAction.equals("video")
                                    || activeInstance.introFile != null
                                    && (introMode == IntroMode.SHOWING
                                    || introMode == IntroMode.SHOWN))
                            {
                                // Video and intro views get the unrotated size because updateMedia
                                // resets the root rotation to 0 before showing them.
                                fullFrame = true;
                            }
                            // Example: rotation 90 with videoWidth 1920 and videoHeight 1080 gives
                            // 90 / 90 % 2 = 1, so a page or image gets a 1080 x 1920 root;
                            // rotation 180 gives 2 % 2 = 0 and keeps 1920 x 1080.
                            int width;
                            if(rotation / 90 % 2 == 1 && !fullFrame)
                            {
                                width = videoHeight;
                            }
                            else
                            {
                                width = videoWidth;
                            }
                            int height;
                            if(rotation / 90 % 2 == 1 && !fullFrame)
                            {
                                height = videoWidth;
                            }
                            else
                            {
                                height = videoHeight;
                            }
                            // Resize only when both sizes are known and the root differs, so a
                            // steady screen does not request a layout at every check.
                            if(videoWidth > 0 && videoHeight > 0
                                    && (activeInstance.binding.rootLayout.getWidth() != width
                                    || activeInstance.binding.rootLayout.getHeight() != height))
                            {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) activeInstance.binding.rootLayout
                                        .getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;
                                layoutParams.height = height;
                                layoutParams.width = width;
                                activeInstance.binding.rootLayout.setLayoutParams(layoutParams);
                                activeInstance.binding.rootLayout.requestLayout();
                            }
                        }
                        else
                        {
                            // Restart the activity to apply the new rendering and rotation
                            activeInstance.finish();
                        }
                    }
                    catch(Exception e)
                    {
                        Timber.tag(TAG).e(e);
                    }
                }
                // Removing before posting keeps a single pending copy even if the task was also
                // posted elsewhere; the next pulse follows in 100 ms.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 100L);
            }
        }
    };
    /**
     * This runnable advances the view based on the state machine state.
     */
    private static final Runnable mediaStateTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing is done while paused and no retry is posted; the next post from the listener
            // or a callback runs the task again.
            if(isPaused)
            {
                return;
            }
            // Stale home and app states are dropped once the campaign action is no longer home or
            // app.
            if(homeActive && !lastNotificationAction.equals("home"))
            {
                homeActive = false;
            }
            if(!currentPackage.isEmpty() && !lastNotificationAction.equals("app"))
            {
                currentPackage = "";
                currentClass = "";
            }
            // The first pass with the home action opens the home screen once; homeActive keeps
            // later passes from opening it again.
            if(!homeActive && lastNotificationAction.equals("home"))
            {
                currentPackage = "";
                currentClass = "";
                homeActive = true;
                DeviceIds.openHome(TheApp.getInstance());
                return;
            }
            // The first pass with the app action takes the package and class of the current event
            // and launches them in the same order as uiRefreshTask; later passes find the package
            // set and skip this block.
            if(currentPackage.isEmpty() && lastNotificationAction.equals("app"))
            {
                if(lastNotificationEvent.equals("idle"))
                {
                    currentPackage = lastNotificationIdlePackage;
                    currentClass = lastNotificationIdleClass;
                    homeActive = false;
                    if(MediaDownloadService.isAppInstalled(currentPackage))
                    {
                        DeviceIds.launchApp(currentPackage, TheApp.getInstance());
                    }
                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !currentClass.isEmpty())
                    {
                        DeviceIds.launchActivity(currentPackage, currentClass, TheApp.getInstance());
                    }
                    else
                    {
                        Intent intent = new Intent(TheApp.getInstance(), MissingAppActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("PackageName", currentPackage);
                        TheApp.getInstance().startActivity(intent);
                    }
                    if(disableScreenOnApp)
                    {
                        RDSStateMachineService.screenOn = false;
                    }
                    return;
                }
                if(lastNotificationEvent.equals("lifted"))
                {
                    currentPackage = lastNotificationLiftPackage;
                    currentClass = lastNotificationLiftClass;
                    homeActive = false;
                    if(MediaDownloadService.isAppInstalled(currentPackage))
                    {
                        DeviceIds.launchApp(currentPackage, TheApp.getInstance());
                    }
                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !currentClass.isEmpty())
                    {
                        DeviceIds.launchActivity(currentPackage, currentClass, TheApp.getInstance());
                    }
                    else
                    {
                        Intent intent = new Intent(TheApp.getInstance(), MissingAppActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("PackageName", currentPackage);
                        TheApp.getInstance().startActivity(intent);
                    }
                    if(disableScreenOnApp)
                    {
                        RDSStateMachineService.screenOn = false;
                    }
                    return;
                }
                if(lastNotificationEvent.equals("touched"))
                {
                    currentPackage = lastNotificationTouchPackage;
                    currentClass = lastNotificationTouchClass;
                    homeActive = false;
                    if(MediaDownloadService.isAppInstalled(currentPackage))
                    {
                        DeviceIds.launchApp(currentPackage, TheApp.getInstance());
                    }
                    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !currentClass.isEmpty())
                    {
                        DeviceIds.launchActivity(currentPackage, currentClass, TheApp.getInstance());
                    }
                    else
                    {
                        Intent intent = new Intent(TheApp.getInstance(), MissingAppActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("PackageName", currentPackage);
                        TheApp.getInstance().startActivity(intent);
                    }
                    if(disableScreenOnApp)
                    {
                        RDSStateMachineService.screenOn = false;
                    }
                    return;
                }
                // An app action with an event other than idle, lifted or touched falls back to the
                // home screen.
                currentPackage = "";
                currentClass = "";
                homeActive = true;
                DeviceIds.openHome(TheApp.getInstance());
                return;
            }
            // Nothing on screen and nothing to launch: check again in 1 s.
            if(!isForeground && currentPackage.isEmpty() && !homeActive)
            {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000L);
                return;
            }
            if(activeInstance != null)
            {
                // Wait while a web view is resizing, a video is playing or the user recently touched web content
                if(!activeInstance.idleResizing
                        && !activeInstance.liftResizing
                        && !activeInstance.touchResizing
                        && (activeInstance.interruptVideo
                        || activeInstance.currentEvent.equals("idle")
                        || !activeInstance.videoPlaying)
                        && (!activeInstance.waitAfterWebTouch
                        || activeInstance.currentEvent.equals("idle")
                        || activeInstance.lastWebTouchTime == 0L
                        || System.currentTimeMillis() - activeInstance.lastWebTouchTime > 10000L))
                {
                    try
                    {
                        // The gate above lets this run only when no page is reloading after a
                        // configuration change, a playing video may be cut (interruptVideo or the
                        // idle event), and, with waitAfterWebTouch outside idle, 10 s have passed
                        // since the last web touch. Example: a touch at time t holds the switch
                        // until a check after t + 10 s, checks coming every 1 s. A failure is
                        // logged and no retry is posted.
                        activeInstance.updateMedia();
                    }
                    catch(Exception e)
                    {
                        Timber.tag(TAG).e(e);
                    }
                }
                else
                {
                    // Blocked by the gate: check again in 1 s.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 1000L);
                }
            }
            else
            {
                // No resumed instance yet: retry in 1 s.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Background loop that schedules the intro video at the configured interval.
     */
    private static final Runnable introVideoTask = new Runnable()
    {
        // Runs on the main thread. Stops, releases and detaches the intro player and hides its
        // view, but only while it is playing; a player that is merely prepared stays attached.
        private void stopIntroPlayer(MediaPlayerActivity activity)
        {
            Player player = activity.binding.secondPlayer.getPlayer();
            if(player != null && player.isPlaying())
            {
                player.stop();
                player.release();
                activity.binding.secondPlayer.setPlayer(null);
                activity.binding.secondPlayer.setVisibility(View.GONE);
            }
        }

        @Override
        public void run()
        {
            // One Calendar is reused for every pass because only this thread touches it; the loop
            // ends only when the sleep is interrupted.
            Calendar calendar = Calendar.getInstance();
            long nextIntroTime = 0L;
            long introEndTime = 0L;
            while(true)
            {
                // The shared instance is read once per pass because it becomes null between
                // onPause and onResume.
                MediaPlayerActivity activity = activeInstance;
                // No instance or no intro file (onPause clears it): both timers are reset and the
                // state parks in ERROR, which the switch below turns into RESET once an intro file
                // appears again.
                if((activity == null ? null : activity.introFile) == null)
                {
                    if(nextIntroTime > 0L)
                    {
                        nextIntroTime = 0L;
                    }
                    if(introEndTime > 0L)
                    {
                        introEndTime = 0L;
                    }
                    IntroMode mode = introMode;
                    IntroMode errorMode = IntroMode.ERROR;
                    if(mode != errorMode)
                    {
                        introMode = errorMode;
                    }
                }
                else
                {
                    switch(introMode)
                    {
                        // RESET moves straight on to PREPARED, since nothing in the try block can
                        // throw; PREPARING is only seen in between.
                        case RESET:
                            introMode = IntroMode.PREPARING;
                            try
                            {
                                introMode = IntroMode.PREPARED;
                            }
                            catch(Exception e)
                            {
                                Timber.tag(TAG).e(e);
                                introMode = IntroMode.ERROR;
                            }
                            break;
                        case PREPARED:
                        {
                            // A configured interval of 0 falls back to 1 minute.
                            int interval = 1;
                            if(nextIntroTime <= 0L)
                            {
                                int configuredInterval = ConfigSettings.getInstance().getIntroInterval();
                                if(configuredInterval != 0)
                                {
                                    interval = configuredInterval;
                                }
                                // Align the next showing to the interval in minutes
                                calendar.setTimeInMillis(System.currentTimeMillis() + TheApp.timeOffset);
                                // Example with interval 5 at 10:07:23: the seconds give 10:07:00,
                                // 7 % 5 = 2, and adding 5 - 2 = 3 minutes gives 10:10:00; at
                                // 10:10:40 the result is 10:15:00, so the target is never the
                                // current minute.
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                calendar.add(Calendar.MINUTE, interval - calendar.get(Calendar.MINUTE) % interval);
                                nextIntroTime = calendar.getTimeInMillis();
                                // Only the target is computed in this pass; later passes, 100 ms
                                // apart, compare it with the clock.
                                break;
                            }
                            // The clock here includes TheApp.timeOffset, as the target does;
                            // introEndTime below uses the plain clock and is compared with the
                            // plain clock.
                            if(System.currentTimeMillis() + TheApp.timeOffset > nextIntroTime)
                            {
                                int configuredInterval = ConfigSettings.getInstance().getIntroInterval();
                                if(configuredInterval != 0)
                                {
                                    interval = configuredInterval;
                                }
                                // The intro may stay up for twice the interval in minutes:
                                // interval 5 gives 5 * 120000 = 600000 ms, 10 minutes.
                                introEndTime = interval * 120000 + System.currentTimeMillis();
                                // SHOWING followed by an immediate media pass makes updateMedia
                                // put the intro on screen in place of the idle content.
                                introMode = IntroMode.SHOWING;
                                Handler uiHandler = handler;
                                if(uiHandler != null)
                                {
                                    uiHandler.removeCallbacks(mediaStateTask);
                                    handler.postDelayed(mediaStateTask, 0L);
                                }
                                // Clearing the target switches the sleep back to 5 s.
                                nextIntroTime = 0L;
                            }
                            break;
                        }
                        case SHOWING:
                        case SHOWN:
                            // Shown too long: ERROR and an immediate media pass bring back the
                            // idle content, and the next pass of this loop handles the ERROR
                            // state.
                            if(introEndTime > 0L && System.currentTimeMillis() > introEndTime)
                            {
                                introMode = IntroMode.ERROR;
                                Handler uiHandler = handler;
                                if(uiHandler != null)
                                {
                                    uiHandler.removeCallbacks(mediaStateTask);
                                    handler.postDelayed(mediaStateTask, 0L);
                                }
                                introEndTime = 0L;
                            }
                            break;
                        // Every end state resets the intro player for the configured engine and
                        // returns to RESET. ExoPlayer is stopped and, unless the intro FINISHED,
                        // prepared again with autoplay; a VideoView is stopped and started again.
                        case NOTSHOWN:
                        case FINISHED:
                        case ERROR:
                        case REBOOT:
                            Timber.tag("ExoPlayer")
                                    .d("error IntroVideo runnable " + introMode.toString() + " "
                                            + ConfigSettings.getInstance().isUseExoPlayer());
                            if(ConfigSettings.getInstance().isUseExoPlayer())
                            {
                                try
                                {
                                    // Player calls must run on the main thread, so the stop is
                                    // posted there; preparePlayerView below also posts its own
                                    // work.
                                    new Handler(Looper.getMainLooper()).post(() -> stopIntroPlayer(activity));
                                }
                                catch(Exception e)
                                {
                                    Timber.tag(TAG).e(e);
                                }
                                if(introMode != IntroMode.FINISHED)
                                {
                                    activity.preparePlayerView(activity.introFile, activity.binding.secondPlayer,
                                            Boolean.TRUE);
                                }
                            }
                            else
                            {
                                // Each VideoView step has its own try, so a failed stop does not
                                // prevent the start.
                                try
                                {
                                    if(activity.binding.secondVideo.isPlaying())
                                    {
                                        activity.binding.secondVideo.stopPlayback();
                                    }
                                }
                                catch(Exception e)
                                {
                                    Timber.tag(TAG).e(e);
                                }
                                try
                                {
                                    activity.binding.secondVideo.start();
                                }
                                catch(Exception e)
                                {
                                    Timber.tag(TAG).e(e);
                                }
                            }
                            introMode = IntroMode.RESET;
                            nextIntroTime = 0L;
                            break;
                        default:
                            break;
                    }
                }
                // Poll every 100 ms while a showing is scheduled, so it starts within 0.1 s of its
                // minute mark; otherwise every 5 s.
                long wait = nextIntroTime > 0L ? 100L : 5000L;
                try
                {
                    Thread.sleep(wait);
                }
                catch(Exception e)
                {
                    // App is closing.
                    return;
                }
            }
        }
    };
    /**
     * This is the static campaign listener.
     */
    public static final Listener campaignListener = new Listener()
    {
        @Override
        public void addSubscriber(Subscriber subscriber)
        {
            // Subscriptions pass through to campaignBus, the dispatcher this activity's
            // ReportEnabled and ReportRegistry events go out on.
            campaignBus.addSubscriber(subscriber);
        }

        @Override
        public void onStateChanged(Notifier source, Object state)
        {
            // Only a ReportConfig and an enabled ReportEnabled are handled; any other state is
            // ignored.
            boolean isConfig = state instanceof ReportConfig;
            int previousSize = 0;
            if(isConfig)
            {
                Timber.tag(TAG).d("Setting campaign -> %s", state);
                // The OR keeps the cached flag raised until updateMedia consumes it.
                lastNotificationCache = lastNotificationCache || ((ReportConfig) state).isCached();
                ReportConfig config = (ReportConfig) state;
                lastNotificationId = config.getCampaignId();
                lastNotificationHasIdle = config.getActive();
                lastNotificationAction = config.getAction();
                lastNotificationEvent = config.getTrigger();
                lastNotificationLiftAction = config.getLiftedAction();
                lastNotificationTouchAction = config.getDeviceId();
                lastNotificationIdleAction = config.getIdleAction();
                lastNotificationLiftURL = config.getBody();
                lastNotificationTouchURL = config.getButtonText();
                lastNotificationIdleURL = config.getIdleUrl();
                lastNotificationLiftPackage = config.getLinkUrl();
                lastNotificationTouchPackage = config.getClickUrl();
                lastNotificationIdlePackage = config.getIconUrl();
                lastNotificationLiftClass = config.getPackageName();
                lastNotificationTouchClass = config.getTrackingId();
                lastNotificationIdleClass = config.getLanguage();
                lastNotificationOrientation = config.getPriority();
                lastNotificationSound = config.isShown();
                lastNotificationWaitAfterWebTouch = config.isClosed();
                lastNotificationInterruptVideo = config.isSkippable();
                lastNotificationNativePlay = config.isClicked();
                lastNotificationStorageKey = config.getVideoUrl();
                lastNotificationTargetModels = config.getThumbnailUrl();
                lastNotificationLabel = config.getActionUrl();
                lastNotificationOption = config.isAutoPlay();
                lastNotificationDisableScreenOnApp = config.isVisible();
                // The old size, version, key and playlist flag are taken before they are
                // overwritten, for the rebuild test below.
                if(lastNotificationPlaylist != null)
                {
                    previousSize = lastNotificationPlaylist.size();
                }
                int previousVersion = lastNotificationVersion;
                String previousPlaylistKey = lastNotificationPlaylistKey;
                boolean wasPlaylist = lastNotificationIsPlayList;
                lastNotificationIsPlayList = config.isExpanded();
                lastNotificationPlaylist = config.getPlaylist();
                lastNotificationPlaylistKey = config.getPlaylistId();
                lastNotificationVersion = config.getVersion();
                // Rebuild the playlist when it is new or has changed
                if(lastNotificationIsPlayList)
                {
                    // Example: same key and version, 3 items before and 4 now, and the size test
                    // raises the flag. The flag is only ever raised here, and a non-playlist
                    // config leaves it as it was.
                    if(!wasPlaylist)
                    {
                        lastNotificationNeedBuildPlaylist = true;
                    }
                    else if(lastNotificationVersion != previousVersion)
                    {
                        lastNotificationNeedBuildPlaylist = true;
                    }
                    else if(config.getPlaylist() != null && config.getPlaylist().size() != previousSize)
                    {
                        lastNotificationNeedBuildPlaylist = true;
                    }
                    else if(lastNotificationPlaylistKey != null && !lastNotificationPlaylistKey.equals(previousPlaylistKey))
                    {
                        lastNotificationNeedBuildPlaylist = true;
                    }
                }
                // The new config is shown at once; before the first onCreate there is no handler,
                // so only the fields are stored.
                Handler uiHandler = handler;
                if(uiHandler != null)
                {
                    uiHandler.removeCallbacks(mediaStateTask);
                    handler.postDelayed(mediaStateTask, 0L);
                }
                // Analytics failures are logged and do not affect playback.
                try
                {
                    AnalyticsTracker.init(TheApp.getInstance());
                    Bundle bundle = new Bundle();
                    bundle.putString("ID", lastNotificationId);
                    bundle.putInt("version", lastNotificationVersion);
                    AnalyticsTracker.logEvent("play_media_campaign", bundle);
                }
                catch(Exception e)
                {
                    Timber.tag(TAG).e(e);
                }
            }
            else if(state instanceof ReportEnabled && ((ReportEnabled) state).isEnabled())
            {
                // An enabled ReportEnabled arms the volume-key PIN and restarts corner-tap
                // counting.
                pinOnVolumeEnabled = true;
                touchCount = 0;
                touchStartTime = 0L;
                keyStartTime = 0L;
            }
        }

        @Override
        public void removeSubscriber(Subscriber subscriber)
        {
            campaignBus.removeSubscriber(subscriber);
        }
    };
    /**
     * Idle ExoPlayer attached to firstPlayer, created by createIdlePlayer and released by
     * releasePlayer; the released flag records whether it may be used.
     */
    private ExoPlayer exoPlayer;
    /**
     * MediaSource items of the native playlist, walked by playlistPosition.
     */
    private List nativeItems;
    ActivityMediaPlayerBinding binding;
    /**
     * Open PIN dialog, or null. While it is set, corner taps are not counted, and uiRefreshTask
     * closes it 20 s after the last key.
     */
    private AlertDialog pinDialog;
    /**
     * rotation, softwareRender and hasTransform are fixed in onCreate from ConfigSettings;
     * uiRefreshTask finishes the activity when the settings no longer match them.
     */
    private int rotation = 0;
    private boolean softwareRender = false;
    private boolean hasTransform = false;
    /**
     * Campaign media directory and the video files found in it for the intro and each event; a
     * null file means none was found.
     */
    private File mediaDir = null;
    private File introFile = null;
    private File idleVideoFile = null;
    private File liftVideoFile = null;
    private File touchVideoFile = null;
    /**
     * Time of the last touch on the current event's page, or 0; read by the 10 s gate in
     * mediaStateTask.
     */
    private long lastWebTouchTime = 0L;
    /**
     * URL each page was last given by loadWebUrl; load errors retry it.
     */
    private String idleUrl = null;
    private String liftUrl = null;
    private String touchUrl = null;
    /**
     * True from a first-playback prepare until completion or error; it holds event switches in
     * mediaStateTask unless interruptVideo is set or the event is idle.
     */
    private boolean videoPlaying = false;
    /**
     * Set before each new video load and cleared on completion, so a looped replay no longer sets
     * videoPlaying. Example: a touched video prepares (videoPlaying true), completes (both false),
     * and its replay then lets a switch through.
     */
    private boolean firstPlayback = true;
    private boolean waitAfterWebTouch = false;
    private boolean interruptVideo = false;
    /**
     * Event and action in effect, copied at the start of updateMedia; player and page callbacks
     * compare against them so that late callbacks from views no longer shown do nothing.
     */
    private String currentEvent = "";
    private String currentAction = "";
    /**
     * Consecutive error counts for the idle, lift and touch videos, reset when the video prepares.
     * Retries happen only below 5, and fatal error codes jump straight to 10.
     */
    private int idleErrorCount = 0;
    private int introErrorCount = 0;
    private int liftErrorCount = 0;
    private int touchErrorCount = 0;
    /**
     * Path last loaded into each VideoView, so the same file is not reloaded while it plays.
     */
    private String lastIdleVideoPath = null;
    private String lastLiftVideoPath = null;
    private String lastTouchVideoPath = null;
    /**
     * Target models last injected into the lift or touch page; an equal value lets updateMedia
     * skip a reload.
     */
    private String lastTargetModels = "";
    /**
     * URL currently loaded in each page; null after blanking, which makes the next show load it
     * again.
     */
    private String cacheUrlIdle = null;
    private String cacheUrlLift = null;
    private String cacheUrlTouch = null;
    /**
     * True from a configuration change until the blank page finishes loading or a load error
     * arrives; mediaStateTask waits while any is set.
     */
    private boolean idleResizing = false;
    private boolean liftResizing = false;
    private boolean touchResizing = false;
    /**
     * Time the PIN dialog opened or last received a key.
     */
    private long pinDialogTime = 0L;
    /**
     * Decides how the idle ExoPlayer reacts to its end and to errors: loop one file, or step
     * through the native playlist.
     */
    private PlaybackMode playbackMode = PlaybackMode.IDLE_SINGLE;
    /**
     * Shared by every bindService call in onCreate; it only logs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Timber.tag(TAG).d("Service connected: " + name + ".");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Timber.tag(TAG).d("Service disconnected: " + name + ".");
        }
    };
    /**
     * These members are built in the constructor because they capture this instance.
     */
    private final Runnable recreateTask;
    private final BroadcastReceiver playerReceiver;
    private final Handler playlistHandler;
    private boolean released;
    private int playlistPosition;

    public MediaPlayerActivity()
    {
        // Kept as a field so onDestroy can remove exactly this posting.
        recreateTask = () -> recreateActivity();
        playerReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Local broadcasts on BROADCAST_PLAYER, received only between onStart and onStop.
                String message = intent.getStringExtra("message");
                if(Objects.equals(message, "updatePlayerActivity"))
                {
                    Timber.tag(TAG).i("--> Must to refresh activity");
                    try
                    {
                        // A refresh is ignored until a campaign id is known; for a playlist it
                        // also forces the page to be rebuilt.
                        if(!TextUtils.isEmpty(lastNotificationId))
                        {
                            if(lastNotificationIsPlayList)
                            {
                                lastNotificationNeedBuildPlaylist = true;
                                updateMedia();
                            }
                            else
                            {
                                updateMedia();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Timber.tag(TAG).e("--> Error to refresh activity %s", e.getLocalizedMessage());
                    }
                }
                else if(Objects.equals(message, "resetPlayerActivity"))
                {
                    // A reset finishes the activity; a later show() starts a new one.
                    MediaPlayerActivity.this.finish();
                }
            }
        };
        // Handler for playlist steps and replays. Every scheduler clears it before posting, so at
        // most one step is pending.
        playlistHandler = new Handler(Looper.getMainLooper());
        // Starts as released so the first idle or playlist use creates the player.
        released = true;
        playlistPosition = 0;
    }

    /**
     * Escapes a value for a single-quoted JavaScript string. Backslashes go first so the escapes
     * added after them are not doubled; example: it's becomes it\'s. null becomes the text null,
     * which inside the quotes is the string 'null'.
     */
    private static String escapeJs(String value)
    {
        if(value == null)
        {
            return "null";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Decodes the event's image scaled toward the display size and shows it stretched to fill the
     * view; when no image is found or the file cannot be opened, the view keeps what it had.
     */
    private void loadImage(ImageView view, File dir, String notificationId, String event, String orientation)
    {
        File imageFile = MediaDownloadService.findImage(dir, event, orientation);
        FileInputStream stream;
        FileDescriptor fd;
        if(imageFile != null)
        {
            stream = null;
            try
            {
                stream = new FileInputStream(imageFile);
                fd = stream.getFD();
            }
            catch(Exception e)
            {
                Timber.tag(TAG).e(e);
                fd = null;
            }
        }
        else
        {
            fd = null;
            stream = null;
        }
        if(stream != null && fd != null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image size, so the sample factor is chosen before
            // any pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            // Example: a 4000 x 3000 image on a 1920 x 1080 display decodes with factor 2, at 2000
            // x 1500.
            options.inSampleSize = calculateInSampleSize(options, defaultDisplay.getWidth(), defaultDisplay.getHeight());
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setImageBitmap(bitmap);
            try
            {
                // The stream is closed only after decoding because the descriptor belongs to it.
                stream.close();
            }
            catch(Exception e)
            {
                Timber.tag(TAG).e(e);
            }
        }
    }

    /**
     * Shows the current campaign event on the main thread. Media is reloaded only when
     * lastNotificationCache is set; every call then hides the views of the other events and shows
     * those of the current one, starting players, loading pages and recording the app to launch.
     * Callers are mediaStateTask, the refresh broadcast, downloaded playlist items, and this
     * method itself once when a playlist turns native.
     */
    private void updateMedia()
    {
        // A new pass starts with no video holding switches and no recent web touch.
        videoPlaying = false;
        lastWebTouchTime = 0L;
        currentEvent = lastNotificationEvent;
        currentAction = lastNotificationAction;
        Timber.tag(TAG).d("updateMedia  .... " + lastNotificationIdleAction + " _ " + recreateScheduled);
        // Idle web content gets one recreate after 10800000 ms, 3 hours; the static flag keeps a
        // second call from stacking another.
        if(lastNotificationIdleAction.startsWith("web") && !recreateScheduled)
        {
            handler.postDelayed(recreateTask, 10800000L);
            recreateScheduled = true;
        }
        Timber.tag(TAG).d(":::: updateMedia campaign -> lastNotificationId: %s", lastNotificationId);
        Timber.tag(TAG)
                .d(":::: updateMedia campaign -> lastNotificationIdleAction : " + lastNotificationIdleAction
                        + " , lastNotificationEvent : " + lastNotificationEvent + ", lastNotificationAction : "
                        + lastNotificationAction + ", introMode : " + introMode + ", lastNotificationCache : "
                        + lastNotificationCache + ", showPlaylistPlayerOnce: " + showPlaylistPlayerOnce
                        + ", lastNotificationIsPlayList: " + lastNotificationIsPlayList
                        + ", lastNotificationNeedBuildPlaylist : " + lastNotificationNeedBuildPlaylist);
        Timber.tag(TAG).d(":::: updateMedia campaign -> lastNotificationIdleURL : %s", lastNotificationIdleURL);
        Timber.tag(TAG)
                .d(":::: updateMedia campaign -> lastNotificationLiftURL : %s", lastNotificationLiftURL);
        Timber.tag(TAG)
                .d(":::: updateMedia campaign -> lastNotificationTouchURL : %s", lastNotificationTouchURL);
        Timber.tag(TAG).d(":::: updateMedia campaign -> lastNotificationCache : %s", lastNotificationCache);
        Timber.tag(TAG).d(":::: updateMedia campaign -> showPlaylistPlayerOnce : %s", showPlaylistPlayerOnce);
        if(lastNotificationCache)
        {
            // Load the media of a new campaign
            lastNotificationCache = false;
            // These three settings change only when a new campaign is loaded.
            disableScreenOnApp = lastNotificationDisableScreenOnApp;
            waitAfterWebTouch = lastNotificationWaitAfterWebTouch;
            interruptVideo = lastNotificationInterruptVideo;
            mediaDir = MediaDownloadService.getCampaignDirectory(this, lastNotificationId);
            // Locks or frees the screen orientation and returns portrait or landscape, the variant
            // the media lookups below search for.
            String orientation = applyOrientation(lastNotificationOrientation);
            // Intro and idle media are loaded only when the campaign has idle content; otherwise
            // the idle views keep what they had.
            if(lastNotificationHasIdle)
            {
                // No view is passed, so a missing intro only shows the default image.
                introFile = prepareVideoFile(null, mediaDir, lastNotificationId, "intro", orientation);
                if(lastNotificationIdleAction.compareTo("video") == 0)
                {
                    idleVideoFile = prepareVideoFile(binding.firstVideo, mediaDir, lastNotificationId, "idle", orientation);
                    clearWebView(binding.firstWeb);
                    clearImage(binding.firstImage);
                }
                else if(lastNotificationIdleAction.compareTo("pic") == 0)
                {
                    loadImage(binding.firstImage, mediaDir, lastNotificationId, "idle", orientation);
                    stopVideoView(binding.firstVideo);
                    clearWebView(binding.firstWeb);
                }
                else if(lastNotificationIdleAction.startsWith("url"))
                {
                    // url and web actions load the same way; prefixes are matched so the split
                    // variants are included.
                    idleUrl = loadWebUrl(binding.firstWeb, lastNotificationIdleURL);
                    stopVideoView(binding.firstVideo);
                    clearImage(binding.firstImage);
                }
                else if(lastNotificationIdleAction.startsWith("web"))
                {
                    idleUrl = loadWebUrl(binding.firstWeb, lastNotificationIdleURL);
                    stopVideoView(binding.firstVideo);
                    clearImage(binding.firstImage);
                }
                else
                {
                    // Unknown or empty action: clear all idle views.
                    stopVideoView(binding.firstVideo);
                    clearWebView(binding.firstWeb);
                    clearImage(binding.firstImage);
                }
            }
            if(lastNotificationLiftAction.compareTo("video") == 0)
            {
                liftVideoFile = prepareVideoFile(binding.thirdVideo, mediaDir, lastNotificationId, "lifted", orientation);
                clearWebView(binding.secondWeb);
                clearImage(binding.secondImage);
            }
            else if(lastNotificationLiftAction.compareTo("pic") == 0)
            {
                loadImage(binding.secondImage, mediaDir, lastNotificationId, "lifted", orientation);
                stopVideoView(binding.thirdVideo);
                clearWebView(binding.secondWeb);
            }
            else if(lastNotificationLiftAction.startsWith("url"))
            {
                liftUrl = loadWebUrl(binding.secondWeb, lastNotificationLiftURL);
                stopVideoView(binding.thirdVideo);
                clearImage(binding.secondImage);
            }
            else if(lastNotificationLiftAction.startsWith("web"))
            {
                // A web lift page is loaded only when no target models are set or they differ from
                // those last injected; otherwise liftUrl keeps its previous value.
                if(lastNotificationTargetModels.equals("") || lastTargetModels.compareTo(lastNotificationTargetModels) != 0)
                {
                    liftUrl = loadWebUrl(binding.secondWeb, lastNotificationLiftURL);
                }
                stopVideoView(binding.thirdVideo);
                clearImage(binding.secondImage);
            }
            else
            {
                stopVideoView(binding.thirdVideo);
                clearWebView(binding.secondWeb);
                clearImage(binding.secondImage);
            }
            if(lastNotificationTouchAction.compareTo("video") == 0)
            {
                touchVideoFile = prepareVideoFile(binding.fourthVideo, mediaDir, lastNotificationId, "touched", orientation);
                clearWebView(binding.thirdWeb);
                clearImage(binding.thirdImage);
            }
            else if(lastNotificationTouchAction.compareTo("pic") == 0)
            {
                loadImage(binding.thirdImage, mediaDir, lastNotificationId, "touched", orientation);
                stopVideoView(binding.fourthVideo);
                clearWebView(binding.thirdWeb);
            }
            else if(lastNotificationTouchAction.startsWith("url"))
            {
                this.touchUrl = loadWebUrl(binding.thirdWeb, lastNotificationTouchURL);
                stopVideoView(binding.fourthVideo);
                clearImage(binding.thirdImage);
            }
            else if(lastNotificationTouchAction.startsWith("web"))
            {
                // Same reuse rule as the lift page.
                if(lastNotificationTargetModels.equals("") || lastTargetModels.compareTo(lastNotificationTargetModels) != 0)
                {
                    this.touchUrl = loadWebUrl(binding.thirdWeb, lastNotificationTouchURL);
                }
                stopVideoView(binding.fourthVideo);
                clearImage(binding.thirdImage);
            }
            else
            {
                stopVideoView(binding.fourthVideo);
                clearWebView(binding.thirdWeb);
                clearImage(binding.thirdImage);
            }
        }
        if(lastNotificationEvent.compareTo("idle") == 0)
        {
            // The soft keyboard is kept hidden on every event switch.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if(binding.secondImage.getVisibility() != View.GONE)
            {
                binding.secondImage.setVisibility(View.GONE);
            }
            // Split pages are hidden but kept loaded so they return without a reload; other pages
            // are blanked and their cache URL cleared so the next show loads them again.
            if(binding.secondWeb.getVisibility() != View.GONE)
            {
                if(!lastNotificationLiftAction.equals("urlsplit") && !lastNotificationLiftAction.equals("websplit"))
                {
                    // Blanking stops the page; the null cache URL makes the next lift show reload
                    // it.
                    binding.secondWeb.loadUrl("about:blank");
                    cacheUrlLift = null;
                }
                binding.secondWeb.setVisibility(View.GONE);
            }
            if(binding.thirdVideo.getVisibility() != View.GONE)
            {
                stopVideoView(binding.thirdVideo);
                binding.thirdVideo.setVisibility(View.GONE);
            }
            if(binding.thirdImage.getVisibility() != View.GONE)
            {
                binding.thirdImage.setVisibility(View.GONE);
            }
            if(binding.thirdWeb.getVisibility() != View.GONE)
            {
                if(!lastNotificationTouchAction.equals("urlsplit") && !lastNotificationTouchAction.equals("websplit"))
                {
                    binding.thirdWeb.loadUrl("about:blank");
                    cacheUrlTouch = null;
                }
                binding.thirdWeb.setVisibility(View.GONE);
            }
            if(binding.fourthVideo.getVisibility() != View.GONE)
            {
                stopVideoView(binding.fourthVideo);
                binding.fourthVideo.setVisibility(View.GONE);
            }
            // Intro pass: every idle view is hidden, and the intro starts only when its own view
            // is still hidden, that is, not already showing.
            if(introMode == IntroMode.SHOWING && introFile != null)
            {
                if(binding.firstImage.getVisibility() != View.GONE)
                {
                    binding.firstImage.setVisibility(View.GONE);
                }
                if(binding.firstWeb.getVisibility() != View.GONE)
                {
                    binding.firstWeb.setVisibility(View.GONE);
                }
                if(binding.firstVideo.getVisibility() != View.GONE)
                {
                    stopVideoView(binding.firstVideo);
                    binding.firstVideo.setVisibility(View.GONE);
                }
                if(binding.firstPlayer.getVisibility() != View.GONE)
                {
                    // The idle ExoPlayer stays attached, since clearPlayerView leaves firstPlayer
                    // alone.
                    clearPlayerViewAsync(binding.firstPlayer);
                    binding.firstPlayer.setVisibility(View.GONE);
                }
                if(introFile != null && ConfigSettings.getInstance().isUseExoPlayer())
                {
                    if(binding.secondPlayer.getVisibility() == View.GONE)
                    {
                        // The intro is shown unrotated: the root rotation is reset and the root
                        // sized to videoWidth x videoHeight, taken from the parent and then the
                        // display when either is still 0.
                        if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                        {
                            binding.rootLayout.setRotation(0.0F);
                            if(videoWidth == 0 || videoHeight == 0)
                            {
                                videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                                videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                            }
                            if(videoWidth == 0 || videoHeight == 0)
                            {
                                Display defaultDisplay = getWindowManager().getDefaultDisplay();
                                videoWidth = defaultDisplay.getWidth();
                                videoHeight = defaultDisplay.getHeight();
                            }
                            if(videoWidth > 0 && videoHeight > 0)
                            {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;
                                layoutParams.height = videoHeight;
                                layoutParams.width = videoWidth;
                                binding.rootLayout.setLayoutParams(layoutParams);
                                binding.rootLayout.requestLayout();
                            }
                        }
                        Timber.tag("ExoPlayer")
                                .d("We need to display the video intro setup again %s", introFile.getAbsolutePath());
                        // Posts to the main thread; a missing file is skipped.
                        preparePlayerView(introFile, binding.secondPlayer, Boolean.TRUE);
                    }
                }
                else if(introFile != null && !ConfigSettings.getInstance().isUseExoPlayer() && binding.secondVideo.getVisibility() == View.GONE)
                {
                    if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                    {
                        binding.rootLayout.setRotation(0.0F);
                        if(videoWidth == 0 || videoHeight == 0)
                        {
                            videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                            videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                        }
                        if(videoWidth == 0 || videoHeight == 0)
                        {
                            Display defaultDisplay = getWindowManager().getDefaultDisplay();
                            videoWidth = defaultDisplay.getWidth();
                            videoHeight = defaultDisplay.getHeight();
                        }
                        if(videoWidth > 0 && videoHeight > 0)
                        {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                            layoutParams.gravity = Gravity.CENTER;
                            layoutParams.height = videoHeight;
                            layoutParams.width = videoWidth;
                            binding.rootLayout.setLayoutParams(layoutParams);
                            binding.rootLayout.requestLayout();
                        }
                    }
                    // VideoView engine: secondVideo plays the intro, and its listeners drive
                    // introMode; buildUri gives a content URI for an existing file.
                    Uri uri = buildUri(this, introFile.getAbsolutePath());
                    binding.secondVideo.setVideoURI(uri);
                    binding.secondVideo.setVisibility(View.VISIBLE);
                    binding.secondVideo.requestLayout();
                    binding.secondVideo.start();
                }
            }
            else if(showPlaylistPlayerOnce)
            {
                // One-off playlist video requested by the page; it runs when either idle video
                // view is hidden.
                if(binding.firstVideo.getVisibility() == View.GONE || binding.firstPlayer.getVisibility() == View.GONE)
                {
                    Timber.tag("ExoPlayer")
                            .d("We need to play Idle setup Exoplayer video once -> %s with URI %s", ConfigSettings.getInstance().isUseExoPlayer(), playlistVideoPath);
                    File file;
                    // ExoPlayer plays the exact path when it exists; otherwise the fallback
                    // resolves the path or the path with .mp4 added. Example: the name clip1 tries
                    // mediaDir/clip1, then mediaDir/clip1.mp4, and plays nothing when neither
                    // exists.
                    if(ConfigSettings.getInstance().isUseExoPlayer() && (file = new File(playlistVideoPath)).exists())
                    {
                        preparePlayerView(file, binding.firstPlayer, Boolean.TRUE);
                        binding.firstPlayer.setVisibility(View.VISIBLE);
                        binding.firstPlayer.requestLayout();
                    }
                    else
                    {
                        try
                        {
                            File playlistFile = new File(playlistVideoPath);
                            Uri uri;
                            if(!playlistFile.exists())
                            {
                                String mp4Path = playlistFile.getAbsolutePath().concat(".mp4");
                                File mp4File = new File(mp4Path);
                                if(mp4File.exists())
                                {
                                    uri = buildUri(this, mp4File.getAbsolutePath());
                                }
                                else
                                {
                                    uri = null;
                                }
                            }
                            else
                            {
                                uri = buildUri(this, playlistVideoPath);
                            }
                            if(uri != null)
                            {
                                Timber.tag(TAG).d("setup URL media VideoIdle updateMedia %s", uri);
                                if(ConfigSettings.getInstance().isUseExoPlayer() && playlistFile.exists())
                                {
                                    preparePlayerView(playlistFile, binding.firstPlayer, Boolean.TRUE);
                                    binding.firstPlayer.setVisibility(View.VISIBLE);
                                    binding.firstPlayer.requestLayout();
                                }
                                else
                                {
                                    binding.firstVideo.setVideoURI(uri);
                                    binding.firstVideo.setVisibility(View.VISIBLE);
                                    binding.firstVideo.requestLayout();
                                    binding.firstVideo.start();
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            Timber.tag(TAG).e(e);
                        }
                    }
                }
                if(binding.firstImage.getVisibility() != View.GONE)
                {
                    binding.firstImage.setVisibility(View.GONE);
                }
                if(binding.firstWeb.getVisibility() != View.GONE)
                {
                    Timber.tag(TAG).d("binding.webViewIdle.clearFocus()");
                    binding.firstWeb.clearFocus();
                    binding.firstWeb.setVisibility(View.GONE);
                }
                // Cleared so the next pass returns to the campaign's normal idle content.
                showPlaylistPlayerOnce = false;
            }
            else if(introMode != IntroMode.SHOWN || introFile == null)
            {
                // Normal idle content, also used after an intro ends or when there is none; the
                // intro views are hidden first.
                Timber.tag(TAG).d("intro shown and video null or not shown");
                if(binding.secondPlayer.getVisibility() != View.GONE)
                {
                    clearPlayerViewAsync(binding.secondPlayer);
                    binding.secondPlayer.setVisibility(View.GONE);
                }
                if(binding.secondVideo.getVisibility() != View.GONE)
                {
                    stopVideoView(binding.secondVideo);
                    binding.secondVideo.setVisibility(View.GONE);
                }
                if(lastNotificationAction.compareTo("pic") == 0)
                {
                    if(binding.firstImage.getVisibility() == View.GONE)
                    {
                        // Images keep the configured rotation; for 90 or 270 degrees the root gets
                        // the swapped size, for example 1080 x 1920 from 1920 x 1080.
                        if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                        {
                            binding.rootLayout.setRotation(rotation);
                            if(videoWidth == 0 || videoHeight == 0)
                            {
                                videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                                videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                            }
                            if(videoWidth == 0 || videoHeight == 0)
                            {
                                Display defaultDisplay = getWindowManager().getDefaultDisplay();
                                videoWidth = defaultDisplay.getWidth();
                                videoHeight = defaultDisplay.getHeight();
                            }
                            if(videoWidth > 0 && videoHeight > 0)
                            {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;
                                layoutParams.height = rotation / 90 % 2 == 1 ? videoWidth : videoHeight;
                                layoutParams.width = rotation / 90 % 2 == 1 ? videoHeight : videoWidth;
                                binding.rootLayout.setLayoutParams(layoutParams);
                                binding.rootLayout.requestLayout();
                            }
                        }
                        binding.firstImage.setVisibility(View.VISIBLE);
                        binding.firstImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        binding.firstImage.requestLayout();
                    }
                }
                else if(binding.firstImage.getVisibility() != View.GONE)
                {
                    binding.firstImage.setVisibility(View.GONE);
                }
                // The idle page is blanked unless the action is web or url or a playlist rebuild
                // is pending.
                if(!lastNotificationAction.startsWith("web") && !lastNotificationAction.startsWith("url") && !lastNotificationNeedBuildPlaylist)
                {
                    Timber.tag(TAG).d("web idle load blank 32");
                    if(binding.firstWeb.getVisibility() != View.GONE)
                    {
                        binding.firstWeb.loadUrl("about:blank");
                        Timber.tag(TAG).d("setup URL media WebViewIDLE null");
                        this.cacheUrlIdle = null;
                        binding.firstWeb.setVisibility(View.GONE);
                    }
                }
                else
                {
                    Timber.tag(TAG)
                            .d("web campaign with action url lastNotificationNeedBuildPlaylist : %s", lastNotificationNeedBuildPlaylist);
                    // A native playlist plays in firstPlayer, so its page stays hidden.
                    if(binding.firstWeb.getVisibility() == View.GONE && !lastNotificationAction.equals("native_playlist"))
                    {
                        Timber.tag(TAG).d("The WebView IDLE is GONE put VISIBLE");
                        if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                        {
                            binding.rootLayout.setRotation(rotation);
                            if(videoWidth == 0 || videoHeight == 0)
                            {
                                videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                                videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                            }
                            if(videoWidth == 0 || videoHeight == 0)
                            {
                                Display defaultDisplay = getWindowManager().getDefaultDisplay();
                                videoWidth = defaultDisplay.getWidth();
                                videoHeight = defaultDisplay.getHeight();
                            }
                            if(videoWidth > 0 && videoHeight > 0)
                            {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;
                                layoutParams.height = rotation / 90 % 2 == 1 ? videoWidth : videoHeight;
                                layoutParams.width = rotation / 90 % 2 == 1 ? videoHeight : videoWidth;
                                binding.rootLayout.setLayoutParams(layoutParams);
                                binding.rootLayout.requestLayout();
                            }
                        }
                        // Software layers follow the rendering chosen in onCreate.
                        if(softwareRender)
                        {
                            binding.firstWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }
                        binding.firstWeb.setVisibility(View.VISIBLE);
                        binding.firstWeb.requestLayout();
                        binding.firstWeb.requestFocus();
                        // A synthetic tap at (0, 0) goes through dispatchTouchEvent; being outside
                        // the bottom-right zone, it also resets the corner-tap count.
                        simulateTap(0.0F, 0.0F);
                    }
                    Timber.tag(TAG)
                            .d("cacheUrlIdle : " + this.cacheUrlIdle + " mediaUrlIdle : " + idleUrl
                                    + " lastNotificationNeedBuildPlaylist " + lastNotificationNeedBuildPlaylist);
                    // Nothing is done without a URL. A page already in cacheUrlIdle with no
                    // rebuild pending is only sent the target models again for split actions;
                    // otherwise the URL or playlist is loaded.
                    if(idleUrl != null)
                    {
                        // Native play replaces the JsBridge registered as Android with
                        // PlaylistJsBridge, which adds playVideoPlaylistNoRefresh.
                        if(lastNotificationNativePlay)
                        {
                            binding.firstWeb.removeJavascriptInterface("Android");
                            binding.firstWeb.addJavascriptInterface(new PlaylistJsBridge(this), "Android");
                        }
                        Timber.tag(TAG).d("web campaign with url valid");
                        String cachedUrl = this.cacheUrlIdle;
                        if(cachedUrl != null && idleUrl.compareTo(cachedUrl) == 0 && !lastNotificationNeedBuildPlaylist)
                        {
                            if(currentAction.equals("urlsplit") || currentAction.equals("websplit"))
                            {
                                // The page's insertPricetags function receives the escaped target
                                // models.
                                binding.firstWeb.loadUrl("javascript:insertPricetags('" + escapeJs(lastNotificationTargetModels) + "')");
                                Timber.tag(TAG)
                                        .d("setup URL media WebViewIDLE lastNotificationTargetModels 2 %s", lastNotificationTargetModels);
                            }
                        }
                        else
                        {
                            // The URL is recorded before loading so later passes take the cached
                            // path.
                            this.cacheUrlIdle = idleUrl;
                            binding.firstWeb.clearHistory();
                            if(!lastNotificationIsPlayList)
                            {
                                binding.firstWeb.loadUrl(idleUrl);
                                Timber.tag("WVILD").d(idleUrl);
                            }
                            else
                            {
                                Timber.tag(TAG).d("is a new playlist %s", lastNotificationPlaylist.size());
                                int availableCount = 0;
                                // Items with files on disk are counted; each missing one starts a
                                // download whose callback raises the rebuild flag and runs
                                // updateMedia again. A campaign id that is not a number throws
                                // NumberFormatException, which the callers catch and log.
                                for(model.MediaItem item : (List<model.MediaItem>) lastNotificationPlaylist)
                                {
                                    if(CampaignFiles.findMediaFile(CampaignFiles.getCampaignDir(TheApp.getInstance(), Integer.parseInt(lastNotificationId)), item, true) == null)
                                    {
                                        Timber.tag(TAG).d("The file is null is need download");
                                        MediaItemPlaylistKt.downloadItem(this, TheApp.getInstance(), item, Integer.parseInt(lastNotificationId),
                                                downloaded -> onPlaylistItemDownloaded((File) downloaded));
                                        continue;
                                    }
                                    availableCount++;
                                }
                                // Example: 4 items with 1 on disk builds a page from what exists
                                // now, and each of the 3 finished downloads triggers another
                                // rebuild. With none on disk the empty playlist page is shown and
                                // the flag stays raised.
                                if(availableCount >= 1)
                                {
                                    int notificationId = Integer.parseInt(lastNotificationId);
                                    boolean onlyVideos = MediaItemPlaylistKt.hasOnlyVideos(lastNotificationPlaylist, notificationId);
                                    Timber.tag(TAG).d("The playlist has only videos transform %s", onlyVideos);
                                    // An all-video playlist under ExoPlayer becomes
                                    // native_playlist and recurses once; that pass blanks this
                                    // page and reaches the native_playlist branch further down.
                                    if(onlyVideos && ConfigSettings.getInstance().isUseExoPlayer())
                                    {
                                        lastNotificationAction = "native_playlist";
                                        lastNotificationNeedBuildPlaylist = false;
                                        updateMedia();
                                    }
                                    else
                                    {
                                        // Any other playlist becomes a local HTML file opened by
                                        // file URL, which the file-access settings from onCreate
                                        // permit.
                                        String playlistPath = CampaignFiles.toLocalPath(MediaItemPlaylistKt.buildPlaylistFile(lastNotificationPlaylist, notificationId, lastNotificationPlaylistKey).getAbsolutePath(),
                                                notificationId);
                                        Timber.tag(TAG).d("The file to load playlist %s", playlistPath);
                                        binding.firstWeb.loadUrl("file://" + playlistPath);
                                        lastNotificationNeedBuildPlaylist = false;
                                    }
                                }
                                else
                                {
                                    binding.firstWeb.loadDataWithBaseURL(null, MediaItemPlaylistKt.emptyPlaylistHtml(), "text/html", "UTF-8", null);
                                }
                            }
                            Timber.tag(TAG).d("setup URL media WebViewIDLE %s", idleUrl);
                        }
                    }
                }
                // Idle video plays through ExoPlayer or VideoView as configured; videos are shown
                // unrotated, so the root rotation is reset to 0 first.
                if(lastNotificationAction.compareTo("video") == 0)
                {
                    Timber.tag("ExoPlayer").d("We need to play Idle setup Exoplayer -> %s to play %s", ConfigSettings.getInstance().isUseExoPlayer(), idleVideoFile);
                    if(idleVideoFile != null && ConfigSettings.getInstance().isUseExoPlayer())
                    {
                        if(binding.firstPlayer.getVisibility() == View.GONE)
                        {
                            // The old items are dropped so the player does not show the previous
                            // video while the new one prepares.
                            if(binding.firstPlayer.getPlayer() != null)
                            {
                                binding.firstPlayer.getPlayer().stop();
                                binding.firstPlayer.getPlayer().clearMediaItems();
                            }
                            if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                            {
                                binding.rootLayout.setRotation(0.0F);
                                if(videoWidth == 0 || videoHeight == 0)
                                {
                                    videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                                    videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                                }
                                if(videoWidth == 0 || videoHeight == 0)
                                {
                                    Display defaultDisplay = getWindowManager().getDefaultDisplay();
                                    videoWidth = defaultDisplay.getWidth();
                                    videoHeight = defaultDisplay.getHeight();
                                }
                                if(videoWidth > 0 && videoHeight > 0)
                                {
                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                                    layoutParams.gravity = Gravity.CENTER;
                                    layoutParams.height = videoHeight;
                                    layoutParams.width = videoWidth;
                                    binding.rootLayout.setLayoutParams(layoutParams);
                                    binding.rootLayout.requestLayout();
                                }
                            }
                            Timber.tag("ExoPlayer").d("We need to play Idle setup video %s", idleVideoFile.getAbsolutePath());
                            preparePlayerView(idleVideoFile, binding.firstPlayer, Boolean.TRUE);
                            binding.firstPlayer.setVisibility(View.VISIBLE);
                            binding.firstPlayer.requestLayout();
                        }
                        else
                        {
                            Timber.tag("ExoPlayer")
                                    .e("Heeeepppppp fdskjlfksda lfsdalkfsdja lfkjsadfsdajlfksdjflksd jflsdkjflksdajflksdajflksdajflksadjflkajdlkf dja");
                        }
                    }
                    else if(idleVideoFile != null && !ConfigSettings.getInstance().isUseExoPlayer())
                    {
                        // VideoView engine: the view is shown and resumed if hidden, then the file
                        // is loaded only when it differs from the last one or nothing is playing;
                        // onIdleVideoPrepared starts playback.
                        if(binding.firstVideo.getVisibility() == View.GONE)
                        {
                            if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                            {
                                binding.rootLayout.setRotation(0.0F);
                                if(videoWidth == 0 || videoHeight == 0)
                                {
                                    videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                                    videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                                }
                                if(videoWidth == 0 || videoHeight == 0)
                                {
                                    Display defaultDisplay = getWindowManager().getDefaultDisplay();
                                    videoWidth = defaultDisplay.getWidth();
                                    videoHeight = defaultDisplay.getHeight();
                                }
                                if(videoWidth > 0 && videoHeight > 0)
                                {
                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                                    layoutParams.gravity = Gravity.CENTER;
                                    layoutParams.height = videoHeight;
                                    layoutParams.width = videoWidth;
                                    binding.rootLayout.setLayoutParams(layoutParams);
                                    binding.rootLayout.requestLayout();
                                }
                            }
                            Timber.tag(TAG).d("Setting visible videoIdle");
                            binding.firstVideo.setVisibility(View.VISIBLE);
                            binding.firstVideo.requestLayout();
                            binding.firstVideo.resume();
                        }
                        // Same file: it is reloaded only if it stopped, so a running loop is not
                        // cut.
                        String lastPath = this.lastIdleVideoPath;
                        if(lastPath != null && lastPath.equals(idleVideoFile.getAbsolutePath()))
                        {
                            if(!binding.firstVideo.isPlaying())
                            {
                                firstPlayback = true;
                                Uri uri = buildUri(this, this.lastIdleVideoPath);
                                Timber.tag(TAG).d("setup URL media VideoIdle %s keep", uri.toString());
                                binding.firstVideo.setVideoURI(uri);
                            }
                        }
                        else
                        {
                            // New file: whatever plays is stopped and the file loaded; the
                            // prepared handler starts it.
                            firstPlayback = true;
                            this.lastIdleVideoPath = idleVideoFile.getAbsolutePath();
                            if(binding.firstVideo.isPlaying())
                            {
                                binding.firstVideo.stopPlayback();
                            }
                            Uri uri = buildUri(this, this.lastIdleVideoPath);
                            Timber.tag(TAG).d("setup URL media VideoIdle %s cache", uri.toString());
                            binding.firstVideo.setVideoURI(uri);
                        }
                    }
                }
                else
                {
                    // Not a video: both idle video views are hidden unless a one-off playlist
                    // video plays in them.
                    if(binding.firstVideo.getVisibility() != View.GONE && !showPlaylistPlayerOnce)
                    {
                        stopVideoView(binding.firstVideo);
                        binding.firstVideo.setVisibility(View.GONE);
                    }
                    if(binding.firstPlayer.getVisibility() != View.GONE && !showPlaylistPlayerOnce)
                    {
                        clearPlayerViewAsync(binding.firstPlayer);
                        binding.firstPlayer.setVisibility(View.GONE);
                    }
                }
            }
            // The app to launch is only recorded here; mediaStateTask and uiRefreshTask do the
            // launching.
            if(lastNotificationAction.compareTo("app") == 0)
            {
                currentPackage = lastNotificationIdlePackage;
                currentClass = lastNotificationIdleClass;
            }
            else
            {
                currentPackage = "";
                currentClass = "";
            }
            // MediaSource items are built and the native loop started in firstPlayer, only for
            // all-video playlists under ExoPlayer.
            if(lastNotificationAction.compareTo("native_playlist") == 0)
            {
                binding.firstPlayer.requestLayout();
                int notificationId = Integer.parseInt(lastNotificationId);
                boolean onlyVideos = MediaItemPlaylistKt.hasOnlyVideos(lastNotificationPlaylist, notificationId);
                Timber.tag(TAG).d("The playlist has only videos build %s", onlyVideos);
                if(onlyVideos && ConfigSettings.getInstance().isUseExoPlayer())
                {
                    List items = MediaItemPlaylistKt.toNativeItems(lastNotificationPlaylist, notificationId);
                    playNativePlaylist(items, binding.firstPlayer, binding.firstImage);
                }
            }
            // The idle event never leaves homeActive set here.
            homeActive = false;
        }
        else if(lastNotificationEvent.compareTo("lifted") == 0)
        {
            // Lifted event: the idle page is blanked or hidden, the intro and idle players of the
            // configured engine are cleared, the touch views are hidden, and then the lift content
            // is shown.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if(binding.firstImage.getVisibility() != View.GONE)
            {
                binding.firstImage.setVisibility(View.GONE);
            }
            if(binding.firstWeb.getVisibility() != View.GONE)
            {
                if(!lastNotificationIdleAction.equals("urlsplit") && !lastNotificationIdleAction.equals("websplit"))
                {
                    binding.firstWeb.loadUrl("about:blank");
                    Timber.tag(TAG).d("setup URL media WebViewIDLE LIFTED null");
                }
                binding.firstWeb.setVisibility(View.GONE);
            }
            // Only the configured engine's intro and idle views are cleared.
            if(ConfigSettings.getInstance().isUseExoPlayer())
            {
                if(binding.secondPlayer.getVisibility() != View.GONE)
                {
                    clearPlayerViewAsync(binding.secondPlayer);
                    binding.secondPlayer.setVisibility(View.GONE);
                }
                if(binding.firstPlayer.getVisibility() != View.GONE)
                {
                    clearPlayerViewAsync(binding.firstPlayer);
                    binding.firstPlayer.setVisibility(View.GONE);
                }
            }
            else
            {
                if(binding.secondVideo.getVisibility() != View.GONE)
                {
                    stopVideoView(binding.secondVideo);
                    binding.secondVideo.setVisibility(View.GONE);
                }
                if(binding.firstVideo.getVisibility() != View.GONE)
                {
                    stopVideoView(binding.firstVideo);
                    binding.firstVideo.setVisibility(View.GONE);
                }
            }
            if(binding.thirdImage.getVisibility() != View.GONE)
            {
                binding.thirdImage.setVisibility(View.GONE);
            }
            if(binding.thirdWeb.getVisibility() != View.GONE)
            {
                if(!lastNotificationTouchAction.equals("urlsplit") && !lastNotificationTouchAction.equals("websplit"))
                {
                    binding.thirdWeb.loadUrl("about:blank");
                    cacheUrlTouch = null;
                }
                binding.thirdWeb.setVisibility(View.GONE);
            }
            if(binding.fourthVideo.getVisibility() != View.GONE)
            {
                stopVideoView(binding.fourthVideo);
                binding.fourthVideo.setVisibility(View.GONE);
            }
            if(lastNotificationAction.compareTo("pic") == 0)
            {
                if(binding.secondImage.getVisibility() == View.GONE)
                {
                    if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                    {
                        binding.rootLayout.setRotation(rotation);
                        if(videoWidth == 0 || videoHeight == 0)
                        {
                            videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                            videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                        }
                        if(videoWidth == 0 || videoHeight == 0)
                        {
                            Display defaultDisplay = getWindowManager().getDefaultDisplay();
                            videoWidth = defaultDisplay.getWidth();
                            videoHeight = defaultDisplay.getHeight();
                        }
                        if(videoWidth > 0 && videoHeight > 0)
                        {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                            layoutParams.gravity = Gravity.CENTER;
                            layoutParams.height = rotation / 90 % 2 == 1 ? videoWidth : videoHeight;
                            layoutParams.width = rotation / 90 % 2 == 1 ? videoHeight : videoWidth;
                            binding.rootLayout.setLayoutParams(layoutParams);
                            binding.rootLayout.requestLayout();
                        }
                    }
                    binding.secondImage.setVisibility(View.VISIBLE);
                    binding.secondImage.requestLayout();
                }
            }
            else if(binding.secondImage.getVisibility() != View.GONE)
            {
                binding.secondImage.setVisibility(View.GONE);
            }
            if(!lastNotificationAction.startsWith("web") && !lastNotificationAction.startsWith("url"))
            {
                if(binding.secondWeb.getVisibility() != View.GONE)
                {
                    binding.secondWeb.loadUrl("about:blank");
                    binding.secondWeb.setVisibility(View.GONE);
                }
            }
            else
            {
                if(binding.secondWeb.getVisibility() == View.GONE)
                {
                    if(lastNotificationNativePlay)
                    {
                        binding.secondWeb.removeJavascriptInterface("Android");
                        binding.secondWeb.addJavascriptInterface(new PlaylistJsBridge(this), "Android");
                    }
                    if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                    {
                        binding.rootLayout.setRotation(rotation);
                        if(videoWidth == 0 || videoHeight == 0)
                        {
                            videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                            videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                        }
                        if(videoWidth == 0 || videoHeight == 0)
                        {
                            Display defaultDisplay = getWindowManager().getDefaultDisplay();
                            videoWidth = defaultDisplay.getWidth();
                            videoHeight = defaultDisplay.getHeight();
                        }
                        if(videoWidth > 0 && videoHeight > 0)
                        {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                            layoutParams.gravity = Gravity.CENTER;
                            layoutParams.height = rotation / 90 % 2 == 1 ? videoWidth : videoHeight;
                            layoutParams.width = rotation / 90 % 2 == 1 ? videoHeight : videoWidth;
                            binding.rootLayout.setLayoutParams(layoutParams);
                            binding.rootLayout.requestLayout();
                        }
                    }
                    if(softwareRender)
                    {
                        binding.secondWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    binding.secondWeb.setVisibility(View.VISIBLE);
                    binding.secondWeb.requestLayout();
                }
                String url = liftUrl;
                if(url != null)
                {
                    String cachedUrl = this.cacheUrlLift;
                    // Java groups this as (same URL cached) || (target models set and equal to
                    // those last injected). Example: cacheUrlLift null but target models X equal
                    // to lastTargetModels X still counts as loaded, so only the injection runs.
                    if(cachedUrl != null && url.compareTo(cachedUrl) == 0 || !lastNotificationTargetModels.equals("") && lastTargetModels.compareTo(lastNotificationTargetModels) == 0)
                    {
                        if(currentAction.equals("urlsplit") || currentAction.equals("websplit"))
                        {
                            binding.secondWeb.loadUrl("javascript:insertPricetags('" + escapeJs(lastNotificationTargetModels) + "')");
                        }
                    }
                    else
                    {
                        this.cacheUrlLift = url;
                        binding.secondWeb.clearHistory();
                        binding.secondWeb.loadUrl(liftUrl);
                    }
                }
            }
            // Lift and touch videos play only through VideoView; with no file found, the launcher
            // icon is shown instead.
            if(lastNotificationAction.compareTo("video") == 0)
            {
                if(liftVideoFile != null)
                {
                    if(binding.thirdVideo.getVisibility() == View.GONE)
                    {
                        if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                        {
                            binding.rootLayout.setRotation(0.0F);
                            if(videoWidth == 0 || videoHeight == 0)
                            {
                                videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                                videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                            }
                            if(videoWidth == 0 || videoHeight == 0)
                            {
                                Display defaultDisplay = getWindowManager().getDefaultDisplay();
                                videoWidth = defaultDisplay.getWidth();
                                videoHeight = defaultDisplay.getHeight();
                            }
                            if(videoWidth > 0 && videoHeight > 0)
                            {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;
                                layoutParams.height = videoHeight;
                                layoutParams.width = videoWidth;
                                binding.rootLayout.setLayoutParams(layoutParams);
                                binding.rootLayout.requestLayout();
                            }
                        }
                        binding.thirdVideo.setVisibility(View.VISIBLE);
                        binding.thirdVideo.requestLayout();
                        binding.thirdVideo.resume();
                    }
                    String lastPath = this.lastLiftVideoPath;
                    if(lastPath != null && lastPath.equals(liftVideoFile.getAbsolutePath()))
                    {
                        if(!binding.thirdVideo.isPlaying())
                        {
                            firstPlayback = true;
                            Uri uri = buildUri(this, this.lastLiftVideoPath);
                            binding.thirdVideo.setVideoURI(uri);
                        }
                    }
                    else
                    {
                        firstPlayback = true;
                        this.lastLiftVideoPath = liftVideoFile.getAbsolutePath();
                        if(binding.thirdVideo.isPlaying())
                        {
                            binding.thirdVideo.stopPlayback();
                        }
                        Uri uri = buildUri(this, this.lastLiftVideoPath);
                        binding.thirdVideo.setVideoURI(uri);
                    }
                }
                else
                {
                    showDefaultImage();
                }
            }
            else if(binding.thirdVideo.getVisibility() != View.GONE)
            {
                stopVideoView(binding.thirdVideo);
                binding.thirdVideo.setVisibility(View.GONE);
            }
            if(lastNotificationAction.compareTo("app") == 0)
            {
                currentPackage = lastNotificationLiftPackage;
                currentClass = lastNotificationLiftClass;
            }
            else
            {
                currentPackage = "";
                currentClass = "";
            }
            // Lifted and touched keep homeActive only for the home action.
            homeActive = "home".equals(lastNotificationAction);
        }
        else if(lastNotificationEvent.compareTo("touched") == 0)
        {
            // Touched event: every idle, intro and lift view is hidden before the touch content is
            // shown.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if(binding.firstImage.getVisibility() != View.GONE)
            {
                binding.firstImage.setVisibility(View.GONE);
            }
            if(binding.firstWeb.getVisibility() != View.GONE)
            {
                if(!lastNotificationIdleAction.equals("urlsplit") && !lastNotificationIdleAction.equals("websplit"))
                {
                    binding.firstWeb.loadUrl("about:blank");
                    Timber.tag(TAG).d("setup URL media WebViewIDLE TOUCHED null");
                }
                binding.firstWeb.setVisibility(View.GONE);
            }
            if(binding.secondPlayer.getVisibility() != View.GONE)
            {
                clearPlayerViewAsync(binding.secondPlayer);
                binding.secondPlayer.setVisibility(View.GONE);
            }
            if(binding.secondVideo.getVisibility() != View.GONE)
            {
                stopVideoView(binding.secondVideo);
                binding.secondVideo.setVisibility(View.GONE);
            }
            if(binding.firstVideo.getVisibility() != View.GONE)
            {
                stopVideoView(binding.firstVideo);
                binding.firstVideo.setVisibility(View.GONE);
            }
            if(binding.firstPlayer.getVisibility() != View.GONE)
            {
                clearPlayerViewAsync(binding.firstPlayer);
                binding.firstPlayer.setVisibility(View.GONE);
            }
            if(binding.secondImage.getVisibility() != View.GONE)
            {
                binding.secondImage.setVisibility(View.GONE);
            }
            if(binding.secondWeb.getVisibility() != View.GONE)
            {
                if(!lastNotificationLiftAction.equals("urlsplit") && !lastNotificationLiftAction.equals("websplit"))
                {
                    binding.secondWeb.loadUrl("about:blank");
                    cacheUrlLift = null;
                }
                binding.secondWeb.setVisibility(View.GONE);
            }
            if(binding.thirdVideo.getVisibility() != View.GONE)
            {
                stopVideoView(binding.thirdVideo);
                binding.thirdVideo.setVisibility(View.GONE);
            }
            if(lastNotificationAction.compareTo("pic") == 0)
            {
                if(binding.thirdImage.getVisibility() == View.GONE)
                {
                    if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                    {
                        binding.rootLayout.setRotation(rotation);
                        if(videoWidth == 0 || videoHeight == 0)
                        {
                            videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                            videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                        }
                        if(videoWidth == 0 || videoHeight == 0)
                        {
                            Display defaultDisplay = getWindowManager().getDefaultDisplay();
                            videoWidth = defaultDisplay.getWidth();
                            videoHeight = defaultDisplay.getHeight();
                        }
                        if(videoWidth > 0 && videoHeight > 0)
                        {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                            layoutParams.gravity = Gravity.CENTER;
                            layoutParams.height = rotation / 90 % 2 == 1 ? videoWidth : videoHeight;
                            layoutParams.width = rotation / 90 % 2 == 1 ? videoHeight : videoWidth;
                            binding.rootLayout.setLayoutParams(layoutParams);
                            binding.rootLayout.requestLayout();
                        }
                    }
                    binding.thirdImage.setVisibility(View.VISIBLE);
                    binding.thirdImage.requestLayout();
                }
            }
            else if(binding.thirdImage.getVisibility() != View.GONE)
            {
                binding.thirdImage.setVisibility(View.GONE);
            }
            if(!lastNotificationAction.startsWith("web") && !lastNotificationAction.startsWith("url"))
            {
                if(binding.thirdWeb.getVisibility() != View.GONE)
                {
                    binding.thirdWeb.loadUrl("about:blank");
                    binding.thirdWeb.setVisibility(View.GONE);
                }
            }
            else
            {
                if(binding.thirdWeb.getVisibility() == View.GONE)
                {
                    if(lastNotificationNativePlay)
                    {
                        binding.thirdWeb.removeJavascriptInterface("Android");
                        binding.thirdWeb.addJavascriptInterface(new PlaylistJsBridge(this), "Android");
                    }
                    if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                    {
                        binding.rootLayout.setRotation(rotation);
                        if(videoWidth == 0 || videoHeight == 0)
                        {
                            videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                            videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                        }
                        if(videoWidth == 0 || videoHeight == 0)
                        {
                            Display defaultDisplay = getWindowManager().getDefaultDisplay();
                            videoWidth = defaultDisplay.getWidth();
                            videoHeight = defaultDisplay.getHeight();
                        }
                        if(videoWidth > 0 && videoHeight > 0)
                        {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                            layoutParams.gravity = Gravity.CENTER;
                            layoutParams.height = rotation / 90 % 2 == 1 ? videoWidth : videoHeight;
                            layoutParams.width = rotation / 90 % 2 == 1 ? videoHeight : videoWidth;
                            binding.rootLayout.setLayoutParams(layoutParams);
                            binding.rootLayout.requestLayout();
                        }
                    }
                    if(softwareRender)
                    {
                        binding.thirdWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    binding.thirdWeb.setVisibility(View.VISIBLE);
                    binding.thirdWeb.requestLayout();
                }
                String url = this.touchUrl;
                if(url != null)
                {
                    String cachedUrl = this.cacheUrlTouch;
                    // Same loaded test as the lift page, using cacheUrlTouch.
                    if(cachedUrl != null && url.compareTo(cachedUrl) == 0 || !lastNotificationTargetModels.equals("") && lastTargetModels.compareTo(lastNotificationTargetModels) == 0)
                    {
                        if(currentAction.equals("urlsplit") || currentAction.equals("websplit"))
                        {
                            binding.thirdWeb.loadUrl("javascript:insertPricetags('" + escapeJs(lastNotificationTargetModels) + "')");
                        }
                    }
                    else
                    {
                        this.cacheUrlTouch = url;
                        binding.thirdWeb.clearHistory();
                        binding.thirdWeb.loadUrl(this.touchUrl);
                    }
                }
            }
            if(lastNotificationAction.compareTo("video") == 0)
            {
                if(touchVideoFile != null)
                {
                    if(binding.fourthVideo.getVisibility() == View.GONE)
                    {
                        if(hasTransform || binding.rootLayout.getRotation() != 0.0F)
                        {
                            binding.rootLayout.setRotation(0.0F);
                            if(videoWidth == 0 || videoHeight == 0)
                            {
                                videoWidth = ((ViewGroup) binding.rootLayout.getParent()).getWidth();
                                videoHeight = ((ViewGroup) binding.rootLayout.getParent()).getHeight();
                            }
                            if(videoWidth == 0 || videoHeight == 0)
                            {
                                Display defaultDisplay = getWindowManager().getDefaultDisplay();
                                videoWidth = defaultDisplay.getWidth();
                                videoHeight = defaultDisplay.getHeight();
                            }
                            if(videoWidth > 0 && videoHeight > 0)
                            {
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;
                                layoutParams.height = videoHeight;
                                layoutParams.width = videoWidth;
                                binding.rootLayout.setLayoutParams(layoutParams);
                                binding.rootLayout.requestLayout();
                            }
                        }
                        binding.fourthVideo.setVisibility(View.VISIBLE);
                        binding.fourthVideo.requestLayout();
                        binding.fourthVideo.resume();
                    }
                    String lastPath = this.lastTouchVideoPath;
                    if(lastPath != null && lastPath.equals(touchVideoFile.getAbsolutePath()))
                    {
                        if(!binding.fourthVideo.isPlaying())
                        {
                            firstPlayback = true;
                            Uri uri = buildUri(this, this.lastTouchVideoPath);
                            binding.fourthVideo.setVideoURI(uri);
                        }
                    }
                    else
                    {
                        firstPlayback = true;
                        this.lastTouchVideoPath = touchVideoFile.getAbsolutePath();
                        if(binding.fourthVideo.isPlaying())
                        {
                            binding.fourthVideo.stopPlayback();
                        }
                        Uri uri = buildUri(this, this.lastTouchVideoPath);
                        binding.fourthVideo.setVideoURI(uri);
                    }
                }
                else
                {
                    showDefaultImage();
                }
            }
            else if(binding.fourthVideo.getVisibility() != View.GONE)
            {
                stopVideoView(binding.fourthVideo);
                binding.fourthVideo.setVisibility(View.GONE);
            }
            if(lastNotificationAction.compareTo("app") == 0)
            {
                currentPackage = lastNotificationTouchPackage;
                currentClass = lastNotificationTouchClass;
            }
            else
            {
                currentPackage = "";
                currentClass = "";
            }
            homeActive = "home".equals(lastNotificationAction);
        }
        // An intro still marked SHOWING after a full pass becomes NOTSHOWN; the intro thread
        // handles that as it does the other end states, resetting the intro player and returning
        // to RESET.
        if(introMode == IntroMode.SHOWING)
        {
            introMode = IntroMode.NOTSHOWN;
        }
    }

    /**
     * Looks up the event's video for the orientation; when none exists it hides the given view, if
     * any, shows the launcher icon and returns null.
     */
    private File prepareVideoFile(VideoView view, File dir, String notificationId, String event, String orientation)
    {
        File videoFile = MediaDownloadService.findVideo(dir, event, orientation);
        if(videoFile != null)
        {
            Timber.tag(TAG).d("campaign mediaVideo video final --> %s", videoFile.getAbsolutePath());
        }
        else
        {
            Timber.tag(TAG).i("campaign mediaVideo video final --> Not found");
            if(view != null)
            {
                view.setVisibility(View.GONE);
            }
            showDefaultImage();
        }
        return videoFile;
    }

    /**
     * Maps the campaign orientation to a lock and a variant name: 1 gives portrait, 2 gives
     * landscape, and anything else frees the orientation through DeviceIds and reports the current
     * one. Example: -1 on a landscape screen gives landscape.
     */
    private String applyOrientation(int orientation)
    {
        if(orientation != 1)
        {
            if(orientation != 2)
            {
                DeviceIds.resetOrientation(this);
                if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                {
                    return "landscape";
                }
                return "portrait";
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return "landscape";
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return "portrait";
    }

    /**
     * Clears cache and history, loads the URL and returns it for the caller's field. It leaves the
     * cacheUrl fields alone; updateMedia sets those when it loads a page itself.
     */
    private String loadWebUrl(WebView view, String url)
    {
        view.clearCache(true);
        view.clearHistory();
        view.loadUrl(url);
        return url;
    }

    /**
     * Returns a file URL for the named media in the directory, or null when none is found.
     */
    public static String getWebUrl(File dir, String name)
    {
        File mediaFile = MediaDownloadService.findMedia(dir, name);
        if(mediaFile != null)
        {
            return "file://" + mediaFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * True on devices reporting television or leanback support; onUserLeaveHint uses it.
     */
    private boolean isTelevision()
    {
        return getPackageManager().hasSystemFeature("android.hardware.type.television")
                || getPackageManager().hasSystemFeature("android.software.leanback");
    }

    /**
     * Stops, releases and detaches a player only while it is playing, and never touches
     * firstPlayer, whose player belongs to createIdlePlayer and releasePlayer. Errors are logged.
     */
    private void clearPlayerView(PlayerView view)
    {
        try
        {
            Timber.tag("ExoPlayer").d("We need clear a playerView Video %s", view);
            Player player = view.getPlayer();
            if(view != binding.firstPlayer && player != null && player.isPlaying())
            {
                player.stop();
                player.release();
                view.setPlayer(null);
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Reloads the idle file from the start; skipped after release because it runs from a delayed
     * post.
     */
    private void restartIdleVideo(File file)
    {
        if(!isPlayerActive())
        {
            return;
        }
        exoPlayer.stop();
        exoPlayer.clearMediaItems();
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    /**
     * Both helpers assume the view already has a player; showAndRestart also goes back to the
     * start for an item that is already loaded.
     */
    private static void showAndPlay(PlayerView view)
    {
        view.setVisibility(View.VISIBLE);
        view.getPlayer().play();
    }

    private static void showAndRestart(PlayerView view)
    {
        view.setVisibility(View.VISIBLE);
        view.getPlayer().seekToDefaultPosition();
        view.getPlayer().play();
    }

    /**
     * Runs on the main thread through preparePlayerView. Creates the missing player for the idle
     * or intro view, then either restarts the file if it is already the current item or loads and
     * prepares the new file, playing it when autoPlay is true.
     */
    private void preparePlayer(PlayerView view, File file, Boolean autoPlay)
    {
        try
        {
            if(view.getPlayer() == null)
            {
                if(view == binding.firstPlayer)
                {
                    Timber.tag("ExoPlayer").d("Generating ExoPlayer to Idle from common method");
                    // The idle player is created only after a release, and playback returns to
                    // single-file mode.
                    if(released)
                    {
                        createIdlePlayer();
                    }
                    playbackMode = PlaybackMode.IDLE_SINGLE;
                    prepareNativePlayback();
                    if(!isPlayerActive())
                    {
                        return;
                    }
                }
                else if(view == binding.secondPlayer)
                {
                    // The intro view gets a new player whenever it has none.
                    createIntroPlayer();
                }
            }
            // Items are compared by this parsed path, the same form they are set with below.
            Uri uri = Uri.parse(file.getAbsolutePath());
            if(view.getPlayer() != null)
            {
                if(view.getPlayer().getMediaItemCount() > 0)
                {
                    MediaItem currentItem = view.getPlayer().getCurrentMediaItem();
                    if(currentItem != null)
                    {
                        MediaItem.LocalConfiguration configuration = currentItem.localConfiguration;
                        if(configuration != null && configuration.uri.equals(uri))
                        {
                            Timber.tag("ExoPlayer").d("The video is already prepared only call to play %s", autoPlay);
                            if(autoPlay)
                            {
                                // Already loaded: with autoPlay the view is shown and restarted
                                // from the beginning.
                                runOnUiThread(() -> showAndRestart(view));
                            }
                            return;
                        }
                    }
                }
                Timber.tag("ExoPlayer").d("The video is being prepared");
                MediaItem mediaItem = MediaItem.fromUri(uri);
                view.getPlayer().setMediaItem(mediaItem);
                // prepare() starts loading; play is issued on the UI thread when autoPlay is set.
                view.getPlayer().prepare();
                if(autoPlay)
                {
                    runOnUiThread(() -> showAndPlay(view));
                }
            }
            else
            {
                Timber.tag("ExoPlayer").e("The videoPlayer doesn't exists %s", autoPlay);
            }
        }
        catch(Exception e)
        {
            Timber.tag("ExoPlayer").e(e, "Error preparing exoplayer");
        }
    }

    private void recreateActivity()
    {
        // The guard is cleared first so the new instance can schedule its own recreate.
        recreateScheduled = false;
        recreate();
    }

    /**
     * Idle VideoView ready: the error count resets, the volume follows the campaign sound flag,
     * and playback starts only while idle video is still current, so a late prepare after an event
     * change stays still.
     */
    private void onIdleVideoPrepared(MediaPlayer player)
    {
        try
        {
            idleErrorCount = 0;
            if(lastNotificationSound)
            {
                player.setVolume(1.0F, 1.0F);
            }
            else
            {
                player.setVolume(0.0F, 0.0F);
            }
            if(currentEvent.compareTo("idle") == 0 && currentAction.compareTo("video") == 0)
            {
                binding.firstVideo.requestFocus();
                // Only the first run of a file holds event switches; looped replays do not.
                if(firstPlayback)
                {
                    videoPlaying = true;
                }
                player.start();
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Same as the idle handler for the touch video, which starts only while the touched event and
     * video action are current.
     */
    private void onTouchVideoPrepared(MediaPlayer player)
    {
        try
        {
            touchErrorCount = 0;
            if(currentEvent.compareTo("touched") == 0 && currentAction.compareTo("video") == 0)
            {
                binding.fourthVideo.requestFocus();
                if(lastNotificationSound)
                {
                    player.setVolume(1.0F, 1.0F);
                }
                else
                {
                    player.setVolume(0.0F, 0.0F);
                }
                if(firstPlayback)
                {
                    videoPlaying = true;
                }
                player.start();
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Counts the error, retries the same file after 2 s below 5 errors while it is still current,
     * and returns true so VideoView treats the error as handled. Example: four decode errors retry
     * four times; the fifth, or any unknown or server-died error (count 10), stops retrying.
     */
    private boolean onTouchVideoError(MediaPlayer player, int what, int extra)
    {
        try
        {
            touchErrorCount++;
            if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            {
                touchErrorCount = 10;
            }
            if(touchErrorCount < 5 && currentEvent.compareTo("touched") == 0 && currentAction.compareTo("video") == 0)
            {
                videoPlaying = false;
                binding.fourthVideo.clearFocus();
                if(touchVideoFile != null)
                {
                    // tried again in 2 s, without holding up the main thread
                    Uri uri = buildUri(this, touchVideoFile.getAbsolutePath());
                    binding.fourthVideo.postDelayed(() -> binding.fourthVideo.setVideoURI(uri), 2000L);
                }
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
        return true;
    }

    /**
     * Loops the touch video by setting its URI again, which prepares and restarts it; the cleared
     * firstPlayback keeps the replay from holding event switches.
     */
    private void onTouchVideoCompletion(MediaPlayer player)
    {
        try
        {
            videoPlaying = false;
            firstPlayback = false;
            if(binding.fourthVideo.isPlaying())
            {
                binding.fourthVideo.stopPlayback();
            }
            binding.fourthVideo.clearFocus();
            if(currentEvent.compareTo("touched") == 0 && currentAction.compareTo("video") == 0)
            {
                File file = touchVideoFile;
                if(file != null)
                {
                    Uri uri = buildUri(this, file.getAbsolutePath());
                    binding.fourthVideo.setVideoURI(uri);
                }
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Records touches on the idle page while it is the current content, and returns false so the
     * page still handles the touch.
     */
    private boolean onIdleWebTouch(View view, MotionEvent event)
    {
        try
        {
            if(currentEvent.compareTo("idle") == 0 && (currentAction.startsWith("url") || currentAction.startsWith("web")))
            {
                lastWebTouchTime = System.currentTimeMillis();
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
        return false;
    }

    /**
     * Same as onIdleWebTouch for the lift page.
     */
    private boolean onLiftWebTouch(View view, MotionEvent event)
    {
        try
        {
            if(currentEvent.compareTo("lifted") == 0 && (currentAction.startsWith("url") || currentAction.startsWith("web")))
            {
                lastWebTouchTime = System.currentTimeMillis();
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
        return false;
    }

    /**
     * Same as onIdleWebTouch for the touch page.
     */
    private boolean onTouchWebTouch(View view, MotionEvent event)
    {
        try
        {
            if(currentEvent.compareTo("touched") == 0 && (currentAction.startsWith("url") || currentAction.startsWith("web")))
            {
                lastWebTouchTime = System.currentTimeMillis();
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
        return false;
    }

    /**
     * Same retry rule as the touch handler, except that no retry happens while a one-off playlist
     * video plays, and that one-off state is cleared on any error.
     */
    private boolean onIdleVideoError(MediaPlayer player, int what, int extra)
    {
        try
        {
            idleErrorCount++;
            if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            {
                idleErrorCount = 10;
            }
            if(idleErrorCount < 5 && currentEvent.compareTo("idle") == 0 && currentAction.compareTo("video") == 0 && !showPlaylistPlayerOnce)
            {
                videoPlaying = false;
                binding.firstVideo.clearFocus();
                if(idleVideoFile != null)
                {
                    // tried again in 2 s, without holding up the main thread
                    Uri uri = buildUri(this, idleVideoFile.getAbsolutePath());
                    Timber.tag(TAG).d("setup URL media VideoIdle for error %s", uri.toString());
                    binding.firstVideo.postDelayed(() -> binding.firstVideo.setVideoURI(uri), 2000L);
                }
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
        showPlaylistPlayerOnce = false;
        return true;
    }

    /**
     * Loops the idle video while idle video is current, showing the launcher icon when no file is
     * set; otherwise posts an immediate media pass so the new event takes over. A playlist page is
     * told through finishedVideo('playlist').
     */
    private void onIdleVideoCompletion(MediaPlayer player)
    {
        try
        {
            Timber.tag(TAG).d("VideoViewIdle onCompletionListener");
            videoPlaying = false;
            firstPlayback = false;
            showPlaylistPlayerOnce = false;
            if(binding.firstVideo.isPlaying())
            {
                binding.firstVideo.stopPlayback();
            }
            binding.firstVideo.clearFocus();
            if(currentEvent.compareTo("idle") == 0 && currentAction.compareTo("video") == 0)
            {
                File file = idleVideoFile;
                if(file != null)
                {
                    Uri uri = buildUri(this, file.getAbsolutePath());
                    Timber.tag(TAG).d("setup URL media VideoIdle loop %s", uri);
                    binding.firstVideo.setVideoURI(uri);
                }
                else
                {
                    showDefaultImage();
                }
            }
            else
            {
                Handler uiHandler = handler;
                Runnable runnable = mediaStateTask;
                uiHandler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 0L);
            }
            try
            {
                if(lastNotificationIsPlayList)
                {
                    activeInstance.binding.firstWeb.loadUrl("javascript:finishedVideo('playlist')");
                }
            }
            catch(Exception e)
            {
                Timber.tag(TAG).e(e);
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Static because it touches only static state: sets the intro volume and marks the intro
     * PREPARED.
     */
    private static void onIntroVideoPrepared(MediaPlayer player)
    {
        if(lastNotificationSound)
        {
            player.setVolume(1.0F, 1.0F);
        }
        else
        {
            player.setVolume(0.0F, 0.0F);
        }
        introMode = IntroMode.PREPARED;
    }

    /**
     * Unknown or server-died errors mark REBOOT; other errors mark ERROR before the intro is
     * shown, or FINISHED during it with an immediate media pass. In every case the intro URI is
     * set again so secondVideo prepares afresh.
     */
    private boolean onIntroVideoError(MediaPlayer player, int what, int extra)
    {
        if(what != MediaPlayer.MEDIA_ERROR_UNKNOWN && what != MediaPlayer.MEDIA_ERROR_SERVER_DIED)
        {
            if(introMode != IntroMode.SHOWING && introMode != IntroMode.SHOWN)
            {
                introMode = IntroMode.ERROR;
            }
            else
            {
                introMode = IntroMode.FINISHED;
                Handler uiHandler = handler;
                if(uiHandler != null)
                {
                    Runnable runnable = mediaStateTask;
                    uiHandler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 0L);
                }
            }
        }
        else
        {
            introMode = IntroMode.REBOOT;
        }
        Uri uri = buildUri(this, introFile.getAbsolutePath());
        binding.secondVideo.setVideoURI(uri);
        return true;
    }

    /**
     * Marks the intro FINISHED and posts an immediate media pass so idle content returns; a
     * playlist page is told through finishedVideo('intro').
     */
    private static void onIntroVideoCompletion(MediaPlayer player)
    {
        introMode = IntroMode.FINISHED;
        Handler uiHandler = handler;
        if(uiHandler != null)
        {
            Runnable runnable = mediaStateTask;
            uiHandler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 0L);
        }
        try
        {
            if(lastNotificationIsPlayList)
            {
                activeInstance.binding.firstWeb.loadUrl("javascript:finishedVideo('intro')");
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Same as the touch handler for the lift video, which starts only while the lifted event and
     * video action are current.
     */
    private void onLiftVideoPrepared(MediaPlayer player)
    {
        try
        {
            liftErrorCount = 0;
            if(currentEvent.compareTo("lifted") == 0 && currentAction.compareTo("video") == 0)
            {
                binding.thirdVideo.requestFocus();
                if(lastNotificationSound)
                {
                    player.setVolume(1.0F, 1.0F);
                }
                else
                {
                    player.setVolume(0.0F, 0.0F);
                }
                if(firstPlayback)
                {
                    videoPlaying = true;
                }
                player.start();
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Same retry rule as onTouchVideoError, for the lift video.
     */
    private boolean onLiftVideoError(MediaPlayer player, int what, int extra)
    {
        try
        {
            liftErrorCount++;
            if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            {
                liftErrorCount = 10;
            }
            if(liftErrorCount < 5 && currentEvent.compareTo("lifted") == 0 && currentAction.compareTo("video") == 0)
            {
                videoPlaying = false;
                binding.thirdVideo.clearFocus();
                if(liftVideoFile != null)
                {
                    // tried again in 2 s, without holding up the main thread
                    Uri uri = buildUri(this, liftVideoFile.getAbsolutePath());
                    binding.thirdVideo.postDelayed(() -> binding.thirdVideo.setVideoURI(uri), 2000L);
                }
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
        return true;
    }

    /**
     * Loops the lift video the same way as the touch video.
     */
    private void onLiftVideoCompletion(MediaPlayer player)
    {
        try
        {
            videoPlaying = false;
            firstPlayback = false;
            if(binding.thirdVideo.isPlaying())
            {
                binding.thirdVideo.stopPlayback();
            }
            binding.thirdVideo.clearFocus();
            if(currentEvent.compareTo("lifted") == 0 && currentAction.compareTo("video") == 0)
            {
                File file = liftVideoFile;
                if(file != null)
                {
                    Uri uri = buildUri(this, file.getAbsolutePath());
                    binding.thirdVideo.setVideoURI(uri);
                }
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Timer callback after an image; does nothing once the player is released.
     */
    private void advanceAfterImage()
    {
        if(!isPlayerActive())
        {
            return;
        }
        advanceToNextItem();
    }

    /**
     * Steps the native playlist after a video ends; playCurrentItem wraps the position.
     */
    private void playNextItem()
    {
        if(released)
        {
            return;
        }
        playlistPosition++;
        playCurrentItem();
    }

    /**
     * Retry after an idle ExoPlayer error: back to the start, prepare and play.
     */
    private void replayIdleVideo()
    {
        if(!isPlayerActive())
        {
            return;
        }
        exoPlayer.seekTo(0L);
        exoPlayer.prepare();
        exoPlayer.play();
    }

    /**
     * OK button: a matching PIN, with a campaign active, disables the campaign through
     * ReportEnabled and brings MainActivity forward; a wrong PIN shows a toast. The dialog closes
     * either way.
     */
    private void onPinSubmit(EditText pinInput, DialogInterface dialog, int which)
    {
        if(ConfigSettings.getInstance().getPin().equals(pinInput.getText().toString()))
        {
            if(RDSStateMachineService.isCampaignActive())
            {
                campaignBus.dispatch(ReportEnabled.getInstance().setEnabled(false));
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
            Timber.tag(TAG).d("PIN entered OK.");
        }
        else
        {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.label_incorrect_pin), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            Timber.tag(TAG).d("Incorrect PIN entered.");
        }
        dialog.dismiss();
    }

    /**
     * Cancel closes the dialog, and its dismiss listener then clears the dialog fields.
     */
    private static void onPinCancel(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    /**
     * Dismiss listener: clears the dialog and its timer so corner taps count again.
     */
    private void onPinDialogDismissed(DialogInterface dialog)
    {
        pinDialog = null;
        pinDialogTime = 0L;
    }

    private static void focusPinInput(EditText pinInput, DialogInterface dialog)
    {
        // Simulate a tap on the input to bring up the keyboard
        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0F,
                0.0F, 0));
        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0F,
                0.0F, 0));
    }

    /**
     * Any key restarts the 20 s timeout. On release of a digit key the entry is checked once it is
     * as long as the stored PIN: with PIN 1234 the fourth digit triggers the check, and 1235 shows
     * the toast and closes. Returns false so the input still handles the key.
     */
    private boolean onPinKey(EditText pinInput, DialogInterface dialog, int keyCode, KeyEvent event)
    {
        pinDialogTime = System.currentTimeMillis();
        if(event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9
                || event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9))
        {
            String storedPin = ConfigSettings.getInstance().getPin();
            String enteredPin = pinInput.getText().toString();
            if(enteredPin.length() >= storedPin.length())
            {
                if(storedPin.equals(enteredPin))
                {
                    if(RDSStateMachineService.isCampaignActive())
                    {
                        campaignBus.dispatch(ReportEnabled.getInstance().setEnabled(false));
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                    Timber.tag(TAG).d("PIN entered OK.");
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.label_incorrect_pin), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    Timber.tag(TAG).d("Incorrect PIN entered.");
                }
                dialog.dismiss();
            }
        }
        return false;
    }

    /**
     * Steps past a playlist item that failed to play.
     */
    private void skipFailedItem()
    {
        if(released)
        {
            return;
        }
        playlistPosition++;
        playCurrentItem();
    }

    /**
     * Sends this task to the back and starts MainActivity; isForeground is cleared at once so the
     * next pulse of uiRefreshTask does not call hide() again.
     */
    private static void hide()
    {
        Timber.tag("RDSUSB").d("hide()");
        Activity activity = activeInstance;
        if(activity != null)
        {
            activity.moveTaskToBack(true);
        }
        isForeground = false;
        Intent intent = new Intent(TheApp.getInstance(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TheApp.getInstance().startActivity(intent);
    }

    /**
     * Starts this activity at most once per second; the self extra tells onResume the start came
     * from here.
     */
    private static void show()
    {
        if(System.currentTimeMillis() - lastShowTime > 1000L)
        {
            Timber.tag("RDSUSB").d("show()");
            lastShowTime = System.currentTimeMillis();
            Intent intent = new Intent(TheApp.getInstance(), MediaPlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("self", true);
            TheApp.getInstance().startActivity(intent);
        }
    }

    /**
     * Download callback for a playlist item: a file forces a page rebuild and a new pass, and null
     * is ignored. Returns Unit for the Kotlin caller.
     */
    private Unit onPlaylistItemDownloaded(File file)
    {
        if(file != null)
        {
            lastNotificationNeedBuildPlaylist = true;
            updateMedia();
        }
        return Unit.INSTANCE;
    }

    /**
     * Fallback when media is missing: the launcher icon, centred in the idle image view.
     */
    private void showDefaultImage()
    {
        binding.firstImage.setVisibility(View.VISIBLE);
        binding.firstImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        binding.firstImage.setImageDrawable(AppCompatResources.getDrawable(this, R.mipmap.ic_launcher));
    }

    /**
     * Posts preparePlayer to the main thread, so the intro thread may call it; a null or missing
     * file is only logged.
     */
    private void preparePlayerView(File file, PlayerView view, Boolean autoPlay)
    {
        Timber.tag("ExoPlayer").d("Preparing exoplayer to %s and this resource %s with Autoplay : %s", view, file, autoPlay);
        if(file != null && file.exists())
        {
            runOnUiThread(() -> preparePlayer(view, file, autoPlay));
        }
    }

    /**
     * Largest power of two that keeps both halved sides above the request. Example: 4000 x 3000
     * for 1920 x 1080 halves to 2000 x 1500; 2000 > 1920 and 1500 > 1080 give 2, then 1000 fails,
     * so 2 is returned. An image no larger than the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int inSampleSize = 1;
        if(outHeight > reqHeight || outWidth > reqWidth)
        {
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;
            while(halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Plays nativeItems at playlistPosition, wrapping to 0 past the end; with 3 items, position 3
     * plays item 0. Videos go to the player and images to the image view.
     */
    private void playCurrentItem()
    {
        Timber.tag("ExoPlayer").d("items to play in native element --> %s", nativeItems);
        if(!isPlayerActive())
        {
            return;
        }
        List items = nativeItems;
        if(items != null && !items.isEmpty())
        {
            if(playlistPosition >= nativeItems.size())
            {
                playlistPosition = 0;
            }
            MediaSource item = (MediaSource) nativeItems.get(playlistPosition);
            Timber.tag("ExoPlayer").d("playCurrentItem --> item %s", item);
            if(item instanceof MediaSource.VideoSource)
            {
                playVideoItem((MediaSource.VideoSource) item);
            }
            else if(item instanceof MediaSource.ImageSource)
            {
                playImageItem((MediaSource.ImageSource) item);
            }
        }
    }

    /**
     * True between createIdlePlayer and releasePlayer; every delayed playlist callback checks it.
     */
    private boolean isPlayerActive()
    {
        return !released && exoPlayer != null;
    }

    /**
     * Shows the image and schedules the next item after its duration in milliseconds, replacing
     * any pending step.
     */
    private void playImageItem(MediaSource.ImageSource item)
    {
        showImageItem(item);
        playlistHandler.removeCallbacksAndMessages(null);
        playlistHandler.postDelayed(() -> advanceAfterImage(), item.getDuration());
    }

    private void prepareNativePlayback()
    {
    }

    /**
     * Resource 0 removes the current drawable.
     */
    private void clearImage(ImageView view)
    {
        view.setImageResource(0);
    }

    /**
     * Used after an image: the pending step is cleared before the position moves on.
     */
    private void advanceToNextItem()
    {
        playlistHandler.removeCallbacksAndMessages(null);
        playlistPosition++;
        playCurrentItem();
    }

    /**
     * Stops, clears and suspends a VideoView; each step has its own try so a failure does not skip
     * the rest.
     */
    private void stopVideoView(VideoView view)
    {
        Timber.tag(TAG).d("We need clear a VideoView %s", view);
        try
        {
            if(view.isPlaying())
            {
                view.stopPlayback();
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
        try
        {
            view.setVideoURI(null);
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
        try
        {
            view.suspend();
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * The next item follows 300 ms after a video ends, replacing any pending step.
     */
    private void schedulePlayNextItem()
    {
        playlistHandler.removeCallbacksAndMessages(null);
        playlistHandler.postDelayed(() -> playNextItem(), 300L);
    }

    /**
     * Posts the clear to the main looper, so callers need not be on the main thread.
     */
    private void clearPlayerViewAsync(PlayerView view)
    {
        new Handler(Looper.getMainLooper()).post(() -> clearPlayerView(view));
    }

    /**
     * Shows the player view in place of the image and plays the item file; its end or error moves
     * the playlist on through the idle listener.
     */
    private void playVideoItem(MediaSource.VideoSource item)
    {
        showPlayerView();
        Uri uri = Uri.fromFile(item.getFile());
        Timber.tag("ExoPlayer").d("Playing video -> %s", uri.getPath());
        exoPlayer.setMediaItem(MediaItem.fromUri(uri));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    private void clearWebView(WebView view)
    {
    }

    /**
     * Builds the idle ExoPlayer once, attaches it to firstPlayer without controls and registers
     * the listener. Most overrides only call the default; the end and error callbacks drive
     * looping and the playlist.
     */
    private void createIdlePlayer()
    {
        if(exoPlayer != null)
        {
            return;
        }
        released = false;
        Timber.tag("ExoPlayer").d("Generating ExoPlayer to Idle with listener");
        Context applicationContext = getApplicationContext();
        exoPlayer = new ExoPlayer.Builder(applicationContext).build();
        binding.firstPlayer.setUseController(false);
        binding.firstPlayer.setPlayer(exoPlayer);
        binding.firstPlayer.setAlpha(1.0F);
        exoPlayer.addListener(new Player.Listener()
        {
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters value)
            {
                Player.Listener.super.onPlaybackParametersChanged(value);
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int value)
            {
                Player.Listener.super.onPlaybackSuppressionReasonChanged(value);
            }

            @Override
            public void onPlayerStateChanged(boolean flag, int value)
            {
                Player.Listener.super.onPlayerStateChanged(flag, value);
            }

            @Override
            public void onLoadingChanged(boolean flag)
            {
                Player.Listener.super.onLoadingChanged(flag);
            }

            @Override
            public void onPositionDiscontinuity(int value)
            {
                Player.Listener.super.onPositionDiscontinuity(value);
            }

            @Override
            public void onTracksChanged(Tracks value)
            {
                Player.Listener.super.onTracksChanged(value);
            }

            @Override
            public void onRepeatModeChanged(int value)
            {
                Player.Listener.super.onRepeatModeChanged(value);
            }

            @Override
            public void onIsLoadingChanged(boolean flag)
            {
                Player.Listener.super.onIsLoadingChanged(flag);
            }

            @Override
            public void onRenderedFirstFrame()
            {
                Player.Listener.super.onRenderedFirstFrame();
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands value)
            {
                Player.Listener.super.onAvailableCommandsChanged(value);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason)
            {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            }

            @Override
            public void onVolumeChanged(float value)
            {
                Player.Listener.super.onVolumeChanged(value);
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error)
            {
                Player.Listener.super.onPlayerErrorChanged(error);
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo value)
            {
                Player.Listener.super.onDeviceInfoChanged(value);
            }

            @Override
            public void onPlaybackStateChanged(int state)
            {
                // Events arriving after a release are ignored.
                if(!isPlayerActive())
                {
                    return;
                }
                if(state == Player.STATE_READY)
                {
                    Timber.tag("ExoPlayer").d("Is ready to play a video idle with exoplayer");
                    // The volume follows the campaign sound flag each time a video becomes ready.
                    exoPlayer.setVolume(lastNotificationSound ? 1.0F : 0.0F);
                }
                if(state == Player.STATE_ENDED)
                {
                    // End of playback: a single idle video restarts 300 ms later while idle video
                    // is current and the file still exists, otherwise an immediate media pass
                    // runs; a playlist moves to the next item.
                    switch(playbackMode)
                    {
                        case IDLE_SINGLE:
                            try
                            {
                                videoPlaying = false;
                                firstPlayback = false;
                                showPlaylistPlayerOnce = false;
                                if(currentEvent.compareTo("idle") == 0
                                        && currentAction.compareTo("video") == 0)
                                {
                                    Timber.tag("ExoPlayer")
                                            .d("Video Idle playback play again file: %s",
                                                    idleVideoFile);
                                    scheduleRestartIdleVideo(idleVideoFile);
                                    break;
                                }
                                handler.removeCallbacks(mediaStateTask);
                                handler.postDelayed(mediaStateTask, 0L);
                                break;
                            }
                            catch(Exception e)
                            {
                                Timber.tag(TAG).e(e);
                                break;
                            }
                        case PLAYLIST:
                            schedulePlayNextItem();
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean flag, int value)
            {
                Player.Listener.super.onPlayWhenReadyChanged(flag, value);
            }

            @Override
            public void onEvents(Player player, Player.Events events)
            {
                Player.Listener.super.onEvents(player, events);
            }

            @Override
            public void onVideoSizeChanged(VideoSize value)
            {
                Player.Listener.super.onVideoSizeChanged(value);
            }

            @Override
            public void onPlayerError(PlaybackException error)
            {
                Timber.tag("ExoPlayer").e("Error at setup with exoplayer %s", error.getLocalizedMessage());
                // A single idle video retries after 500 ms below 5 errors, with IO_UNSPECIFIED
                // counting as 10; a playlist skips the failed item after 500 ms. Example: the
                // second of 3 items failing leads to the third.
                switch(playbackMode)
                {
                    case IDLE_SINGLE:
                    {
                        idleErrorCount = idleErrorCount + 1;
                        if(error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                        {
                            idleErrorCount = 10;
                        }
                        if(idleErrorCount < 5
                                && currentEvent.compareTo("idle") == 0
                                && currentAction.compareTo("video") == 0
                                && !showPlaylistPlayerOnce)
                        {
                            videoPlaying = false;
                            if(idleVideoFile != null)
                            {
                                scheduleReplayIdleVideo();
                            }
                        }
                        break;
                    }
                    case PLAYLIST:
                        scheduleSkipFailedItem();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean flag)
            {
                Player.Listener.super.onSkipSilenceEnabledChanged(flag);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean flag)
            {
                Player.Listener.super.onShuffleModeEnabledChanged(flag);
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height)
            {
                Player.Listener.super.onSurfaceSizeChanged(width, height);
            }

            @Override
            public void onAudioSessionIdChanged(int value)
            {
                Player.Listener.super.onAudioSessionIdChanged(value);
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters value)
            {
                Player.Listener.super.onTrackSelectionParametersChanged(value);
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason)
            {
                Player.Listener.super.onMediaItemTransition(mediaItem, reason);
            }

            @Override
            public void onMetadata(Metadata value)
            {
                Player.Listener.super.onMetadata(value);
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata value)
            {
                Player.Listener.super.onMediaMetadataChanged(value);
            }

            @Override
            public void onCues(CueGroup value)
            {
                Player.Listener.super.onCues(value);
            }

            @Override
            public void onCues(List list)
            {
                Player.Listener.super.onCues(list);
            }

            @Override
            public void onDeviceVolumeChanged(int value, boolean flag)
            {
                Player.Listener.super.onDeviceVolumeChanged(value, flag);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason)
            {
                Player.Listener.super.onTimelineChanged(timeline, reason);
            }

            @Override
            public void onIsPlayingChanged(boolean flag)
            {
                Player.Listener.super.onIsPlayingChanged(flag);
            }
        });
    }

    /**
     * Replaces any pending playlist step with a replay 500 ms later.
     */
    private void scheduleReplayIdleVideo()
    {
        playlistHandler.removeCallbacksAndMessages(null);
        playlistHandler.postDelayed(() -> replayIdleVideo(), 500L);
    }

    /**
     * Builds a new intro ExoPlayer for secondPlayer without controls and adds the intro listener.
     */
    private void createIntroPlayer()
    {
        Timber.tag("ExoPlayer").d("Generating ExoPlayer to Intro");
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        binding.secondPlayer.setUseController(false);
        binding.secondPlayer.setPlayer(player);
        if(binding.secondPlayer.getPlayer() != null)
        {
            binding.secondPlayer.getPlayer().addListener(createIntroListener());
        }
    }

    /**
     * Replaces the playlist without touching the rebuild flag.
     */
    public static void setSchedule(List playlist)
    {
        lastNotificationPlaylist = playlist;
    }

    /**
     * Return the URI to play the given file, a content URI when the file exists.
     */
    public static Uri buildUri(Context context, String path)
    {
        try
        {
            File file = new File(path);
            // A missing file is passed on as a plain URI.
            if(!file.exists())
            {
                return Uri.parse(path);
            }
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        catch(IllegalArgumentException e)
        {
            // FileProvider throws IllegalArgumentException when the file lies outside its
            // configured roots; the plain path is used then.
            return Uri.parse(path);
        }
    }

    public static String getLastNotificationId()
    {
        return lastNotificationId;
    }

    /**
     * Hides the player view and shows the item image stretched; clearing the drawable first makes
     * the view load the URI even when it equals the previous one.
     */
    private void showImageItem(MediaSource.ImageSource item)
    {
        Timber.tag("ExoPlayer").d("Playing image -> %s", item.getFile().getPath());
        binding.firstPlayer.setVisibility(View.GONE);
        binding.firstImage.setVisibility(View.VISIBLE);
        binding.firstImage.setScaleType(ImageView.ScaleType.FIT_XY);
        binding.firstImage.setImageDrawable(null);
        binding.firstImage.setImageURI(Uri.fromFile(item.getFile()));
    }

    public static List getPlaylist()
    {
        return lastNotificationPlaylist;
    }

    /**
     * Builds a numeric password PIN dialog wired to the onPin handlers above. Touches outside do
     * not close it, and opening starts the 20 s timeout.
     */
    private void showPinDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.label_enter_pin));
        EditText pinInput = new EditText(this);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        builder.setView(pinInput);
        builder.setPositiveButton(getString(R.string.button_positive), (dialog, which) -> onPinSubmit(pinInput, dialog, which));
        builder.setNegativeButton(getString(R.string.button_negative), (dialog, which) -> onPinCancel(dialog, which));
        (pinDialog = builder.create()).setOnDismissListener(dialog -> onPinDialogDismissed(dialog));
        pinDialog.setOnShowListener(dialog -> focusPinInput(pinInput, dialog));
        pinDialog.setOnKeyListener((dialog, keyCode, event) -> onPinKey(pinInput, dialog, keyCode, event));
        pinDialog.setCanceledOnTouchOutside(false);
        pinDialogTime = System.currentTimeMillis();
        pinDialog.show();
    }

    /**
     * Listener for the intro ExoPlayer, matching the VideoView intro handlers: READY sets PREPARED
     * and the volume, END sets FINISHED and posts a media pass, and errors set REBOOT, ERROR or
     * FINISHED before preparing the intro again without playing it.
     */
    private Player.Listener createIntroListener()
    {
        return new Player.Listener()
        {
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters value)
            {
                Player.Listener.super.onPlaybackParametersChanged(value);
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int value)
            {
                Player.Listener.super.onPlaybackSuppressionReasonChanged(value);
            }

            @Override
            public void onPlayerStateChanged(boolean flag, int value)
            {
                Player.Listener.super.onPlayerStateChanged(flag, value);
            }

            @Override
            public void onLoadingChanged(boolean flag)
            {
                Player.Listener.super.onLoadingChanged(flag);
            }

            @Override
            public void onPositionDiscontinuity(int value)
            {
                Player.Listener.super.onPositionDiscontinuity(value);
            }

            @Override
            public void onTracksChanged(Tracks value)
            {
                Player.Listener.super.onTracksChanged(value);
            }

            @Override
            public void onRepeatModeChanged(int value)
            {
                Player.Listener.super.onRepeatModeChanged(value);
            }

            @Override
            public void onIsLoadingChanged(boolean flag)
            {
                Player.Listener.super.onIsLoadingChanged(flag);
            }

            @Override
            public void onRenderedFirstFrame()
            {
                Player.Listener.super.onRenderedFirstFrame();
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands value)
            {
                Player.Listener.super.onAvailableCommandsChanged(value);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason)
            {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            }

            @Override
            public void onVolumeChanged(float value)
            {
                Player.Listener.super.onVolumeChanged(value);
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error)
            {
                Player.Listener.super.onPlayerErrorChanged(error);
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo value)
            {
                Player.Listener.super.onDeviceInfoChanged(value);
            }

            @Override
            public void onPlaybackStateChanged(int state)
            {
                Timber.tag("ExoPlayer").d("Video intro playback change status !%s", state);
                if(state == Player.STATE_READY)
                {
                    Timber.tag("ExoPlayer").d("Video intro playback ready!");
                    introMode = IntroMode.PREPARED;
                    Player player = binding.secondPlayer.getPlayer();
                    if(player != null)
                    {
                        player.setVolume(lastNotificationSound ? 1.0F : 0.0F);
                    }
                }
                else if(state == Player.STATE_ENDED)
                {
                    Timber.tag("ExoPlayer").d("Video intro playback completed!");
                    introMode = IntroMode.FINISHED;
                    Handler uiHandler = handler;
                    if(uiHandler != null)
                    {
                        uiHandler.removeCallbacks(mediaStateTask);
                        handler.postDelayed(mediaStateTask, 0L);
                    }
                    try
                    {
                        if(lastNotificationIsPlayList)
                        {
                            activeInstance.binding.firstWeb.loadUrl("javascript:finishedVideo('intro')");
                        }
                    }
                    catch(Exception e)
                    {
                        Timber.tag(TAG).e(e);
                    }
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean flag, int value)
            {
                Player.Listener.super.onPlayWhenReadyChanged(flag, value);
            }

            @Override
            public void onEvents(Player player, Player.Events events)
            {
                Player.Listener.super.onEvents(player, events);
            }

            @Override
            public void onVideoSizeChanged(VideoSize value)
            {
                Player.Listener.super.onVideoSizeChanged(value);
            }

            @Override
            public void onPlayerError(PlaybackException error)
            {
                Timber.tag("ExoPlayer").e("Video intro error! %s", error.getLocalizedMessage());
                if(error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                {
                    introMode = IntroMode.REBOOT;
                }
                else if(introMode != IntroMode.SHOWING && introMode != IntroMode.SHOWN)
                {
                    introMode = IntroMode.ERROR;
                }
                else
                {
                    introMode = IntroMode.FINISHED;
                    Handler uiHandler = handler;
                    if(uiHandler != null)
                    {
                        uiHandler.removeCallbacks(mediaStateTask);
                        handler.postDelayed(mediaStateTask, 0L);
                    }
                }
                preparePlayerView(introFile, binding.secondPlayer, Boolean.FALSE);
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean flag)
            {
                Player.Listener.super.onSkipSilenceEnabledChanged(flag);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean flag)
            {
                Player.Listener.super.onShuffleModeEnabledChanged(flag);
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height)
            {
                Player.Listener.super.onSurfaceSizeChanged(width, height);
            }

            @Override
            public void onAudioSessionIdChanged(int value)
            {
                Player.Listener.super.onAudioSessionIdChanged(value);
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters value)
            {
                Player.Listener.super.onTrackSelectionParametersChanged(value);
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason)
            {
                Player.Listener.super.onMediaItemTransition(mediaItem, reason);
            }

            @Override
            public void onMetadata(Metadata value)
            {
                Player.Listener.super.onMetadata(value);
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata value)
            {
                Player.Listener.super.onMediaMetadataChanged(value);
            }

            @Override
            public void onCues(CueGroup value)
            {
                Player.Listener.super.onCues(value);
            }

            @Override
            public void onCues(List list)
            {
                Player.Listener.super.onCues(list);
            }

            @Override
            public void onDeviceVolumeChanged(int value, boolean flag)
            {
                Player.Listener.super.onDeviceVolumeChanged(value, flag);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason)
            {
                Player.Listener.super.onTimelineChanged(timeline, reason);
            }

            @Override
            public void onIsPlayingChanged(boolean flag)
            {
                Player.Listener.super.onIsPlayingChanged(flag);
            }
        };
    }

    /**
     * Swaps the image view out for the player view.
     */
    private void showPlayerView()
    {
        binding.firstImage.setImageDrawable(null);
        binding.firstImage.setVisibility(View.GONE);
        if(binding.firstPlayer.getVisibility() == View.GONE)
        {
            binding.firstPlayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A restart is scheduled only for a file that still exists; otherwise the player stays ended.
     */
    private void scheduleRestartIdleVideo(File file)
    {
        if(file != null && file.exists())
        {
            playlistHandler.removeCallbacksAndMessages(null);
            playlistHandler.postDelayed(() -> restartIdleVideo(file), 300L);
        }
    }

    /**
     * Dispatches a one-finger down and up at the given point through this activity's
     * dispatchTouchEvent, so the synthetic tap passes the corner detector and reaches the views
     * like a real one.
     */
    private void simulateTap(float x, float y)
    {
        try
        {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis();
            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            properties.id = 0;
            properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
            MotionEvent.PointerProperties[] propertiesArray = {properties};
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.x = x;
            coords.y = y;
            coords.pressure = 1.0F;
            coords.size = 1.0F;
            MotionEvent.PointerCoords[] coordsArray = {coords};
            dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 1, propertiesArray, coordsArray, 0, 0, 1.0F,
                    1.0F, 0, 0, 0, 0));
            dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 1, propertiesArray, coordsArray, 0, 0, 1.0F,
                    1.0F, 0, 0, 0, 0));
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Replaces any pending step with a skip 500 ms later.
     */
    private void scheduleSkipFailedItem()
    {
        playlistHandler.removeCallbacksAndMessages(null);
        playlistHandler.postDelayed(() -> skipFailedItem(), 500L);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        long currentTimeMillis = System.currentTimeMillis();
        // Five taps in the bottom right corner open the PIN dialog
        if(pinDialog == null && event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            View decorView = getWindow().getDecorView();
            int[] location = new int[2];
            decorView.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int right = left + decorView.getWidth();
            int bottom = top + decorView.getHeight();
            int touchX = (int) event.getRawX();
            int touchY = (int) event.getRawY();
            // The zone is the bottom-right third of the window: on a 1920 x 1080 window at (0, 0)
            // it starts at x 1287 and y 724, since 1920 * 0.33 and 1080 * 0.33 truncate to 633 and
            // 356.
            int zoneWidth = (int) ((float) decorView.getWidth() * 0.33);
            int zoneHeight = (int) ((float) decorView.getHeight() * 0.33);
            if(touchX >= right - zoneWidth && touchX <= right && touchY >= bottom - zoneHeight && touchY <= bottom)
            {
                int count = touchCount;
                if(count == 0)
                {
                    touchStartTime = currentTimeMillis;
                }
                touchCount = count + 1;
            }
            else
            {
                // Any press outside the zone restarts the count, so the five presses must come in
                // a row.
                touchCount = 0;
                touchStartTime = 0L;
            }
            if(touchCount >= 5)
            {
                touchCount = 0;
                touchStartTime = 0L;
                showPinDialog();
            }
        }
        // Touches always continue to the views.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Starts the native playlist from its first item, creating the idle player after a release; a
     * null or empty list is ignored.
     */
    public void playNativePlaylist(List items, PlayerView playerView, ImageView imageView)
    {
        if(items != null && !items.isEmpty())
        {
            Timber.tag("ExoPlayer").d("Generating ExoPlayer to Idle Playlist");
            if(released)
            {
                createIdlePlayer();
            }
            playbackMode = PlaybackMode.PLAYLIST;
            playlistPosition = 0;
            nativeItems = items;
            prepareNativePlayback();
            playCurrentItem();
        }
    }

    /**
     * Back leaves to MainActivity and disables the campaign only when DeviceIds allows it;
     * otherwise the key is swallowed, as the default handling is never called.
     */
    @Override
    public void onBackPressed()
    {
        if(DeviceIds.isBackAllowed(this))
        {
            campaignBus.dispatch(ReportEnabled.getInstance().setEnabled(false));
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Lays out every visible view again and blanks visible pages, raising the resizing flags that
     * hold mediaStateTask until about:blank finishes loading; then a ReportRegistry event goes out
     * on the bus.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        touchCount = 0;
        touchStartTime = 0L;
        keyStartTime = 0L;
        try
        {
            binding.rootLayout.requestLayout();
            if(binding.firstVideo.getVisibility() != View.GONE)
            {
                binding.firstVideo.requestLayout();
            }
            if(binding.firstPlayer.getVisibility() != View.GONE)
            {
                binding.firstPlayer.requestLayout();
            }
            if(binding.thirdVideo.getVisibility() != View.GONE)
            {
                binding.thirdVideo.requestLayout();
            }
            if(binding.fourthVideo.getVisibility() != View.GONE)
            {
                binding.fourthVideo.requestLayout();
            }
            if(binding.firstImage.getVisibility() != View.GONE)
            {
                binding.firstImage.requestLayout();
            }
            if(binding.secondImage.getVisibility() != View.GONE)
            {
                binding.secondImage.requestLayout();
            }
            if(binding.thirdImage.getVisibility() != View.GONE)
            {
                binding.thirdImage.requestLayout();
            }
            if(binding.firstWeb.getVisibility() != View.GONE)
            {
                binding.firstWeb.requestLayout();
                idleResizing = true;
                binding.firstWeb.loadUrl("about:blank");
                Timber.tag(TAG).d("setup URL media WebViewIDLE RESIZE null");
            }
            if(binding.secondWeb.getVisibility() != View.GONE)
            {
                binding.secondWeb.requestLayout();
                liftResizing = true;
                binding.secondWeb.loadUrl("about:blank");
            }
            if(binding.thirdWeb.getVisibility() != View.GONE)
            {
                binding.thirdWeb.requestLayout();
                touchResizing = true;
                binding.thirdWeb.loadUrl("about:blank");
            }
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
        campaignBus.dispatch(ReportRegistry.create());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        (binding = DataBindingUtil.setContentView(this, R.layout.activity_media_player)).setActivity(this);
        isForeground = true;
        // When MainActivity.isHomeRoleHeld() is false, the activity hands over to the home screen
        // and finishes before any setup.
        if(!MainActivity.isHomeRoleHeld())
        {
            MainActivity.enableActivity();
            DeviceIds.openHome(getApplicationContext());
            finish();
            return;
        }
        // Handlers are created once on this thread's looper; the UI pulse starts 1 s after the
        // first onCreate.
        if(MainActivity.refreshHandler == null)
        {
            MainActivity.refreshHandler = new Handler();
        }
        // Start the UI refresh task.
        if(handler == null)
        {
            (handler = new Handler()).postDelayed(uiRefreshTask, 1000L);
        }
        // Kiosk window: full screen, shown over the lock screen, and the screen kept on and turned
        // on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        bindService(new Intent(this, UDPReceiverService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Standalone devices skip the UDP broadcast and TCP command services.
        if(!TheApp.isStandalone())
        {
            bindService(new Intent(this, UDPBroadcastService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, TCPCommandService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, SettingsLoaderService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, RDSStateMachineService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, MediaDownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Rotation and rendering rule shared with uiRefreshTask; the stored values are what it
        // compares against.
        boolean software = ConfigSettings.getInstance().isSoftwareRender();
        int screenRotation = ConfigSettings.getInstance().getScreenRotation();
        if(screenRotation != 0)
        {
            software = true;
        }
        if(lastNotificationOrientation == 0)
        {
            software = false;
            screenRotation = 0;
        }
        rotation = screenRotation;
        hasTransform = software;
        softwareRender = software;
        // The intro player exists before any media pass, so secondPlayer already has a player.
        createIntroPlayer();
        // Each VideoView gets its prepared, error and completion handlers; secondVideo's handlers
        // drive introMode.
        binding.firstVideo.setOnPreparedListener(player -> onIdleVideoPrepared(player));
        binding.firstVideo.setOnErrorListener((player, what, extra) -> onIdleVideoError(player, what, extra));
        binding.firstVideo.setOnCompletionListener(player -> onIdleVideoCompletion(player));
        binding.secondVideo.setOnPreparedListener(player -> onIntroVideoPrepared(player));
        binding.secondVideo.setOnErrorListener((player, what, extra) -> onIntroVideoError(player, what, extra));
        binding.secondVideo.setOnCompletionListener(player -> onIntroVideoCompletion(player));
        binding.thirdVideo.setOnPreparedListener(player -> onLiftVideoPrepared(player));
        binding.thirdVideo.setOnErrorListener((player, what, extra) -> onLiftVideoError(player, what, extra));
        binding.thirdVideo.setOnCompletionListener(player -> onLiftVideoCompletion(player));
        binding.fourthVideo.setOnPreparedListener(player -> onTouchVideoPrepared(player));
        binding.fourthVideo.setOnErrorListener((player, what, extra) -> onTouchVideoError(player, what, extra));
        binding.fourthVideo.setOnCompletionListener(player -> onTouchVideoCompletion(player));
        binding.firstWeb.setLongClickable(false);
        binding.firstWeb.setHapticFeedbackEnabled(false);
        binding.firstWeb.setBackgroundColor(Color.BLACK);
        binding.firstWeb.setWebChromeClient(new WebChromeClient()
        {
        });
        // The later setUseWideViewPort(false) is the value that stays in effect. File, universal
        // file and content access let generated playlist pages and local media load, and media may
        // play without a user gesture.
        WebSettings webSettings = binding.firstWeb.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Pages see this bridge as Android; updateMedia may swap it for PlaylistJsBridge.
        binding.firstWeb.addJavascriptInterface(new JsBridge(this), "Android");
        binding.secondWeb.setLongClickable(false);
        binding.secondWeb.setHapticFeedbackEnabled(false);
        binding.secondWeb.setWebChromeClient(new WebChromeClient()
        {
        });
        WebSettings liftSettings = binding.secondWeb.getSettings();
        liftSettings.setBuiltInZoomControls(true);
        liftSettings.setLoadWithOverviewMode(true);
        liftSettings.setUseWideViewPort(true);
        liftSettings.setJavaScriptEnabled(true);
        liftSettings.setSupportZoom(false);
        liftSettings.setUseWideViewPort(false);
        liftSettings.setAllowFileAccess(true);
        liftSettings.setAllowFileAccessFromFileURLs(true);
        liftSettings.setAllowUniversalAccessFromFileURLs(true);
        liftSettings.setAllowContentAccess(true);
        liftSettings.setDomStorageEnabled(true);
        binding.secondWeb.addJavascriptInterface(new JsBridge(this), "Android");
        binding.thirdWeb.setLongClickable(false);
        binding.thirdWeb.setHapticFeedbackEnabled(false);
        binding.thirdWeb.setWebChromeClient(new WebChromeClient()
        {
        });
        WebSettings touchSettings = binding.thirdWeb.getSettings();
        touchSettings.setBuiltInZoomControls(true);
        touchSettings.setLoadWithOverviewMode(true);
        touchSettings.setUseWideViewPort(true);
        touchSettings.setJavaScriptEnabled(true);
        touchSettings.setSupportZoom(false);
        touchSettings.setUseWideViewPort(false);
        touchSettings.setAllowFileAccess(true);
        touchSettings.setAllowFileAccessFromFileURLs(true);
        touchSettings.setAllowUniversalAccessFromFileURLs(true);
        touchSettings.setAllowContentAccess(true);
        touchSettings.setDomStorageEnabled(true);
        binding.thirdWeb.addJavascriptInterface(new JsBridge(this), "Android");
        binding.firstWeb.setOnTouchListener((view, event) -> onIdleWebTouch(view, event));
        // Idle page client: a finished about:blank ends a resize and posts a media pass; any other
        // finished page gets the target models when they are set.
        binding.firstWeb.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                try
                {
                    if(url.equalsIgnoreCase("about:blank"))
                    {
                        idleResizing = false;
                        handler.removeCallbacks(mediaStateTask);
                        handler.postDelayed(mediaStateTask, 0L);
                    }
                    else
                    {
                        Timber.tag(TAG)
                                .d("finished setup URL media WebViewIDLE %s", lastNotificationTargetModels);
                        if(!TextUtils.isEmpty(lastNotificationTargetModels))
                        {
                            binding.firstWeb.loadUrl("javascript:insertPricetags('"
                                    + escapeJs(lastNotificationTargetModels) + "')");
                        }
                    }
                }
                catch(Exception e)
                {
                    Timber.tag(TAG).e(e);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                try
                {
                    Timber.tag(TAG).i("error URL media WebViewIDLE %s", errorCode);
                    Timber.tag(TAG).i("error URL media WebViewIDLE %s", description);
                    Timber.tag(TAG).i("error URL media WebViewIDLE %s", failingUrl);
                    if(idleResizing)
                    {
                        idleResizing = false;
                        handler.removeCallbacks(mediaStateTask);
                        handler.postDelayed(mediaStateTask, 0L);
                    }
                    // Load errors retry the current URL after 1 s, and keep retrying while errors
                    // continue.
                    if(idleUrl != null)
                    {
                        // loaded again in 1 s, without holding up the main thread
                        String url = idleUrl;
                        view.postDelayed(() -> view.loadUrl(url), 1000L);
                    }
                }
                catch(Exception e)
                {
                    Timber.tag(TAG).e(e);
                }
            }
        });
        // This client replaces the empty one set earlier for firstWeb.
        binding.firstWeb.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                // Ignore the alert.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
            {
                // Confirms and prompts are accepted at once so a page never waits on a dialog.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
            {
                result.confirm();
                return true;
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
            {
                super.onShowCustomView(view, callback);
            }
        });
        binding.secondWeb.setOnTouchListener((view, event) -> onLiftWebTouch(view, event));
        binding.secondWeb.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                try
                {
                    if(url.equalsIgnoreCase("about:blank"))
                    {
                        liftResizing = false;
                        handler.removeCallbacks(mediaStateTask);
                        handler.postDelayed(mediaStateTask, 0L);
                    }
                    else
                    {
                        // Lift and touch pages record the models injected, which updateMedia uses
                        // to skip reloads, and inject them even when empty.
                        lastTargetModels = lastNotificationTargetModels;
                        Timber.tag("RDSUSB").d("Lift: %s", lastNotificationTargetModels);
                        binding.secondWeb.loadUrl("javascript:insertPricetags('" + escapeJs(lastNotificationTargetModels)
                                + "')");
                    }
                }
                catch(Exception e)
                {
                    Timber.tag(TAG).e(e);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                try
                {
                    if(liftResizing)
                    {
                        liftResizing = false;
                        handler.removeCallbacks(mediaStateTask);
                        handler.postDelayed(mediaStateTask, 0L);
                    }
                    if(liftUrl != null)
                    {
                        // loaded again in 1 s, without holding up the main thread
                        String url = liftUrl;
                        view.postDelayed(() -> view.loadUrl(url), 1000L);
                    }
                }
                catch(Exception e)
                {
                    Timber.tag(TAG).e(e);
                }
            }
        });
        binding.secondWeb.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
            {
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
            {
                result.confirm();
                return true;
            }
        });
        binding.thirdWeb.setOnTouchListener((view, event) -> onTouchWebTouch(view, event));
        binding.thirdWeb.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                try
                {
                    if(url.equalsIgnoreCase("about:blank"))
                    {
                        touchResizing = false;
                        handler.removeCallbacks(mediaStateTask);
                        handler.postDelayed(mediaStateTask, 0L);
                    }
                    else
                    {
                        lastTargetModels = lastNotificationTargetModels;
                        binding.thirdWeb.loadUrl("javascript:insertPricetags('" + escapeJs(lastNotificationTargetModels)
                                + "')");
                    }
                }
                catch(Exception e)
                {
                    Timber.tag(TAG).e(e);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                try
                {
                    if(touchResizing)
                    {
                        touchResizing = false;
                        handler.removeCallbacks(mediaStateTask);
                        handler.postDelayed(mediaStateTask, 0L);
                    }
                    if(touchUrl != null)
                    {
                        // loaded again in 1 s, without holding up the main thread
                        String url = touchUrl;
                        view.postDelayed(() -> view.loadUrl(url), 1000L);
                    }
                }
                catch(Exception e)
                {
                    Timber.tag(TAG).e(e);
                }
            }
        });
        binding.thirdWeb.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
            {
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
            {
                result.confirm();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Drops the pending recreate posted for this instance.
            handler.removeCallbacks(recreateTask);
            // the next player schedules its own recreate
            recreateScheduled = false;
            unbindService(serviceConnection);
        }
        catch(Exception e)
        {
            Timber.tag(TAG).e(e);
        }
        // Releases the idle player, then releases and detaches the intro player.
        releasePlayer();
        Player introPlayer = binding.secondPlayer.getPlayer();
        if(introPlayer != null)
        {
            introPlayer.release();
            binding.secondPlayer.setPlayer(null);
        }
        Timber.tag(TAG).d("MediaPlayerActivity.onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Centre key presses count toward five; a volume key opens the PIN dialog only while
        // armed. Java groups the test as (volume key && armed) || five presses, and the key is
        // always passed on.
        if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            if(keyPressCount == 0)
            {
                keyStartTime = System.currentTimeMillis();
            }
            keyPressCount++;
        }
        if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && pinOnVolumeEnabled || keyPressCount >= 5)
        {
            showPinDialog();
            pinOnVolumeEnabled = false;
            keyPressCount = 0;
            keyStartTime = 0L;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        Timber.tag(TAG).i("onPause");
        // From here static tasks see no instance, and the null intro file parks the intro thread
        // in ERROR.
        activeInstance = null;
        isForeground = false;
        introFile = null;
        Dialog dialog = this.pinDialog;
        if(dialog != null)
        {
            try
            {
                dialog.dismiss();
            }
            catch(Exception e)
            {
                Timber.tag(TAG).e(e);
            }
            this.pinDialog = null;
        }
        // Players are stopped and pages blanked; view visibility is left unchanged.
        if(binding.secondPlayer.getVisibility() != View.GONE)
        {
            clearPlayerViewAsync(binding.secondPlayer);
        }
        if(binding.secondVideo.getVisibility() != View.GONE)
        {
            stopVideoView(binding.secondVideo);
        }
        if(binding.firstVideo.getVisibility() != View.GONE)
        {
            stopVideoView(binding.firstVideo);
        }
        if(binding.firstPlayer.getVisibility() != View.GONE)
        {
            clearPlayerViewAsync(binding.firstPlayer);
        }
        if(binding.thirdVideo.getVisibility() != View.GONE)
        {
            stopVideoView(binding.thirdVideo);
        }
        if(binding.fourthVideo.getVisibility() != View.GONE)
        {
            stopVideoView(binding.fourthVideo);
        }
        if(binding.firstWeb.getVisibility() != View.GONE)
        {
            binding.firstWeb.loadUrl("about:blank");
            Timber.tag(TAG).d("setup URL media WebViewIDLE PAUSE null");
        }
        if(binding.secondWeb.getVisibility() != View.GONE)
        {
            binding.secondWeb.loadUrl("about:blank");
        }
        if(binding.thirdWeb.getVisibility() != View.GONE)
        {
            binding.thirdWeb.loadUrl("about:blank");
        }
        // Reports this activity as hidden to the application.
        TheApp.getInstance().setVisibleState(0);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Timber.tag(TAG).d("MediaPlayerActivity#onResume()");
        // Same home-role check as onCreate, repeated on every resume.
        if(!MainActivity.isHomeRoleHeld())
        {
            MainActivity.enableActivity();
            DeviceIds.openHome(getApplicationContext());
            finish();
            return;
        }
        // Player disabled: go to the back, and stay alive only when show() started this activity
        // while a campaign is active.
        if(!isPlayerEnabled)
        {
            boolean selfInvoked = getIntent().getBooleanExtra("self", false);
            moveTaskToBack(true);
            if(!selfInvoked || !RDSStateMachineService.isCampaignActive())
            {
                Timber.tag(TAG).d("Switching to MainActivity");
                finish();
            }
            return;
        }
        // Registers as the instance the static tasks work on, and starts the intro thread on the
        // first resume.
        activeInstance = this;
        if(introThread == null)
        {
            (introThread = new Thread(introVideoTask)).start();
        }
        isForeground = true;
        videoPlaying = false;
        lastWebTouchTime = 0L;
        touchCount = 0;
        touchStartTime = 0L;
        keyStartTime = 0L;
        TheApp.getInstance().setVisibleState(1);
        int systemUiVisibility = activeInstance.getWindow().getDecorView().getSystemUiVisibility();
        // Immersive mode is set except on standalone devices; uiRefreshTask's housekeeping
        // restores it when lost.
        if(!TheApp.isStandalone())
        {
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // A ReportRegistry event goes out on the bus after each resume.
        campaignBus.dispatch(ReportRegistry.create());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The receiver is registered only while started, matched by the unregister in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter("BROADCAST_PLAYER"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches no view consumed are reported to SensorService and consumed here.
        SensorService.recordUserTouch();
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // On television devices, leaving the app disables the campaign.
        if(isTelevision())
        {
            campaignBus.dispatch(ReportEnabled.getInstance().setEnabled(false));
        }
        super.onUserLeaveHint();
    }

    /**
     * Stop playing the video and release the player.
     */
    public void releasePlayer()
    {
        // released is set and pending steps cleared before the player goes, so no posted playlist
        // callback can reach a released player.
        Timber.tag("ExoPlayer").d("Releasing ExoPlayer");
        released = true;
        playlistHandler.removeCallbacksAndMessages(null);
        ExoPlayer player = exoPlayer;
        if(player != null)
        {
            player.release();
            exoPlayer = null;
        }
        nativeItems = null;
        playlistPosition = 0;
        binding.firstPlayer.setPlayer(null);
        binding.firstPlayer.setVisibility(View.GONE);
    }

    /**
     * Methods exposed to page JavaScript as Android; they run on a WebView thread, not on the main
     * thread.
     */
    public class JsBridge
    {
        private Context context;

        public JsBridge(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public void logMessage(String message)
        {
            Timber.tag("Elrilia").d("Javascript: %s", message);
        }

        /**
         * Passes the package name to RDSStateMachineService.setAppOverride.
         */
        @JavascriptInterface
        public void openapp(String packageName)
        {
            Timber.tag("Javascript").d("Called openapp %s ", packageName);
            RDSStateMachineService.setAppOverride(packageName);
        }

        /**
         * Keys are JAVASCRIPT + storage key + _ + name, so each campaign storage key has its own
         * values; storage key s1 and name score give JAVASCRIPTs1_score. Names over 200 characters
         * and errors return an empty string.
         */
        @JavascriptInterface
        public String read(String name)
        {
            Timber.tag("Javascript").d("Called read %s", name);
            try
            {
                if(name.length() > 200)
                {
                    return "";
                }
                return Prefs.getString("JAVASCRIPT" + lastNotificationStorageKey + "_" + name, context, "");
            }
            catch(Exception e)
            {
                Timber.tag(TAG).e(e);
                return "";
            }
        }

        /**
         * Same key scheme; names over 200 characters or values over 2048 are dropped without
         * notice.
         */
        @JavascriptInterface
        public void write(String name, String value)
        {
            Timber.tag("Javascript").d("Called write %s:%s ", name, value);
            try
            {
                if(name.length() > 200 || value.length() > 2048)
                {
                    return;
                }
                Prefs.putString("JAVASCRIPT" + lastNotificationStorageKey + "_" + name, value, context);
            }
            catch(Exception e)
            {
                Timber.tag(TAG).e(e);
            }
        }
    }

    /**
     * Intro cycle: RESET leads to PREPARED, PREPARED waits for the next slot and becomes SHOWING,
     * and NOTSHOWN, FINISHED, ERROR and REBOOT are end states the intro thread answers by
     * resetting the intro player and returning to RESET.
     */
    public enum IntroMode
    {
        RESET,
        PREPARING,
        PREPARED,
        SHOWING,
        SHOWN,
        NOTSHOWN,
        FINISHED,
        ERROR,
        REBOOT
    }

    /**
     * Adds to JsBridge the call a native-play page uses to play one file in the idle player.
     */
    public class PlaylistJsBridge extends JsBridge
    {
        public PlaylistJsBridge(Context context)
        {
            super(context);
        }

        @JavascriptInterface
        public void playVideoPlaylistNoRefresh(String name)
        {
            Timber.tag("Javascript")
                    .d("Called playVideoPlaylistNoRefresh %s play with Native: %s", name, lastNotificationNativePlay);
            // Runs on a WebView thread, so only the state is stored here and the media pass is
            // posted to the main handler.
            playlistVideoPath = mediaDir.getAbsolutePath() + "/" + name;
            showPlaylistPlayerOnce = true;
            handler.removeCallbacks(mediaStateTask);
            handler.postDelayed(mediaStateTask, 0L);
        }
    }
}
