/*
 * Replies to each query by echoing the request's 11-byte header, followed by the ping's 4 bytes or
 * by the info block built once in the constructor.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Stand-in for a game server, which is not rebuilt here: it answers only the UDP query protocol's
 * ping ('p') and info ('i') on 127.0.0.1, with the values it is started with.
 */
public final class GameServer implements Closeable {
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private final DatagramSocket socket;
    private final byte[] info;

    public GameServer(String hostname, int players, int maxPlayers, boolean password,
                      String gamemode, String language) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(password ? 1 : 0);
        writeLittleEndian(out, players, 2);
        writeLittleEndian(out, maxPlayers, 2);
        for (String text : new String[]{hostname, gamemode, language}) {
            byte[] bytes = text.getBytes(CP1251);
            writeLittleEndian(out, bytes.length, 4);
            out.write(bytes);
        }
        info = out.toByteArray();
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "game-server-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                if (request.getLength() < 11 || !new String(buffer, 0, 4, CP1251).equals("SAMP")) continue;
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(buffer, 0, 11);
                if (buffer[10] == 'p' && request.getLength() >= 15) {
                    reply.write(buffer, 11, 4);
                } else if (buffer[10] == 'i') {
                    reply.write(info);
                } else {
                    // Other opcodes, which a real server answers with its rules or player lists,
                    // get no reply here.
                    continue;
                }
                socket.send(new DatagramPacket(reply.toByteArray(), reply.size(), request.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >>> (8 * i));
    }

    @Override
    public void close() {
        socket.close();
    }
}
