package com.quarator.bbchorizons.ww;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class MainActivity extends Activity implements LocationListener {
    /* Ad global variables */
    private PublisherAdView adView;
    /**
     * Container behind the ad; onCreate sets its height to the chosen ad height in pixels.
     */
    private LinearLayout adBackground;
    /**
     * One of "small", "medium" or "large", set once in onCreate. Only "small" is hidden in
     * landscape.
     */
    private String adSizeUsed;
    /**
     * Set by the ad listener. While true, refreshAdBanner leaves the background and progress bar
     * hidden until a load succeeds.
     */
    private boolean adDidError = false;
    /**
     * Stays true until the first refreshAdBanner starts a load, so the progress bar is not shown
     * for the very first request.
     */
    private boolean adFirstLoad = true;
    /**
     * Stops overlapping loadAd calls. The ad listener clears it on both success and failure.
     */
    private boolean adLoading = false;
    /**
     * Set by hideAdBanner. The next successful load fades the ad back in and clears it.
     */
    private boolean adWasRemovedFromView = false;
    private Animation adFadeIn;
    private ProgressBar adProgressbar;

    /* Device ready global variables */
    private boolean deviceReady = false;

    /* Main webview page loaded global variables */
    private boolean mainWebviewPageLoaded = false;

    /* Loader global variables */
    private RelativeLayout loadingLayoutBackground;
    private TextView loadingLayoutLabel;
    private Animation loaderFadeIn;
    private Animation loaderFadeOut;

    // Location global variables
    protected LocationManager locationManager;
    protected LocationListener locationListener;
    /**
     * Shared by getCurrentLocation and onLocationChanged. Once coordinates have gone to the page,
     * later location callbacks do not report again.
     */
    private boolean haveAlreadyReceivedCoordinates;

    // Share tools global variables
    private boolean shareToolsOpened = false;


    /* Main Webview */
    private WebView webView;

    /**
     * The setup order matters. The loader views are bound before the first showLoadingLayout, and
     * the ad views exist before bannerAdDisplay. The WebView client is set before the first
     * loadUrl, so the first page finish is seen.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("boo");
        setContentView(R.layout.activity_main);

        // ******* Loader ******
        this.loadingLayoutBackground = (RelativeLayout) findViewById(R.id.loadingLayoutBackground);
        this.loadingLayoutLabel = (TextView) findViewById(R.id.loadingLayoutLabel);
        this.loaderFadeIn = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
        this.loaderFadeOut = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
        // The label becomes "Loading...". The overlay stays until the page sends "loaderHide" or
        // "revealWebview", or the activity pauses.
        this.showLoadingLayout("Loading");

        // ****** Location setup *******
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // ***** Ad sizes *******
        this.adFadeIn = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
        this.adProgressbar = (ProgressBar) findViewById(R.id.adProgressBar);
        // Ad dimensions are in dp. AdSize takes dp, and the layout height below is converted to
        // pixels.
        int largeAdSizeWidth = 768;
        int largeAdSizeHeight = 60;
        int mediumAdSizeWidth = 516;
        int mediumAdSizeHeight = 60;
        int smallAdSizeWidth = 320;
        int smallAdSizeHeight = 50;

        // The smallest side is taken in pixels here and converted to dp below, so the choice does
        // not depend on orientation.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float screenSmallestDimension;
        if (size.x < size.y) {
            screenSmallestDimension = size.x;
        } else {
            screenSmallestDimension = size.y;
        }

        float density = getResources().getDisplayMetrics().density;
        // For example, a 1080x1920 screen at density 3.0 gives 1080 / 3 = 360 dp, and an 800x1280
        // screen at density 1.0 gives 800 dp.
        screenSmallestDimension = Math.round(screenSmallestDimension / density);

        // pick the ad size from the smallest dimension of the screen in dp
        int adSizeWidth;
        int adSizeHeight;
        // Below 516 dp the size is small, below 768 dp medium, otherwise large. So 360 dp picks
        // 320x50, 600 dp picks 516x60 and 800 dp picks 768x60.
        if (screenSmallestDimension < mediumAdSizeWidth) {
            adSizeUsed = "small";
            adSizeWidth = smallAdSizeWidth;
            adSizeHeight = smallAdSizeHeight;
        }
        else if (screenSmallestDimension < largeAdSizeWidth) {
            adSizeUsed = "medium";
            adSizeWidth = mediumAdSizeWidth;
            adSizeHeight = mediumAdSizeHeight;
        }
        else {
            adSizeUsed = "large";
            adSizeWidth = largeAdSizeWidth;
            adSizeHeight = largeAdSizeHeight;
        }

        // ****** Ad setup *******

        // Set the height of the ad layout.
        this.adBackground = (LinearLayout) findViewById(R.id.adLoadingLayout);
        RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) this.adBackground.getLayoutParams();
        // Converts dp to pixels, e.g. a 50 dp small ad at density 3.0 gives a 150 px background.
        adLayoutParams.height = Math.round(adSizeHeight * density);

        // Create ad view
        this.adView = new PublisherAdView(this);
        this.adView.setAdUnitId("YOUR_AD_UNIT_ID");
        this.adView.setAdSizes(new AdSize(adSizeWidth, adSizeHeight));

        // Listener callbacks clear adLoading so refreshAdBanner can start the next request.
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoading = false;
                adDidError = false;

                // we need to hide the small ad banner if phone is in landscape mode
                int orientation = MainActivity.this.getResources().getConfiguration().orientation;
                // This is true for every case except a small ad in landscape. That case is hidden
                // even if the load finished after a rotation.
                if ((adSizeUsed.equals("small") && orientation == Configuration.ORIENTATION_PORTRAIT) || !adSizeUsed.equals("small")) {
                    adBackground.setVisibility(RelativeLayout.VISIBLE);
                    adProgressbar.setVisibility(RelativeLayout.INVISIBLE);
                    adView.setVisibility(RelativeLayout.VISIBLE);
                    // if ad was hidden and is re-appearing from landscape mode - fade ad in for nice effect
                    if (adWasRemovedFromView) {
                        adWasRemovedFromView = false;
                        adView.startAnimation(adFadeIn);
                    }
                }
                else {
                    MainActivity.this.hideAdBanner();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adLoading = false;
                adDidError = true;
                MainActivity.this.hideAdBanner();
            }
        });

        LinearLayout adLayout = ((LinearLayout)findViewById(R.id.adLayout));
        RelativeLayout.LayoutParams adViewParams = (RelativeLayout.LayoutParams)adLayout.getLayoutParams();
        // Leaves a one-dp bottom margin, converted to pixels.
        adViewParams.setMargins(0, 0, 0, Math.round(this.getResources().getDisplayMetrics().density));
        adLayout.addView(this.adView);

        // The first load is requested here unless a small ad starts in landscape. In that case the
        // banner is hidden until rotation to portrait.
        bannerAdDisplay(getResources().getConfiguration().orientation, adSizeUsed);

        // ******* Web view setup *******
        this.webView = (WebView)findViewById(R.id.activityMainWebview);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean custom_url = url.startsWith("native://");

                try{
                    if(custom_url == true){
                        String plain_url = URLDecoder.decode(url,"UTF-8");
                        String[] parts = plain_url.split("::::");

                        // With no command segment, the method falls through to return false and
                        // the WebView handles the URL itself, as it does for non-native URLs.
                        if(parts.length > 1){
                            String function_name = parts[1];

                            // Opens BrowserActivity with parts[2] as the URL to load. When
                            // offline, the request is dropped without telling the page.
                            if(function_name.equals("getExternalBrowser")){
                                if(NetworkUtil.isConnected(getBaseContext())){
                                    Intent localIntent = new Intent(MainActivity.this.getApplicationContext(), BrowserActivity.class);
                                    localIntent.putExtra("urlToLoad", parts[2]);
                                    MainActivity.this.startActivity(localIntent);
                                }
                            }
                            else if(function_name.equals("getNativeLocation")){
                                if(NetworkUtil.isConnected(getBaseContext())){
                                    MainActivity.this.getCurrentLocation();
                                }
                            }
                            else if(function_name.equals("loadInfographic")){
                                if(NetworkUtil.isConnected(getBaseContext())){
                                    Intent localIntent = new Intent(MainActivity.this.getApplicationContext(), SmpBrowserActivity.class);
                                    localIntent.putExtra("urlToLoad", parts[2]);
                                    MainActivity.this.startActivity(localIntent);
                                }
                            }
                            else if(function_name.equals("loaderHide")){
                                // Needs no network, unlike most commands.
                                MainActivity.this.hideLoadingLayout();
                            }
                            else if(function_name.equals("loaderShow")){
                                MainActivity.this.showLoadingLayout(parts[2]);
                            }
                            else if(function_name.equals("loadSMP")){
                                if(NetworkUtil.isConnected(getBaseContext())){
                                    Intent localIntent = new Intent(MainActivity.this.getApplicationContext(), SmpBrowserActivity.class);
                                    localIntent.putExtra("urlToLoad", parts[2]);
                                    MainActivity.this.startActivity(localIntent);
                                }
                            }
                            else if(function_name.equals("refreshAd")){
                                if(NetworkUtil.isConnected(getBaseContext())){
                                    if((adSizeUsed.equals("small") && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) || !adSizeUsed.equals("small")){
                                        bannerAdDisplay(getResources().getConfiguration().orientation, adSizeUsed);
                                    }
                                }
                            }
                            else if(function_name.equals("revealWebview")){
                                // Handled once. When parts[2] is "false", the WebView is switched
                                // to a software layer before being faded in over the hidden
                                // loader.
                                if(!deviceReady){
                                    deviceReady = true;

                                    if(parts[2].equals("false")){
                                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                    }
                                    webView.setVisibility(WebView.VISIBLE);
                                    webView.startAnimation(loaderFadeIn);
                                    hideLoadingLayout();
                                }
                            }
                            else if(function_name.equals("sendFeedback")){
                                if(NetworkUtil.isConnected(getBaseContext())){
                                	try {
										PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
										
										String manufacturer = android.os.Build.MANUFACTURER;
										// Capitalises the first letter, e.g. "samsung" becomes
										// "Samsung".
										manufacturer = manufacturer.substring(0, 1).toUpperCase(Locale.ENGLISH) + manufacturer.substring(1);
										String device_string = "Device: "+manufacturer+" "+android.os.Build.MODEL;
										// The body text is a footer with device model, SDK level
										// and app versionName, ready for the user to write above
										// it.
										String feedback_footer = "\r\nPlease note that we cannot respond to all feedback. If you are under 16 you must obtain your parent or guardian's permission before you provide your email address. We have also collected your device and OS details in order to help us address your feedback.\r\n-----\r\n"+device_string+"\r\nAndroid Version: "+android.os.Build.VERSION.SDK_INT+"\r\nEnvironment: Live\r\nVersion: "+pinfo.versionName+"\r\n";
										
	                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	                                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
	                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, feedback_footer);
	                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Horizons Mobile App");
	                                    emailIntent.setType("message/rfc822");
	                                    // Request code 1 is shared with the share sheet, so
	                                    // onActivityResult treats them alike.
	                                    startActivityForResult(emailIntent, 1);
									} catch (PackageManager.NameNotFoundException e) {
										// If the app's own package info cannot be found, no email
										// is sent.
										e.printStackTrace();
									}	
                                }
                            }
                            else if(function_name.equals("sendFeedbackError")){
                                if(NetworkUtil.isConnected(getBaseContext())){
                                	try {
										PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
										
										String manufacturer = android.os.Build.MANUFACTURER;
										manufacturer = manufacturer.substring(0, 1).toUpperCase(Locale.ENGLISH) + manufacturer.substring(1);
										String device_string = "Device: "+manufacturer+" "+android.os.Build.MODEL;
										String feedback_footer = "\r\nPlease note that we cannot respond to all feedback. If you are under 16 you must obtain your parent or guardian's permission before you provide your email address. We have also collected your device and OS details in order to help us address your feedback.\r\n-----\r\n"+device_string+"\r\nAndroid Version: "+android.os.Build.VERSION.SDK_INT+"\r\nEnvironment: Live\r\nVersion: "+pinfo.versionName+"\r\n\r\n\r\n\r\n"+parts[2];
										
	                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	                                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
	                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, feedback_footer);
	                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Horizons Mobile App");
	                                    emailIntent.setType("message/rfc822");
	                                    startActivityForResult(emailIntent, 1);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}	
                                }
                            }
                            else if(function_name.equals("shareUrl")){
                                // parts[2] becomes the subject and parts[3] the shared text.
                                // Further share requests are ignored until a cancelled result
                                // resets the flag.
                                if(shareToolsOpened == false){
                                    shareToolsOpened = true;
                                    Intent sharingIntent = new Intent();
                                    sharingIntent.setAction(Intent.ACTION_SEND);
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, parts[2]);
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, parts[3]);
                                    sharingIntent.setType("text/plain");
                                    MainActivity.this.startActivityForResult(sharingIntent, 1);
                                }
                            }
                            // Any native URL with a command segment is consumed here, whether or
                            // not the command is recognised, so the WebView never navigates to it.
                            return true;
                        }
                    }
                }
                catch(UnsupportedEncodingException e){}

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            	// The URL prefix and flag restrict this to the first time main.html finishes
            	// loading.
            	if(url.startsWith("file:///android_asset/www/views/main.html") && mainWebviewPageLoaded == false){
            		mainWebviewPageLoaded = true;

            		String manufacturer = android.os.Build.MANUFACTURER;
            		manufacturer = manufacturer.substring(0, 1).toUpperCase(Locale.ENGLISH) + manufacturer.substring(1);

            		// Exposes the capitalised manufacturer to the page as a data-manufacturer
            		// attribute on body.
            		webView.loadUrl("javascript: document.getElementsByTagName('body')[0].setAttribute('data-manufacturer','"+manufacturer+"');");
            	}
            }
        });

        // Render priority and plugin state are applied only below API 18.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            this.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);

        // Below API 19 the WebView needs an explicit database path under the app's data directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setDatabasePath("/data/data/"
                    + webView.getContext().getPackageName() + "/databases/");
        }

        // Alpha 1 out of 255 makes the background almost fully transparent.
        this.webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        this.webView.setWebChromeClient(new WebChromeClient());

        // Its finish triggers the one-time manufacturer injection in onPageFinished.
        this.webView.loadUrl("file:///android_asset/www/views/main.html");
    }

    /**
     *    Banner Ad
     **/
    private void bannerAdDisplay(int orientation, String curAdSize) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (curAdSize == "small") {
                hideAdBanner();
            }
            else {
                refreshAdBanner();
            }
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            refreshAdBanner();
        }
    }

    /**
     * Marks the ad as removed, so the next successful load fades it in again.
     */
    private void hideAdBanner() {
        this.adWasRemovedFromView = true;
        this.adBackground.setVisibility(RelativeLayout.INVISIBLE);
        this.adView.setVisibility(RelativeLayout.INVISIBLE);
        this.adProgressbar.setVisibility(RelativeLayout.INVISIBLE);
    }

    /**
     * Does nothing while a load is in flight. Offline, it hides the banner instead of requesting.
     */
    private void refreshAdBanner() {
        if (!this.adLoading) {
            // first check for network
            if(NetworkUtil.isConnected(getBaseContext())){
                this.adLoading = true;
                // if there has been an ad error, we need to keep the ad background hidden
                if (!adDidError) {
                    adBackground.setVisibility(RelativeLayout.VISIBLE);
                }
                // The first ever request shows no spinner. Later requests show it unless the last
                // load failed. For example, the first call in portrait sets adFirstLoad to false
                // with the spinner hidden, and a reload after rotating back shows the spinner.
                if (!this.adWasRemovedFromView && this.adFirstLoad) {
                    this.adProgressbar.setVisibility(RelativeLayout.INVISIBLE);
                }
                else if (!adDidError) {
                    this.adProgressbar.setVisibility(RelativeLayout.VISIBLE);
                }
                this.adFirstLoad = false;
                this.adView.loadAd(new PublisherAdRequest.Builder().build());
            }
            else {
                hideAdBanner();
            }
        }
    }

    /**
     *    Loader
     **/
    private void hideLoadingLayout(){
        if(this.loadingLayoutBackground.getVisibility() == View.VISIBLE){
            this.loadingLayoutBackground.startAnimation(this.loaderFadeOut);
            this.loadingLayoutBackground.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The label is updated on every call, but the fade runs only when the overlay was INVISIBLE.
     */
    private void showLoadingLayout(String text){
        this.loadingLayoutLabel.setText(text+"...");

        if(this.loadingLayoutBackground.getVisibility() == View.INVISIBLE){
            this.loadingLayoutBackground.setVisibility(View.VISIBLE);
            this.loadingLayoutBackground.startAnimation(this.loaderFadeIn);
        }
    }

    /**
     *    Get location
     **/
    private void getCurrentLocation(){
        this.haveAlreadyReceivedCoordinates = false;

        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // get last_location
            long diff_acceptable = 60000; // one minute
            long curr_time = System.currentTimeMillis();

            // For example, a fix taken 45 s ago (45000 < 60000) is sent straight away, while one
            // taken 90 s ago triggers a request for updates.
            if(location != null && ((curr_time - location.getTime()) < diff_acceptable)){
                this.haveAlreadyReceivedCoordinates = true;
                webView.loadUrl("javascript:global.gotLocation("+location.getLatitude()+", "+location.getLongitude()+")");
            }
            else{
                // Zero interval and zero distance ask for the next update as soon as possible.
                // onLocationChanged then unregisters after one fix.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this);
            }
        }
        else{
            webView.loadUrl("javascript:global.gotLocation('','')");
        }
    }

    @Override
    public void onLocationChanged(Location location){
        this.locationManager.removeUpdates(this);

        if(this.haveAlreadyReceivedCoordinates == false){
            this.haveAlreadyReceivedCoordinates = true;

            // A latitude or longitude of exactly 0 is treated as no fix and reported to the page
            // as empty strings.
            if(location.getLatitude() != 0 && location.getLongitude() != 0){
                webView.loadUrl("javascript:global.gotLocation("+ location.getLatitude() +", "+ location.getLongitude() +")");
                }
            else{
                webView.loadUrl("javascript:global.gotLocation('','')");
            }
        }
    }

    /**
     * These callbacks are required by LocationListener and do nothing here.
     */
    public void onStatusChanged(String provider, int status, Bundle extras){}
    public void onProviderEnabled(String provider){}
    public void onProviderDisabled(String provider){}

    @Override
    public void onPause() {
        this.adView.pause();
        super.onPause();

        if(loadingLayoutBackground.getVisibility() == View.VISIBLE){
            this.hideLoadingLayout();
        }
        unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        webView.loadUrl("javascript: global.onDeviceResume();");
    }

    @Override
    public void onResume() {
        super.onResume();
        this.adView.resume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(connectionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        this.adView.destroy();
        this.locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Mirrors each connectivity change into the WebView through setNetworkAvailable, which the
     * page can observe as its online state.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = NetworkUtil.isConnected(context);

            if(!connected){
                webView.setNetworkAvailable(false);
            }
            else{
                webView.setNetworkAvailable(true);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        bannerAdDisplay(config.orientation, this.adSizeUsed);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) { // sharing or feedback activity
            if (resultCode == RESULT_CANCELED) {
                shareToolsOpened = false;
            }
        }
    }

    /**
     * While the loader is visible, every key takes default handling. Otherwise, back notifies the
     * page and is consumed when the history index is above 1. For example, index 2 stays in the
     * activity, while index 0 or 1 falls through to the default back behaviour. Menu always
     * notifies the page and is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(loadingLayoutBackground.getVisibility() == View.INVISIBLE){
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                webView.loadUrl("javascript: global.backButtonPressed();");
                WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                int currentHistoryIndex = mWebBackForwardList.getCurrentIndex();
                if(currentHistoryIndex > 1) {
                    return true;
                }
            }

            if ((keyCode == KeyEvent.KEYCODE_MENU)) {
                webView.loadUrl("javascript: global.menuButtonPressed();");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
