/*
 * Asks one NTP server for the time over UDP on the calling thread and corrects the local clock by
 * the reply. requestTime stamps a 48-byte client packet with writeTimeStamp, sends it and receives
 * the reply into the same buffer. readTimeStamp, built on read32, decodes the server's times, and
 * the clock offset is averaged over the round trip.
 */
package com.telvovia.api.service.client;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330): one request to the host's NTP port, answered on the calling
 * thread. Exactly one of the callback's methods is called, whatever happens.
 */
public class SNTPClient {

    private static final String TAG = "SNTPClient";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_VERSION = 3;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // Seconds from 1900 (NTP epoch) to 1970 (Java epoch)
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    public interface NtpCallback {
        void onSuccess(long ntpMillis);

        void onFailure();
    }

    /**
     * Asks the host for the time, waiting at most timeoutMs for the answer. On success the
     * callback gets the current time (ms since 1970) corrected by the server's clock.
     */
    public void requestTime(String host, int timeoutMs, NtpCallback callback) {
        long ntpTime;
        // Try-with-resources closes the socket on every path, including the failures handled
        // below.
        try (DatagramSocket socket = new DatagramSocket()) {
            // If no reply arrives within timeoutMs, receive throws and the catch reports a
            // failure.
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            // Connected, so a host without an NTP server fails at once (port unreachable) rather
            // than after the timeout.
            socket.connect(address, NTP_PORT);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // First byte: leap indicator 0, version 3 in bits 3-5 and mode 3 in bits 0-2, so 3 |
            // 24 = 27 (0x1B).
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // The monotonic ticks time the wait, so a wall-clock change cannot distort
            // responseTime. For example, requestTime 1000 with ticks 500 and then 620 gives 1120.
            long responseTime = requestTime + (responseTicks - requestTicks);

            int mode = buffer[0] & 0x7;
            if (response.getLength() < NTP_PACKET_SIZE || mode != NTP_MODE_SERVER) {
                throw new IllegalStateException("Not an NTP server reply (mode " + mode + ")");
            }
            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            if (transmitTime == 0) {
                throw new IllegalStateException("NTP reply without a transmit time");
            }

            // offset = ((receive - originate) + (transmit - responseTime)) / 2
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            // For example, originate 1000, receive 1600, transmit 1610 and responseTime 1120 give
            // (600 + 490) / 2 = 545, so 545 ms is added to a fresh local reading.
            ntpTime = System.currentTimeMillis() + clockOffset;
        } catch (Exception e) {
            Log.w(TAG, "requestTime: " + host + " failed: " + e);
            callback.onFailure();
            return;
        }
        // Called outside the try, so an exception thrown by onSuccess propagates instead of also
        // triggering onFailure.
        callback.onSuccess(ntpTime);
    }

    private static long read32(byte[] buffer, int offset) {
        // Big-endian unsigned read. Only the top byte needs widening to long, because a shift by
        // 24 in int could set the sign bit.
        return ((long) (buffer[offset] & 0xFF) << 24)
                | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8)
                | (buffer[offset + 3] & 0xFF);
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // The fraction is in units of 2^-32 s, so 0x80000000 gives 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * Inverse of readTimeStamp: 1500 ms gives seconds 1 plus the 1900 offset and fraction
     * 0x80000000, each written big-endian.
     */
    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;

        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);

        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset] = (byte) (fraction);
    }
}
