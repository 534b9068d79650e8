/*
 * Three static entry points act on the app's update, and @JvmStatic makes them callable from Java.
 * startUpdateCheck hands AppUpdateWorker to WorkManager under one unique work name.
 * startRestartCheck arms an alarm that reopens the launch activity, then kills the current
 * process. setProgress keeps a single ongoing notification in step with a download percentage. The
 * class cannot be instantiated, and the methods share nothing beyond the constant work name,
 * channel id and notification id.
 */
package updates

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ralvinia.smartcircle.remoteds.R
import com.ralvinia.smartcircle.remoteds.services.update.AppUpdateWorker
import timber.log.Timber

/**
 * Starts the self-update (AppUpdateWorker) and the app restart asked for by push commands, and
 * shows the update download's progress as a notification.
 */
class UpdateProgressNotifier private constructor() {

    companion object {
        /**
         * WorkManager matches unique work by this name, so every request enqueued under it is
         * deduplicated by the KEEP policy below.
         */
        private const val WORK_NAME = "app-update"
        private const val CHANNEL_ID = "app_update_channel"
        /**
         * The same id is used to post and to cancel, so each setProgress call replaces the one
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 2002

        /**
         * Queues one AppUpdateWorker run; while one is queued or running, another request is dropped.
         */
        @JvmStatic
        fun startUpdateCheck(ctx: Context) {
            // WorkManager persists the request, so a queued update still runs after the process
            // ends, for example after startRestartCheck.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.from(AppUpdateWorker::class.java),
            )
        }

        /**
         * Restarts the app: its launch screen is scheduled a second ahead, then the process ends.
         */
        @JvmStatic
        fun startRestartCheck(ctx: Context) {
            val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            // A package without a launcher activity yields null; ending the process then would
            // leave nothing to bring the app back, so it returns instead.
            if (launchIntent == null) {
                Timber.tag("RDS-Update").i("No launch intent for %s, not restarting", ctx.packageName)
                return
            }
            // CLEAR_TASK together with NEW_TASK drops any activities left in the task, so the
            // restart opens on the launch activity alone.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // FLAG_CANCEL_CURRENT discards an earlier pending intent with request code 0 for this
            // intent, and FLAG_IMMUTABLE is required when targeting Android 12 or later.
            val pendingIntent = PendingIntent.getActivity(
                ctx, 0, launchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Elapsed realtime is unaffected by wall-clock changes. The one-second margin lets the
            // alarm be registered before killProcess ends the process.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1_000L, pendingIntent)
            Timber.tag("RDS-Update").i("Restarting %s", ctx.packageName)
            // Nothing after this call runs; the alarm set above is what starts the app again.
            Process.killProcess(Process.myPid())
        }

        /**
         * Download progress 0..99 shows the notification; 100 (download complete) removes it.
         */
        @JvmStatic
        fun setProgress(ctx: Context, progress: Int) {
            val notificationManager = NotificationManagerCompat.from(ctx)
            // Any value of 100 or more cancels the notification; smaller values, negatives
            // included, go to the builder unchanged.
            if (progress >= 100) {
                notificationManager.cancel(NOTIFICATION_ID)
                return
            }
            // Channels exist from API 26; re-creating one with an existing id does not add a
            // second channel, so this can run on every progress value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "App update", NotificationManager.IMPORTANCE_LOW)
                )
            }
            // With max 100 and a determinate bar, a progress of 42 draws the bar 42 percent full.
            // setOnlyAlertOnce keeps each repost from alerting again, and setOngoing keeps the
            // user from swiping it away before the cancel at 100.
            val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(ctx.getString(R.string.update_downloading))
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build()
            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }
}
