/*
 * Stand-in for the data-collection server (https://data.example/ and
 * https://data-collector.example/), which can't be had here. It does that server's work as the app
 * uses it: a POST's form field "post" holds one record, URL-encoded twice (by the form and by the
 * app's URLEncoder); the record is appended to a file (or printed) and the answer is HTTP 200 with
 * {"status":0}. A request without "post" gets 400.
 *
 * Run: java stubs/DataCollector.java [port (8080)] [file (stdout)]
 * Point the app at it with the "pref" preference ServerUrl, e.g. http://127.0.0.1:8080/
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class DataCollector {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = args.length > 1 ? Paths.get(args[1]) : null;
        HttpServer server = start(port, file);
        System.out.println("DataCollector: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, Path file) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String record = null;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                for (String field : body.split("&")) {
                    if (field.startsWith("post=")) {
                        String appEncoded = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
                        record = URLDecoder.decode(appEncoded, StandardCharsets.UTF_8);
                    }
                }
            }
            int status = 400;
            String answer = "no post field";
            if (record != null) {
                store(file, record);
                status = 200;
                answer = "{\"status\":0}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    status == 200 ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static synchronized void store(Path file, String record) throws IOException {
        if (file == null) {
            System.out.println(record);
        } else {
            Files.writeString(file, record + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }
}
