/*
 * Feeds the push-message service intents shaped like delivered messages: five commands, a settings
 * message that carries a notification title and body, and a new-token action. It then checks each
 * effect: the root commands written to the su log named by SU_LOG, a launch alarm for
 * MainActivity, queued app-update work, the backend sync time reset to zero, the posted
 * notification, and the token line the stub backend stored with this device's SCID.
 */
package com.ralvinia.smartcircle.remoteds.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import app.discovery.ConfigSettings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.activities.MainActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Push messages as the messaging service delivers them: commands, a notification part, a new token.
 */
@RunWith(RobolectricTestRunner.class)
public class RDSFirebaseMessagingServiceTest {

    private final TestDevice device = new TestDevice();

    @Test
    public void pushCommandsNotificationAndToken() throws Exception {
        // SU_LOG must be set; without it System.getenv returns null and new File(null) throws
        // NullPointerException.
        File suLog = new File(System.getenv("SU_LOG"));
        // Only what is appended after this length counts, so earlier runs in the same log cannot
        // satisfy the checks.
        long suLogStart = suLog.length();
        shadowOf(device.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // A nonzero start value, so the 0 asserted below can only come from a message resetting
        // it.
        ConfigSettings.getInstance().setTimeBackendCall(1234L);

        push("REBOOT");
        // Command names are sent in both cases; the wake and sleep key events asserted below need
        // each of them to be acted on.
        push("turn_on");
        push("TURN_OFF");
        push("RESTART");
        push("UPDATE_APP");
        device.app.startService(message("SETTINGS_CHANGED")
                .putExtra("gcm.notification.title", "Store news").putExtra("gcm.notification.body", "Prices updated"));
        device.app.startService(new Intent(device.app, RDSFirebaseMessagingService.class)
                .setAction(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-1"));

        // the root shell gets the reboot and the two key events
        String su = "";
        // Polls every 100 ms for up to 5 s until at least three new lines arrive; an empty read
        // still splits into one element, so the loop keeps waiting.
        for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; ) {
            device.run(100);
            su = readFrom(suLog, suLogStart);
            if (su.split("\n").length >= 3) break;
        }
        assertTrue(su, su.contains("root reboot\n"));
        assertTrue(su, su.contains("root input keyevent KEYCODE_WAKEUP\n"));
        assertTrue(su, su.contains("root input keyevent KEYCODE_SLEEP\n"));

        // RESTART: the launch screen is scheduled a second ahead before the process ends
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // UPDATE_APP: the update check is queued with WorkManager
        assertFalse(WorkManager.getInstance(device.app).getWorkInfosForUniqueWork("app-update").get().isEmpty());

        // any other message makes the next backend sync happen now
        assertEquals(0L, ConfigSettings.getInstance().getTimeBackendCall());

        // 2001 is the id the notification is expected to be posted under.
        Notification notification = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2001);
        assertEquals("fcm_push_channel", notification.getChannelId());
        assertEquals("Store news", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Prices updated", notification.extras.getString(Notification.EXTRA_TEXT));

        // The stub backend appends registered tokens here; the trimmed file content is parsed as
        // one JSON object.
        JSONObject token = new JSONObject(new String(Files.readAllBytes(new File("target/stubs/push_tokens.jsonl").toPath()),
                StandardCharsets.UTF_8).trim());
        assertEquals(ConfigSettings.getInstance().getScid(), token.getString("SCID"));
        assertEquals("fcm-token-1", token.getString("TOKEN"));
    }

    private void push(String command) {
        device.app.startService(message(command));
    }

    /**
     * Every command goes in the message extra, with a fixed sender in from.
     */
    private Intent message(String command) {
        return new Intent(device.app, RDSFirebaseMessagingService.class).putExtra("from", "sender-1").putExtra("message", command);
    }

    /**
     * Returns the text appended after offset, or an empty string when the file does not exist yet.
     * Example: a 120-byte file read from offset 100 gives its last 20 bytes; a file shorter than
     * offset gives an empty string, because Math.max keeps the array size from going negative.
     */
    private static String readFrom(File file, long offset) throws Exception {
        if (!file.exists()) return "";
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, in.length() - offset)];
            in.seek(offset);
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
