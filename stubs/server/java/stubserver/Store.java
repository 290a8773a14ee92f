// Stand-in for the company's backend, for tests and local runs only: the state it keeps, seeded from stubs/server/seed.json.
package stubserver;

import com.google.gson.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

/**
 * Everything the stand-in holds: named lists of JSON records (seeded lists plus what the app sent,
 * e.g. "worksheets", "hours", "expenses", "travel", "clients", "addresses", "contacts", "objects",
 * "parts", "notes", "invoices", "images", "statusUpdates", "flags", "worksheetPosts", "logins"),
 * a few settings objects, device sessions and served files. Reads return copies of the lists;
 * the records themselves are live.
 */
public final class Store {
    static final DateTimeFormatter NL = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern TOKEN = Pattern.compile("^\\$([DIWJT])([+-]\\d+)$");

    final Map<String, List<JsonObject>> lists = new LinkedHashMap<>();
    final Map<String, JsonObject> settings = new LinkedHashMap<>();
    /** Device token (upper case) to session {emp, adm, delivered{worksheet id: revision}}. */
    final Map<String, JsonObject> sessions = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<String> log = new ArrayList<>();
    String baseUrl = "http://127.0.0.1/";
    private int seq = 5000;

    List<JsonObject> live(String name) { return lists.computeIfAbsent(name, k -> new ArrayList<>()); }
    synchronized String next() { return String.valueOf(++seq); }

    /** A copy of the named list (empty if none). */
    public synchronized List<JsonObject> list(String name) { return new ArrayList<>(live(name)); }
    public List<JsonObject> worksheets() { return list("worksheets"); }
    public List<JsonObject> hours() { return list("hours"); }
    public List<JsonObject> expenses() { return list("expenses"); }
    public List<JsonObject> travel() { return list("travel"); }
    public List<JsonObject> materials() { return list("materials"); }
    public List<JsonObject> clients() { return list("clients"); }
    public List<JsonObject> addresses() { return list("addresses"); }
    public List<JsonObject> contacts() { return list("contacts"); }
    public List<JsonObject> objects() { return list("objects"); }
    public List<JsonObject> parts() { return list("parts"); }
    public List<JsonObject> notes() { return list("notes"); }
    public List<JsonObject> invoices() { return list("invoices"); }
    /** Settings objects: "tabletSettings", "hourSettings", "customFields", "currentVersion". */
    public synchronized JsonObject object(String name) { return settings.computeIfAbsent(name, k -> new JsonObject()); }
    /** "METHOD /path?query" of every request received, oldest first. */
    public synchronized List<String> requests() { return new ArrayList<>(log); }
    public synchronized byte[] file(String name) { return files.get(name); }

    /** First record of the list whose key has the given string value, or null. */
    public synchronized JsonObject find(String list, String key, String value) {
        for (JsonObject o : live(list)) if (Api.field(o, key).equals(value)) return o;
        return null;
    }

    public JsonObject worksheet(String id) { return find("worksheets", "id", id); }

    /** The employee number signed in on the given device token, or null. */
    public synchronized String employeeOf(String token) {
        JsonObject s = sessions.get(token.toUpperCase());
        return s == null ? null : Api.field(s, "emp");
    }

    /** Plans a work order from the office side (seed shape; "adm" picks the administration). */
    public synchronized JsonObject addWorksheet(JsonObject ws) {
        if (Api.field(ws, "id").isEmpty()) ws.addProperty("id", next());
        prepareWorksheet(ws);
        live("worksheets").add(ws);
        return ws;
    }

    /** Adds an object from the office side (seed shape; "adm" picks the administration), created and changed now unless given. */
    public synchronized JsonObject addObject(JsonObject o) {
        String now = LocalDateTime.now().format(TS);
        o.addProperty("obj_cus_id", Api.field(o, "adm"));
        if (!o.has("obj_created")) o.addProperty("obj_created", now);
        if (!o.has("obj_modified")) o.addProperty("obj_modified", now);
        live("objects").add(o);
        return o;
    }

    /** Marks an office-side change to a work order, so devices fetch it again. */
    public synchronized void changed(JsonObject ws) {
        ws.addProperty("_rev", ws.has("_rev") ? ws.get("_rev").getAsInt() + 1 : 1);
        ws.addProperty("MutationDate", LocalDateTime.now().format(TS));
    }

    static Store load() throws IOException {
        String prop = System.getProperty("stubserver.seed");
        Path p = prop != null ? Paths.get(prop) : null;
        for (Path d = Paths.get("").toAbsolutePath(); p == null && d != null; d = d.getParent()) {
            Path c = d.resolve("stubs/server/seed.json");
            if (Files.exists(c)) p = c;
        }
        String text;
        if (p != null) text = Files.readString(p);
        else try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("stubs/server/seed.json not found");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Store st = new Store();
        JsonObject seed = resolve(JsonParser.parseString(text)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (e.getValue().isJsonArray()) {
                List<JsonObject> l = st.live(e.getKey());
                for (JsonElement x : e.getValue().getAsJsonArray()) l.add(x.getAsJsonObject());
            } else if (e.getValue().isJsonObject()) st.settings.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        String yesterday = LocalDateTime.now().minusDays(1).format(TS);
        for (String n : new String[]{"clients", "materials", "addresses", "contacts"})
            for (JsonObject o : st.live(n)) if (!o.has("_updated")) o.addProperty("_updated", yesterday);
        for (JsonObject o : st.live("objects")) {
            o.addProperty("obj_cus_id", Api.field(o, "adm"));
            if (!o.has("obj_modified")) o.addProperty("obj_modified", yesterday);
            if (!o.has("obj_created")) o.addProperty("obj_created", yesterday);
        }
        for (JsonObject ws : st.live("worksheets")) st.prepareWorksheet(ws);
        return st;
    }

    /** Fills a seeded/planned work order: administration, customer fields, period/material shapes. */
    void prepareWorksheet(JsonObject ws) {
        String adm = Api.field(ws, "adm");
        if (adm.isEmpty()) ws.addProperty("adm", adm = Api.field(ws, "customerid"));
        ws.addProperty("customerid", adm);
        for (String k : new String[]{"status", "EmployeeNr", "WorkStatus", "OrderNr"}) if (!ws.has(k)) ws.addProperty(k, k.equals("status") ? "Klaargezet" : "");
        if (Api.field(ws, "OrderNr").isEmpty()) ws.addProperty("OrderNr", "WO" + Api.field(ws, "id"));
        JsonObject c = find("clients", "debtorno", Api.field(ws, "CustomerDebtorNr"));
        if (c != null) {
            JsonObject inv = find("clients", "debtorno", Api.field(c, "invoiceDebtorNr"));
            if (inv == null) inv = c;
            String[][] map = {{"Name", "name"}, {"DebtorNr", "debtorno"}, {"Street", "street"}, {"StreetNo", "streetno"}, {"Email", "email"},
                    {"ZIP", "zip"}, {"City", "city"}, {"ContactPerson", "contact"}, {"Phone", "phone"}, {"Mobile", "mobile"}, {"Remark", "extra"}};
            for (String[] m : map) {
                put(ws, "Customer" + m[0], Api.field(c, m[1]));
                put(ws, "Customer" + m[0] + "Invoice", Api.field(inv, m[1]));
            }
            put(ws, "CustomerLatitude", Api.field(c, "latitude"));
            put(ws, "CustomerLongitude", Api.field(c, "longitude"));
        }
        JsonObject a = find("addresses", "code", Api.field(ws, "adr_code"));
        if (a != null) {
            ws.addProperty("CustomerStreet", Api.field(a, "address"));
            ws.addProperty("CustomerStreetNo", "");
            ws.addProperty("CustomerZIP", Api.field(a, "zipcode"));
            ws.addProperty("CustomerCity", Api.field(a, "city"));
            ws.addProperty("CustomerLatitude", Api.field(a, "latitude"));
            ws.addProperty("CustomerLongitude", Api.field(a, "longitude"));
        }
        JsonObject p = find("contacts", "cpn_code", Api.field(ws, "cpn_code"));
        if (p != null) {
            ws.addProperty("CustomerContactPerson", Api.field(p, "cpn_name"));
            ws.addProperty("CustomerPhone", Api.field(p, "cpn_phone"));
        }
        Api.convertParts(this, ws, ws);
        if (!ws.has("_rev")) changed(ws);
    }

    static void put(JsonObject o, String k, String v) { if (!o.has(k)) o.addProperty(k, v); }

    /** Replaces date tokens in the seed: $D+n dd-MM-yyyy from today, $W+n from this Monday, $I/$J the same as yyyy-MM-dd, $T+n a timestamp. */
    private static JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) { for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) x.setValue(resolve(x.getValue())); }
        else if (e.isJsonArray()) { JsonArray a = e.getAsJsonArray(); for (int i = 0; i < a.size(); i++) a.set(i, resolve(a.get(i))); }
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = TOKEN.matcher(e.getAsString());
            if (m.matches()) {
                char k = m.group(1).charAt(0);
                int n = Integer.parseInt(m.group(2));
                LocalDate base = k == 'W' || k == 'J' ? LocalDate.now().with(DayOfWeek.MONDAY) : LocalDate.now();
                LocalDate d = base.plusDays(n);
                return new JsonPrimitive(k == 'T' ? d.atTime(9, 0).format(TS) : (k == 'D' || k == 'W' ? d.format(NL) : d.format(ISO)));
            }
        }
        return e;
    }
}
