package com.ralvinia.smartcircle.remoteds

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.work.Configuration
import app.discovery.ConfigSettings
import com.ralvinia.smartcircle.remoteds.activities.MediaPlayerActivity
import com.ralvinia.smartcircle.remoteds.common.Config
import dispatch.EventDispatcher
import storage.Prefs
import timber.log.Timber

/**
 * The application: app-wide singleton and context, the one event hub, foreground state and the
 * NTP clock offset. WorkManager is initialised on demand from here (no manifest merger).
 */
class TheApp : Application(), Configuration.Provider {

    private var startTime = 0L
    private var foregroundState = 0
    private var visibleState = 0
    private val batteryReporter = BatteryReporter()
    private val statusReporter = StatusReporter()
    private val activityReporter = ActivityReporter()

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        app = this
        startTime = SystemClock.elapsedRealtime()
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        timeOffset = ConfigSettings.getTimeOffset()
        // Settings and the player take the hub's events from the start, whatever screen comes up.
        getNotifier().addListener(ConfigSettings.getInstance())
        getNotifier().addListener(MediaPlayerActivity.campaignListener)
    }

    /**
     * 1 while the launcher screen is resumed, 0 while paused
     */
    fun setForegroundState(state: Int) {
        foregroundState = state
    }

    /**
     * 1 while the player is resumed, 0 while paused
     */
    fun setVisibleState(state: Int) {
        visibleState = state
    }

    fun isForeground(): Boolean = foregroundState == 1 || visibleState == 1

    /**
     * Milliseconds since the app started
     */
    fun getAppUptime(): Long = SystemClock.elapsedRealtime() - startTime

    fun getBatteryReporter(): BatteryReporter = batteryReporter

    fun getStatusReporter(): StatusReporter = statusReporter

    fun getActivityReporter(): ActivityReporter = activityReporter

    class BatteryReporter {
        fun report(percent: Int, voltage: Int, temperature: Int, technology: String?, status: Int, plugged: Int) {
            Timber.tag("telemetry").i("battery %d%% %d mV %d (0.1 C) %s status=%d plugged=%d",
                percent, voltage, temperature, technology, status, plugged)
        }
    }

    class StatusReporter {
        fun report(status: Int) {
            Timber.tag("telemetry").i("status %d", status)
        }
    }

    class ActivityReporter {
        fun report(idle: Int, moving: Int, touched: Int, reserved: Int, campaignActive: Int) {
            Timber.tag("telemetry").i("activity idle=%d moving=%d touched=%d %d campaign=%d",
                idle, moving, touched, reserved, campaignActive)
        }
    }

    companion object {
        lateinit var app: TheApp

        private val notifier = EventDispatcher()

        /**
         * NTP clock offset in ms, added to System.currentTimeMillis()
         */
        @JvmField
        var timeOffset: Long = 0L

        @JvmStatic
        fun getInstance(): TheApp = app

        @JvmStatic
        fun getContext(): Context = app.applicationContext

        /**
         * The app-wide event hub
         */
        @JvmStatic
        fun getNotifier(): EventDispatcher = notifier

        /**
         * Read from prefs, not from ConfigSettings, whose constructor calls this
         */
        @JvmStatic
        fun isStandalone(): Boolean =
            Config.fromString(Prefs.getString("!SELECTED_CONFIG", getContext(), Config.NONE.toString())) == Config.STANDALONE
    }
}
