package com.lanvivan.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.getcapacitor.MessageHandler;
import com.lanvivan.stubs.ShadowServiceWorkerController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host's part for the example and the tests: starts MainActivity as Android would, sends the page's calls
 * through the bridge's "androidBridge" interface and reads the screen.
 */
final class Host {
    private static int calls;

    private Host() {}

    static MainActivity start(Intent intent) {
        ShadowServiceWorkerController.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Calls UnionTable's method as the page does and returns the answer the bridge evaluates for the page. */
    static String call(MainActivity activity, String method, String options) {
        WebView bridge = activity.getBridge().getWebView();
        String id = "\"callbackId\":\"" + ++calls + "\"";
        ((MessageHandler) shadowOf(bridge).getJavascriptInterface("androidBridge")).postMessage("{" + id + ",\"pluginId\":\"UnionTable\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        waitFor(() -> String.valueOf(shadowOf(bridge).getLastEvaluatedJavascript()).contains(id));
        return shadowOf(bridge).getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The table or menu that shows, or null. */
    static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static WebView webView(Dialog table) {
        for (View view : views(table.getWindow().getDecorView())) if (view instanceof WebView webView) return webView;
        return null;
    }

    static void click(Dialog dialog, String label) {
        for (View view : views(dialog.getWindow().getDecorView())) if (view instanceof Button button && button.getText().toString().equals(label)) button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views under root, in the order they show. */
    static List<View> views(View root) {
        List<View> views = new ArrayList<>(List.of(root));
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.addAll(views(group.getChildAt(i)));
        return views;
    }
}
