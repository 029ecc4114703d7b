/*
 * Checks the player screen that the main page opens with its loadSMP and loadInfographic commands.
 * open launches the main activity through Start, follows the command, checks that the started
 * intent targets SmpBrowserActivity, and builds that activity from it, so the URL arrives as it
 * would on a device. The tests then check what the player's WebView loaded, its scrollbar and
 * visibility, the progress bar, the close button and the pause and resume calls.
 */
package com.quarator.bbchorizons.ww;

import static com.quarator.bbchorizons.ww.MainActivityTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SmpBrowserActivityTest {

    /** Opens the player the way the page does, with a command of the main screen. */
    private static ActivityController<SmpBrowserActivity> open(String command) throws Exception {
        Activity main = Start.launch().get();
        follow((WebView) main.findViewById(R.id.activityMainWebview), "native://::::" + command);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if the command started a different screen.
        assertEquals(SmpBrowserActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SmpBrowserActivity.class, intent).setup();
    }

    @Test
    public void loadSmpLoadsUrlWithoutScrollbarAndCloses() throws Exception {
        SmpBrowserActivity player = open("loadSMP::::https://www.example.org/app-smp/1").get();
        WebView webView = (WebView) player.findViewById(R.id.smpWebview);
        assertEquals("https://www.example.org/app-smp/1", shadowOf(webView).getLastLoadedUrl());
        // loadSMP content is shown at once with the vertical scrollbar turned off.
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertEquals(View.VISIBLE, webView.getVisibility());

        player.findViewById(R.id.smpCloseButton).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void htcSeesInfographicOnlyAfterInitialseWebview() throws Exception {
        // With this manufacturer an infographic starts hidden behind the progress bar and keeps
        // its scrollbar. Only the page's initialseWebview command reveals it.
        ShadowBuild.setManufacturer("HTC");
        SmpBrowserActivity player = open("loadInfographic::::https://www.example.org/infographic").get();
        WebView webView = (WebView) player.findViewById(R.id.smpWebview);
        assertEquals("https://www.example.org/infographic", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.isVerticalScrollBarEnabled());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.smpProgressBar).getVisibility());

        // follow also asserts that the player's own WebViewClient consumes this command, not only
        // the main screen's.
        follow(webView, "native://::::initialseWebview");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.smpProgressBar).getVisibility());
    }

    @Test
    public void comingBackResumesThePausedWebView() throws Exception {
        ActivityController<SmpBrowserActivity> controller = open("loadSMP::::https://www.example.org/app-smp/2");
        WebView webView = (WebView) controller.get().findViewById(R.id.smpWebview);
        // Pausing and resuming the player must reach its WebView's onPause and onResume.
        controller.pause().resume();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }
}
