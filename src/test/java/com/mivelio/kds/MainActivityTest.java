/*
 * The kiosk screen: started as the launcher starts it, then driven by keys, the gear menu and the
 * WebView client callbacks.
 */
package com.mivelio.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFullScreenOnTheKitchenPageWithBridgeAndGear() {
        MainActivity a = Kiosk.start();
        WebView web = Kiosk.web(a);
        assertEquals(Prefs.DEFAULT_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" CowboysKitchen/1.0.0"));
        assertTrue(shadowOf(web).getJavascriptInterface("CowboysAndroid") != null);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ImageButton gear = (ImageButton) ((ViewGroup) web.getParent()).getChildAt(1);
        assertEquals(R.drawable.ic_gear, shadowOf(gear.getDrawable()).getCreatedFromResId());
        assertEquals(0.75f, gear.getAlpha(), 0.001f);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void linksLoadOnlyOnTheKitchenHost() {
        WebView web = Kiosk.web(Kiosk.start());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://KITCHEN.example/orders/2", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/kds", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:5551234567", true)));
    }

    @Test
    public void mainFrameErrorShowsTheEscapedOfflinePageAndRetriesAfterTenSeconds() {
        WebView web = Kiosk.web(Kiosk.start());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, request("https://kitchen.example/logo.png", false), error("gone"));
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        client.onReceivedError(web, request(Prefs.DEFAULT_URL, true), error("host <b> & down"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("host &lt;b&gt; &amp; down"));
        String moved = "https://kitchen2.example/kds";
        Kiosk.prefs().edit().putString("url", moved).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(Prefs.DEFAULT_URL, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(moved, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void recreatedWhileOfflineLoadsTheKitchenPageAgain() {
        ActivityController<MainActivity> kiosk = Kiosk.launch();
        WebView web = Kiosk.web(kiosk.get());
        shadowOf(web).getWebViewClient().onReceivedError(web, request(Prefs.DEFAULT_URL, true), error("down"));
        // The WebView keeps the offline page, loaded with no base URL, in its history as about:blank.
        shadowOf(web).pushEntryToHistory("about:blank");
        kiosk.recreate();
        assertEquals(Prefs.DEFAULT_URL, shadowOf(Kiosk.web(kiosk.get())).getLastLoadedUrl());
    }

    @Test
    public void resumeReloadsWhenTheConfiguredHostChanged() {
        ActivityController<MainActivity> kiosk = Kiosk.launch();
        Kiosk.prefs().edit().putString("url", "https://new.example/kds").commit();
        kiosk.pause().resume();
        assertEquals("https://new.example/kds", shadowOf(Kiosk.web(kiosk.get())).getLastLoadedUrl());
    }

    private static void press(MainActivity a, int key) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void backStaysInTheAppAndMenuOpensTheMenuWithoutPin() {
        MainActivity a = Kiosk.start();
        WebView web = Kiosk.web(a);
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(true);
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());

        press(a, KeyEvent.KEYCODE_MENU);
        assertEquals("Printer & app settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
    }

    private static void enterPin(String pin) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(pin);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void managerPinGuardsTheGearAndTheBridgeSettings() throws Exception {
        Kiosk.prefs().edit().putString("pin", "2468").commit();
        MainActivity a = Kiosk.start();
        ((ViewGroup) Kiosk.web(a).getParent()).getChildAt(1).performClick();
        enterPin("1111");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("Manager PIN", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        Kiosk.bridge(a, "openAppSettings");
        ShadowLooper.idleMainLooper();
        enterPin("2468");
        assertEquals(SetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the menu as the page does and picks item i; returns what it started. */
    private static Intent menuItem(MainActivity a, int i) throws Exception {
        Kiosk.bridge(a, "openMenu");
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void menuItemsStartWhatTheyNameAndAMissingSettingsScreenFallsBack() throws Exception {
        MainActivity a = Kiosk.start();
        assertEquals(SetupActivity.class.getName(), menuItem(a, 0).getComponent().getClassName());
        assertEquals(Settings.ACTION_SETTINGS, menuItem(a, 2).getAction());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, menuItem(a, 3).getAction());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, menuItem(a, 4).getAction());
        assertEquals(Settings.ACTION_HOME_SETTINGS, menuItem(a, 5).getAction());
        Kiosk.prefs().edit().putString("url", "https://kitchen.example/kds/v2").commit();
        menuItem(a, 6);
        assertEquals("https://kitchen.example/kds/v2", shadowOf(Kiosk.web(a)).getLastLoadedUrl());

        shadowOf(Kiosk.app()).checkActivities(true);
        assertNull(menuItem(a, 3));
        assertEquals("This tablet has no Settings screen for that", ShadowToast.getTextOfLatestToast());
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        assertEquals(Settings.ACTION_SETTINGS, menuItem(a, 3).getAction());
    }
}
