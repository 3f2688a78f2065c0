/*
 * Stand-in for the store's billing service (Google Play In-app Billing v3). It answers as an
 * account that owns nothing: a price for each donation SKU, no purchases, and no purchase ever
 * completes (no buy intent is given). The host hands its binder to the app's bindService.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final String[][] PRICES = {
		{"donate_5k", "$0.99"}, {"donate_10k", "$1.99"}, {"donate_half_marathon", "$4.99"}, {"donate_marathon", "$9.99"}};

	/** SKUs this account owns. */
	protected ArrayList<String> getOwned() {
		return new ArrayList<String>();
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<String>();
		for (String[] price : PRICES) {
			if (asked != null && asked.contains(price[0])) {
				try {
					details.add(new JSONObject().put("productId", price[0]).put("type", type).put("price", price[1]).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", getOwned());
		return result;
	}
}
