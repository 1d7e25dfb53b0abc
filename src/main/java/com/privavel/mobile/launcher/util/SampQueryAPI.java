package com.privavel.mobile.launcher.util;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Random;

/**
 * The game server's UDP query protocol. A request is "SAMP", the server's four IPv4 bytes, its
 * port (little-endian) and an opcode; the answer repeats those 11 bytes before its own data. No
 * exception leaves these calls: a failure reads as offline or as no info.
 */
public class SampQueryAPI {
    private static final String TAG = "SampQueryAPI";
    private static final int TIMEOUT_MS = 2000;
    private static final Charset CP1251 = Charset.forName("windows-1251");

    /** Closed by the caller once it is done with the query. */
    public DatagramSocket socket;
    private InetAddress server;
    private final int port;

    public SampQueryAPI(String address, int port) {
        this.port = port;
        try {
            server = InetAddress.getByName(address);
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT_MS);
        } catch (Exception e) {
            Log.w(TAG, "query setup failed for " + address + ":" + port + ": " + e);
        }
    }

    /** Opcode 'p' with four random bytes: online when the same four come back in time. */
    public boolean isOnline() {
        byte[] payload = new byte[4];
        new Random().nextBytes(payload);
        byte[] reply = request('p', payload);
        return reply != null && reply.length >= 15
                && Arrays.equals(Arrays.copyOfRange(reply, 11, 15), payload);
    }

    /**
     * Opcode 'i': {password, players, maxPlayers, hostname, gamemode, language} as strings, or
     * null when the server gives no readable answer.
     */
    public String[] queryInfo() {
        byte[] reply = request('i', new byte[0]);
        if (reply == null) return null;
        try {
            int[] pos = {11};
            String password = String.valueOf(reply[pos[0]++]);
            String players = String.valueOf(readLittleEndian(reply, pos, 2));
            String maxPlayers = String.valueOf(readLittleEndian(reply, pos, 2));
            String[] texts = new String[3];
            for (int i = 0; i < texts.length; i++) {
                int length = readLittleEndian(reply, pos, 4);
                if (length < 0 || pos[0] + length > reply.length) return null;
                texts[i] = new String(reply, pos[0], length, CP1251);
                pos[0] += length;
            }
            return new String[]{password, players, maxPlayers, texts[0], texts[1], texts[2]};
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static int readLittleEndian(byte[] data, int[] pos, int bytes) {
        int value = 0;
        for (int i = 0; i < bytes; i++) value |= (data[pos[0]++] & 0xFF) << (8 * i);
        return value;
    }

    /** Sends one request and returns the answer for the same opcode, or null. */
    private byte[] request(char opcode, byte[] payload) {
        if (socket == null || server == null || server.getAddress().length != 4) return null;
        try {
            byte[] packet = new byte[11 + payload.length];
            packet[0] = 'S';
            packet[1] = 'A';
            packet[2] = 'M';
            packet[3] = 'P';
            System.arraycopy(server.getAddress(), 0, packet, 4, 4);
            packet[8] = (byte) port;
            packet[9] = (byte) (port >>> 8);
            packet[10] = (byte) opcode;
            System.arraycopy(payload, 0, packet, 11, payload.length);
            socket.send(new DatagramPacket(packet, packet.length, server, port));
            byte[] buffer = new byte[2048];
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            socket.receive(answer);
            if (answer.getLength() < 11 || buffer[10] != opcode) return null;
            return Arrays.copyOf(buffer, answer.getLength());
        } catch (Exception e) {
            Log.d(TAG, "no answer from " + server + ":" + port + " to '" + opcode + "': " + e);
            return null;
        }
    }
}
