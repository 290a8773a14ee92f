// Stand-in for the company's backend, for tests and local runs only: the PDFs the back office renders.
package stubserver;

import com.google.gson.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** Work-order and form PDFs drawn from what the stand-in holds: plain PDF 1.4, Helvetica text lines, uncompressed. */
final class Pdf {
    private static final int LINES_PER_PAGE = 52;

    private Pdf() { }

    /** The work order as the office sends it: customer, date, description, hours, materials and signer. */
    static byte[] worksheet(JsonObject w, JsonObject company) {
        List<String> l = new ArrayList<>();
        l.add(Api.field(company, "company"));
        l.add("Work order " + Api.field(w, "OrderNr"));
        l.add("");
        l.add("Customer: " + Api.field(w, "CustomerName") + " (" + Api.field(w, "CustomerDebtorNr") + ")");
        l.add("Address: " + (Api.field(w, "CustomerStreet") + " " + Api.field(w, "CustomerStreetNo")).trim() + ", " + (Api.field(w, "CustomerZIP") + " " + Api.field(w, "CustomerCity")).trim());
        l.add("Date: " + Api.field(w, "WorkDate") + " " + Api.field(w, "WorkTime"));
        l.add("Type of work: " + Api.field(w, "TypeOfWork"));
        l.add("");
        l.add("Description:");
        wrap(l, Api.field(w, "WorkDescription"));
        l.add("");
        l.add("Hours:");
        for (JsonElement e : list(w, "WorkPeriods")) {
            JsonObject p = e.getAsJsonObject();
            l.add("  " + Api.field(p, "WorkDate") + " " + Api.field(p, "BeginTime") + "-" + Api.field(p, "EndTime") + "  " + Api.field(p, "TotalTime") + "  " + Api.field(p, "WorkRemark"));
        }
        l.add("");
        l.add("Materials:");
        for (JsonElement e : list(w, "WorkMaterials")) {
            JsonObject m = e.getAsJsonObject();
            l.add(String.format(Locale.ROOT, "  %s x %s (%s)  %.2f", num(Api.toDouble(Api.field(m, "MaterialNr"))), Api.field(m, "MaterialName"), Api.field(m, "MaterialCode"), Api.toDouble(Api.field(m, "MaterialTotalPrice"))));
        }
        l.add("");
        l.add("Signed by: " + Api.field(w, "SignatureContactperson"));
        return render(l);
    }

    /** One form of a work order: each field's label and the value filled in. */
    static byte[] form(JsonObject w, JsonObject form) {
        List<String> l = new ArrayList<>();
        l.add(Api.field(form, "name"));
        l.add("Work order " + Api.field(w, "OrderNr") + ", " + Api.field(w, "CustomerName") + ", " + Api.field(w, "WorkDate"));
        l.add("");
        JsonArray fields = new JsonArray();
        try { fields = JsonParser.parseString(Api.field(form, "data")).getAsJsonObject().getAsJsonArray("fields"); } catch (RuntimeException ignored) { }
        for (JsonElement e : fields) {
            JsonObject f = e.getAsJsonObject();
            JsonObject o = f.get("field_options") instanceof JsonObject ? f.getAsJsonObject("field_options") : new JsonObject();
            String type = Api.field(f, "field_type"), value = Api.field(o, "value");
            if (type.equals("header") || type.equals("page_break")) { l.add(""); l.add(Api.field(f, "label")); continue; }
            StringBuilder chosen = new StringBuilder();
            if (o.get("options") instanceof JsonArray) for (JsonElement x : o.getAsJsonArray("options")) {
                JsonObject opt = x.getAsJsonObject();
                if (type.equals("table")) chosen.append(chosen.length() > 0 ? "; " : "").append(Api.field(opt, "label")).append(": ").append(String.join(", ", strings(opt.get("values"))));
                else if (opt.has("checked") && opt.get("checked").getAsBoolean()) chosen.append(chosen.length() > 0 ? ", " : "").append(Api.field(opt, "label"));
            }
            if (type.equals("signature") || type.equals("picture")) value = value.isEmpty() && Api.field(o, "data").isEmpty() ? "" : "(attached)";
            wrap(l, Api.field(f, "label") + ": " + (chosen.length() > 0 && !type.equals("text_display") ? chosen : value));
        }
        return render(l);
    }

    private static List<String> strings(JsonElement a) {
        List<String> out = new ArrayList<>();
        if (a instanceof JsonArray) for (JsonElement e : a.getAsJsonArray()) out.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
        return out;
    }

    private static JsonArray list(JsonObject o, String k) { return o.get(k) instanceof JsonArray ? o.getAsJsonArray(k) : new JsonArray(); }

    private static String num(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }

    /** Adds text in lines of at most 90 characters, broken at spaces. */
    private static void wrap(List<String> l, String text) {
        for (String para : text.split("\n")) {
            String rest = para;
            while (rest.length() > 90) {
                int cut = rest.lastIndexOf(' ', 90);
                if (cut <= 0) cut = 90;
                l.add(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            }
            l.add(rest);
        }
    }

    /** A4 pages of text lines; the xref table gives every object's byte offset. */
    static byte[] render(List<String> lines) {
        List<String> objs = new ArrayList<>();
        int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
        objs.add("<</Type/Catalog/Pages 2 0 R>>");
        objs.add("<</Type/Pages/Kids[" + kids.toString().trim() + "]/Count " + pages + ">>");
        objs.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>");
        for (int p = 0; p < pages; p++) {
            StringBuilder t = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td");
            for (String s : lines.subList(p * LINES_PER_PAGE, Math.min(lines.size(), (p + 1) * LINES_PER_PAGE)))
                t.append(" (").append(escape(s)).append(") Tj T*");
            t.append(" ET");
            objs.add("<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents " + (5 + 2 * p) + " 0 R/Resources<</Font<</F1 3 0 R>>>>>>");
            objs.add("<</Length " + t.length() + ">>\nstream\n" + t + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) x.append(String.format("%010d 00000 n \n", o));
        x.append("trailer\n<</Size ").append(objs.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    /** Text string of a content stream: Latin-1 (close to WinAnsi), other characters as '?'. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\').append(c);
            else if (c < 32 || c > 255) b.append(c == '\u20ac' ? "\\200" : "?");
            else b.append(c);
        }
        return b.toString();
    }

    private static void write(ByteArrayOutputStream out, String s) { out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1)); }
}
