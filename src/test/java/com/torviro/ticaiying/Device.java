/*
 * Makes the Robolectric environment look like a phone for MainActivity's tests. setUp gives
 * ShadowWebView a current WebView package and marks the active network as having internet. The two
 * shadows replace the service worker controller and the WebView's load progress. Tests list the
 * shadows in their Config and call setUp before building the activity.
 */
package com.torviro.ticaiying;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** Stands for the device that the app runs on: what a phone has and Robolectric lacks. */
final class Device {
    private Device() {}

    /** Stands for the device's installed WebView package and its network with internet. */
    static void setUp() {
        // ShadowWebView reports this PackageInfo to any code that asks which WebView package is
        // installed.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        // The capabilities are attached to whichever network the shadow reports as active, so at
        // launch the app sees an online network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Stands for the device's WebView provider: a service worker controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller that stores nothing: settings requests get null
            // and any client passed in is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Stands for the device's WebView engine: the page's load progress, which a test sets. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Package-private so tests can write it through the shadow. It starts at 0, and
         * getProgress returns it unchanged, so progress moves only when a test sets it.
         */
        int progress;

        @Implementation
        protected int getProgress() {
            return progress;
        }
    }
}
