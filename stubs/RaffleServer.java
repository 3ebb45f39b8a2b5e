// Stand-in for the raffle server behind https://gamefeed.example/ffnews.php, which can't be had.
// It serves POST /ffnews.php over TLS on 127.0.0.1, takes the app's JSON sign-up {"id","chanell","item"}, keeps and
// prints each one with a numeric id and an item, and answers a JSON object holding "sucesso"; anything else gets "erro".
// The app reaches it as an HTTPS proxy, which takes CONNECT alone: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT,
// and trusts the certificate for gamefeed.example that the build makes in target/raffle.p12:
// -Djavax.net.ssl.trustStore=target/raffle.p12 -Djavax.net.ssl.trustStorePassword=stand-in
// Run on its own, after a build, from the project's folder: java stubs/RaffleServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RaffleServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** Accepted sign-ups, each as "id item". */
    public final List<String> signUps = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    private final ServerSocket proxy;

    public RaffleServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/ffnews.php", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept).start();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** The key and certificate for gamefeed.example that the build makes. */
    private static SSLContext tls() throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/raffle.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client));
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers a proxy client's CONNECT and carries its TLS to the HTTPS server; a plain request is refused. */
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) { // byte by byte, so that no TLS byte is taken with it
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread toServer = new Thread(() -> {
                try {
                    in.transferTo(upstream.getOutputStream());
                    upstream.shutdownOutput();
                } catch (IOException gone) {
                    // the client or the server closed
                }
            });
            toServer.setDaemon(true);
            toServer.start();
            upstream.getInputStream().transferTo(out);
        } catch (IOException gone) {
            // the client or the server closed
        }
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

    public static void main(String[] args) throws Exception {
        RaffleServer server = new RaffleServer(Integer.parseInt(args[0]));
        System.out.println("raffle stand-in on 127.0.0.1:" + server.port());
    }
}
