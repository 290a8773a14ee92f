// Stand-in for the company's backend, for tests and local runs only: an HTTP server on 127.0.0.1 serving /API/10/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Starts the stand-in on a free port; point the app's environment entry at {@link #baseUrl()}. */
public final class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Api api;

    private BackendServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.api = new Api(store);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
    }

    /** Binds a free port below the system's ephemeral range, so it never takes the fixed port of
     *  the device stand-in (TestoDevice) in a test running beside it. */
    public static BackendServer start() throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return start(20000 + new java.util.Random().nextInt(10000));
            } catch (java.net.BindException e) {
                if (tries == 50) throw e;
            }
        }
    }

    public static BackendServer start(int port) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer s = new BackendServer(h, Store.load());
        h.createContext("/", s::handle);
        h.setExecutor(s.pool);
        h.start();
        s.store.baseUrl = s.baseUrl();
        return s;
    }

    /** The environment entry's url, e.g. "http://127.0.0.1:PORT/": the app appends "API/10/...". */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    /**
     * The app's environment list (UrlManager.appConfig, a JSON array of AppConfig) with one entry
     * pointing at this server; also served at /application_config.json.
     */
    public String appConfigJson() { return Api.appConfig(baseUrl()); }

    public Store store() { return store; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            Api.Req r = new Api.Req(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                    new String(in, StandardCharsets.UTF_8));
            Api.Res res;
            try {
                synchronized (store) { res = api.handle(r); }
            } catch (RuntimeException e) {
                res = new Api.Res(500, "text/plain", ("Error: " + e).getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", res.type());
            ex.sendResponseHeaders(res.code(), res.body().length == 0 ? -1 : res.body().length);
            if (res.body().length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(res.body()); }
        } finally {
            ex.close();
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }
}
