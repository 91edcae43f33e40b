/*
 * The settings screen, driven through its own views: printer type boxes, Save and its clean-up,
 * Save & test print, choosing a Bluetooth or USB printer, and the tablet shortcuts.
 */
package com.mivelio.kds;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test opens a fresh screen and finds its views by their visible text, so a changed label or
 * button text breaks the lookups; preferences are seeded and read back through the Kiosk helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * setup() runs create, start and resume, so the views exist and show the stored preferences
     * before a test reads them.
     */
    private static SetupActivity open() {
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /**
     * Walks the tree depth first in child order, adding each TextView, EditText included; fields()
     * relies on that order for its indexes.
     */
    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Starts at the activity's content root, so views in dialogs are not searched.
     */
    private static List<TextView> texts(SetupActivity s) {
        List<TextView> all = new ArrayList<>();
        collect(s.findViewById(android.R.id.content), all);
        return all;
    }

    /** The text fields in screen order: URL, host, port, copies, PIN. */
    private static List<EditText> fields(SetupActivity s) {
        List<EditText> out = new ArrayList<>();
        for (TextView t : texts(s)) if (t instanceof EditText) out.add((EditText) t);
        return out;
    }

    /**
     * Needs an exact match of the whole text and returns the first one, or null when none matches;
     * click() then fails with a NullPointerException.
     */
    private static TextView find(SetupActivity s, String text) {
        for (TextView t : texts(s)) if (text.equals(t.getText().toString())) return t;
        return null;
    }

    private static void click(SetupActivity s, String text) {
        find(s, text).performClick();
    }

    /**
     * Assumes each printer type's label sits directly inside the box that is shown or hidden.
     */
    private static int boxOf(SetupActivity s, String text) {
        return ((View) find(s, text).getParent()).getVisibility();
    }

    @Test
    public void onlyTheChosenPrinterTypesBoxShows() {
        // Written before open() so the screen reads these values when it is created.
        Kiosk.prefs().edit().putString("printerType", Prefs.PRINTER_NETWORK).putString("netHost", "printer.local").commit();
        SetupActivity s = open();
        // Index 1 is the host field, so the stored host fills it.
        assertEquals("printer.local", fields(s).get(1).getText().toString());
        assertEquals(View.VISIBLE, boxOf(s, "Printer IP address"));
        assertEquals(View.GONE, boxOf(s, "Choose Bluetooth printer"));
        assertEquals(View.GONE, boxOf(s, "Find USB printer"));
        // Switching the type swaps which box shows, without saving.
        click(s, "USB cable");
        assertEquals(View.VISIBLE, boxOf(s, "Find USB printer"));
        assertEquals(View.GONE, boxOf(s, "Printer IP address"));
    }

    @Test
    public void saveCleansTheUrlFallsBackOnABadPortKeepsCopiesToThreeAndCloses() {
        SetupActivity s = open();
        List<EditText> f = fields(s);
        f.get(0).setText("  kitchen.local/kds ");
        // A port that does not parse falls back to 9100.
        f.get(2).setText("abc");
        // Seven copies is capped at three.
        f.get(3).setText("7");
        f.get(4).setText(" 1234 ");
        click(s, "Save");
        Prefs p = Kiosk.prefs();
        assertEquals("https://kitchen.local/kds", p.url());
        assertEquals(9100, p.netPort());
        // Copies are read from the "kds" preferences file itself; the default 0 would show that
        // nothing was stored.
        assertEquals(3, Kiosk.app().getSharedPreferences("kds", Context.MODE_PRIVATE).getInt("copies", 0));
        assertEquals("1234", p.pin());
        assertTrue(s.isFinishing());
    }

    @Test
    public void saveAndTestPrintSavesStaysOpenAndPrintsATestTicket() throws Exception {
        // Port 0 takes a free port on the loopback address; try-with-resources closes the socket
        // even when an assertion fails.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The future resolves to the bytes this server receives; the wait below gives up after
            // five seconds.
            Future<byte[]> got = Kiosk.printer(server);
            SetupActivity s = open();
            // A blank URL saves Prefs.DEFAULT_URL, and "two" for copies saves 1.
            fields(s).get(0).setText(" ");
            fields(s).get(3).setText("two");
            click(s, "Save & test print");
            assertTrue(new String(got.get(5, TimeUnit.SECONDS), ISO_8859_1).contains("TEST\n"));
            String sent = "Test ticket sent to Network 127.0.0.1:" + server.getLocalPort();
            // The toast comes after the print finishes, so it is polled for rather than read at
            // once.
            Kiosk.until(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(s.isFinishing());
            assertEquals(Prefs.DEFAULT_URL, Kiosk.prefs().url());
            assertEquals(1, Kiosk.app().getSharedPreferences("kds", Context.MODE_PRIVATE).getInt("copies", 0));
        }
    }

    @Test
    public void choosingAPairedPrinterFillsTheLabelAndSaveStoresIt() {
        // The permission is granted before open(), so choosing Bluetooth makes no permission
        // request.
        shadowOf(Kiosk.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = PrinterManager.adapter(Kiosk.app());
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice counter = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(counter).setName("Counter");
        shadowOf(adapter).setBondedDevices(Set.of(counter));
        SetupActivity s = open();
        click(s, "Bluetooth");
        click(s, "Choose Bluetooth printer");
        // Item 0 is the only bonded device.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The label shows the name, two spaces, then the address in parentheses.
        assertNotNull(find(s, "Printer: Counter  (00:11:22:33:44:55)"));
        click(s, "Save");
        // The stored label puts the printer type before the device name.
        assertEquals("Bluetooth Counter", Kiosk.prefs().printerLabel());
        assertEquals("00:11:22:33:44:55", Kiosk.prefs().btAddress());
    }

    @Test
    public void bluetoothSaysWhyItCannotChoose() {
        SetupActivity s = open();
        click(s, "Bluetooth");
        // Without the permission, choosing Bluetooth asks for BLUETOOTH_CONNECT.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no permission dialog, so a denial is fed in by hand with request code
        // 7.
        s.onRequestPermissionsResult(7, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth printers need the Nearby devices permission", ShadowToast.getTextOfLatestToast());

        // Each following step changes one condition: Bluetooth off, then on with no paired
        // devices, then not supported.
        shadowOf(Kiosk.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        click(s, "Choose Bluetooth printer");
        assertEquals("Turn Bluetooth on first", ShadowToast.getTextOfLatestToast());
        // With Bluetooth off, the Bluetooth settings screen is opened as well.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        shadowOf(PrinterManager.adapter(s)).setEnabled(true);
        click(s, "Choose Bluetooth printer");
        assertEquals("No paired devices — pair the printer in Bluetooth settings", ShadowToast.getTextOfLatestToast());
        // Bluetooth is still on here with nothing paired, yet this message wins, so the support
        // check comes before the others.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        click(s, "Choose Bluetooth printer");
        assertEquals("This tablet has no Bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findUsbPrinterSaysNoneOrNamesItAndSaveStoresTheName() {
        SetupActivity s = open();
        click(s, "USB cable");
        click(s, "Find USB printer");
        // No USB device is attached yet.
        assertEquals("No USB printer found — check the cable and that the printer is on", ShadowToast.getTextOfLatestToast());
        UsbManager usb = (UsbManager) Kiosk.app().getSystemService(Context.USB_SERVICE);
        // The false argument means the app has no USB permission for the device, yet it is still
        // found by name.
        shadowOf(usb).addOrUpdateUsbDevice(PrinterManagerTest.usbPrinter(), false);
        click(s, "Find USB printer");
        assertNotNull(find(s, "Found: Maker Printer"));
        click(s, "Save");
        assertEquals("USB Maker Printer", Kiosk.prefs().printerLabel());
    }

    @Test
    public void tabletShortcutsStartTheirSettingsScreens() {
        SetupActivity s = open();
        // Each row pairs a button's text with the settings action it should start.
        String[][] shortcuts = {
                {"Android Settings", Settings.ACTION_SETTINGS},
                {"Wi-Fi", Settings.ACTION_WIFI_SETTINGS},
                {"Choose Home app (turn kitchen mode on/off)", Settings.ACTION_HOME_SETTINGS},
                {"Pair a new printer (Bluetooth settings)", Settings.ACTION_BLUETOOTH_SETTINGS},
        };
        for (String[] shortcut : shortcuts) {
            click(s, shortcut[0]);
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own intent.
            assertEquals(shortcut[1], shadowOf(s).getNextStartedActivity().getAction());
        }
    }
}
