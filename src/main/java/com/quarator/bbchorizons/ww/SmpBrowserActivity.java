package com.quarator.bbchorizons.ww;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class SmpBrowserActivity extends Activity {
	
	/** Variables */
	private WebView smpWebview;
	private ProgressBar progressbar;
	private String urlToLoad;
	private Button browserClose;
	private String deviceManufacturer;

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smp_layout);
		
		// Lowercased with a fixed English locale so the manufacturer comparisons below give the
		// same result whatever the device language is.
		deviceManufacturer = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
		
		/** Get urls from intent */	
		Bundle extras = getIntent().getExtras(); 
		if (extras != null)
		{	
		    urlToLoad = extras.getString("urlToLoad");
		}
		
		/** Progressbar */
		progressbar = (ProgressBar) findViewById(R.id.smpProgressBar);
		
		smpWebview = (WebView) findViewById(R.id.smpWebview);
		
		// webview client;
		smpWebview.setWebViewClient(new WebViewClient()
		{
			public void onPageFinished(WebView view, String url)
			{
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{

				if(url.startsWith("native://"))
				{
					try
					{
						  String decodedURL = URLDecoder.decode(url, "UTF-8");
						  String[] args = decodedURL.split("::::");
				
						  if(args.length>1){ /** Only continue if correct parameters have been passed */
							
							if(args[1].equals("initialseWebview")) {
								progressbar.setVisibility(View.INVISIBLE);
								
								if(deviceManufacturer.equals("htc") || deviceManufacturer.equals("motorola")) {
									smpWebview.setVisibility(View.VISIBLE);								
								};
							}
							// Returning true consumes the native link so the WebView never tries
							// to navigate to it; a native link with no "::::" falls through to
							// return false.
							return true;	
						  	}
						}
						catch(UnsupportedEncodingException e)
						{
							
						}
				
				}
			// False lets the WebView load ordinary URLs itself.
			return false;
			}				
		});
		
		/** Load  the url */
		smpWebview.loadUrl(urlToLoad);
		
		// Scale 1 with overview mode and a wide viewport makes the page open zoomed out to fit the
		// screen width.
		smpWebview.setInitialScale(1);
		smpWebview.getSettings().setBuiltInZoomControls(true);
		smpWebview.getSettings().setLoadWithOverviewMode(true);
		smpWebview.getSettings().setUseWideViewPort(true);		
		
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2){							 
			/** Plugins load on demand on older API levels */
			smpWebview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		
		/** Allow JavaScript */
		smpWebview.getSettings().setJavaScriptEnabled(true);
		smpWebview.getSettings().setAppCacheEnabled(true);
		smpWebview.getSettings().setDatabaseEnabled(true);
		smpWebview.getSettings().setDomStorageEnabled(true);
		// An alpha of 1 out of 255 makes the background almost fully transparent.
		smpWebview.setBackgroundColor(Color.argb(1, 0, 0, 0));

		/** Hides the vertical scrollbar for smp urls */ 
		if(urlToLoad.contains("app-smp"))
		{
			smpWebview.setVerticalScrollBarEnabled(false);
		}
		
		// On these devices the WebView stays hidden until the page sends the initialseWebview link
		// handled in shouldOverrideUrlLoading.
		if(deviceManufacturer.equals("htc") || deviceManufacturer.equals("motorola")) {
			smpWebview.setVisibility(View.INVISIBLE);
		};
		smpWebview.setWebChromeClient(new WebChromeClient());
		
		/** Listener for the close button */
		browserClose = (Button) findViewById(R.id.smpCloseButton);
		browserClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});		
	}

	/** When the activity is paused, pause the webview and remove the transition animation */
	public void onPause() {

		super.onPause();
		smpWebview.onPause();
		overridePendingTransition(0, 0);
	}
	
	public void onResume()
	{
		super.onResume();
		smpWebview.onResume();
	}

	public void onDestroy()
	{
		super.onDestroy();
		
		// The WebView is detached from its parent layout before destroy() is called on it.
		RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.smpBrowserLayout);
		parentLayout.removeView(smpWebview);
				 
		smpWebview.removeAllViews();
		smpWebview.destroy();
	}	
}
