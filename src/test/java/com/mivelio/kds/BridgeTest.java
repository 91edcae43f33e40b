/*
 * The bridge the kitchen page calls as window.CowboysAndroid, and the printed-id memory in Prefs
 * that its autoPrint rests on.
 */
package com.mivelio.kds;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void answersVersionAndPrinterState() throws Exception {
        MainActivity a = Kiosk.start();
        assertEquals("1.0.0", Kiosk.bridge(a, "version"));
        assertEquals("No printer", Kiosk.bridge(a, "printerLabel"));
        assertEquals(false, Kiosk.bridge(a, "printerReady"));
        assertEquals(false, Kiosk.bridge(a, "autoPrintOn"));
        Kiosk.prefs().edit().putString("printerType", Prefs.PRINTER_NETWORK).putString("netHost", "printer.local").commit();
        assertEquals("Network printer.local:9100", Kiosk.bridge(a, "printerLabel"));
        assertEquals(true, Kiosk.bridge(a, "printerReady"));
        assertEquals(true, Kiosk.bridge(a, "autoPrintOn"));
        Kiosk.prefs().edit().putBoolean("autoPrint", false).commit();
        assertEquals(false, Kiosk.bridge(a, "autoPrintOn"));
    }

    @Test
    public void restaurantHeadsTheNextTicketAndASecondPrintIsAReprint() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Future<byte[]> first = Kiosk.printer(server);
            MainActivity a = Kiosk.start();
            Kiosk.bridge(a, "setRestaurant", "{\"name\":\"Cowboy Grill\",\"phone\":\"555-0100\"}");
            Kiosk.bridge(a, "print", PrinterManagerTest.TICKET);
            String one = new String(first.get(5, TimeUnit.SECONDS), ISO_8859_1);
            assertTrue(one.contains("Cowboy Grill\n") && one.contains("555-0100\n") && !one.contains("REPRINT"));

            Future<byte[]> second = Kiosk.printer(server);
            Kiosk.bridge(a, "print", PrinterManagerTest.TICKET);
            assertTrue(new String(second.get(5, TimeUnit.SECONDS), ISO_8859_1).contains("** REPRINT **"));
        }
    }

    @Test
    public void printWithoutAPrinterSaysSoAndToasts() throws Exception {
        MainActivity a = Kiosk.start();
        assertEquals("no printer", Kiosk.bridge(a, "print", PrinterManagerTest.TICKET));
        ShadowLooper.idleMainLooper();
        assertEquals("No printer set up — tap the gear, then Printer & app settings", ShadowToast.getTextOfLatestToast());
    }

    private static Object autoPrint(MainActivity a, long id, String status, Instant created) throws Exception {
        return Kiosk.bridge(a, "autoPrint",
                "{\"id\":" + id + ",\"number\":" + id + ",\"status\":\"" + status + "\",\"createdAt\":\"" + created + "\"}");
    }

    @Test
    public void autoPrintAnswersEachCaseAndRemembersWhatItPrinted() throws Exception {
        MainActivity a = Kiosk.start();
        Instant now = Instant.now();
        assertEquals("off", autoPrint(a, 1, "new", now));
        Kiosk.prefs().edit().putString("printerType", Prefs.PRINTER_USB).commit();
        assertEquals("not new", autoPrint(a, 1, "ready", now));
        assertEquals("too old", autoPrint(a, 2, "new", now.minus(Duration.ofHours(4))));
        assertEquals("printing", autoPrint(a, 3, "new", now));
        assertEquals("already", autoPrint(a, 3, "new", now));
        assertTrue(((String) Kiosk.bridge(a, "autoPrint", "{not json")).startsWith("error: "));
        Kiosk.until(() -> "Ticket #3 did not print: no USB printer plugged in".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void markPrintedPrunesIdsOlderThanThreeDaysButNoSetting() {
        long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
        Prefs p = Kiosk.prefs();
        p.edit().putLong("p1", now - 4 * day).putLong("p2", now - 2 * day).putString("pin", "1234").commit();
        p.markPrinted(3);
        assertFalse(p.wasPrinted(1));
        assertTrue(p.wasPrinted(2) && p.wasPrinted(3));
        assertEquals("1234", p.pin());
    }
}
