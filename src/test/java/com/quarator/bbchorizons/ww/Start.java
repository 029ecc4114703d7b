/*
 * Supplies launch, which the other test classes use to start the app, and a test that drives the
 * app from the command line. launch asks the package manager for the activity matching
 * MAIN/LAUNCHER in this package and builds it through setup, so no activity class is named here.
 * For each URL, start checks for a started intent and compares the WebView's last loaded URL
 * before and after. A started intent takes precedence over a script and is itself launched, to
 * report what its WebView loaded.
 */
package com.quarator.bbchorizons.ww;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, with Robolectric as the host: starts the launcher activity the way a launcher
 * does, prints what its screen shows, then hands each native:// URL of the property "urls"
 * (space-separated) to the page's WebViewClient, as the WebView does when the page follows a link,
 * and prints what came of it. Run by: mvn -q test -Dtest=Start -Durls="..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Resolves the manifest's MAIN/LAUNCHER intent and launches that activity. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // setPackage limits resolution to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If no activity matches, resolveActivity gives null and this line throws, failing the
        // launch.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        // setup runs create, start, postCreate, resume and visible, so callers get a resumed,
        // visible activity.
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
    }

    /** The WebView of an activity's screen: the first one in its view tree. */
    public static WebView webViewOf(Activity activity) {
        // Searches from the decor view, so a WebView anywhere in the window is found, not only in
        // the content layout.
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        // Depth-first, with children in index order; the first WebView met wins, and null means
        // there is none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        System.out.println("started " + activity.getComponentName().flattenToShortString());
        WebView webView = webViewOf(activity);
        System.out.println("  page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println(screen(activity));
        // Trimmed and split on whitespace; an unset property gives a single empty string, which is
        // skipped below.
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            if (url.isEmpty()) {
                continue;
            }
            System.out.println("> " + url);
            // Recorded first, so a change in the last loaded URL shows that the command sent
            // something to the page.
            String before = shadowOf(webView).getLastLoadedUrl();
            // Unlike follow, the return value is not asserted here, so URLs that the client does
            // not consume are still run and reported.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
            shadowOf(Looper.getMainLooper()).idle();
            // Takes at most one started intent; when an intent and a script come from the same
            // step, only the intent is printed.
            Intent started = shadowOf(activity).getNextStartedActivity();
            String script = shadowOf(webView).getLastLoadedUrl();
            if (started != null) {
                // An intent without a component, such as a send intent, is identified by its
                // action.
                System.out.println("  started " + (started.getComponent() != null
                        ? started.getComponent().flattenToShortString() : started.getAction())
                        + " " + extras(started));
                if (started.getComponent() != null) {
                    // The started activity is built from the captured intent, so it receives the
                    // same extras as on a device.
                    Activity screen = Robolectric.buildActivity(
                            Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                            .setup().get();
                    System.out.println("  its WebView loaded " + shadowOf(webViewOf(screen)).getLastLoadedUrl());
                }
            } else if (!script.equals(before)) {
                System.out.println("  sent to the page: " + script);
            }
            System.out.println(screen(activity));
        }
    }

    private static String extras(Intent intent) {
        StringBuilder text = new StringBuilder("{");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // A separator goes in only after the first entry, since a length of 1 is just the
                // opening brace; string arrays are joined with commas.
                text.append(text.length() > 1 ? ", " : "").append(key).append('=')
                        .append(value instanceof String[] ? String.join(",", (String[]) value) : value);
            }
        }
        return text.append(" type=").append(intent.getType()).append('}').toString();
    }

    private static String screen(Activity activity) {
        // The ad height is converted from pixels back to dp by dividing by density and rounding:
        // for example, 100px at density 2.0 prints as 50dp.
        float density = activity.getResources().getDisplayMetrics().density;
        View loader = activity.findViewById(R.id.loadingLayoutBackground);
        WebView webView = (WebView) activity.findViewById(R.id.activityMainWebview);
        View adArea = activity.findViewById(R.id.adLoadingLayout);
        return "  screen: loader " + shown(loader) + " \""
                + ((TextView) activity.findViewById(R.id.loadingLayoutLabel)).getText() + "\"; WebView "
                + shown(webView) + "; ad area "
                + Math.round(adArea.getLayoutParams().height / density) + "dp high, " + shown(adArea);
    }

    private static String shown(View view) {
        // Anything other than VISIBLE, whether INVISIBLE or GONE, prints as hidden.
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
