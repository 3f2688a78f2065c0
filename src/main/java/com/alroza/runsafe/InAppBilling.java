package com.alroza.runsafe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Connection to the store's In-app Billing v3 service, shared by every screen: the first acquire()
 * binds it and the last release() unbinds it.
 */
public class InAppBilling {
	private static final String TAG = "InAppBilling";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";

	// Donation SKUs in licence order: owning SKUS[i] gives licence level i + 1.
	public static final String[] SKUS = {"donate_5k", "donate_10k", "donate_half_marathon", "donate_marathon"};

	private final Context _context;
	private int _count = 0;
	private boolean _bound = false;
	private IInAppBillingService _service;
	private Boolean _isConnected;

	private final ServiceConnection _connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			_service = IInAppBillingService.Stub.asInterface(binder);
			_isConnected = _service != null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_service = null;
			_isConnected = false;
		}
	};

	public InAppBilling(Context context) {
		_context = context;
	}

	public synchronized void acquire() {
		if (_count++ == 0) {
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			_bound = _context.bindService(intent, _connection, Context.BIND_AUTO_CREATE);
			if (!_bound)
				_isConnected = false;
		}
	}

	public synchronized void release() {
		if (--_count == 0) {
			if (_bound)
				_context.unbindService(_connection);
			_bound = false;
			_service = null;
			_isConnected = null;
		}
	}

	/**
	 * Null until the bind has settled, then whether the store is connected.
	 */
	public Boolean isConnected() {
		return _isConnected;
	}

	/**
	 * The SKUs the store reports owned, or null without a connection or answer.
	 */
	public ArrayList<String> getPurchasedItems() {
		IInAppBillingService service = _service;
		if (service == null)
			return null;
		try {
			Bundle owned = service.getPurchases(API_VERSION, _context.getPackageName(), ITEM_TYPE, null);
			if (owned.getInt("RESPONSE_CODE") == 0)
				return owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		} catch (RemoteException e) {
			Log.e(TAG, "getPurchases failed", e);
		}
		return null;
	}

	/**
	 * The store's price text per SKU, or null without a connection or answer.
	 */
	public Bundle getSkuPrices() {
		IInAppBillingService service = _service;
		if (service == null)
			return null;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(SKUS)));
		try {
			Bundle details = service.getSkuDetails(API_VERSION, _context.getPackageName(), ITEM_TYPE, query);
			if (details.getInt("RESPONSE_CODE") != 0)
				return null;
			Bundle prices = new Bundle();
			for (String detail : details.getStringArrayList("DETAILS_LIST")) {
				JSONObject jo = new JSONObject(detail);
				prices.putString(jo.getString("productId"), jo.getString("price"));
			}
			return prices;
		} catch (RemoteException | JSONException e) {
			Log.e(TAG, "getSkuDetails failed", e);
		}
		return null;
	}

	/**
	 * The store's answer holding the "BUY_INTENT" PendingIntent, or null when it gives none.
	 */
	public Bundle getBuyIntentBundle(String sku) {
		IInAppBillingService service = _service;
		if (service == null)
			return null;
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, ITEM_TYPE, "");
			if (buy.getInt("RESPONSE_CODE") == 0)
				return buy;
		} catch (RemoteException e) {
			Log.e(TAG, "getBuyIntent failed", e);
		}
		return null;
	}
}
