/*
 * Listens on UDP port 22333 on a background thread, reads the outer TLV record of each datagram
 * and, for tag 4097, parses the nested records into a Beacon, then creates or updates the matching
 * Device in the DeviceRegistry. onStartCommand binds the shared static socket and starts the
 * thread. run loops until onDestroy clears running, joins the thread and closes the socket.
 * lastSeen is filled by receivePacket and checked by markSilentDevices on each loop pass, so a
 * device silent for more than ten seconds loses its connected flag.
 */
package com.ralvinia.smartcircle.remoteds.services;

import devices.Device;
import devices.DeviceRegistry;

import timber.log.Timber;

import util.DeviceInfoUtils;

import tlv.TlvCodec;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives the beacons peers send to UDP port 22333 (one 4097 record holding the records that
 * UDPBroadcastService writes) and keeps each sender as a Device in the DeviceRegistry, keyed by its
 * scid. Packets from this device's own addresses (UDPBroadcastService.recentAddresses) are dropped.
 */
public class UDPReceiverService extends Service implements Runnable {

    /**
     * Static, so a later onStartCommand sees the socket already open and skips setup while both
     * socket and thread are non-null.
     */
    private static DatagramSocket socket = null;
    /**
     * Volatile because onDestroy clears it on the main thread while run reads it on the receiver
     * thread.
     */
    private static volatile boolean running = false;
    private static Thread thread = null;

    // when each scid was last heard; a device silent for 10 s counts as not connected
    private static final ConcurrentHashMap<String, Long> lastSeen = new ConcurrentHashMap<>();

    /**
     * The values of one beacon, collected record by record.
     */
    private static class Beacon implements TlvCodec.TlvListener {
        /**
         * Stays empty unless a scid record arrives, and receivePacket drops any beacon whose scid
         * is empty.
         */
        String scid = "";
        int deviceType;
        /**
         * Null unless an address record is present; receivePacket then falls back to the packet's
         * source address.
         */
        InetAddress address;
        String model = "";
        String brand = "";
        String locationKey = "";
        String appVersion = "";
        String appBuild = "";
        /**
         * -1 marks that no mode record arrived, so receivePacket leaves the device's state flags
         * as they were.
         */
        int mode = -1;

        @Override
        public void onTlv(InetAddress peerAddress, int tag, int length, byte[] value) {
            // Turning null into an empty array lets every case use value.length and the String
            // constructor without a null check.
            if (value == null) {
                value = new byte[0];
            }
            // A failing record, such as getByAddress rejecting a value that is neither 4 nor 16
            // bytes long, is logged and leaves only its own field unchanged; the exception does
            // not leave onTlv.
            try {
                switch (tag) {
                    case 8194:
                        // Only the first byte is used, read unsigned (0-255); an empty value keeps
                        // the previous type.
                        if (value.length > 0) deviceType = value[0] & 0xFF;
                        break;
                    case 8195:
                        address = InetAddress.getByAddress(value);
                        break;
                    case 8205:
                        scid = decodeScid(value);
                        break;
                    case 8206:
                        model = new String(value, "UTF-8");
                        break;
                    case 8209:
                        brand = new String(value, "UTF-8");
                        break;
                    case 8223:
                        if (value.length > 0) mode = value[0] & 0xFF;
                        break;
                    case 8265:
                        locationKey = new String(value, "UTF-8");
                        break;
                    case 8278:
                        appVersion = new String(value, "UTF-8");
                        break;
                    case 8279:
                        appBuild = new String(value, "UTF-8");
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
    }

    /**
     * The sender writes the scid as text, or (before API 23) as the bytes its hex digits stand for.
     */
    private static String decodeScid(byte[] value) throws Exception {
        // Any byte that is not an ASCII hex digit switches to the raw path: for {0x1A, 0x2B}, 0x1A
        // is not a digit, so the bytes go through DeviceInfoUtils.toHex and are upper-cased. An
        // empty array returns an empty string, which receivePacket drops.
        for (byte b : value) {
            if (Character.digit((char) (b & 0xFF), 16) < 0) {
                return DeviceInfoUtils.toHex(value).toUpperCase(Locale.US);
            }
        }
        // Every byte was a hex digit, so the text is kept with its case: "ab12" stays lower-case,
        // while the raw path upper-cases.
        return new String(value, "UTF-8");
    }

    protected static void receivePacket(InetAddress sender, byte[] data) throws Exception {
        // One-element array so the anonymous listener can hand the beacon body back out of the
        // callback.
        final byte[][] beaconData = new byte[1][];
        // level 0 reads the outer record only: 4097 is a beacon, the 3-byte wake packet (4098)
        // asks nothing of this device
        TlvCodec.parseTlvs(sender, data, data.length, 0, new TlvCodec.TlvListener() {
            @Override
            public void onTlv(InetAddress peerAddress, int tag, int length, byte[] value) {
                if (tag == 4097) {
                    beaconData[0] = value;
                }
            }
        });
        // No 4097 record (the wake packet, for example) means there is nothing to update.
        if (beaconData[0] == null) {
            return;
        }
        Beacon beacon = new Beacon();
        // Passing 1 parses the records inside the beacon body into the Beacon's fields.
        TlvCodec.parseTlvs(sender, beaconData[0], beaconData[0].length, 1, beacon);
        if (beacon.scid.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // An existing Device is updated in place. A new one is put into the registry only at the
        // end, after all its fields are filled.
        Device device = DeviceRegistry.getInstance().find(beacon.scid);
        boolean isNew = device == null;
        if (isNew) {
            device = new Device(beacon.scid);
        }
        // Every beacon overwrites these fields, so a record missing from this beacon resets its
        // field to the Beacon default (empty string, type 0).
        device.setId(beacon.scid);
        device.setDeviceType(beacon.deviceType);
        device.setAddress(beacon.address != null ? beacon.address : sender);
        device.setModel(beacon.model);
        device.setBrand(beacon.brand);
        device.setLocationKey(beacon.locationKey);
        device.setAppVersion(beacon.appVersion);
        device.setAppBuild(beacon.appBuild);
        // Any beacon with a scid marks the device connected again, undoing markSilentDevices.
        device.setConnected(true);
        if (beacon.mode >= 0) {
            // mode 0x11 = armed, 0x01 = not armed; bit 0x01 is the resting state, and the bits
            // above it are read as lifted (0x02) and touched (0x04)
            boolean idle = (beacon.mode & 0x01) != 0;
            boolean lifted = (beacon.mode & 0x02) != 0;
            boolean touched = (beacon.mode & 0x04) != 0;
            // The comparison must come before the setters below, which overwrite the old flags.
            // For example, mode 0x11 twice in a row sets lastEventTime once, and a later 0x13 sets
            // it again.
            if (isNew || idle != device.isIdle() || lifted != device.isLifted() || touched != device.isTouched()) {
                device.setLastEventTime(now);
            }
            device.setIdle(idle);
            device.setLifted(lifted);
            device.setTouched(touched);
            // With mode 0x11 armed is true; with 0x01 it is false.
            device.setArmed((beacon.mode & 0x10) != 0);
        }
        // Refreshed only for beacons that carry a scid.
        lastSeen.put(beacon.scid, now);
        if (isNew) {
            DeviceRegistry.getInstance().put(device);
        }
    }

    private static void markSilentDevices() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : lastSeen.entrySet()) {
            // Entries older than 10 000 ms are cleared; removing during iteration is allowed on a
            // ConcurrentHashMap.
            if (now - entry.getValue() > 1000 * 10) {
                Device device = DeviceRegistry.getInstance().find(entry.getKey());
                // The device stays in the registry with only its connected flag cleared, and its
                // next beacon puts it back into lastSeen.
                if (device != null) {
                    device.setConnected(false);
                }
                lastSeen.remove(entry.getKey());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A Binder with no methods: binding gives clients no calls into the service.
        return new Binder() {
        };
    }

    @Override
    public void onDestroy() {
        // The loop sees running cleared at the latest after the one-second receive timeout, so
        // join returns. The socket is closed only afterwards, not under a running receive.
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (Exception ex) {
                Timber.e(ex);
            }
            thread = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
                Timber.e(ex);
            }
            socket = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A repeated start while the receiver runs creates no second socket or thread.
        if (socket != null && thread != null)
            return START_STICKY;
        // Set before the thread starts so the loop in run is entered.
        UDPReceiverService.running = true;
        try {
            // Created unbound so SO_REUSEADDR can be set before bind, letting other sockets share
            // port 22333.
            UDPReceiverService.socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            // The one-second timeout keeps run cycling, so running and markSilentDevices are
            // checked about once a second even without traffic.
            socket.setSoTimeout(1000);
            socket.bind(new InetSocketAddress(22333));
        } catch (Exception ex) {
            // The thread still starts after a setup failure; run then logs each failing receive
            // and waits a second between tries.
            Timber.e(ex);
        }
        UDPReceiverService.thread = new Thread(this);
        thread.start();
        return START_STICKY;
    }

    @Override
    public void run() {
        // One buffer is reused for every packet, and receive truncates datagrams longer than 4096
        // bytes. The copy below takes only the received length, so receivePacket never sees bytes
        // left over from an earlier, longer packet.
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // this device's own beacons come back from its own interface addresses
                if (!UDPBroadcastService.recentAddresses.containsKey(packet.getAddress())) {
                    receivePacket(packet.getAddress(), Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            } catch (SocketTimeoutException ex) {
                // no packet within a second
            } catch (Exception ex) {
                // Once onDestroy has cleared running, an exception ends the loop without being
                // logged.
                if (!running) {
                    break;
                }
                Timber.e(ex);
                try {
                    // Pausing after an error keeps a lasting failure from spinning the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignored.
                }
            }
            // Runs after every receive, timeout or error.
            markSilentDevices();
        }
    }
}
