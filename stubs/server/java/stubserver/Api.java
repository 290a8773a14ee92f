// Stand-in for the company's backend, for tests and local runs only: the /API/10/ endpoints as the app calls them.
package stubserver;

import com.google.gson.*;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.temporal.IsoFields;
import java.util.*;
import java.util.function.*;
import java.util.regex.*;

/**
 * Answers the app's HTTP calls from JSON records held in the shared Store lists. handle logs each
 * request and serves /files/, /kto/ survey pages and the app config directly. It looks up the
 * handler registered in the constructor for the path after /API/10/, and outside OPEN it needs a
 * session found by the upper-cased DEVICEID. Handlers read and change records through filter,
 * scoped, keep and remove, restricted to the request's administration. A handler's Res is sent as
 * is, a JsonElement as JSON, anything else as plain text. save records each order's _rev in the
 * session's delivered map, and workorders sends only orders whose _rev differs from it.
 */
final class Api {
    /** A request: query string and form body merged (body wins); a raw JSON body or raw "key={json}" body kept verbatim. */
    static final class Req {
        private static final Pattern RAW = Pattern.compile("^(\\w+)=([\\[{].*)$", Pattern.DOTALL);
        final String method, path;
        final Map<String, String> p = new LinkedHashMap<>();
        JsonObject sess, emp;
        String adm = "", empNr = "";

        Req(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            parse(query);
            String b = body.trim();
            Matcher m = RAW.matcher(b);
            if (b.startsWith("{") || b.startsWith("[")) p.put("_json", b);
            else if (m.matches()) p.put(m.group(1), m.group(2));
            else parse(b);
        }

        private void parse(String q) {
            if (q == null || q.isEmpty()) return;
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        }

        static String dec(String s) {
            try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
        }

        String get(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }

        JsonElement json(String k) {
            try { return JsonParser.parseString(p.getOrDefault(k, p.getOrDefault("_json", ""))); } catch (RuntimeException e) { return null; }
        }

        /** The first parameter holding a JSON object (for bodies whose field name is not known). */
        JsonObject anyJson() {
            for (String v : p.values()) {
                if (!v.trim().startsWith("{")) continue;
                try { return JsonParser.parseString(v).getAsJsonObject(); } catch (RuntimeException ignored) { }
            }
            return null;
        }
    }

    record Res(int code, String type, byte[] body) { }

    private static final Set<String> OPEN = Set.of("reg/authentication.php", "reg/auth2.php", "reg/send_login_link.php", "reg/index.php", "currentversion/index.php", "trace/distance.php");
    private static final Set<String> DONE = Set.of("Compleet", "Afgehandeld");
    /** Canonical key, alias key pairs: both are written on replies, either is read on requests. */
    private static final Map<String, String[]> ALIAS = Map.of(
            "clients", new String[]{"debtorno", "debiteur_number", "kvkNumber", "kvk_number", "vatNumber", "vat_number", "invoiceDebtorNr", "invoice_debtor_nr"},
            "notes", new String[]{"nte_id", "id", "nte_entity", "entity", "nte_column", "column", "nte_primary", "primary", "nte_content", "content",
                    "nte_created_by", "createdBy", "nte_timestamp_modified", "timestampModified"},
            "addresses", new String[]{"debtorNo", "adr_debtor_nr", "code", "adr_code", "name", "adr_name", "address", "adr_line", "zipcode", "adr_zipcode",
                    "city", "adr_city", "country", "adr_country", "remark", "adr_remark", "latitude", "adr_latitude", "longitude", "adr_longitude"});
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private final Store st;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();

    Api(Store st) {
        this.st = st;
        // Sign-in, licence, company data and reference lists.
        routes.put("reg/authentication.php", this::auth);
        routes.put("reg/auth2.php", this::auth);
        routes.put("reg/send_login_link.php", r -> {
            JsonObject e = st.find("employees", "username", r.get("username"));
            if (e == null) return "0";
            st.live("loginLinks").add(jsonObject("username", field(e, "username"), "code", UUID.randomUUID().toString().replace("-", ""), "created", now()));
            return "1";
        });
        // Requests only recorded; the device licence activation (reg/index.php) is always refused.
        String[][] recorded = {{"reg/index.php", "registrations", "Customer has no available licenses"}, {"registerpush/index.php", "pushRegistrations", "1"},
                {"trace/index.php", "traces", "1"}, {"tasks/sync_task.php", "taskSyncs", "1"}};
        for (String[] x : recorded) routes.put(x[0], r -> { st.live(x[1]).add(copy(r)); return x[2]; });
        routes.put("getinfo/index.php", r -> {
            JsonObject a = st.find("administrations", "id", r.adm).deepCopy();
            a.remove("is_main");
            a.addProperty("logosrc", st.baseUrl + "files/logo.png");
            return a;
        });
        routes.put("currentversion/index.php", r -> st.object("currentVersion"));
        routes.put("reg/custom_fields.php", r -> st.object("customFields"));
        routes.put("hours/hours_settings.php", r -> st.object("hourSettings"));
        routes.put("reg/tablet_settings.php", r -> st.object("tabletSettings"));
        routes.put("reg/employees.php", r -> arr(filter("employees", e -> has(e.getAsJsonArray("adms"), r.adm)),
                e -> jsonObject("firstname", field(e, "firstname"), "lastname", field(e, "lastname"), "number", field(e, "number"), "active", toInt(field(e, "active")), "skills", e.get("skills"))));
        String[][] lists = {{"reg/paymentmethods.php", "paymentmethods"}, {"reg/vat.php", "vat"}, {"reg/hourtypes.php", "hourtypes"},
                {"reg/worktypes.php", "worktypes"}, {"reg/workstatusses.php", "workstatusses"}, {"reg/errors.php", "errors"},
                {"reg/solutions.php", "solutions"}, {"reg/priorities.php", "priorities"}, {"reg/skills.php", "skills"},
                {"reg/material_types.php", "materialtypes"}, {"invoicing/transaction_types.php", "transactiontypes"}, {"flow/flows.php", "flows"},
                {"reg/fields.php", "fields"}, {"form/index.php", "forms"}, {"reg/projects.php", "projects"}, {"reg/snippets.php", "snippets"},
                {"material/categories.php", "categories"}, {"material/material_categories.php", "materialCategories"},
                {"reg/warehouses.php", "warehouses"}, {"material/stock.php", "stock"}, {"clist/contacts.php", "contacts"},
                {"clist/addresses.php", "addresses"}, {"tasks/index.php", "tasks"}, {"tasks/task_categories.php", "taskCategories"}};
        for (String[] l : lists) routes.put(l[0], r -> arr(scoped(l[1], r), x -> out(l[1], x)));
        // The latest tablet data record as one object ({} when none); the schedule of the asked employee.
        routes.put("tabletdata/index.php", r -> { List<JsonObject> l = scoped("tabletData", r); return l.isEmpty() ? new JsonObject() : l.get(l.size() - 1); });
        routes.put("hours/get_schedule.php", r -> arr(filter("schedule", x -> inAdm(x, r.adm)
                && field(x, "esc_emp_nr").equals(r.get("EmployeeNr").isEmpty() ? r.empNr : r.get("EmployeeNr"))), x -> x));
        routes.put("reg/certs.php", r -> arr(scoped("certs", r), c -> {
            c = c.deepCopy();
            for (JsonElement a : c.getAsJsonArray("ecr_attachments"))
                if (field(a.getAsJsonObject(), "eca_url").isEmpty()) a.getAsJsonObject().addProperty("eca_url", st.baseUrl + "files/" + field(a.getAsJsonObject(), "eca_filename"));
            return c;
        }));
        // Work orders.
        routes.put("getworkorders/index.php", this::workorders);
        routes.put("getworkorders/shadow.php", r -> arr(filter("worksheets", w -> inAdm(w, r.adm) && !DONE.contains(field(w, "status"))
                && has(w.getAsJsonArray("shadow"), r.empNr)), w -> {
            w = w.deepCopy();
            for (String k : new String[]{"Date", "Time", "EndDate", "EndTime"}) if (field(w, "ShadowWork" + k).isEmpty()) w.addProperty("ShadowWork" + k, field(w, "Work" + k));
            return w;
        }));
        routes.put("getworkorders/maps.php", this::maps);
        routes.put("getworkorders/sync.php", this::sync);
        for (String x : new String[]{"workorder/index.php", "updateworkorder/index.php", "worksheet/worksheet_complete.php"}) routes.put(x, r -> save(r, true));
        for (String x : new String[]{"worksheet/worksheet_create.php", "updateworkorder/save.php", "worksheet/worksheet_update.php"}) routes.put(x, r -> save(r, false));
        routes.put("updateworkorder/savestatus.php", r -> {
            JsonObject w = r.json("worksheet_data").getAsJsonObject().getAsJsonObject("workorder");
            JsonObject ws = st.worksheet(field(w, "id"));
            if (ws == null) return new Res(404, "text/plain", "Worksheet not found".getBytes(StandardCharsets.UTF_8));
            ws.addProperty("WorkStatus", field(w, "WorkStatus"));
            st.live("statusUpdates").add(w);
            return "1";
        });
        routes.put("updateworkorder/setflagged.php", r -> {
            JsonObject ws = st.worksheet(r.get("worksheet_id"));
            if (ws != null) ws.addProperty("flagged", r.get("status") + " " + r.get("message"));
            st.live("flags").add(copy(r));
            return ws == null ? "0" : "1";
        });
        // The customer survey of an order: its page (url) and the rating, present only once the customer gave one there.
        routes.put("updateworkorder/kto.php", r -> {
            JsonObject ws = st.worksheet(r.get("id"));
            if (ws == null) return new JsonObject();
            JsonObject k = jsonObject("url", st.baseUrl + "kto/" + r.get("id"));
            if (!field(ws, "kto_rating").isEmpty()) k.addProperty("rating", field(ws, "kto_rating"));
            return k;
        });
        routes.put("getworkorders/preview.php", r -> {
            JsonObject ws = st.worksheet(r.get("id"));
            JsonArray forms = new JsonArray();
            JsonArray fs = arr(ws, "Form");
            for (int n = 0; n < fs.size(); n++) {
                JsonObject x = fs.get(n).getAsJsonObject();
                forms.add(jsonObject("id", field(x, "row_id"), "code", field(x, "code"), "name", field(x, "name"), "objectCode", field(x, "obj_code"), "url", formUrl(r.get("id"), n, x)));
            }
            return jsonObject("worksheet", st.baseUrl + "files/worksheet-" + r.get("id") + ".pdf", "forms", forms);
        });
        routes.put("shadowplanning/get.php", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(st.worksheet(r.get("worksheet_id")), "shadow")) out.add(jsonObject("employee_nr", e.getAsString()));
            return out;
        });
        // The full new shadow list of a work order; only HTTP 200 counts as stored.
        routes.put("shadowplanning/put.php", r -> {
            JsonObject ws = st.worksheet(r.get("worksheet_id"));
            JsonElement l = r.json("employees");
            if (ws == null || l == null || !l.isJsonArray()) return text(404, "Worksheet not found");
            JsonArray nrs = new JsonArray();
            for (JsonElement e : l.getAsJsonArray()) nrs.add(field(e.getAsJsonObject(), "employee_nr"));
            ws.add("shadow", nrs);
            st.live("shadowPuts").add(copy(r));
            return "1";
        });
        // The device's order numbers are kept; the server's number only for an order that holds none: [{worksheetid, OrderNr}].
        routes.put("getworkorders/sync_ordernr.php", r -> {
            JsonArray out = new JsonArray();
            JsonElement t = r.json("TabletWorksheets");
            if (t != null && t.isJsonArray()) for (JsonElement e : t.getAsJsonArray()) {
                JsonObject w = st.worksheet(field(e.getAsJsonObject(), "id"));
                String nr = field(e.getAsJsonObject(), "OrderNr");
                if (w == null || !inAdm(w, r.adm)) continue;
                if (!nr.isEmpty()) w.addProperty("OrderNr", nr);
                else if (!field(w, "OrderNr").isEmpty()) out.add(jsonObject("worksheetid", field(w, "id"), "OrderNr", field(w, "OrderNr")));
            }
            st.live("orderNrSyncs").add(copy(r));
            return out;
        });
        // Materials.
        // Every material field the app's update SQL quotes, empty where the office has none (a missing one is null there and throws).
        routes.put("material/index.php", r -> {
            JsonArray a = (JsonArray) paged(r, "materials");
            for (JsonElement m : a) for (String k : "Artikelcode Omschrijving Stukprijs Unit Barcode EANCode VATCode Note".split(" "))
                Store.put(m.getAsJsonObject(), k, "");
            return a;
        });
        // Clients, addresses, contacts, history.
        routes.put("clist/index.php", r -> paged(r, "clients"));
        routes.put("clist/sync_client.php", this::syncClient);
        routes.put("clist/sync_address.php", r -> {
            JsonObject a = in("addresses", r.json("addressData").getAsJsonObject());
            if (field(a, "debtorNo").isEmpty()) a.remove("debtorNo"); // an edit sends no debtor: the address stays its client's
            return out("addresses", keep("addresses", a, "code", r));
        });
        // An edit sends the contact without its debtor number; the contact stays its client's.
        routes.put("clist/sync_contact.php", r -> {
            JsonObject c = r.anyJson();
            if (c != null && field(c, "cpn_debtor_nr").isEmpty()) c.remove("cpn_debtor_nr");
            return keep("contacts", c, "cpn_code", r);
        });
        routes.put("clist/client_info.php", r -> arr(filter("worksheets", w -> inAdm(w, r.adm) && DONE.contains(field(w, "status"))
                && field(w, "CustomerDebtorNr").equals(r.get("CustomerDebtorNr"))), w -> {
            StringBuilder m = new StringBuilder(), p = new StringBuilder();
            for (JsonElement e : arr(w, "WorkMaterials")) m.append(m.length() > 0 ? ", " : "").append(num(toDouble(field(e.getAsJsonObject(), "MaterialNr")))).append(" x ").append(field(e.getAsJsonObject(), "MaterialName"));
            for (JsonElement e : arr(w, "WorkPeriods")) p.append(p.length() > 0 ? ", " : "").append(field(e.getAsJsonObject(), "BeginTime")).append("-").append(field(e.getAsJsonObject(), "EndTime"));
            return jsonObject("Materials", m, "Periods", p, "WorkDescription", field(w, "WorkDescription"), "WorkDate", field(w, "WorkDate"), "Pdf", st.baseUrl + "files/worksheet-" + field(w, "id") + ".pdf");
        }));
        routes.put("clist/history.php", this::history);
        // Objects.
        routes.put("objects/objects.php", this::objects);
        routes.put("objects/update_objects.php", r -> {
            JsonObject x = st.find("objects", "obj_code", r.get("object"));
            if (x == null) return "0";
            x.addProperty(r.get("field"), r.p.getOrDefault("content", ""));
            x.addProperty("obj_modified", now());
            st.live("objectUpdates").add(copy(r));
            return "1";
        });
        routes.put("objects/update_object_part.php", r -> {
            JsonObject p = r.json("ObjectPartData").getAsJsonObject();
            p.addProperty("isLocal", false);
            if (field(p, "opr_id").isEmpty()) p.addProperty("opr_timestamp_create", now());
            p.addProperty("opr_timestamp_mutate", now());
            JsonObject x = keep("parts", p, "opr_id", r).deepCopy();
            if (field(x, "opr_timestamp_delete").isEmpty()) x.remove("opr_timestamp_delete"); // a live part, as objects.php sends it (null, not "")
            return x;
        });
        routes.put("objects/add_object.php", r -> {
            JsonObject x = in("objects", r.json("objectData").getAsJsonObject());
            x.addProperty("obj_cus_id", r.adm);
            if (field(x, "obj_created").isEmpty()) x.addProperty("obj_created", now());
            x.addProperty("obj_modified", now());
            keep("objects", x, "obj_code", r);
            return objectOut(x);
        });
        routes.put("objects/object_documents.php", r -> arr(filter("documents", x -> field(x, "obj").equals(r.get("object"))), x ->
                jsonObject("url", st.baseUrl + "files/" + field(x, "doc_file_ln"), "doc_file_ln", field(x, "doc_file_ln"), "doc_name_ln", field(x, "doc_name_ln"))));
        // Hours, expenses, travel.
        String[][] weekly = {{"hours/get_hours.php", "hours", "hrs_emp_nr", "hrs_date", "hrs_id", "hours/delete_hour.php"},
                {"expenses/get_expenses.php", "expenses", "pre_employee_nr", "pre_date", "pre_id", "expenses/delete_expense.php"},
                {"travel/get_travel.php", "travel", "tra_emp_nr", "tra_date", "tra_id", "travel/delete_travel.php"}};
        for (String[] x : weekly) {
            routes.put(x[0], r -> arr(filter(x[1], h -> field(h, x[2]).equals(r.empNr) && inWeek(field(h, x[3]), r)), h -> h));
            routes.put(x[5], r -> remove(x[1], x[4], r.get(x[4])));
        }
        routes.put("hours/get_pending_hours.php", this::pendingHours);
        routes.put("hours/add_hours.php", this::hour);
        routes.put("hours/update_hours.php", this::hour);
        routes.put("hours/update_hours_status.php", r -> {
            JsonObject h = st.find("hours", "hrs_id", r.get("hrs_id"));
            if (h == null) return "0";
            h.addProperty("hrs_status", toInt(r.get("hrs_status")));
            h.addProperty("hrs_date_modified", now());
            return h;
        });
        routes.put("expenses/add_expenses.php", this::expense);
        routes.put("expenses/update_expenses.php", this::expense);
        routes.put("travel/add_travel.php", this::travel);
        routes.put("travel/update_travel.php", this::travel);
        routes.put("trace/distance.php", this::distance);
        routes.put("getworkorders/daysoff.php", r -> arr(page(filter("daysoff", x -> inAdm(x, r.adm) && field(x, "esh_emp_nr").equals(r.empNr)), toInt(r.get("page")), 100), x -> x));
        // Invoicing.
        routes.put("invoicing/generate_invoice.php", this::generateInvoice);
        routes.put("invoicing/get_invoice.php", r -> invoice(r.get("inv_id")));
        routes.put("invoicing/add_line.php", r -> {
            JsonObject inv = invoice(r.get("inv_id"));
            if (inv == null) return "0";
            line(inv, r.get("iln_description"), toDouble(r.get("iln_amount")), toDouble(r.get("iln_price")), toDouble(r.get("iln_vat_percentage")), toDouble(r.get("iln_discount")), "", "");
            return inv;
        });
        routes.put("invoicing/add_transaction.php", r -> {
            JsonObject inv = invoice(r.get("inv_id"));
            if (inv == null) return "0";
            JsonObject t = copy(r);
            t.remove("DEVICEID");
            t.addProperty("int_timestamp", now());
            inv.getAsJsonArray("transactions").add(t);
            total(inv);
            return inv;
        });
        routes.put("invoicing/send_invoice.php", r -> {
            JsonObject inv = invoice(r.get("inv_id"));
            if (inv == null) return "0";
            inv.addProperty("inv_status", "sent");
            inv.addProperty("inv_type", "DEBIT");
            inv.addProperty("inv_user_send", r.empNr);
            inv.addProperty("inv_timestamp_send", now());
            return inv;
        });
        // Notes and images.
        routes.put("notes/get_notes.php", r -> arr(filter("notes", n -> inAdm(n, r.adm) && field(n, "nte_entity").equals(r.get("nte_entity"))
                && field(n, "nte_column").equals(r.get("nte_column")) && field(n, "nte_primary").equals(r.get("nte_primary"))), n -> out("notes", n)));
        routes.put("notes/add_note.php", r -> {
            JsonObject n = in("notes", r.json("notesData").getAsJsonObject());
            if (toInt(field(n, "nte_id")) == 0) n.addProperty("nte_id", "");
            n.addProperty("nte_created_by", field(r.emp, "firstname") + " " + field(r.emp, "lastname"));
            n.addProperty("nte_timestamp_modified", now());
            return out("notes", keep("notes", n, "nte_id", r));
        });
        routes.put("images/upload.php", r -> {
            JsonObject b = r.json("_json").getAsJsonObject();
            String name = field(b, "fileName").isEmpty() ? "image-" + st.next() + ".jpg" : field(b, "fileName");
            byte[] data = Base64.getMimeDecoder().decode(field(b, "image"));
            st.files.put(name, data);
            JsonObject img = jsonObject("filename", name, "url", st.baseUrl + "files/" + name);
            st.live("images").add(img);
            return jsonObject("uploadedImage", img);
        });
    }

    Res handle(Req r) {
        StringBuilder b = new StringBuilder(r.method + " " + r.path);
        r.p.forEach((k, v) -> b.append(b.indexOf("?") < 0 ? '?' : '&').append(k).append('=').append(v.length() > 80 ? v.substring(0, 80) + "..." : v));
        st.log.add(b.toString());
        if (r.path.startsWith("/files/")) return file(Req.dec(r.path.substring(7)));
        if (r.path.startsWith("/kto/")) return survey(r.path.substring(5), r.get("rating"));
        if (r.path.equals("/application_config.json")) return text(200, appConfig(st.baseUrl));
        Function<Req, Object> f = r.path.startsWith("/API/10/") ? routes.get(r.path.substring(8)) : null;
        if (f == null) return text(404, "Not found");
        String ep = r.path.substring(8);
        r.sess = st.sessions.get(r.get("DEVICEID").toUpperCase());
        if (r.sess == null && !OPEN.contains(ep))
            return ep.equals("getworkorders/index.php") ? text(200, "{\"status\":\"not connected\"}") : text(401, "[]");
        if (r.sess != null) {
            r.empNr = field(r.sess, "emp");
            r.emp = st.find("employees", "number", r.empNr);
            r.adm = r.emp != null && has(r.emp.getAsJsonArray("adms"), r.get("CUID")) ? r.get("CUID") : field(r.sess, "adm");
        }
        Object out = f.apply(r);
        if (out instanceof Res) return (Res) out;
        if (out instanceof JsonElement) return new Res(200, "application/json; charset=utf-8", gson.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
        return text(200, String.valueOf(out));
    }

    static String appConfig(String url) {
        JsonArray a = new JsonArray();
        // one entry: with no entry of the active environment's code, the app uses the first one
        a.add(jsonObject("brand", "Local", "code", "LOCAL", "label", "Local stand-in", "production", true, "url", url));
        return a.toString();
    }

    // ---- sign-in ----

    private Object auth(Req r) {
        JsonObject e;
        if (!r.get("magiclink").isEmpty()) {
            JsonObject link = st.find("loginLinks", "code", r.get("magiclink"));
            if (link == null || LocalDateTime.parse(field(link, "created"), Store.TS).isBefore(LocalDateTime.now().minusHours(24))) return text(401, "Link expired");
            e = st.find("employees", "username", field(link, "username"));
        } else {
            e = null;
            for (JsonObject x : st.live("employees")) if (field(x, "username").equalsIgnoreCase(r.get("username"))) e = x;
            if (e == null || !field(e, "password").equals(r.p.getOrDefault("password", ""))) return text(401, "Incorrect credentials");
        }
        if (e == null) return text(401, "Employee not found");
        if (toInt(field(e, "active")) == 0) return text(401, "Employee not active");
        String token = r.get("DEVICEID").toUpperCase();
        if (token.isEmpty()) token = "DEV-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        // The employee is still signed in on another device (seed "activeSessions"): a pre-flight login gets that
        // session back with a 401; a login without pre-flight check takes the session over.
        for (JsonObject x : st.list("activeSessions")) {
            if (!field(x, "EmployeeNr").equals(field(e, "number")) || field(x, "deviceid").equalsIgnoreCase(token)) continue;
            if (r.get("preFlightCheck").equals("1")) return text(401, x.toString());
            synchronized (st) { st.live("activeSessions").remove(x); st.sessions.remove(field(x, "deviceid").toUpperCase()); }
        }
        JsonArray adms = e.getAsJsonArray("adms");
        String adm = has(adms, r.get("administration_customerid")) ? r.get("administration_customerid") : adms.get(0).getAsString();
        JsonObject sess = st.sessions.get(token);
        if (sess == null || !field(sess, "emp").equals(field(e, "number"))) st.sessions.put(token, sess = jsonObject("emp", field(e, "number"), "delivered", new JsonObject()));
        sess.addProperty("adm", adm);
        st.live("logins").add(jsonObject("token", token, "employee", field(e, "number"), "adm", adm, "preFlightCheck", r.get("preFlightCheck"), "checkActivation", r.get("checkActivation"), "time", now()));
        JsonArray admins = new JsonArray();
        for (JsonElement a : adms) {
            JsonObject ad = st.find("administrations", "id", a.getAsString());
            admins.add(jsonObject("id", a.getAsString(), "company", field(ad, "company"), "is_main", a.equals(adms.get(0)) ? "1" : "0"));
        }
        return jsonObject("token", token, "cuid", adm, "number", field(e, "number"), "firstname", field(e, "firstname"), "lastname", field(e, "lastname"),
                "email", field(e, "email"), "warehouse", field(e, "warehouse"), "usrId", field(e, "usrId"), "usr_id", field(e, "usrId"), "skills", e.get("skills"),
                "plan", field(e, "plan"), "activeAdministration", adm, "active_administration", adm, "administrations", admins,
                "address", field(e, "address"), "zipcode", field(e, "zipcode"), "city", field(e, "city"));
    }

    // ---- work orders ----

    private Object workorders(Req r) {
        String status = r.get("status");
        if (!status.isEmpty())
            return arr(page(filter("worksheets", w -> inAdm(w, r.adm) && field(w, "EmployeeNr").equals(r.empNr) && field(w, "status").equals(status)), toInt(r.get("page")), 100), w -> w);
        JsonObject delivered = r.sess.getAsJsonObject("delivered");
        JsonArray out = new JsonArray();
        for (JsonObject w : filter("worksheets", w -> inAdm(w, r.adm) && field(w, "EmployeeNr").equals(r.empNr) && !DONE.contains(field(w, "status"))))
            if (!field(delivered, field(w, "id")).equals(field(w, "_rev"))) {
                out.add(w);
                delivered.addProperty(field(w, "id"), field(w, "_rev"));
            }
        return out;
    }

    private Object maps(Req r) {
        if (!r.get("geo_id").isEmpty()) {
            JsonObject w = st.worksheet(r.get("geo_id"));
            if (w == null) return "0";
            w.addProperty("CustomerLatitude", r.get("latitude"));
            w.addProperty("CustomerLongitude", r.get("longitude"));
            return "1";
        }
        if (!r.get("id").isEmpty() || !r.get("unassign_id").isEmpty()) {
            boolean claim = !r.get("id").isEmpty();
            JsonObject w = st.worksheet(claim ? r.get("id") : r.get("unassign_id"));
            if (w == null || DONE.contains(field(w, "status")) || !field(w, "EmployeeNr").equals(claim ? "" : r.empNr)) return "0";
            w.addProperty("EmployeeNr", claim ? r.empNr : "");
            st.changed(w);
            return "1";
        }
        return arr(filter("worksheets", w -> inAdm(w, r.adm) && field(w, "EmployeeNr").isEmpty() && !DONE.contains(field(w, "status"))), w -> w);
    }

    private Object sync(Req r) {
        JsonArray out = new JsonArray();
        JsonElement tablet = r.json("TabletWorksheets");
        if (tablet == null || !tablet.isJsonArray()) return "";
        for (JsonElement e : tablet.getAsJsonArray()) {
            JsonObject t = e.getAsJsonObject();
            String id = field(t, "id");
            if (id.isEmpty() || id.equals("null")) continue;
            JsonObject w = st.worksheet(id);
            JsonArray ch = new JsonArray();
            if (w == null || !(field(w, "EmployeeNr").equals(r.empNr) || has(w.getAsJsonArray("shadow"), r.empNr))) ch.add("1");
            else if (DONE.contains(field(w, "status"))) ch.add("4");
            else {
                String[][] f = {{"WorkDate", "2"}, {"WorkTime", "3"}, {"WorkEndDate", "5"}, {"WorkEndTime", "6"}};
                for (String[] x : f) if (t.has(x[0]) && !field(t, x[0]).equals(field(w, x[0]))) ch.add(x[1]);
                if (t.has("CustomerDebtorNr") && !field(t, "CustomerDebtorNr").equals(field(w, "CustomerDebtorNr"))) ch.add("7");
            }
            if (ch.size() == 0) continue;
            JsonObject x = w == null ? t : w;
            out.add(jsonObject("worksheetid", id, "customerid", field(x, "customerid"), "CustomerDebtorNr", field(x, "CustomerDebtorNr"),
                    "CustomerDebtorNrInvoice", field(x, "CustomerDebtorNrInvoice"),
                    "WorkAddress", (field(x, "CustomerStreet") + " " + field(x, "CustomerStreetNo")).trim() + ", " + field(x, "CustomerCity"),
                    "WorkDate", field(x, "WorkDate"), "WorkTime", field(x, "WorkTime"), "WorkEndDate", field(x, "WorkEndDate"), "WorkEndTime", field(x, "WorkEndTime"), "changes", ch));
        }
        return out;
    }

    private static final Set<String> NOT_COPIED = Set.of("id", "tempId", "WorkPeriods", "WorkMaterials", "WorkImages", "WorkFiles", "Form", "SignatureImage",
            "ChangedEmployeeNr", "ExtWorkorderNr", "SkipImageProcessing", "SkipFileProcessing", "SkipFormProcessing", "status", "customerid", "adm");

    /** Work order saves and sends: a new one answers its id as plain text, a known one its latest version. */
    private Object save(Req r, boolean send) {
        JsonObject w = r.json("worksheet_data").getAsJsonObject().getAsJsonObject("workorder");
        String id = field(w, "id");
        boolean isNew = id.isEmpty() || id.equals("null");
        JsonObject ws = isNew ? null : st.worksheet(id);
        if (ws == null) {
            ws = jsonObject("id", isNew ? st.next() : id, "adm", r.adm, "customerid", r.adm, "EmployeeNr", r.empNr, "CreationDate", LocalDate.now().format(Store.NL), "tempId", field(w, "tempId"));
            st.live("worksheets").add(ws);
        }
        st.live("worksheetPosts").add(jsonObject("endpoint", r.path.substring(8), "id", field(ws, "id"), "employee", r.empNr, "workorder", w));
        for (Map.Entry<String, JsonElement> e : w.entrySet()) if (!NOT_COPIED.contains(e.getKey())) ws.add(e.getKey(), e.getValue());
        convertParts(st, w, ws);
        if (!w.has("SkipImageProcessing") || !w.get("SkipImageProcessing").getAsBoolean()) ws.add("WorkImages", w.has("WorkImages") ? w.get("WorkImages") : new JsonArray());
        if (!w.has("SkipFileProcessing") || !w.get("SkipFileProcessing").getAsBoolean()) storeDocuments(ws, arr(w, "WorkFiles"));
        if ((!w.has("SkipFormProcessing") || !w.get("SkipFormProcessing").getAsBoolean()) && w.get("Form") instanceof JsonArray) ws.add("Form", w.get("Form"));
        if (!field(w, "SignatureImage").isEmpty()) ws.addProperty("Signature", field(w, "SignatureImage"));
        if (!field(w, "ExtWorkorderNr").isEmpty()) ws.addProperty("WorkorderNo", field(w, "ExtWorkorderNr"));
        if (!field(w, "ChangedEmployeeNr").isEmpty()) {
            ws.addProperty("EmployeeNr", field(w, "ChangedEmployeeNr"));
            ws.addProperty("ChangedEmployee", field(w, "ChangedEmployeeNr"));
        }
        if (send) ws.addProperty("status", "Compleet");
        else if (!DONE.contains(field(ws, "status"))) ws.addProperty("status", "Bewaard");
        if (send && !ws.has("_stockBooked")) {
            ws.addProperty("_stockBooked", true);
            for (JsonElement e : arr(ws, "WorkMaterials")) {
                JsonObject m = e.getAsJsonObject();
                for (JsonObject s : st.live("stock"))
                    if (field(s, "wsa_article_code").equals(field(m, "MaterialCode")) && field(s, "wsa_wse_code").equals(field(m, "MaterialWarehouseCode")))
                        s.addProperty("wsa_current_amount", num(toDouble(field(s, "wsa_current_amount")) - toDouble(field(m, "MaterialNr"))));
            }
        }
        st.changed(ws);
        r.sess.getAsJsonObject("delivered").addProperty(field(ws, "id"), field(ws, "_rev"));
        return isNew ? field(ws, "id") : ws;
    }

    /** Turns posted periods (WorkDate/BeginTime/EndTime) and materials (strings) into the shapes the app reads back. */
    static void convertParts(Store st, JsonObject src, JsonObject ws) {
        if (src.get("WorkPeriods") instanceof JsonArray) {
            JsonArray out = new JsonArray();
            int n = 0;
            for (JsonElement e : src.getAsJsonArray("WorkPeriods")) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                if (!p.has("datum")) {
                    LocalDate day = date(field(p, "WorkDate"));
                    p.add("datum", cal(day, "00:00"));
                    p.add("begin", cal(day, field(p, "BeginTime")));
                    p.add("eind", cal(day, field(p, "EndTime")));
                    String[][] m = {{"totaal", "TotalTime"}, {"opmerking", "WorkRemark"}, {"checked", "Travel"}, {"break_time", "WorkBreak"}};
                    for (String[] k : m) p.addProperty(k[0], field(p, k[1]));
                    JsonObject ht = st.find("hourtypes", "code", field(p, "wrk_per_hrt_code"));
                    if (ht != null) p.add("hourType", ht.deepCopy());
                }
                p.addProperty("id", ++n);
                out.add(p);
            }
            ws.add("WorkPeriods", out);
        }
        if (src.get("WorkMaterials") instanceof JsonArray) {
            JsonArray out = new JsonArray();
            for (JsonElement e : src.getAsJsonArray("WorkMaterials")) {
                JsonObject m = e.getAsJsonObject().deepCopy();
                double nr = toDouble(field(m, "MaterialNr")), pr = toDouble(field(m, "MaterialPrice")), tot = toDouble(field(m, "MaterialTotalPrice"));
                m.addProperty("MaterialNr", nr);
                m.addProperty("MaterialPrice", pr);
                m.addProperty("MaterialTotalPrice", tot == 0 ? nr * pr : tot);
                if (!m.has("materialOriginalPrice")) m.addProperty("materialOriginalPrice", field(m, "MaterialOriginalPrice").isEmpty() ? field(m, "MaterialPrice") : field(m, "MaterialOriginalPrice"));
                out.add(m);
            }
            ws.add("WorkMaterials", out);
        }
    }

    private Object history(Req r) {
        String type = r.get("history_type"), debtor = r.get("CustomerDebtorNr");
        JsonObject ref = st.worksheet(r.get("worksheet_id"));
        JsonArray out = new JsonArray();
        for (JsonObject w : filter("worksheets", w -> inAdm(w, r.adm) && DONE.contains(field(w, "status")))) {
            boolean match;
            switch (type) {
                case "history_invoice": match = field(w, "CustomerDebtorNrInvoice").equals(debtor); break;
                case "history_address": match = field(w, "adr_code").equals(r.get("adr_code")); break;
                case "history_object": match = has(w.getAsJsonArray("WorkObjects"), r.get("obj_code")); break;
                case "history_project": match = ref != null && !field(ref, "ProjectNr").isEmpty() && field(w, "ProjectNr").equals(field(ref, "ProjectNr")); break;
                case "history_external_project": match = ref != null && !field(ref, "ExternProjectNr").isEmpty() && field(w, "ExternProjectNr").equals(field(ref, "ExternProjectNr")); break;
                default: match = field(w, "CustomerDebtorNr").equals(debtor);
            }
            if (!match) continue;
            out.add(jsonObject("Pdf", st.baseUrl + "files/worksheet-" + field(w, "id") + ".pdf", "RowDescription", field(w, "WorkDescription"), "RowType", "worksheet", "WorkDate", field(w, "WorkDate")));
            JsonArray fs = arr(w, "Form");
            for (int n = 0; n < fs.size(); n++)
                out.add(jsonObject("Pdf", formUrl(field(w, "id"), n, fs.get(n).getAsJsonObject()), "RowDescription", field(fs.get(n).getAsJsonObject(), "name"), "RowType", "form", "WorkDate", field(w, "WorkDate")));
        }
        return out;
    }

    // ---- clients, objects ----

    private Object paged(Req r, String list) {
        String since = r.get("updated_at");
        int size = r.get("pageSize").isEmpty() ? 10000 : toInt(r.get("pageSize"));
        return arr(page(filter(list, x -> inAdm(x, r.adm) && (since.isEmpty() || field(x, "_updated").compareTo(since) > 0)), toInt(r.get("page")), size), x -> out(list, x));
    }

    private Object syncClient(Req r) {
        JsonObject c = new JsonObject();
        for (String k : new String[]{"name", "street", "streetno", "zip", "city", "contact", "phone", "mobile", "email", "werkbonmailto", "extra", "latitude", "longitude", "kvk_number", "vat_number"})
            if (r.p.containsKey(k)) c.addProperty(k, r.get(k));
        c.addProperty("debtorno", r.get("debiteur_number"));
        if (r.get("name").isEmpty()) return jsonObject("result", false, "message", "Name is required");
        return jsonObject("result", true, "client", out("clients", keep("clients", in("clients", c), "debtorno", r)));
    }

    private Object objects(Req r) {
        String since = r.get("obj_modified");
        List<JsonObject> l = filter("objects", x -> {
            if (!inAdm(x, r.adm) || (!since.isEmpty() && field(x, "obj_modified").compareTo(since) <= 0)) return false;
            if (!r.get("debtor").isEmpty() && !field(x, "obj_debiteur_nummer").equals(r.get("debtor"))) return false;
            for (Map.Entry<String, String> p : r.p.entrySet())
                if (p.getKey().startsWith("obj_") && !p.getKey().equals("obj_modified") && !field(x, p.getKey()).equals(p.getValue())) return false;
            return true;
        });
        return arr(page(l, toInt(r.get("offset")) / 1000, 1000), this::objectOut);
    }

    /**
     * The object fields the app reads (WorkorderObject); each is answered, empty where the office has none, as a backend's table
     * columns are. The image stays out where there is none: the app takes a missing image as null (its SQL gives it a fallback,
     * its screens hide the image), and the image loader refuses an empty path.
     */
    private static final String[] OBJECT_FIELDS = ("obj_id obj_cus_id obj_code obj_adr_code obj_sup_code obj_debiteur_nummer obj_obj_code obj_image_string "
            + "obj_thumb_string obj_description obj_price obj_floor_level obj_location obj_type obj_model obj_brand obj_date_warranty_expires obj_date_last_inspection "
            + "obj_date_installation obj_serialnumber obj_modified obj_created obj_resource obj_resource_category obj_resource_tariff_hour obj_resource_tariff_half_day "
            + "obj_resource_tariff_day obj_resource_tariff_week obj_latitude obj_longitude obj_qr_url_1 obj_template obj_template_description").split(" ");

    private JsonObject objectOut(JsonObject x) {
        JsonObject o = out("objects", x);
        for (String k : OBJECT_FIELDS) if (field(o, k).isEmpty()) o.addProperty(k, "");
        for (int n = 1; n <= 20; n++) if (field(o, "obj_freefield_" + n).isEmpty()) o.addProperty("obj_freefield_" + n, "");
        JsonArray parts = new JsonArray();
        for (JsonObject p : st.live("parts")) if (field(p, "opr_obj_code").equals(field(x, "obj_code")) && field(p, "opr_timestamp_delete").isEmpty()) {
            JsonObject q = p.deepCopy(); // a live part has no delete timestamp (null, not "")
            q.remove("opr_timestamp_delete");
            parts.add(q);
        }
        o.add("parts", parts);
        JsonObject sup = st.find("suppliers", "sup_code", field(x, "obj_sup_code"));
        if (sup != null) o.add("supplier", sup);
        return o;
    }

    // ---- hours, expenses, travel ----

    private Object hour(Req r) {
        JsonObject h = jsonObject("hrs_date", r.get("hrs_date"), "hrs_debtor_nr", r.get("hrs_debtor_nr"), "hrs_emp_nr", r.get("hrs_employee_nr").isEmpty() ? r.empNr : r.get("hrs_employee_nr"),
                "hrs_start", hms(r.get("hrs_start_time")), "hrs_end", hms(r.get("hrs_end_time")), "hrs_break", String.valueOf(toInt(r.get("hrs_break"))), "hrs_amount", num(toDouble(r.get("hrs_amount"))),
                "hrs_description", r.get("hrs_description"), "hrs_hrt_hour_type", r.get("hrs_hrt_hour_type"), "hrs_project_nr", r.get("hrs_project_nr"),
                "hrs_obj_code", r.get("hrs_obj_code"), "hrs_status", toInt(r.get("hrs_status")), "hrs_id", r.get("hrs_id"), "hrs_date_modified", now(), "hrs_modified_by", r.empNr);
        int min = minutes(r.get("hrs_end_time")) - minutes(r.get("hrs_start_time")) - toInt(r.get("hrs_break"));
        h.addProperty("TotalTime", String.format("%02d:%02d", Math.max(min, 0) / 60, Math.max(min, 0) % 60));
        JsonObject ht = st.find("hourtypes", "code", r.get("hrs_hrt_hour_type"));
        h.addProperty("hrs_billable", ht == null ? "1" : field(ht, "billable"));
        if (r.get("hrs_id").isEmpty()) {
            h.addProperty("hrs_date_created", now());
            h.addProperty("hrs_created_by", r.empNr);
        }
        return keep("hours", h, "hrs_id", r);
    }

    /** Hours not yet booked: the periods of the employee's sent work orders ("Compleet") in the asked week, with their time as hrs_pending_amount. */
    private Object pendingHours(Req r) {
        String emp = r.get("employeeNr").isEmpty() ? r.empNr : r.get("employeeNr");
        JsonArray out = new JsonArray();
        for (JsonObject w : filter("worksheets", w -> inAdm(w, r.adm) && field(w, "status").equals("Compleet")))
            for (JsonElement e : arr(w, "WorkPeriods")) {
                JsonObject p = e.getAsJsonObject(), c = p.get("datum") instanceof JsonObject ? p.getAsJsonObject("datum") : null;
                String day = (c == null ? date(field(p, "WorkDate")) : LocalDate.of(toInt(field(c, "year")), toInt(field(c, "month")) + 1, toInt(field(c, "dayOfMonth")))).format(Store.ISO);
                if (!field(p, "wrk_per_employee_nr").equals(emp) || !inWeek(day, r)) continue;
                out.add(jsonObject("hrs_period_id", field(w, "id") + "-" + field(p, "id"), "hrs_date", day, "hrs_start", hm(p, "BeginTime", "begin"), "hrs_end", hm(p, "EndTime", "eind"),
                        "hrs_pending_amount", field(p, "TotalTime").isEmpty() ? field(p, "totaal") : field(p, "TotalTime"), "hrs_emp_nr", emp, "hrs_debtor_nr", field(w, "CustomerDebtorNr"),
                        "hrs_order_nr", field(w, "OrderNr"), "hrs_order_description", field(w, "WorkDescription"), "hrs_description", field(p, "WorkRemark"),
                        "hrs_hrt_hour_type", field(p, "wrk_per_hrt_code"), "hrs_status", 0));
            }
        return out;
    }

    private static String hm(JsonObject p, String text, String cal) {
        if (!field(p, text).isEmpty() || !(p.get(cal) instanceof JsonObject)) return field(p, text);
        JsonObject c = p.getAsJsonObject(cal);
        return String.format("%02d:%02d", toInt(field(c, "hourOfDay")), toInt(field(c, "minute")));
    }

    private Object expense(Req r) {
        JsonObject x = prefixed(r, "pre_");
        if (field(x, "pre_employee_nr").isEmpty()) x.addProperty("pre_employee_nr", r.empNr);
        x.addProperty("pre_status", toInt(r.get("pre_status")));
        // The app sends one price, what the employee paid: the cost price its form reads back. Amount and sale price
        // (the app shows amount x sale price) are the office's: a new expense is one at that price; an update keeps
        // them, but a sale price that was the paid price follows the new one.
        JsonObject old = field(x, "pre_id").isEmpty() ? null : st.find("expenses", "pre_id", field(x, "pre_id"));
        if (old == null) x.addProperty("pre_amount", "1");
        if (old == null || field(old, "pre_sale_price").equals(field(old, "pre_cost_price"))) x.addProperty("pre_sale_price", field(x, "pre_price"));
        x.addProperty("pre_cost_price", field(x, "pre_price"));
        if (!field(x, "pre_attachment_data").isEmpty()) {
            String name = "expense-" + st.next() + "-" + (field(x, "pre_attachment_name").isEmpty() ? "receipt.jpg" : field(x, "pre_attachment_name"));
            st.files.put(name, Base64.getMimeDecoder().decode(field(x, "pre_attachment_data")));
            x.remove("pre_attachment_data");
            x.addProperty("pre_attachment", name);
            x.addProperty("pre_attachment_url", st.baseUrl + "files/" + name);
        }
        if (field(x, "pre_id").isEmpty()) x.addProperty("pre_timestamp_added", now());
        return keep("expenses", x, "pre_id", r);
    }

    private Object travel(Req r) {
        JsonObject x = prefixed(r, "tra_");
        if (field(x, "tra_emp_nr").isEmpty()) x.addProperty("tra_emp_nr", r.empNr);
        x.addProperty("tra_status", toInt(r.get("tra_status")));
        x.addProperty("tra_distance", toInt(r.get("tra_distance")));
        x.addProperty(field(x, "tra_id").isEmpty() ? "tra_date_created" : "tra_date_modified", now());
        return keep("travel", x, "tra_id", r);
    }

    /** Road distance in km between two addresses known to the stand-in (clients, work addresses, employees); 0 when unknown. */
    private Object distance(Req r) {
        double[] a = locate(r.get("from")), b = locate(r.get("to"));
        if (a == null || b == null) return "0";
        double la = Math.toRadians(b[0] - a[0]), lo = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(la / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(lo / 2), 2);
        return String.valueOf(Math.round(6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)) * 1.25));
    }

    private double[] locate(String text) {
        String t = text.toLowerCase();
        String[][] keys = {{"clients", "street", "city"}, {"addresses", "address", "city"}, {"employees", "address", "city"}};
        for (String[] k : keys)
            for (JsonObject x : st.live(k[0]))
                if (!field(x, k[1]).isEmpty() && t.contains(field(x, k[1]).toLowerCase()) && t.contains(field(x, k[2]).toLowerCase()) && !field(x, "latitude").isEmpty())
                    return new double[]{toDouble(field(x, "latitude")), toDouble(field(x, "longitude"))};
        return null;
    }

    // ---- invoicing ----

    private Object generateInvoice(Req r) {
        JsonObject w = st.worksheet(r.get("workorder_id"));
        if (w == null) return "0";
        String n = st.next();
        String debtor = field(w, "CustomerDebtorNrInvoice").isEmpty() ? field(w, "CustomerDebtorNr") : field(w, "CustomerDebtorNrInvoice");
        JsonObject c = st.find("clients", "debtorno", debtor);
        JsonObject inv = jsonObject("inv_id", n, "inv_cus_id", r.adm, "inv_worksheet_id", field(w, "id"), "inv_type", "CONCEPT_DEBIT", "inv_currency_code", "EUR", "inv_currency_symbol", "\u20ac",
                "inv_description", field(w, "WorkDescription"), "inv_invoice_debtor_nr", debtor, "inv_invoice_debtor_name", c == null ? field(w, "CustomerName") : field(c, "name"),
                "inv_invoice_debtor_email", c == null ? field(w, "CustomerEmail") : field(c, "email"), "inv_number_numeric", n, "inv_number_formatted", "INV-" + n,
                "inv_status", "concept", "inv_reference", field(w, "OrderNr"), "inv_date", LocalDate.now().format(Store.ISO),
                "inv_due_date", LocalDate.now().plusDays(14).format(Store.ISO), "inv_due_days", "14", "inv_user_create", r.empNr, "inv_timestamp_create", now(),
                "iln_lines", new JsonArray(), "transactions", new JsonArray());
        for (JsonElement e : arr(w, "WorkMaterials")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject mat = st.find("materials", "Artikelcode", field(m, "MaterialCode"));
            JsonObject vat = mat == null ? null : st.find("vat", "vat_code", field(mat, "VATCode"));
            line(inv, field(m, "MaterialName"), toDouble(field(m, "MaterialNr")), toDouble(field(m, "MaterialPrice")), vat == null ? 21 : toDouble(field(vat, "vat_percentage")), 0, field(m, "MaterialCode"), "");
        }
        for (JsonElement e : arr(w, "WorkPeriods")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject ht = st.find("hourtypes", "code", field(p, "wrk_per_hrt_code"));
            if (ht != null && field(ht, "billable").equals("0")) continue;
            line(inv, (ht == null ? "Hours" : field(ht, "name")) + " " + field(p, "WorkDate"), minutes(field(p, "TotalTime")) / 60.0, ht == null ? 0 : toDouble(field(ht, "sale_price")), 21, 0, "", field(p, "wrk_per_hrt_code"));
        }
        st.live("invoices").add(inv);
        return inv;
    }

    private JsonObject invoice(String id) { return st.find("invoices", "inv_id", id); }

    private void line(JsonObject inv, String desc, double amount, double price, double vat, double discount, String code, String hourType) {
        JsonArray lines = inv.getAsJsonArray("iln_lines");
        amount = round(amount); // the backend keeps a line's quantity with two decimals; its totals follow from it
        double gross = amount * price, disc = gross * discount / 100, excl = gross - disc, tax = excl * vat / 100;
        lines.add(jsonObject("iln_id", st.next(), "iln_inv_id", field(inv, "inv_id"), "iln_order", String.valueOf(lines.size() + 1), "iln_material_code", code,
                "iln_material_hourtype", hourType, "iln_description", desc, "iln_amount", amount, "iln_price", price, "iln_vat_percentage", vat,
                "iln_discount", discount, "iln_total", round(excl), "iln_total_discount", round(disc), "iln_total_vat", round(tax),
                "iln_total_excl", round(excl), "iln_total_incl", round(excl + tax)));
        total(inv);
    }

    private static void total(JsonObject inv) {
        double excl = 0, incl = 0, paid = 0;
        for (JsonElement e : inv.getAsJsonArray("iln_lines")) {
            excl += e.getAsJsonObject().get("iln_total_excl").getAsDouble();
            incl += e.getAsJsonObject().get("iln_total_incl").getAsDouble();
        }
        for (JsonElement e : inv.getAsJsonArray("transactions")) paid += toDouble(field(e.getAsJsonObject(), "int_amount"));
        inv.addProperty("inv_amount_excl", round(excl));
        inv.addProperty("inv_amount", round(incl));
        inv.addProperty("inv_balance", round(paid)); // the app reads the balance as the amount paid
        if (paid > 0 && incl - paid <= 0.005) {
            inv.addProperty("inv_status", "PAYED");
            inv.addProperty("inv_timestamp_payed", now());
        }
        inv.addProperty("inv_timestamp_mutate", now());
    }

    // ---- files ----

    private static final Pattern WORKSHEET_PDF = Pattern.compile("worksheet-(\\w+)\\.pdf"), FORM_PDF = Pattern.compile("form-(\\w+)-(\\d+)-.*\\.pdf");

    private Res file(String name) {
        byte[] b = st.files.get(name);
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "text/html; charset=utf-8";
        if (b == null) {
            if (name.endsWith(".pdf")) b = pdf(name);
            else if (name.endsWith(".png") || name.endsWith(".jpg")) { b = Base64.getDecoder().decode(PNG); type = "image/png"; }
            else b = ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        return new Res(200, type, b);
    }

    /** A work order's or form's PDF rendered from the order as stored now; any other PDF shows its file name. */
    private byte[] pdf(String name) {
        Matcher m = WORKSHEET_PDF.matcher(name), f = FORM_PDF.matcher(name);
        JsonObject w = m.matches() ? st.worksheet(m.group(1)) : f.matches() ? st.worksheet(f.group(1)) : null;
        if (w != null && m.matches()) return Pdf.worksheet(w, st.find("administrations", "id", field(w, "adm")));
        if (w != null && toInt(f.group(2)) < arr(w, "Form").size()) return Pdf.form(w, arr(w, "Form").get(toInt(f.group(2))).getAsJsonObject());
        return Pdf.render(List.of(name));
    }

    private String formUrl(String worksheetId, int n, JsonObject form) { return st.baseUrl + "files/form-" + worksheetId + "-" + n + "-" + field(form, "code") + ".pdf"; }

    /** Documents the app sent with their data: kept as files of the stand-in under its own url; one of the same name replaces the earlier one. */
    private void storeDocuments(JsonObject ws, JsonArray posted) {
        JsonArray docs = arr(ws, "documents");
        for (JsonElement e : posted) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            if (!field(d, "data").isEmpty()) {
                String name = "doc-" + field(ws, "id") + "-" + st.next() + "/" + (field(d, "name").isEmpty() ? "document" : field(d, "name"));
                st.files.put(name, Base64.getMimeDecoder().decode(field(d, "data")));
                d.remove("data");
                d.remove("uri");
                d.addProperty("url", st.baseUrl + "files/" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/"));
            }
            for (int k = docs.size() - 1; k >= 0; k--) if (field(docs.get(k).getAsJsonObject(), "name").equals(field(d, "name"))) docs.remove(k);
            docs.add(d);
        }
        ws.add("documents", docs);
    }

    /** The customer's survey page of an order (the rating url): a rating sent to it is stored with the order. */
    private Res survey(String id, String rating) {
        JsonObject ws = st.worksheet(id);
        if (ws == null) return text(404, "Not found");
        if (!rating.isEmpty()) {
            ws.addProperty("kto_rating", rating);
            st.live("ratings").add(jsonObject("id", id, "rating", rating, "time", now()));
        }
        StringBuilder h = new StringBuilder("<html><body><h1>Work order " + field(ws, "OrderNr") + "</h1>");
        if (field(ws, "kto_rating").isEmpty()) {
            h.append("<form method=\"get\"><p>How satisfied are you with our work?</p><select name=\"rating\">");
            for (int n = 10; n >= 1; n--) h.append("<option>").append(n).append("</option>");
            h.append("</select> <button type=\"submit\">Send</button></form>");
        } else h.append("<p>Thank you! Your rating: ").append(field(ws, "kto_rating").replace("&", "&amp;").replace("<", "&lt;")).append("</p>");
        return new Res(200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    /** Stores a record in a list, updating the one with the same id (new id when empty); returns it. */
    private JsonObject keep(String list, JsonObject x, String idKey, Req r) {
        if (x == null) x = new JsonObject();
        if (!x.has("adm")) x.addProperty("adm", r.adm);
        if (field(x, idKey).startsWith("RAND_")) x.addProperty(idKey, "");
        x.addProperty("_updated", now());
        JsonObject old = field(x, idKey).isEmpty() ? null : st.find(list, idKey, field(x, idKey));
        if (old == null) {
            if (field(x, idKey).isEmpty()) x.addProperty(idKey, st.next());
            st.live(list).add(x);
            return x;
        }
        for (Map.Entry<String, JsonElement> e : x.entrySet()) old.add(e.getKey(), e.getValue());
        return old;
    }

    private Object remove(String list, String key, String id) {
        JsonObject x = st.find(list, key, id);
        if (x == null) return "0";
        st.live(list).remove(x);
        st.live("deleted").add(jsonObject("list", list, "record", x));
        return x;
    }

    private List<JsonObject> filter(String list, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : st.live(list)) if (p.test(x)) out.add(x);
        return out;
    }

    /** Records of the request's administration, and of its employee where they carry "emp". */
    private List<JsonObject> scoped(String list, Req r) { return filter(list, x -> inAdm(x, r.adm) && (!x.has("emp") || field(x, "emp").equals(r.empNr))); }

    private static boolean inAdm(JsonObject x, String adm) { return field(x, "adm").isEmpty() || field(x, "adm").equals(adm); }

    private static <T> List<T> page(List<T> l, int page, int size) {
        int from = Math.min(Math.max(page, 0) * size, l.size());
        return l.subList(from, Math.min(from + size, l.size()));
    }

    private static JsonArray arr(List<JsonObject> l, Function<JsonObject, JsonObject> f) {
        JsonArray a = new JsonArray();
        for (JsonObject x : l) a.add(f.apply(x));
        return a;
    }

    private static JsonArray arr(JsonObject o, String k) { return o != null && o.get(k) instanceof JsonArray ? o.getAsJsonArray(k) : new JsonArray(); }

    private static boolean has(JsonArray a, String v) {
        if (a != null) for (JsonElement e : a) if (e.isJsonPrimitive() && e.getAsString().equals(v)) return true;
        return false;
    }

    private static JsonObject out(String list, JsonObject x) {
        JsonObject o = x.deepCopy();
        String[] al = ALIAS.get(list);
        if (al != null) for (int k = 0; k < al.length; k += 2) if (o.has(al[k])) o.add(al[k + 1], o.get(al[k]));
        return o;
    }

    private static JsonObject in(String list, JsonObject x) {
        String[] al = ALIAS.get(list);
        if (al != null) for (int k = 0; k < al.length; k += 2) if (x.has(al[k + 1])) {
            if (field(x, al[k]).isEmpty()) x.add(al[k], x.get(al[k + 1]));
            x.remove(al[k + 1]);
        }
        return x;
    }

    private static JsonObject copy(Req r) {
        JsonObject o = new JsonObject();
        r.p.forEach(o::addProperty);
        return o;
    }

    private static JsonObject prefixed(Req r, String prefix) {
        JsonObject o = new JsonObject();
        r.p.forEach((k, v) -> { if (k.startsWith(prefix)) o.addProperty(k, v.trim()); });
        return o;
    }

    private static boolean inWeek(String date, Req r) {
        if (date.isEmpty()) return false;
        LocalDate d = date(date);
        int y = toInt(r.get("year"));
        return d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) == toInt(r.get("week")) && (d.getYear() == y || d.get(IsoFields.WEEK_BASED_YEAR) == y);
    }

    static LocalDate date(String v) {
        try { return LocalDate.parse(v.length() > 10 ? v.substring(0, 10) : v, v.indexOf('-') == 4 ? Store.ISO : Store.NL); } catch (RuntimeException e) { return LocalDate.now(); }
    }

    private static JsonObject cal(LocalDate d, String hm) {
        int m = minutes(hm);
        return jsonObject("year", d.getYear(), "month", d.getMonthValue() - 1, "dayOfMonth", d.getDayOfMonth(), "hourOfDay", m / 60, "minute", m % 60, "second", 0);
    }

    private static int minutes(String hm) {
        String[] p = hm.split(":");
        return p.length < 2 ? 0 : toInt(p[0]) * 60 + toInt(p[1]);
    }

    private static String hms(String hm) { return hm.length() == 5 ? hm + ":00" : hm; }

    static String field(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject jsonObject(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            String key = (String) kv[k];
            if (v instanceof JsonElement) o.add(key, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(key, (Number) v);
            else if (v instanceof Boolean) o.addProperty(key, (Boolean) v);
            else o.addProperty(key, v == null ? "" : v.toString());
        }
        return o;
    }

    static double toDouble(String v) { try { return Double.parseDouble(v.replace(',', '.').trim()); } catch (RuntimeException e) { return 0; } }

    static int toInt(String v) { return (int) toDouble(v); }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    private static String num(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(round(v)); }

    private static String now() { return LocalDateTime.now().format(Store.TS); }

    private static Res text(int code, String t) {
        return new Res(code, t.startsWith("{") || t.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", t.getBytes(StandardCharsets.UTF_8));
    }
}
