// Stand-in for the raffle server behind http://gamefeed.example/ffnews.php, which can't be had.
// It serves POST /ffnews.php on 127.0.0.1, takes the app's JSON sign-up {"id","chanell","item"}, keeps and prints
// each one with a numeric id and an item, and answers a JSON object holding "sucesso"; anything else gets "erro".
// The app reaches it as an HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Run on its own: java stubs/RaffleServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaffleServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** Accepted sign-ups, each as "id item". */
    public final List<String> signUps = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public RaffleServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ffnews.php", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> body = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = body.getOrDefault("id", "");
        String item = body.getOrDefault("item", "");
        String answer;
        if (exchange.getRequestMethod().equals("POST") && id.matches("\\d+") && !item.isEmpty()) {
            signUps.add(id + " " + item);
            System.out.println("sign-up: id " + id + ", item " + item + ", chanell " + body.get("chanell"));
            answer = "{\"status\":\"sucesso\",\"id\":\"" + id + "\"}";
        } else {
            answer = "{\"status\":\"erro\",\"message\":\"id numerico e item sao obrigatorios\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The string fields of a flat JSON object, unescaped. */
    private static Map<String, String> fields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            StringBuilder value = new StringBuilder();
            String raw = m.group(2);
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '\\') {
                    c = raw.charAt(++i);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                value.append(c);
            }
            fields.put(m.group(1), value.toString());
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        RaffleServer server = new RaffleServer(Integer.parseInt(args[0]));
        System.out.println("raffle stand-in on 127.0.0.1:" + server.port());
    }
}
