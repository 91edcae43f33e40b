/*
 * Builds the printer and kiosk settings form entirely in code, fills it from Prefs and writes
 * every field back through prefs.edit() on Save. The printer-type radio group decides which of the
 * network, Bluetooth and USB detail boxes is visible. The Bluetooth choice lives in btAddress and
 * btName until saved, while the USB printer is looked up through PrinterManager each time it is
 * needed. Saving cleans up the URL, falls back to defaults for unreadable numbers and limits
 * copies to 1–3. A test print saves first, then reads a fresh Prefs. All views must exist before
 * showBoxes and updateLabels run, because both use the view fields.
 */
package com.mivelio.kds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup screen. Saved here: the kitchen URL, the receipt printer and its
 * options, tablet shortcuts, and the manager PIN for the gear menu.
 */
public class SetupActivity extends Activity {

    /**
     * Loaded once in onCreate to fill the form; test() builds its own Prefs so it sees the values
     * save() just wrote.
     */
    private Prefs prefs;
    private EditText url, host, port, copies, pin;
    private CheckBox auto, cut, beep, accents, showGear;
    private RadioGroup type, width;
    private LinearLayout netBox, btBox, usbBox;
    private TextView btLabel, usbLabel;
    /**
     * Bluetooth choice being edited: set from prefs at start and from the paired-devices dialog,
     * and stored only by save(). An empty address means no printer chosen, and updateLabels calls
     * isEmpty on both, so neither may be null.
     */
    private String btAddress, btName;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // Working copies, so choosing a device in the dialog changes nothing stored until Save is
        // pressed.
        btAddress = prefs.btAddress();
        btName = prefs.btName();

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Same side and top padding, with a larger 60 dp bottom so the last controls can scroll
        // clear of the screen edge.
        int pad = dp(20);
        root.setPadding(pad, pad, pad, dp(60));
        scroll.addView(root);

        heading(root, "Kitchen screen");
        label(root, "Server address");
        url = edit(root, prefs.url(), InputType.TYPE_TEXT_VARIATION_URI);
        hint(root, "Normally https://kitchen.example/kds");

        heading(root, "Receipt printer");
        type = new RadioGroup(this);
        String[][] kinds = {
                {"none", "None"},
                {"network", "Network (Wi-Fi / Ethernet)"},
                {"bluetooth", "Bluetooth"},
                {"usb", "USB cable"}
        };
        // Each button keeps the stored key as its tag and the readable text as its label. The one
        // whose key equals the saved printer type starts checked. If none matches, nothing is
        // checked and selectedType reports "none". A generated id is needed because RadioGroup
        // tracks the checked button by id.
        for (String[] k : kinds) {
            RadioButton r = new RadioButton(this);
            r.setText(k[1]);
            r.setTag(k[0]);
            r.setId(View.generateViewId());
            r.setTextSize(18);
            type.addView(r);
            if (k[0].equals(prefs.printerType())) r.setChecked(true);
        }
        // Attached after the loop has checked the saved type, so showBoxes does not run before
        // netBox, btBox and usbBox exist.
        type.setOnCheckedChangeListener((g, id) -> showBoxes());
        root.addView(type);

        // Network details
        netBox = box(root);
        label(netBox, "Printer IP address");
        host = edit(netBox, prefs.netHost(), InputType.TYPE_CLASS_TEXT);
        host.setHint("192.168.1.50");
        label(netBox, "Port");
        // The saved port is shown as text; save() parses it back and uses 9100 if it cannot.
        port = edit(netBox, String.valueOf(prefs.netPort()), InputType.TYPE_CLASS_NUMBER);
        hint(netBox, "Most receipt printers use port 9100. Print the printer's network status "
                + "page (hold FEED while switching it on) to see its IP, and give it a fixed IP "
                + "in the router.");

        // Bluetooth details
        btBox = box(root);
        btLabel = text(btBox, "");
        button(btBox, "Choose Bluetooth printer", v -> chooseBluetooth());
        button(btBox, "Pair a new printer (Bluetooth settings)", v -> open(Settings.ACTION_BLUETOOTH_SETTINGS));
        hint(btBox, "Pair the printer in Bluetooth settings first (PIN is usually 0000 or 1234), then choose it here.");

        // USB details
        usbBox = box(root);
        usbLabel = text(usbBox, "");
        button(usbBox, "Find USB printer", v -> findUsb());
        hint(usbBox, "Needs a tablet with USB host (OTG). Android asks once to allow the app to use the printer.");

        // Paper width
        label(root, "Paper width");
        width = new RadioGroup(this);
        width.setOrientation(RadioGroup.HORIZONTAL);
        // The tag is the line width in characters as an Integer, which save() reads back with a
        // cast. Any saved width other than 32 selects the 80 mm option.
        RadioButton w48 = radio(width, "80 mm (48 characters)", 48);
        RadioButton w32 = radio(width, "58 mm (32 characters)", 32);
        if (prefs.width() == 32) w32.setChecked(true); else w48.setChecked(true);
        root.addView(width);

        auto = check(root, "Print every new order automatically", prefs.autoPrint());
        hint(root, "Only turn this on for ONE tablet per printer, or tickets print twice.");

        label(root, "Copies of each ticket");
        copies = edit(root, String.valueOf(prefs.copies()), InputType.TYPE_CLASS_NUMBER);

        cut = check(root, "Cut the paper after each ticket", prefs.cut());
        beep = check(root, "Beep when a ticket prints (printers with a buzzer)", prefs.beep());
        accents = check(root, "Print accents (ñ, é) — Epson code page 1252", prefs.accents());
        hint(root, "Leave off if accented letters come out as odd symbols; they'll print without accents.");

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        button(row, "Save", v -> save(true));
        // save(false) keeps the screen open and runs before test(), so the test ticket uses the
        // settings just entered.
        button(row, "Save & test print", v -> { save(false); test(); });
        root.addView(row);

        heading(root, "Tablet");
        button(root, "Android Settings", v -> open(Settings.ACTION_SETTINGS));
        button(root, "Wi-Fi", v -> open(Settings.ACTION_WIFI_SETTINGS));
        button(root, "Choose Home app (turn kitchen mode on/off)", v -> open(Settings.ACTION_HOME_SETTINGS));
        hint(root, "Set \"Order Board\" as the Home app and the tablet boots straight into the "
                + "kitchen screen; the Home button always comes back here. Pick the old launcher to undo it.");

        label(root, "Manager PIN for the gear menu (blank = no PIN)");
        // Numeric password field; save() trims it, and the label treats blank as no PIN.
        pin = edit(root, prefs.pin(), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        showGear = check(root, "Show the gear button clearly (off = nearly invisible, still works)", prefs.showGear());
        hint(root, "Version 1.0.0");

        // Only now are all fields assigned, so the initial box visibility and status labels can be
        // set.
        setContentView(scroll);
        showBoxes();
        updateLabels();
    }

    /**
     * Shows at most one detail box, matching the selected type. Selecting Bluetooth asks for the
     * permission every time, including at start when Bluetooth is already saved.
     */
    private void showBoxes() {
        String t = selectedType();
        netBox.setVisibility("network".equals(t) ? View.VISIBLE : View.GONE);
        btBox.setVisibility("bluetooth".equals(t) ? View.VISIBLE : View.GONE);
        usbBox.setVisibility("usb".equals(t) ? View.VISIBLE : View.GONE);
        if ("bluetooth".equals(t)) askBluetoothPermission();
    }

    private String selectedType() {
        // With nothing checked the id is -1, findViewById finds no view, and the result is "none".
        View checked = type.findViewById(type.getCheckedRadioButtonId());
        return checked == null ? "none" : (String) checked.getTag();
    }

    /**
     * Bluetooth text example: name "Counter" with address "00:11:22:33:44:55" gives "Printer:
     * Counter  (00:11:22:33:44:55)"; an empty name shows just the address. The USB line reflects
     * whatever is plugged in at this moment.
     */
    private void updateLabels() {
        btLabel.setText(btAddress.isEmpty()
                ? "No Bluetooth printer chosen"
                : "Printer: " + (btName.isEmpty() ? btAddress : btName + "  (" + btAddress + ")"));
        UsbDevice usb = PrinterManager.findUsbPrinter(this);
        usbLabel.setText(usb == null
                ? "No USB printer plugged in"
                : "Found: " + usbName(usb));
    }

    private void save(boolean close) {
        String u = url.getText().toString().trim();
        if (u.isEmpty()) u = "https://kitchen.example/kds";
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;

        // Unreadable text falls back, so port "abc" becomes 9100 and copies "" becomes 1.
        int p = parse(port.getText().toString(), 9100);
        int n = parse(copies.getText().toString(), 1);
        // Copies are kept in 1–3: "0" is saved as 1 and "7" as 3.
        if (n < 1) n = 1;
        if (n > 3) n = 3;

        RadioButton checked = width.findViewById(width.getCheckedRadioButtonId());
        // Reads the Integer tag set by radio(); 48 if no width is checked.
        int w = checked == null ? 48 : (Integer) checked.getTag();

        // Remember the name of the USB printer plugged in right now
        UsbDevice usb = PrinterManager.findUsbPrinter(this);
        // Every setting is written in one edit, including the Bluetooth fields even when another
        // printer type is selected.
        prefs.edit()
                .putString("url", u)
                .putString("printerType", selectedType())
                .putString("netHost", host.getText().toString().trim())
                .putInt("netPort", p)
                .putString("btAddress", btAddress)
                .putString("btName", btName)
                .putString("usbName", usb == null ? "" : usbName(usb))
                .putInt("width", w)
                .putBoolean("autoPrint", auto.isChecked())
                .putInt("copies", n)
                .putBoolean("cut", cut.isChecked())
                .putBoolean("beep", beep.isChecked())
                .putBoolean("accents", accents.isChecked())
                .putString("pin", pin.getText().toString().trim())
                .putBoolean("showGear", showGear.isChecked())
                .apply();

        // Permission is asked only when USB is the saved type and a printer is attached right now.
        if ("usb".equals(selectedType()) && usb != null) {
            PrinterManager.requestUsbPermission(this, usb);
        }

        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        // Only the plain Save button closes the screen.
        if (close) finish();
    }

    private void test() {
        Prefs p = new Prefs(this);
        // Gives up with a message if the saved settings do not count as a configured printer.
        if (!p.printerConfigured()) {
            Toast.makeText(this, "Choose a printer first", Toast.LENGTH_LONG).show();
            return;
        }
        // Prints one copy of a test ticket. The callback reports the printer label on success or
        // the printer's message on failure.
        new PrinterManager(this).print(Ticket.test(p, p.printerLabel()), 1,
                (ok, message) -> Toast.makeText(this,
                        ok ? "Test ticket sent to " + p.printerLabel() : "Printer: " + message,
                        Toast.LENGTH_LONG).show());
    }

    // ---- Bluetooth ----
    private static final int REQ_BT = 7;

    private void askBluetoothPermission() {
        // BLUETOOTH_CONNECT is a runtime permission from API 31 on; on older systems nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT);
        }
    }

    @SuppressLint("MissingPermission") // permission is checked right below
    private void chooseBluetooth() {
        // Checks run in order: permission, adapter present, Bluetooth on, at least one paired
        // device. Each failure stops with a message, and the missing-permission case sends the
        // request again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            askBluetoothPermission();
            return;
        }
        BluetoothAdapter adapter = PrinterManager.adapter(this);
        if (adapter == null) {
            Toast.makeText(this, "This tablet has no Bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
        if (!adapter.isEnabled()) {
            Toast.makeText(this, "Turn Bluetooth on first", Toast.LENGTH_LONG).show();
            open(Settings.ACTION_BLUETOOTH_SETTINGS);
            return;
        }
        // Copied into a list so the dialog's item index maps back to one device.
        List<BluetoothDevice> list = new ArrayList<>(adapter.getBondedDevices());
        if (list.isEmpty()) {
            Toast.makeText(this, "No paired devices — pair the printer in Bluetooth settings", Toast.LENGTH_LONG).show();
            return;
        }
        String[] labels = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i).getName();
            // Two-line entry of name and address; a device without a name shows "(no name)".
            labels[i] = (name == null ? "(no name)" : name) + "\n" + list.get(i).getAddress();
        }
        new AlertDialog.Builder(this)
                .setTitle("Paired devices")
                .setItems(labels, (dialog, which) -> {
                    // Only the working fields and the label change; the choice is stored when Save
                    // is pressed.
                    BluetoothDevice d = list.get(which);
                    btAddress = d.getAddress();
                    btName = d.getName() == null ? "" : d.getName();
                    updateLabels();
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grant) {
        // Warns only on a denied Bluetooth request; an empty result array, as when the request is
        // cancelled, is ignored.
        if (code == REQ_BT && grant.length > 0 && grant[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Bluetooth printers need the Nearby devices permission",
                    Toast.LENGTH_LONG).show();
        }
    }

    // ---- USB ----
    private void findUsb() {
        // Asks for USB permission when a printer is found, then refreshes the label in both cases.
        UsbDevice usb = PrinterManager.findUsbPrinter(this);
        if (usb == null) {
            Toast.makeText(this,
                    "No USB printer found — check the cable and that the printer is on",
                    Toast.LENGTH_LONG).show();
        } else {
            PrinterManager.requestUsbPermission(this, usb);
        }
        updateLabels();
    }

    private static String usbName(UsbDevice d) {
        String product = d.getProductName();
        String maker = d.getManufacturerName();
        // Manufacturer and product are joined with a space, and either part is dropped when null.
        String out = ((maker == null ? "" : maker + " ") + (product == null ? "" : product)).trim();
        // Without any names, the hex vendor and product ids are used, such as vendor 0x1234 and
        // product 0xab giving "USB 1234:00ab".
        return out.isEmpty()
                ? String.format("USB %04x:%04x", d.getVendorId(), d.getProductId())
                : out;
    }

    private void open(String action) {
        // If no activity handles the given action, startActivity throws and the main Settings
        // screen opens instead.
        try {
            startActivity(new Intent(action));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    // ---- little view helpers ----
    private int dp(int v) {
        // Converts dp to pixels and rounds, so at density 2.0 dp(20) is 40 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private static int parse(String s, int fallback) {
        try {
            // Trims first, so " 9100 " reads as 9100. Any exception, including a number out of int
            // range, returns the fallback.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private void heading(LinearLayout root, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(22);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(22), 0, dp(6));
        root.addView(t);
    }

    private void label(LinearLayout root, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(16);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(10), 0, 0);
        root.addView(t);
    }

    private TextView text(LinearLayout root, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(16);
        t.setPadding(0, dp(8), 0, dp(4));
        root.addView(t);
        return t;
    }

    private void hint(LinearLayout root, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(14);
        t.setAlpha(0.7f);
        root.addView(t);
    }

    private EditText edit(LinearLayout root, String value, int inputType) {
        EditText e = new EditText(this);
        e.setText(value);
        e.setSingleLine(true);
        // A bare URI variation also gets the text class
        e.setInputType(inputType == InputType.TYPE_TEXT_VARIATION_URI
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                : inputType);
        e.setTextSize(18);
        root.addView(e);
        return e;
    }

    private CheckBox check(LinearLayout root, String s, boolean on) {
        CheckBox c = new CheckBox(this);
        c.setText(s);
        c.setTextSize(17);
        c.setChecked(on);
        c.setPadding(0, dp(8), 0, dp(8));
        root.addView(c);
        return c;
    }

    private RadioButton radio(RadioGroup g, String s, int tag) {
        RadioButton r = new RadioButton(this);
        r.setText(s);
        // save() casts this tag back to Integer, so it must stay an int.
        r.setTag(tag);
        r.setId(View.generateViewId());
        r.setTextSize(16);
        g.addView(r);
        return r;
    }

    private void button(LinearLayout root, String s, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setOnClickListener(click);
        b.setGravity(Gravity.CENTER);
        root.addView(b);
    }

    /**
     * Indented group whose visibility showBoxes switches as a whole.
     */
    private LinearLayout box(LinearLayout root) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(14), dp(4), 0, dp(8));
        root.addView(box);
        return box;
    }
}
