/*
 * Starts MainActivity through Host, with a MAIN intent when the link system property is unset and
 * otherwise a VIEW intent for that link. It then prints the bridge WebView's last loaded URL and,
 * if a dialog is showing, its WebView's URL and each button label.
 */
package com.lanvivan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android would, with a VIEW intent for -Dlink when given, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        String link = System.getProperty("link");
        MainActivity activity = Host.start(link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        System.out.println("App page: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        Dialog table = Host.shown();
        // With no showing dialog the launch opened no table, so there is nothing more to print.
        if (table == null) return;
        System.out.println("Table: " + shadowOf(Host.webView(table)).getLastLoadedUrl());
        // Host.views walks the dialog's view tree depth first, so labels print in layout order.
        for (View view : Host.views(table.getWindow().getDecorView())) if (view instanceof Button button) System.out.println("Button: " + button.getText());
    }
}
