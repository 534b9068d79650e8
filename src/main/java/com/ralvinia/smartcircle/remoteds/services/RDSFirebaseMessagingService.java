/*
 * Handles Firebase Cloud Messaging for the device. The "message" value of each data message is
 * matched case-insensitively against fixed commands for reboot, display power-on, standby,
 * self-update and restart, and anything else triggers a backend refresh. Any notification payload
 * is then shown as a local notification. New push tokens are passed to the backend client. Errors
 * from commands, notifications and token upload are logged and not rethrown.
 */
package com.ralvinia.smartcircle.remoteds.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;

import backend.BackendClient;

import com.ralvinia.smartcircle.remoteds.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.content.ContextCompat;

import timber.log.Timber;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;

import kotlin.text.StringsKt;

import updates.UpdateProgressNotifier;

public final class RDSFirebaseMessagingService extends FirebaseMessagingService {
  public static final Companion Companion = new Companion();

  private final void showNotification(String title, String body) {
    try {
      // Notification channels exist only from Android O; creating an existing channel again does
      // nothing, so this runs on every call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("fcm_push_channel", "Push notifications", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
      }
      // From Android 13, posting needs the runtime permission; without it the notification is
      // dropped silently.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "fcm_push_channel").setSmallIcon(R.drawable.ic_push_notification);
      if (title == null) {
        title = getString(R.string.app_name);
      }
      Notification notification = builder.setContentTitle(title).setContentText(body).setAutoCancel(true).build();
      // Using a fixed id means each push notification replaces the previous one instead of
      // stacking.
      NotificationManagerCompat.from(this).notify(2001, notification);
    } catch (Exception e) {
      Timber.tag("FCM").e(e);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Timber.tag("FCM").d(
        "Message received - from=%s id=%s data=%s",
        remoteMessage.getFrom(), remoteMessage.getMessageId(), remoteMessage.getData());
    try {
      // A missing key gives null, which matches no command and falls through to the refresh
      // branch.
      String text = remoteMessage.getData().get("message");
      if (StringsKt.equals(text, "REBOOT", true)) {
        Timber.tag("FCM").d("%s command received - rebooting device", "REBOOT");
        RDSStateMachineService.rebootDevice();
      } else if (StringsKt.equals(text, "TURN_ON", true)) {
        Timber.tag("FCM").d("%s command received - sending HDMI-CEC power-on", "TURN_ON");
        RDSStateMachineService.sendPowerOn();
      } else if (StringsKt.equals(text, "TURN_OFF", true)) {
        Timber.tag("FCM").d("%s command received - sending HDMI-CEC standby", "TURN_OFF");
        RDSStateMachineService.sendStandby();
      } else if (StringsKt.equals(text, "UPDATE_APP", true)) {
        Timber.tag("FCM").d("%s command received - starting self-update check", "UPDATE_APP");
        UpdateProgressNotifier.startUpdateCheck(this);
      } else if (StringsKt.equals(text, "RESTART", true)) {
        Timber.tag("FCM").d("%s command received - starting restart check", "RESTART");
        UpdateProgressNotifier.Companion.startRestartCheck(this);
      } else {
        // Any data message that is not one of the commands above, including one with no message
        // key, leads to a refresh.
        BackendClient.getInstance().refresh(0L);
      }
    } catch (Exception e) {
      Timber.tag("FCM").e(e);
    }
    // This runs after the command block even when that block threw, so one message can both run a
    // command and show a notification.
    RemoteMessage.Notification notification = remoteMessage.getNotification();
    if (notification != null) {
      showNotification(notification.getTitle(), notification.getBody());
    }
  }

  @Override
  public void onNewToken(String token) {
    Timber.tag("FCM").d("New FCM token received");
    try {
      // Token upload failures are only logged; nothing here retries them.
      BackendClient.updatePushToken(token);
    } catch (Exception e) {
      Timber.tag("FCM").e(e);
    }
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
