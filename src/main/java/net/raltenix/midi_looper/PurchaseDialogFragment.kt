/*
 * Builds an AlertDialog from a layout and fills it with the message passed in the arguments. It
 * then adds a button for each entry of the activity's inAppBillingProducts. Each button hands that
 * product's skuDetails and the activity's billingClient to MainActivityInAppUtils, then closes the
 * dialog.
 */
package net.raltenix.midi_looper

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import net.raltenix.midi_looper.utils.MainActivityInAppUtils

/**
 * Shows why a feature is locked and one button per in-app product; a button starts that
 * product's purchase flow.
 */
class PurchaseDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "purchase_dialog_fragment"
        private const val ARG_MESSAGE = "message"

        fun newInstance(message: String?): PurchaseDialogFragment {
            val fragment = PurchaseDialogFragment()
            val args = Bundle()
            args.putString(ARG_MESSAGE, message)
            fragment.arguments = args
            return fragment
        }
    }

    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val rootView = View.inflate(activity, R.layout.dialog_fragment_purchase, null)
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle("Premium")

        rootView.findViewById<TextView>(R.id.messageTextView)?.text = arguments?.getString(ARG_MESSAGE)
        val productsLayout = rootView.findViewById<LinearLayout>(R.id.productsLayout)
        // A null or empty product list leaves only the message and the close button.
        mActivity?.inAppBillingProducts?.forEach { product ->
            val productButton = Button(activity)
            // The label is the product title and price joined by the separator_string_dash_string
            // format.
            productButton.text = getString(R.string.separator_string_dash_string, product.title, product.price)
            productButton.setOnClickListener {
                MainActivityInAppUtils.showInAppBillingRequest(mActivity, mActivity?.billingClient, product.skuDetails)
                // The dialog is dismissed right after the request is handed off, so nothing here
                // waits for the purchase result.
                dismiss()
            }
            productsLayout?.addView(productButton)
        }

        rootView.findViewById<View>(R.id.closeButton)?.setOnClickListener { dismiss() }
        return dialog
    }
}
