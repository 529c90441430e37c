/*
 * Stand-in for the device's WebView provider, which Robolectric lacks and Capacitor's Bridge needs to start: a shadow
 * whose ServiceWorkerController does nothing, and install(), which makes the device report a current WebView package.
 */
package com.lanvivan.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /** Called where the host's part starts, before the bridge is built. */
    public static void install() {
        PackageInfo info = new PackageInfo(); info.packageName = "com.google.android.webview"; info.versionName = "137.0.7151.115";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    @Implementation
    public static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
