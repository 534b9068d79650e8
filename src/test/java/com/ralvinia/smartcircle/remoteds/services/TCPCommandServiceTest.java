package com.ralvinia.smartcircle.remoteds.services;

import static org.junit.Assert.assertEquals;

import android.app.Service;

import app.campaign.ReportTitle;

import com.ralvinia.smartcircle.remoteds.TheApp;

import events.Event;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tlv.TlvClient;
import tlv.TlvCodec;

/**
 * L1's server stopped and started again, as the system does with a service: a stopped server lets its
 * clients go and answers nothing, which the client tells; the new one hands each command to the hub once.
 */
@RunWith(RobolectricTestRunner.class)
public class TCPCommandServiceTest {

    @Test
    public void aStoppedServerLetsItsClientsGoAndARestartedOneAnswersOnce() throws Exception {
        final AtomicInteger titles = new AtomicInteger();
        TheApp.getNotifier().onStateEvent((Event) (source, payload) -> {
            if (payload instanceof ReportTitle) titles.incrementAndGet();
        });
        Service server = Robolectric.buildService(TCPCommandService.class).create().startCommand(0, 1).get();
        byte[] status = TlvCodec.encode(8224, new byte[0], null);
        TlvClient client = new TlvClient();
        try (Socket open = new Socket(InetAddress.getLoopbackAddress(), 22333)) {
            open.setSoTimeout(5000);
            client.exchange(open.getInputStream(), open.getOutputStream(), status);
            assertEquals(8225, client.getTag());
            server.onDestroy();
            int read;
            try {
                read = open.getInputStream().read();
            } catch (SocketTimeoutException e) {
                read = 0;
            } catch (IOException e) {
                read = -1;
            }
            assertEquals(-1, read);
        }
        client.send(InetAddress.getLoopbackAddress(), status);
        assertEquals(0, client.getTag());

        server = Robolectric.buildService(TCPCommandService.class).create().startCommand(0, 1).get();
        client.send(InetAddress.getLoopbackAddress(), TlvCodec.encode(8236, "A-7".getBytes("UTF-8"), null));
        assertEquals(8237, client.getTag());
        assertEquals(1, titles.get());
        server.onDestroy();
    }
}
