/*
 * Stand-in for the ad service's banner view: the real service is not to be had here, so no ad is
 * fetched. A load is answered on the main thread, as a served ad would be: onAdLoaded when a
 * network is connected, else onAdFailedToLoad with the network error. While paused, the answer
 * waits for resume; once destroyed, the view answers nothing.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {

    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable answer = new Runnable() {
        public void run() {
            answerLoad();
        }
    };
    private AdListener adListener;
    private String adUnitId;
    private AdSize[] adSizes;
    private boolean loadPending = false;
    private boolean paused = false;
    private boolean destroyed = false;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        if (destroyed) {
            return;
        }
        loadPending = true;
        if (!paused) {
            mainHandler.post(answer);
        }
    }

    public void pause() {
        paused = true;
        mainHandler.removeCallbacks(answer);
    }

    public void resume() {
        paused = false;
        if (loadPending && !destroyed) {
            mainHandler.post(answer);
        }
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacks(answer);
        adListener = null;
    }

    private void answerLoad() {
        loadPending = false;
        if (adListener == null) {
            return;
        }
        ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            adListener.onAdLoaded();
        } else {
            adListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
        }
    }
}
