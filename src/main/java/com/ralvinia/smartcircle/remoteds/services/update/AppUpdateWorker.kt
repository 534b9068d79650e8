/*
 * Downloads a release APK into the app's cache, compares its versionCode with the installed app's,
 * and hands a newer build to PackageInstaller, otherwise deleting the file. doWork drives the
 * flow. downloadApk streams the file and reports percent progress to UpdateProgressNotifier.
 * installApk then writes the file into an install session and commits it with a broadcast
 * PendingIntent, so the real outcome reaches AppUpdateInstallReceiver later. An exception deletes
 * the file and yields a failure carrying an "error" message.
 */
package com.ralvinia.smartcircle.remoteds.services.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import updates.UpdateProgressNotifier
import updates.UpdateUrlProvider
import com.ralvinia.smartcircle.remoteds.receivers.AppUpdateInstallReceiver
import timber.log.Timber
import util.DeviceIds
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class AppUpdateWorker(appContext: Context, params: WorkerParameters) :
    Worker(appContext, params) {

    override fun doWork(): Result {
        // The path is the same on every run, so each download overwrites the previous file.
        val apkFile = File(File(applicationContext.cacheDir, "apks"), "update.apk")
        return try {
            apkFile.parentFile?.mkdirs()
            downloadApk(UpdateUrlProvider.getReleaseApkUrl(), apkFile)
            // getPackageArchiveInfo gives null when the file cannot be parsed as a package, and
            // the elvis then returns failure straight out of doWork without going through the
            // catch.
            val downloadedVersionCode = applicationContext.packageManager
                .getPackageArchiveInfo(apkFile.absolutePath, 0)
                ?.versionCode
                ?: return Result.failure(workDataOf("error" to "Downloaded file is not a valid APK"))
            val installedVersionCode = DeviceIds.getAppVersionCode(applicationContext)
            // Equal codes do not count as newer: 42 against 42 deletes the file and reports
            // updateAvailable=false.
            if (!isNewer(downloadedVersionCode, installedVersionCode)) {
                Timber.tag("RDS-Update").apply {
                    i("No update available: downloaded versionCode=%d, installed versionCode=%d", downloadedVersionCode, installedVersionCode)
                }
                apkFile.delete()
                return Result.success(workDataOf("updateAvailable" to false))
            }
            Timber.tag("RDS-Update").apply {
                i("Update available: downloaded versionCode=%d, installed versionCode=%d", downloadedVersionCode, installedVersionCode)
            }
            installApk(apkFile)
            // PackageInstaller.commit() returns immediately; actual result comes via
            // AppUpdateInstallReceiver. Delivering success tells WorkManager the
            // install was dispatched.
            Result.success(workDataOf("updateAvailable" to true))
        } catch (e: Exception) {
            Timber.tag("RDS-Update").e(e)
            apkFile.delete()
            Result.failure(workDataOf("error" to (e.message ?: "Unknown error downloading update")))
        }
    }

    @Throws(IOException::class)
    private fun downloadApk(url: String, destination: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            connection.requestMethod = "GET"
            connection.useCaches = false
            connection.connect()
            // Redirects are followed before this check, and any final status outside 2xx, such as
            // 404, throws for doWork's catch to turn into a failure.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} downloading update")
            }
            // contentLengthLong needs API 24. Either call yields -1 when the server sends no
            // length, and that turns progress reporting off.
            val totalBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                connection.contentLengthLong else connection.contentLength.toLong()
            connection.inputStream.buffered(DOWNLOAD_BUFFER_SIZE).use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    var bytesRead: Int
                    var totalRead = 0L
                    var lastProgress = -1
                    // read returns -1 at end of stream, which ends the loop.
                    while (input.read(buffer).also { bytesRead = it } > 0) {
                        output.write(buffer, 0, bytesRead)
                        totalRead += bytesRead
                        if (totalBytes > 0) {
                            // With 5,000,000 of 10,000,000 bytes read, this gives 50. The cap at
                            // 99 keeps 100 for after the stream closes, and notifying only on
                            // change limits updates to about one per percent.
                            val progress = ((totalRead * 100) / totalBytes).toInt().coerceAtMost(99)
                            if (progress != lastProgress) {
                                lastProgress = progress
                                UpdateProgressNotifier.setProgress(applicationContext, progress)
                            }
                        }
                    }
                }
            }
            UpdateProgressNotifier.setProgress(applicationContext, 100)
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun installApk(apkFile: File) {
        val packageInstaller = applicationContext.packageManager.packageInstaller
        // Set the target package before createSession.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .also { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) it.setAppPackageName(applicationContext.packageName) }
        // The package name must be set on the params before this call, because the session is
        // created from them.
        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session ->
            session.openWrite(APK_ENTRY_NAME, 0, apkFile.length()).use { out ->
                apkFile.inputStream().use { it.copyTo(out) }
                // fsync pushes the written bytes to storage before the session is committed.
                session.fsync(out)
            }
            val callbackIntent = Intent(
                applicationContext,
                AppUpdateInstallReceiver::class.java,
            ).apply {
                action = "com.ralvinia.smartcircle.remoteds.APP_UPDATE_INSTALL_STATUS"
            }
            // The installer adds status extras to this intent, so it must be mutable, and from API
            // 31 that has to be declared with FLAG_MUTABLE.
            var pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlags = pendingIntentFlags or PendingIntent.FLAG_MUTABLE
            }
            // Using sessionId as the request code gives each session its own PendingIntent instead
            // of one shared, overwritten one.
            val statusReceiver = PendingIntent.getBroadcast(
                applicationContext,
                sessionId,
                callbackIntent,
                pendingIntentFlags,
            ).intentSender
            session.commit(statusReceiver)
        }
    }

    companion object {
        const val APK_ENTRY_NAME = "update"
        /**
         * 10,240 bytes, used both for the buffered input stream and for the copy buffer.
         */
        const val DOWNLOAD_BUFFER_SIZE = 10 * 1_024
        fun isNewer(downloadedVersionCode: Int, installedVersionCode: Int): Boolean =
            downloadedVersionCode > installedVersionCode
    }
}
