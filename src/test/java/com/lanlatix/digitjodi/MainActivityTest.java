/*
 * Covers MainActivity under Robolectric: the launcher entry in the manifest, WebView settings and
 * callbacks, the offline screen and retry, pull-to-refresh and the back-button exit window.
 * Callbacks are called directly on the WebViewClient and WebChromeClient the shadow stored, not
 * triggered by loading real pages. launch() gives each test a fresh activity after any shadow
 * setup that test needs.
 */
package com.lanlatix.digitjodi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    private void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * Only one of the error layout and the refresh container is visible at a time, so this alone
     * tells which screen is showing.
     */
    private boolean offlineScreenUp() {
        return activity.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensMainActivityWithItsThemeLabelAndIcon() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("com.lanlatix.digitjodi");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The launcher activity uses the NoActionBar theme, while the application keeps the base
        // theme.
        assertEquals(R.style.Theme_PlayOn_NoActionBar, pm.getActivityInfo(launch.getComponent(), 0).theme);
        ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        assertEquals(R.style.Theme_PlayOn, app.theme);
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals(R.mipmap.ic_launcher, app.icon);

        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.findViewById(R.id.swipeRefresh) instanceof SwipeRefreshLayout);
    }

    @Test
    public void showsTheWebAppWithScriptsStorageLinksAndProgress() {
        launch();
        assertEquals(MainActivity.WEB_APP_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // False means a link to the next page stays inside this WebView rather than opening
        // another app.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, MainActivity.WEB_APP_URL + "next"));

        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // 40 keeps the bar visible at 40; 100 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progressBar.getProgress());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void lendsThePageThePrinterBridge() {
        launch();
        assertTrue(shadowOf(webView).getJavascriptInterface("BluetoothPrinter") instanceof BluetoothPrinterBridge);
    }

    @Test
    public void offlineAtLaunchShowsTheOfflineScreenUntilRetryFindsAConnection() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Saves the default network so the test can restore it before the second retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Set before launch, because onCreate checks connectivity only once.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertTrue(offlineScreenUp());
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals("No internet connection|Check your network connection and try again.|Retry",
                text(R.id.tvErrorTitle) + "|" + text(R.id.tvErrorDesc) + "|" + text(R.id.btnRetry));

        View retry = activity.findViewById(R.id.btnRetry);
        // A retry while still offline keeps the screen up and loads nothing.
        retry.performClick();
        assertTrue(offlineScreenUp());
        assertNull(shadowOf(webView).getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(network);
        retry.performClick();
        assertFalse(offlineScreenUp());
        assertEquals(MainActivity.WEB_APP_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aFailedMainPageLoadShowsTheOfflineScreen() {
        launch();
        // A main-page error after a normal launch must bring back the offline screen.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", MainActivity.WEB_APP_URL);
        assertTrue(offlineScreenUp());
    }

    @Test
    public void pullToRefreshReloadsAndStopsWhenThePageHasLoaded() throws Exception {
        launch();
        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        // The refresh listener is only reachable through the private mListener field, and calling
        // it acts like a swipe.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, so onPageFinished has a spinner to stop.
        swipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, MainActivity.WEB_APP_URL);
        assertFalse(swipeRefresh.isRefreshing());
    }

    @Test
    public void backGoesBackInHistoryThenNeedsASecondPressSoonAfterToExit() {
        launch();
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Three seconds passes the 2000 ms window, so the next press only restarts it; the press
        // after that, with no time advanced, exits.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse("a press after the window starts it again", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
