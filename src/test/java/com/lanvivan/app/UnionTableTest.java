/*
 * Tests the UnionTable plugin the way the page drives it: Host.call posts a message to the
 * bridge's JavaScript interface, and the test then reads the callback script, the table dialog and
 * its WebView. A fresh MainActivity starts before each test. navigate feeds URLs to the table's
 * WebViewClient, and signIn uses it to start Google sign-in, whose answer ShadowCredentialManager
 * sets. checkUpdate in a debuggable build reads android-version.json from ClubSite on loopback.
 */
package com.lanvivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.PluginMethodHandle;
import com.lanvivan.stubs.ClubSite;
import com.lanvivan.stubs.ShadowCredentialManager;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnionTableTest {
    /**
     * 64 lowercase hex characters, used as both the state and the nonce of a sign-in URL; the
     * upper-case form checks that case matters.
     */
    private static final String HEX = "0123456789abcdef".repeat(4);
    private MainActivity activity;

    @Before
    public void start() { activity = Host.start(new Intent(Intent.ACTION_MAIN)); }

    /**
     * The URL is put into the JSON without escaping, so it must not contain quotes or backslashes.
     */
    private static String url(String url) { return "{\"url\":\"" + url + "\"}"; }

    private Dialog open(String url) {
        // The bridge answers with a script carrying the callback's JSON, in which success must be
        // true before a table is read.
        assertTrue(Host.call(activity, "open", url(url)).contains("\"success\":true"));
        return Host.shown();
    }

    private static String loaded(Dialog table) { return shadowOf(Host.webView(table)).getLastLoadedUrl(); }

    /** Hands the table's WebViewClient a request as the WebView would; true when the app blocks the load. */
    private static boolean navigate(Dialog table, String url, boolean mainFrame) {
        // The proxy answers only getUrl and isForMainFrame and returns null for every other
        // method, so the client under test should call no method with a primitive result other
        // than isForMainFrame.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? mainFrame : null);
        WebView webView = Host.webView(table);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void thePageCallsTheMethodsTheBridgeExports() throws Exception {
        String page = new String(activity.getAssets().open("public/index.html").readAllBytes());
        // Only methods declared on UnionTable itself are checked; ones inherited from the plugin
        // base class need not appear in the page. The failure message names the missing method.
        for (PluginMethodHandle method : activity.getBridge().getPlugin("UnionTable").getMethods())
            if (method.getMethod().getDeclaringClass() == UnionTable.class) assertTrue(method.getName(), page.contains("Capacitor.Plugins.UnionTable." + method.getName() + "("));
    }

    @Test
    public void openShowsTheTable() { assertEquals("https://tileclub.example/rooms", loaded(open("https://tileclub.example/rooms"))); }

    @Test
    public void openRejectsOtherAddresses() {
        // Rejected in turn: http, a host that only ends with the club's name, a user part, a
        // non-default port and options with no url.
        for (String options : new String[] {url("http://tileclub.example/"), url("https://tileclub.example.net/"), url("https://me@tileclub.example/"), url("https://tileclub.example:8443/"), "{}"})
            assertTrue(options, Host.call(activity, "open", options).contains("\"message\":\"Invalid DU address\""));
        assertNull(Host.shown());
    }

    @Test
    public void buttonsLoadTheirPages() {
        Dialog table = open("https://tileclub.example/");
        // Paths are relative to the site root, so Friends is expected to load the root, then
        // "/circle?view=people".
        String[][] buttons = {{"Games", "/games"}, {"My tables", "/rooms"}, {"Friends", "/circle?view=people"}};
        for (String[] button : buttons) {
            Host.click(table, button[0]);
            assertEquals("https://tileclub.example" + button[1], loaded(table));
        }
        // Each item needs a new menu dialog, which must close once the item is clicked.
        String[][] items = {{"My account", "/account"}, {"Notifications", "/circle?view=notifications"}, {"How to play", "/learn"}, {"Help & support", "/support"}};
        for (String[] item : items) {
            Host.click(table, "Menu");
            Dialog menu = Host.shown();
            Host.click(menu, item[0]);
            assertFalse(menu.isShowing());
            assertEquals("https://tileclub.example" + item[1], loaded(table));
        }
    }

    @Test
    public void menuGoesBackReloadsAndCloses() {
        Dialog table = open("https://tileclub.example/");
        WebView webView = Host.webView(table);
        // With history, Back steps back inside the table instead of closing it.
        shadowOf(webView).setCanGoBack(true);
        for (String item : new String[] {"Close menu", "Reload", "Back"}) {
            Host.click(table, "Menu");
            Dialog menu = Host.shown();
            Host.click(menu, item);
            assertFalse(menu.isShowing());
            assertTrue(table.isShowing());
        }
        // Close menu loads nothing, so the root URL stays, while Reload and Back each ran exactly
        // once.
        assertEquals("https://tileclub.example/", loaded(table));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // Without history, Back closes the table and destroys its WebView.
        shadowOf(webView).setCanGoBack(false);
        Host.click(table, "Menu");
        Host.click(Host.shown(), "Back");
        assertFalse(table.isShowing());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        table = open("https://tileclub.example/");
        Host.click(table, "Menu");
        // Back to app closes the table from the menu on its own.
        Host.click(Host.shown(), "Back to app");
        assertFalse(table.isShowing());
    }

    @Test
    public void backKeyStepsBackOnKeyUpThenCloses() {
        Dialog table = open("https://tileclub.example/");
        WebView webView = Host.webView(table);
        shadowOf(webView).setCanGoBack(true);
        // Key down alone does nothing; the step back happens on key up.
        table.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        table.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(table.isShowing());
        shadowOf(webView).setCanGoBack(false);
        table.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        table.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Pending main-looper work runs before the test checks that the table closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(table.isShowing());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void onlyAllowedMainFramesLoad() {
        Dialog table = open("https://tileclub.example/");
        // An explicit default port on the site's own host loads, and a subframe from another host
        // is not blocked and shows no toast.
        assertFalse(navigate(table, "https://tileclub.example:443/games", true));
        assertFalse(navigate(table, "https://ads.example/frame", false));
        assertNull(ShadowToast.getLatestToast());
        // A main frame on another host is blocked, and the app shows a toast.
        assertTrue(navigate(table, "https://other.example/", true));
        assertNotNull(ShadowToast.getLatestToast());
    }

    private Dialog signIn(String state) {
        Dialog table = open("https://tileclub.example/rooms?seat=2");
        // The sign-in URL must be intercepted (true), with state and nonce set to the given value.
        assertTrue(navigate(table, "https://accounts.google.com/o/oauth2/v2/auth?state=" + state + "&nonce=" + HEX + "&client_id=7.apps.googleusercontent.com", true));
        return table;
    }

    @Test
    public void googleTokenReachesThePage() {
        // The quote in the token tests escaping: the script must carry it as \" and write the
        // page's path with its slash as "\/".
        ShadowCredentialManager.answerToken("id\"token");
        Dialog table = signIn(HEX);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(Host.webView(table)).getLastEvaluatedJavascript();
        // completeGoogle receives the state, the token, and the path and query of the page the
        // table opened.
        assertTrue(script, script.contains("completeGoogle(\"" + HEX + "\",\"id\\\"token\",\"\\/rooms?seat=2\")"));
    }

    @Test
    public void googleFailuresLoadTheAccountPage() {
        // An upper-case state fails without waiting for the looper; the next two fail only after
        // the credential answer arrives, first with no credential and then with a cancellation.
        Dialog table = signIn(HEX.toUpperCase());
        assertEquals("https://tileclub.example/account?google=failed", loaded(table));
        table = signIn(HEX);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://tileclub.example/account?google=failed", loaded(table));
        ShadowCredentialManager.answerCancelled();
        table = signIn(HEX);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://tileclub.example/account?google=cancelled", loaded(table));
    }

    @Test
    public void googleResultAfterCloseIsDropped() {
        ShadowCredentialManager.answerCancelled();
        WebView webView = Host.webView(signIn(HEX));
        // The table is dismissed before the posted answer runs, so the cancelled result must not
        // load the account page.
        Host.shown().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://tileclub.example/rooms?seat=2", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void storeBuildAnswersStore() {
        // A build that is not debuggable answers with the store channel and reads nothing from the
        // site.
        assertTrue(Host.call(activity, "checkUpdate", "{}").contains("\"data\":{\"channel\":\"store\"}"));
    }

    @Test
    public void debugBuildReadsTheSite() throws Exception {
        // The debuggable flag makes checkUpdate read android-version.json from ClubSite, which
        // serves version code 7.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ClubSite.serve(200, "{\"versionCode\":7,\"version\":\"0.7\"}");
        String answer = Host.call(activity, "checkUpdate", "{}");
        assertTrue(answer, answer.contains("\"available\":true") && answer.contains("\"version\":\"0.7\""));
        // A 503 status must turn into the error message rather than an answer.
        ClubSite.serve(503, "{}");
        assertTrue(Host.call(activity, "checkUpdate", "{}").contains("\"message\":\"Could not check for updates.\""));
    }
}
