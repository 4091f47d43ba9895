/*
 * Stand-in for the web portal that the app and the audio library talk to. A small HTTP server
 * (JDK com.sun.net.httpserver) on a loopback port:
 *   POST .../track/{serial}   takes a usage report, issues a session id for a start report,
 *                             appends the report to the log and answers status and session id;
 *   GET  .../ads/{serial}     answers data/ads/{serial}.json, or no ads for an unknown serial;
 *   GET  .../customize/{serial} answers data/customize/{serial}.json, or no look for an unknown
 *                             serial;
 *   GET  /img/.., /pages/..   serves the placeholder files under data/www.
 * "{portal}" in the data files becomes this server's own address, so image and page links
 * point here. Set the app's system property rest.host to url() to send its requests here.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Portal {

    private final HttpServer mServer;
    private final Path mData;
    private final Path mLog;
    private final List<Map<String, String>> mReports = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger mSessions = new AtomicInteger();

    /** Starts on the loopback port (0: a free one), answering from dataDir, logging to log. */
    public Portal(int port, Path dataDir, Path log) throws IOException {
        mData = dataDir;
        mLog = log;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public Portal(int port) throws IOException {
        this(port, Paths.get("stubs/portal/data"), Paths.get("target/portal.log"));
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The reports received so far, each its form fields plus "serial". */
    public List<Map<String, String>> reports() {
        synchronized (mReports) {
            return new ArrayList<>(mReports);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.contains("/track/")) {
                track(exchange, after(path, "/track/"));
            } else if (path.contains("/ads/")) {
                answer(exchange, 200, data("ads", after(path, "/ads/"), "{\"results\":[]}"), "application/json");
            } else if (path.contains("/customize/")) {
                answer(exchange, 200, data("customize", after(path, "/customize/"), "{\"results\":null}"), "application/json");
            } else {
                Path file = mData.resolve("www").resolve(path.substring(1)).normalize();
                if (file.startsWith(mData.resolve("www")) && Files.isRegularFile(file)) {
                    answer(exchange, 200, Files.readAllBytes(file), Files.probeContentType(file));
                } else {
                    answer(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void track(HttpExchange exchange, String serial) throws IOException {
        Map<String, String> report = new TreeMap<>();
        report.put("serial", serial);
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                report.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String session = "start".equals(report.get("tracking_event"))
                ? "session-" + mSessions.incrementAndGet()
                : report.getOrDefault("session_id", "session-" + mSessions.get());
        mReports.add(report);
        Files.createDirectories(mLog.toAbsolutePath().getParent());
        Files.write(mLog, (report + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer(exchange, 200, ("{\"status\":\"success\",\"session_id\":\"" + session + "\"}").getBytes(StandardCharsets.UTF_8),
                "application/json");
    }

    /** The data file for the serial with {portal} filled in, or the answer for an unknown one. */
    private byte[] data(String kind, String serial, String none) throws IOException {
        Path file = mData.resolve(kind).resolve(serial + ".json");
        String json = serial.matches("[A-Za-z0-9_-]+") && Files.isRegularFile(file)
                ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{portal}", url())
                : none;
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String after(String path, String marker) {
        String rest = path.substring(path.lastIndexOf(marker) + marker.length());
        int end = rest.indexOf('/');
        return end < 0 ? rest : rest.substring(0, end);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the portal on the port given (default 8089) until the process ends. */
    public static void main(String[] args) throws IOException {
        Portal portal = new Portal(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("portal: " + portal.url());
    }
}
