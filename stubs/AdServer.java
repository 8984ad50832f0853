/*
 * A stand-in for the ad service: java stubs/AdServer.java PORT INVENTORY
 * Inventory lines: "placement id format test ttl destination media", media beside the file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

    public static void main(String[] args) throws IOException {
        Path inventory = Path.of(args[1]).toAbsolutePath();
        Map<String, List<String[]>> ads = new HashMap<>();
        for (String line : Files.readAllLines(inventory)) {
            String[] ad = line.trim().split("\\s+");
            if (ad.length == 7) ads.computeIfAbsent(ad[0], placement -> new ArrayList<>()).add(ad);
        }
        // One exchange at a time, so no lock.
        Map<String, Integer> turns = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ad", exchange -> {
            String placement = decode(exchange.getRequestURI().getRawQuery().substring("placement=".length()));
            List<String[]> list = ads.getOrDefault(placement, List.of());
            if (list.isEmpty()) {
                send(exchange, 204, null);
                return;
            }
            String[] ad = list.get((turns.merge(placement, 1, Integer::sum) - 1) % list.size());
            String json = String.format("{\"id\":\"%s\",\"format\":\"%s\",\"test\":%s,\"destination\":\"%s\","
                    + "\"media\":\"/media/%s\",\"ttl\":%s}", ad[1], ad[2], ad[3], ad[5], ad[6], ad[4]);
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/media/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/media/".length());
            send(exchange, 200, Files.readAllBytes(inventory.resolveSibling(name)));
        });
        server.createContext("/event", exchange -> {
            System.out.println("event " + decode(exchange.getRequestURI().getRawQuery().replace('&', ' ')));
            send(exchange, 200, new byte[0]);
        });
        server.start();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
