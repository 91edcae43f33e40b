/*
 * Test helpers: start the kiosk the way the launcher does, reach its WebView and the bridge the
 * page calls, and wait for print outcomes that a background thread posts to the main thread.
 */
package com.mivelio.kds;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

final class Kiosk {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Prefs prefs() {
        return new Prefs(app());
    }

    /** The launcher's intent for this package, started to the resumed state. */
    static MainActivity start() {
        return launch().get();
    }

    static ActivityController<MainActivity> launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static WebView web(Activity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    /** Calls window.CowboysAndroid.name(args) as the page does. */
    static Object bridge(Activity a, String name, Object... args) throws Exception {
        Object bridge = org.robolectric.Shadows.shadowOf(web(a)).getJavascriptInterface("CowboysAndroid");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs main-thread work until the condition holds, for at most 10 seconds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A network printer on 127.0.0.1: accepts one connection and returns all it was sent. */
    static Future<byte[]> printer(ServerSocket server) {
        prefs().edit().putString("printerType", Prefs.PRINTER_NETWORK)
                .putString("netHost", "127.0.0.1").putInt("netPort", server.getLocalPort()).commit();
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                in.transferTo(got);
                return got.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
