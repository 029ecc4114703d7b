/*
 * Checks when the main screen's ad banner is shown, using the launcher activity that Start.launch
 * starts. Each test changes the orientation, the connectivity or the lifecycle, or follows the
 * page's refreshAd command. It then checks whether the ad area, the ad view and the ad progress
 * bar are visible. Main-thread work is idled after each change, so posted ad callbacks have run
 * before any assertion. With the default qualifiers the banner shows only in portrait, and on a
 * 600dp by 900dp screen it also stays up in landscape. After an offline or failed load it stays
 * hidden until a load succeeds.
 */
package com.quarator.bbchorizons.ww;

import static com.quarator.bbchorizons.ww.MainActivityTest.follow;
import static com.quarator.bbchorizons.ww.MainActivityTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    private View adArea;
    private View progress;
    private PublisherAdView adView;

    @Before
    public void launch() throws Exception {
        controller = Start.launch();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.activityMainWebview);
        adArea = activity.findViewById(R.id.adLoadingLayout);
        progress = activity.findViewById(R.id.adProgressBar);
        // Takes the ad view as child 0 of the ad layout, so the banner must be the first child
        // added there.
        adView = (PublisherAdView) ((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0);
    }

    private void turn(String orientation) {
        // The leading plus merges the orientation into the current qualifiers instead of replacing
        // them, so the w600dp-h900dp config of mediumBannerStaysInLandscape survives the turn.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange(activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShown(boolean shown) {
        // Hidden means INVISIBLE, not GONE, for both the area and the ad view. The progress bar
        // must be INVISIBLE in either case, so this also checks that no load is still running.
        int visibility = shown ? View.VISIBLE : View.INVISIBLE;
        assertEquals(visibility, adArea.getVisibility());
        assertEquals(visibility, adView.getVisibility());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void smallBannerLoadsAndHidesInLandscape() {
        assertShown(true);
        turn("land");
        assertShown(false);
        follow(webView, "native://::::refreshAd");
        assertShown(false);
        turn("port");
        assertShown(true);

        // Called directly rather than through follow, so the looper is not idled yet. The progress
        // bar is checked while the load is pending, and idling then completes it.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "native://::::refreshAd");
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(true);
    }

    /**
     * A 600dp-wide, 900dp-high screen gets the medium banner, which is expected to stay visible in
     * landscape and through a refresh.
     */
    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void mediumBannerStaysInLandscape() {
        turn("land");
        assertShown(true);
        follow(webView, "native://::::refreshAd");
        assertShown(true);
    }

    @Test
    public void offlineOrFailedLoadHidesBannerUntilALoadSucceeds() {
        // Offline, the orientation round trip must leave the banner hidden. Once online again, the
        // same round trip is expected to load it and show it.
        setOnline(activity, false);
        turn("land");
        turn("port");
        assertShown(false);

        setOnline(activity, true);
        turn("land");
        turn("port");
        assertShown(true);
        assertEquals(View.VISIBLE, adView.getVisibility());

        // A refresh starts while online, but the network drops before the looper runs, so the load
        // is expected to end hidden, as a failed load.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "native://::::refreshAd");
        setOnline(activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(false);

        setOnline(activity, true);
        follow(webView, "native://::::refreshAd");
        assertShown(true);
    }

    @Test
    public void pauseResumeAndDestroyReachAdView() {
        // A refresh requested while paused keeps the progress bar up until resume lets the load
        // finish.
        controller.pause();
        follow(webView, "native://::::refreshAd");
        assertEquals(View.VISIBLE, progress.getVisibility());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(true);

        controller.pause();
        follow(webView, "native://::::refreshAd");
        // After destroy, resuming the ad view directly and idling must not finish the load, so the
        // progress bar stays visible.
        controller.stop().destroy();
        adView.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
    }
}
