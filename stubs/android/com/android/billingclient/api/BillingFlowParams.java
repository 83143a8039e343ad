package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library (com.android.billingclient:billing), whose other side is the
 * Play Store app on the device: there is no store here. Only the members the app calls.
 * What a purchase flow is to sell: the SkuDetails of one product.
 */
public final class BillingFlowParams {

    private SkuDetails skuDetails;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.skuDetails = skuDetails;
            return params;
        }
    }
}
