package com.ralvinia.smartcircle.remoteds.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;


import com.ralvinia.smartcircle.remoteds.TestDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * SensorService as the state machine starts it: accelerometer, overlay touches, battery and Wi-Fi
 * broadcasts, and the telemetry reports its threads send.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    private TestDevice device;
    private SensorManager sensorManager;
    private long sensorTime;

    @Before
    public void enrolledDeviceWithSensors() {
        device = new TestDevice();
        // the setup wizard's draw-over-apps grant, an accelerometer, a charging battery
        ShadowSettings.setCanDrawOverlays(true);
        sensorManager = (SensorManager) device.app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        device.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // the location assignment as the LAN commands bring it, so the sampler runs
        TestDevice.assign("Store 1", "LOC-KEY-1", 7, 3);
    }

    @Test
    public void motionTouchBatteryAndWifiAreRecordedAndReported() throws Exception {
        long started = System.currentTimeMillis();
        device.app.startService(new Intent(device.app, RDSStateMachineService.class));
        device.run(300);
        assertNotNull(device.service(SensorService.class));
        accelerometer(0f, 0f, 9.81f);

        device.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -58));
        device.run(100);
        assertEquals(-58, SensorService.getWifiRssi());
        assertEquals(90, SensorService.getBatteryPercent());
        assertEquals(312, SensorService.getTemperature());
        // the sync's device info takes the same battery broadcast
        assertEquals(90, new JSONObject(SettingsLoaderService.getDeviceInfo(0L)).getInt("batterylevel"));

        // the reporter's first pass, 10 s after the start
        awaitLog("battery 90% 4100 mV 312 (0.1 C) Li-ion status=2 plugged=1", 15000);
        awaitLog("activity idle=1 moving=0 touched=0", 2000);

        // a touch anywhere on the screen reaches the overlay as an outside touch
        overlay().dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_OUTSIDE, 100f, 100f, 0));
        assertTrue(SensorService.getLastTouchTime() > 0L);
        awaitLog("activity idle=0 moving=0 touched=1", 2000);

        // once the sampler's ring of five samples (0.5 s apart) is full: a shift of 0.5 m/s² on each
        // axis stays below the motion threshold, a tilt of 1 m/s² is motion
        device.run(Math.max(0L, started + 13500L - System.currentTimeMillis()));
        accelerometer(0.5f, 0.5f, 10.31f);
        device.run(3500);
        assertEquals(0L, SensorService.getMotionStartTime());
        accelerometer(1.5f, 1.5f, 11.31f);
        awaitLog("activity idle=0 moving=1", 3000);
        assertTrue(SensorService.getMotionStartTime() > 0L);

        // the LAN beacon carries the filtered accelerometer X and the battery temperature
        Map<Integer, byte[]> beacon = beacon();
        assertEquals(1, ByteBuffer.wrap(beacon.get(0x2008)).getInt());
        assertEquals(312, ByteBuffer.wrap(beacon.get(0x200A)).getInt());
    }

    /** The records of the next UDP beacon on port 22333 (one 0x1001 record, 0x81 length; inner lengths below 128). */
    private Map<Integer, byte[]> beacon() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(22333));
            socket.setSoTimeout(100);
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            for (long deadline = System.currentTimeMillis() + 12000; ; ) {
                try {
                    socket.receive(packet);
                    break;
                } catch (SocketTimeoutException e) {
                    if (System.currentTimeMillis() > deadline) throw new AssertionError("no beacon within 12 s");
                    device.run(100);
                }
            }
            byte[] data = packet.getData();
            Map<Integer, byte[]> records = new HashMap<>();
            for (int i = 4; i < packet.getLength(); i += 3 + (data[i + 2] & 0xFF)) {
                records.put((data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF), Arrays.copyOfRange(data, i + 3, i + 3 + (data[i + 2] & 0xFF)));
            }
            return records;
        }
    }

    private View overlay() {
        WindowManager windowManager = (WindowManager) device.app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        return views.get(views.size() - 1);
    }

    /** One accelerometer reading, more than a second after the last, so the filter takes it as it is. */
    private void accelerometer(float x, float y, float z) {
        sensorTime += 2_000_000_000L;
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).setTimestamp(sensorTime).build();
        shadowOf(sensorManager).sendSensorEventToListeners(event);
    }

    private void awaitLog(String message, long timeoutMs) {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        do {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("telemetry")) {
                if (item.msg.startsWith(message)) return;
            }
            device.run(100);
        } while (System.nanoTime() < deadline);
        StringBuilder seen = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("telemetry")) seen.append('\n').append(item.msg);
        throw new AssertionError("no telemetry \"" + message + "\" within " + timeoutMs + " ms; seen:" + seen);
    }
}
