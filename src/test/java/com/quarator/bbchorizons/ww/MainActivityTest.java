package com.quarator.bbchorizons.ww;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;

    @Before
    public void launch() throws Exception {
        controller = Start.launch();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.activityMainWebview);
    }

    /** Hands a native:// URL to the page's WebViewClient, as the WebView does for a link. */
    static void follow(WebView webView, String url) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setOnline(Context context, boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null stands for no active network, which NetworkUtil.isConnected reports as offline;
        // online is a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private String script() {
        // Whatever the activity sends to the page goes through loadUrl, so the last loaded URL is
        // the last script or page.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private View loader() {
        return activity.findViewById(R.id.loadingLayoutBackground);
    }

    private String loaderLabel() {
        return ((TextView) activity.findViewById(R.id.loadingLayoutLabel)).getText().toString();
    }

    @Test
    public void startShowsLoaderLoadsMainPageAndSizesSmallAd() {
        assertEquals(View.VISIBLE, loader().getVisibility());
        assertEquals("Loading...", loaderLabel());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals("file:///android_asset/www/views/main.html", script());
        float density = activity.getResources().getDisplayMetrics().density;
        // The ad area height is set in pixels, as 50dp at the screen density: for example 100px at
        // density 2.0.
        assertEquals(Math.round(50 * density), activity.findViewById(R.id.adLoadingLayout).getLayoutParams().height);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing main.html is expected to inject a javascript: script that tags the page with
        // the device manufacturer, which is Robolectric's build value here.
        client.onPageFinished(webView, "file:///android_asset/www/views/main.html");
        String marked = script();
        assertTrue(marked, marked.startsWith("javascript:") && marked.contains("'data-manufacturer','Robolectric'"));
        // Once another page has been loaded, a late onPageFinished for main.html must inject
        // nothing, so the last URL stays the other page.
        webView.loadUrl("file:///android_asset/www/views/other.html");
        client.onPageFinished(webView, "file:///android_asset/www/views/main.html");
        assertEquals("file:///android_asset/www/views/other.html", script());
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void tabletGetsMediumAdHeight() {
        float density = activity.getResources().getDisplayMetrics().density;
        // A 600dp-wide screen gets 60dp instead, for example 120px at density 2.0.
        assertEquals(Math.round(60 * density), activity.findViewById(R.id.adLoadingLayout).getLayoutParams().height);
    }

    @Test
    public void revealWebviewShowsPageOnlyOnce() {
        // With the false flag the WebView becomes visible, uses a software layer, and the loader
        // is hidden.
        follow(webView, "native://::::revealWebview::::false");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.getLayerType());
        assertEquals(View.INVISIBLE, loader().getVisibility());

        // A second reveal, now with the true flag, must not hide a loader shown since then, so
        // only the first reveal takes effect.
        follow(webView, "native://::::loaderShow::::Wait");
        follow(webView, "native://::::revealWebview::::true");
        assertEquals(View.VISIBLE, loader().getVisibility());
    }

    @Test
    public void loaderShowAndHide() {
        follow(webView, "native://::::loaderHide");
        assertEquals(View.INVISIBLE, loader().getVisibility());
        // The label argument is URL-decoded (%20 becomes a space), and three dots are appended to
        // it.
        follow(webView, "native://::::loaderShow::::Saving%20now");
        assertEquals(View.VISIBLE, loader().getVisibility());
        assertEquals("Saving now...", loaderLabel());
    }

    @Test
    public void locationFromProviderStateOrFreshFix() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowManager = shadowOf(manager);
        // With the network provider disabled, the page is answered at once with two empty strings.
        shadowManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        follow(webView, "native://::::getNativeLocation");
        assertEquals("javascript:global.gotLocation('','')", script());

        shadowManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A fix stamped now counts as fresh, so its coordinates go straight to the page and no
        // update listener is left registered.
        shadowManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(51.5, -0.1, System.currentTimeMillis()));
        follow(webView, "native://::::getNativeLocation");
        assertEquals("javascript:global.gotLocation(51.5, -0.1)", script());
        assertTrue(shadowManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void staleFixAsksForUpdatesAndFirstAnswersOnce() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowManager = shadowOf(manager);
        shadowManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A fix two minutes old counts as stale, so the activity is expected to register for
        // updates and send nothing yet, which leaves about:blank as the last URL.
        shadowManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(1, 2, System.currentTimeMillis() - 120000));
        webView.loadUrl("about:blank");
        follow(webView, "native://::::getNativeLocation");
        assertEquals("about:blank", script());
        assertEquals(1, shadowManager.getLocationUpdateListeners().size());

        ((MainActivity) activity).onLocationChanged(fix(0, 0, System.currentTimeMillis()));
        // The first update, at 0, 0, is answered like a missing location, with empty strings, and
        // its listener is removed. The update that follows must send nothing more.
        assertEquals("javascript:global.gotLocation('','')", script());
        assertTrue(shadowManager.getLocationUpdateListeners().isEmpty());
        ((MainActivity) activity).onLocationChanged(fix(3, 4, System.currentTimeMillis()));
        assertEquals("javascript:global.gotLocation('','')", script());

        follow(webView, "native://::::getNativeLocation");
        // With the same stale last fix, a new request registers again, and a simulated update
        // delivers the coordinates printed as doubles, 3.0 and 4.0.
        shadowManager.simulateLocation(fix(3, 4, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:global.gotLocation(3.0, 4.0)", script());
    }

    private static Location fix(double lat, double lng, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return location;
    }

    @Test
    public void feedbackEmailsDeviceAndVersion() {
        // The device line is expected to show the manufacturer with a capital first letter,
        // followed by the model.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-X1");
        follow(webView, "native://::::sendFeedback");
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Horizons Mobile App", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // Lines end in CRLF, and the body ends with the app's version line.
        assertTrue(text, text.contains("Device: Samsung SM-X1\r\nAndroid Version: 35\r\n") && text.endsWith("Version: 1.0\r\n"));

        // The error variant adds three empty CRLF lines and the decoded error text after the same
        // body.
        follow(webView, "native://::::sendFeedbackError::::Page%20error");
        text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("Version: 1.0\r\n\r\n\r\n\r\nPage error"));
    }

    @Test
    public void secondShareWaitsForFirstToBeCancelled() {
        follow(webView, "native://::::shareUrl::::Subject::::Text");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", share.getStringExtra(Intent.EXTRA_TEXT));

        // While a share is outstanding, a second one starts nothing. A RESULT_OK result does not
        // clear it; only RESULT_CANCELED does, after which sharing starts again.
        follow(webView, "native://::::shareUrl::::Subject::::Text");
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        follow(webView, "native://::::shareUrl::::Subject::::Text");
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(share, Activity.RESULT_CANCELED, null);
        follow(webView, "native://::::shareUrl::::Subject::::Text");
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void offlineCommandsDoNothing() {
        setOnline(activity, false);
        // about:blank works as a marker: if any command sent a script or loaded a page, the last
        // URL would change.
        webView.loadUrl("about:blank");
        // Each of these commands must start no activity and send nothing to the page while
        // offline.
        for (String command : new String[]{"getExternalBrowser::::https://www.example.org/", "loadSMP::::https://www.example.org/app-smp",
                "loadInfographic::::https://www.example.org/i", "getNativeLocation", "sendFeedback", "sendFeedbackError::::x"}) {
            follow(webView, "native://::::" + command);
            assertNull(command, shadowOf(activity).getNextStartedActivity());
            assertEquals(command, "about:blank", script());
        }
    }

    /** Records the WebView's network-available flag, which Robolectric's own shadow drops. */
    @Implements(WebView.class)
    public static class NetworkFlagWebView extends ShadowWebView {
        /**
         * Null until the WebView is told anything, so the test can tell an unset flag from false.
         */
        Boolean networkAvailable;

        /**
         * Replaces the shadow's setNetworkAvailable, so the value passed in is kept on this
         * shadow.
         */
        @Implementation
        protected void setNetworkAvailable(boolean networkUp) {
            networkAvailable = networkUp;
        }
    }

    @Test
    @Config(shadows = NetworkFlagWebView.class)
    public void connectivityBroadcastSetsNetworkFlagWhileInFront() {
        NetworkFlagWebView shadow = Shadow.extract(webView);
        setOnline(activity, false);
        // The broadcast carries only the action, so the activity is expected to read the current
        // state from ConnectivityManager, which setOnline has just changed.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, shadow.networkAvailable);

        setOnline(activity, true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, shadow.networkAvailable);

        // After pause, the same offline broadcast must not reach the WebView, so the flag stays
        // true.
        controller.pause();
        setOnline(activity, false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, shadow.networkAvailable);
    }

    private boolean press(int keyCode) {
        // Returns the result of the down event only; the up event is still sent to complete the
        // press.
        boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return down;
    }

    @Test
    public void keysReachPageOnlyWithLoaderHiddenAndResumeTellsPage() {
        webView.loadUrl("about:blank");
        // While the loader is showing, key presses are kept from the page.
        press(KeyEvent.KEYCODE_MENU);
        assertEquals("about:blank", script());

        follow(webView, "native://::::loaderHide");
        press(KeyEvent.KEYCODE_MENU);
        assertEquals("javascript: global.menuButtonPressed();", script());

        for (String page : new String[]{"a", "b", "c"}) {
            // Three history entries with hash suffixes: back is expected to go to the page's
            // handler instead of finishing the activity.
            shadowOf(webView).pushEntryToHistory("file:///android_asset/www/views/main.html#" + page);
        }
        press(KeyEvent.KEYCODE_BACK);
        assertEquals("javascript: global.backButtonPressed();", script());
        assertFalse(activity.isFinishing());

        // Restarting after stop must tell the page through onDeviceResume.
        controller.pause().stop().restart();
        assertEquals("javascript: global.onDeviceResume();", script());

        controller.resume();
        webView.clearHistory();
        // With a single history entry, main.html without a hash, back finishes the activity.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/www/views/main.html");
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void demoActivityIsDeclaredAndPrintsHello() throws Exception {
        // getActivityInfo throws if DemoActivity is not declared in the manifest, so this call is
        // the declaration check.
        activity.getPackageManager().getActivityInfo(new ComponentName(activity, DemoActivity.class), 0);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is redirected to a buffer only for create and restored in finally, so a
        // failing create still leaves the console intact.
        System.setOut(new PrintStream(printed, true));
        try {
            Robolectric.buildActivity(DemoActivity.class).create();
        } finally {
            System.setOut(out);
        }
        // Trimmed so the trailing newline of println does not matter.
        assertEquals("HellO", printed.toString().trim());
    }

    @Test
    public void pageDefinesWhatAppCallsAndLinksEachCommand() throws Exception {
        String page;
        try (InputStream in = activity.getAssets().open("www/views/main.html")) {
            // Reads the bundled page as UTF-8 so its text can be searched.
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String function : new String[]{"gotLocation", "backButtonPressed", "menuButtonPressed", "onDeviceResume"}) {
            // Each function the app calls through javascript: URLs must appear in the page as an
            // object member.
            assertTrue(function, page.contains(function + ": function"));
        }
        // The page itself must trigger revealWebview with the true flag.
        assertTrue(page.contains("window.location = 'native://::::revealWebview::::true'"));
        for (String command : new String[]{"revealWebview", "loaderShow", "loaderHide", "getExternalBrowser", "loadSMP",
                "loadInfographic", "getNativeLocation", "sendFeedback", "sendFeedbackError", "shareUrl", "refreshAd"}) {
            // Each command needs a link in the page, so every handler the app has can be reached
            // from it.
            assertTrue(command, page.contains("href=\"native://::::" + command));
        }
    }
}
