package com.ralvinia.smartcircle.xp.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Plain SNTP client (RFC 4330): one client request to UDP port 123, and the offset of the server's
 * clock from the local clock in ms.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // seconds from 1900-01-01 (start of the NTP time scale) to 1970-01-01
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private long clockOffset;

    /**
     * Asks host for the time. On success the clock offset is updated and true is returned; a
     * timeout, an unknown host or an unusable reply give false and keep the last offset.
     */
    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            buffer[0] = (byte) ((NTP_VERSION << 3) | NTP_MODE_CLIENT);
            long requestTime = System.currentTimeMillis();
            long requestNanos = System.nanoTime();
            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            long responseTime = requestTime + (System.nanoTime() - requestNanos) / 1000000L;

            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xFF;
            if (reply.getLength() < NTP_PACKET_SIZE || leap == 3 || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum == 0 || stratum > 15 || readUnsigned32(buffer, TRANSMIT_TIME_OFFSET) == 0) {
                return false;
            }
            long receiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET);
            // offset = ((T2 - T1) + (T3 - T4)) / 2
            clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Server time minus local time, in ms, from the last successful request.
     */
    public long getClockOffset() {
        return clockOffset;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    // NTP timestamp (32 bit seconds since 1900, 32 bit fraction) to Java time in ms
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // with the top bit clear the seconds belong to the era that starts in 2036
        if ((seconds & 0x80000000L) == 0) {
            seconds += 0x100000000L;
        }
        return (seconds - SECONDS_1900_TO_1970) * 1000L + fraction * 1000L / 0x100000000L;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = (time / 1000L + SECONDS_1900_TO_1970) & 0xFFFFFFFFL;
        long fraction = (time % 1000L) * 0x100000000L / 1000L;
        buffer[offset] = (byte) (seconds >> 24);
        buffer[offset + 1] = (byte) (seconds >> 16);
        buffer[offset + 2] = (byte) (seconds >> 8);
        buffer[offset + 3] = (byte) seconds;
        buffer[offset + 4] = (byte) (fraction >> 24);
        buffer[offset + 5] = (byte) (fraction >> 16);
        buffer[offset + 6] = (byte) (fraction >> 8);
        buffer[offset + 7] = (byte) fraction;
    }
}
