/*
 * Each instance owns one activity built with setup(), which creates, starts and resumes it, and
 * keeps its Bridge and shadow WebView. llamar posts a message to the androidBridge JavaScript
 * interface in the shape Capacitor reads. respuesta waits for the bridge's handler and the main
 * looper, then parses the last script the WebView evaluated.
 */
package com.calvavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Plays the web page: starts MainActivity as a phone does and calls the plugins only through
// Capacitor's bridge, reading back what the bridge sends to the page.
class PaginaWeb {
    /**
     * Tests use it to reach the activity and to drive pause, stop, destroy and new intents.
     */
    final ActivityController<MainActivity> controlador;
    final Bridge bridge;
    private final ShadowWebView webView;
    /**
     * Source of callback ids; it is pre-incremented, so a page's first call is "1".
     */
    private int llamadas;

    PaginaWeb(Intent inicio) {
        PackageInfo webViewDelCelular = new PackageInfo();
        webViewDelCelular.packageName = "com.google.android.webview";
        webViewDelCelular.versionName = "120.0";
        // Sets the WebView package the shadow reports; this must happen before the activity is
        // built.
        ShadowWebView.setCurrentWebViewPackage(webViewDelCelular);
        // A debug build, as Gradle's debug build type marks it: Capacitor then logs.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // inicio is null for a plain launch, or a notification tap's Intent.
        controlador = Robolectric.buildActivity(MainActivity.class, inicio).setup();
        bridge = controlador.get().getBridge();
        webView = shadowOf(bridge.getWebView());
    }

    JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", "" + ++llamadas).put("pluginId", plugin).put("methodName", metodo)
                .put("options", new JSONObject(opciones)).toString());
        return respuesta();
    }

    // The last reply that the page got: the last call's, or an earlier one if that call got none.
    JSONObject respuesta() throws Exception {
        CountDownLatch hecho = new CountDownLatch(1);
        // Plugin calls run on the bridge's own handler, so a task queued there and awaited only
        // runs after earlier queued work.
        bridge.execute(hecho::countDown);
        hecho.await(10, TimeUnit.SECONDS);
        // The reply is evaluated on the main thread, so the main looper is drained next.
        shadowOf(Looper.getMainLooper()).idle();
        String js = webView.getLastEvaluatedJavascript();
        // The script wraps the reply in a call, so the text between the first '(' and the last ')'
        // is the JSON; it is null when nothing has been evaluated yet.
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
