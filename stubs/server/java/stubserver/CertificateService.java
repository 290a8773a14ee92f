// Stand-in for the measuring-device certificate service, for tests only. The app names it by fixed
// host names (integrations.acme.example for the list, certs-service.example for the files); the test
// JVM's hosts file (stubs/server/hosts, -Djdk.net.hosts.file in pom.xml) maps both to 127.0.0.1,
// and this listens there on port 80, so the app's addresses stay as they are.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CertificateService {
    /** One certificate file, issued to a company for a customer's object on a date (dd-MM-yyyy). */
    private record Certificate(int id, String companyId, String debtorNr, String objectCode, String date, String doc, byte[] body) {}

    private final HttpServer http;
    private final List<Certificate> certificates = new ArrayList<>();

    private CertificateService(HttpServer http) { this.http = http; }

    public static CertificateService start(int port) throws IOException {
        CertificateService s = new CertificateService(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        s.http.createContext("/testo/certificates", s::handle);
        s.http.start();
        return s;
    }

    /** Files a certificate; returns its id. */
    public synchronized int add(String companyId, String debtorNr, String objectCode, String date, String doc, byte[] body) {
        int id = certificates.size() + 1;
        certificates.add(new Certificate(id, companyId, debtorNr, objectCode, date, doc, body));
        return id;
    }

    public void stop() { http.stop(0); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String company = q.getOrDefault("companyId", "");
            String rest = ex.getRequestURI().getPath().substring("/testo/certificates".length());
            if (rest.startsWith("/")) { // one file: /testo/certificates/{id}?companyId=
                Certificate found = null;
                for (Certificate c : certificates)
                    if (String.valueOf(c.id()).equals(rest.substring(1)) && c.companyId().equals(company)) found = c;
                if (found == null) { send(ex, 404, "text/plain", "no such certificate".getBytes(StandardCharsets.UTF_8)); return; }
                send(ex, 200, "application/octet-stream", found.body());
                return;
            }
            String body;
            if (company.isEmpty() || !q.containsKey("debtorNr") || !q.containsKey("objectCode") || !q.containsKey("date")) {
                body = "{\"success\":false,\"error\":\"companyId, debtorNr, objectCode and date are required\",\"files\":[]}";
            } else {
                StringBuilder files = new StringBuilder();
                for (Certificate c : certificates) {
                    if (c.companyId().equals(company) && c.debtorNr().equals(q.get("debtorNr"))
                            && c.objectCode().equals(q.get("objectCode")) && c.date().equals(q.get("date"))) {
                        if (files.length() > 0) files.append(',');
                        files.append("{\"id\":").append(c.id()).append(",\"doc\":").append(json(c.doc())).append('}');
                    }
                }
                body = "{\"success\":true,\"error\":\"\",\"files\":[" + files + "]}";
            }
            send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
