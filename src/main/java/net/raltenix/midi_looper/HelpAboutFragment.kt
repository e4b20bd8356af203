/*
 * Shows the help and about screen: onCreateView inflates its layout, onStart makes the links in
 * two text views tappable, and onResume sets the toolbar title through the hosting MainActivity.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

/**
 * Help and about fragment
 */
class HelpAboutFragment : Fragment() {

    /**
     * Set in onCreate by casting the host activity, so hosting this fragment in another activity
     * type fails there with a cast exception.
     */
    internal lateinit var mActivity: MainActivity

    private fun initInputViews() {
        // Without LinkMovementMethod the links in these texts are drawn but do not respond to
        // taps.
        requireView().findViewById<TextView>(R.id.soundFontsTextView).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.aboutText).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_help_about, container, false)
    }

    override fun onResume() {
        super.onResume()

        // show title
        MainActivityToolbarUtils.refreshTitle(mActivity, getString(R.string.help_about), null)
    }

    override fun onStart() {
        super.onStart()

        // make links clickable
        initInputViews()
    }

    companion object {

        const val TAG = "help_about_fragment"

        fun newInstance(): HelpAboutFragment {
            val fragment = HelpAboutFragment()
            val args = Bundle()
            // The bundle stays empty; no arguments are read by this fragment.
            fragment.arguments = args
            return fragment
        }

    }
}
