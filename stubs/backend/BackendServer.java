// Stand-in for the app's backend server: records file-creation reports and serves font files, on loopback only.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackendServer {
    // One readable line per record received, in arrival order.
    public static final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/backend/BackendServer.java PORT FONT_DIR");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        start(port, new File(args[1]));
        System.out.println("backend listening on http://127.0.0.1:" + port + "/");
    }

    public static HttpServer start(int port, final File fontDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/createFileRecord", ex -> {
            try {
                if (!"POST".equals(ex.getRequestMethod()) || !"/api/createFileRecord".equals(ex.getRequestURI().getPath())) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
                    return;
                }
                String line;
                try {
                    line = "record:" + formFields(new String(readAll(ex.getRequestBody()), "UTF-8"));
                } catch (IllegalArgumentException e) { // malformed %-escape
                    send(ex, 400, "text/plain; charset=utf-8", "bad form body".getBytes("UTF-8"));
                    return;
                }
                records.add(line);
                System.out.println(line);
                send(ex, 200, "application/json; charset=utf-8", "{\"code\":1,\"msg\":\"ok\",\"data\":null}".getBytes("UTF-8"));
            } finally {
                ex.close();
            }
        });
        server.createContext("/fonts/", ex -> {
            try {
                String name;
                try {
                    name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/fonts/".length()), "UTF-8");
                } catch (IllegalArgumentException e) { // malformed %-escape
                    name = "";
                }
                File file = new File(fontDir, name);
                if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
                } else {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    // Decodes an x-www-form-urlencoded body into " key=value" pairs, keeping the order received.
    private static String formFields(String body) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            sb.append(' ').append(URLDecoder.decode(key, "UTF-8")).append('=').append(URLDecoder.decode(value, "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
