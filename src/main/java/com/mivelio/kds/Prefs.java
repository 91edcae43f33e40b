/*
 * Wraps the private 'kds' SharedPreferences with typed getters and defaults for the kiosk URL,
 * printer connection, ticket formatting and PIN. Every getter reads storage on each call, so
 * values written through edit() show up at once. printerConfigured and printerLabel derive their
 * answers from the printer type and its fields, while wasPrinted and markPrinted keep a print time
 * per ticket under keys made of 'p' and the ticket id.
 */
package com.mivelio.kds;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** Single source of truth for the tablet's configuration. */
final class Prefs {
  /**
   * Used whenever no 'url' has been saved.
   */
  static final String DEFAULT_URL = "https://kitchen.example/kds";

  static final String PRINTER_NONE = "none";
  static final String PRINTER_BLUETOOTH = "bluetooth";
  static final String PRINTER_NETWORK = "network";
  static final String PRINTER_USB = "usb";

  private final SharedPreferences sp;

  Prefs(Context ctx) {
    sp = ctx.getSharedPreferences("kds", Context.MODE_PRIVATE);
  }

  // --- connection ---
  String url() { return sp.getString("url", DEFAULT_URL); }

  // --- printer ---
  String printerType() { return sp.getString("printerType", PRINTER_NONE); }
  String netHost() { return sp.getString("netHost", ""); }
  /**
   * 9100 is the usual raw-printing port for network receipt printers.
   */
  int netPort() { return sp.getInt("netPort", 9100); }
  String btAddress() { return sp.getString("btAddress", ""); }
  String btName() { return sp.getString("btName", ""); }
  String usbName() { return sp.getString("usbName", ""); }

  // --- behaviour ---
  int width() { return sp.getInt("width", 48); }
  boolean autoPrint() { return sp.getBoolean("autoPrint", true); }
  /**
   * Clamped to 1–3: a stored 0 gives 1 and a stored 5 gives 3.
   */
  int copies() { return Math.max(1, Math.min(3, sp.getInt("copies", 1))); }
  boolean accents() { return sp.getBoolean("accents", false); }
  boolean cut() { return sp.getBoolean("cut", true); }
  boolean beep() { return sp.getBoolean("beep", false); }

  // --- kiosk ergonomics ---
  /** Empty disables the gear-menu PIN entirely. */
  String pin() { return sp.getString("pin", ""); }
  boolean showGear() { return sp.getBoolean("showGear", true); }

  /**
   * A raw editor on the same file; setRestaurant uses it to store a key that has no getter here.
   */
  SharedPreferences.Editor edit() { return sp.edit(); }

  /**
   * Bluetooth needs an address and network needs a host; USB counts as configured with no device
   * check, and any other type, 'none' included, doesn't.
   */
  boolean printerConfigured() {
    switch (printerType()) {
      case PRINTER_BLUETOOTH: return !btAddress().isEmpty();
      case PRINTER_NETWORK: return !netHost().isEmpty();
      case PRINTER_USB: return true;
      default: return false;
    }
  }

  /**
   * Bluetooth falls back to the address when no name is saved; network shows host:port, ending in
   * ':9100' with the default port.
   */
  String printerLabel() {
    switch (printerType()) {
      case PRINTER_BLUETOOTH: return "Bluetooth " + (btName().isEmpty() ? btAddress() : btName());
      case PRINTER_NETWORK: return "Network " + netHost() + ":" + netPort();
      case PRINTER_USB: return "USB" + (usbName().isEmpty() ? "" : " " + usbName());
      default: return "No printer";
    }
  }

  // --- idempotency ---
  /**
   * Printed ticket ids are persisted with their print time. Entries older
   * than 3 days are pruned on write.
   */
  boolean wasPrinted(long ticketId) {
    // The key's presence is enough here, and the stored time matters only for pruning; ticket 42
    // is stored as 'p42'.
    return sp.contains("p" + ticketId);
  }

  void markPrinted(long ticketId) {
    long now = System.currentTimeMillis();
    // The new entry and all removals go into one editor and are applied together.
    SharedPreferences.Editor e = sp.edit().putLong("p" + ticketId, now);
    // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms before now.
    long cutoff = now - 3 * 24 * 60 * 60 * 1000L;
    // Scans a copy of every stored entry on each mark, so the cost grows with the number of keys
    // in the file.
    for (Map.Entry<String, ?> en : new HashMap<>(sp.getAll()).entrySet()) {
      String k = en.getKey();
      // Matches only 'p' followed by a digit with a Long value, so settings such as 'pin' or
      // 'printerType' are never removed; 'p42' holding a time 4 days old is dropped.
      if (k.length() > 1 && k.charAt(0) == 'p' && Character.isDigit(k.charAt(1))
          && en.getValue() instanceof Long && (Long) en.getValue() < cutoff) {
        e.remove(k);
      }
    }
    // apply writes to disk asynchronously, but the in-memory values change at once, so wasPrinted
    // sees the new id immediately.
    e.apply();
  }
}
