package com.ralvinia.smartcircle.remoteds.services;

import static org.junit.Assert.assertEquals;

import android.app.Service;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tlv.TlvClient;
import tlv.TlvCodec;

/**
 * L1 with its server stopped, as the system stops a service: a client that had an answer before
 * tells that nothing answered now.
 */
@RunWith(RobolectricTestRunner.class)
public class TCPCommandServiceTest {

    @Test
    public void aClientOfAStoppedServerGetsNoAnswer() throws Exception {
        Service server = Robolectric.buildService(TCPCommandService.class).create().startCommand(0, 1).get();
        byte[] status = TlvCodec.encode(8224, new byte[0], null);
        TlvClient client = new TlvClient();
        client.send(InetAddress.getLoopbackAddress(), status);
        assertEquals(8225, client.getTag());

        server.onDestroy();
        client.send(InetAddress.getLoopbackAddress(), status);
        assertEquals(0, client.getTag());
    }
}
