// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IM file store: serves the local files of sent images and voices over HTTP on 127.0.0.1
 * (ephemeral port, started on first use, daemon threads), so recipients get a URL to download.
 */
final class FileServer {
    private static final Map<String, File> FILES = new ConcurrentHashMap<String, File>();
    private static HttpServer server;

    static synchronized String url(File file) {
        if (server == null) {
            start();
        }
        String key = UUID.randomUUID().toString() + "/" + file.getName();
        FILES.put(key, file);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/im/" + key;
    }

    private static void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/im/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                File f = FILES.get(ex.getRequestURI().getPath().substring("/im/".length()));
                if (f == null || !f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                String type = URLConnection.guessContentTypeFromName(f.getName());
                ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                ex.sendResponseHeaders(200, f.length());
                OutputStream out = ex.getResponseBody();
                Files.copy(f.toPath(), out);
                out.close();
            }
        });
        // The dispatcher thread takes the daemon flag of the thread that starts it.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
