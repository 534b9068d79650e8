package com.ralvinia.smartcircle.remoteds.services;

import static com.ralvinia.smartcircle.remoteds.services.CampaignFixtures.IN_SCHEDULE;
import static com.ralvinia.smartcircle.remoteds.services.CampaignFixtures.MEDIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.campaign.ReportEnabled;
import app.discovery.ConfigSettings;
import com.ralvinia.smartcircle.remoteds.TestDevice;
import com.ralvinia.smartcircle.remoteds.TheApp;

/**
 * The USB 8-port lift-sensor controller behind an FTDI serial adapter: Robolectric's UsbManager holds
 * the adapters, and the connection's bulk reads on the IN endpoint return the packets a test sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RDSStateMachineServiceUsbTest.ControllerConnection.class)
public class RDSStateMachineServiceUsbTest {

    /** The stand-in's hubs configuration (targets.json, position 300). */
    static final String HUBS = "[{serialnumber:'CTL0001', enabled:true, ports:["
            + "{enabled:true, scid:'0A1B2C3D4E01', manufacturer:'Acme', model:'Phone X'},"
            + "{enabled:true, scid:'0A1B2C3D4E02', manufacturer:'Acme', model:'Phone Y'},"
            + "{enabled:false}, {enabled:false}, {enabled:false}, {enabled:false}, {enabled:false}, {enabled:false}]}]";

    /** The adapter's side: what the controller sends, two FTDI status bytes in front of each packet. */
    @Implements(UsbDeviceConnection.class)
    public static class ControllerConnection extends ShadowUsbDeviceConnection {
        static final BlockingQueue<String> packets = new LinkedBlockingQueue<>();
        static final AtomicInteger reads = new AtomicInteger();
        static final Set<String> readFrom = new CopyOnWriteArraySet<>();
        static final AtomicInteger closed = new AtomicInteger();
        /** A packet that stands for the adapter pulled out: the read fails. */
        static final String UNPLUGGED = "unplugged";

        @RealObject
        UsbDeviceConnection connection;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return length;
            }
            readFrom.add(ReflectionHelpers.<UsbDevice>getField(connection, "mDevice").getSerialNumber());
            reads.incrementAndGet();
            try {
                String packet = packets.poll(timeout, TimeUnit.MILLISECONDS);
                if (packet == null || packet.equals(UNPLUGGED)) {
                    return -1;
                }
                byte[] data = ("\u0001\u0060" + packet).getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(data, 0, buffer, 0, data.length);
                return data.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        @Implementation
        protected void close() {
            closed.incrementAndGet();
        }
    }

    private Service service;

    @Before
    public void plugInAdapters() {
        ControllerConnection.packets.clear();
        ControllerConnection.reads.set(0);
        ControllerConnection.readFrom.clear();
        ControllerConnection.closed.set(0);
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(adapter(0x10c4, 0xea60, "OTHER01"), true);
        shadowOf(usb).addOrUpdateUsbDevice(adapter(0x0403, 0x6001, "ctl0001"), true);
    }

    @After
    public void stop() {
        if (service != null) service.onDestroy();
    }

    private static UsbDevice adapter(int vendor, int product, String serial) {
        UsbInterface serialPort = new UsbInterface(0, 0, "", 255, 255, 255);
        serialPort.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 45);
        configuration.setInterfaces(new Parcelable[] {serialPort});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + serial, vendor, product, 0, 0, 0, "Acme", "USB8", "1.0",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** Starts the state machine with the hubs configuration and waits until it reads the controller. */
    private void start(int targetsVersion) {
        TestDevice.assign("Store U", "LK-U", 9, 9003);
        ConfigSettings.getInstance().setUsbHubsData(HUBS);
        ConfigSettings.getInstance().importTargetsConfig(targetsVersion, "[]");
        service = Robolectric.buildService(RDSStateMachineService.class).create().startCommand(0, 1).get();
        for (long end = System.currentTimeMillis() + 20000; ControllerConnection.reads.get() == 0 && System.currentTimeMillis() < end; ) {
            CampaignFixtures.sleep(50);
        }
        assertEquals(Set.of("ctl0001"), ControllerConnection.readFrom);
    }

    /** One packet from the controller; returns once the reader has dealt with it. */
    private static void send(String packet) {
        int before = ControllerConnection.reads.get();
        ControllerConnection.packets.add(packet);
        for (long end = System.currentTimeMillis() + 10000; ControllerConnection.reads.get() <= before && System.currentTimeMillis() < end; ) {
            CampaignFixtures.sleep(20);
        }
    }

    private static List<String> relayLog() {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("relay")) {
            log.add(item.msg);
        }
        return log;
    }

    @Test
    public void liftedPortPlaysItsTargetCampaign() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CampaignFixtures.storeCampaigns(app, "[{Player:{CampaignID:1001, Active:true, DefaultCampaign:true,"
                + " LastEdit:'2024-01-01 00:00:00', IdleAction:'video', IdleURL:'" + MEDIA + "idle.mp4'},"
                + " Targets:[{CampaignID:1001, Active:true, DeviceBrand:'Acme', DeviceModel:'Phone X', LastEdit:'2024-01-01 00:00:00', "
                + IN_SCHEDULE + ", IdleAction:'video', IdleURL:'" + MEDIA + "idle.mp4', LiftAction:'url', LiftURL:'" + MEDIA + "page.html'}]}]");
        CampaignFixtures.markDownloaded(app, "1001");
        CampaignFixtures.Player player = new CampaignFixtures.Player();
        Runnable wait = () -> CampaignFixtures.sleep(200);
        start(3);
        TheApp.getNotifier().dispatch(ReportEnabled.getInstance().setEnabled(true));
        player.await(wait, "id=1001", "trigger=idle");
        assertEquals(List.of("0A1B2C3D4E01: 1,0,0,0,0", "0A1B2C3D4E02: 1,0,0,0,0"), relayLog());

        // port 1 (bit 0 clear) lifted, port 2 down
        send("I00FE\r\n");
        player.await(wait, "id=1001", "trigger=lifted", "action=url", "liftedPorts=Phone X");
        assertEquals("0A1B2C3D4E01: 0,1,0,0,0", relayLog().get(2));

        send("I00FF\r\n");
        player.await(wait, "id=1001", "trigger=idle");
        assertEquals("0A1B2C3D4E01: 1,0,0,0,0", relayLog().get(3));
    }

    @Test
    public void framesBecomeLiftedPorts() {
        start(4);
        // every bit clear: the two enabled ports are lifted, the disabled ones do not count
        send("I0000\r\n");
        assertEquals(0x03, RDSStateMachineService.portsActive);
        assertEquals(0x01, RDSStateMachineService.portsLatest);
        // a frame with a wrong ending is dropped
        send("I00FF\n\r");
        assertEquals(0x03, RDSStateMachineService.portsActive);
        // of two reports in one packet only the last counts: port 2 was not put down and lifted again
        send("I00FE\r\nI00FC\r\n");
        assertEquals(0x03, RDSStateMachineService.portsActive);
        assertEquals(0x01, RDSStateMachineService.portsLatest);
        // a report split over two packets, after other text
        send("zzI00");
        assertEquals(0x03, RDSStateMachineService.portsActive);
        send("FD\r\n");
        assertEquals(0x02, RDSStateMachineService.portsActive);
        assertEquals(0x02, RDSStateMachineService.portsLatest);
        assertTrue(relayLog().contains("0A1B2C3D4E01: 1,0,0,0,0"));
        assertEquals("0A1B2C3D4E01: 1,0,0,0,0", relayLog().get(relayLog().size() - 1));

        // the adapter pulled out while port 2 is lifted: its connection is closed and no port stays lifted
        send(ControllerConnection.UNPLUGGED);
        for (long end = System.currentTimeMillis() + 10000; ControllerConnection.closed.get() == 0 && System.currentTimeMillis() < end; ) {
            CampaignFixtures.sleep(20);
        }
        assertEquals(1, ControllerConnection.closed.get());
        assertEquals(0, RDSStateMachineService.portsActive);
        assertEquals(0, RDSStateMachineService.portsLatest);
    }
}
