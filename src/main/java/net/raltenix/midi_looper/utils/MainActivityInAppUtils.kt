/*
 * Connects MainActivity to Google Play Billing for a single premium in-app product. setupInApp
 * builds a BillingClient and starts its connection. Its purchase listener and the connection
 * callback both send each owned purchase through handlePurchase. handlePurchase acknowledges
 * unacknowledged purchased items and, for the premium SKU, stores a premium flag in the default
 * shared preferences and refreshes the drawer's purchase button. After setup, checkUsersInapp
 * quietly replays purchases already owned, and requestInAppProducts fetches SKU details that
 * productsLoaded stores on the activity for showInAppBillingRequest to launch. Purchase handling
 * passes activity.billingClient, so the activity must keep the client that setupInApp returns.
 */
package net.raltenix.midi_looper.utils

import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import net.raltenix.midi_looper.MainActivity
import net.raltenix.midi_looper.R

object MainActivityInAppUtils {
    /**
     * Wraps one SkuDetails for display, copying its title, description and price once at
     * construction; the fields are vars, so reassigning them later does not change skuDetails, and
     * the copies do not follow it.
     */
    class InAppBillingProduct(skuDetails: SkuDetails) {
        var skuDetails: SkuDetails = skuDetails
        var title: String = skuDetails.title
        var description: String = skuDetails.description
        var price: String = skuDetails.price
    }

    /**
     * Callback for requestInAppProducts; it gets the raw billing response code, an error text that
     * is empty unless the code was ERROR, and the products built, which may be empty.
     */
    interface ProductsLoadedListener {
        fun productsLoaded(responseCode: Int, errorMessage: String, products: List<InAppBillingProduct>)
    }

    /**
     * Handles one purchase from either the live listener (userInitiatedRequest true) or the
     * owned-purchase query (false). Acknowledgement and the premium flag are decided separately,
     * so both may happen for one purchase.
     */
    private fun handlePurchase(
        activity: MainActivity,
        billingClient: BillingClient?,
        purchase: Purchase,
        userInitiatedRequest: Boolean
    ) {
        Log.d(
            "Volcano",
            "Volcano MainActivityInAppUtils::handlePurchase() sku: " + purchase.sku + ", purchaseState: " + purchase.purchaseState
        )
        // Only PURCHASED items are acknowledged; a pending purchase is skipped here and also does
        // not set the premium flag below.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                Log.d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::handlePurchase() " + purchase.sku + " not isAcknowledged"
                )
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // With a null client the acknowledgement is skipped without a log. The result
                // callback only logs and nothing retries, so a failed acknowledgement stays
                // unacknowledged until handlePurchase sees this purchase again.
                billingClient?.acknowledgePurchase(
                    acknowledgePurchaseParams
                ) { billingResult ->
                    Log.d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::handlePurchase() acknowledgePurchase(), billingResult: ${billingResult.debugMessage}"
                    )
                    Log.d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::handlePurchase() acknowledgePurchase(), billingResult: ${billingResult.responseCode}"
                    )
                }
            }
        }

        // The premium flag does not wait for acknowledgement: it is written while the acknowledge
        // call is still running, and also when that call fails.
        val product = activity.getString(R.string.iab_premium_id)
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.sku == product) {
            // action for Premium Mode
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            // apply() saves asynchronously; reads of this preference in the same process see the
            // new value at once.
            preferences.edit()
                .putBoolean(
                    activity.getString(R.string.prefs_iab_premium_enable), true
                ).apply()

            // Refreshed after the flag is written, so the drawer can read the new preference
            // value.
            MainActivityDrawerHelper.showHidePurchaseButton(activity)
            // Only purchases from the live listener show a toast, so restoring owned purchases at
            // startup stays silent.
            if (userInitiatedRequest) {
                Toast.makeText(activity, "$product enable.", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun setupInApp(activity: MainActivity): BillingClient {
        Log.d("Volcano", "Volcano MainActivityInAppUtils::setupInApp")

        // The listener gets the outcome of purchase flows started by showInAppBillingRequest; only
        // the OK branch changes state, every other code just logs.
        val billingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
            .setListener { billingResult, purchases ->
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        Log.d(
                            "Volcano",
                            "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK"
                        )
                        // A null list logs twice, here as an error and again below as empty,
                        // because the null-safe size check treats null as 0.
                        if (purchases == null) {
                            Log.e(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK but purchases is null"
                            )
                        }
                        if ((purchases?.size ?: 0) == 0) {
                            Log.d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK but purchases is empty..."
                            )
                        }

                        // true marks these as user-initiated, so a premium purchase coming through
                        // here shows the enable toast.
                        for (purchase in purchases ?: emptyList()) {
                            handlePurchase(
                                activity,
                                activity.billingClient,
                                purchase,
                                true
                            )
                        }
                    }
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> Log.d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated SERVICE_DISCONNECTED"
                    )
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> Log.d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated SERVICE_UNAVAILABLE"
                    )
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> Log.d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated DEVELOPER_ERROR"
                    )
                    BillingClient.BillingResponseCode.USER_CANCELED -> Log.d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated USER_CANCELED"
                    )
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> Log.d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ITEM_UNAVAILABLE"
                    )
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> Log.d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ITEM_ALREADY_OWNED"
                    )
                    else -> Log.d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ??? billingResult.getResponseCode(): " + billingResult.responseCode
                    )
                }
                // Runs after every listener callback whatever the response code, so the button
                // also reflects USER_CANCELED or error results.
                MainActivityDrawerHelper.showHidePurchaseButton(activity)
            }.build()
        // The connection is asynchronous: the client is returned before onBillingSetupFinished
        // runs, so callers must not expect products to be loaded yet.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::setupInApp onBillingServiceDisconnected"
                )
            }

            // Runs when the connection attempt finishes, with or without success.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::setupInApp onBillingSetupFinished"
                )
                // Called before the response code is checked, so the purchase query runs even
                // after a failed setup and then falls into its non-OK log branch.
                checkUsersInapp(activity, billingClient)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    requestInAppProducts(
                        activity,
                        billingClient,
                        object : ProductsLoadedListener {
                            override fun productsLoaded(
                                responseCode: Int,
                                errorMessage: String,
                                products: List<InAppBillingProduct>
                            ) {
                                // Only ERROR is reported to the user; other failures arrive here
                                // with an empty list and no message.
                                if (responseCode == BillingClient.BillingResponseCode.ERROR) {
                                    Toast.makeText(
                                        activity,
                                        "Error $errorMessage",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                // Always stores the list, even an empty one, replacing products
                                // loaded earlier.
                                MainActivityInAppUtils.productsLoaded(activity, products)
                            }
                        })
                } else {
                    Log.d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::setupInApp onBillingSetupFinished billingResult.getResponseCode(): " + billingResult.responseCode
                    )
                }
            }
        })
        return billingClient
    }

    /**
     * Replays owned in-app purchases without a toast (userInitiatedRequest false); a null client
     * only logs.
     */
    fun checkUsersInapp(activity: MainActivity, billingClient: BillingClient?) {
        Log.d("Volcano", "Volcano MainActivityInAppUtils::checkUsersInapp")

        if (billingClient != null) {
            val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            // Codes are matched as raw numbers: -1 is logged as SERVICE_DISCONNECTED and 0 is the
            // OK path; anything else logs the number.
            when (purchasesResult.responseCode) {
                -1 -> Log.d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::checkUsersInapp SERVICE_DISCONNECTED"
                )
                0 -> {
                    val purchases = purchasesResult.purchasesList
                    if (purchases == null) {
                        Log.d(
                            "Volcano",
                            "Volcano MainActivityInAppUtils::checkUsersInapp OK but getPurchasesList() is null..."
                        )
                    }

                    // A null purchasesList is treated as empty, so no purchase is handled and no
                    // preference changes.
                    for (purchase in purchases ?: emptyList()) {
                        handlePurchase(
                            activity,
                            activity.billingClient,
                            purchase,
                            false
                        )
                    }
                }
                else -> Log.d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::checkUsersInapp purchasesResult.getResponseCode(): " + purchasesResult.responseCode
                )
            }
            // The button is refreshed after any query result, including failures, but not when the
            // client is null.
            MainActivityDrawerHelper.showHidePurchaseButton(activity)
        } else {
            Log.e(
                "Volcano",
                "Volcano MainActivityInAppUtils::checkUsersInapp BillingClient is null"
            )
        }
    }

    /**
     * Stores products on the activity for later use with showInAppBillingRequest; a null activity
     * drops the list and only the log line remains.
     */
    fun productsLoaded(activity: MainActivity?, products: List<InAppBillingProduct>) {
        Log.d(
            "Volcano",
            "Volcano MainActivityInAppUtils::productsLoaded products.size: " + products.size
        )
        activity?.inAppBillingProducts = products
    }

    fun requestInAppProducts(
        activity: MainActivity?,
        billingClient: BillingClient?,
        listener: ProductsLoadedListener?
    ) {
        Log.d(
            "Volcano",
            "Volcano MainActivityInAppUtils::requestInAppProducts"
        )

        if (billingClient != null && activity != null) {
            // Only the premium product id from resources is requested, so at most that one SKU's
            // details come back.
            val skuList = ArrayList<String>()
            val product = activity.getString(R.string.iab_premium_id)
            skuList.add(product)
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                val inAppProducts = ArrayList<InAppBillingProduct>()
                var errorMessage: String = ""

                when {
                    // Both conditions are needed: an OK result with a null list does not match,
                    // skips the ERROR case and goes to the else branch, so the listener gets OK
                    // with no products. An OK result with one SkuDetails yields a one-element
                    // list.
                    billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null -> {
                        if (skuDetailsList.size > 0) {
                            for (skuDetails in skuDetailsList) {
                                Log.d(
                                    "Volcano",
                                    "Volcano MainActivityInAppUtils::querySkuDetailsAsync add: " + skuDetails.sku
                                )
                                inAppProducts.add(
                                    InAppBillingProduct(
                                        skuDetails
                                    )
                                )
                            }
                        } else {
                            Log.d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::onSkuDetailsResponse skuDetailsList is empty..."
                            )
                        }
                    }
                    billingResult.responseCode == BillingClient.BillingResponseCode.ERROR -> {
                        Log.d(
                            "Volcano",
                            "Volcano MainActivityInAppUtils::onSkuDetailsResponse ERROR debugMessage: " + billingResult.debugMessage
                        )
                        // errorMessage is left empty in every other branch, and the setup callback
                        // shows a toast only on ERROR.
                        errorMessage = "ERROR debugMessage: " + billingResult.debugMessage
                    }
                    else -> {
                        Log.d(
                            "Volcano",
                            "Volcano MainActivityInAppUtils::onSkuDetailsResponse ??? debugMessage: " + billingResult.debugMessage
                        )
                    }
                }
                // The listener is called for every response, which means callers must check
                // responseCode and cannot treat an empty list alone as failure.
                listener?.productsLoaded(billingResult.responseCode, errorMessage, inAppProducts)
            }
        } else {
            // Reached when either billingClient or activity is null; the listener is then never
            // called, so productsLoaded does not run and earlier products stay in place.
            Log.e(
                "Volcano",
                "Volcano MainActivityInAppUtils::requestInAppProducts BillingClient is null"
            )
        }
    }

    /**
     * Starts the Play purchase screen for one SKU. The result returned here only tells whether the
     * flow launched; the purchase outcome arrives later through the listener set in setupInApp.
     */
    fun showInAppBillingRequest(
        activity: MainActivity?,
        billingClient: BillingClient?,
        skuDetails: SkuDetails?
    ) {
        Log.d(
            "Volcano",
            "Volcano MainActivityInAppUtils::showInAppBillingRequest sku: " + skuDetails?.sku
        )
        // Without an activity or SKU details nothing is launched, and only the sku log line above
        // remains.
        if (skuDetails != null && activity != null) {
            val billingParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            val billingResult = billingClient?.launchBillingFlow(activity, billingParams)
            // A null client has no result, so it is mapped to ERROR and logged through branch 6,
            // the same as a real launch error.
            val responseCode = billingResult?.responseCode ?: BillingClient.BillingResponseCode.ERROR
            when (responseCode) {
                -1 -> Log.d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' SERVICE_DISCONNECTED"
                )
                // A successful launch needs nothing here, because the listener in setupInApp
                // handles the result of the purchase.
                0 -> {
                }
                6 -> Log.d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' ERROR"
                )
                7 -> Log.d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' ITEM_ALREADY_OWNED"
                )
                else -> Log.d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' responseCode: $responseCode"
                )
            }
        }

    }
}
