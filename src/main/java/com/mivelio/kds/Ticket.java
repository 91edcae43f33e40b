/*
 * Turns an order JSON object, plus an optional restaurant object, into one byte array of printer
 * commands and encoded text. The static `build` and `test` methods each create a new Ticket, call
 * `init` first, and then emit alignment, bold, size and feed commands interleaved with text lines.
 * Every primitive appends to the one shared output buffer, which is returned at the end. `twoCol`,
 * `wrapped` and `wrap` fit text to the configured character width. The static helpers format
 * money, phone numbers and ISO timestamps for display.
 */
package com.mivelio.kds;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds kitchen ticket bytes (ESC/POS): header → items → totals → cut.
 * Width and codepage are driven by {@link Prefs}, and accented Spanish characters are
 * sent as CP1252 so e.g. "café"/"jalapeño"/"Español" print on printers in accents mode.
 */
final class Ticket {

    /**
     * ESC and GS are the two ESC/POS command prefixes; each primitive below starts its command
     * with one of them.
     */
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    /**
     * Single buffer that every primitive appends to; `build` and `test` each create a fresh
     * Ticket, so one buffer holds one ticket.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Charset cp1252 = Charset.forName("windows-1252");
    /**
     * Characters per printed line; `rule` draws exactly this many, and the column and wrap helpers
     * pad or break text against it.
     */
    private final int width;
    /**
     * When true, text is encoded as CP1252 after `init` selects that codepage; when false, text is
     * folded to plain ASCII.
     */
    private final boolean accents;

    private Ticket(int width, boolean accents) {
        this.width = width;
        this.accents = accents;
    }

    /* ---------------------------------------------------------------- public */

    /** Build ticket bytes using the passed Prefs (convenience; also used for reprints). */
    static byte[] build(JSONObject order, JSONObject restaurant, Prefs prefs, boolean reprint) {
        return build(order, restaurant, Opts.of(prefs), reprint);
    }

    /**
     * `order` must be non-null; a null `restaurant` yields empty name and phone, which skips those
     * header lines. Fields are read with opt* calls, so missing keys give 0 or "" instead of
     * throwing.
     */
    static byte[] build(JSONObject order, JSONObject restaurant, Opts opts, boolean reprint) {
        Ticket t = new Ticket(opts.width, opts.accents);
        t.init();

        String restaurantName = restaurant != null ? restaurant.optString("name", "") : "";
        String restaurantPhone = restaurant != null ? restaurant.optString("phone", "") : "";
        // Any `orderType` other than exactly "dinein", including a missing one, takes the to-go
        // path: pickup line, customer block and "PAY AT PICKUP".
        boolean dineIn = "dinein".equals(order.optString("orderType"));

        // HEADER
        t.align(1);
        if (!restaurantName.isEmpty()) {
            t.bold(true); t.size(1, 2); t.line(restaurantName); t.size(1, 1); t.bold(false);
        }
        if (!restaurantPhone.isEmpty()) t.line(restaurantPhone);
        if (reprint) t.line("** REPRINT **");
        t.feed(1);
        // Bold stays on through the table or pickup line below and is switched off inside each
        // branch.
        t.size(2, 2); t.bold(true);
        t.line("#" + order.optInt("number"));
        t.size(1, 1);
        if (dineIn) {
            t.size(2, 2); t.line("TABLE " + order.optString("tableNo")); t.size(1, 1); t.bold(false);
            String server = order.optString("serverName", "");
            if (!server.isEmpty()) t.line("Server: " + server);
        } else {
            boolean sched = "scheduled".equals(order.optString("pickupType"));
            t.size(1, 2);
            // `time` returns the raw string when it cannot parse it, and "" for an empty value,
            // which prints just "PICKUP ".
            t.line(sched ? "PICKUP " + time(order.optString("pickupAt")) : "TO-GO  ASAP");
            t.size(1, 1); t.bold(false);
        }
        // Left alignment is restored before rules and columns, because their space padding assumes
        // the line starts at the left margin.
        t.align(0);
        t.rule('=');

        // ITEMS
        if (!dineIn) {
            t.bold(true); t.line(order.optString("customerName")); t.bold(false);
            String phone = formatPhone(order.optString("customerPhone"));
            if (!phone.isEmpty()) t.line(phone);
        }
        String placed = "Placed " + time(order.optString("createdAt"));
        // An empty right column makes `twoCol` print `placed` alone through `wrapped`.
        String lang = "es".equals(order.optString("lang")) ? "Espanol" : "";
        t.twoCol(placed, lang);
        t.rule('-');

        JSONArray items = order.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                t.bold(true);
                t.twoCol(it.optInt("qty") + "x " + it.optString("name"), money(it.optInt("lineCents")));
                t.bold(false);
                JSONArray options = it.optJSONArray("options");
                // Choice names are joined with ", " into one indented paragraph; null entries are
                // skipped, so a list of only nulls prints an empty result.
                if (options != null && options.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject o = options.optJSONObject(j);
                        if (o == null) continue;
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(o.optString("choiceName"));
                    }
                    t.wrapped("   ", sb.toString());
                }
                String n = it.optString("notes", "");
                if (!n.isEmpty()) { t.bold(true); t.wrapped("   ** ", n); t.bold(false); }
            }
        }
        String notes = order.optString("notes", "");
        if (!notes.isEmpty()) { t.rule('-'); t.bold(true); t.wrapped("NOTE: ", notes); t.bold(false); }

        // TOTALS
        t.rule('-');
        t.twoCol("Subtotal", money(order.optInt("subtotalCents")));
        // The tax line is omitted when tax is zero or missing; subtotal and total always print.
        if (order.optInt("taxCents") > 0) t.twoCol("Tax", money(order.optInt("taxCents")));
        t.bold(true); t.size(1, 2);
        t.twoCol("TOTAL", money(order.optInt("totalCents")));
        t.size(1, 1); t.bold(false);
        if (!dineIn) { t.align(1); t.line("PAY AT PICKUP"); t.align(0); }
        t.rule('=');
        t.feed(4);
        if (opts.beep) t.raw(ESC, 0x42, 3, 2); // ESC B n t — beep (printer speaker)
        if (opts.cut) t.raw(GS, 0x56, 0x42, 0x00); // GS V B — partial cut

        return t.out.toByteArray();
    }

    /** Test ticket that exercises width, alignment, accents and cut. */
    static byte[] test(Prefs prefs, String label) {
        Opts opts = Opts.of(prefs);
        Ticket t = new Ticket(opts.width, opts.accents);
        t.init();
        t.align(1);
        t.size(2, 2); t.bold(true); t.line("TEST"); t.size(1, 1); t.bold(false);
        t.line("Cowboy's Kitchen printer test");
        t.line(label);
        t.line(new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(new Date()));
        t.align(0);
        t.rule('-');
        t.twoCol("1x Carne Guisada", "$12.99");
        t.line("   Flour");
        t.twoCol("2x Beef Taco", "$7.00");
        t.line("   Accents: jalape\u00f1o, caf\u00e9, Espa\u00f1ol");
        t.rule('-');
        t.bold(true); t.twoCol("TOTAL", "$19.99"); t.bold(false);
        t.line("Paper width: " + opts.width + " characters");
        t.feed(4);
        if (opts.cut) t.raw(GS, 0x56, 0x42, 0x00);
        return t.out.toByteArray();
    }

    /* ----------------------------------------------------------- primitives */

    private void init() {
        // ESC @ resets bold, size and alignment left over from earlier jobs. The codepage select
        // must come after it, because the reset returns the character table to its default.
        raw(ESC, 0x40);
        if (accents) raw(ESC, 0x74, 16); // ESC t 16 = CP1252 -> Latin accents
    }
    private void align(int n) { raw(ESC, 0x61, n); }
    private void bold(boolean b) { raw(ESC, 0x45, b ? 1 : 0); }
    /**
     * The width and height factors pack into one byte, high nibble for width and low for height:
     * size(2,2) gives 0x11, size(1,2) gives 0x01 and size(1,1) gives 0x00.
     */
    private void size(int w, int h) { raw(GS, 0x21, ((w - 1) << 4) | (h - 1)); }
    private void feed(int n) { raw(ESC, 0x64, n); }
    /**
     * `ByteArrayOutputStream.write(int)` keeps only the low 8 bits, so int literals such as 0x1B
     * are written as single bytes.
     */
    private void raw(int... bytes) { for (int b : bytes) out.write(b); }

    /**
     * In accents mode, characters that CP1252 cannot map become the charset's replacement byte.
     * Otherwise `ascii` folds the string first, so each char encodes as one byte.
     */
    private void text(String s) {
        byte[] b;
        if (accents) {
            b = s.getBytes(cp1252);
        } else {
            s = ascii(s);
            b = s.getBytes(Charset.forName("US-ASCII"));
        }
        out.write(b, 0, b.length);
    }
    /**
     * LF is the ESC/POS print-and-advance command, so each call ends exactly one printed line.
     */
    private void line(String s) { text(s); out.write('\n'); }
    private void rule(char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < width; i++) sb.append(c);
        line(sb.toString());
    }
    /**
     * Example with width 32 and right "$12.99": gap is 25, left is padded to 26 characters, and
     * right fills columns 27–32. A left longer than gap is wrapped with a three-space indent; all
     * but its last piece print alone, and the last piece recurses to share the line with right.
     */
    private void twoCol(String left, String right) {
        int gap = width - right.length() - 1;
        if (right.isEmpty()) { wrapped("", left); return; }
        if (gap < 8) { wrapped("", left); line(spaces(width - right.length()) + right); return; }
        if (left.length() > gap) {
            String[] parts = wrap(left, gap, "   ");
            for (int i = 0; i < parts.length - 1; i++) line(parts[i]);
            left = parts[parts.length - 1];
            twoCol(left, right);
            return;
        }
        StringBuilder sb = new StringBuilder(left);
        while (sb.length() < width - right.length()) sb.append(' ');
        sb.append(right);
        line(sb.toString());
    }
    private void wrapped(String prefix, String s) {
        String indent = spaces(prefix.length());
        // `inner` never drops below 8, so a long prefix on a narrow width can produce lines wider
        // than `width`.
        int inner = Math.max(8, width - prefix.length());
        // Trimming avoids an empty first word from a leading space, which would start the line
        // with a stray separator.
        String[] parts = wrap(s.trim(), inner, "");
        for (int i = 0; i < parts.length; i++) line((i == 0 ? prefix : indent) + parts[i]);
    }

    /**
     * Greedy word wrap: a word moves to a new line when adding it (plus a space) would exceed
     * `limit`. Words longer than the space left are hard-split. `cont` starts each continuation
     * line and counts toward the limit. Example, limit 10: "beef taco supreme" gives "beef taco"
     * and "supreme".
     */
    private static String[] wrap(String text, int limit, String cont) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String w : text.split(" ")) {
            if (cur.length() > 0 && cur.length() + 1 + w.length() > limit) {
                lines.add(cur.toString());
                cur = new StringBuilder(cont);
            }
            // `cont` values ending in a space, such as "   ", get no extra separator before the
            // first word.
            if (cur.length() > 0 && cur.charAt(cur.length() - 1) != ' ') cur.append(' ');
            // The second condition stops the loop once `cur` already fills the limit, so the word
            // is appended whole instead of looping forever.
            while (w.length() > limit - cur.length() && limit - cur.length() > 0) {
                int take = limit - cur.length();
                lines.add(cur.append(w, 0, take).toString());
                cur = new StringBuilder(cont);
                w = w.substring(take);
            }
            cur.append(w);
        }
        // An empty input leaves `cur` empty, so the result is an empty array and `wrapped` prints
        // no line.
        if (cur.length() > 0) lines.add(cur.toString());
        return lines.toArray(new String[0]);
    }
    private static String spaces(int n) { StringBuilder s = new StringBuilder(); for (int i = 0; i < n; i++) s.append(' '); return s.toString(); }

    /* ---------------------------------------------------------------- helpers */

    /** Strip accents/special chars to plain ASCII (used when accents mode is off). */
    static String ascii(String s) {
        // NFD splits an accented letter into its base letter plus a combining mark; removing \p{M}
        // turns "é" into "e" and "ñ" into "n".
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        n = n.replace('\u2019', '\'').replace('\u2018', '\'')
             .replace('\u201C', '"').replace('\u201D', '"')
             .replace("\u2014", "-").replace("\u2013", "-")
             .replace("\u2026", "...")
             .replace("\u2022", "*")
             .replace("\u00BF", "").replace("\u00A1", "");
        StringBuilder b = new StringBuilder();
        // Any character still outside ASCII after these replacements becomes '?'.
        for (char c : n.toCharArray()) b.append(c < 128 ? c : '?');
        return b.toString();
    }

    static String money(int cents) {
        // The sign is formatted separately from the absolute value, so -150 gives "-$1.50" and
        // 1299 gives "$12.99".
        return String.format(Locale.US, "%s$%d.%02d",
                cents < 0 ? "-" : "", Math.abs(cents) / 100, Math.abs(cents) % 100);
    }

    static String formatPhone(String p) {
        // All non-digits are stripped, and a leading 1 on 11 digits is dropped: "+1 555 123 4567"
        // becomes "(555) 123-4567". Any other digit count returns the input unchanged, and null
        // returns "".
        String d = p == null ? "" : p.replaceAll("\\D", "");
        if (d.length() == 11 && d.startsWith("1")) d = d.substring(1);
        if (d.length() != 10) return p == null ? "" : p;
        return "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6);
    }

    static String time(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        try {
            // Fractional seconds are removed, and "Z" or "±hh:mm" is rewritten as "±hhmm", the
            // offset form that pattern letter Z parses.
            String s = iso.replaceAll("\\.\\d+", "");
            if (s.endsWith("Z")) s = s.substring(0, s.length() - 1) + "+0000";
            else s = s.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            Date d = in.parse(s);
            SimpleDateFormat out = new SimpleDateFormat("h:mm a", Locale.US);
            out.setTimeZone(TimeZone.getDefault());
            // The output is wall-clock time in the device's default zone; any parse failure
            // returns the input string unchanged.
            return out.format(d);
        } catch (Exception e) {
            return iso;
        }
    }

    /**
     * Applies the same normalisation as `time` but returns epoch milliseconds. Empty or unparsable
     * input gives 0, which callers cannot tell apart from the epoch itself.
     */
    static long millis(String iso) {
        if (iso == null || iso.isEmpty()) return 0;
        try {
            iso = iso.replaceAll("\\.\\d+", "");
            if (iso.endsWith("Z")) iso = iso.substring(0, iso.length() - 1) + "+0000";
            else iso = iso.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(iso).getTime();
        } catch (Exception e) { return 0; }
    }

    /** Plain-data print options. */
    static final class Opts {
        final int width;
        final boolean accents, cut, beep;
        Opts(int width, boolean accents, boolean cut, boolean beep) {
            this.width = width; this.accents = accents; this.cut = cut; this.beep = beep;
        }
        /**
         * Reads each Prefs value once, so a single build uses consistent settings.
         */
        static Opts of(Prefs p) { return new Opts(p.width(), p.accents(), p.cut(), p.beep()); }
    }
}
