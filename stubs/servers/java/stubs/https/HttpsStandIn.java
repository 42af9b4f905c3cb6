/* HTTPS front of the stand-ins for the outside web services the app calls by fixed host name
 * (WebKassa kkm.webkassa.kz / devkkm.webkassa.kz, CRPT cdn.crpt.ru / markirovka.sandbox.crptech.ru,
 * the log upload at logs.example): one com.sun.net.httpserver.HttpsServer on 127.0.0.1 whose contexts
 * hand each path to the service's handler. The host names reach it through -Djdk.net.hosts.file=stubs/hosts,
 * its certificate (target/stubs/stubs.p12, made by stubs/certs.sh) is trusted through
 * -Djavax.net.ssl.trustStore=target/stubs/truststore.p12. The app's URLs carry no port, so the app
 * needs it on 443. */
package stubs.https;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpsStandIn implements Closeable {
    /** Key store made by stubs/certs.sh; -Dstubs.keystore= overrides. */
    public static final String KEYSTORE = System.getProperty("stubs.keystore", "target/stubs/stubs.p12");
    public static final String PASSWORD = System.getProperty("stubs.keystorePassword", "changeit");

    private final HttpsServer server;
    private final ExecutorService executor;

    private HttpsStandIn(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts the server on 127.0.0.1:port (443 for the app; 0 = any free port) with one context per
     * path prefix (the longest matching prefix wins, so "/api/v4/true-api/" and "/api/" can live
     * side by side).
     */
    public static HttpsStandIn start(int port, Map<String, HttpHandler> handlers) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
                server.createContext(e.getKey(), logged(e.getValue()));
            }
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "https-stand-in");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.start();
            return new HttpsStandIn(server, executor);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("HTTPS stand-in: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Answers an exception of a handler with 500 and its message, so a fault shows up in the app's log. */
    private static HttpHandler logged(HttpHandler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        };
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Runs the three services on one port: {@code java stubs.https.HttpsStandIn [port]} (or -Dport=,
     * default 443); -Dlogs.dir= is where uploaded logs go (default target/stubs/logs), -Dcrpt.codes=
     * the marking codes file (default stubs/crpt-codes.tsv).
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "443"));
        Map<String, HttpHandler> handlers = new LinkedHashMap<>();
        stubs.webkassa.WebKassaStandIn webKassa = new stubs.webkassa.WebKassaStandIn();
        handlers.put("/api/", webKassa);
        handlers.put("/api/v4/true-api/", stubs.crpt.CrptStandIn.fromFile(
                java.nio.file.Paths.get(System.getProperty("crpt.codes", "stubs/crpt-codes.tsv"))));
        handlers.put("/utils/", new stubs.logs.LogUploadStandIn(
                java.nio.file.Paths.get(System.getProperty("logs.dir", "target/stubs/logs"))));
        HttpsStandIn s = start(port, handlers);
        System.out.println("HTTPS stand-ins (WebKassa /api/, CRPT /api/v4/true-api/, logs /utils/) on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }
}
