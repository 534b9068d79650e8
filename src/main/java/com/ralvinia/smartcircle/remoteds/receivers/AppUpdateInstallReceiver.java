/*
 * Receives package-installer status broadcasts for an app update and republishes the outcome as a
 * local broadcast with a success flag and a message. When the installer needs user confirmation,
 * it starts the installer's confirmation activity instead, and reports a result only if that
 * cannot be done. Success carries no message, while a conflict or any other failure carries
 * localized text.
 */
package com.ralvinia.smartcircle.remoteds.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.Objects;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvinia.smartcircle.remoteds.R;

import timber.log.Timber;

public final class AppUpdateInstallReceiver extends BroadcastReceiver {
  public static final Companion Companion = new Companion();

  /**
   * Results go through LocalBroadcastManager, so only receivers registered in this process see
   * them.
   */
  private final void sendResult(Context context, boolean success, String message) {
    Intent intent =
        new Intent("com.ralvinia.smartcircle.remoteds.APP_UPDATE_INSTALL_RESULT")
            .putExtra("success", success)
            .putExtra("message", message);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Objects.equals(intent.getAction(), "com.ralvinia.smartcircle.remoteds.APP_UPDATE_INSTALL_STATUS")) {
      return;
    }
    // A missing status extra counts as a generic failure.
    int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
    String statusMessage = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
    Timber.tag("RDS-Update").d("Install status=%d message=%s", status, statusMessage);
    // Pending user action is not a final result, so no success or failure is sent while the
    // confirmation screen is up.
    if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
      if (status == PackageInstaller.STATUS_SUCCESS) {
        sendResult(context, true, null);
      } else if (status != PackageInstaller.STATUS_FAILURE_CONFLICT) {
        // The installer's own failure text is preferred, with the generic string used when it is
        // absent.
        if (statusMessage == null) {
          statusMessage = context.getString(R.string.update_install_failed);
        }
        sendResult(context, false, statusMessage);
      } else {
        sendResult(context, false, context.getString(R.string.update_install_conflict));
      }
    } else {
      // The installer needs user confirmation: launch its confirmation screen
      Intent confirmIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
      if (confirmIntent != null) {
        try {
          // A receiver's context is not an activity, so starting an activity from it requires
          // FLAG_ACTIVITY_NEW_TASK.
          confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(confirmIntent);
        } catch (Exception e) {
          Timber.tag("RDS-Update").e(e);
          sendResult(context, false, context.getString(R.string.update_install_failed));
        }
      } else {
        sendResult(context, false, context.getString(R.string.update_install_failed));
      }
    }
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
