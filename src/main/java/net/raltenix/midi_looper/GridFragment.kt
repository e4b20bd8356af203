/*
 * Renders the percussion step grid for the pattern being edited: one horizontal row per drum note,
 * note blocks placed at tick times tickWidth pixels, beat-number labels, division lines, a
 * playhead container, a scroll bar and zoom buttons. The model is reached through the host
 * activity's midiProject. onResume wires the buttons and registers one-shot layout listeners that
 * wait for the views to be measured before calling refreshAll, because tickWidth is derived from
 * the scroll view's pixel width. refreshAll recomputes the tick range and tickWidth first, then
 * rebuilds ticks, rows, lines, scroll bar and scroll offset, all of which read those shared
 * fields. A tap on a row adds a note through addNote and a tap on a block deletes it; both redraw
 * only that note's row through refreshRowNotes, which falls back to a full refreshNotesLayout when
 * the row has no view.
 */
package net.raltenix.midi_looper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment

import kotlin.math.roundToInt

import net.raltenix.generalmidistrings.GeneralMidiStringsUtils
import net.raltenix.midi_looper.model.MainActivityViewModel
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_looper.utils.MyColorUtils
import net.raltenix.midi_looper.views.ScrollBarView
import net.raltenix.midi_project.MidiProjectPattern

class GridFragment : Fragment() {
    /**
     * Count of ticks in the displayed range, set by calculateTickToDisplay to the pattern length;
     * refreshNotesLayout divides by it to get mTickPercent.
     */
    private var displayTicksCount = 0
    private var mActivity: MainActivity? = null
    /**
     * Last displayed tick: calculateTickToDisplay sets it to lengthInTick - 1, so a 96-tick
     * pattern gives 95. refreshRowNotes scans note-ons only for ticks below this value.
     */
    private var mDisplayEndTick = 0
    /**
     * First displayed tick, 0 after calculateTickToDisplay. addNote adds it to tapped positions
     * and refreshRowNotes subtracts it from block positions, so the two stay consistent.
     */
    private var mDisplayStartTick = 0
    /**
     * Overlay whose click opens the pattern settings editor; the listener is set in onResume.
     */
    private var mFillDisableZoneView: View? = null
    private var mObserverType = 0
    /**
     * Width of one tick as a percent of the displayed range, scaled by zoom. It is 1.0 until
     * refreshNotesLayout sets 100 / displayTicksCount * zoom, about 1.04 for 96 ticks at zoom 1.
     */
    private var mTickPercent = 0f
    /**
     * Holds the division lines; refreshLinesLayout empties it before refreshDivisionLayout refills
     * it.
     */
    private var mTimeLinesLayout: RelativeLayout? = null
    /**
     * Holds the beat labels; refreshDenominatorLinesLayout empties and refills it.
     */
    private var mTimeSignatureLayout: RelativeLayout? = null
    /**
     * Running count of note-on events found by refreshRowNotes. refreshNotesLayout resets it to 0
     * before drawing rows and shows noNoteFoundButton only when it stays 0.
     */
    private var mTotalNotesCpt = 0
    private var rootView: View? = null
    /**
     * Color strings indexed by MIDI note value and parsed with Color.parseColor. A note at or
     * beyond the array length gets no label gradient and the default block color.
     */
    private var gmDrumNoteColors: Array<String> = arrayOf()
    /**
     * Bar filter for the line counts: -1 means the whole pattern, 0 or more counts one bar's lines
     * only. calculateTickToDisplay resets it to -1 when it is not below the pattern's bar count.
     */
    private var mSelectedBarIndex = -1
    /**
     * Pattern length copied by calculateTickWidth, starting at 1. The grid width is this times
     * tickWidth in refreshScrollableViewsPosition and refreshScrollBarView.
     */
    private var patternLengthInTick = 1
    /**
     * One slot per MIDI note value 0 to 127, so note values index it directly. A null slot means
     * no row view exists for that note, and refreshRowNotes then rebuilds the whole grid.
     */
    private var mRowsLayouts: Array<ViewGroup?> = arrayOfNulls(128)
    /**
     * Drum note values in the order rows are listed, loaded from resources in onCreate.
     */
    private var drumNotesValuesSorted: ArrayList<Int> = ArrayList()
    /**
     * Subset of drumNotesValuesSorted, in the same order, whose rows refreshNotesLayout attaches
     * on screen.
     */
    private var displayedDrumNotesValuesSorted: ArrayList<Int> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16dp in pixels, for example 32 px at density 2; blocks narrower than this are widened in
        // refreshRowNotes.
        notesMinWidth =
              TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f,
              resources.displayMetrics).toInt()
        gmDrumNoteColors = resources.getStringArray(R.array.gm_drum_note_color_array)
        // Width of the note label column, cut to whole pixels. calculateTickWidth subtracts it
        // from the scroll view width, and the beat labels are shifted right by it.
        noteLabelWidth =
              resources.getDimension(R.dimen.pattern_note_label_width).toInt().toFloat()
        // The host must be a MainActivity: the cast accepts only null or that type and throws for
        // any other activity.
        mActivity = activity as MainActivity?
        drumNotesValuesSorted = GeneralMidiStringsUtils.getDrumNotesValuesSorted(resources)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_grid, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Keeps the inflated menu after the superclass has added its items.
        mMenu = menu
        menu.findItem(R.id.action_fill_mode_spinner)
        refreshMenu()
    }

    override fun onCreateView(
          inflater: LayoutInflater, container: ViewGroup?,
          savedInstanceState: Bundle?,
                             ): View? {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true)
        mActivity = activity as MainActivity?
        calculateTickToDisplay()
        // No view exists yet, so this width is provisional; refreshAll computes it again once the
        // layout listeners in onResume see a measured size.
        calculateTickWidth()
        // Placeholder until refreshNotesLayout computes the real percentage.
        mTickPercent = 1.0f
        // A new view gets a new row table, so no slot points at a row from a destroyed layout.
        mRowsLayouts = arrayOfNulls(128)
        // Inflated without attaching; the fragment system adds the returned view to the container.
        rootView =
              inflater.inflate(R.layout.fragment_grid, container, false)
        mTimeLinesLayout =
              rootView?.findViewById(R.id.timeLinesLayout)
        mTimeSignatureLayout =
              rootView?.findViewById(R.id.patternDurationLayout)
        mFillDisableZoneView = rootView?.findViewById(R.id.fillDisableZoneView)
        val noNoteFoundButton = rootView?.findViewById<Button>(R.id.noNoteFoundButton)
        noNoteFoundButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {}
        })
        return rootView
    }

    /**
     * Each handled id opens an editor dialog or fragment through FragmentsUtils, passing the
     * current edit indexes from midiProject, or -1 when the project or the index is missing. The
     * return value is whatever the superclass gives, for handled ids as well.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var projectIndex = -1
        when (item.itemId) {
            R.id.fragmentPatternActionChords -> {
                projectIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
                FragmentsUtils.showSequenceChordsFragment(mActivity, projectIndex, 0)
            }

            R.id.fragmentPatternActionMixer -> FragmentsUtils.showMixerPercussionFragment(
                  mActivity
                                                                                         )

            R.id.fragmentPatternActionPatternSettings -> {
                FragmentsUtils.showPatternSettingsFragment(
                      mActivity,
                      PatternSettingsFragment.ACTION_UPDATE,
                      mActivity?.midiProject?.editPatternIndex
                                                          )
            }

            R.id.fragmentPatternActionProgram -> {
                projectIndex = mActivity?.midiProject?.editChannelNumber ?: -1
                FragmentsUtils.showChannelProgramFragment(
                      mActivity,
                      projectIndex
                                                         )
            }

            R.id.fragmentPatternActionSelectPercussions -> FragmentsUtils.showSelectGridDrumNotesFragment(
                  mActivity
                                                                                                          )

            R.id.fragmentPatternActionSequenceDivision -> {
                projectIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
                FragmentsUtils.showSequenceDivisionDialogFragment(
                      mActivity,
                      projectIndex
                                                                 )
            }

            R.id.fragmentPatternActionSequenceSettings -> {
                projectIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
                FragmentsUtils.showSequenceSettingsFragment(
                      mActivity,
                      SequenceSettingsFragment.ACTION_UPDATE,
                      projectIndex
                                                           )
            }

            // Here a missing track index falls back to 0, not -1 as in the other branches.
            R.id.fragmentPatternActionTrackSettings -> FragmentsUtils.showTrackSettingsFragment(
                  mActivity,
                  TrackSettingsFragment.ACTION_UPDATE,
                  mActivity?.midiProject?.editTrackIndex ?: 0
                                                                                               )

            R.id.action_clear -> {
                // Clearing is keyed by the track and sequence ids, not their indexes; both fall
                // back to 0.
                val trackId = mActivity?.midiProject?.editTrack?.id ?: 0
                val sequenceId = mActivity?.midiProject?.editSequence?.id ?: 0
                FragmentsUtils.showClearPatternDialogFragment(
                      mActivity,
                      trackId,
                      sequenceId
                                                             )
            }

            R.id.pattern_action_fill_drum_pattern -> FragmentsUtils.showFillDrumPatternFragment(
                  mActivity
                                                                                                )

            R.id.pattern_action_import_pattern -> {
                // The three indexes are passed as nullable values, with no -1 fallback.
                FragmentsUtils.showImportPatternDialogFragment(
                      mActivity,
                      mActivity?.midiProject?.editSequenceIndex,
                      mActivity?.midiProject?.editTrackIndex,
                      mActivity?.midiProject?.editPatternIndex,
                      0
                                                              )
            }

            else -> Unit
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Registers two one-shot global layout listeners, because every pixel width here depends on
     * views that are 0 wide before layout. The first waits for the outer layout to have a width
     * and a height and then calls refreshAll. The second waits for the rows area and rebuilds only
     * the lines, whose height is taken from that area.
     */
    override fun onResume() {
        super.onResume()
        val progressAndNotesAndToolsLayout =
              requireView().findViewById<RelativeLayout>(R.id.progressAndNotesAndToolsLayout)
        if (progressAndNotesAndToolsLayout != null) {
            val vto = progressAndNotesAndToolsLayout.viewTreeObserver
            vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The view is looked up again on each callback instead of being captured from
                    // the enclosing scope.
                    val progressAndNotesAndToolsLayout =
                          requireView().findViewById<RelativeLayout>(R.id.progressAndNotesAndToolsLayout)
                    if ((progressAndNotesAndToolsLayout?.width ?: 0) > 0 && (progressAndNotesAndToolsLayout?.height
                                    ?: 0) > 0
                    ) {
                        val progressAndNotesAndToolsLayout =
                              requireView().findViewById<RelativeLayout>(R.id.progressAndNotesAndToolsLayout)
                        if (progressAndNotesAndToolsLayout != null) {
                            val vto = progressAndNotesAndToolsLayout.viewTreeObserver
                            // The listener is removed before refreshing, so the layout passes
                            // caused by the refresh do not run it again.
                            vto?.removeOnGlobalLayoutListener(this)
                        }
                        refreshAll("onResume")
                    }
                }
            })
        }
        // refreshDivisionLayout sizes each line to this layout's height, so the lines are redrawn
        // once the layout has a real height.
        val notesRowsLayout =
              requireView().findViewById<LinearLayout>(R.id.notesRowsLayout)
        if (notesRowsLayout != null) {
            val vto = notesRowsLayout.viewTreeObserver
            vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val notesRowsLayout =
                          view?.findViewById<LinearLayout>(R.id.notesRowsLayout)
                    if ((notesRowsLayout?.width ?: 0) > 0 && (notesRowsLayout?.height
                                    ?: 0) > 0
                    ) {
                        val notesRowsLayout =
                              requireView().findViewById<LinearLayout>(R.id.notesRowsLayout)
                        if (notesRowsLayout != null) {
                            val vto = notesRowsLayout.viewTreeObserver
                            vto?.removeOnGlobalLayoutListener(this)
                        }
                        refreshLinesLayout()
                    }
                }
            })
        }
        mObserverType = 2

        mFillDisableZoneView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                FragmentsUtils.showPatternSettingsFragment(
                      mActivity,
                      PatternSettingsFragment.ACTION_UPDATE,
                      mActivity?.midiProject?.editPatternIndex
                                                          )
            }
        })
        //
        // ScrollBarView
        //
        val scrollBarView =
              requireView().findViewById<ScrollBarView>(R.id.scrollBarView)
        // Restores the horizontal position stored on the sequence, so it survives leaving and
        // returning to the fragment; 0 when no sequence is being edited.
        val scrollPosition = mActivity?.midiProject?.editSequence?.gridEditorPositionX ?: 0f
        scrollBarView.setCaptionPosition(scrollPosition)
        requireView().findViewById<ScrollBarView>(R.id.scrollBarView)
              .setOnChange(object : ScrollBarView.OnChangeListener {
                  // The position is written back to the sequence first, then the grid and playhead
                  // are shifted.
                  override fun OnChange(position: Float) {
                      mActivity?.midiProject?.editSequence?.gridEditorPositionX = position
                      refreshScrollableViewsPosition(position)
                  }
              })
        //
        // DivisionButton
        //
        val divisionButton = requireView().findViewById<ImageButton>(R.id.divisionButton)
        divisionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
                FragmentsUtils.showSequenceDivisionDialogFragment(
                      mActivity,
                      sequenceIndex
                                                                 )
            }
        })
        // Each tooltip reuses its button's content description.
        TooltipCompat.setTooltipText(divisionButton, divisionButton?.contentDescription)
        //
        // VelocityButton
        //
        val velocityButton =
              requireView().findViewById<ImageButton>(R.id.velocityButton)
        velocityButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The velocity editor gets -1 as its last argument here; the row labels pass their
                // note value in that place.
                val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
                val editChannelNumber = mActivity?.midiProject?.editChannelNumber ?: -1
                FragmentsUtils.showPatternVelocityFragment(
                      mActivity,
                      sequenceIndex,
                      editChannelNumber,
                      -1
                                                          )
            }
        })
        TooltipCompat.setTooltipText(velocityButton, velocityButton?.contentDescription)
        //
        //SelectPercussionsButton
        //
        val selectPercussionsImageButton =
              requireView().findViewById<ImageButton>(R.id.fragmentGridSelectPercussionsImageButton)
        selectPercussionsImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                FragmentsUtils.showSelectGridDrumNotesFragment(
                      mActivity
                                                              )
            }
        })
        TooltipCompat.setTooltipText(
              selectPercussionsImageButton,
              selectPercussionsImageButton?.contentDescription
                                    )
        //DrumPadsButton
        val drumPadsImageButton =
              requireView().findViewById<ImageButton>(R.id.fragmentGridDrumPadsImageButton)
        drumPadsImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                FragmentsUtils.showDrumPadsFragment(
                      mActivity
                                                   )
            }
        })
        TooltipCompat.setTooltipText(drumPadsImageButton, drumPadsImageButton?.contentDescription)
        //
        //ChordsImageButton
        //
        val chordsImageButton =
              requireView().findViewById<ImageButton>(R.id.fragmentGridChordsImageButton)
        chordsImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
                FragmentsUtils.showSequenceChordsFragment(
                      mActivity,
                      sequenceIndex,
                      0
                                                         )
            }
        })
        TooltipCompat.setTooltipText(chordsImageButton, chordsImageButton?.contentDescription)

        //ZoomImageButton
        val zoomMinusImageButton =
              requireView().findViewById<ImageButton>(R.id.zoomMinusImageButton)
        zoomMinusImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Above 1 the zoom drops by 0.25, at or below 1 it halves: 1.5 → 1.25 → 1.0 → 0.5
                // → 0.25. Halving keeps it above 0, so this button never brings tickWidth to 0.
                var zoom = mActivity?.midiProject?.editSequence?.gridEditorZoom ?: 1f
                zoom = if (zoom > 1f) zoom - 0.25f else zoom / 2
                mActivity?.midiProject?.editSequence?.gridEditorZoom = zoom
                refreshAll("zoomMinusImageButton")
            }
        })
        TooltipCompat.setTooltipText(
              zoomMinusImageButton,
              zoomMinusImageButton?.contentDescription
                                    )

        val zoomPlusImageButton =
              requireView().findViewById<ImageButton>(R.id.zoomPlusImageButton)
        zoomPlusImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // At or above 1 the zoom grows by 0.25, below 1 it doubles: 0.25 → 0.5 → 1.0 →
                // 1.25, retracing the minus button's steps.
                var zoom = mActivity?.midiProject?.editSequence?.gridEditorZoom ?: 1f
                zoom = if (zoom >= 1f) zoom + 0.25f else zoom * 2
                mActivity?.midiProject?.editSequence?.gridEditorZoom = zoom
                refreshAll("zoomPlusImageButton")
            }
        })
        TooltipCompat.setTooltipText(
              zoomPlusImageButton,
              zoomPlusImageButton?.contentDescription
                                    )
        // Uses the current tickWidth before the layout listeners fire; refreshAll repeats both
        // steps once widths are known.
        refreshTickLayout()
        refreshScrollableViewsPosition(scrollPosition)
        // Switches the shared view model to sequence-edit playback for the sequence being edited,
        // or -1 when there is none.
        mActivity?.viewModel?.setPlayingType(
              MainActivityViewModel.PLAYING_TYPE_SEQUENCE_EDIT,
              mActivity?.midiProject?.editSequenceIndex ?: -1
                                            )
        val sequenceTitle = mActivity?.midiProject?.editSequence?.label
        MainActivityToolbarUtils.refreshTitle(
              mActivity,
              null,
              sequenceTitle
                                             )
    }

    fun refreshAll(from: String) {
        // Stops when there is no view, for example after onDestroyView. The tick range and
        // tickWidth are computed first because every later step reads them, and the scroll offset
        // is applied last over the rebuilt content. The from string only tags the log line.
        view ?: return
        Log.d(
              "Volcano",
              "Volcano GridFragment::refreshAll mSelectedBarIndex: $mSelectedBarIndex, from: $from"
             )
        calculateTickToDisplay()
        calculateTickWidth()
        refreshTickLayout()
        refreshNotesLayout()
        refreshMenu()
        refreshLinesLayout()
        refreshScrollBarView()
        refreshScrollableViewsPosition()
    }

    /**
     * Re-applies the last position stored by the overload below.
     */
    private fun refreshScrollableViewsPosition() {
        refreshScrollableViewsPosition(scrollPosition)
    }

    /**
     * Last scroll position applied, kept so that refreshAll can restore it after a rebuild.
     */
    private var scrollPosition = 0f

    /**
     * Shifts the grid and the playhead by the same left padding so they stay aligned. When the
     * grid is wider than the visible area, the offset is the overflow times the position: a 1500
     * px grid in a 1000 px area at position 0.5 gives diff 500 and padding -250. When the grid
     * fits, diff is negative and the padding stays 0.
     */
    private fun refreshScrollableViewsPosition(scrollPosition: Float) {
        var translationX = 0f
        this.scrollPosition = scrollPosition
        val gridWidth = patternLengthInTick * tickWidth
        val horizontalScrollLayoutWidth =
              requireView().findViewById<RelativeLayout>(R.id.horizontalScrollLayout)?.width ?: 0
        val diff = gridWidth - horizontalScrollLayoutWidth
        if (diff >= 0) {
            translationX = -diff * scrollPosition
        }
        requireView().findViewById<RelativeLayout>(R.id.progressLayout)
              ?.setPadding(
                    translationX.toInt(),
                    0,
                    0,
                    0
                          )
        requireView().findViewById<RelativeLayout>(R.id.horizontalScrollLayout)
              ?.setPadding(translationX.toInt(), 0, 0, 0)
    }

    /**
     * Sets the playhead container to the full grid width, the pattern length times tickWidth: 96
     * ticks at 10 px gives 960 px. A missing pattern counts as 1 tick.
     */
    private fun refreshTickLayout() {
        val tickProgressBarContainer =
              requireView().findViewById<RelativeLayout>(R.id.tickProgressBarContainer)
        if (tickProgressBarContainer != null) {
            val params = tickProgressBarContainer.layoutParams
            if (params != null) {
                val patternTicksCount: Int =
                      mActivity?.midiProject?.editPattern?.lengthInTick ?: 1
                params.width = (patternTicksCount * tickWidth).roundToInt()
            }
        }
    }

    fun refreshLinesLayout() {
        // Rebuilds the division lines and beat labels. Only the line container is cleared here,
        // because refreshDenominatorLinesLayout clears its own container.
        view ?: return
        mTimeLinesLayout?.removeAllViews()
        refreshDenominatorLinesLayout()
        refreshDivisionLayout()
    }

    /**
     * Minimum block width in pixels, set from 16dp in onCreate.
     */
    private var notesMinWidth = 0

    /**
     * Rebuilds every row and label from scratch. A row is shown only for a note value that is both
     * in the sorted drum note list and used by the edit pattern or chosen for the edit sequence, in
     * the order of that list.
     */
    fun refreshNotesLayout() {
        // The rows are built in three steps: a row is inflated for each displayed note, detached
        // rows are inflated for any other played note value, and then the displayed rows are
        // attached with their labels and filled by refreshRowNotes. The method returns early when
        // there is no view or no activity.
        view ?: return
        val noteInitialsArray =
              resources.getStringArray(R.array.gm_drum_note_initials_array)
        if (mActivity == null) {
            return
        }
        val inflater =
              mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            // Every row, label and table slot is discarded, so each call redraws from scratch.
            requireView().findViewById<LinearLayout>(R.id.notesRowsLayout)?.removeAllViews()
            requireView().findViewById<LinearLayout>(R.id.rowsLabelsLayout)?.removeAllViews()
            mRowsLayouts = arrayOfNulls(128)
            val pattern = mActivity?.midiProject?.editPattern
            if (pattern != null) {
                val usedNotes = pattern.getUsedNotes(true, -1)
                val chosenNotes = mActivity?.midiProject?.editSequence?.gridEditorDrumNotes
                displayedDrumNotesValuesSorted = arrayListOf()
                for (note in drumNotesValuesSorted) {
                    // When getUsedNotes returns null no row is listed, not even for chosen notes.
                    if (usedNotes != null) {
                        if (usedNotes.contains(note) || chosenNotes?.contains(note) == true) {
                            displayedDrumNotesValuesSorted.add(note)
                        }
                    }
                }
                for (note in displayedDrumNotesValuesSorted) {
                    // The rows layout is passed only as the parent for layout params; rows are
                    // attached later, in display order.
                    val notesRowsLayout =
                          inflater.inflate(
                                R.layout.fragment_grid_row,
                                requireView().findViewById<LinearLayout>(R.id.notesRowsLayout),
                                false
                                          ) as ViewGroup
                    mRowsLayouts[note] = notesRowsLayout
                }
                // tickWidth must be current before refreshRowNotes places blocks.
                calculateTickWidth()
                val zoom = mActivity?.midiProject?.editSequence?.gridEditorZoom ?: 1f
                // With displayTicksCount at 0 this float division gives Infinity instead of
                // throwing.
                mTickPercent = 100f / displayTicksCount * zoom
                val ticksCount = pattern.tickCount
                if (ticksCount >= 0) {
                    // The range is inclusive, so tickCount + 1 ticks are read; null ticks are
                    // skipped.
                    for (tickIndex in 0..ticksCount) {
                        val tick = pattern.getTick(tickIndex)
                        if (tick != null) {
                            val notesOnCount = tick.notesOn.size
                            for (i in 0 until notesOnCount) {
                                val note = tick.notesOn[i]
                                val noteValue = note.value
                                if (noteValue >= 0) {
                                    // Values of 128 or more have no slot and are skipped. A played
                                    // note outside the displayed list gets a row here that stays
                                    // detached, because the loop below attaches only displayed
                                    // notes, so refreshRowNotes draws into it without rebuilding.
                                    if (noteValue < mRowsLayouts.size && mRowsLayouts[noteValue] == null) {
                                        val notesRowsLayout =
                                              inflater.inflate(
                                                    R.layout.fragment_grid_row,
                                                    requireView().findViewById<LinearLayout>(R.id.notesRowsLayout),
                                                    false
                                                              ) as ViewGroup
                                        mRowsLayouts[noteValue] = notesRowsLayout
                                    }
                                }
                            }
                        }
                    }
                }
                // Reset before the rows are drawn, since refreshRowNotes only adds to it.
                mTotalNotesCpt = 0
                for (note in displayedDrumNotesValuesSorted) {
                    if (mRowsLayouts[note] != null) {
                        requireView().findViewById<LinearLayout>(R.id.notesRowsLayout)
                              ?.addView(mRowsLayouts[note])
                        val rowNoteLabel =
                              inflater.inflate(
                                    R.layout.fragment_grid_row_label,
                                    requireView().findViewById<LinearLayout>(R.id.rowsLabelsLayout),
                                    false
                                              ) as TextView
                        // The label text is the note's initials, indexed by MIDI value.
                        rowNoteLabel.text = noteInitialsArray?.get(note)
                        var color = 0
                        if (gmDrumNoteColors != null) {
                            // Notes out of range keep color 0 and get no gradient. Colors in range
                            // are forced opaque, so a parsed color can never come out as 0.
                            if (note >= 0 && note < gmDrumNoteColors.size) {
                                color =
                                      ColorUtils.setAlphaComponent(
                                            Color.parseColor(gmDrumNoteColors[note]),
                                            255
                                                                  )
                            } else {
                                Log.d(
                                      "Volcano",
                                      "Volcano GridFragment::refreshRowNotes NO COLOR for noteValue: $note"
                                     )
                            }
                        }
                        if (color != 0) {
                            // The label gets a vertical gradient from the note color to a 25%
                            // lighter shade and back, with a 1dp half-transparent black border.
                            val lightColor = MyColorUtils.lighten(color, 0.25f)
                            // 1dp rounded to whole pixels: at density 2.625 the sum is 3.125,
                            // truncated to 3.
                            val width =
                                  (1 * mActivity!!.resources.displayMetrics.density + 0.5f).toInt()
                            val gradientDrawable = GradientDrawable(
                                  GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                                  color,
                                  lightColor,
                                  color
                                                                                     )
                                                                   )
                            gradientDrawable.cornerRadius = 2f
                            gradientDrawable.setStroke(
                                  width,
                                  MyColorUtils.setAlpha(Color.BLACK, 0.5f)
                                                      )
                            rowNoteLabel.background = gradientDrawable
                        }
                        requireView().findViewById<LinearLayout>(R.id.rowsLabelsLayout)
                              ?.addView(rowNoteLabel)
                        // A label tap opens the velocity editor for that note only.
                        rowNoteLabel.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                FragmentsUtils.showPatternVelocityFragment(
                                      mActivity,
                                      mActivity?.midiProject?.editSequenceIndex ?: -1,
                                      mActivity?.midiProject?.editChannelNumber ?: -1,
                                      note
                                                                          )
                            }
                        })
                        if (mRowsLayouts[note] != null) {
                            // The listener returns true for every event, so the row keeps
                            // receiving the gesture. At ACTION_UP the x position inside the row
                            // becomes a new note, and performClick keeps the usual click
                            // accessibility behavior.
                            mRowsLayouts[note]?.setOnTouchListener(object : View.OnTouchListener {
                                override fun onTouch(view: View, event: MotionEvent): Boolean {
                                    if (event.action == MotionEvent.ACTION_UP) {
                                        val x = event.x.toInt()
                                        addNote(note, x)
                                        view.performClick()
                                    }
                                    return true
                                }
                            })
                        }
                        // Draws this note's blocks and adds its note-ons to mTotalNotesCpt.
                        refreshRowNotes(note)
                    }
                }
                // The placeholder button is shown only when no drawn row found a note-on.
                requireView().findViewById<Button>(R.id.noNoteFoundButton)
                      ?.setVisibility(
                            if (mTotalNotesCpt != 0) {
                                View.GONE
                            } else {
                                View.VISIBLE
                            }
                                     )
            }
        }
    }

    /**
     * Turns a tap x position into a note on the edit track, snapped down to the start of its step.
     * With no sequence it logs and stops. With no track it logs and skips the redraw too.
     */
    private fun addNote(noteValue: Int, x: Int) {
        val sequence = mActivity?.midiProject?.editSequence
        if (sequence == null) {
            Log.d(
                  "Volcano",
                  "Volcano GridFragment::addNote noteValue: $noteValue, x: $x. Sequence IS NULL"
                 )
            return
        }
        val track = mActivity?.midiProject?.editTrack
        if (track == null) {
            Log.d(
                  "Volcano",
                  "Volcano GridFragment::addNote noteValue: $noteValue, x: $x. Track IS NULL"
                 )
        } else {
            val pattern = mActivity?.midiProject?.editPattern
            if (pattern != null) {
                // Pixels to ticks, truncated: x 250 at 10 px per tick gives tick 25 when the range
                // starts at 0.
                val noteTickOn = (x / tickWidth).toInt() + mDisplayStartTick
                // Ticks per step are the sequence length times the pattern denominator, divided by
                // the numerator, the bar count and the sequence division, then truncated. For 384
                // ticks, 4/4, 1 bar and division 16: 384 * 4 / 4 / 1 / 16 = 24. The result must be
                // at least 1, since the modulo below divides by it.
                val division =
                      ((sequence.lengthInTick * pattern.denominator).toFloat() / pattern.numerator / pattern.numberOfBars / sequence.division).toInt()
                // Snaps down to the step start: tick 50 with 24-tick steps gives 48, and the new
                // note spans 48 to 72.
                val stepIndex = noteTickOn - noteTickOn % division
                // 9 is the General MIDI percussion channel
                mActivity?.midiProject?.addNote(
                      stepIndex,
                      9,
                      noteValue,
                      track.defaultVelocity,
                      stepIndex + division
                                               )
            }
            // The row is redrawn even when there is no pattern.
            refreshRowNotes(noteValue)
        }
    }

    fun refreshRowNotes(noteValue: Int) {
        // Redraws one note's row in two passes. The first pass records, in tick order, each tick
        // in the displayed range that holds a note-on for this value, and counts each in
        // mTotalNotesCpt. The second pass walks the note-offs after the first note-on and pairs
        // each with the oldest unmatched note-on, drawing one block per pair. A note-off with no
        // note-on left to match draws nothing.
        view ?: return
        if (mActivity == null) {
            Log.d("Volcano", "Volcano GridFragment::refreshRowNotes mActivity IS NULL")
            return
        }
        if (mActivity?.midiProject == null) {
            Log.d("Volcano", "Volcano GridFragment::refreshRowNotes mActivity.midiProject IS NULL")
            return
        }
        val inflater =
              mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
            val sequence = mActivity?.midiProject?.getSequence(sequenceIndex)
            if (sequence == null) {
                return
            }
            val pattern = mActivity?.midiProject?.editPattern
            if (pattern == null) {
                Log.d("Volcano", "Volcano GridFragment::refreshRowNotes pattern IS NULL")
                return
            }
            // One list per note value, 128 in all, though only noteValue's list is filled here.
            val noteOnTickIndexesList = ArrayList<ArrayList<Int>>()
            for (noteCounter in 0..127) {
                noteOnTickIndexesList.add(ArrayList<Int>())
            }
            // Negative values return before any row is touched.
            if (noteValue < 0) {
                return
            }
            val notesRowLayout = mRowsLayouts[noteValue]
            // With no row for this note the whole grid is rebuilt. refreshNotesLayout calls back
            // here only for notes that then have a row, so this does not loop.
            if (notesRowLayout == null) {
                refreshNotesLayout()
                return
            }
            // Old blocks are removed so that repeated redraws do not stack.
            notesRowLayout.removeAllViews()
            var i = mDisplayStartTick
            val noteOnTickMax = mDisplayEndTick
            var minNoteInstanceTickIndex = -1
            while (i < noteOnTickMax) {
                val tick = pattern.getTick(i)
                if (tick != null) {
                    val notesOnCount = tick.notesOn.size
                    for (noteOnIndex in 0 until notesOnCount) {
                        val note = tick.notesOn[noteOnIndex]
                        if (note.value == noteValue) {
                            noteOnTickIndexesList[note.value].add(i)
                            if (minNoteInstanceTickIndex == -1) {
                                minNoteInstanceTickIndex = i
                            }
                            mTotalNotesCpt++
                        }
                    }
                }
                i++
            }
            val tickCount = pattern.tickCount
            i = mDisplayStartTick + 1
            while (i < tickCount) {
                // Ticks up to and including the first note-on are skipped, because no recorded
                // note has started there.
                if (i <= minNoteInstanceTickIndex) {
                    i++
                } else {
                    val tick = pattern.getTick(i)
                    if (tick != null) {
                        val notesOffCount = tick.notesOff.size
                        var noteOffIndex = 0
                        while (noteOffIndex < notesOffCount) {
                            val noteOff = tick.notesOff[noteOffIndex]
                            val noteOnValue = noteOff?.value ?: -1
                            if (noteOnValue == noteValue && noteOnValue >= 0 && noteOnValue < noteOnTickIndexesList.size && noteOnTickIndexesList[noteOnValue].size > 0) {
                                // The oldest unmatched note-on comes first: note-ons at 0 and 24
                                // with note-offs at 12 and 36 give blocks 0–12 and 24–36.
                                val noteOnTickIndex = noteOnTickIndexesList[noteOnValue][0]
                                val tickStartIndex = noteOnTickIndex - mDisplayStartTick
                                val rowNoteOnLayout =
                                      inflater.inflate(
                                            R.layout.fragment_grid_note_on,
                                            notesRowLayout,
                                            false
                                                      ) as RelativeLayout
                                // Default color for values that have no entry in gmDrumNoteColors.
                                var color = ContextCompat.getColor(
                                      requireContext(), R.color.textDefault
                                                                  )
                                if (gmDrumNoteColors != null) {
                                    if (noteValue >= 0 && noteValue < gmDrumNoteColors.size) {
                                        color =
                                              ColorUtils.setAlphaComponent(
                                                    Color.parseColor(gmDrumNoteColors[noteValue]),
                                                    255
                                                                          )
                                    } else {
                                        Log.d(
                                              "Volcano",
                                              "Volcano GridFragment::refreshRowNotes NO COLOR for noteValue: $noteValue"
                                             )
                                    }
                                }
                                val lightColor = MyColorUtils.lighten(color, 0.25f)
                                val width =
                                      (1 * mActivity!!.resources.displayMetrics.density + 0.5f).toInt()
                                val gradientDrawable = GradientDrawable(
                                      GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                                      color,
                                      lightColor,
                                      color
                                                                                         )
                                                                       )
                                gradientDrawable.cornerRadius = 2f
                                gradientDrawable.setStroke(
                                      width,
                                      MyColorUtils.setAlpha(Color.BLACK, 0.5f)
                                                          )
                                rowNoteOnLayout.background = gradientDrawable
                                // Block length in ticks, the note-off tick minus the note-on tick;
                                // it shadows the pattern tick count above.
                                val tickCount = i - noteOnTickIndex
                                val params =
                                      rowNoteOnLayout.layoutParams as RelativeLayout.LayoutParams
                                // Pixel offset from the range start: a note-on at tick 24 with 10
                                // px ticks sits 240 px from the left.
                                val leftMargin = (tickStartIndex * tickWidth).toInt()
                                params.setMargins(
                                      leftMargin,
                                      0,
                                      0,
                                      0
                                                 )
                                // A 12-tick block at 10 px per tick is 120 px wide.
                                params.width = (tickCount * tickWidth).toInt()
                                // Very short notes are widened to notesMinWidth (16dp) so they can
                                // still be seen and tapped. A 1-tick note at 10 px per tick
                                // becomes 16dp wide.
                                if (params.width < notesMinWidth) {
                                    params.width = notesMinWidth
                                }
                                rowNoteOnLayout.layoutParams = params
                                rowNoteOnLayout.minimumWidth = params.width
                                notesRowLayout.addView(rowNoteOnLayout)
                                // The matched note-on leaves the queue, so the next note-off pairs
                                // with the next note-on.
                                noteOnTickIndexesList[noteOnValue].removeAt(0)
                                rowNoteOnLayout.contentDescription = "Note"
                                // A tap deletes the note at the note-on tick captured when the
                                // block was drawn, then redraws this row.
                                rowNoteOnLayout.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        mActivity?.midiProject?.deleteNote(
                                              noteOnTickIndex,
                                              noteOnValue
                                                                          )
                                        refreshRowNotes(noteOnValue)
                                    }
                                })
                                // Looked up once for the long-press text; a missing event shows
                                // "---" as its velocity.
                                val noteOnEvent =
                                      pattern.getTick(noteOnTickIndex)?.getNoteOnEventByNoteValue(
                                            noteOnValue
                                                                                                 )
                                var description =
                                      "tick on: $noteOnTickIndex\n" +
                                      "value: ${noteOff?.value ?: -1}\n" +
                                      "velocity: ${noteOnEvent?.velocity ?: "---"}\n\n" +
                                      "tick off: $i\n\n"
                                description += "duration: $tickCount ticks" + '\n'
                                rowNoteOnLayout.setOnLongClickListener(object :
                                      View.OnLongClickListener {
                                    // A long press shows the block's on tick, value, velocity, off
                                    // tick and duration in a dialog.
                                    override fun onLongClick(view: View): Boolean {
                                        val dialogBuilder = AlertDialog.Builder(mActivity!!)
                                        dialogBuilder.setTitle("AppCompatDialog")
                                        dialogBuilder.setTitle("desc")
                                        dialogBuilder.setMessage(description)
                                        dialogBuilder.setNegativeButton("Ok", null)
                                        dialogBuilder.show()
                                        return true
                                    }
                                })
                            }
                            noteOffIndex++
                        }
                    } else {
                        Log.d(
                              "Volcano",
                              "Volcano GridFragment::refreshNotesLayout tick is null sequenceIndex=$sequenceIndex getEditChannelIndex=" + (mActivity?.midiProject?.editTrack?.channelNumber
                                    ?: -1) + " tickIndex=$i"
                             )
                    }
                    i++
                }
            }
        }
    }

    private fun calculateTickToDisplay() {
        // Covers the whole pattern: start 0, end lengthInTick - 1 and count lengthInTick, that is
        // 0, 95 and 96 for a 96-tick pattern. With no activity or pattern the previous values
        // stay.
        if (mActivity == null) return
        val pattern = mActivity?.midiProject?.editPattern
        if (pattern != null) {
            if (mSelectedBarIndex >= pattern.numberOfBars) {
                mSelectedBarIndex = -1
            }
            mDisplayStartTick = 0
            mDisplayEndTick = pattern.lengthInTick - 1
            displayTicksCount = mDisplayEndTick - mDisplayStartTick + 1
        }
    }

    private var noteLabelWidth = 0f
    private var tickWidth = 0f
    private fun calculateTickWidth() {
        // At zoom 1 one bar fills the visible width. A 1080 px scroll view with a 120 px label
        // column and 96 ticks per bar gives (1080 - 120) * 1 / 96 = 10 px per tick, so a two-bar
        // pattern is 1920 px wide and needs the scroll bar. With no pattern, tickWidth and
        // patternLengthInTick keep their old values.
        val pattern = mActivity?.midiProject?.editPattern
        if (pattern != null) {
            val sequence = mActivity?.midiProject?.editSequence
            val zoom = sequence?.gridEditorZoom ?: 1f
            patternLengthInTick = pattern.lengthInTick
            // The fragment view does not exist yet when called from onCreateView
            tickWidth =
                  ((view?.findViewById<ScrollView>(R.id.notesScrollView)?.width
                        ?: 0) - noteLabelWidth) * zoom / pattern.barTickCount
        }
    }

    /**
     * Menu kept from onCreateOptionsMenu.
     */
    private var mMenu: Menu? = null
    private fun refreshMenu() {
    }

    private fun refreshDenominatorLinesLayout() {
        // Draws one label per beat across the grid, using the sequence's time signature and bar
        // count and the pattern's length for the width. Each beat slot is the grid width divided
        // by the beat count, and every label is pushed right by the label column and a fixed
        // margin. The first beat of each bar is selected and shows the bar number; the other beats
        // have no text.
        if (mActivity == null) {
            return
        }
        val inflater =
              mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
            val channelIndex = mActivity?.midiProject?.editTrack?.channelNumber ?: -1
            val sequence = mActivity?.midiProject?.getSequence(sequenceIndex)
            // Cleared before the null checks, so a missing sequence or pattern leaves no labels.
            mTimeSignatureLayout?.removeAllViews()
            if (sequence == null) {
                Log.d(
                      "Volcano",
                      "Volcano GridFragment::refreshDenominatorLinesLayout sequence is null sequenceIndex=$sequenceIndex channel=$channelIndex"
                     )
                return
            }
            val pattern: MidiProjectPattern =
                  mActivity?.midiProject?.editPattern ?: let {
                      Log.d(
                            "Volcano",
                            "Volcano GridFragment::refreshDenominatorLinesLayout pattern is null sequenceIndex=$sequenceIndex channel=$channelIndex"
                           )
                      return
                  }
            // For a nonzero denominator this equals the numerator, one slot per beat of a bar.
            val linesNumber =
                  sequence.numerator * sequence.denominator / sequence.denominator
            var loopNumber = if (mSelectedBarIndex >= 0) {
                linesNumber
            } else {
                linesNumber * sequence.numberOfBars
            }
            val beatsPerBars = sequence.numerator
            // 4/4 over 2 bars on a 1920 px grid gives 8 slots of 240 px.
            val denominatorWidth =
                  tickWidth * pattern.lengthInTick / loopNumber
            val leftMargin =
                  mActivity?.resources?.getDimension(R.dimen.pattern_denominator_margin_start) ?: 0f
            for (i in 0 until loopNumber) {
                val patternTimeSignatureText =
                      inflater.inflate(
                            R.layout.fragment_grid_denominator,
                            mTimeSignatureLayout,
                            false
                                      ) as TextView
                val params =
                      patternTimeSignatureText.layoutParams as RelativeLayout.LayoutParams?
                if (params != null) {
                    // For example, beat 5 starts at 5 * 240 px plus the label column width plus
                    // the margin.
                    params.setMargins(
                          (i * denominatorWidth + noteLabelWidth + leftMargin).toInt(),
                          0,
                          0,
                          0
                                     )
                }
                if (params != null) {
                    patternTimeSignatureText.layoutParams = params
                }
                // Beats 0 and 4 of a two-bar 4/4 grid read "1" and "2".
                if (i % beatsPerBars == 0) {
                    patternTimeSignatureText.isSelected = true
                    patternTimeSignatureText.text = (i / beatsPerBars + 1).toString()
                } else {
                    patternTimeSignatureText.text = null
                }
                mTimeSignatureLayout?.addView(patternTimeSignatureText)
            }
        }
    }

    private fun refreshDivisionLayout() {
        // Draws one vertical line per division step: a bar line at each bar start, a beat line on
        // each beat and a thin line otherwise. With division 16 in 4/4 there are 16 steps per bar
        // and 4 per beat, so two bars give lines at steps 1 to 31, with a bar line at 16 and beat
        // lines at 4, 8, 12, 20, 24 and 28. Starting at 1 leaves no line on the left edge.
        if (activity == null) {
            return
        }
        val inflater =
              mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            val sequenceIndex = mActivity?.midiProject?.editSequenceIndex ?: -1
            val channelIndex = mActivity?.midiProject?.editTrack?.channelNumber ?: -1
            val sequence = mActivity?.midiProject?.getSequence(sequenceIndex)
            val channel = mActivity?.midiProject?.getChannel(channelIndex)
            // Also stops when the edit track's channel is not found, not only for a missing
            // sequence.
            if (sequence == null || channel == null) {
                Log.d(
                      "Volcano",
                      "Volcano GridFragment::refreshQuantizeLayout sequence is null sequenceIndex=$sequenceIndex channel=$channel"
                     )
                return
            }
            val pattern = mActivity?.midiProject?.editPattern
            if (pattern == null) {
                Log.d(
                      "Volcano",
                      "Volcano GridFragment::refreshNotesLayout pattern is null sequenceIndex=$sequenceIndex channel=$channel"
                     )
                return
            }
            // Integer math truncates: division 16 in 6/8 gives 12 steps per bar and 2 per beat.
            val tickDivisionPerBars =
                  sequence.division *
                        sequence.numerator /
                        sequence.denominator
            val tickDivisionPerSnare =
                  sequence.division /
                        sequence.denominator
            // Clamped to 1 so that the modulo tests below never divide by zero.
            val tickDivisionPerBarsMax =
                  if (tickDivisionPerBars <= 0) 1 else tickDivisionPerBars
            val tickDivisionPerSnareMax =
                  if (tickDivisionPerSnare <= 0) 1 else tickDivisionPerSnare
            val loopNumber = if (mSelectedBarIndex >= 0) {
                tickDivisionPerBarsMax
            } else {
                tickDivisionPerBarsMax * sequence.numberOfBars
            }
            // Shadows the field and holds the pixel spacing between lines, the grid width over the
            // step count: 1920 px over 32 steps is 60 px.
            val tickWidth = tickWidth * pattern.lengthInTick / loopNumber
            for (i in 1 until loopNumber) {
                var item: View? = null
                val mod: Int = i % tickDivisionPerBarsMax
                item = if (mod == 0) {
                    inflater.inflate(
                          R.layout.fragment_grid_division_line_bar,
                          mTimeLinesLayout,
                          false
                                    )
                } else if (i % tickDivisionPerSnareMax == 0) {
                    inflater.inflate(
                          R.layout.fragment_grid_division_line_beat,
                          mTimeLinesLayout,
                          false
                                    )
                } else {
                    inflater.inflate(
                          R.layout.fragment_grid_division_line,
                          mTimeLinesLayout,
                          false
                                    )
                }
                val params =
                      item?.layoutParams as RelativeLayout.LayoutParams?
                if (params != null) {
                    // Each line is centered on its step by moving it left by half its layout
                    // width.
                    params.setMargins(
                          (i * tickWidth - params.width / 2).toInt(),
                          0,
                          0,
                          0
                                     )
                    // Lines span the rows area's current height. That height is 0 before layout,
                    // so onResume redraws the lines once the area is measured.
                    val height = requireView().findViewById<LinearLayout>(R.id.notesRowsLayout)?.height
                          ?: 0
                    params.height = height
                    item?.layoutParams = params
                }
                mTimeLinesLayout?.addView(item)
            }
        }
    }

    private fun refreshScrollBarView() {
        // Gives the scroll bar the visible and total widths, and shows it only when the grid is
        // wider than the scroll view, such as a 1920 px grid in a 1080 px view.
        val patternWidth = (tickWidth * patternLengthInTick).toInt()
        requireView().findViewById<ScrollBarView>(R.id.scrollBarView)?.setViewsWidth(
              requireView().findViewById<ScrollView>(R.id.notesScrollView)!!.width,
              patternWidth
                                                                                   )
        requireView().findViewById<ScrollBarView>(R.id.scrollBarView)?.visibility =
              if (patternWidth > requireView().findViewById<ScrollView>(R.id.notesScrollView)!!.width
              ) {
                  View.VISIBLE
              } else {
                  View.GONE
              }
    }

    fun refreshTickLayoutPosition(sequenceTickIndex: Int) {
        // Grows the playhead container from the left to the given tick: tick 48 at 10 px per tick
        // gives 480 px. Returns when there is no view.
        view ?: return
        val params =
              requireView().findViewById<RelativeLayout>(R.id.tickProgressBarContainer)?.layoutParams as RelativeLayout.LayoutParams?
        if (params != null) {
            params.width = (sequenceTickIndex * tickWidth).roundToInt()
        }
        // The params are set back on the view so the new width takes effect.
        requireView().findViewById<RelativeLayout>(R.id.tickProgressBarContainer)?.layoutParams =
              params
    }

    companion object {
        /**
         * Tag string for this fragment.
         */
        const val TAG = "grid_fragment"
        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): GridFragment {
            val fragment = GridFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
