/*
 * Drives MainActivity under Robolectric with the Device shadows. It checks the start URL load,
 * inset forwarding, the loading spinner, the load watchdog and its retry panel, back handling and
 * network loss. Each test relaunches the activity, fakes page progress and network callbacks, and
 * advances the main looper's virtual clock with after. Views are then read from the overlay by
 * child position. Because time is virtual, the 500 ms, 15 s and 20 s thresholds can be crossed
 * exactly.
 */
package com.torviro.ticaiying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.ServiceWorkers.class, Device.LoadingWebView.class})
public class MainActivityTest {

    private static final String START_URL = MainActivity.START_URL;
    private static final String OTHER_HOST = "https://other.example/";
    // Title the retry panel must show once a load times out; OFFLINE is the title once the last
    // network is lost.
    private static final String TIMEOUT = "页面加载超时";
    private static final String OFFLINE = "网络不可用";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void launch() {
        // Must run before the activity is built, so the WebView package and online network already
        // exist during setup.
        Device.setUp();
        // setup drives the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
    }

    @Test
    public void launchOpensStartUrlInTheBridgeWebView() {
        assertEquals(START_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, retryPanel().getVisibility());
        assertEquals("Ticaiying", activity.getString(R.string.app_name));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachThePageInCssPxAndTheKeyboardPadsTheWebView() {
        // At xxhdpi the density is 3, so the 96 px top bar and 48 px bottom bar reach the page as
        // 32 and 16 CSS px. The 900 px keyboard height becomes the WebView's bottom padding in
        // device px.
        applyInsets(0, 96, 48, 900);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js.contains("'--m-safe-top'") && js.contains("'--android-safe-bottom'"));
        assertTrue(js.endsWith("})(32,16,0,0)"));
        assertEquals(900, web.getPaddingBottom());

        // Unchanged insets: the page is not told again.
        web.evaluateJavascript("", null);
        applyInsets(0, 96, 48, 900);
        // Recording an empty script first is what lets this prove that no new insets script was
        // sent.
        assertEquals("", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void spinnerShowsWhileAPageLoads() {
        // Progress is only read from the shadow, never reported, so each change shows only after
        // the looper runs; 500 ms is enough for the spinner to follow it both ways.
        progress(40);
        after(500);
        assertEquals(View.VISIBLE, spinner().getVisibility());
        progress(100);
        after(500);
        assertEquals(View.GONE, spinner().getVisibility());
    }

    @Test
    public void productionPageThatSettlesCancelsTheWatchdog() {
        // Once the start page reaches 100 and settles, a later load stuck at 40 for 20 s never
        // raises the timeout panel.
        progress(100);
        after(500);
        progress(40);
        after(20_000);
        assertEquals(View.GONE, retryPanel().getVisibility());
    }

    @Test
    public void offHostPageIsSentBackTwiceThenTheRetryPanelShows() {
        // The first load settles and 6 s pass, clearing the startup watchdog. Each of the next two
        // settles on a foreign host is answered by loading START_URL again. The third leaves the
        // foreign page in place with the timeout panel, and settling on a path under START_URL
        // hides it.
        progress(100);
        after(6_000);
        for (int i = 0; i < 2; i++) {
            settleOn(OTHER_HOST);
            assertEquals(START_URL, shadowOf(web).getLastLoadedUrl());
        }
        settleOn(OTHER_HOST);
        assertRetryPanelShows(TIMEOUT);
        assertEquals(OTHER_HOST, shadowOf(web).getLastLoadedUrl());

        settleOn(START_URL + "m/rank");
        assertEquals(View.GONE, retryPanel().getVisibility());
    }

    @Test
    public void watchdogShowsTimeoutWhenTheStartupLoadHasNotSettledIn15s() {
        // A load stuck at 40 stays quiet for 14.9 s, and the timeout panel appears exactly 15 s
        // after launch.
        progress(40);
        after(14_900);
        assertEquals(View.GONE, retryPanel().getVisibility());
        after(100);
        assertRetryPanelShows(TIMEOUT);
        // The spinner stays hidden under the panel while the page keeps loading.
        after(1_000);
        assertEquals(View.GONE, spinner().getVisibility());
    }

    @Test
    public void explicitLoadGetsTwentySecondsBeforeTheWatchdogFires() {
        // A direct load of a foreign URL is redirected to START_URL within a second. That load
        // gets its own 20 s budget: 19.9 s pass quietly and the panel shows at 20 s.
        web.loadUrl(OTHER_HOST);
        after(1_000);
        assertEquals(START_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, spinner().getVisibility());
        after(19_900);
        assertEquals(View.GONE, retryPanel().getVisibility());
        after(100);
        assertRetryPanelShows(TIMEOUT);
    }

    @Test
    public void retryReloadsInPlaceOnProductionAndLoadsStartUrlElsewhere() {
        // After the startup timeout, retry on a start-host page reloads in place, hiding the panel
        // and showing the spinner. After a timeout on a foreign host, retry loads START_URL
        // instead.
        after(15_000);
        retryButton().performClick();
        assertEquals(View.GONE, retryPanel().getVisibility());
        assertEquals(View.VISIBLE, spinner().getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        web.loadUrl(OTHER_HOST);
        after(20_000);
        assertRetryPanelShows(TIMEOUT);
        retryButton().performClick();
        assertEquals(View.GONE, retryPanel().getVisibility());
        assertEquals(START_URL, shadowOf(web).getLastLoadedUrl());

        // A page that settled, went offline and is reloaded in place is told its safe areas again.
        progress(100);
        after(500);
        // With the default network inactive, the lost callback counts as going offline. The retry
        // below then takes the reload-in-place path, whose completion must resend the insets
        // script.
        shadowOf(connectivity()).setDefaultNetworkActive(false);
        networkEvent(false);
        // Clears the recorded script, so the final check sees a fresh insets call.
        web.evaluateJavascript("", null);
        retryButton().performClick();
        progress(40);
        after(500);
        progress(100);
        after(500);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'--m-safe-top'"));
    }

    @Test
    public void backMinimizesOnTabRootsGoesBackElsewhereOrFallsBackToStartUrl() {
        // Two pushed entries leave history behind a non-root page, so back calls goBack exactly
        // once.
        shadowOf(web).pushEntryToHistory(START_URL + "m/me");
        shadowOf(web).pushEntryToHistory(START_URL + "news/1");
        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // No history left: a non-root page falls back to START_URL.
        web.loadUrl(START_URL + "news/2");
        back();
        assertEquals(START_URL, shadowOf(web).getLastLoadedUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // m/market/ counts as a tab root: back moves the task to the background, and the goBack
        // count stays at 1.
        shadowOf(web).pushEntryToHistory(START_URL + "m/market/");
        back();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void losingTheLastNetworkShowsOfflineAndItsReturnRetries() {
        // Reaching the startup timeout first leaves a visible panel whose title the network events
        // can change.
        after(15_000);
        // Still online: a network joining does not retry, and losing one of two does not go offline.
        networkEvent(true);
        networkEvent(false);
        assertRetryPanelShows(TIMEOUT);
        assertEquals(0, shadowOf(web).getReloadInvocations());

        // With the default network inactive, a lost callback switches the title to the offline
        // text. Retrying while offline neither hides the panel nor loads anything.
        shadowOf(connectivity()).setDefaultNetworkActive(false);
        networkEvent(false);
        assertRetryPanelShows(OFFLINE);
        web.loadUrl(OTHER_HOST);
        retryButton().performClick();
        assertRetryPanelShows(OFFLINE);
        assertEquals(OTHER_HOST, shadowOf(web).getLastLoadedUrl());

        // Once the default network is active again, an available callback hides the panel and
        // loads START_URL, not the foreign page that was showing.
        shadowOf(connectivity()).setDefaultNetworkActive(true);
        networkEvent(true);
        assertEquals(View.GONE, retryPanel().getVisibility());
        assertEquals(START_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void destroyUnregistersTheNetworkCallbackAndStopsPolling() {
        // Launch registers at least one network callback, and destroy removes them all. After
        // that, progress changes no longer reach the spinner.
        assertFalse(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        controller.destroy();
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        progress(40);
        after(1_000);
        assertEquals(View.GONE, spinner().getVisibility());
    }

    // ------------------------------------------------------------------ device and user

    private static void after(long ms) {
        // idleFor moves the main looper's virtual clock forward and runs every task due within
        // that span, so delayed callbacks fire in order without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Only the reported progress changes and no load events are sent, so the activity can learn of
    // it only through getProgress.
    private void progress(int percent) {
        ((Device.LoadingWebView) shadowOf(web)).progress = percent;
    }

    /** A page starts loading, lands on {@code url} and finishes. */
    private void settleOn(String url) {
        // The first 500 ms let the activity see a load in progress before the URL changes. The
        // last 500 ms let it see the page settle at 100.
        progress(40);
        after(500);
        web.loadUrl(url);
        progress(100);
        after(500);
    }

    private void applyInsets(int left, int top, int bottom, int ime) {
        // Dispatching to the decor view runs the activity's inset listeners as a real window
        // change would. System bars get left, top and bottom; the keyboard gets only its bottom
        // height.
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(),
            new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(left, top, 0, bottom))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                .build());
    }

    private void back() {
        // Goes through the dispatcher, so any back callback the activity registered handles the
        // press.
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    private ConnectivityManager connectivity() {
        return activity.getSystemService(ConnectivityManager.class);
    }

    private void networkEvent(boolean available) {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            // The network argument is null, and every registered callback receives the event; the
            // looper then runs whatever they posted.
            if (available) callback.onAvailable(null); else callback.onLost(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- what shows

    /** The overlay that MainActivity raises over the bridge: the spinner, then the retry panel. */
    private ViewGroup overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is the last child of the content view, added after the bridge's views; the
        // spinner is its child 0 and the retry panel its child 1.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private View spinner() {
        return overlay().getChildAt(0);
    }

    private ViewGroup retryPanel() {
        return (ViewGroup) overlay().getChildAt(1);
    }

    private View retryButton() {
        // Child 0 of the panel is the title TextView and child 2 the retry button; child 1 is not
        // read here.
        return retryPanel().getChildAt(2);
    }

    private void assertRetryPanelShows(String title) {
        assertEquals(View.VISIBLE, retryPanel().getVisibility());
        assertEquals(title, ((TextView) retryPanel().getChildAt(0)).getText().toString());
    }
}
