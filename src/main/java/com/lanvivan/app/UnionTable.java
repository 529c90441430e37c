/*
 * Capacitor plugin that opens pages of one allowed host in a full-screen dialog with its own
 * WebView and a native navigation bar. It also reports whether an update exists. open validates
 * the URL and builds the dialog on the UI thread. openFriend replaces any open table with a new
 * one. Inside a table, main-frame navigation is kept on the allowed host. The one exception, a
 * Google OAuth authorization page, is intercepted and replaced by native Credential Manager
 * sign-in, whose ID token is handed back to the page by script. activeTable and a per-dialog
 * CancellationSignal tie each sign-in and teardown to the dialog that started it.
 */
package com.lanvivan.app;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

@CapacitorPlugin(name="UnionTable")
public class UnionTable extends Plugin {
    /**
     * The dialog currently shown, or null; cleared by that dialog's dismiss listener.
     */
    private Dialog activeTable;

    /**
     * Requires https, the exact allowed host, no port or 443, and no user info, so a URL with an
     * embedded user name before the host is refused.
     */
    private boolean allowed(Uri uri) {
        return "https".equals(uri.getScheme()) && "tileclub.example".equals(uri.getHost()) &&
            (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        // A missing url defaults to an empty string, which parses with no scheme and is rejected.
        if (!allowed(Uri.parse(url))) { call.reject("Invalid DU address"); return; }
        // Dialogs and WebViews must be created on the main thread; the call resolves inside
        // showTable after the page starts loading.
        getActivity().runOnUiThread(() -> showTable(url, call));
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        // Non-debuggable builds are updated through the store
        boolean store = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        // Store builds resolve with only a channel field and make no network request.
        if (store) { JSObject result = new JSObject(); result.put("channel", "store"); call.resolve(result); return; }
        // Runs off the UI thread because the HTTP request blocks.
        getBridge().execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://tileclub.example/android-version.json").openConnection();
                // Redirects are not followed, so a 3xx reply fails the 200 check below.
                connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                    // The \A delimiter makes the whole body one token; an empty body throws and
                    // ends in the generic rejection.
                    JSONObject manifest = new JSONObject(scanner.useDelimiter("\\A").next());
                    int installed = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
                    // Example: manifest versionCode 12 with installed 11 gives available true; 11
                    // or lower gives false.
                    JSObject result = new JSObject(); result.put("available", manifest.getInt("versionCode") > installed); result.put("version", manifest.getString("version")); call.resolve(result);
                }
            } catch (Exception error) { call.reject("Could not check for updates."); }
            finally { if (connection != null) connection.disconnect(); }
        });
    }

    // Performs the Google sign-in natively and passes the ID token to the page
    private void google(WebView webView, Uri oauth, Uri returning, CancellationSignal cancel) {
        String state = oauth.getQueryParameter("state");
        String nonce = oauth.getQueryParameter("nonce");
        String client = oauth.getQueryParameter("client_id");
        // state and nonce must each be exactly 64 lowercase hex characters, and the client id must
        // be a Google OAuth client id; otherwise the page goes to the failure URL.
        if (state == null || !state.matches("[a-f0-9]{64}") || nonce == null || !nonce.matches("[a-f0-9]{64}") || client == null || !client.endsWith(".apps.googleusercontent.com")) {
            webView.loadUrl("https://tileclub.example/account?google=failed"); return;
        }
        // The page's own nonce is passed so the returned ID token carries it.
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(client).setNonce(nonce).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        CredentialManager.create(getActivity()).getCredentialAsync(getActivity(), request, cancel, ContextCompat.getMainExecutor(getActivity()), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>(){
            @Override public void onResult(GetCredentialResponse response) {
                // The signal is cancelled when the table dialog is dismissed, so results arriving
                // after that are dropped.
                if (cancel.isCanceled()) return;
                try {
                    Credential credential = response.getCredential();
                    if (!(credential instanceof CustomCredential) || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) throw new IllegalArgumentException();
                    String token = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
                    // Only the path and query of the table's starting URL are kept, so the page
                    // can return there on its own origin.
                    String destination = returning.getEncodedPath() + (returning.getEncodedQuery() == null ? "" : "?" + returning.getEncodedQuery());
                    // JSONObject.quote makes each value a valid JavaScript string literal. The
                    // origin check stops the token reaching a page that has since navigated
                    // elsewhere.
                    String script = "if(location.origin==='https://tileclub.example'){import('https://tileclub.example/mobile-google.mjs').then(module=>module.completeGoogle(" + JSONObject.quote(state) + "," + JSONObject.quote(token) + "," + JSONObject.quote(destination) + ")).catch(()=>location.replace('/account?google=failed'))}";
                    webView.evaluateJavascript(script, null);
                } catch (Exception error) { webView.loadUrl("https://tileclub.example/account?google=failed"); }
            }
            // A user-cancelled sign-in is reported separately from other errors.
            @Override public void onError(GetCredentialException error) { if (!cancel.isCanceled()) webView.loadUrl("https://tileclub.example/account?google=" + (error instanceof GetCredentialCancellationException ? "cancelled" : "failed")); }
        });
    }

    private void showMenu(WebView webView, Dialog tableDialog) {
        Dialog menu = new Dialog(getActivity());
        menu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        // 16 dp converted to pixels; it also sizes the drawer width below.
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density); layout.setPadding(pad, pad, pad, pad); layout.setOrientation(LinearLayout.VERTICAL);
        scroll.setBackgroundColor(Color.rgb(10, 41, 54)); scroll.addView(layout);
        // Each entry is a label and an action: empty only closes the menu, back, reload and exit
        // are handled natively, and anything else is a path on the allowed host.
        String[][] items = {{"Close menu",""},{"My account","/account"},{"Notifications","/circle?view=notifications"},{"How to play","/learn"},{"Help & support","/support"},{"Back","back"},{"Reload","reload"},{"Back to app","exit"}};
        for (String[] item : items) {
            Button button = new Button(getActivity(), null, android.R.attr.borderlessButtonStyle); button.setText(item[0]); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setOnClickListener(view -> { menu.dismiss(); switch(item[1]) {
                case "": break;
                // With no history left, back closes the table itself.
                case "back": if(webView.canGoBack()) webView.goBack(); else tableDialog.dismiss(); break;
                case "reload": webView.reload(); break;
                case "exit": tableDialog.dismiss(); break;
                default: webView.loadUrl("https://tileclub.example" + item[1]);
            }});
            layout.addView(button);
        }
        menu.setContentView(scroll); menu.setTitle("Menu"); menu.setCanceledOnTouchOutside(true);
        Window window = menu.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent); window.setGravity(Gravity.START);
            // Width is the smaller of 18 pads and screen width less 3 pads. Example: density 2
            // gives pad 32, so a 1080 px screen gets 576 px and a 400 px screen gets 304 px.
            window.setLayout(Math.min(pad * 18, getContext().getResources().getDisplayMetrics().widthPixels - pad * 3), WindowManager.LayoutParams.MATCH_PARENT);
        }
        menu.show();
    }

    void openFriend(String url) {
        // Only one table is open at a time; the old dialog's dismiss listener checks identity, so
        // it does not clear the new activeTable.
        if (activeTable != null) activeTable.dismiss();
        showTable(url, null);
    }

    private void showTable(String url, PluginCall call) {
        // A themed context is taken from the dialog so child views use the Material light style.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Material_Light_NoActionBar);
        Context context = dialog.getContext();
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(7, 30, 48));
        LinearLayout nav = new LinearLayout(context); nav.setBackgroundColor(Color.rgb(7, 30, 48));
        root.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WebView webView = new WebView(context);
        // JavaScript and DOM storage are on, file and content URLs are off, and http content is
        // never allowed on https pages.
        webView.getSettings().setJavaScriptEnabled(true); webView.getSettings().setDomStorageEnabled(true); webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " LanviVanApp/0.6"); webView.getSettings().setAllowFileAccess(false); webView.getSettings().setAllowContentAccess(false); webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebChromeClient(new WebChromeClient() {
            // Camera and microphone prompts go to the activity, which checks origin and runtime
            // permissions.
            @Override public void onPermissionRequest(PermissionRequest request) { ((MainActivity) getActivity()).requestTableMedia(request); }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { ((MainActivity) getActivity()).cancelTableMedia(request); }
        });
        String[] labels = {"Menu","Games","My tables","Friends"};
        for (String label : labels) {
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle); button.setText(label); button.setAllCaps(false); button.setTextColor(label.equals("Menu") ? Color.rgb(245,206,130) : Color.WHITE); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(2, 0, 2, 0);
            button.setOnClickListener(view -> { if (label.equals("Menu")) showMenu(webView, dialog); else webView.loadUrl("https://tileclub.example" + (label.equals("Games") ? "/games" : label.equals("Friends") ? "/circle?view=people" : "/rooms")); });
            // Zero width with weight 1 gives the four buttons equal shares of the bar.
            nav.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // One signal per dialog, cancelled on dismiss to abandon any pending sign-in.
        CancellationSignal cancel = new CancellationSignal();
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframes and allowed URLs load normally; every other main-frame navigation is
                // blocked.
                if (!request.isForMainFrame() || allowed(request.getUrl())) return false;
                Uri requested = request.getUrl();
                // Google authorization is intercepted only when the current page is itself on the
                // allowed host.
                if (view.getUrl() != null && allowed(Uri.parse(view.getUrl())) && "https".equals(requested.getScheme()) && "accounts.google.com".equals(requested.getHost()) && "/o/oauth2/v2/auth".equals(requested.getPath())) {
                    google(view, requested, Uri.parse(url), cancel);
                    return true;
                }
                Toast.makeText(getActivity(), "Use your Domino Union email and password to sign in here. Only Domino Union pages open in this app.", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Pads the content by the system bar insets so the nav bar and page are not drawn under
        // them.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets.consumeSystemWindowInsets(); });
        dialog.setContentView(root);
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Back consumes both key events but navigates only on release, so one press steps back
            // once; with no history it falls through and the dialog closes.
            if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) { if (event.getAction() == KeyEvent.ACTION_UP) webView.goBack(); return true; }
            return false;
        });
        // Teardown order: the identity check keeps a newer table, the signal stops sign-in
        // callbacks, and the WebView is detached before destroy.
        dialog.setOnDismissListener(dialogInterface -> { if (activeTable == dialog) activeTable = null; cancel.cancel(); webView.stopLoading(); root.removeView(webView); webView.destroy(); });
        activeTable = dialog;
        dialog.show();
        Window window = dialog.getWindow();
        // The status bar matches the nav colour, and light icons are used against the dark
        // background.
        if (window != null) { window.setStatusBarColor(Color.rgb(7, 30, 48)); new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(false); }
        webView.loadUrl(url);
        // A call is absent when opened from a friend link, so nothing is resolved.
        if (call != null) call.resolve();
    }
}
