/*
 * Shows one web page inside the app in a WebView, with a toolbar to close, reload and move through
 * history, and a progress bar that appears when a load starts and hides when a page finishes.
 * onCreate reads the address from the launching intent's "urlToLoad" extra, configures the
 * WebView, starts the load and then wires the buttons. The lifecycle methods pass pause and resume
 * on to the WebView and take it down on destroy. Refresh, back and forward act only while
 * NetworkUtil reports a connection.
 */
package com.quarator.bbchorizons.ww;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class BrowserActivity extends Activity{

    private WebView browserWebView;
    private ProgressBar progressbar;
    private Button browserClose;
    private ImageButton browserRefresh;
    private Button browserBack;
    private Button browserForward;

    /**
     * Stays null when the intent carries no extras, and is handed to loadUrl as it is.
     */
    private String urlToLoad;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser_layout);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            urlToLoad = bundle.getString("urlToLoad");
        }

        progressbar = (ProgressBar) findViewById(R.id.browserProgressBar);

        browserWebView = (WebView) findViewById(R.id.browserWebview);
        browserWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false lets the WebView follow the link itself, so this callback only
                // shows the progress bar; onPageFinished hides it again.
                progressbar.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                progressbar.setVisibility(View.INVISIBLE);
            }
        });

        // Scale 1 together with overview mode and a wide viewport makes a page open zoomed out to
        // its full width, and the built-in zoom controls let the user zoom back in.
        browserWebView.setInitialScale(1);
        browserWebView.getSettings().setBuiltInZoomControls(true);
        browserWebView.getSettings().setLoadWithOverviewMode(true);
        browserWebView.getSettings().setUseWideViewPort (true);
        // Plugin state is set only on releases older than JELLY_BEAN_MR2, where WebView still
        // supports plugins.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            browserWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        }
        browserWebView.getSettings().setJavaScriptEnabled(true);
        browserWebView.getSettings().setAppCacheEnabled(true);
        browserWebView.getSettings().setDatabaseEnabled(true);
        browserWebView.getSettings().setDomStorageEnabled(true);

        browserWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Each way of closing the dialog answers the callback: OK grants access, and the
                // cancel button or a dismissal denies it. The last argument, false, keeps the
                // choice from being remembered, so the same origin is asked again on its next
                // request.
                new AlertDialog.Builder(BrowserActivity.this)
                        .setTitle(origin)
                        .setMessage("This page would like to use your location.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }
        });

        browserWebView.loadUrl(urlToLoad);


        browserClose = (Button) findViewById(R.id.browserClose);
        browserClose.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        browserRefresh = (ImageButton) findViewById(R.id.browserRefresh);
        browserRefresh.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The reload runs as script in the current page, so the progress bar is shown here
                // directly; onPageFinished hides it once the page has loaded again.
                if (NetworkUtil.isConnected(getBaseContext())) {
                    progressbar.setVisibility(View.VISIBLE);
                    browserWebView.loadUrl("javascript:window.location.reload(true)");
                }
            }
        });

        browserBack = (Button) findViewById(R.id.browserBack);
        browserBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // With no history entry or no connection the click does nothing and the bar stays
                // hidden.
                if (browserWebView.canGoBack() && NetworkUtil.isConnected(getBaseContext())) {
                    progressbar.setVisibility(View.VISIBLE);
                    browserWebView.goBack();
                }
            }
        });

        browserForward = (Button) findViewById(R.id.browserForward);
        browserForward.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (browserWebView.canGoForward() && NetworkUtil.isConnected(getBaseContext())) {
                    progressbar.setVisibility(View.VISIBLE);
                    browserWebView.goForward();
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean consumed = false;

        // The hardware back key steps back through the WebView's history first. Only when there is
        // no earlier page does it fall through to the default Activity handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && browserWebView.canGoBack()) {
            browserWebView.goBack();
            consumed = true;
        }
        else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;

    }



    @Override
    public void onPause(){
        super.onPause();
        // Pauses the WebView's own work along with the activity, and the zero transition turns off
        // the animation as the activity leaves the screen.
        browserWebView.onPause();
        this.overridePendingTransition(0, 0);
    }



    @Override
    public void onResume(){
        super.onResume();
        browserWebView.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // The WebView is detached from its parent layout and stripped of child views before
        // destroy(), so it is no longer in the view hierarchy when it is destroyed.
        RelativeLayout parentLayout = (RelativeLayout)findViewById(R.id.browserLayout);
        parentLayout.removeView(browserWebView);

        browserWebView.removeAllViews();
        browserWebView.destroy();

    }

}
