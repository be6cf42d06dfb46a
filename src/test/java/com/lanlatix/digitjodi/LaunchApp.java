/*
 * Resolves the package's launcher activity from the manifest instead of naming it, runs it through
 * setup with the launch intent, and prints its class, the URL its WebView last loaded and whether
 * the offline screen is up. It asserts nothing, so a person reads the output.
 */
package com.lanlatix.digitjodi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the phone's launcher does and prints what it shows; not a test (see README). */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass fails at once if the launcher class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        boolean offline = activity.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE;
        System.out.println("Started " + launcher.getName());
        // Null when the activity found no connection and skipped loading.
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Offline screen: " + (offline ? "up" : "down"));
    }
}
