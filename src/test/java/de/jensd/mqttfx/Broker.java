/*
 * Runs a mosquitto process for one test. It writes a config for an anonymous listener on a free
 * loopback port, plus any lines the caller adds, into a fresh temporary directory, and blocks
 * until that port accepts TCP connections. The process's output goes to mosquitto.log in the same
 * directory, and that log is quoted when startup times out. Closing stops the process and waits
 * for it to exit.
 */
package de.jensd.mqttfx;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A mosquitto broker of the test's own on a free loopback port.
 */
public class Broker implements AutoCloseable {

    public final int port;
    public final Path dir;
    private final Process process;

    private Broker(int port, Path dir, Process process) {
        this.port = port;
        this.dir = dir;
        this.process = process;
    }

    /**
     * @param extraConfig further lines of mosquitto.conf, e.g. a TLS listener
     */
    public static Broker start(String... extraConfig) throws Exception {
        int port = freePort();
        Path dir = Files.createTempDirectory("broker");
        // sys_interval 1 makes mosquitto publish its $SYS status topics every second.
        StringBuilder conf = new StringBuilder()
                .append("per_listener_settings false\n")
                .append("allow_anonymous true\n")
                .append("sys_interval 1\n")
                .append("listener ").append(port).append(" 127.0.0.1\n");
        for (String line : extraConfig) {
            conf.append(line).append('\n');
        }
        Path confFile = dir.resolve("mosquitto.conf");
        Files.writeString(confFile, conf);
        Process process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", confFile.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
        Broker broker = new Broker(port, dir, process);
        broker.awaitPort(port);
        return broker;
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket closes on return, so the port is
     * released for the caller to bind.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 50 ms for up to 10 seconds, and takes the first TCP connect that succeeds as the
     * broker being ready.
     */
    public void awaitPort(int listenPort) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            try (Socket socket = new Socket("127.0.0.1", listenPort)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("mosquitto did not start: " + Files.readString(dir.resolve("mosquitto.log")));
    }

    @Override
    public void close() throws Exception {
        // waitFor blocks until the process has exited, so the broker no longer holds its port once
        // close returns.
        process.destroy();
        process.waitFor();
    }
}
