// Stand-in for the Play Billing library (com.android.billingclient.api): the product a purchase flow is for, and the subscription it replaces.
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;
    final String oldSku;

    private BillingFlowParams(SkuDetails skuDetails, String oldSku) {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private String oldSku;
        private String accountId;
        private String developerId;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            this.oldSku = oldSku;
            return this;
        }

        public Builder setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setDeveloperId(String developerId) {
            this.developerId = developerId;
            return this;
        }

        public BillingFlowParams build() {
            // Only the SKU details and old SKU reach the built params here; the account and
            // developer ids set on the builder are dropped, unlike the real library.
            return new BillingFlowParams(skuDetails, oldSku);
        }
    }
}
