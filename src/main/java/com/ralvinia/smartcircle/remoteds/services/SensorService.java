/*
 * Gathers device telemetry into static fields: battery and Wi-Fi values come from broadcast
 * receivers, accelerometer readings are smoothed in onSensorChanged, and screen touches arrive
 * through an invisible overlay window. onStartCommand sets all of this up once, guarded by
 * running, then starts two threads. The sampler turns the recent accelerometer readings into a
 * motion level every half second and switches the moving and touched states on and off. The
 * reporter runs about once a second, drives NTP time syncing and sends battery, status and
 * activity reports whenever their pending flags are set, so those flags are the hand-off between
 * producers and reporter. onDestroy clears running, joins both threads and undoes the
 * registrations.
 */
package com.ralvinia.smartcircle.remoteds.services;

import timber.log.Timber;
import app.discovery.ConfigSettings;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.xp.util.SntpClient;

import java.util.Random;

/**
 * All state is static, so other classes read it through the static getters without a service
 * reference, and only one set of threads and registrations exists at a time.
 */
public class SensorService extends Service implements SensorEventListener, View.OnTouchListener {
   private static volatile float accelX;
   private static volatile float accelY;
   private static volatile float accelZ;
   /**
    * Ring buffers holding the last five smoothed readings per axis, written at sampleIndex by
    * updateMotionStats.
    */
   private static float[] accelXHistory = new float[5];
   private static float[] accelYHistory = new float[5];
   private static float[] accelZHistory = new float[5];
   private static volatile int batteryLevel;
   private static volatile int batteryPlugged;
   private static volatile boolean batteryPresent;
   private static volatile int batteryScale;
   private static volatile int batteryStatus;
   private static volatile int batteryTemperature;
   private static volatile String batteryTechnology;
   private static volatile int batteryVoltage;
   /**
    * Copies the BATTERY_CHANGED extras into the static fields; a missing int extra reads as 0, a
    * missing present flag as false and a missing technology as null, which getBatteryTechnology
    * later replaces with a text.
    */
   private static final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         try {
            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
               SensorService.setBatteryLevel(intent.getIntExtra("level", 0));
               SensorService.setBatteryScale(intent.getIntExtra("scale", 0));
               setBatteryPlugged(intent.getIntExtra("plugged", 0));
               setBatteryPresent(intent.getBooleanExtra("present", false));
               setBatteryStatus(intent.getIntExtra("status", 0));
               setBatteryTemperature(intent.getIntExtra("temperature", 0));
               setBatteryVoltage(intent.getIntExtra("voltage", 0));
               setBatteryTechnology(intent.getStringExtra("technology"));
            }
         } catch (Exception e) {
            Timber.e(e);
         }
      }
   };
   /**
    * Set by producers (touch, motion, the five-minute timer) and cleared by the reporter just
    * before it sends the matching report, so a flag set again during a send causes one more send
    * on the next pass.
    */
   private static volatile boolean pendingActivityReport;
   private static volatile boolean pendingBatteryReport;
   private static volatile boolean pendingStatusReport;
   private static Sensor accelerometer;
   /**
    * Counts calls to updateMotionStats until the ring has been filled; until then variance and
    * motionLevel keep their old values.
    */
   private static int sampleCount;
   private static int sampleIndex;
   /**
    * Waits 10 s, then loops every 500 ms while running; while ConfigSettings is not ready it only
    * waits in 10 s steps. An interrupt during any sleep ends the thread, which is how onDestroy
    * stops it.
    */
   private static final Runnable samplerTask = new Runnable() {
      public void run() {
         try {
            Thread.sleep(10000L);
         } catch (InterruptedException e) {
            return;
         }

         while(true) {
            if (!SensorService.isRunning()) {
               return;
            }

            if (!ConfigSettings.getInstance().isReady()) {
               try {
                  Thread.sleep(10000L);
               } catch (InterruptedException e) {
                  return;
               }

               continue;
            }

            try {
               SensorService.sampleMotion();
            } catch (Exception e) {
               Timber.d(e);
            }

            long now = System.currentTimeMillis();
            // A motion level above 0.1 counts as moving. The first such sample, seen while
            // motionStartTime is 0, turns campaign updating on and queues an activity report; each
            // later one moves motionStartTime to the current time, so the field really holds the
            // time of the latest motion.
            if (SensorService.getMotionLevel() > 0.1F) {
               if (SensorService.getMotionStartTime() == 0L) {
                  RDSStateMachineService.setUpdatingCampaign(true);
                  setPendingActivityReport(true);
               }

               SensorService.setMotionStartTime(System.currentTimeMillis());
            } else if (SensorService.getMotionStartTime() != 0L && now - SensorService.getMotionStartTime() > RDSStateMachineService.refreshIntervalMs) {
               SensorService.setMotionStartTime(0L);
               RDSStateMachineService.setUpdatingCampaign(false);
               setPendingActivityReport(true);
            }

            // Touch state ends the same way, refreshIntervalMs after the last touch recorded by
            // recordUserTouch.
            if (SensorService.getLastTouchTime() != 0L && now - SensorService.getLastTouchTime() > RDSStateMachineService.refreshIntervalMs) {
               SensorService.setLastTouchTime(0L);
               RDSStateMachineService.setIdleOverride(false);
               setPendingActivityReport(true);
            }

            try {
               Thread.sleep(500L);
            } catch (InterruptedException e) {
               return;
            }
         }
      }
   };
   private static Thread samplerThread;
   private static SensorManager sensorManager;
   private static boolean sensorDataReady;
   private static volatile long lastSensorTimestamp;
   private static volatile int ntpCountdown = 0;
   private static volatile boolean ntpQueryInProgress = false;
   private static Random random = new Random();
   private static SntpClient sntpClient = new SntpClient();
   private static String ntpServer = null;
   /**
    * Unlike the sampler, an interrupt during the first 10 s wait is ignored while the service is
    * still running, and the loop starts anyway.
    */
   private static final Runnable reporterTask = new Runnable() {
      public void run() {
         try {
            Thread.sleep(10000L);
         } catch (InterruptedException e) {
            if (!SensorService.isRunning()) {
               return;
            }
         }

         // Starting at 0 makes now - 0 exceed five minutes on the first pass, so every report is
         // sent once right after start-up.
         long lastFullReport = 0L;

         while(SensorService.isRunning()) {
            // Called once per pass of about a second, so the NTP countdown roughly counts seconds;
            // a countdown of 1800 means about half an hour until the next sync.
            SensorService.refreshNtpTime();
            long now = System.currentTimeMillis();
            // Re-send every report at least every five minutes.
            if (now - lastFullReport > 300000L) {
               setPendingStatusReport(true);
               setPendingBatteryReport(true);
               setPendingActivityReport(true);
               lastFullReport = now;
            }

            if (SensorService.isPendingBatteryReport()) {
               setPendingBatteryReport(false);
               // The battery report sends the derived percentage rather than the raw level and
               // scale.
               TheApp.getInstance().getBatteryReporter()
                     .report(SensorService.getBatteryPercent(), SensorService.getVoltage(), SensorService.getTemperature(),
                     getBatteryTechnology(), getStatus(), SensorService.getPlugged());
            }

            if (isPendingStatusReport()) {
               setPendingStatusReport(false);
               TheApp.getInstance().getStatusReporter().report(0);
            }

            if (isPendingActivityReport()) {
               setPendingActivityReport(false);
               int moving;
               // A motionStartTime above 0 means the sampler has not yet ended the moving state.
               if (SensorService.getMotionStartTime() > 0L) {
                  moving = 1;
               } else {
                  moving = 0;
               }

               int touched;
               if (SensorService.getLastTouchTime() > 0L) {
                  touched = 1;
               } else {
                  touched = 0;
               }

               // The first value is 1 only when neither moving nor touched; for example moving 1
               // and touched 0 gives report(0, 1, 0, 0, campaign flag).
               TheApp.getInstance().getActivityReporter()
                     .report(moving == 0 && touched == 0 ? 1 : 0, moving, touched, 0, RDSStateMachineService.isCampaignActive() ? 1 : 0);
            }

            // An interrupt here ends the loop only when running is already false; otherwise the
            // next pass runs at once.
            try {
               Thread.sleep(1000L);
            } catch (InterruptedException e) {
               if (!SensorService.isRunning()) {
                  break;
               }
            }
         }
      }
   };
   private static Thread reporterThread;
   private static volatile boolean running;
   private static volatile float varianceX;
   private static volatile float varianceY;
   private static volatile float varianceZ;
   private static volatile float motionLevel;
   /**
    * Time of the latest sample above the motion threshold, or 0 when the device is not moving.
    */
   private static long motionStartTime;
   private static View overlayView;
   private static volatile int wifiRssi;
   private static volatile String wifiSsid = "";
   private static volatile int wifiState = WifiManager.WIFI_STATE_UNKNOWN;
   /**
    * Handles three Wi-Fi actions: signal strength, connection state and radio state. On connection
    * the SSID is updated only when the intent carries a WifiInfo, otherwise the old value stays;
    * on disconnection it is cleared to an empty string.
    */
   private static final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         try {
            if (intent.getAction().equals("android.net.wifi.RSSI_CHANGED")) {
               SensorService.setWifiRssi(intent.getIntExtra("newRssi", 0));
            } else if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
               boolean connected = ((NetworkInfo) intent.getParcelableExtra("networkInfo")).isConnected();
               if (connected) {
                  WifiInfo wifiInfo = intent.getParcelableExtra("wifiInfo");
                  if (wifiInfo != null) {
                     String ssid = wifiInfo.getSSID();
                     setWifiSsid(ssid != null ? ssid : "");
                  }
               } else {
                  setWifiSsid("");
               }
            } else if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
               setWifiState(intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN));
            }
         } catch (Exception e) {
            Timber.e(e);
         }
      }
   };
   private static WifiManager wifiManager;
   /**
    * Time of the latest touch, or 0 when the touched state is off; recordUserTouch sets it and the
    * sampler clears it.
    */
   private static long lastTouchTime;
   private static WindowManager windowManager;

   public static int getBatteryLevel() {
      return batteryLevel;
   }

   /**
    * Integer percentage of level over scale; for level 37 and scale 200 it gives 3700 / 200 = 18.
    * A scale of 0, as before the first battery broadcast, yields 0 instead of dividing by zero.
    */
   public static int getBatteryPercent() {
      int scale = batteryScale;
      int level = batteryLevel;
      int percent = 0;
      if (scale > 0) {
         percent = level * 100 / scale;
      }

      return percent;
   }

   public static int getBatteryPlugged() {
      return batteryPlugged;
   }

   public static boolean isBatteryPresent() {
      return batteryPresent;
   }

   public static int getBatteryScale() {
      return batteryScale;
   }

   public static int getBatteryStatus() {
      return batteryStatus;
   }

   public static int getBatteryTemperature() {
      return batteryTemperature;
   }

   /**
    * A null technology is reported as n/a when a battery is present and as no battery otherwise.
    */
   public static String getBatteryTechnology() {
      String technology = batteryTechnology;
      if (technology == null) {
         if (batteryPresent) {
            technology = "n/a";
         } else {
            technology = "no battery";
         }
      }

      return technology;
   }

   public static int getBatteryVoltage() {
      return batteryVoltage;
   }

   public static int getWifiRssi() {
      return wifiRssi;
   }

   /**
    * The cast drops the fraction toward zero, so -9.7 becomes -9.
    */
   public static int getAccelX() {
      return (int) accelX;
   }

   // This device has no humidity, pressure, door, enclosure-temperature or light sensor; the
   // beacon fields for them carry 0 / false.
   public static int getAbsoluteHumidity() {
      return 0;
   }

   public static int getAirPressure() {
      return 0;
   }

   public static boolean getDoorStatus() {
      return false;
   }

   public static int getEnclosureTemperature() {
      return 0;
   }

   public static int getRelativeHumidity() {
      return 0;
   }

   public static int getLightSensorReading() {
      return 0;
   }

   /**
    * Only the first touch of a touched period sets the idle override and queues an activity
    * report; later touches just push the timestamp forward, and the sampler ends the period
    * refreshIntervalMs after the last one.
    */
   public static void recordUserTouch() {
      if (lastTouchTime == 0L) {
         RDSStateMachineService.setIdleOverride(true);
         pendingActivityReport = true;
      }

      lastTouchTime = System.currentTimeMillis();
   }

   /**
    * A countdown from 1 to 2099 is decremented once per call. Zero, a negative value or a larger
    * value starts a query unless one is already running. ntpCountdown starts at 0, so the first
    * call queries at once.
    */
   private static void syncNtpTime() {
      int countdown = ntpCountdown;
      if (countdown > 0 && countdown < 2100) {
         ntpCountdown = countdown - 1;
      } else {
         // Only one query thread runs at a time; the thread clears the flag when it finishes.
         if (!ntpQueryInProgress) {
            if (ntpServer == null) {
               // Queries start on this server and move along a fixed chain of pool servers on
               // failure.
               ntpServer = "0.us.pool.ntp.org";
            }

            ntpQueryInProgress = true;
            (new Thread(new Runnable() {
               public void run() {
                  long offsetSum = 0L;
                  int successCount = 0;

                  // Up to ten attempts; three successful queries are enough.
                  for (int attempt = 0; attempt < 10; attempt++) {
                     try {
                        try {
                           // Waits 5 s plus a random value modulo 60 in seconds before each
                           // attempt; a random 123 gives 123 % 60 = 3, so 8 s.
                           Thread.sleep((Math.abs(SensorService.getRandom().nextInt()) % 60 + 5) * 1000);
                        } catch (Exception e) {
                           Timber.d(e);
                        }

                        // Each query has a 10 s timeout, and only successful ones add their clock
                        // offset to the sum.
                        if (SensorService.getSntpClient().requestTime(SensorService.getNtpServer(), 10000)) {
                           successCount++;
                           offsetSum += SensorService.getSntpClient().getClockOffset();
                        }

                        if (successCount >= 3) {
                           break;
                        }
                     } catch (Exception e) {
                     }
                  }

                  // The stored offset is the mean of the successful offsets; offsets of 120, 100
                  // and 110 give 330 / 3 = 110, written both to TheApp.timeOffset and to
                  // ConfigSettings.
                  if (successCount >= 3) {
                     TheApp.timeOffset = offsetSum / successCount;
                     ConfigSettings.setTimeOffset(TheApp.timeOffset);
                     // A success on a server beyond the first three switches back to the first
                     // server and checks again after 180 or more passes; a success on one of the
                     // first three waits 1800 or more passes, below the 2100 limit the countdown
                     // check accepts.
                     if (!SensorService.getNtpServer().equals("0.us.pool.ntp.org") && !SensorService.getNtpServer().equals("1.us.pool.ntp.org") && !SensorService.getNtpServer().equals("0.ca.pool.ntp.org")) {
                        SensorService.setNtpServer("0.us.pool.ntp.org");
                        SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 300 + 180);
                     } else {
                        SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 300 + 1800);
                     }
                  } else if (SensorService.getNtpServer().equals("0.us.pool.ntp.org")) {
                     // On failure, move on to the next server in the chain and retry soon.
                     SensorService.setNtpServer("1.us.pool.ntp.org");
                     SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 60 + 5);
                  } else if (SensorService.getNtpServer().equals("1.us.pool.ntp.org")) {
                     SensorService.setNtpServer("0.ca.pool.ntp.org");
                     SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 60 + 5);
                  } else if (SensorService.getNtpServer().equals("0.ca.pool.ntp.org")) {
                     SensorService.setNtpServer("0.de.pool.ntp.org");
                     SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 60 + 5);
                  } else if (SensorService.getNtpServer().equals("0.de.pool.ntp.org")) {
                     SensorService.setNtpServer("1.de.pool.ntp.org");
                     SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 60 + 5);
                  } else if (SensorService.getNtpServer().equals("1.de.pool.ntp.org")) {
                     SensorService.setNtpServer("0.fr.pool.ntp.org");
                     SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 60 + 5);
                  } else if (SensorService.getNtpServer().equals("0.fr.pool.ntp.org")) {
                     SensorService.setNtpServer("0.br.pool.ntp.org");
                     SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 60 + 5);
                  } else if (SensorService.getNtpServer().equals("0.br.pool.ntp.org")) {
                     SensorService.setNtpServer("1.br.pool.ntp.org");
                     SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 60 + 5);
                  } else if (SensorService.getNtpServer().equals("1.br.pool.ntp.org")) {
                     SensorService.setNtpServer("2.ar.pool.ntp.org");
                     SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 60 + 5);
                  } else {
                     SensorService.setNtpServer("0.us.pool.ntp.org");
                     SensorService.setNtpCountdown(Math.abs(SensorService.getRandom().nextInt()) % 300 + 180);
                  }

                  // Cleared last, so an expired countdown can start the next query only after this
                  // one has set the new server and countdown.
                  SensorService.setNtpQueryInProgress(false);
               }
            })).start();
         }

      }
   }

   // Stores the current sample in a ring of five and derives the per-axis variance of the ring.
   private static void updateMotionStats() {
      accelXHistory[sampleIndex] = accelX;
      accelYHistory[sampleIndex] = accelY;
      accelZHistory[sampleIndex] = accelZ;
      ++sampleIndex;
      if (sampleIndex >= 5) {
         sampleIndex = 0;
      }

      // After the increment sampleIndex is 0 to 4, so shifted is always negative and start stays
      // at the oldest slot; the two loops then cover all five slots oldest first. For sampleIndex
      // 2 they read slots 2 to 4 and then 0 to 1; for 0 the first loop reads all five and the
      // second none.
      int start = sampleIndex;
      int shifted = start - 5;
      if (shifted >= 0) {
         start = shifted;
      }

      int remaining = 5 - start;
      int wrapEnd;
      int end;
      if (remaining < 5) {
         wrapEnd = 5 - remaining;
         end = 5;
      } else {
         end = start + 5;
         wrapEnd = 0;
      }

      float sumX = 0.0F;
      float sumY = 0.0F;
      float sumZ = 0.0F;
      for (int i = start; i < end; i++) {
         sumX += accelXHistory[i];
         sumY += accelYHistory[i];
         sumZ += accelZHistory[i];
      }

      for (int i = 0; i < wrapEnd; i++) {
         sumX += accelXHistory[i];
         sumY += accelYHistory[i];
         sumZ += accelZHistory[i];
      }

      // Variance is computed as the mean of the squares minus the square of the mean; for values
      // 1, 1, 1, 1 and 6 the mean is 2, the squares sum to 40, so (40 - 5 * 4) / 5 = 4.
      float meanX = sumX / 5.0F;
      float meanY = sumY / 5.0F;
      float meanZ = sumZ / 5.0F;
      float meanXSquared = meanX * meanX;
      float meanYSquared = meanY * meanY;
      float meanZSquared = meanZ * meanZ;
      float deviationX = 0.0F;
      float deviationY = 0.0F;
      float deviationZ = 0.0F;
      for (int i = start; i < end; i++) {
         float x = accelXHistory[i];
         deviationX += x * x - meanXSquared;
         float y = accelYHistory[i];
         deviationY += y * y - meanYSquared;
         float z = accelZHistory[i];
         deviationZ += z * z - meanZSquared;
      }

      for (int i = 0; i < wrapEnd; i++) {
         float x = accelXHistory[i];
         deviationX += x * x - meanXSquared;
         float y = accelYHistory[i];
         deviationY += y * y - meanYSquared;
         float z = accelZHistory[i];
         deviationZ += z * z - meanZSquared;
      }

      // sampleCount starts at 0 and rises to 6 over the first six calls without publishing
      // anything, so the seventh call is the first to set variance and motionLevel, by which time
      // all five slots hold real readings.
      int count = sampleCount;
      if (count > 5) {
         varianceX = deviationX / 5.0F;
         varianceY = deviationY / 5.0F;
         varianceZ = deviationZ / 5.0F;
         // motionLevel is the mean of the three axis variances and is compared with 0.1 by the
         // sampler.
         motionLevel = (varianceX + varianceY + varianceZ) / 3.0F;
      } else {
         sampleCount = count + 1;
      }
   }

   // Invisible overlay that only serves to detect touches on the screen.
   private void addOverlayView() {
      // Builds an empty TextView, attaches this service as its touch listener and adds it as a
      // translucent overlay window; failures are logged and leave the service without touch
      // detection.
      try {
         TextView view = new TextView(this);
         overlayView = view;
         view.setOnTouchListener(this);
         int type;
         // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions use
         // TYPE_SYSTEM_ALERT.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
         } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
         }

         // NOT_FOCUSABLE keeps key input going to the app below, and WATCH_OUTSIDE_TOUCH delivers
         // touches outside the small view as outside events, so touches anywhere reach onTouch.
         WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
         windowManager = (WindowManager) this.getSystemService("window");
         windowManager.addView(overlayView, params);
      } catch (Exception e) {
         Timber.d(e);
      }
   }

   /**
    * Shows a toast, opens the system overlay-permission screen for this package in a new task (a
    * service has no activity task of its own) and asks the service to stop.
    */
   private void requestOverlayPermission() {
      Toast.makeText(this, "Overlay permission is required to display the view.", Toast.LENGTH_LONG).show();
      Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.startActivity(intent);
      this.stopSelf();
   }

   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   /**
    * Returns null, so the service can only be started, not bound.
    */
   public IBinder onBind(Intent intent) {
      return null;
   }

   /**
    * Does its teardown only when running; clearing running first makes both loops exit, and
    * interrupt wakes them from their sleeps so join does not wait out a full sleep. Each step has
    * its own try so one failure does not skip the rest.
    */
   public void onDestroy() {
      if (running) {
         running = false;

         try {
            samplerThread.interrupt();
            samplerThread.join();
         } catch (Exception e) {
         }

         samplerThread = null;

         try {
            reporterThread.interrupt();
            reporterThread.join();
         } catch (Exception e) {
         }

         reporterThread = null;

         try {
            this.unregisterReceiver(wifiReceiver);
         } catch (Exception e) {
         }

         try {
            this.unregisterReceiver(batteryReceiver);
         } catch (Exception e) {
         }

         try {
            windowManager.removeView(overlayView);
         } catch (Exception e) {
         }

         overlayView = null;

         try {
            sensorManager.unregisterListener(this);
         } catch (Exception e) {
         }

         try {
            if (overlayView != null && windowManager != null) {
               windowManager.removeView(overlayView);
            }
         } catch (Exception e) {
         }
      }

      super.onDestroy();
   }

   // Low-pass filters the accelerometer values with a time constant of 0.2 s.
   public void onSensorChanged(SensorEvent event) {
      // The first event after start only seeds the values and the timestamp.
      if (sensorDataReady) {
         // Smoothing is applied only when the new timestamp is later and less than one second
         // after the previous one; any other gap resets the values to the raw reading.
         if (event.timestamp > lastSensorTimestamp && event.timestamp - lastSensorTimestamp < 1000000000L) {
            float elapsed = (event.timestamp - lastSensorTimestamp) / 1.0E9F;
            // For events 20 ms apart, elapsed is 0.02 and alpha is 0.02 / 0.22, about 0.09, so
            // each value moves about 9% of the way toward the new reading.
            float alpha = elapsed / (0.2F + elapsed);
            float oldX = accelX;
            float newX = event.values[0];
            float oldY = accelY;
            float newY = event.values[1];
            float oldZ = accelZ;
            float newZ = event.values[2];
            lastSensorTimestamp = event.timestamp;
            accelX = oldX + (newX - oldX) * alpha;
            accelY = oldY + (newY - oldY) * alpha;
            accelZ = oldZ + alpha * (newZ - oldZ);
         } else {
            lastSensorTimestamp = event.timestamp;
            accelX = event.values[0];
            accelY = event.values[1];
            accelZ = event.values[2];
         }
      } else {
         lastSensorTimestamp = event.timestamp;
         accelX = event.values[0];
         accelY = event.values[1];
         accelZ = event.values[2];
         sensorDataReady = true;
      }
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);
      // Repeated start commands do nothing while running, so receivers, listeners, overlay and
      // threads are set up only once.
      if (!running) {
         // Forces onSensorChanged to seed from the next event rather than smoothing against stale
         // values from an earlier run.
         sensorDataReady = false;

         try {
            wifiManager = (WifiManager)this.getSystemService("wifi");
         } catch (Exception e) {
            Timber.d(e);
         }

         try {
            sensorManager = (SensorManager)this.getSystemService("sensor");
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
         } catch (Exception e) {
            Timber.d(e);
         }

         try {
            // Settings.canDrawOverlays exists only from API 23, so below that the overlay is added
            // without a check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
               this.requestOverlayPermission();
            } else {
               this.addOverlayView();
            }
         } catch (Exception e) {
            Timber.d(e);
         }

         // Register the receivers and apply the current sticky broadcasts right away.
         try {
            BroadcastReceiver receiver = batteryReceiver;
            // registerReceiver returns the current sticky BATTERY_CHANGED intent, and passing it
            // straight to onReceive fills the battery fields before the first report.
            receiver.onReceive(this, this.registerReceiver(receiver, new IntentFilter("android.intent.action.BATTERY_CHANGED")));
         } catch (Exception e) {
            Timber.d(e);
         }

         try {
            BroadcastReceiver receiver = wifiReceiver;
            // The Wi-Fi actions may have no sticky intent, so onReceive is called only when one is
            // returned.
            Intent sticky = this.registerReceiver(receiver, new IntentFilter("android.net.wifi.RSSI_CHANGED"));
            if (sticky != null) {
               receiver.onReceive(this, sticky);
            }
         } catch (Exception e) {
            Timber.d(e);
         }

         try {
            BroadcastReceiver receiver = wifiReceiver;
            Intent sticky = this.registerReceiver(receiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
            if (sticky != null) {
               receiver.onReceive(this, sticky);
            }
         } catch (Exception e) {
            Timber.d(e);
         }

         try {
            BroadcastReceiver receiver = wifiReceiver;
            Intent sticky = this.registerReceiver(receiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
            if (sticky != null) {
               receiver.onReceive(this, sticky);
            }
         } catch (Exception e) {
            Timber.d(e);
         }

         // Set before the threads start, as both loops stop as soon as they see running false.
         running = true;
         Thread thread = new Thread(reporterTask);
         reporterThread = thread;
         thread.start();
         thread = new Thread(samplerTask);
         samplerThread = thread;
         thread.start();
      }

      // START_STICKY asks the system to recreate the service after it kills it.
      return START_STICKY;
   }

   /**
    * Returns false so the touch is not consumed.
    */
   public boolean onTouch(View view, MotionEvent event) {
      recordUserTouch();
      return false;
   }

   /**
    * Package-private accessors used by the anonymous receivers and runnables above.
    */
   static int getPlugged() {
      return batteryPlugged;
   }

   static int getStatus() {
      return batteryStatus;
   }

   static int getTemperature() {
      return batteryTemperature;
   }

   static int getVoltage() {
      return batteryVoltage;
   }

   static long getLastTouchTime() {
      return lastTouchTime;
   }

   static long getMotionStartTime() {
      return motionStartTime;
   }

   static float getMotionLevel() {
      return motionLevel;
   }

   static String getNtpServer() {
      return ntpServer;
   }

   static Random getRandom() {
      return random;
   }

   static SntpClient getSntpClient() {
      return sntpClient;
   }

   static boolean isPendingActivityReport() {
      return pendingActivityReport;
   }

   static boolean isPendingBatteryReport() {
      return pendingBatteryReport;
   }

   static boolean isPendingStatusReport() {
      return pendingStatusReport;
   }

   static boolean isRunning() {
      return running;
   }

   /**
    * Runs one countdown step, or starts a query, per call; the reporter thread is its caller.
    */
   static void refreshNtpTime() {
      syncNtpTime();
   }

   /**
    * Runs one update of the motion ring and statistics; the sampler thread is its caller.
    */
   static void sampleMotion() {
      updateMotionStats();
   }

   static void setBatteryLevel(int level) {
      batteryLevel = level;
   }

   static void setBatteryPlugged(int plugged) {
      batteryPlugged = plugged;
   }

   static void setBatteryPresent(boolean present) {
      batteryPresent = present;
   }

   static void setBatteryScale(int scale) {
      batteryScale = scale;
   }

   static void setBatteryStatus(int status) {
      batteryStatus = status;
   }

   static void setBatteryTechnology(String technology) {
      batteryTechnology = technology;
   }

   static void setBatteryTemperature(int temperature) {
      batteryTemperature = temperature;
   }

   static void setBatteryVoltage(int voltage) {
      batteryVoltage = voltage;
   }

   static void setLastTouchTime(long time) {
      lastTouchTime = time;
   }

   static void setMotionStartTime(long time) {
      motionStartTime = time;
   }

   static void setNtpCountdown(int countdown) {
      ntpCountdown = countdown;
   }

   static void setNtpQueryInProgress(boolean inProgress) {
      ntpQueryInProgress = inProgress;
   }

   static void setNtpServer(String server) {
      ntpServer = server;
   }

   static void setPendingActivityReport(boolean pending) {
      pendingActivityReport = pending;
   }

   static void setPendingBatteryReport(boolean pending) {
      pendingBatteryReport = pending;
   }

   static void setPendingStatusReport(boolean pending) {
      pendingStatusReport = pending;
   }

   static void setWifiRssi(int rssi) {
      wifiRssi = rssi;
   }

   static void setWifiSsid(String ssid) {
      wifiSsid = ssid;
   }

   static void setWifiState(int state) {
      wifiState = state;
   }
}
