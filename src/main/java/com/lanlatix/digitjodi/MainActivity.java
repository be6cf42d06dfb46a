/*
 * Hosts the web app in a WebView and swaps it for an offline screen when there is no network or
 * the main page fails to load. onCreate wires the views, settings, page and progress callbacks,
 * the BluetoothPrinter script bridge and the refresh and retry handlers, then calls loadWebApp
 * once. Both loadWebApp and onReceivedError go through showOffline. Back presses walk WebView
 * history first and only then use exitDeadline for a press-twice-to-exit window.
 */
package com.lanlatix.digitjodi;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends Activity {
    /** The web app's address: a server outside this project, on this machine. */
    static final String WEB_APP_URL = "http://localhost:8080/";

    private static final long EXIT_WINDOW_MS = 2000;

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private View errorLayout;
    /**
     * The elapsedRealtime value until which a back press exits; it starts at 0, so the first press
     * with no history always shows the toast.
     */
    private long exitDeadline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        errorLayout = findViewById(R.id.errorLayout);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The default shouldOverrideUrlLoading keeps every link inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the pull-to-refresh spinner once the reload has finished.
                swipeRefresh.setRefreshing(false);
            }

            // Called for the main page only, so a failed image or script keeps the page up.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showOffline(true);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // Exposes the bridge to page scripts under the name BluetoothPrinter; it is registered
        // before loadWebApp, so the first page load can reach it.
        webView.addJavascriptInterface(new BluetoothPrinterBridge(this, webView), "BluetoothPrinter");

        // Pull-to-refresh reloads the current page without rechecking the network, unlike the
        // retry button.
        swipeRefresh.setOnRefreshListener(webView::reload);
        findViewById(R.id.btnRetry).setOnClickListener(v -> loadWebApp());
        loadWebApp();
    }

    private void loadWebApp() {
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        NetworkInfo network = getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        // The screen is set before loading, so a retry that now finds a network hides the offline
        // screen; with no network the URL is never loaded.
        showOffline(!online);
        if (online) webView.loadUrl(WEB_APP_URL);
    }

    /**
     * Keeps exactly one of the offline screen and the refreshable WebView container visible.
     */
    private void showOffline(boolean offline) {
        errorLayout.setVisibility(offline ? View.VISIBLE : View.GONE);
        swipeRefresh.setVisibility(offline ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (SystemClock.elapsedRealtime() < exitDeadline) {
            super.onBackPressed();
        } else {
            // Example: a press at 10000 ms sets the deadline to 12000; a press at 11500 exits,
            // while one at 13000 lands here again and restarts the window.
            exitDeadline = SystemClock.elapsedRealtime() + EXIT_WINDOW_MS;
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
        }
    }
}
