/* Stand-in for Google Play Billing (com.android.billingclient), which cannot be had here: see README. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult result);
}
