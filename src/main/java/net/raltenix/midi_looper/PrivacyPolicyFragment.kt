/*
 * Shows a privacy policy page by reading an HTML raw resource into a string and loading it into a
 * WebView when the view is created. The host activity is captured in onCreate and used on every
 * resume to set the toolbar title.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class PrivacyPolicyFragment : androidx.fragment.app.Fragment() {
    
    companion object {

        const val TAG = "privacy_policy_fragment"

        fun newInstance(): PrivacyPolicyFragment = PrivacyPolicyFragment()
    }

    private var mActivity: MainActivity? = null
    private var mWebView: WebView? = null

    /**
     * Copies the resource one byte at a time into an in-memory buffer and decodes it with the
     * platform default charset. If a read fails, the stack trace is printed and whatever bytes
     * were read before the failure are returned.
     */
    private fun readTextFromResource(resourceID: Int):String {
        var raw = resources.openRawResource(resourceID)
        var stream = java.io.ByteArrayOutputStream()

        try {
            var i = raw.read()
            while (i != -1) {
                stream.write(i)
                i = raw.read()
            }
            raw.close()
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        }

        return stream.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a MainActivity or null; any other activity type makes this cast throw.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_privacy_policy, container, false)
        this.mWebView = rootView.findViewById(R.id.webView)
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        this.mWebView?.webViewClient = WebViewClient()
        // The HTML string is passed inline with a text/html MIME type and a utf-8 encoding hint.
        this.mWebView?.loadData(readTextFromResource(R.raw.privacy_policy), "text/html", "utf-8")
        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.refreshTitle(mActivity, getString(R.string.privacy_policy), null)
    }

}
