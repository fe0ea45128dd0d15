package com.yahoo.platform.mobile.crt.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a web server the page's proxied requests reach (sProxy's tProxy sendData and
 * streamData). Every answer is made from the request itself:
 * - /source/TEXT: replies 200 with the bytes of TEXT (a source for streamData).
 * - any other path: replies 200 with the body "method|X-Test header|received body", and echoes the
 *   X-Test request header back as X-Echo.
 * Runs on 127.0.0.1 and a free port: start(), url(path), stop().
 */
public class ProxyTargetServer {
    private HttpServer mServer;

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] received = read(ex.getRequestBody());
        byte[] out;
        if (path.startsWith("/source/")) {
            out = path.substring("/source/".length()).getBytes(StandardCharsets.UTF_8);
        } else {
            String header = ex.getRequestHeaders().getFirst("X-Test");
            if (header != null) {
                ex.getResponseHeaders().add("X-Echo", header);
            }
            out = (ex.getRequestMethod() + "|" + header + "|" + new String(received, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
