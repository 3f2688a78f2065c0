/*
 * Launches in-app donation purchases and reports them through the shared App. onCreate acquires
 * the App's billing object and onDestroy releases it, so that pair brackets every purchase
 * attempt, while onStart and onStop report visibility to the App's tracker. donate asks donateCore
 * to open the purchase screen and shows an error dialog when that returns false. The purchase
 * result comes back through onActivityResult, which tracks the outcome under the subclass's group
 * name and, on success, shows a dialog that restarts the App.
 */
package com.alroza.runsafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DonateBaseActivity extends Activity
{
	/**
	 * Request code that ties the launched purchase screen to its result in onActivityResult.
	 */
	private static final int BUY_CODE = 1001;
	protected App _application;
	
	/**
	 * Suffix for the "Donate" tracking category; holds "N/A" until onCreate reads the subclass's
	 * getGroup.
	 */
	private String _group = "N/A";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_application = (App) getApplication();
		_application.getBilling().acquire();
		
		_group = getGroup();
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
		_application.getBilling().release();
		
		super.onDestroy();
	}
	
	abstract String getGroup();
	
	protected void donate(String productId)
	{
		// The dialog cannot be cancelled and its Ok handler does nothing, so Ok is the only way to
		// close it.
		if (!donateCore(productId))
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Oops!");
			alertDialog.setMessage("Sorry, something went wrong with Google Play billing. Please try again.");
			alertDialog.setIcon(R.drawable.icon_launch);
			alertDialog.setCancelable(false);
			
			alertDialog.setPositiveButton("Ok",
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			
			final AlertDialog alert = alertDialog.create();
			
			alert.show();
		}
	}
	
	/**
	 * Returns true once the purchase screen has been launched. It returns false when billing's
	 * isConnected gives null, when no buy bundle comes back, or when launching throws, and the
	 * exception is swallowed. The click is tracked before any check, so failed attempts are
	 * counted too.
	 */
	protected boolean donateCore(String productId)
	{
		_application.trackEvent("Donate", "click", productId, 0);
		
		boolean success = false;
		
		if (_application.getBilling().isConnected() != null)
		{
			Bundle buyIntentBundle = _application.getBilling().getBuyIntentBundle(productId);
			
			if (buyIntentBundle != null)
			{
				try
				{
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The three zero Integers are the flagsMask, flagsValues and extraFlags
					// arguments, and the empty Intent adds no fill-in data.
					startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					
					success = true;
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				Log.d("InAppBilling", "_inAppBillingService currently unavailable");
			}
		}
		
		return success;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On RESULT_OK the purchase JSON's productId becomes the success label. If purchaseData
		// cannot be parsed, the JSONException text is tracked as a failure and no thank-you dialog
		// shows. A BUY_CODE result other than RESULT_OK is not tracked at all.
		if (requestCode == BUY_CODE)
		{
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			
			if (resultCode == RESULT_OK)
			{
				try
				{
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					
					_application.trackEvent("Donate" + _group, "success", sku, 0);
					
					doThankYou();
				}
				catch (JSONException e)
				{
					_application.trackEvent("Donate" + _group, "failed", e.toString(), 0);
					e.printStackTrace();
				}
			}
		}
		else
		{
			// Results for any other request code are tracked as a failed donation, with the result
			// code as the event value.
			_application.trackEvent("Donate" + _group, "failed", "resultCode", resultCode);
		}
	}
	
	/**
	 * Non-cancelable dialog whose Ok button calls the App's restart.
	 */
	private void doThankYou()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Thank You");
		alertDialog.setMessage("runzi will now restart with access to your thank you gift");
		alertDialog.setIcon(R.drawable.icon_launch);
		alertDialog.setCancelable(false);
		
		alertDialog.setPositiveButton("Ok",
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				_application.restart();
			}
		});
		
		final AlertDialog alert = alertDialog.create();
		
		alert.show();
	}
}
