/*
 * Hosts a web shell for a production site inside a Capacitor bridge activity, drawing edge to edge
 * and passing system-bar and keyboard insets to the page as CSS variables. A native overlay holds
 * a spinner and a retry panel above the content. A 500 ms poller reads WebView progress and URL,
 * drives the spinner, and on each settled load checks that the page is on the production host.
 * Off-host loads are sent back to the start URL up to twice before the panel shows, and a watchdog
 * shows the panel if the load has not settled on production by its deadline. A connectivity
 * callback keeps an online flag that picks the panel wording and reloads when the network returns,
 * and back navigation minimizes on tab roots.
 */
package com.torviro.ticaiying;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.net.URI;

public class MainActivity extends BridgeActivity {

    /**
     * Loaded whenever the page must return to production: on back from a page with no history, and
     * from ensureProduction.
     */
    static final String START_URL = "https://www.shellsite.example/";
    /**
     * Matched as the exact host or as a dot-prefixed subdomain, so "m.shellsite.example" counts
     * but "xshellsite.example" does not.
     */
    static final String PROD_HOST_SUFFIX = "shellsite.example";

    /**
     * Runs all delayed work (watchdog, poller, production checks, inset retries) on the UI thread,
     * where the overlay views may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FrameLayout overlayHost;
    private ProgressBar spinner;
    private LinearLayout retryPanel;
    private TextView retryTitle;
    private TextView retrySubtitle;
    /**
     * At most one watchdog is pending, because armWatchdog cancels the previous one before
     * posting.
     */
    private Runnable watchdog;
    private Runnable poller;

    /**
     * Starts true so that, before the monitor runs or when no ConnectivityManager exists, failures
     * are reported as a timeout rather than offline.
     */
    private boolean markedOnline = true;
    /**
     * Counts off-host settled loads since the last production load or manual retry; loadSettled
     * lets it reach 2 before giving up.
     */
    private int autoRetries = 0;
    /**
     * -1 can never equal a rounded inset, which is at least 0, so the first injection always runs;
     * pollWebView resets only top to force another.
     */
    private int lastInjectedTop = -1;
    private int lastInjectedBottom = -1;
    private int lastInjectedLeft = -1;
    private int lastInjectedRight = -1;
    private int lastInjectedIme = -1;
    private String lastUrl = "";
    /**
     * Compared with the current progress to detect the step into 100, so per-load work runs once
     * rather than on every poll.
     */
    private int lastProgress = 0;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draw edge-to-edge with fully transparent status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // The contrast setter exists from API 29; without it the system may paint a scrim over the
        // transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat bars =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        bars.setAppearanceLightStatusBars(true);
        bars.setAppearanceLightNavigationBars(true);

        hookInsets();
        attachOverlay();

        // Enabled from creation, so back never finishes the activity: it navigates in the page,
        // loads the start URL, or moves the task to the background.
        OnBackPressedCallback cb = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView web = webView();
                if (web != null && web.canGoBack()) {
                    // A null URL becomes the text "null", which has no host, so it is never
                    // treated as a tab root.
                    String url = String.valueOf(web.getUrl());
                    // History is ignored on a tab root, so back from e.g. /m/market minimizes
                    // instead of returning to the previous tab.
                    if (isTabRoot(url)) {
                        moveTaskToBack(true);
                    } else {
                        web.goBack();
                    }
                } else if (web != null && !isTabRoot(String.valueOf(web.getUrl()))) {
                    web.loadUrl(START_URL);
                } else {
                    moveTaskToBack(true);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, cb);

        // Started before the watchdog and production checks so that isOnline reflects the real
        // connection when they fire.
        startNetworkMonitor();

        // If the load never settles onto production within 15s, show retry.
        armWatchdog(15000);
        // Staggered checks: each does nothing once on production or while no WebView exists, and
        // shows the offline panel if the flag says offline.
        mainHandler.postDelayed(this::ensureProduction, 1000);
        mainHandler.postDelayed(this::ensureProduction, 2800);
        mainHandler.postDelayed(this::ensureProduction, 6000);

        // Throttled poller that tracks WebView progress and URL changes.
        poller = this::pollWebView;
        // First poll after 400 ms; pollWebView then reschedules itself every 500 ms.
        mainHandler.postDelayed(poller, 400);
    }

    @Override
    public void onDestroy() {
        // Removes the pending watchdog and poller before the views they touch go away; the network
        // callback is unregistered so no further posts arrive.
        cancelWatchdog();
        if (poller != null) mainHandler.removeCallbacks(poller);
        stopNetworkMonitor();
        super.onDestroy();
    }

    /** Resolve the bridge's WebView, falling back to a scan of the view tree. */
    private WebView webView() {
        try {
            // The bridge may be null or throw early in the lifecycle; the view-tree scan then
            // finds the WebView directly.
            if (getBridge() != null) return getBridge().getWebView();
        } catch (Exception ignored) {
        }
        return findWebView(getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order that returns the first WebView found, or null when the
     * tree holds none.
     */
    private WebView findWebView(View root) {
        if (root instanceof WebView) return (WebView) root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                WebView found = findWebView(vg.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- safe area

    private void hookInsets() {
        View decor = getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
            // Cutout insets are merged in so notch areas are also kept clear by the page.
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // Insets arrive in physical pixels; dividing by density gives CSS pixels, e.g. a 66px
            // status bar at density 2.75 becomes 24.
            float density = getResources().getDisplayMetrics().density;
            int top = Math.round(bars.top / density);
            int bottom = Math.round(bars.bottom / density);
            int left = Math.round(bars.left / density);
            int right = Math.round(bars.right / density);
            int imeBottom = Math.round(ime.bottom / density);

            injectInsets(top, bottom, left, right, imeBottom);

            // Pad the WebView by the keyboard height to keep the site above it.
            WebView web = webView();
            if (web != null) {
                // Raw pixels here, because setPadding takes pixels, unlike the CSS values; padding
                // is rewritten only when it changes, to avoid extra layout passes.
                int want = Math.max(0, ime.bottom);
                if (web.getPaddingBottom() != want) {
                    web.setPadding(0, 0, 0, want);
                }
            }
            // Returned unconsumed so child views still receive the insets.
            return insets;
        });
        // Forces a first dispatch so the listener runs without waiting for an inset change.
        ViewCompat.requestApplyInsets(decor);
    }

    private void injectInsets(int top, int bottom, int left, int right, int ime) {
        // Skips identical values, so repeated inset dispatches do not re-run the script.
        if (top == lastInjectedTop && bottom == lastInjectedBottom && ime == lastInjectedIme
            && left == lastInjectedLeft && right == lastInjectedRight) {
            return;
        }
        WebView web = webView();
        if (web == null) {
            // Retries every 250 ms with the captured values until a WebView exists; the remembered
            // fields stay untouched meanwhile.
            mainHandler.postDelayed(() -> injectInsets(top, bottom, left, right, ime), 250);
            return;
        }
        // Only insets that reached the page are remembered, so the retry above still injects.
        lastInjectedTop = top;
        lastInjectedBottom = bottom;
        lastInjectedIme = ime;
        lastInjectedLeft = left;
        lastInjectedRight = right;

        // Expose the insets as CSS custom properties, under both the production
        // (--m-safe-*) and legacy (--android-*) names.
        String js = "(function(t,b,l,r){try{var root=document.documentElement;"
            + "root.style.setProperty('--m-safe-top',t+'px');"
            + "root.style.setProperty('--m-safe-bottom',b+'px');"
            + "root.style.setProperty('--m-safe-left',l+'px');"
            + "root.style.setProperty('--m-safe-right',r+'px');"
            + "root.style.setProperty('--android-safe-top',t+'px');"
            + "root.style.setProperty('--android-safe-bottom',b+'px');"
            + "root.style.setProperty('--android-safe-left',l+'px');"
            + "root.style.setProperty('--android-safe-right',r+'px');"
            + "root.setAttribute('data-android-insets','1');"
            + "}catch(e){}})(" + top + "," + bottom + "," + left + "," + right + ")";
        // Runs in whatever document is loaded now; a later navigation drops these properties,
        // which is why pollWebView forces a re-injection.
        web.evaluateJavascript(js, null);
    }

    // ------------------------------------------------------------------ overlay

    private void attachOverlay() {
        // The overlay is added as the last child of the content frame, so it draws above the
        // bridge's WebView.
        ViewGroup content = findViewById(android.R.id.content);
        overlayHost = new FrameLayout(this);
        overlayHost.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A non-clickable host lets touches reach the page while the panel is hidden; the panel
        // itself is clickable and blocks the page while shown.
        overlayHost.setClickable(false);

        spinner = new ProgressBar(this);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.gravity = Gravity.CENTER;
        spinner.setLayoutParams(sp);
        spinner.setVisibility(View.GONE);
        overlayHost.addView(spinner);

        retryPanel = new LinearLayout(this);
        retryPanel.setOrientation(LinearLayout.VERTICAL);
        retryPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        retryPanel.setBackgroundColor(Color.WHITE);
        retryPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
        retryPanel.setVisibility(View.GONE);
        retryPanel.setClickable(true);
        retryPanel.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        retryTitle = new TextView(this);
        // Initial wording matches the offline text that showFailure sets for any kind other than
        // "timeout".
        retryTitle.setText("网络不可用");
        retryTitle.setTextColor(Color.parseColor("#0F172A"));
        retryTitle.setTextSize(18);
        retryTitle.setTypeface(Typeface.DEFAULT_BOLD);
        retryTitle.setGravity(Gravity.CENTER);
        retryPanel.addView(retryTitle);

        retrySubtitle = new TextView(this);
        retrySubtitle.setText("请检查蜂窝数据或 Wi‑Fi 后重试");
        retrySubtitle.setTextColor(Color.parseColor("#64748B"));
        retrySubtitle.setTextSize(14);
        retrySubtitle.setGravity(Gravity.CENTER);
        retrySubtitle.setPadding(0, dp(8), 0, dp(16));
        retryPanel.addView(retrySubtitle);

        Button retry = new Button(this);
        retry.setText("重新加载");
        retry.setTextColor(Color.WHITE);
        retry.setBackgroundColor(Color.parseColor("#2B7DE9"));
        retry.setAllCaps(false);
        retry.setTextSize(15);
        retry.setTypeface(Typeface.DEFAULT_BOLD);
        retry.setLayoutParams(new LinearLayout.LayoutParams(dp(140), dp(44)));
        retry.setOnClickListener(v -> retryLoad());
        retryPanel.addView(retry);

        overlayHost.addView(retryPanel);
        content.addView(overlayHost);
        overlayHost.bringToFront();
    }

    /**
     * Converts dp to whole pixels. For example, 24dp at density 2.75 rounds to 66px.
     */
    private int dp(int v) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(v * density);
    }

    /** Throttled reading of WebView state; re-arms itself until the activity is destroyed. */
    private void pollWebView() {
        WebView web = webView();
        if (web != null) {
            int progress = web.getProgress();
            String url = String.valueOf(web.getUrl());
            if (progress >= 100) {
                spinner.setVisibility(View.GONE);
                // Runs loadSettled only on the step from below 100, once per load.
                if (lastProgress < 100) {
                    loadSettled(web);
                }
                if (lastProgress < 100 || !url.equals(lastUrl)) {
                    lastUrl = url;
                    // Re-apply safe areas once per load, as a reload of the same URL clears them,
                    // and once per page navigation.
                    lastInjectedTop = -1;
                    ViewCompat.requestApplyInsets(getWindow().getDecorView());
                }
            } else if (progress > 0 && retryPanel.getVisibility() != View.VISIBLE) {
                spinner.setVisibility(View.VISIBLE);
            }
            lastProgress = progress;
        }
        // Stops rescheduling once destroyed, in addition to the removal done in onDestroy.
        if (!isDestroyed()) mainHandler.postDelayed(poller, 500);
    }

    /** A load has settled (progress == 100). Only the production host counts as
     * healthy; an off-host load is retried twice, then the retry panel is shown. */
    private void loadSettled(WebView web) {
        if (isOnProduction(web)) {
            autoRetries = 0;
            // While offline the panel stays up even if the page landed on production.
            if (isOnline()) {
                showFailure(null);
            }
            cancelWatchdog();
            return;
        }
        // E.g. the first off-host settle sets the count to 1 and reloads, the second sets it to 2
        // and reloads, and the third shows the panel.
        if (autoRetries < 2) {
            autoRetries++;
            ensureProduction();
        } else {
            showFailure(isOnline() ? "timeout" : "offline");
        }
    }

    // ------------------------------------------------------------------ watchdog

    private void armWatchdog(long ms) {
        cancelWatchdog();
        watchdog = () -> {
            WebView web = webView();
            // Stuck means no WebView, a load still below 100, or a finished load that is not on
            // production.
            boolean stuck = (web == null) || web.getProgress() < 100 || !isOnProduction(web);
            if (stuck) {
                showFailure(isOnline() ? "timeout" : "offline");
            }
        };
        mainHandler.postDelayed(watchdog, ms);
    }

    private void cancelWatchdog() {
        if (watchdog != null) {
            mainHandler.removeCallbacks(watchdog);
            watchdog = null;
        }
    }

    // -------------------------------------------------------------------- helpers

    private boolean isOnProduction(WebView web) {
        if (web == null || web.getUrl() == null) return false;
        String url = web.getUrl();
        // The scheme check rejects production hosts under any scheme other than http or https.
        return isProductionHost(url)
            && (url.startsWith("https://") || url.startsWith("http://"));
    }

    /** Only the host counts, so a return link in an off-host page's query is not production. */
    private boolean isProductionHost(String url) {
        String host = Uri.parse(url).getHost();
        return host != null
            && (host.equals(PROD_HOST_SUFFIX) || host.endsWith("." + PROD_HOST_SUFFIX));
    }

    /** Tab roots and auth pages where back minimizes instead of navigating. */
    private boolean isTabRoot(String url) {
        if (url == null || !isProductionHost(url)) return false;
        try {
            // Malformed URLs make URI.create throw, which is caught and treated as not a tab root.
            String path = URI.create(url).getPath();
            if (path == null || path.isEmpty() || "/".equals(path)) return true;
            // Trims one trailing slash, so "/m/me/" matches "/m/me"; "/" was handled above.
            if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
            return "/m/rank".equals(path)
                || "/m/market".equals(path)
                || "/m/me".equals(path)
                || "/messages".equals(path)
                || "/login".equals(path)
                || "/register".equals(path);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Does nothing when already on production, so the repeated calls from onCreate and loadSettled
     * are harmless.
     */
    private void ensureProduction() {
        WebView web = webView();
        if (web == null) return;
        if (isOnProduction(web)) return;
        if (!isOnline()) {
            showFailure("offline");
            return;
        }
        spinner.setVisibility(View.VISIBLE);
        // The longer 20 s deadline replaces any pending watchdog for this new load.
        armWatchdog(20000);
        web.loadUrl(START_URL);
    }

    private void retryLoad() {
        // Resets the counter so a manual retry gets two more automatic redirects.
        autoRetries = 0;
        showFailure(null);
        WebView web = webView();
        // On production the current page is reloaded in place; otherwise the start URL is loaded
        // via ensureProduction.
        if (web != null && isOnProduction(web) && web.getUrl() != null) {
            spinner.setVisibility(View.VISIBLE);
            armWatchdog(20000);
            web.reload();
        } else {
            ensureProduction();
        }
    }

    private void showFailure(String kind) {
        // A null kind only hides the panel and leaves the spinner as it is.
        if (kind == null) {
            retryPanel.setVisibility(View.GONE);
            return;
        }
        if ("timeout".equals(kind)) {
            retryTitle.setText("页面加载超时");
            retrySubtitle.setText("网络较慢或服务器繁忙，请稍后重试");
        } else {
            retryTitle.setText("网络不可用");
            retrySubtitle.setText("请检查蜂窝数据或 Wi‑Fi 后重试");
        }
        spinner.setVisibility(View.GONE);
        retryPanel.setVisibility(View.VISIBLE);
        // Re-raised so the panel stays above any view added to the content frame after the
        // overlay.
        overlayHost.bringToFront();
    }

    // ------------------------------------------------------------------- network

    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean networkStarted;

    /**
     * Reads the cached flag kept by the callbacks, not the system.
     */
    private boolean isOnline() {
        return markedOnline;
    }

    private void startNetworkMonitor() {
        // Guards against registering a second callback.
        if (networkStarted) return;
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity == null) return;
        networkStarted = true;
        // Seeds the flag with the current state before any callback fires.
        markedOnline = currentOnline();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Connectivity callbacks are not delivered on the main thread, so state and view
                // changes are posted to mainHandler.
                mainHandler.post(() -> {
                    boolean wasOnline = markedOnline;
                    markedOnline = true;
                    // Reloads only on an offline-to-online change while the panel is showing.
                    if (!wasOnline && retryPanel.getVisibility() == View.VISIBLE) {
                        retryLoad();
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(() -> {
                    // Losing one network may leave another active, so the state is re-queried
                    // rather than set to false.
                    markedOnline = currentOnline();
                    if (!markedOnline) {
                        showFailure("offline");
                    }
                });
            }
        };

        try {
            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            connectivity.registerNetworkCallback(request, networkCallback);
        } catch (Exception ignored) {
            // After a failed registration the flag keeps its seeded value and is no longer
            // updated.
            networkStarted = false;
        }
    }

    private void stopNetworkMonitor() {
        if (connectivity != null && networkCallback != null) {
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        networkStarted = false;
    }

    private boolean currentOnline() {
        // Without a manager there is nothing to ask, so the app is treated as online.
        if (connectivity == null) return true;
        try {
            Network active = connectivity.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
            // A failed query also counts as online, so an error never shows the offline panel.
            return true;
        }
    }
}
