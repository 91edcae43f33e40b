/*
 * Ticket bytes: the layout for each order type, totals, wrapping, the two text encodings and the
 * closing printer commands.
 */
package com.mivelio.kds;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class TicketTest {

    private static String print(String order, Ticket.Opts opts) throws Exception {
        return new String(Ticket.build(new JSONObject(order), null, opts, false), ISO_8859_1);
    }

    private static String print(String order) throws Exception {
        return print(order, new Ticket.Opts(48, false, false, false));
    }

    @Test
    public void dineInShowsTableAndServerWhileToGoShowsPickupAndPayAtPickup() throws Exception {
        String dineIn = print("{\"orderType\":\"dinein\",\"tableNo\":\"4\",\"serverName\":\"Ann\"}");
        assertTrue(dineIn.contains("TABLE 4\n") && dineIn.contains("Server: Ann\n") && !dineIn.contains("PAY AT PICKUP"));

        String asap = print("{\"orderType\":\"togo\",\"customerName\":\"Lu\",\"customerPhone\":\"+1 555 123 4567\"}");
        assertTrue(asap.contains("TO-GO  ASAP\n") && asap.contains("Lu\n") && asap.contains("(555) 123-4567\n"));
        assertTrue(asap.contains("PAY AT PICKUP\n") && !asap.contains("TABLE"));

        String at = "2026-12-23T18:30:00-06:00";
        String local = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
                .format(OffsetDateTime.parse(at).atZoneSameInstant(ZoneId.systemDefault()));
        assertTrue(print("{\"pickupType\":\"scheduled\",\"pickupAt\":\"" + at + "\"}").contains("PICKUP " + local + "\n"));
    }

    @Test
    public void taxLineOnlyWhenAboveZero() throws Exception {
        assertFalse(print("{\"subtotalCents\":1000,\"taxCents\":0,\"totalCents\":1000}").contains("Tax"));
        assertTrue(print("{\"subtotalCents\":1000,\"taxCents\":83,\"totalCents\":1083}").contains("Tax ")
                && print("{\"taxCents\":83}").contains(" $0.83\n"));
    }

    @Test
    public void narrowPaperWrapsAndPadsAtThirtyTwoColumns() throws Exception {
        String t = print("{\"items\":[{\"qty\":1,\"name\":\"Beef Taco\",\"lineCents\":350}],"
                + "\"notes\":\"extra crispy shell with no onions and a side of salsa verde please\"}",
                new Ticket.Opts(32, false, false, false));
        assertTrue(t.contains("1x Beef Taco" + " ".repeat(15) + "$3.50\n"));
        assertTrue(t.contains("NOTE: extra crispy shell with no\n      onions and a side of salsa\n      verde please\n"));
        assertTrue(t.contains("=".repeat(32) + "\n") && !t.contains("=".repeat(33)));
    }

    @Test
    public void priceGoesOnItsOwnLineWhenTooFewColumnsAreLeft() throws Exception {
        String t = print("{\"items\":[{\"qty\":1,\"name\":\"Taco\",\"lineCents\":350}]}",
                new Ticket.Opts(12, false, false, false));
        assertTrue(t.contains("1x Taco\n       $3.50\n"));
    }

    @Test
    public void accentsPrintAsCp1252OrFoldToAscii() throws Exception {
        String order = "{\"items\":[{\"qty\":1,\"name\":\"Jalape\u00f1o caf\u00e9 \u2014 grande\"}]}";
        String cp1252 = print(order, new Ticket.Opts(48, true, false, false));
        assertTrue(cp1252.startsWith("\u001b@\u001bt\u0010") && cp1252.contains("Jalape\u00f1o caf\u00e9 \u0097 grande"));
        String ascii = print(order);
        assertTrue(ascii.contains("Jalapeno cafe - grande") && !ascii.contains("\u001bt"));
    }

    @Test
    public void endsWithBeepAndCutOnlyWhenSet() throws Exception {
        assertTrue(print("{}", new Ticket.Opts(48, false, true, true)).endsWith("\u001bd\u0004\u001bB\u0003\u0002\u001dVB\u0000"));
        assertTrue(print("{}").endsWith("\u001bd\u0004"));
    }
}
