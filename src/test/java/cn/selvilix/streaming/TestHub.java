/*
 * Serves one connection on a daemon thread at a free loopback port, using frames made of a type
 * byte, a 4-byte length, an 8-byte pts and the payload. Given lateMs below 0, it reads the first
 * message and closes both sockets. Otherwise it sends video info, starts a reader thread that
 * records each message and answers quality changes, and sends a small video frame every 50 ms.
 * received is shared with the test thread, which reads it while the hub threads add to it.
 */
package cn.selvilix.streaming;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A hub for what the stand-in never does, speaking the same framing: it drops the line of its
 * one session and then refuses more, or streams video stamped lateMs in the past and answers
 * quality changes.
 */
class TestHub implements AutoCloseable {
    final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Port 0 picks a free port; field initializers run first, so the socket is bound before the
     * constructor starts the thread.
     */
    final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());

    /** @param lateMs how late its video is; below 0 it drops the line after the connect request */
    TestHub(long lateMs) throws IOException {
        Thread thread = new Thread(() -> serve(lateMs), "test-hub");
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void serve(long lateMs) {
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            received.add(read(in));
            if (lateMs < 0) {
                server.close();
                return;
            }
            send(out, 1, 0, "{\"id\":101,\"data\":{\"width\":720,\"height\":1280,\"quality\":2}}".getBytes(StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    // read never returns null, so the loop ends only when read throws, such as at
                    // end of stream.
                    for (String json; (json = read(in)) != null; ) {
                        received.add(json);
                        if (json.contains("\"id\":3")) {
                            // The greedy .* takes the digits after the last "quality": key, e.g.
                            // "1" from {"id":3,"data":{"quality":1}}.
                            String quality = json.replaceAll(".*\"quality\":(\\d+).*", "$1");
                            send(out, 1, 0, ("{\"id\":101,\"data\":{\"width\":720,\"height\":1280,\"quality\":" + quality + "}}")
                                    .getBytes(StandardCharsets.UTF_8));
                        }
                    }
                } catch (IOException e) {
                    // the line is closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            while (!socket.isClosed()) {
                // pts is in microseconds: with lateMs 1000 it is (now − 1000 ms) × 1000. The
                // payload starts with the start code 0 0 0 1 and NAL header 0x65, an H.264 IDR
                // slice.
                send(out, 3, (System.currentTimeMillis() - lateMs) * 1000, new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3});
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    private static String read(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        byte[] payload = new byte[in.readInt()];
        in.readLong();
        in.readFully(payload);
        return type + ":" + new String(payload, StandardCharsets.UTF_8);
    }

    private static void send(DataOutputStream out, int type, long pts, byte[] payload) throws IOException {
        // The serve loop and the reader thread both write, so a lock on out keeps each frame
        // whole.
        synchronized (out) {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.writeLong(pts);
            out.write(payload);
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the listening socket does not close a connection already accepted.
        server.close();
    }
}
