// Billing stand-in for Play Billing (com.android.billingclient, not served by any registry here): it always answers unpaid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
