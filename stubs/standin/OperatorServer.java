/*
 * Stand-in for the operator's servers, written from what this app sends and reads (not from any
 * published API). One process serves every host the app names: live.api.example and
 * test.api.example (operator API), gateway.example and mag.operator.example (the zone widget's
 * chain), content.api.example (content), portal.example (feedback, error log) and app.example
 * (app version). Requests are told apart by the last segment of the path, whatever the host, so
 * /oauth/v1/getToken%2F, /oauth/v1/getToken/ and /api/v1/getContent all work.
 *
 * Run (as root, ports 80 and 443 on the IP of -Dstandin.ip, default 127.0.0.1):
 *   java -cp <classes>:<gson jar> [-Dstandin.ip=127.0.0.1] standin.OperatorServer stubs/standin/data.json
 * HTTPS uses server.jks beside the data file (password changeit). One line per request on stdout.
 *
 * Errors are HTTP 400 with {"status", "errorDescription"}: 11302 unknown subscriber, 11309 barred,
 * 11331 "Access Token not found", 11336 "Access Token Expired", 11316 "Invalid IP" (a token is
 * bound to the address that got it; authenticateSub moves the subscriber's tokens to the caller),
 * 11322 bad code or client, 11327 bad refresh token, 11308 unknown bundle, 11385 insufficient
 * funds, 11388 unknown voucher PIN, 11391 voucher already used. authoriseApp answers 302 with
 * Location redirectUri?code=X or ?error=access_denied / unauthorized_client.
 *
 * Admin paths for tests (any method, any host):
 *   /standin/expire?msisdn=0831234567 (or token=T)   expire the access tokens (next call: 11336)
 *   /standin/set-ip?msisdn=...(or token=T)&ip=10.9.9.9 bind the tokens to another address (11316)
 *   /standin/set-balance?msisdn=...&wallet=Airtime&value=1.00   set a wallet's value
 *   /standin/set-network?msisdn=...                    make that subscriber the mobile-network one
 *   /standin/set-version?latest_version=2.1.0&type=force+update[&details=...]
 *   /standin/state   the subscribers, vouchers, app version, feedback and error logs as JSON
 */
package standin;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OperatorServer {

    public static void main(String[] args) throws Exception {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/standin/data.json");
        Operator operator;
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            operator = new Operator(JsonParser.parseReader(reader).getAsJsonObject());
        }
        InetAddress ip = InetAddress.getByName(System.getProperty("standin.ip", "127.0.0.1"));
        // One thread for both servers, so the state needs no locking.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        HttpHandler handler = exchange -> handle(operator, exchange);

        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dataFile.getParentFile(), "server.jks"))));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", handler);
            server.setExecutor(thread);
            server.start();
        }
        System.out.println("standin.OperatorServer listening on " + ip.getHostAddress() + ":80 and :443");
    }

    static SSLContext sslContext(File keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static void handle(Operator operator, HttpExchange exchange) throws IOException {
        Operator.Reply reply;
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + " " + path);
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            // Form posts come URL-encoded in ISO-8859-1 (HttpClient's default).
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
                    StandardCharsets.ISO_8859_1));
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            if (path.startsWith("/standin/")) {
                reply = operator.admin(path.substring("/standin/".length()), params);
            } else {
                String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
                reply = operator.call(trimmed.substring(trimmed.lastIndexOf('/') + 1), params,
                        exchange.getRequestHeaders().getFirst("Y-MSISDN"), ip);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Operator.Reply.error("11301", "Bad request: " + e);
        }
        byte[] body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        exchange.sendResponseHeaders(reply.code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parse(String query, Charset charset) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return params;
    }
}
