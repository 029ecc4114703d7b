/*
 * Exercises the in-app browser screen that the main page opens with its getExternalBrowser
 * command. Before each test the intent that the launcher activity started is captured, and the
 * browser is built from it, so the URL reaches the browser as it would on a device. The tests then
 * drive the toolbar buttons, the back key, the geolocation prompt and the lifecycle. They read the
 * results from Robolectric's WebView shadow (last loaded URL, back and forward counts, pause,
 * resume and destroy flags) and from the progress bar's visibility.
 */
package com.quarator.bbchorizons.ww;

import static com.quarator.bbchorizons.ww.MainActivityTest.follow;
import static com.quarator.bbchorizons.ww.MainActivityTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * The start page; links and history entries are built from it by appending /1 and /2.
     */
    private static final String URL = "https://www.example.org/news";

    private ActivityController<BrowserActivity> controller;
    private BrowserActivity browser;
    private WebView webView;
    private View progress;

    /** Opens the browser the way the page does: native://::::getExternalBrowser from the main screen. */
    @Before
    public void open() throws Exception {
        Activity main = Start.launch().get();
        follow((WebView) main.findViewById(R.id.activityMainWebview), "native://::::getExternalBrowser::::" + URL);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if the command started some other activity, before its intent is used to
        // build the browser.
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        browser = controller.get();
        webView = (WebView) browser.findViewById(R.id.browserWebview);
        progress = browser.findViewById(R.id.browserProgressBar);
    }

    @Test
    public void loadsUrlAndShowsProgressWhileALinkLoads() {
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // An ordinary https link is left to the WebView (false is returned), and the progress bar
        // still shows until onPageFinished hides it.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, URL + "/1"));
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL + "/1");
        assertEquals(View.INVISIBLE, progress.getVisibility());

        browser.findViewById(R.id.browserClose).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void refreshBackAndForwardNeedConnectionAndHistory() {
        browser.findViewById(R.id.browserBack).performClick();
        // With no history, the back button must not call goBack.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).pushEntryToHistory(URL + "/1");
        shadowOf(webView).pushEntryToHistory(URL + "/2");
        // Offline, refresh and back are expected to do nothing: the last loaded URL stays the
        // start page and goBack is not called, even though there are two history entries.
        setOnline(browser, false);
        browser.findViewById(R.id.browserRefresh).performClick();
        browser.findViewById(R.id.browserBack).performClick();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        setOnline(browser, true);
        browser.findViewById(R.id.browserRefresh).performClick();
        // Online, refresh reloads through a javascript: URL passed to loadUrl, which is why the
        // shadow reports it as the last loaded URL.
        assertEquals("javascript:window.location.reload(true)", shadowOf(webView).getLastLoadedUrl());
        browser.findViewById(R.id.browserBack).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        browser.findViewById(R.id.browserForward).performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
    }

    private void pressBack() {
        // Both the down and the up event are dispatched, so the activity sees a whole key press
        // whichever of the two it reacts to.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyWalksHistoryThenLeaves() {
        // With two history entries the first press goes back once and leaves the activity open,
        // and the second press is expected to finish it.
        shadowOf(webView).pushEntryToHistory(URL);
        shadowOf(webView).pushEntryToHistory(URL + "/1");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        pressBack();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void locationDialogAnswersPageEachWay() {
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        // Runs the prompt three times: the positive button, the negative button, and 0, which
        // stands for cancelling the dialog without a button.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0}) {
            shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.org", callback);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("This page would like to use your location.", shadowOf(dialog).getMessage());
            if (button == 0) {
                dialog.cancel();
            } else {
                dialog.getButton(button).performClick();
            }
            // Idles so that an answer sent from a posted dialog handler is recorded before the
            // next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the positive button grants; cancelling answers the same as the negative button. The
        // retain flag is false in each of the three answers.
        assertEquals("[https://www.example.org true false, https://www.example.org false false, https://www.example.org false false]",
                answers.toString());
    }

    @Test
    public void comingBackResumesThePausedWebView() {
        // Pause then resume must reach the WebView's own onPause and onResume.
        controller.pause().resume();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void destroyDetachesAndDestroysWebView() {
        // Destroy must both remove the WebView from its parent and call its destroy.
        controller.pause().stop().destroy();
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
