/*
 * Shows a remote list or news page in a WebView and hands links that leave that content site to
 * outside apps. onCreate picks the URL from the isNews extra, uses the bundled no-connection page
 * instead when offline, and shows a cancelable progress dialog. The WebView client dismisses that
 * dialog when a page finishes, and cancelling the dialog swaps in the no-connection page. The App
 * tracker is told about start and stop, and back steps through WebView history before leaving the
 * activity.
 */
package com.alroza.runsafe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class MoreActivity extends Activity implements View.OnClickListener
{
	protected static final String TAG = "MoreActivity";
	private ProgressDialog myProgressBar;
	private WebView myWebView;
	private Handler handler = new Handler();
	private App _application;

	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		
		_application = ((App) getApplication());
		
		setContentView(R.layout.more);
		
		myWebView = (WebView) findViewById(R.id.rec_web_view);
		
		// The default is the "more" list. The isNews extra, whatever its value, switches to the
		// news page with a black background and a News title.
		String url = "http://content.example/list_view.php?view=more";
		
		Intent intent = getIntent(); 
		
		if (intent.hasExtra("isNews"))
		{
			url = "http://content.example/news.php";
			setTitle("News");
			
			myWebView.setBackgroundColor(0xFF000000);
		}
		
		WebSettings websettings = myWebView.getSettings();
		websettings.setJavaScriptEnabled(true);
		myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		AlertDialog dlg = new AlertDialog.Builder(this).create();
		
		myProgressBar = ProgressDialog.show(this, "Retrieving latest information", "Loading...", true, true, new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface p)
			{
				handleStop();
			}
		});

		myWebView.setWebViewClient(new MyWebViewClient(10000));
		
		final Map<String, String> extraHeaders = new HashMap<String, String>();
		
		if (!isNetworkAvailable())
		{
			url = "file:///android_asset/html/no_connection.html";
		}
		
		myWebView.loadUrl(url, extraHeaders);
	}
	
	@Override
	public void onClick(View v)
	{
		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		_application.trackActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		_application.trackActivityStop(this);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The dialog is not shown again on resume, so a page still loading after a pause finishes
		// without it.
		if (myProgressBar.isShowing())
		{
			myProgressBar.dismiss();
		}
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
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	class MyWebViewClient extends WebViewClient
	{
		private boolean isTimeout_;
		private int timeout_;

		public MyWebViewClient(int timeout)
		{
			timeout_ = timeout;
			isTimeout_ = true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.i(TAG, "Processing myWebView url click...");
			
			boolean retVal = true;
			
			String newUrl = url.replace("http://play.google.com/store/apps/", "market://");
			
			if (newUrl != url)
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
				MoreActivity.this.startActivity(browserIntent);
			}
			else if (!url.contains("content.example") || url.contains("show_acc_data"))
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
				MoreActivity.this.startActivity(browserIntent);
			}
			else
			{
				retVal = false;
			}

			return retVal;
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
			
			// Checking here covers every page, including the no-connection and error pages.
			if (myProgressBar.isShowing())
			{
				myProgressBar.dismiss();
			}
			
			isTimeout_ = false;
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
	
	/**
	 * True when the ConnectivityManager reports any active network.
	 */
	private boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    
		return activeNetwork != null;
	}
	
	/**
	 * Reached when the progress dialog is cancelled. It stops the current load, installs a fresh
	 * client and shows the bundled no-connection page.
	 */
	public void handleStop()
	{
		myWebView.stopLoading();
		myWebView.setWebViewClient(new MyWebViewClient(20000));
		myWebView.loadUrl("file:///android_asset/html/no_connection.html");
	}
}
