/*
 * Every second, while a scan ID is configured, broadcasts a UDP discovery packet to port 22333
 * from each non-loopback interface that has a broadcast address, and sends a three-byte wake
 * packet to the device of each configured location. onStartCommand creates a broadcast-enabled
 * socket and starts run, which calls broadcastToInterfaces, drops recentAddresses entries older
 * than ten seconds, and sleeps one second. Each discovery packet is a series of TLV records for
 * device, build, location and sensor data, wrapped in one outer record. onStateChanged updates the
 * mode byte from ReportEnabled events, and the next packet carries it.
 */
package com.ralvinia.smartcircle.remoteds.services;

import dispatch.EventDispatcher;

import events.Subscriber;
import events.Listener;
import events.Notifier;

import devices.Device;
import devices.DeviceRegistry;

import timber.log.Timber;

import util.DeviceIds;

import app.campaign.ReportEnabled;

import app.discovery.ConfigSettings;

import tlv.TlvCodec;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.ralvinia.smartcircle.remoteds.TheApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UDPBroadcastService extends Service implements Runnable, Listener {

    /**
     * Reused for every packet and reset at the start of sendBroadcastPacket, so each packet holds
     * only its own records.
     */
    protected static ByteArrayOutputStream buffer = new ByteArrayOutputStream(1000);
    private static DatagramSocket socket = null;
    private static volatile boolean running = false;
    private static Thread thread = null;
    private final static EventDispatcher dispatcher = new EventDispatcher();

    private static WifiManager wifiManager;

    /**
     * Starts at 1 and becomes 17 while reporting is enabled. Volatile because onStateChanged
     * writes it and the broadcast thread reads it.
     */
    private static volatile byte mode = 1;
    /**
     * Maps each local interface address to the time, in milliseconds, of its last broadcast; run
     * removes entries older than ten seconds.
     */
    public static ConcurrentHashMap<InetAddress, Long> recentAddresses = new ConcurrentHashMap<>();

    /**
     * Counts calls to broadcastToInterfaces after authKey is known, and sets how often the
     * interfaces are broadcast while scanning.
     */
    protected int tickCount = 0;
    /**
     * Built once from the configured scan ID; stays null, so no packets are sent, until that ID is
     * non-empty.
     */
    protected byte[] authKey;

    protected static void sendBroadcastPacket(InetAddress broadcast, InetAddress source, byte[] authKey) throws IOException {

        // Each record is a short key, a length written by TlvCodec.writeLength, and then the value
        // bytes.
        buffer.reset();
        DataOutputStream stream = new DataOutputStream(buffer);

        stream.writeShort(8193);
        TlvCodec.writeLength(stream, 1);
        stream.writeByte(1);

        stream.writeShort(8194);
        TlvCodec.writeLength(stream, 1);
        stream.writeByte(8);

        final byte[] bytes = source.getAddress();
        stream.writeShort(8195);
        TlvCodec.writeLength(stream, bytes.length);
        stream.write(bytes);

        // Record 8204 carries wall-clock time. Record 8208 carries SystemClock uptime, which
        // counts from boot and leaves out deep sleep.
        long now = System.currentTimeMillis();
        stream.writeShort(8204);
        TlvCodec.writeLength(stream, 8);
        stream.writeLong(now);

        now = SystemClock.uptimeMillis();
        stream.writeShort(8208);
        TlvCodec.writeLength(stream, 8);
        stream.writeLong(now);

        stream.writeShort(8205);
        // With no key the record is still sent, with zero length.
        if (authKey == null) {
            TlvCodec.writeLength(stream, 0);
        } else {
            TlvCodec.writeLength(stream, authKey.length);
            stream.write(authKey);
        }

        byte[] stuff = Build.MODEL.getBytes("UTF-8");
        stream.writeShort(8206);
        TlvCodec.writeLength(stream, stuff.length);
        stream.write(stuff);

        stuff = Build.VERSION.RELEASE.getBytes("UTF-8");
        stream.writeShort(8207);
        TlvCodec.writeLength(stream, stuff.length);
        stream.write(stuff);

        stuff = Build.MANUFACTURER.getBytes("UTF-8");
        stream.writeShort(8209);
        TlvCodec.writeLength(stream, stuff.length);
        stream.write(stuff);

        stuff = Build.PRODUCT.getBytes("UTF-8");
        stream.writeShort(8212);
        TlvCodec.writeLength(stream, stuff.length);
        stream.write(stuff);

        stuff = System.getProperty("os.name").getBytes("UTF-8");
        stream.writeShort(8213);
        TlvCodec.writeLength(stream, stuff.length);
        stream.write(stuff);

        stuff = System.getProperty("os.version").getBytes("UTF-8");
        stream.writeShort(8214);
        TlvCodec.writeLength(stream, stuff.length);
        stream.write(stuff);

        // The location key record is left out when the lookup fails or returns null.
        String locationKey = null;
        try {
            locationKey = ConfigSettings.getInstance().getLocationKey();
        } catch (Exception e) {
            Timber.e(e);
        }
        if (locationKey != null) {
            stuff = locationKey.getBytes("UTF-8");
            stream.writeShort(8265);
            TlvCodec.writeLength(stream, stuff.length);
            stream.write(stuff);
        }

        // The version name record is left out if the package lookup fails.
        try {
            PackageManager pm = TheApp.getInstance().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(TheApp.getInstance().getPackageName(), 0);
            stuff = packageInfo.versionName.getBytes("UTF-8");
            stream.writeShort(8278);
            TlvCodec.writeLength(stream, stuff.length);
            stream.write(stuff);
        } catch (Exception e) {
            Timber.e(e);
        }

        stuff = String.valueOf(DeviceIds.getAppVersionCode(TheApp.getInstance())).getBytes("UTF-8");
        stream.writeShort(8279);
        TlvCodec.writeLength(stream, stuff.length);
        stream.write(stuff);

        writeFlag8301(stream);
        writeFlag8302(stream);

        writeScreenSize(stream);

        writeOrientation(stream);

        // Reads the volatile mode once, so the packet uses a single value.
        byte modeLocal = mode;
        stream.writeShort(8223);
        TlvCodec.writeLength(stream, 1);
        stream.writeByte(modeLocal);

        stream.writeShort(8200);
        TlvCodec.writeLength(stream, 4);
        stream.writeInt(SensorService.getAccelX());

        stream.writeShort(8196);
        TlvCodec.writeLength(stream, 4);
        stream.writeInt(SensorService.getAbsoluteHumidity());

        stream.writeShort(8197);
        TlvCodec.writeLength(stream, 4);
        stream.writeInt(SensorService.getAirPressure());

        stream.writeShort(8198);
        TlvCodec.writeLength(stream, 1);
        stream.writeBoolean(SensorService.getDoorStatus());

        stream.writeShort(8199);
        TlvCodec.writeLength(stream, 4);
        stream.writeInt(SensorService.getEnclosureTemperature());

        stream.writeShort(8201);
        TlvCodec.writeLength(stream, 4);
        stream.writeInt(SensorService.getRelativeHumidity());

        stream.writeShort(8202);
        TlvCodec.writeLength(stream, 4);
        stream.writeInt(SensorService.getTemperature());

        stream.writeShort(8268);
        TlvCodec.writeLength(stream, 4);
        stream.writeInt(SensorService.getLightSensorReading());

        // wrap everything written so far in a single 4097 record
        byte[] bufferBytes = buffer.toByteArray();
        buffer.reset();
        stream.writeShort(4097);
        TlvCodec.writeLength(stream, bufferBytes.length);
        stream.write(bufferBytes);

        bufferBytes = buffer.toByteArray();
        stream.close();

        try {
            // A send failure is only logged; the next tick tries again.
            DatagramPacket packet = new DatagramPacket(bufferBytes,
                    bufferBytes.length, broadcast, 22333);
            socket.send(packet);
        } catch (Exception ex) {
            Timber.e(ex);
        }

    }

    /**
     * Sent to whatever address is passed in; broadcastToInterfaces passes a device's own address.
     */
    protected static void sendWakePacket(InetAddress broadcast) {
        byte[] bufferBytes = {0x10,0x02,0x00};

        try {
            DatagramPacket packet = new DatagramPacket(bufferBytes,
                    3, broadcast, 22333);
            socket.send(packet);
        } catch (Exception ex) {
            Timber.e(ex);
        }

    }

    private static void writeScreenSize(DataOutputStream stream) throws IOException {
        Point screenSize = DeviceIds.getScreenSize(TheApp.getInstance());
        int w = screenSize.x;
        int h = screenSize.y;
        // Uses Locale.US so the digits stay ASCII, for example 1920x1080.
        String size = String.format(Locale.US,"%dx%d",w,h);
        byte[] value = size.getBytes("UTF-8");
        stream.writeShort(8303);
        TlvCodec.writeLength(stream, value.length);
        stream.write(value);
    }

    private static void writeFlag8302(DataOutputStream stream) throws IOException {
        stream.writeShort(8302);
        TlvCodec.writeLength(stream, 1);
        stream.writeByte(1);
    }

    private static void writeFlag8301(DataOutputStream stream) throws IOException {
        stream.writeShort(8301);
        TlvCodec.writeLength(stream, 4);
        stream.writeInt(2);
    }

    private static void writeOrientation(DataOutputStream stream) throws IOException {
        int old = TheApp.getInstance().getResources().getConfiguration().orientation;
        // Portrait sends 2; landscape or undefined orientation sends 1.
        int value = old == Configuration.ORIENTATION_PORTRAIT ? 2 : 1;
        stream.writeShort(8313);
        TlvCodec.writeLength(stream, 1);
        stream.writeByte(value);
    }

    @Override
    public void addSubscriber(Subscriber subscriber) {
        dispatcher.addSubscriber(subscriber);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
        };
    }

    @Override
    public void onDestroy() {
        // Cleared first so run exits; join can wait through one sleep. The socket is closed after
        // the thread ends.
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            thread = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            socket = null;
        }
        wifiManager = null;
        TheApp.getNotifier().removeListener(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Repeated start commands return early while a socket and thread exist.
        if (socket != null && thread != null)
            return START_STICKY;
        UDPBroadcastService.running = true;
        try {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            UDPBroadcastService.socket = new DatagramSocket();
            socket.setBroadcast(true);
            // Broadcast must be enabled for sends to broadcast addresses to succeed.
            socket.setSoTimeout(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        UDPBroadcastService.thread = new Thread(this);
        thread.start();
        TheApp.getNotifier().addListener(this);
        return START_STICKY;
    }

    @Override
    public void onStateChanged(Notifier notifier, Object o) {
        if (o instanceof ReportEnabled) {
            // Other event types are ignored.
            mode = (byte) (((ReportEnabled) o).isEnabled() ? 17 : 1);
        }
    }

    protected void broadcastToInterfaces() throws SocketException {

        // While the key is unknown, it is derived from the scan ID on each call. If no key
        // results, Wi-Fi is switched on if it is off, and the call returns without sending
        // anything.
        if (authKey == null) {
            try {
                String data = ConfigSettings.getInstance().getScid();
                if (!data.isEmpty()) {
                    // before API 23 the id is decoded from hex
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        int len = data.length();
                        byte[] rawData = new byte[len / 2];
                        for (int i = 0; i < len; i += 2) {
                            rawData[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                                    + Character.digit(data.charAt(i + 1), 16));
                        }
                        authKey = rawData;
                    } else {
                        authKey = data.getBytes("UTF-8");
                    }
                }
            } catch (Exception ex) {
                // Effectively ignored.
                authKey = null;
            }
            if (authKey == null) {
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                return;
            }
        }

        tickCount++;

        // When DeviceRegistry.shouldScan() is false, every call broadcasts. When it is true, only
        // the tenth call does, which is about every ten seconds at the one-second loop rate. A
        // negative count, after wraparound, also resets.
        if (!DeviceRegistry.shouldScan() || tickCount>=10 || tickCount<0 ) {
            tickCount = 0;
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface inf = interfaces.nextElement();
                    String name = inf.getName();
                    if (name == null)
                        continue;
                    for (InterfaceAddress address : inf.getInterfaceAddresses()) {
                        try {
                            InetAddress inet = address.getAddress();
                            // exclude localhost.
                            if (inet.isLoopbackAddress())
                                continue;
                            // Addresses without a broadcast address are skipped, including all
                            // IPv6 addresses.
                            InetAddress broadcast = address.getBroadcast();
                            if (broadcast == null)
                                continue;
                            recentAddresses.put(inet, System.currentTimeMillis());
                            sendBroadcastPacket(broadcast, inet, authKey);
                        } catch (Exception ex) {
                            // A failure on one address is logged and the remaining addresses are
                            // still tried.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        // send wake packets.
        LinkedList<String> locations = ConfigSettings.getInstance().getLocations();
        // Wake packets go out on every call that gets past the key check, whatever the broadcast
        // schedule.
        if (locations != null && locations.size()>0) {
            for (String locationKey : locations) {
                Device d = DeviceRegistry.getInstance().find(locationKey);
                if (d != null && d.getAddress() != null)
                    sendWakePacket(d.getAddress());
            }
        }
    }

    @Override
    public void removeSubscriber(Subscriber subscriber) {
        dispatcher.removeSubscriber(subscriber);
    }

    @Override
    public void run() {
        // Errors from a tick are logged, so the loop keeps running until running is cleared.
        while (running) {

            try {
                broadcastToInterfaces();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // remove addresses not seen for 10 seconds
            long now = System.currentTimeMillis();

            // ConcurrentHashMap allows removal while iterating. An entry last seen 12000 ms ago is
            // removed, because 12000 is more than 10000.
            for (Map.Entry<InetAddress,Long> entry : recentAddresses.entrySet()) {
                if (now - entry.getValue() > 1000 * 10) {
                    recentAddresses.remove(entry.getKey());
                }
            }
            try {
                // An interrupt only cuts the sleep short; the loop then rechecks running.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignored.
            }
        }

    }
}
