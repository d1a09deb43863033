/* Stand-in for Google Play Billing (com.android.billingclient), which cannot be had here: see README. */
package com.android.billingclient.api;

public final class ProductDetails {

	public static final class OneTimePurchaseOfferDetails {
		final String formattedPrice;

		OneTimePurchaseOfferDetails(String formattedPrice) {
			this.formattedPrice = formattedPrice;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}
	}

	final OneTimePurchaseOfferDetails offer;

	ProductDetails(String formattedPrice) {
		offer = new OneTimePurchaseOfferDetails(formattedPrice);
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return offer;
	}
}
