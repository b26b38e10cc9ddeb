/*
 * Serves as an HTTP proxy for tests. One daemon thread accepts connections and serves each on a
 * thread of its own. It reads the request head up to the blank line and records it. It then
 * answers 403, or opens a socket to the broker, answers 200 and copies bytes both ways until a
 * side closes. Closing stops the accepting; tunnels that are already open run on until their
 * sockets close.
 */
package de.jensd.mqttfx.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP proxy on loopback that tunnels every CONNECT request, whatever host and port it names,
 * to the given broker port on 127.0.0.1, or refuses each with 403.
 */
class TestProxy implements AutoCloseable {

    final int port;
    /** The request line and headers of each CONNECT, with \r removed. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    TestProxy(int brokerPort, boolean refuse) throws IOException {
        // Bound to loopback only; port 0 picks a free port, and 50 is the backlog.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        start(() -> {
            // Once the server socket is closed, accept throws and start's catch ends this thread.
            while (!server.isClosed()) {
                Socket client = server.accept();
                start(() -> serve(client, brokerPort, refuse));
            }
        });
    }

    private void serve(Socket client, int brokerPort, boolean refuse) throws IOException {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads byte by byte so that no byte after the head is taken from the stream the
            // tunnel copies later; \r is dropped, so the head ends in two \n.
            while (head.length() < 2 || !head.substring(head.length() - 2).equals("\n\n")) {
                int c = in.read();
                // The stream ended before a full head, so nothing is recorded.
                if (c < 0) {
                    return;
                }
                if (c != '\r') {
                    head.append((char) c);
                }
            }
            requests.add(head.toString());
            OutputStream out = client.getOutputStream();
            if (refuse) {
                out.write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // The broker socket is opened before the 200 is sent, so if it fails the client gets
            // no answer and its connection is closed.
            try (Socket broker = new Socket("127.0.0.1", brokerPort)) {
                out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Client-to-broker bytes run on a new thread, and shutdownOutput passes the
                // client's end of stream on to the broker; broker-to-client bytes run on this
                // thread, and both sockets close when that copy ends.
                start(() -> {
                    in.transferTo(broker.getOutputStream());
                    broker.shutdownOutput();
                });
                broker.getInputStream().transferTo(out);
            }
        }
    }

    private interface Pump {

        void run() throws IOException;
    }

    /**
     * Daemon threads never keep the JVM alive; an IOException just ends the pump.
     */
    private static void start(Pump pump) {
        Thread thread = new Thread(() -> {
            try {
                pump.run();
            } catch (IOException closed) {
                // the other side went away
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
