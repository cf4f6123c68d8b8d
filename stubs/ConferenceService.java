// Stand-in for the conference service behind http://conference.example/app, which can't be had here.
// Run: java stubs/ConferenceService.java [port]   (default 8080), and point the app at it with the
// JVM proxy setting -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> (see README).
// It records each device registration (POST /app/register, a form) by device id, a later one
// replacing an earlier one, prints it, and answers with what it stored and how many devices it holds.

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConferenceService {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/register", exchange -> {
            int status = 200;
            String answer;
            Map<String, String> form = new LinkedHashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            String deviceId = form.get("android_id");
            if (!"POST".equals(exchange.getRequestMethod()) || deviceId == null || deviceId.isEmpty()) {
                status = 400;
                answer = "expected a POST form with android_id\n";
            } else {
                devices.put(deviceId, form);
                answer = "registered " + form + "; devices: " + devices.size() + "\n";
                System.out.print(answer);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("conference service stand-in on 127.0.0.1:" + port);
    }
}
