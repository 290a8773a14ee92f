// Stand-in for a Testo flue-gas analyser's Wi-Fi data service, for tests only: serves one reading at
// http://127.0.0.1:<port>/data (port 55000 is the address the app names for the "Testo 320/330 LX").
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class TestoDevice {
    public static final String READING = "{\"timeStamp\":\"2026-12-16T09:30:00\",\"device\":{\"name\":\"testo 330 LX\",\"serial\":\"63011234\"},"
            + "\"channels\":[{\"type\":{\"name\":\"CO2\",\"xmlid\":\"36\"},\"unit\":{\"name\":\"%\"},\"values\":[{\"value\":9.1}]}]}";

    private final HttpServer http;
    /** How many times the app fetched /data. */
    public final AtomicInteger fetched = new AtomicInteger();

    private TestoDevice(HttpServer http) { this.http = http; }

    public static TestoDevice start(int port) throws IOException {
        HttpServer h = null;
        // the port may be the local end of another connection, held up to a minute after it closed: wait for it
        for (int tries = 0; h == null; tries++) {
            try {
                h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (tries == 900) throw e;
                try { Thread.sleep(100); } catch (InterruptedException ie) { throw e; }
            }
        }
        TestoDevice d = new TestoDevice(h);
        d.http.createContext("/data", ex -> {
            d.fetched.incrementAndGet();
            byte[] b = READING.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        d.http.start();
        return d;
    }

    public void stop() { http.stop(0); }
}
