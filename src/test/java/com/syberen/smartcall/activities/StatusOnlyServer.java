/*
 * Runs a JDK HTTP server on the loopback address and points the app's client at it through the
 * smartx.base_url system property for as long as the object is open. Use it in try-with-resources
 * so that close clears the property again.
 */
package com.syberen.smartcall.activities;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import unnamed.ResourceManager;

/** A server that answers every request with one status and no body; the app's client uses it until it is closed. */
final class StatusOnlyServer implements AutoCloseable {

    private final HttpServer server;

    StatusOnlyServer(int status) throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the property is built.
        // A backlog of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("smartx.base_url", "http://localhost:" + server.getAddress().getPort() + "/api/");
        // The manager is released once the property is set, and again in close once it is cleared.
        ResourceManager.getInstance().release();
    }

    @Override
    public void close() {
        System.clearProperty("smartx.base_url");
        ResourceManager.getInstance().release();
        // The server stops last, without waiting for exchanges in progress.
        server.stop(0);
    }
}
