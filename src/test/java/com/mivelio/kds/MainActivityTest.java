/*
 * The kiosk screen: started as the launcher starts it, then driven by keys, the gear menu and the
 * WebView client callbacks.
 */
package com.mivelio.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
