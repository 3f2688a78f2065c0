package com.alroza.runsafe;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public abstract class DonateWebViewBaseActivity extends DonateBaseActivity
{
	/**
	 * Outer instance kept so the polling thread and the WebView client can call activity methods.
	 */
	private DonateWebViewBaseActivity _activity = this;
	private ProgressDialog myProgressBar;
	private WebView myWebView;
	protected static final String TAG = "WebViewDonateActivity";
	/**
	 * Shared between the UI thread, which sets it in lifecycle callbacks, and the getSkus thread,
	 * which checks it before each poll and before loading.
	 */
	private boolean _finished = false;
	
	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		
		setContentView(R.layout.more);
		
		myWebView = (WebView) findViewById(R.id.rec_web_view);
		
		WebSettings websettings = myWebView.getSettings();
		websettings.setJavaScriptEnabled(true);
		myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// The dialog is cancelable; cancelling it stops the load and shows the bundled
		// no-connection page.
		myProgressBar = ProgressDialog.show(this, "Retrieving latest information", "Loading...", true, true, new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface p)
			{
				handleStop();
			}
		});

		myWebView.setWebViewClient(new MyWebViewClient());
		
		_finished = false;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (myProgressBar.isShowing())
		{
			myProgressBar.dismiss();
		}
		
		// Makes a running getSkus thread leave its loop and skip loading the page.
		_finished = true;
	}
	
	@Override
	public void onBackPressed()
	{
		if (myWebView.canGoBack())
		{
			myWebView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
		// The slide transition runs in both branches, including a back step inside the WebView
		// history.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		_finished = false;
		
		// A new polling thread starts on each resume.
		Thread getSkus = new Thread("getSkus")
		{
			@Override
			public void run()
			{
				boolean getSkus = true;
				
				ArrayList<String> purchases = null;
				Bundle skus = null;
				
				// Polls every 200 ms until the price bundle holds a donate_marathon entry or
				// _finished is set. That key is the only readiness check, so the other tiers'
				// prices may still be null.
				while (getSkus && !_finished)
				{
					purchases = _application.getBilling().getPurchasedItems();
					skus = _application.getBilling().getSkuPrices();
					
					if (skus == null)
					{
						getSkus = true;
					}
					else
					{
						if (skus.getString("donate_marathon") == null)
						{
							getSkus = true;
						}
						else
						{
							getSkus = false;
						}
					}
					
					if (getSkus)
					{
						try
						{
							Thread.sleep(200);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				
				// skus can still be null here if the loop ended through _finished, so this check
				// covers both exits.
				if (skus != null && !_finished)
				{
					// A null purchases list counts every tier as not owned.
					String marathon = getGETString("donate_marathon", "Marathon", purchases == null ? false : purchases.contains("donate_marathon"), skus.getString("donate_marathon"));
					String halfMarathon = getGETString("donate_half_marathon", "Half Marathon", purchases == null ? false : purchases.contains("donate_half_marathon"), skus.getString("donate_half_marathon"));
					String tenK = getGETString("donate_10k", "10k", purchases == null ? false : purchases.contains("donate_10k"), skus.getString("donate_10k"));
					String fiveK = getGETString("donate_5k", "5k", purchases == null ? false : purchases.contains("donate_5k"), skus.getString("donate_5k"));
					
					final String urlFinal;
					final Map<String, String> extraHeaders = new HashMap<String, String>();

					// Example: with a base URL B, the result is
					// B?donate_marathon=…&donate_half_marathon=…&donate_10k=…&donate_5k=…. A null
					// tier string is dropped along with its trailing &.
					String url = String.format("%s?%s%s%s%s", getURL(), marathon == null ? "" : marathon + "&", halfMarathon == null ? "" : halfMarathon + "&", tenK == null ? "" : tenK + "&", fiveK == null ? "" : fiveK);
					
					// When offline, the bundled no-connection page replaces the built URL.
					if (!isNetworkAvailable())
					{
						url = "file:///android_asset/html/no_connection.html";
					}
					
					urlFinal = url;
					
					// WebView calls must run on the UI thread, so the load is posted there from
					// this background thread.
					_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							myWebView.loadUrl(urlFinal, extraHeaders);
						}
					});
				}
			}
		};
		
		getSkus.start();
	}

	/**
	 * Builds one query parameter, with the SKU as the key and "name,price,owned" URL-encoded as
	 * the value. Example: donate_10k, 10k, owned with price p gives donate_10k=10k%2Cp%2Ctrue,
	 * where p is encoded too. It returns null only if UTF-8 encoding throws.
	 */
	private String getGETString(String sku, String name, boolean owned, String price)
	{
		String response = null;
		
		try
		{
			response = sku + "=" + URLEncoder.encode(String.format("%s,%s,%s", name, price, owned ? "true" : "false"), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * True when the ConnectivityManager reports any active network.
	 */
	private boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		return activeNetwork != null;
	}

	public void handleStop()
	{
		myWebView.stopLoading();
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.loadUrl("file:///android_asset/html/no_connection.html");
	}

	abstract String getURL();

	@Override
	abstract String getGroup();

	class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean override = false;
			
			String donateSku = url.replace("donate://", "");
			
			if (donateSku != url)
			{
				_activity.donate(donateSku);
				
				override = true;
			}
			
			return override;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Page finished loading, hide the dialog
			Log.i(TAG, "Finished loading URL: " + url);
			
			// Checking on every finished page is what hides the initial loading dialog once the
			// first page arrives.
			if (myProgressBar.isShowing())
			{
				myProgressBar.dismiss();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// The failing page is replaced by inline HTML that ends with the WebView's error
			// description.
			String summary = "<h2>Well this is embarrassing</h2>Something has gone wrong retrieving the requested information. Sorry for the inconvenience, please try again later.<br><br>Error message: " + description;

			myWebView.loadData(summary, "text/html", "utf-8");
		}
	}
}
