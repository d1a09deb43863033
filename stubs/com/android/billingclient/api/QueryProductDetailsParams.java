/* Stand-in for Google Play Billing (com.android.billingclient), which cannot be had here: see README. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
	List<Product> products;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		final QueryProductDetailsParams params = new QueryProductDetailsParams();

		public Builder setProductList(List<Product> products) {
			params.products = products;
			return this;
		}

		public QueryProductDetailsParams build() {
			return params;
		}
	}

	public static final class Product {

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			/**
			 * Drops the id and type, which the real builder keeps for the query.
			 */
			public Builder setProductId(String productId) {
				return this;
			}

			public Builder setProductType(String productType) {
				return this;
			}

			public Product build() {
				return new Product();
			}
		}
	}
}
