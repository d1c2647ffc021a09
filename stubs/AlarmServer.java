/*
 * Stand-in for the account's alarm server, which is not available here. JDK only:
 * `java stubs/AlarmServer.java` from the project's root. It listens on the address and port of
 * server_url in src/main/res/values/settings.xml and answers
 * GET /alarms?account=KEY&missed=true|false&page=P&offset=O&limit=L with
 * {"count": N, "list": [...]} from the tab-separated alarms in stubs/alarms.tsv.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlarmServer {
    private static final String[] FIELDS = {"id", "time", "alertCode", "category", "operationCode",
            "alarmConfigID", "alarmDescription", "missed"};

    public static void main(String[] args) throws IOException {
        String settings = Files.readString(Path.of("src/main/res/values/settings.xml"));
        Matcher url = Pattern.compile("\"server_url\"[^>]*>http://([^:/]+):(\\d+)/").matcher(settings);
        if (!url.find()) throw new IllegalStateException("no server_url in settings.xml");
        List<String[]> alarms = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs/alarms.tsv"))) {
            if (!line.isBlank()) alarms.add(line.split("\t", -1));
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(url.group(1), Integer.parseInt(url.group(2))), 0);
        server.createContext("/alarms", exchange -> answer(exchange, alarms));
        server.start();
        System.out.println("Alarm server on http://" + url.group(1) + ":" + url.group(2) + "/alarms");
    }

    private static void answer(HttpExchange exchange, List<String[]> alarms) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String account = query.get("account");
        int offset;
        int limit;
        try {
            offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            limit = Integer.parseInt(query.getOrDefault("limit", "10"));
            Integer.parseInt(query.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            offset = limit = -1;
        }
        if (account == null || account.isEmpty() || offset < 0 || limit < 0) {
            send(exchange, 400, "{\"error\": \"bad request\"}");
            return;
        }
        boolean missedOnly = "true".equals(query.get("missed"));
        List<String[]> matching = new ArrayList<>();
        for (String[] alarm : alarms) {
            if (alarm[0].equals(account) && (!missedOnly || "1".equals(alarm[8]))) matching.add(alarm);
        }
        StringBuilder list = new StringBuilder();
        for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) {
            list.append(list.length() == 0 ? "" : ", ").append('{');
            for (int f = 0; f < FIELDS.length; f++) {
                list.append(f == 0 ? "" : ", ").append('"').append(FIELDS[f]).append("\": \"")
                        .append(matching.get(i)[f + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            list.append('}');
        }
        send(exchange, 200, "{\"count\": " + matching.size() + ", \"list\": [" + list + "]}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
