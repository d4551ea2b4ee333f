/*
 * Stand-in for the gateway's web server, which can't be had here: only the two endpoints the app
 * calls. Run with `java stubs/GatewayServer.java PORT TOKEN JOBS_FILE`; JOBS_FILE holds one SMS
 * job per line as a JSON object ({"id":..,"to":..,"message":..,"sim_slot":..}). It listens on
 * 127.0.0.1:PORT. GET /api/sms/device/poll hands out the jobs not yet handed out, holding the
 * request up to its timeout value (seconds) while none is queued; POST /api/sms/device/report
 * prints each report. Both answer 401 to any X-Device-Token other than TOKEN.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayServer {
    private static final Pattern FIELD = Pattern.compile("\"(id|status|error)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern TIMEOUT = Pattern.compile("(?:^|&)timeout=(\\d+)");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        BlockingQueue<String> jobs = new LinkedBlockingQueue<>();
        for (String line : Files.readAllLines(Path.of(args[2]), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) jobs.add(line.trim());
        }

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A held poll must not block the reports that arrive meanwhile.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/sms/device/poll", ex -> {
            if (!token.equals(ex.getRequestHeaders().getFirst("X-Device-Token"))) {
                System.out.println("poll refused: wrong token");
                answer(ex, 401, "{\"error\":\"invalid token\"}");
                return;
            }
            String query = ex.getRequestURI().getRawQuery();
            Matcher t = TIMEOUT.matcher(query == null ? "" : query);
            int timeout = t.find() ? Integer.parseInt(t.group(1)) : 0;
            List<String> out = new ArrayList<>();
            try {
                String first = jobs.poll(timeout, TimeUnit.SECONDS);
                if (first != null) out.add(first);
            } catch (InterruptedException ignored) {}
            jobs.drainTo(out);
            if (!out.isEmpty()) System.out.println("poll: handed out " + out.size() + " job(s)");
            answer(ex, 200, "{\"device_name\":\"Stand-in phone\",\"jobs\":[" + String.join(",", out) + "]}");
        });
        http.createContext("/api/sms/device/report", ex -> {
            if (!token.equals(ex.getRequestHeaders().getFirst("X-Device-Token"))) {
                answer(ex, 401, "{\"error\":\"invalid token\"}");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder("report:");
            Matcher m = FIELD.matcher(body);
            while (m.find()) line.append(' ').append(m.group(1)).append('=').append(m.group(2));
            System.out.println(line);
            answer(ex, 200, "{\"ok\":true}");
        });
        http.start();
        System.out.println("Stand-in gateway server on http://127.0.0.1:" + port + " with " + jobs.size() + " job(s)");
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
