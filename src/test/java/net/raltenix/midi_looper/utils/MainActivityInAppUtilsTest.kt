/*
 * Checks that MainActivity offers exactly one in-app product, the one with the premium id from
 * resources. It also checks that starting the billing request for that product, with no purchase
 * finished, leaves the premium preference off.
 */
package net.raltenix.midi_looper.utils

import androidx.preference.PreferenceManager
import net.raltenix.midi_looper.AppHost
import net.raltenix.midi_looper.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityInAppUtilsTest {

    @Test
    fun billingStandInOffersPremiumButNoPurchaseTurnsItOn() {
        val activity = AppHost.mainActivity()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val premium = activity.getString(R.string.prefs_iab_premium_enable)
        // Premium is off on a fresh start.
        assertFalse(prefs.getBoolean(premium, false))

        // single() fails unless exactly one product is listed.
        val product = activity.inAppBillingProducts.single()
        assertEquals(activity.getString(R.string.iab_premium_id), product.skuDetails.sku)
        MainActivityInAppUtils.showInAppBillingRequest(activity, activity.billingClient, product.skuDetails)
        AppHost.run(100)
        // Opening the request alone must not turn premium on.
        assertFalse(prefs.getBoolean(premium, false))
    }
}
