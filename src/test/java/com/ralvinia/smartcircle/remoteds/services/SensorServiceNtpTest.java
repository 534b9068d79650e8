package com.ralvinia.smartcircle.remoteds.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.discovery.ConfigSettings;

import com.ralvinia.smartcircle.remoteds.TheApp;
import com.ralvinia.smartcircle.xp.util.SntpClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SensorService's NTP query, as its reporter thread runs it once a pass, against the backend
 * stand-in's SNTP responder.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceNtpTest {

    /** Records each server asked; the servers in down give no answer. */
    static final class RecordingClient extends SntpClient {
        final List<String> asked = new CopyOnWriteArrayList<>();
        final Set<String> down = ConcurrentHashMap.newKeySet();

        @Override
        public boolean requestTime(String host, int timeoutMs) {
            asked.add(host);
            return !down.contains(host) && super.requestTime(host, timeoutMs);
        }
    }

    @Test
    public void queryFallsThroughTheServerListAndKeepsTheOffset() throws Exception {
        RecordingClient client = new RecordingClient();
        setStatic("sntpClient", client);
        // every draw is 1, and the 5-64 s pause before each attempt is cut short
        setStatic("random", new Random() {
            @Override
            public int nextInt() {
                Thread.currentThread().interrupt();
                return 1;
            }
        });
        client.down.addAll(List.of("0.us.pool.ntp.org", "1.us.pool.ntp.org", "0.ca.pool.ntp.org"));
        TheApp.timeOffset = 3_600_000L;
        ConfigSettings.setTimeOffset(3_600_000L);

        passUntil(() -> ConfigSettings.getTimeOffset() != 3_600_000L);
        List<String> expected = new ArrayList<>();
        expected.addAll(Collections.nCopies(10, "0.us.pool.ntp.org"));
        expected.addAll(Collections.nCopies(10, "1.us.pool.ntp.org"));
        expected.addAll(Collections.nCopies(10, "0.ca.pool.ntp.org"));
        expected.addAll(Collections.nCopies(3, "0.de.pool.ntp.org"));
        assertEquals(expected, client.asked);
        // the stand-in answers with this machine's clock: the player's and the settings' offset is ~0
        assertTrue("offset " + TheApp.timeOffset, Math.abs(TheApp.timeOffset) < 1000L);
        assertEquals(TheApp.timeOffset, ConfigSettings.getTimeOffset());

        // after an answer from outside the first three, the primary is asked again 181 passes later
        Thread.sleep(200);
        client.down.clear();
        TheApp.timeOffset = 3_600_000L;
        ConfigSettings.setTimeOffset(3_600_000L);
        for (int i = 0; i < 181; i++) SensorService.refreshNtpTime();
        Thread.sleep(200);
        assertEquals(33, client.asked.size());
        passUntil(() -> ConfigSettings.getTimeOffset() != 3_600_000L);
        assertEquals(Collections.nCopies(3, "0.us.pool.ntp.org"), client.asked.subList(33, 36));

        // after an answer from the primary, the next query waits 1801 passes
        Thread.sleep(200);
        for (int i = 0; i < 100; i++) SensorService.refreshNtpTime();
        Thread.sleep(200);
        assertEquals(36, client.asked.size());
    }

    /** Reporter passes (one refreshNtpTime each) until the condition holds. */
    private static void passUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("no NTP result within 20 s");
            SensorService.refreshNtpTime();
            Thread.sleep(5);
        }
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = SensorService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
