/* Stand-in for Google Play Billing (com.android.billingclient), which cannot be had here: see README. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Connects at once and takes no payment: it answers unpaid, always. */
public class BillingClient {

	public static final class ProductType {
		public static final String INAPP = "inapp";
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_ALREADY_OWNED = 7;
	}

	/** The purchases this stand-in holds: none, unless a test adds one. */
	public static final List<Purchase> PURCHASES = new ArrayList<>();

	static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

	final PurchasesUpdatedListener listener;
	boolean ready;

	BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases(PendingPurchasesParams params) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Reports success at once, where the real client binds to the Play service and answers later.
	 */
	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		stateListener.onBillingSetupFinished(OK);
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
		List<ProductDetails> list = new ArrayList<>();
		// Gives each product one fixed price; the real client asks Play.
		for (int i = 0; i < params.products.size(); i++) list.add(new ProductDetails("2,99 \u20ac"));
		detailsListener.onProductDetailsResponse(OK, new QueryProductDetailsResult(list));
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
		purchasesListener.onQueryPurchasesResponse(OK, new ArrayList<>(PURCHASES));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
		for (Purchase p : PURCHASES) if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
		ackListener.onAcknowledgePurchaseResponse(OK);
	}

	/**
	 * Always refuses at once through the listener, where the real client opens Play's purchase
	 * screen.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		BillingResult r = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
			"Billing stand-in: no payment can be taken here");
		listener.onPurchasesUpdated(r, null);
		return r;
	}
}
