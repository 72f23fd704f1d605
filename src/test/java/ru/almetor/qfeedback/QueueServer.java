/*
 * Runs QueueServerStandIn once per JVM on a free loopback port in a daemon thread, serving
 * stubs/tree.json read from the working directory. Everything the server prints is collected in
 * memory, where tests read it as one string.
 */
package ru.almetor.qfeedback;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.almetor.qsystem.server.QueueServerStandIn;

/**
 * The queue server's stand-in with the sample tree on a free loopback port, and what it printed.
 */
final class QueueServer {

    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static ServerSocket server;

    /**
     * Synchronized so that two callers cannot start two servers. The socket is bound before the
     * thread starts, so a caller can connect at once and waits in the backlog until accept.
     */
    static synchronized int port() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            final String tree = Files.readString(Paths.get("stubs/tree.json"));
            final Thread thread = new Thread(() -> QueueServerStandIn.serve(server, JsonParser.parseString(tree), new PrintStream(LOG, true)));
            thread.setDaemon(true);
            thread.start();
        }
        return server.getLocalPort();
    }

    static String log() {
        return LOG.toString();
    }

    /**
     * Binds a free port and closes it on return, so nothing is left listening there.
     */
    static int closedPort() throws IOException {
        try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }
}
