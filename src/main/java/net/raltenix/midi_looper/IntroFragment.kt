/*
 * Shows the first-run introduction as a swipeable ViewPager of four slide layouts, with a row of
 * dot indicators and previous, next, start and skip buttons. onCreate defines the slide list,
 * makes the status bar transparent and creates the adapter. Each onResume reattaches the adapter,
 * rebuilds the dots and rewires the buttons. currentPage is the shared state: the page-change
 * listener updates it, and the dots and button visibility are redrawn from it. Leaving the intro
 * shows the start fragment, removes this fragment and, except when skipped, sets the show-intro
 * preference to false.
 */
package net.raltenix.midi_looper

import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import net.raltenix.midi_looper.utils.FragmentsUtils

/**
 * Intro fragment showing the welcome slides
 */
class IntroFragment : Fragment() {

    /**
     * Slide layout ids in display order; its size bounds every page index checked below.
     */
    private var layouts = intArrayOf()
    /**
     * One bullet TextView per slide, rebuilt by initDots; the entries are nullable only because
     * the array comes from arrayOfNulls.
     */
    private var dots = arrayOfNulls<TextView>(0)

    private var mainActivity: MainActivity? = null

    private var myViewPagerAdapter: MyViewPagerAdapter? = null

    /**
     * Index of the selected slide, kept across resumes so initViewPager can restore it.
     */
    private var currentPage = 0

    /**
     * statusBarColor only takes effect when the window draws system bar backgrounds, hence the
     * flag first.
     */
    private fun changeStatusBarColor() {
        val window: Window? = mainActivity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Returns null only when the pager is not found; the caller does the range check, e.g. on the
     * last slide (index 3) this returns 4.
     */
    private fun getNextItem(): Int? {
        return requireView().findViewById<ViewPager>(R.id.viewPager)?.run { currentItem + 1 }
    }

    private fun getPreviousItem(): Int? {
        return requireView().findViewById<ViewPager>(R.id.viewPager)?.run { currentItem - 1 }
    }

    /**
     * The container is cleared first because this runs on every resume and would otherwise append
     * another row of dots.
     */
    private fun initDots() {
        dots = arrayOfNulls(layouts.size)
        requireView().findViewById<LinearLayout>(R.id.dotsLayout)?.removeAllViews()
        for (i in dots.indices) {
            dots[i] = TextView(mainActivity)
            // The text is an HTML entity, so it goes through Html.fromHtml to become its
            // character.
            dots[i]?.text = Html.fromHtml("&#8226;")
            dots[i]?.textSize = 35F
            requireView().findViewById<LinearLayout>(R.id.dotsLayout)?.addView(dots[i])
        }
        refreshDots()
    }

    private fun initInputViews() {
        // set start button listener
        requireView().findViewById<Button>(R.id.startButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Start finishes the intro and sets the show-intro preference to false.
                showStartFragment(true)
            }
        })

        // set skip button listener
        requireView().findViewById<AppCompatButton>(R.id.skipDebugButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Skip passes false, leaving the show-intro preference unchanged.
                showStartFragment(false)
            }
        })

        // set previous button listener
        requireView().findViewById<Button>(R.id.previousButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // On the first slide the previous index is -1, which the check ignores, so nothing
                // happens.
                getPreviousItem()?.let {
                    if (it >= 0) {
                        requireView().findViewById<ViewPager>(R.id.viewPager)?.currentItem = it
                    }
                }
            }
        })

        // set next button listener
        requireView().findViewById<Button>(R.id.nextButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // From the last slide the next index is 4, equal to layouts.size with four slides,
                // so the intro finishes as Start does; a missing pager also finishes it.
                getNextItem()?.let {
                    if (it < layouts.size) {
                        requireView().findViewById<ViewPager>(R.id.viewPager)?.currentItem = it
                    } else {
                        showStartFragment(true)
                    }
                } ?: showStartFragment(true)
            }
        })

        // refresh input views
        refreshInputViews()
    }

    /**
     * The adapter is set again on each resume, and the saved currentPage is restored at the end.
     */
    private fun initViewPager() {
        requireView().findViewById<ViewPager>(R.id.viewPager)?.adapter = myViewPagerAdapter
        // Runs on every resume; the previous resume's listener is dropped first.
        requireView().findViewById<ViewPager>(R.id.viewPager)?.clearOnPageChangeListeners()
        requireView().findViewById<ViewPager>(R.id.viewPager)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
                // nothing to do
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // nothing to do
            }

            // The new position is stored before the dots and buttons are redrawn, since both read
            // currentPage.
            override fun onPageSelected(position: Int) {
                currentPage = position
                refreshDots()
                refreshInputViews()
            }
        })
        requireView().findViewById<ViewPager>(R.id.viewPager)?.currentItem = currentPage
    }

    /**
     * Every dot is reset to the default color, then only the one at currentPage gets the accent;
     * the size check avoids indexing an empty array.
     */
    private fun refreshDots() {
        for (i in dots.indices) {
            dots[i]?.setTextColor(resources.getColor(R.color.textDefault, null))
        }
        if (dots.size != 0) {
            dots[currentPage]?.setTextColor(resources.getColor(R.color.accent, null))
        }
    }

    /**
     * With four slides, page 3 hides Next and shows Start, pages 0 to 2 do the opposite, and
     * Previous appears from page 1 on.
     */
    private fun refreshInputViews() {
        requireView().findViewById<Button>(R.id.nextButton)?.visibility = when (currentPage) {
            layouts.size-1 -> { View.GONE }
            else -> { View.VISIBLE }
        }
        requireView().findViewById<Button>(R.id.startButton)?.visibility = when (currentPage) {
            layouts.size-1 -> { View.VISIBLE }
            else -> { View.GONE }
        }
        requireView().findViewById<Button>(R.id.previousButton)?.visibility = if (currentPage >= 1) View.VISIBLE else View.GONE
    }

    /**
     * The start fragment is shown first, then this fragment is removed in its own transaction.
     */
    private fun showStartFragment(disableInPreference: Boolean) {
        mainActivity?.run {
            FragmentsUtils.showActivityStartFragment(this, false)

            // remove intro fragment
            activity?.supportFragmentManager?.beginTransaction()?.remove(this@IntroFragment)?.commit()

            // disable in preferences
            if (disableInPreference) {

                // update share preferences
                PreferenceManager.getDefaultSharedPreferences(activity)
                        ?.edit()?.putBoolean(this.getString(R.string.prefs_show_intro_screen), false)?.apply()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity
        // This order is the slide order; the last entry is the slide that shows Start.
        layouts = intArrayOf(
                R.layout.fragment_intro_slide_welcome,
                R.layout.fragment_intro_slide_requirement,
                R.layout.fragment_intro_slide_usb,
                R.layout.fragment_intro_slide_bluetooth
        )

        // make notification bar transparent
        changeStatusBarColor()

        // view pager adapter
        myViewPagerAdapter = MyViewPagerAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    /**
     * initViewPager restores currentPage before initDots colors the dots, and initInputViews runs
     * last to set button visibility for that page.
     */
    override fun onResume() {
        super.onResume()
        initViewPager()
        initDots()
        initInputViews()
    }

    /**
     * View pager adapter
     */
    inner class MyViewPagerAdapter : PagerAdapter() {
        /**
         * Each page key is the inflated view itself, so an identity check matches a view to its
         * page.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun getCount(): Int {
            return layouts.size
        }

        /**
         * Inflates the slide for this position, attaches it to the pager and returns it as the
         * page key that destroyItem later removes.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layoutInflater: LayoutInflater = LayoutInflater.from(container.context)
            val view: View = layoutInflater.inflate(layouts[position], container, false)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val view: View = `object` as View
            container.removeView(view)
        }
    }

    companion object {
        const val TAG = "intro_fragment"

        fun newInstance(): IntroFragment {
            return IntroFragment()
        }
    }
}
