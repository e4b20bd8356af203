/*
 * Edits the project tempo in three ways: plus and minus buttons that step by one, tap tempo, and a
 * seek bar. Every control writes to the bpm of mainActivity.midiProject; this screen does not
 * change its own views directly. The views are redrawn through the public refreshBpmViews(Float).
 * Listeners are bound and the views filled in onResume, because requireView needs the created
 * view. A counter stops refreshes caused by the user's own drag from moving the seek bar thumb
 * back.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatSeekBar

import net.raltenix.androitempotap.TempoTap
import net.raltenix.androitempotap.TempoTapInterface
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils

class ProjectBpmFragment : androidx.fragment.app.Fragment() {
    
    companion object {

        var TAG = "bpm_fragment"

        // DELAY
        var BPM_BUTTON_DELAY = 50L

        fun newInstance(): ProjectBpmFragment = ProjectBpmFragment()
    }

    // ROOT VIEW
    private var rootView: View? = null

    // TAP TEMPO
    private var tempoTap: TempoTap? = null
    /**
     * Number of user seek bar changes not yet matched by a refresh; see refreshBpmSeekBar.
     */
    var seekBarUserActionCount = 0

    private var mainActivity: MainActivity? = null

    // PLUS/MINUS BUTTONS
    private val repeatUpdateHandler = Handler()
    private var mAutoIncrement = false
    private var mAutoDecrement = false
    
    /**
     * Each run applies one step, then posts a fresh instance after BPM_BUTTON_DELAY while its flag
     * is still set. Clearing the flag on release ends the chain at the next run.
     */
    private inner class RptUpdater : Runnable {

        override fun run() {
            if (mAutoIncrement) {
                incrementBpm()
                repeatUpdateHandler.postDelayed(RptUpdater(), BPM_BUTTON_DELAY)
            } else if (mAutoDecrement) {
                decrementBpm()
                repeatUpdateHandler.postDelayed(RptUpdater(), BPM_BUTTON_DELAY)
            }
        }
        
    }

    private fun initDecreaseIncreaseLayout() {
        requireView().findViewById<AppCompatImageButton>(R.id.minusButton)?.setOnClickListener {decrementBpm()}
        // Returning false leaves the long click unconsumed. The view may therefore still perform
        // its click on release, adding one extra step.
        requireView().findViewById<AppCompatImageButton>(R.id.minusButton)?.setOnLongClickListener {
            mAutoDecrement = true
            repeatUpdateHandler.post(RptUpdater())
            false
        }
        // Only clears the repeat flag and returns false, so the button's own click and long-click
        // handling still receives every event.
        requireView().findViewById<AppCompatImageButton>(R.id.minusButton)?.setOnTouchListener(View.OnTouchListener { v, event ->
            if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) && mAutoDecrement) {
                mAutoDecrement = false
            }
            false
        })

        requireView().findViewById<AppCompatImageButton>(R.id.plusButton)?.setOnClickListener {incrementBpm()}
        requireView().findViewById<AppCompatImageButton>(R.id.plusButton)?.setOnLongClickListener {
            mAutoIncrement = true
            repeatUpdateHandler.post(RptUpdater())
            false
        }
        requireView().findViewById<AppCompatImageButton>(R.id.plusButton)?.setOnTouchListener(View.OnTouchListener { v: View, event: MotionEvent ->
            if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) && mAutoIncrement) {
                mAutoIncrement = false
            }
            false
        })
    }

    /**
     * Runs on every resume, so listeners are re-bound each time the screen returns.
     */
    private fun initViews() {

        // init buttons
        initDecreaseIncreaseLayout()

        // TAP TEMPO
        requireView().findViewById<Button>(R.id.tapButton).setOnClickListener {
            tempoTap?.tap()
        }

        // project bpm
        requireView().findViewById<AppCompatSeekBar>(R.id.projectBpmSeekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Programmatic progress changes are ignored here. That prevents a loop when
                // refreshBpmSeekBar sets the progress.
                if(fromUser) {
                    seekBarUserActionCount++
                    mainActivity?.midiProject?.bpm = progress.toFloat()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })

        // refresh UI
        refreshBpmViews(mainActivity?.midiProject?.bpm)

    }

    /**
     * Each refresh cancels one pending user change. Progress is written only when none remain. For
     * example, two quick drags make the count 2: the first refresh lowers it to 1 and skips, and
     * the second lowers it to 0 and sets the thumb. A null bpm puts the thumb at 0.
     */
    private fun refreshBpmSeekBar(bpm: Int?) {
        if (seekBarUserActionCount > 0) {
            seekBarUserActionCount--
        } else {
            seekBarUserActionCount = 0
        }
        if(seekBarUserActionCount == 0)
            requireView().findViewById<AppCompatSeekBar>(R.id.projectBpmSeekBar).progress = (bpm ?: 0)
    }

    private fun refreshBpmTextView(bpm: Int?) {
        refreshBpmTextView(bpm?.toString())
    }

    private fun refreshBpmTextView(text: String?) {
        requireView().findViewById<TextView>(R.id.bpmTextView)?.text = text
    }

    private fun refreshBpmViews(bpm: Int?) {
        // bpm text view
        refreshBpmTextView(bpm)
        // bpm seek bar
        refreshBpmSeekBar(bpm)
        // tap tempo contentDescription
        refreshTapButton(bpm)
    }
    fun refreshBpmViews(bpm: Float?) {
        // Returns early when the view is not created, because the helpers below call requireView.
        view ?: return
        // toInt truncates, so 120.7 is shown as 120.
        refreshBpmViews(bpm?.toInt())
    }

    private fun refreshTapButton(bpm: Int?) {
        requireView().findViewById<Button>(R.id.tapButton).contentDescription = getString(R.string.bpm_with_value, bpm)
    }

    /**
     * No bounds are applied here; the new value is written straight to the project.
     */
    fun decrementBpm() {
        mainActivity?.midiProject?.let {
            it.bpm = it.bpm - 1
        }
    }

    fun incrementBpm() {
        mainActivity?.midiProject?.let {
            it.bpm = it.bpm  + 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity = activity as MainActivity?

        // tap tempo
        tempoTap = TempoTap()
        tempoTap?.setOnBpmListener(object : TempoTapInterface.TempoTapInterfaceBpmListener {
            override fun onBpm(bpm: Float) {
                // Tap results below 10 BPM are discarded.
                if (bpm >= 10) mainActivity?.midiProject?.bpm = bpm
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // init menu
        setHasOptionsMenu(true)

        // init view
        rootView = inflater.inflate(R.layout.fragment_project_bpm, container, false)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.setTitleWithProjectName(mainActivity, getString(R.string.bpm))
        initViews()
    }

}
