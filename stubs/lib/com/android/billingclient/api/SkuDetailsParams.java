// Billing stand-in for Play Billing (com.android.billingclient, not served by any registry here): it always answers unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> mSkus;

    private SkuDetailsParams(List<String> skus) {
        mSkus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus = new ArrayList<>();

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            mSkus = new ArrayList<>(skus);
            return this;
        }

        /** Only in-app products here; the type is not kept. */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkus);
        }
    }
}
