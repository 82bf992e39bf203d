package com.torviro.ticaiying;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.ServiceWorkers.class)
public class MainActivityTest {

    @Before
    public void device() {
        Device.setUp();
    }

    @Test
    public void launchOpensStartUrlInTheBridgeWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView web = activity.getBridge().getWebView();
        assertEquals(MainActivity.START_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, retryPanel(activity).getVisibility());
        assertEquals("Ticaiying", activity.getString(R.string.app_name));
    }

    private static View retryPanel(MainActivity activity) {
        return (View) find(activity.findViewById(android.R.id.content), Button.class).getParent();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
