// Stand-in for the ad SDK's server (jp.valdelix.sdk), which the SDK calls as https://host0.example ... host3.example
// (ValdelixConsts.Environment) on the paths of ValdelixApiUrl, each answering a JSON object. It serves HTTPS on
// 127.0.0.1:443; the JVM reaches it through its hosts file (-Djdk.net.hosts.file=stubs/adserver.hosts) and trusts it
// through the key store the build generates (-Djavax.net.ssl.trustStore=target/adserver/adserver.p12).
package adserver;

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
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every reply is HTTP 200 with a JSON object, or with a file or page that the handler sets on the
 * call and answers null for (a path it does not serve gets 404). Each API is one
 * small handler, registered by path in {@link #routes()}; a handler computes its answer from the
 * call and from {@link #data}, the server's accounts. Every call is kept, so a test can read what
 * reached the server.
 */
public class AdServer {
    public static final int PORT = 443;

    /** Answers one call of an API. A handler may also set a cookie or a redirect on the call. */
    public interface Api {
        JSONObject answer(Call call) throws JSONException;
    }

    public final AdData data = new AdData();
    private final Map<String, Api> routes = new HashMap<String, Api>();
    private final List<Call> calls = new ArrayList<Call>();
    private HttpsServer server;
    private ExecutorService executor;

    /** The table of APIs: each group registers its paths here; a new group adds one line. */
    private void routes() {
        AppApis.register(this);
        RecommendApis.register(this);
        RewardApis.register(this);
        AnalysisApis.register(this);
        NativeApis.register(this);
        AdFiles.register(this);
    }

    /** Serves path (as in ValdelixApiUrl) with api; a path ending in "/" serves every path below it. */
    public void route(String path, Api api) {
        routes.put(path, api);
    }

    /**
     * Starts a server on 127.0.0.1:443. While another process holds the port (another build's
     * tests) it waits for it, up to three minutes.
     */
    public static AdServer start() throws Exception {
        AdServer adServer = new AdServer();
        adServer.routes();
        adServer.listen();
        return adServer;
    }

    private void listen() throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), PORT);
        for (long deadline = System.currentTimeMillis() + 180000; server == null; ) {
            try {
                server = HttpsServer.create(address, 50);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** The certificate for host0.example ... host3.example is the key entry of the JVM's trust store. */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The calls that reached path so far, oldest first. */
    public List<Call> calls(String path) {
        List<Call> found = new ArrayList<Call>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.path.equals(path)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    /** Every path called so far, oldest first. */
    public List<String> paths() {
        List<String> found = new ArrayList<String>();
        synchronized (calls) {
            for (Call call : calls) {
                found.add(call.path);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        synchronized (calls) {
            calls.add(call);
        }
        Api api = routes.get(call.path);
        for (String prefix : routes.keySet()) {
            if (api == null && prefix.endsWith("/") && call.path.startsWith(prefix)) {
                api = routes.get(prefix);
            }
        }
        JSONObject reply = null;
        if (api != null) {
            try {
                Thread.sleep(data.replyDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                synchronized (data) {
                    reply = api.answer(call);
                }
            } catch (JSONException e) {
                reply = call.error("999999999", "server_error");
            }
        }
        if (call.cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", call.cookie + "; Path=/");
        }
        if (call.redirect != null) {
            exchange.getResponseHeaders().add("Location", call.redirect);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] body = (reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        String type = "application/json; charset=UTF-8";
        if (api != null && reply == null) {
            // A file or page: its bytes, or none (404).
            body = call.file == null ? new byte[0] : call.file;
            type = call.fileType;
            api = call.file == null ? null : api;
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(api == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
