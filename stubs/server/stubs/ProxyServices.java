/*
 * Stand-in for the outside servers the app talks to, which can't be had here: the key server
 * (https://app-data.example/rank.json), the proxy list API (https://api.getproxylist.com/proxy),
 * the plain-text proxy list (https://spys.me/proxy.txt) and the proxies themselves. The three
 * hosts resolve to this machine through stubs/hosts (-Djdk.net.hosts.file) and answer HTTPS on
 * port 443 with the certificate the build makes (target/stubs.p12, also the trust store). The
 * proxies listed in stubs/proxies.tsv are loopback addresses where this program runs small HTTP
 * proxies (CONNECT tunnels and plain requests forwarded).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProxyServices {
    public static final String KEY_HOST = "app-data.example", API_HOST = "api.getproxylist.com", LIST_HOST = "spys.me";

    private static final Map<String, HttpsServer> servers = new HashMap<>();
    /** Rows of proxies.tsv: ip, port, country, download speed, lastTested, connectTime, uptime. */
    private static List<String[]> proxies;
    /** Counts the proxies handed out, so that repeated queries get the matching ones in turn. */
    private static int turn;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers running: " + servers.keySet() + ", proxies: " + proxies.size());
    }

    /** Starts every server that isn't running. */
    public static synchronized void start() throws Exception {
        if (proxies == null) {
            proxies = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("stubs/proxies.tsv")))
                if (!line.startsWith("#")) proxies.add(line.split("\t"));
            for (String[] proxy : proxies) startProxy(proxy[0], Integer.parseInt(proxy[1]));
        }
        serve(KEY_HOST, "/rank.json");
        serve(API_HOST, "/proxy");
        serve(LIST_HOST, "/proxy.txt");
    }

    /** Takes a host off the network: its connections are refused until the next start(). */
    public static synchronized void stop(String host) {
        HttpsServer server = servers.remove(host);
        if (server != null) server.stop(0);
    }

    private static void serve(String host, String path) throws Exception {
        if (servers.containsKey(host)) return;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext(path, ProxyServices::answer);
        server.start();
        servers.put(host, server);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), body;
        if (path.equals("/rank.json")) body = keyFile();
        else if (path.equals("/proxy")) body = query(exchange.getRequestURI().getRawQuery());
        else if (path.equals("/proxy.txt")) body = plainList();
        else body = "{\"error\":\"Not found\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The key as rank.json answers it: a JSON string, without the file's trailing newline. */
    private static String keyFile() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/key.txt")), StandardCharsets.UTF_8).trim();
    }

    /** The proxy API: one proxy of the countries asked for, at least as fast as asked. */
    private static synchronized String query(String rawQuery) throws IOException {
        List<String> countries = new ArrayList<>();
        String apiKey = null;
        int minSpeed = 0;
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            String name = URLDecoder.decode(parts[0], "UTF-8"), value = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            if (name.equals("country[]")) countries.add(value);
            else if (name.equals("apiKey")) apiKey = value;
            else if (name.equals("minDownloadSpeed")) minSpeed = Integer.parseInt(value);
        }
        if (!keyFile().replace("\"", "").equals(apiKey)) return "{\"error\":\"Invalid API key\"}";
        List<String[]> matches = new ArrayList<>();
        for (String[] proxy : proxies)
            if ((countries.isEmpty() || countries.contains(proxy[2])) && Integer.parseInt(proxy[3]) >= minSpeed) matches.add(proxy);
        if (matches.isEmpty()) return "{\"error\":\"No proxy matches the query\"}";
        String[] proxy = matches.get(turn++ % matches.size());
        return String.format("{\"ip\":\"%s\",\"port\":%s,\"country\":\"%s\",\"lastTested\":\"%s\",\"connectTime\":%s,\"uptime\":%s}",
                proxy[0], proxy[1], proxy[2], proxy[4], proxy[5], proxy[6]);
    }

    /** The plain-text list: a few header lines, then "ip:port CC-H-S +" lines. */
    private static String plainList() {
        StringBuilder list = new StringBuilder("Proxy list | Updated hourly\nIP address:Port Country-Anonymity-SSL-Google_passed\n\n");
        for (String[] proxy : proxies) list.append(proxy[0]).append(':').append(proxy[1]).append(' ').append(proxy[2]).append("-H-S +\n");
        return list.append("\nMirrors: none\n").toString();
    }

    private static void startProxy(String ip, int port) throws IOException {
        ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName(ip));
        } catch (BindException e) {
            return; // already running in this JVM
        }
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> relay(client));
            }
        });
    }

    /** One proxied request: a CONNECT tunnel, or a plain request forwarded to its host. */
    private static void relay(Socket client) throws IOException {
        try (Socket c = client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            String[] request = head.substring(0, head.indexOf("\r\n")).split(" ");
            String rest = head.substring(head.indexOf("\r\n"));
            if (request[0].equals("CONNECT")) {
                String[] target = request[1].split(":");
                try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    pipe(client, upstream);
                }
            } else {
                URI uri = URI.create(request[1]);
                try (Socket upstream = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort())) {
                    String target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
                    upstream.getOutputStream().write((request[0] + " " + target + " HTTP/1.0" + rest).getBytes(StandardCharsets.ISO_8859_1));
                    pipe(client, upstream);
                }
            }
        }
    }

    /** Copies both ways until the upstream side closes. */
    private static void pipe(Socket client, Socket upstream) throws IOException {
        daemon(() -> {
            client.getInputStream().transferTo(upstream.getOutputStream());
            upstream.shutdownOutput();
        });
        upstream.getInputStream().transferTo(client.getOutputStream());
    }

    private interface Task {
        void run() throws IOException;
    }

    private static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
