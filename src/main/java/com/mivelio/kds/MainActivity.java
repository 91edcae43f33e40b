/*
 * Runs a full-screen kiosk activity that shows the kitchen web page in a WebView and lets that
 * page print tickets natively. onCreate builds the WebView, a corner gear button and the USB
 * permission receiver, then either restores saved state or loads the URL from Prefs. Page calls
 * arrive through Bridge, which checks Prefs for printer setup, the auto-print switch and already
 * printed ids, then hands bytes built by Ticket to PrinterManager; print outcomes go back to the
 * page as JavaScript calls. Manager actions pass through a PIN dialog, and a failed main-frame
 * load switches to an offline page that retries every 10 seconds.
 */
package com.mivelio.kds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The kiosk shell. The kitchen screen runs in a WebView; native printing and
 * settings are bridged to it here.
 *
 * Bridge contract (window.CowboysAndroid.*):
 *   print(string ticketJson) -> "printing" | "no printer" | "error: …"
 *   autoPrint(string ticketJson) -> "printing" | "not new" | "already" | "too old" | "off" | "error: …"
 *   print outcomes are reported via window.onAndroidPrint(ok, msg, ticketNumber)
 *   setRestaurant(string json) -> caches the restaurant config for ticket formatting
 *   printerReady() / autoPrintOn() -> boolean
 *   printerLabel() -> string
 *   openMenu() / openAppSettings() / openAndroidSettings() / testPrint()
 *   version() -> string
 */
public class MainActivity extends Activity {

  /**
   * The one WebView for the activity's life; lifecycle methods, the bridge and the offline retry
   * all load into it.
   */
  private WebView web;
  private Prefs prefs;
  private PrinterManager printer;
  private BroadcastReceiver usbReceiver;
  /**
   * Bound to the main looper so bridge methods, which WebView calls off the UI thread, can post
   * dialogs, toasts and activity starts to it; it also runs the offline retry.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * True while the offline page is shown and a retry is pending; onResume checks it so it doesn't
   * reload over the error page, and retry clears it.
   */
  private boolean showingError;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = new Prefs(this);
    printer = new PrinterManager(this);

    // Keeps the display awake while this activity is in front.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#1B1F1B"));

    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    // DOM storage lets the page keep localStorage data between loads.
    s.setDomStorageEnabled(true);
    // Lets the page play sounds without a tap first.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    // Lets the web app recognize the kitchen tablet.
    s.setUserAgentString(s.getUserAgentString() + " CowboysKitchen/" + BuildConfigVersion.NAME);

    CookieManager.getInstance().setAcceptCookie(true);
    // First-party cookies are kept and flushed in onPageFinished and onPause; third-party cookies
    // are refused.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

    // The page reaches this as window.CowboysAndroid and can call only Bridge's
    // @JavascriptInterface methods.
    web.addJavascriptInterface(new Bridge(), "CowboysAndroid");
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        Uri home = Uri.parse(prefs.url());
        // Returning false lets the WebView load the link itself, which happens only when its host
        // matches the configured URL's host, ignoring case; the URL is read on each navigation, so
        // a changed setting applies at once.
        if (u.getHost() != null && u.getHost().equalsIgnoreCase(home.getHost())) return false;
        // Anything off the kitchen host, tel: links included, is blocked.
        if ("tel".equals(u.getScheme())) return true;
        return true;
      }

      @Override
      public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only main-frame failures switch to the offline page; a failed image or script inside a
        // loaded page is ignored.
        if (req.isForMainFrame()) showOffline(String.valueOf(err.getDescription()));
      }

      @Override
      public void onPageFinished(WebView v, String url) {
        // Persist the session cookies.
        CookieManager.getInstance().flush();
      }
    });
    root.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // The manager's door into the menu and Android settings, in the
    // bottom-right corner; nearly invisible unless showGear is on.
    ImageButton gear = new ImageButton(this);
    gear.setImageResource(R.drawable.ic_gear);
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(Color.parseColor("#99000000"));
    gear.setBackground(ring);
    // At 0.75 the gear is clearly visible; at 0.08 it is nearly transparent but still tappable.
    gear.setAlpha(prefs.showGear() ? 0.75f : 0.08f);
    gear.setContentDescription("Kitchen app menu");
    // Both the gear and the Menu key go through withPin, so the menu opens at once only when no
    // PIN is set.
    gear.setOnClickListener(v -> withPin(this::showMenu));
    // A 48 dp square converted by dp(); on a density 2.0 screen that is 96 px.
    int size = dp(48);
    FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.BOTTOM);
    gp.setMargins(0, 0, dp(14), dp(14));
    root.addView(gear, gp);

    setContentView(root);
    applyImmersive();

    // USB printers need a runtime permission grant per device; do the request
    // at startup so the first auto-print is silent.
    usbReceiver = PrinterManager.usbPermissionReceiver(() -> toast("USB printer allowed — printing works now"));
    // From Android 13 a runtime-registered receiver must state whether it is exported;
    // NOT_EXPORTED keeps out broadcasts from other apps.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(usbReceiver, PrinterManager.usbPermissionFilter(), Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(usbReceiver, PrinterManager.usbPermissionFilter());
    }
    // The permission request happens only when USB is the chosen printer type.
    if (Prefs.PRINTER_USB.equals(prefs.printerType())) {
      UsbDevice dev = PrinterManager.findUsbPrinter(this);
      PrinterManager.requestUsbPermission(this, dev);
    }

    // After a configuration change or process restore, the saved WebView history is restored
    // instead of loading the start URL again, unless the offline page was up: its retry went with
    // the old activity, so the start URL is loaded.
    if (saved != null && !saved.getBoolean("offline")) web.restoreState(saved);
    else web.loadUrl(prefs.url());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Immersive mode is reapplied because system bars can come back while another screen, such as
    // Settings, was in front.
    applyImmersive();
    // If the page is on a different host than the configured URL, load the
    // configured URL.
    String current = web.getUrl();
    // Skipped while the offline page is up, so the pending retry, not onResume, does the reload.
    if (current != null && !showingError) {
      Uri nowPage = Uri.parse(current), wanted = Uri.parse(prefs.url());
      if (nowPage.getHost() != null && !nowPage.getHost().equalsIgnoreCase(wanted.getHost())) {
        web.loadUrl(prefs.url());
      }
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Reapplies immersive mode when a new intent brings the running activity back to the front.
    applyImmersive();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cookies are written to storage when leaving the foreground so the web session survives a
    // process kill.
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onDestroy() {
    // unregisterReceiver throws if the receiver isn't registered; any exception is swallowed so
    // destruction always continues.
    try {
      unregisterReceiver(usbReceiver);
    } catch (Exception ignored) {
    }
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Saves the WebView back/forward history into the bundle that onCreate later passes to
    // restoreState.
    web.saveState(out);
    out.putBoolean("offline", showingError);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Focus returns after dialogs such as the PIN or menu close; reapplying hides bars they may
    // have revealed.
    if (hasFocus) applyImmersive();
  }

  // Back only navigates inside the page and never leaves the kiosk; Menu
  // opens the manager menu.
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent e) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Returning true even with no history consumes the key, so Activity never gets to finish on
      // Back.
      if (web.canGoBack()) web.goBack();
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      withPin(this::showMenu);
      return true;
    }
    return super.onKeyDown(keyCode, e);
  }

  private void applyImmersive() {
    // Android 11 (R) and newer use WindowInsetsController; older versions use the system UI
    // visibility flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Lets content draw where the bars were instead of leaving space for them.
      getWindow().setDecorFitsSystemWindows(false);
      WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        // An edge swipe shows the bars briefly over the content, and they hide again on their own.
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      // IMMERSIVE_STICKY hides the bars again after a swipe reveals them; the LAYOUT_ flags keep
      // the content laid out full screen so it doesn't jump when they show.
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
  }

  private void showOffline(String detail) {
    showingError = true;
    // Only the error detail is variable, and it passes through escape() before going into the
    // markup.
    String html = "<html><body style='background:#1B1F1B;color:#F7F2E7;font-family:sans-serif;"
        + "text-align:center;padding-top:18vh'>"
        + "<h1 style='font-size:34px'>Can't reach the kitchen screen</h1>"
        + "<p style='font-size:20px;opacity:.8'>" + escape(detail) + "</p>"
        + "<p style='font-size:20px'>Check the tablet's Wi-Fi. Trying again every 10 seconds…</p>"
        + "<p style='font-size:18px;opacity:.7'>Tap the gear (bottom right) for Wi-Fi and settings.</p>"
        + "</body></html>";
    // Loaded as inline data rather than a URL; retry later loads prefs.url() again.
    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    // Removing any pending retry first keeps a single retry queued, even when several main-frame
    // errors arrive in a row.
    handler.removeCallbacks(retry);
    handler.postDelayed(retry, 10_000);
  }

  /**
   * Clears the error flag and reloads the configured URL; if that fails again, onReceivedError
   * calls showOffline, which queues the next retry, so attempts repeat every 10 seconds until one
   * succeeds.
   */
  private final Runnable retry = () -> {
    showingError = false;
    web.loadUrl(prefs.url());
  };

  /** Manager-only actions sit behind the PIN when one is configured. */
  private void withPin(Runnable action) {
    // The PIN is read on each call, so a change in settings applies at the next tap; an empty PIN
    // skips the dialog and runs the action at once.
    String pin = prefs.pin();
    if (pin.isEmpty()) {
      action.run();
      return;
    }
    EditText input = new EditText(this);
    // Numeric keypad with masked digits.
    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    input.setHint("PIN");
    new AlertDialog.Builder(this)
        .setTitle("Manager PIN")
        .setView(input)
        .setPositiveButton("OK", (d, w) -> {
          // The action runs only on an exact string match; a wrong entry just shows a toast, and
          // the dialog closes either way.
          if (pin.equals(input.getText().toString())) action.run();
          else toast("Wrong PIN");
        })
        .setNegativeButton("Cancel", null)
        .show();
  }

  private void showMenu() {
    // The switch below maps by position in this array, so adding or reordering items needs
    // matching case changes.
    String[] items = {
        "Printer & app settings",
        "Print a test ticket",
        "Android Settings",
        "Wi-Fi",
        "Bluetooth",
        "Choose Home app (leave kitchen mode)",
        "Reload kitchen screen",
    };
    new AlertDialog.Builder(this)
        .setTitle("Cowboy's Kitchen  ·  " + prefs.printerLabel())
        .setItems(items, (d, which) -> {
          switch (which) {
            case 0: startActivity(new Intent(this, SetupActivity.class)); break;
            case 1: testPrint(); break;
            case 2: openSettings(Settings.ACTION_SETTINGS); break;
            case 3: openSettings(Settings.ACTION_WIFI_SETTINGS); break;
            case 4: openSettings(Settings.ACTION_BLUETOOTH_SETTINGS); break;
            // Opens the system screen for choosing the default home app.
            case 5: openSettings(Settings.ACTION_HOME_SETTINGS); break;
            case 6: web.loadUrl(prefs.url()); break;
          }
        })
        .setNegativeButton("Close", null)
        .show();
  }

  /**
   * Starts the given Settings screen; if the tablet has no activity for it, falls back to the main
   * Settings screen, and if that is missing too, shows a toast instead of crashing.
   */
  void openSettings(String action) {
    try {
      startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException e) {
      try {
        startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (ActivityNotFoundException ignored) {
        toast("This tablet has no Settings screen for that");
      }
    }
  }

  private void testPrint() {
    // Checked first so a tablet with no printer gets a hint instead of a failed print.
    if (!prefs.printerConfigured()) {
      toast("Set up a printer first (Printer & app settings)");
      return;
    }
    // Always one copy, whatever the copies setting; the result is only toasted, not reported to
    // the page.
    printer.print(Ticket.test(prefs, prefs.printerLabel()), 1, (ok, msg) ->
        toast(ok ? "Test ticket sent" : "Printer: " + msg));
  }

  private void toast(String s) {
    // Messages over 60 characters get the long duration so there is time to read them.
    Toast.makeText(this, s, s.length() > 60 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
  }

  private int dp(int v) {
    // Converts dp to pixels, rounded; 14 dp at density 1.5 gives 21 px.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private static String escape(String s) {
    // Only &, < and > are escaped, with & first so the entities added after it aren't escaped
    // again; null becomes an empty string.
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** Report a print outcome back to the page. */
  private void reportToPage(boolean ok, String msg, int ticketNumber) {
    // The && guard makes this do nothing if the page hasn't defined onAndroidPrint, and
    // JSONObject.quote turns msg into an escaped string literal; ok=true, msg sent, ticket 42
    // gives window.onAndroidPrint && window.onAndroidPrint(true,"sent",42).
    String js = "window.onAndroidPrint && window.onAndroidPrint("
        + ok + "," + JSONObject.quote(msg) + "," + ticketNumber + ")";
    web.evaluateJavascript(js, null);
  }

  private void doPrint(JSONObject ticket, boolean reprint) {
    JSONObject restaurant = null;
    try {
      // Reads the same 'kds' preferences that Prefs uses, where setRestaurant stores the page's
      // JSON; a missing key parses as '{}', and invalid JSON leaves restaurant null.
      SharedPreferences sp = getSharedPreferences("kds", Context.MODE_PRIVATE);
      restaurant = new JSONObject(sp.getString("restaurant", "{}"));
    } catch (Exception ignored) {
    }
    byte[] data = Ticket.build(ticket, restaurant, prefs, reprint);
    // optInt gives 0 when the ticket has no number; this number, not the id, goes back to the page
    // and into the failure toast.
    int ticketNo = ticket.optInt("number");
    // copies() is clamped to 1–3; the callback reports the outcome to the page and also toasts a
    // failure.
    printer.print(data, prefs.copies(), (ok, msg) -> {
      reportToPage(ok, msg, ticketNo);
      if (!ok) toast("Ticket #" + ticketNo + " did not print: " + msg);
    });
  }

  /** The JavaScript face of the app. */
  private class Bridge {

    @JavascriptInterface
    public String version() {
      return BuildConfigVersion.NAME;
    }

    @JavascriptInterface
    public String printerLabel() {
      return prefs.printerLabel();
    }

    @JavascriptInterface
    public boolean printerReady() {
      return prefs.printerConfigured();
    }

    @JavascriptInterface
    public boolean autoPrintOn() {
      // The same pair of checks makes autoPrint return 'off'.
      return prefs.autoPrint() && prefs.printerConfigured();
    }

    /**
     * The raw string is stored without parsing; doPrint parses it later and treats invalid JSON as
     * no restaurant.
     */
    @JavascriptInterface
    public void setRestaurant(String json) {
      // Cache the restaurant config for ticket formatting.
      prefs.edit().putString("restaurant", json).apply();
    }

    /**
     * Auto-print entry point. Prints only new, not yet printed tickets that
     * are at most 3 hours old.
     */
    @JavascriptInterface
    public String autoPrint(String ticketJson) {
      try {
        JSONObject t = new JSONObject(ticketJson);
        // optLong gives 0 when the ticket has no id, so tickets without an id all share the 'p0'
        // printed record.
        long id = t.optLong("id");
        // The checks run in order and the first that fails names the reason; a ticket with status
        // 'ready' returns 'not new' even if it was printed before.
        if (!prefs.autoPrint() || !prefs.printerConfigured()) return "off";
        if (!"new".equals(t.optString("status"))) return "not new";
        if (prefs.wasPrinted(id)) return "already";
        // Old tickets are not auto-printed.
        long created = Ticket.millis(t.optString("createdAt"));
        // 3 × 60 × 60 × 1000 = 10,800,000 ms; a created time of 0 or less skips the age test, so
        // such a ticket still prints.
        if (created > 0 && System.currentTimeMillis() - created > 3 * 60 * 60 * 1000L) {
          return "too old";
        }
        // The id is recorded before printing, so a second call for the same ticket, even while
        // this print is still running, returns 'already'.
        prefs.markPrinted(id);
        doPrint(t, false);
        // 'printing' only means the job was handed on; the real outcome comes later through
        // window.onAndroidPrint.
        return "printing";
      } catch (Exception e) {
        // Any exception, such as bad JSON, comes back as an 'error: ' string instead of reaching
        // the page as a JavaScript exception.
        return "error: " + e.getMessage();
      }
    }

    /** Manual print entry point; a ticket printed before is marked as a reprint. */
    @JavascriptInterface
    public String print(String ticketJson) {
      if (!prefs.printerConfigured()) {
        // Posted because the toast must be shown on the main thread; the bridge call itself
        // returns at once.
        handler.post(() -> toast("No printer set up — tap the gear, then Printer & app settings"));
        return "no printer";
      }
      try {
        JSONObject t = new JSONObject(ticketJson);
        // The reprint flag is read before markPrinted, since swapping the two lines would mark
        // every manual print as a reprint; unlike autoPrint, this ignores status, age and the
        // auto-print switch.
        boolean reprint = prefs.wasPrinted(t.optLong("id"));
        // Also refreshes the stored time, which restarts the id's 3-day retention.
        prefs.markPrinted(t.optLong("id"));
        doPrint(t, reprint);
        return "printing";
      } catch (Exception e) {
        return "error: " + e.getMessage();
      }
    }

    @JavascriptInterface
    public void openMenu() {
      // The PIN dialog and the menu are both views, so the whole chain is posted to the UI thread.
      handler.post(() -> withPin(MainActivity.this::showMenu));
    }

    @JavascriptInterface
    public void openAppSettings() {
      handler.post(() -> withPin(() ->
          startActivity(new Intent(MainActivity.this, SetupActivity.class))));
    }

    @JavascriptInterface
    public void openAndroidSettings() {
      handler.post(() -> withPin(() -> openSettings(Settings.ACTION_SETTINGS)));
    }

    @JavascriptInterface
    public void testPrint() {
      // Unlike openMenu and the settings methods, this runs without asking for the PIN.
      handler.post(MainActivity.this::testPrint);
    }
  }
}
