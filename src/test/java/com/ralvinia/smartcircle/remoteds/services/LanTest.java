/*
 * Robolectric tests that talk to the running app over loopback. They send TCP TLV commands to port
 * 22333 and check the reply tags, catch UDP beacons and wake packets on sockets bound to 22333,
 * and send fake peer beacons that DeviceRegistry should pick up. Every packet the tests build is
 * encoded with TlvCodec, and the packets received are parsed with it. startApp must run first,
 * because the services and their static state can persist from an earlier test of this class.
 */
package com.ralvinia.smartcircle.remoteds.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.campaign.ReportDisplaysAround;
import app.campaign.ReportManagersAround;
import app.discovery.ConfigDiscovery;
import app.discovery.ConfigSettings;

import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.remoteds.data.CampaignPreferences;

import devices.Device;
import devices.DeviceRegistry;

import events.Subscriber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import registry.CampaignRegistry;
import storage.Prefs;
import tlv.TlvClient;
import tlv.TlvCodec;

/**
 * The LAN side as RDSStateMachineService starts it: TCP commands on 22333 (L1), the beacon and wake
 * packets (L2), and peers' beacons into the device registry, with the discovery counts (L3).
 */
@RunWith(RobolectricTestRunner.class)
public class LanTest {

    // peers; hex scids, as the sync's targets name devices
    private static final String DISPLAY = "0D15B1A70001";
    /**
     * Both ids are 12 characters, the size of the id field in the device-list reply.
     */
    private static final String MANAGER = "0AA11A6E0002";
    /**
     * A second loopback address, so the wake packet sent to this display can be caught there.
     */
    private static final byte[] DISPLAY_ADDRESS = {127, 0, 0, 2};

    private final TestDevice device = new TestDevice();

    private void startApp() throws Exception {
        device.app.startForegroundService(new Intent(device.app, RDSStateMachineService.class));
        // the services keep running from an earlier test of this class (static state): wait for the port
        waitFor(() -> {
            device.run(100);
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 22333)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails the test after 15 s.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /**
     * Sends one TLV command and returns the client holding the reply. A reply tag of 0 is what the
     * gate case expects when a command is not obeyed.
     */
    private static TlvClient send(int tag, byte[] value) {
        TlvClient client = new TlvClient();
        client.send(InetAddress.getLoopbackAddress(), TlvCodec.encode(tag, value, null));
        return client;
    }

    private static byte[] utf8(String s) throws Exception {
        return s.getBytes("UTF-8");
    }

    /** A peer's beacon as UDPBroadcastService writes it (the records the receiver reads). */
    private static void beacon(String scid, int type, byte[] address, String locationKey, int mode) throws Exception {
        // Records are written in this order and wrapped in one outer 4097 TLV, then sent in a
        // single datagram. Without an address record the registry takes the sender's loopback
        // address, as the MANAGER checks show.
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        records.write(TlvCodec.encode(8194, new byte[]{(byte) type}, null));
        if (address != null) records.write(TlvCodec.encode(8195, address, null));
        records.write(TlvCodec.encode(8205, utf8(scid), null));
        records.write(TlvCodec.encode(8206, utf8("Phone X"), null));
        records.write(TlvCodec.encode(8209, utf8("Acme"), null));
        records.write(TlvCodec.encode(8265, utf8(locationKey), null));
        records.write(TlvCodec.encode(8278, utf8("2.1"), null));
        records.write(TlvCodec.encode(8279, utf8("41"), null));
        records.write(TlvCodec.encode(8223, new byte[]{(byte) mode}, null));
        byte[] packet = TlvCodec.encode(4097, records.toByteArray(), null);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 22333));
        }
    }

    /**
     * Address reuse lets the test bind 22333 on one address alongside the app's own socket on that
     * port. The 15 s timeout makes receive fail instead of hanging.
     */
    private static DatagramSocket listen(String host) throws Exception {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setSoTimeout(15000);
        socket.bind(new InetSocketAddress(InetAddress.getByName(host), 22333));
        return socket;
    }

    /** L1: each command changes the state the code says and is acknowledged. */
    @Test
    public void commandsChangeStateAndAnswer() throws Exception {
        startApp();
        ConfigSettings settings = ConfigSettings.getInstance();
        // Each command tag here is answered by its tag plus one. Numbers go as four big-endian
        // bytes, so {0,0,0,42} becomes 42 and {0,0,1,2} becomes 1*256+2 = 258.
        assertEquals(8258, send(8257, utf8("Shop 1")).getTag());
        assertEquals(8264, send(8263, utf8("LK-1")).getTag());
        assertEquals(8319, send(8318, new byte[]{0, 0, 0, 42}).getTag());
        assertEquals(8342, send(8341, new byte[]{0, 0, 1, 2}).getTag());
        assertEquals(8237, send(8236, utf8("A-9")).getTag());
        assertEquals("Shop 1", settings.getLocationName());
        assertEquals("LK-1", settings.getLocationKey());
        assertEquals(42, settings.getLocationId());
        assertEquals(258, settings.getRemoteDsId());
        assertEquals("A-9", Prefs.getString("!ASSIGNMENT_ID", device.app, ""));

        // arming needs a ready config (above) and a stored campaign
        ConcurrentHashMap<String, CampaignPreferences> campaigns = new ConcurrentHashMap<>();
        campaigns.put("c1", CampaignPreferences.fromJson("c1", false, new JSONObject()));
        CampaignRegistry.getInstance().storeCampaigns(campaigns, device.app);
        // Both switches are set with byte 1 and answered by 8216 and 8218. The status query 8224
        // then returns the text checked below.
        assertEquals(8216, send(8215, new byte[]{1}).getTag());
        assertEquals(8218, send(8217, new byte[]{1}).getTag());
        TlvClient status = send(8224, new byte[0]);
        assertEquals(8225, status.getTag());
        assertEquals("{isArmed:true, soundOn:true}", new String(status.getValue(), "UTF-8"));

        // 8266 resets the location fields to "" and -1, removes the stored campaigns and turns
        // arming off.
        assertEquals(8267, send(8266, new byte[0]).getTag());
        assertEquals("", settings.getLocationName());
        assertEquals("", settings.getLocationKey());
        assertEquals(-1, settings.getLocationId());
        assertEquals(-1, settings.getRemoteDsId());
        assertEquals(null, CampaignRegistry.getInstance().getCampaigns(device.app));
        assertEquals("{isArmed:false, soundOn:true}", new String(send(8224, new byte[0]).getValue(), "UTF-8"));
    }

    /** L2: with a peer known the beacon goes out every second, and a wake packet to each target heard. */
    @Test
    public void beaconAndWakeGoOutEverySecond() throws Exception {
        startApp();
        // Naming DISPLAY as a target is what makes a wake packet go to the address in its beacon.
        CampaignRegistry.getInstance().setTargets(new LinkedList<>(Arrays.asList(DISPLAY)), device.app);
        try (DatagramSocket beacons = listen("198.51.100.255"); DatagramSocket wake = listen("127.0.0.2")) {
            beacon(DISPLAY, 8, DISPLAY_ADDRESS, "LK-P", 0x01);
            byte[] buffer = new byte[4096];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            beacons.receive(packet);
            long first = System.currentTimeMillis();
            // receive shrinks the packet length to the datagram's size, so the length is reset
            // before the buffer is reused.
            packet.setLength(buffer.length);
            beacons.receive(packet);
            // The second beacon arrives within 2 s of the first, which fits a once-a-second send.
            assertTrue(System.currentTimeMillis() - first < 2000);
            assertEquals("/198.51.100.2", packet.getAddress().toString());

            final byte[][] inner = new byte[1][];
            TlvCodec.parseTlvs(null, buffer, packet.getLength(), 0, (peer, tag, length, value) -> {
                assertEquals(4097, tag);
                inner[0] = value;
            });
            final List<Integer> tags = new ArrayList<>();
            final Map<Integer, byte[]> values = new HashMap<>();
            TlvCodec.parseTlvs(null, inner[0], inner[0].length, 1, (peer, tag, length, value) -> {
                tags.add(tag);
                values.put(tag, value);
            });
            // Exact record tags in the order the beacon writes them; adding, removing or
            // reordering a record fails this check.
            assertEquals(Arrays.asList(8193, 8194, 8195, 8204, 8208, 8205, 8206, 8207, 8209, 8212, 8213, 8214,
                    8265, 8278, 8279, 8301, 8302, 8303, 8313, 8223, 8200, 8196, 8197, 8198, 8199, 8201, 8202, 8268), tags);
            assertArrayEquals(new byte[]{8}, values.get(8194));
            assertArrayEquals(new byte[]{(byte) 198, 51, 100, 2}, values.get(8195));
            assertArrayEquals(utf8(ConfigSettings.getInstance().getScid()), values.get(8205));
            assertArrayEquals(new byte[]{0, 0, 0, 2}, values.get(8301));
            assertArrayEquals(new byte[]{1}, values.get(8302));

            packet.setLength(buffer.length);
            wake.receive(packet);
            // The wake packet is exactly three bytes, received on the target's address.
            assertArrayEquals(new byte[]{0x10, 0x02, 0x00}, Arrays.copyOf(buffer, packet.getLength()));
        }
    }

    /**
     * L3: peers' beacons become registry devices, which the device-list query lists (and the TCP gate
     * reads: a peer of this location with an older config is not obeyed); ConfigDiscovery counts them
     * for the hub.
     */
    @Test
    public void peerBeaconsFillTheRegistry() throws Exception {
        startApp();
        final AtomicInteger displays = new AtomicInteger(-1);
        final AtomicInteger managers = new AtomicInteger(-1);
        TheApp.getNotifier().addSubscriber((Subscriber) (source, payload) -> {
            if (payload instanceof ReportDisplaysAround) displays.set(((ReportDisplaysAround) payload).getCount());
            if (payload instanceof ReportManagersAround) managers.set(((ReportManagersAround) payload).getCount());
        });
        beacon(DISPLAY, 8, DISPLAY_ADDRESS, "LK-P", 0x11);
        beacon(MANAGER, 1, null, "", 0x01);
        // Beacons are handled asynchronously, so the test waits until both peers are in the
        // registry.
        waitFor(() -> DeviceRegistry.getInstance().find(DISPLAY) != null && DeviceRegistry.getInstance().find(MANAGER) != null);
        Device display = DeviceRegistry.getInstance().find(DISPLAY);
        assertEquals(8, display.getDeviceType());
        assertEquals(InetAddress.getByAddress(DISPLAY_ADDRESS), display.getAddress());
        assertEquals("Phone X|Acme|LK-P|2.1|41", display.getModel() + "|" + display.getBrand() + "|"
                + display.getLocationKey() + "|" + display.getAppVersion() + "|" + display.getAppBuild());
        assertTrue(display.isIdle() && display.isArmed() && display.isConnected() && display.getLastEventTime() > 0);
        // The manager's beacon had no address record, so its address is the loopback it was sent
        // from.
        assertEquals(InetAddress.getLoopbackAddress(), DeviceRegistry.getInstance().find(MANAGER).getAddress());

        TlvClient list = send(8367, new byte[0]);
        assertEquals(8368, list.getTag());
        Map<String, Integer> flags = new HashMap<>();
        // The device-list reply is fixed 13-byte records: 12 bytes of UTF-8 id, then one flag
        // byte. Two devices give a length of 26.
        for (int i = 0; i < list.getLength(); i += 13) {
            flags.put(new String(list.getValue(), i, 12, "UTF-8"), (int) list.getValue()[i + 12]);
        }
        assertEquals(Integer.valueOf(0x09), flags.get(DISPLAY));
        assertEquals(Integer.valueOf(0x08), flags.get(MANAGER));

        // the gate: this device's config is newer than that of the display of its location at 127.0.0.1
        assertEquals(8264, send(8263, utf8("LK-P")).getTag());
        ConfigSettings.getInstance().setConfigVer(5);
        try {
            beacon(DISPLAY, 8, null, "LK-P", 0x11);
            waitFor(() -> InetAddress.getLoopbackAddress().equals(DeviceRegistry.getInstance().find(DISPLAY).getAddress()));
            assertEquals(0, send(8257, utf8("Elsewhere")).getTag());
            assertNotEquals("Elsewhere", ConfigSettings.getInstance().getLocationName());
        } finally {
            ConfigSettings.getInstance().setConfigVer(0);
        }

        // as MainActivity does outside standalone mode: one display and one manager around
        beacon(MANAGER, 1, null, "", 0x01);
        // Getting the ConfigDiscovery instance starts the counting. With one display and one
        // manager heard, the auto-start delay becomes 30, the value ConfigTest expects for
        // MANAGED_MAN.
        ConfigDiscovery.getInstance();
        waitFor(() -> displays.get() == 1 && managers.get() == 1);
        assertEquals(30, ConfigSettings.getInstance().getAutoStartDelay());
    }
}
