/*
 * Tests the self-update path under Robolectric, from the worker's download through the
 * PackageInstaller session to the result the install receiver relays. Before each test a local
 * receiver collects every install-result broadcast into results, which the assertions read by
 * position. doWork runs on the test thread, and the main looper is idled before results are read.
 * The other tests force a no-update case and a download failure, and send each install status
 * straight to the receiver to check the success flag and message it relays.
 */
package com.ralvinia.smartcircle.remoteds.services.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.ralvinia.smartcircle.remoteds.receivers.AppUpdateInstallReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The self-update: AppUpdateWorker against the backend stand-in's APK (versionCode 2; the app is 1),
 * PackageInstaller, and the install status relayed by AppUpdateInstallReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void listenForResults() {
        // Registered in @Before so every result the receiver relays during a test lands in
        // results.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("com.ralvinia.smartcircle.remoteds.APP_UPDATE_INSTALL_RESULT"));
    }

    @Test
    public void newerApkIsDownloadedAndInstalled() throws Exception {
        // TestListenableWorkerBuilder builds the worker directly, so doWork runs synchronously and
        // returns its Result without WorkManager.
        ListenableWorker.Result result = TestListenableWorkerBuilder.from(app, AppUpdateWorker.class).build().doWork();

        // The default is false, so a missing key fails just as an explicit false does.
        assertTrue(result.getOutputData().getBoolean("updateAvailable", false));
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        // Exactly one session, for the app's own package, shows the worker opened and committed
        // one install of the downloaded APK.
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        // the installer reports its result through the status PendingIntent the worker gave it (Robolectric's
        // installer sends it without a status at commit), and the receiver relays it as the local result
        Intent status = new Intent(app, AppUpdateInstallReceiver.class)
                .setAction("com.ralvinia.smartcircle.remoteds.APP_UPDATE_INSTALL_STATUS");
        // FLAG_NO_CREATE returns only a PendingIntent that already exists with this intent and
        // request code, so this finds the worker's status intent only if it used the session ID as
        // request code; FLAG_MUTABLE lets the fill-in extras below be merged in.
        PendingIntent statusReceiver = PendingIntent.getBroadcast(app, sessions.get(0).getSessionId(), status,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The fill-in intent adds EXTRA_STATUS, as the installer would when it reports.
        statusReceiver.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        ShadowLooper.idleMainLooper();
        // The latest entry is the result relayed for the status just sent.
        Intent last = results.get(results.size() - 1);
        assertTrue(last.getBooleanExtra("success", false));
        // A successful install relays no message.
        assertNull(last.getStringExtra("message"));
    }

    @Test
    public void olderApkIsNoUpdateAndFailedDownloadIsFailure() {
        // Raising the installed versionCode to 3 makes the served APK (2) older, so the worker
        // must succeed and report no update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 3;
        ListenableWorker.Result older = TestListenableWorkerBuilder.from(app, AppUpdateWorker.class).build().doWork();
        assertTrue(older instanceof ListenableWorker.Result.Success);
        // The default is true, so only an explicit false passes.
        assertFalse(older.getOutputData().getBoolean("updateAvailable", true));

        // no route to the update server
        System.setProperty("https.proxyHost", "127.0.0.1");
        // With HTTPS proxied to a loopback port where nothing listens, the download's connection
        // is refused.
        System.setProperty("https.proxyPort", "9");
        try {
            ListenableWorker.Result failed = TestListenableWorkerBuilder.from(app, AppUpdateWorker.class).build().doWork();
            assertTrue(failed instanceof ListenableWorker.Result.Failure);
            assertTrue(failed.getOutputData().getString("error"), failed.getOutputData().getString("error").contains("refused"));
        } finally {
            // Cleared in finally so the proxy never leaks into later tests in the same JVM.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // After the failure no partial APK is left in the cache and no install session was opened.
        assertFalse(new File(app.getCacheDir(), "apks/update.apk").exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void installStatusIsRelayedAsResult() {
        status(PackageInstaller.STATUS_SUCCESS, null);
        status(PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        status(PackageInstaller.STATUS_FAILURE_STORAGE, "Not enough space");
        status(PackageInstaller.STATUS_FAILURE, null);
        // An intent without the status action must relay nothing, so the count below stays at 4.
        app.sendBroadcast(new Intent(app, AppUpdateInstallReceiver.class));
        ShadowLooper.idleMainLooper();

        assertEquals(4, results.size());
        assertTrue(results.get(0).getBooleanExtra("success", false));
        // A conflict with no installer message maps to this fixed text.
        assertResult(results.get(1), "Update conflicts with the installed app");
        // When the installer gives a message it is relayed as is.
        assertResult(results.get(2), "Not enough space");
        assertResult(results.get(3), "Update installation failed");

        // user action needed: the installer's confirmation screen opens, and no result yet
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action with EXTRA_INTENT starts that confirmation intent instead of
        // relaying a result.
        app.sendBroadcast(statusIntent(PackageInstaller.STATUS_PENDING_USER_ACTION, null).putExtra(Intent.EXTRA_INTENT, confirm));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // FLAG_NEW_TASK is required to start an activity from a receiver's non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(4, results.size());
        // without a confirmation screen to open it is a failure
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        ShadowLooper.idleMainLooper();
        // Index 4 is the fifth result, and the only one added since the count was 4.
        assertResult(results.get(4), "Update installation failed");
    }

    private void status(int status, String message) {
        app.sendBroadcast(statusIntent(status, message));
    }

    private Intent statusIntent(int status, String message) {
        return new Intent(app, AppUpdateInstallReceiver.class)
                .setAction("com.ralvinia.smartcircle.remoteds.APP_UPDATE_INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }

    /**
     * The default is true, so a result missing "success" fails the check.
     */
    private static void assertResult(Intent result, String message) {
        assertFalse(result.getBooleanExtra("success", true));
        assertEquals(message, result.getStringExtra("message"));
    }
}
