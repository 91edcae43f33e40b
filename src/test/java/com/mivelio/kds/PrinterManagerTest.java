/*
 * Printing end to end: tickets from the page's bridge and the gear menu's test print reach a
 * network listener on 127.0.0.1, Robolectric's RFCOMM socket and its USB device connection.
 */
package com.mivelio.kds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

    static final String TICKET = "{\"id\":5,\"number\":7,\"orderType\":\"dinein\",\"tableNo\":\"4\","
            + "\"items\":[{\"qty\":1,\"name\":\"Beef Taco\",\"lineCents\":350}],\"subtotalCents\":350,\"totalCents\":350}";

    private static byte[] ticketBytes() throws Exception {
        return Ticket.build(new JSONObject(TICKET), new JSONObject(), Kiosk.prefs(), false);
    }

    private static String lastJs(MainActivity a) {
        return String.valueOf(shadowOf(Kiosk.web(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void networkPrintSendsEachCopyOverOneConnectionAndTellsThePage() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Future<byte[]> got = Kiosk.printer(server);
            Kiosk.prefs().edit().putInt("copies", 2).commit();
            MainActivity a = Kiosk.start();
            assertEquals("printing", Kiosk.bridge(a, "print", TICKET));
            Kiosk.until(() -> lastJs(a).contains("onAndroidPrint(true,\"sent\",7)"));
            byte[] one = ticketBytes();
            ByteArrayOutputStream two = new ByteArrayOutputStream();
            two.write(one);
            two.write(one);
            assertArrayEquals(two.toByteArray(), got.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void refusedConnectionIsAFailureReportedAndToasted() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Kiosk.prefs().edit().putString("printerType", Prefs.PRINTER_NETWORK)
                .putString("netHost", "127.0.0.1").putInt("netPort", port).commit();
        MainActivity a = Kiosk.start();
        Kiosk.bridge(a, "print", TICKET);
        String why = "cannot connect to 127.0.0.1:" + port;
        Kiosk.until(() -> lastJs(a).contains("onAndroidPrint(false,\"" + why + "\",7)"));
        assertEquals("Ticket #7 did not print: " + why, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothPrintGoesOverTheSerialPortSocket() throws Exception {
        String address = "00:11:22:33:44:55";
        shadowOf(Kiosk.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = PrinterManager.adapter(Kiosk.app());
        shadowOf(adapter).setEnabled(true);
        Kiosk.prefs().edit().putString("printerType", Prefs.PRINTER_BLUETOOTH)
                .putString("btAddress", address).commit();
        BluetoothSocket socket = adapter.getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        byte[] want = ticketBytes();
        DataInputStream sink = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        Future<byte[]> got = CompletableFuture.supplyAsync(() -> {
            byte[] b = new byte[want.length];
            try {
                sink.readFully(b);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return b;
        });
        MainActivity a = Kiosk.start();
        Kiosk.bridge(a, "print", TICKET);
        Kiosk.until(() -> lastJs(a).contains("onAndroidPrint(true,\"sent\",7)"));
        assertArrayEquals(want, got.get(5, TimeUnit.SECONDS));
    }

    /** Keeps what the app sent before it releases the interface, which closes Robolectric's pipe. */
    @Implements(UsbDeviceConnection.class)
    public static class KeptUsbConnection extends ShadowUsbDeviceConnection {
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface i) {
            try {
                InputStream in = getOutgoingDataStream();
                while (in.available() > 0) sent.write(in.read());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return super.releaseInterface(i);
        }
    }

    static UsbDevice usbPrinter() {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface i = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        i.setEndpoints(new Parcelable[] {out});
        UsbConfiguration c = new UsbConfiguration(1, "c", 0, 0);
        c.setInterfaces(new Parcelable[] {i});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b8, 0x0e15, 0, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[] {c}, "S1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) {
                        return "S1";
                    }
                });
    }

    @Test
    @Config(shadows = KeptUsbConnection.class)
    public void menuTestPrintReachesTheUsbPrinter() throws Exception {
        UsbManager usb = (UsbManager) Kiosk.app().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter(), true);
        Kiosk.prefs().edit().putString("printerType", Prefs.PRINTER_USB).commit();
        MainActivity a = Kiosk.start();
        WebView web = Kiosk.web(a);
        ((ViewGroup) web.getParent()).getChildAt(1).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(1);
        Kiosk.until(() -> "Test ticket sent".equals(ShadowToast.getTextOfLatestToast()));
        String text = KeptUsbConnection.sent.toString("US-ASCII");
        assertTrue(text.contains("TEST") && text.contains("USB"));
    }

    @Test
    public void usbWithoutPermissionFailsUntilTheGrantBroadcastArrives() throws Exception {
        UsbManager usb = (UsbManager) Kiosk.app().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter(), false);
        Kiosk.prefs().edit().putString("printerType", Prefs.PRINTER_USB).commit();
        MainActivity a = Kiosk.start();
        Intent answer = new Intent(PrinterManager.usbPermissionFilter().getAction(0)).setPackage(a.getPackageName());
        assertNotNull(PendingIntent.getBroadcast(a, 0, answer, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        Kiosk.bridge(a, "print", TICKET);
        Kiosk.until(() -> lastJs(a).contains("onAndroidPrint(false,\"no USB permission\",7)"));

        a.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowLooper.idleMainLooper();
        assertEquals("USB printer allowed — printing works now", ShadowToast.getTextOfLatestToast());
    }
}
