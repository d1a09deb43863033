/* Stand-in for Google Play Billing (com.android.billingclient), which cannot be had here: see README. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Built from its JSON: productIds, purchaseState, purchaseTime, purchaseToken, acknowledged. */
public final class Purchase {

	public static final class PurchaseState {
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	final JSONObject json;
	boolean acknowledged;

	/**
	 * Takes only the JSON, unlike the real class, whose constructor also takes the signature.
	 */
	public Purchase(String json) throws JSONException {
		this.json = new JSONObject(json);
		acknowledged = this.json.optBoolean("acknowledged");
	}

	public List<String> getProducts() {
		List<String> list = new ArrayList<>();
		JSONArray a = json.optJSONArray("productIds");
		for (int i = 0; a != null && i < a.length(); i++) list.add(a.optString(i));
		return list;
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState");
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}
}
