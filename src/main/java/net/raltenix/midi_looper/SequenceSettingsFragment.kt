/*
 * Shows a form for a sequence's name, time signature, bar count, division and outro flag, and
 * creates, edits in place, or duplicates a sequence depending on the action argument. onCreate
 * reads the action and index from the arguments and loads the denominator list. onViewCreated
 * calls initInputs, which fetches the sequence once and fills each widget from it, or from
 * create-mode defaults. In update mode every widget listener writes its change to the project at
 * once. In create and duplicate modes the values are read only when the add or duplicate control
 * is pressed, after which the fragment pops itself off the back stack.
 */
package net.raltenix.midi_looper

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import androidx.fragment.app.Fragment
import net.raltenix.midi_looper.utils.MainActivityToolbarUtils
import net.raltenix.midi_project.MidiProjectSequence

class SequenceSettingsFragment : Fragment() {

	/**
	 * Inflated layout kept from onCreateView; some init methods find widgets through it and others
	 * through requireView, which returns the same view once onCreateView has run.
	 */
	private var rootView: View? = null
	private var mainActivity: MainActivity? = null
	/**
	 * Kept from onCreateOptionsMenu so refreshMenu can toggle item visibility; it stays null until
	 * the menu is created, and refreshMenu does nothing before then.
	 */
	private var menu: Menu? = null
	/**
	 * Denominator values from denominators_array, loaded in onCreate; a spinner position indexes
	 * straight into this list, so the spinner adapter and this list share one order.
	 */
	private var timeSignatureDenominatorArrayList: ArrayList<Int> = ArrayList()
	/**
	 * Division values from divisions_array, loaded in initDivisionViews; it is empty until then,
	 * so elementAt on it before the view is set up would throw.
	 */
	private var divisionIntegerArray: IntArray = IntArray(0)
	/**
	 * Fetched once in initInputs and read by the init methods to prefill widgets; prefilling only
	 * happens when it is non-null.
	 */
	private var sequence: MidiProjectSequence? = null

	/**
	 * Screen mode, overwritten in onCreate from the arguments and forced to ACTION_CREATE when the
	 * index is negative.
	 */
	private var action = ACTION_CREATE
	/**
	 * 0-based index of the sequence being edited or copied; it stays -1 only when the fragment has
	 * no arguments bundle.
	 */
	private var sequenceIndex: Int = -1

	companion object {
		const val TAG = "sequence_settings_fragment"

		const val ARG_SEQUENCE_INDEX = "sequenceIndex"
		const val ACTION_CREATE = 0
		const val ACTION_UPDATE = 1
		const val ACTION_DUPLICATE = 2

		const val ARG_ACTION = "action"

		/**
		 * action should be ACTION_CREATE, ACTION_UPDATE or ACTION_DUPLICATE. sequenceIndex is
		 * 0-based. onCreate forces create mode when the index is negative.
		 */
		fun newInstance(action: Int, sequenceIndex: Int): SequenceSettingsFragment {
			val fragment = SequenceSettingsFragment()
			val args = Bundle()
			args.putInt(ARG_ACTION, action)
			args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
			fragment.arguments = args
			return fragment
		}
	}

	/**
	 * Builds a new sequence from the current picks. Numerator and bar count are the spinner
	 * position plus one (position 3 gives 4), while denominator and division are looked up by
	 * position in the resource-backed lists. Called from the add menu item or from its action-view
	 * button.
	 */
	private fun addSequence() {
		val numerator = (requireView().findViewById<Spinner>(R.id.timeSignatureNumeratorSpinner)
			?.selectedItemPosition ?: 0)
			.plus(1)
		val denominator = timeSignatureDenominatorArrayList.elementAt(
			requireView()
				.findViewById<Spinner>(R.id.timeSignatureDenominatorSpinner)
				?.selectedItemPosition ?: 0
		)
		val numberOfBarPosition = requireView().findViewById<Spinner>(R.id.numberOfBarSpinner)
			?.selectedItemPosition ?: 0
		val division = divisionIntegerArray.elementAt(
			requireView()
				.findViewById<Spinner>(R.id.divisionSpinner)
				?.selectedItemPosition ?: 0
		)

		val editText = rootView
			?.findViewById<EditText>(R.id.sequenceNameEditText)
		mainActivity?.midiProject?.addSequence(
			editText?.text.toString(),
			mainActivity?.midiProject?.resolution ?: 96,
			mainActivity?.midiProject?.bpm ?: 120f,
			numerator,
			denominator,
			numberOfBarPosition + 1,
			division,
			1
		)

		// Leaves the screen once the sequence has been added.
		mainActivity?.supportFragmentManager?.popBackStack()
	}

	/**
	 * Copies the sequence at sequenceIndex to the end of the project. dstIndex is the count before
	 * the copy, so with 3 sequences the copy lands at index 3, and the setters below then target
	 * that new index.
	 */
	private fun duplicateSequence() {
		val dstIndex = mainActivity?.midiProject?.sequenceCount ?: 0
		mainActivity?.midiProject?.duplicateSequence(
			sequenceIndex,
			dstIndex,
			requireView()
				.findViewById<EditText>(R.id.sequenceNameEditText)
				?.text.toString(),
			null,
			2
		)
		// The copy gets the time signature, bars and division picked on this screen.
		mainActivity?.midiProject?.apply {
			setSequenceNumerator(dstIndex, requireView().findViewById<Spinner>(R.id.timeSignatureNumeratorSpinner).selectedItemPosition + 1)
			setSequenceDenominator(dstIndex, timeSignatureDenominatorArrayList.elementAt(requireView().findViewById<Spinner>(R.id.timeSignatureDenominatorSpinner).selectedItemPosition))
			setSequenceNumberOfBars(dstIndex, requireView().findViewById<Spinner>(R.id.numberOfBarSpinner).selectedItemPosition + 1)
			setSequenceDivision(dstIndex, divisionIntegerArray.elementAt(requireView().findViewById<Spinner>(R.id.divisionSpinner).selectedItemPosition))
		}
		mainActivity?.supportFragmentManager?.popBackStack()
	}

	/**
	 * Linear search for the first position holding value; returns -1 when the value is absent or
	 * the array is empty.
	 */
	private fun getIndexOf(arr: IntArray, value: Int): Int {
		var p = -1
		val len = arr.size
		for (i in 0 until len) {
			if (arr.elementAt(i) == value) {
				p = i
				break
			}
		}
		return p
	}

	/**
	 * Sets up the in-layout add button, which is hidden unless in create mode. Its click reads the
	 * name and the four spinners exactly as addSequence does, adds the sequence and pops the back
	 * stack, so a change to one path has to be mirrored in the other.
	 */
	private fun initAddButton() {
		val addButton = rootView?.findViewById<Button>(R.id.addButton)
		if (action != ACTION_CREATE) addButton?.visibility = Button.GONE

		addButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				val numerator = (requireView().findViewById<Spinner>(R.id.timeSignatureNumeratorSpinner)
					?.selectedItemPosition ?: 0) + 1
				val denominator = timeSignatureDenominatorArrayList.elementAt(
					requireView()
						.findViewById<Spinner>(R.id.timeSignatureDenominatorSpinner)
						?.selectedItemPosition ?: 0
				)
				val numberOfBarPosition = requireView().findViewById<Spinner>(R.id.numberOfBarSpinner)
					?.selectedItemPosition ?: 0
				val division = divisionIntegerArray.elementAt(
					requireView()
						.findViewById<Spinner>(R.id.divisionSpinner)
						?.selectedItemPosition ?: 0
				)

				val editText = rootView
					?.findViewById<EditText>(R.id.sequenceNameEditText)
				mainActivity?.midiProject?.addSequence(
					editText?.text.toString(),
					mainActivity?.midiProject?.resolution ?: 96,
					mainActivity?.midiProject?.bpm ?: 120f,
					numerator,
					denominator,
					numberOfBarPosition + 1,
					division,
					1
				)

				mainActivity?.supportFragmentManager?.popBackStack()
			}
		})
	}

	/**
	 * Fills the denominator spinner from timeSignatureDenominatorArrayList. Outside create mode
	 * the stored denominator is selected by finding its value's position in that list, since the
	 * sequence keeps the value, not a spinner position.
	 */
	private fun initDenominatorSpinner() {
		val timeSignatureDenominatorSpinner = rootView?.findViewById<Spinner>(R.id.timeSignatureDenominatorSpinner)

		val adapter: ArrayAdapter<Int> = ArrayAdapter(
			requireContext(),
			android.R.layout.simple_spinner_item,
			timeSignatureDenominatorArrayList
		)
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		timeSignatureDenominatorSpinner?.adapter = adapter
		if (action != ACTION_CREATE) {
			if (sequence != null) {
				timeSignatureDenominatorSpinner?.setSelection(
					timeSignatureDenominatorArrayList.indexOf(sequence?.denominator ?: 4)
				)
			}
			// In update mode each new pick is written straight to the sequence at sequenceIndex;
			// a duplicate gets its picks in duplicateSequence.
			if (action == ACTION_UPDATE) timeSignatureDenominatorSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
				override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
					val denominator = timeSignatureDenominatorArrayList.elementAt(position)
					mainActivity?.midiProject?.setSequenceDenominator(sequenceIndex, denominator)
				}

				override fun onNothingSelected(adapterView: AdapterView<*>) {}
			}
		} else {
			// Create mode preselects the fourth entry of denominators_array.
			timeSignatureDenominatorSpinner?.setSelection(
				3
			)
		}
	}

	/**
	 * Loads the division values, then follows the same pattern as the denominator spinner: select
	 * by stored value outside create mode, and write through to the project only in update mode.
	 */
	private fun initDivisionViews() {
		val divisions = resources.getIntArray(R.array.divisions_array)
		divisionIntegerArray = divisions.toCollection(ArrayList()).toIntArray()

		val adapter: ArrayAdapter<Int> = ArrayAdapter(
			requireContext(),
			android.R.layout.simple_spinner_item,
			divisionIntegerArray.toCollection(ArrayList())
		)
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		val divisionSpinner = requireView().findViewById<Spinner>(R.id.divisionSpinner)
		divisionSpinner?.adapter = adapter

		if (action != ACTION_CREATE) {
			if (sequence != null) {
				// Searched by value because the sequence stores the division number; when the
				// value is not in the list this yields -1.
				val index = getIndexOf(divisionIntegerArray, sequence?.division ?: 16)
				requireView()
					.findViewById<Spinner>(R.id.divisionSpinner)
					?.setSelection(index)
			}

			if (action == ACTION_UPDATE) requireView()
				.findViewById<Spinner>(R.id.divisionSpinner)
				?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
				override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
					val division = divisionIntegerArray.elementAt(position)
					mainActivity
						?.midiProject
						?.setSequenceDivision(sequenceIndex, division)
				}

				override fun onNothingSelected(adapterView: AdapterView<*>) {}
			}
		} else {
			// Create mode preselects the third entry of divisions_array.
			requireView()
				.findViewById<Spinner>(R.id.divisionSpinner)
				?.setSelection(2)
		}
	}

	/**
	 * Prefills the outro switch in update and duplicate modes from a sequence it fetches itself,
	 * rather than from the sequence field. Only update mode adds a listener, which sets the flag
	 * on the project's sequence each time the switch flips.
	 */
	private fun initIsOutroSwitch() {
		if (action != ACTION_CREATE) {
			val sequence = mainActivity?.midiProject?.getSequence(sequenceIndex)

			requireView()
				.findViewById<Switch>(R.id.isOutroSwitch)
				?.isChecked = sequence?.isOutro ?: false
		}

		if (action == ACTION_UPDATE) {
			requireView()
				.findViewById<Switch>(R.id.isOutroSwitch)
				?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
					override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
						mainActivity
							?.midiProject
							?.getSequence(sequenceIndex)
							?.setIsOutro(isChecked)
					}
				})
		}
	}

	/**
	 * Builds labels 1 through sequence_max_number_of_bar, so position p means p + 1 bars. A stored
	 * 4 bars selects position 3, and create mode preselects position 1, which is 2 bars.
	 */
	private fun initNumberOfBarSpinner() {
		val numberOfBarsArrayList: ArrayList<String> = ArrayList()
		val maxNumberOfBars = resources.getInteger(R.integer.sequence_max_number_of_bar)
		for (i in 0 until maxNumberOfBars) {
			numberOfBarsArrayList.add((i + 1).toString())
		}
		val adapter: ArrayAdapter<String> = ArrayAdapter(
			requireContext(),
			android.R.layout.simple_spinner_item,
			numberOfBarsArrayList
		)
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		val numberOfBarsSpinner = requireView().findViewById<Spinner>(R.id.numberOfBarSpinner)
		numberOfBarsSpinner?.adapter = adapter
		if (action != ACTION_CREATE) {
			if (sequence != null) {
				val numberOfBars = sequence?.numberOfBars ?: 2
				numberOfBarsSpinner?.setSelection(numberOfBars - 1)
			}
		} else {
			numberOfBarsSpinner?.setSelection(
				1
			)
		}

		// This listener block sits outside the non-create branch, but the ACTION_UPDATE test gives
		// the same result as in the other spinners.
		if (action == ACTION_UPDATE) {
			numberOfBarsSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
				override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
					mainActivity?.midiProject?.setSequenceNumberOfBars(sequenceIndex, position + 1)
				}

				override fun onNothingSelected(adapterView: AdapterView<*>) {}
			}
		}
	}

	/**
	 * Labels come from numerators_array, but the value used is always position + 1. The shown
	 * label matches the value only if that array lists 1, 2, 3 and so on in order. Create mode
	 * selects position 3, which is numerator 4.
	 */
	private fun initNumeratorSpinner() {
		val timeSignatureNumeratorSpinner = rootView?.findViewById<Spinner>(R.id.timeSignatureNumeratorSpinner)
		val numerators = resources.getStringArray(R.array.numerators_array)
		val adapterNumerator: ArrayAdapter<String> = ArrayAdapter(
			requireContext(),
			android.R.layout.simple_spinner_item,
			numerators
		)
		adapterNumerator.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		timeSignatureNumeratorSpinner?.adapter = adapterNumerator
		if (action != ACTION_CREATE) {
			if (sequence != null) {
				timeSignatureNumeratorSpinner?.setSelection((sequence?.numerator ?: 4) - 1)
			}
			if (action == ACTION_UPDATE) timeSignatureNumeratorSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
				override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
					mainActivity?.midiProject?.setSequenceNumerator(sequenceIndex, position + 1)
				}

				override fun onNothingSelected(adapterView: AdapterView<*>) {}
			}
		} else {
			timeSignatureNumeratorSpinner?.setSelection(
				3
			)
		}
	}

	/**
	 * Update and duplicate modes show the source label. setText runs before the watcher is added,
	 * so the prefill triggers no write. In update mode each edit is assigned to sequence.label on
	 * the object directly, not through a project setter as the spinners do.
	 */
	private fun initSequenceNameEditText() {
		if (action == ACTION_UPDATE || action == ACTION_DUPLICATE) {
			rootView
				?.findViewById<EditText>(R.id.sequenceNameEditText)
				?.setText(sequence?.label)
		}

		if (action == ACTION_UPDATE) {
			requireView()
				.findViewById<EditText>(R.id.sequenceNameEditText)
				?.addTextChangedListener(object : TextWatcher {
					override fun afterTextChanged(editable: Editable) {
						sequence?.label = editable.toString()
					}

					override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
					}

					override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
					}
				})
		}
	}

	/**
	 * Shows the duplicate item only in duplicate mode and the add item only in create mode, so
	 * update mode shows neither. Each item's action-view button takes the item's icon; the
	 * duplicate button uses the duplicate string and the add button uses the item title.
	 */
	private fun refreshMenu() {
		if (menu != null) {
			val duplicateMenuItem = menu?.findItem(R.id.fragmentSequenceSettingsActionDuplicate)
			duplicateMenuItem?.isVisible = action == ACTION_DUPLICATE
			val duplicateButton = duplicateMenuItem?.actionView?.findViewById<Button>(R.id.action_item_button)
			duplicateButton?.text = getString(R.string.duplicate)
			duplicateButton?.setCompoundDrawablesWithIntrinsicBounds(duplicateMenuItem?.icon, null, null, null)

			val addSequenceMenuItem = menu?.findItem(R.id.fragmentSequenceSettingsActionAddSequence)
			addSequenceMenuItem?.isVisible = action == ACTION_CREATE
			val addSequenceButton = addSequenceMenuItem?.actionView?.findViewById<Button>(R.id.action_item_button)
			addSequenceButton?.text = addSequenceMenuItem?.title
			addSequenceButton?.setCompoundDrawablesWithIntrinsicBounds(addSequenceMenuItem?.icon, null, null, null)
		}
	}

	/**
	 * Returns early when there is no view yet. The sequence is fetched before the init calls
	 * because most of them prefill from it.
	 */
	fun initInputs() {
		view ?: return
		sequence = mainActivity?.midiProject?.getSequence(sequenceIndex)

		initAddButton()
		initSequenceNameEditText()
		initNumeratorSpinner()
		initDenominatorSpinner()
		initNumberOfBarSpinner()
		initDivisionViews()
		initIsOutroSwitch()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setHasOptionsMenu(true)

		val denominators = resources.getIntArray(R.array.denominators_array)
		timeSignatureDenominatorArrayList = denominators.toCollection(ArrayList())

		// Bundle.getInt yields 0 for a missing key, and 0 is ACTION_CREATE. The ?: fallbacks apply
		// only when there are no arguments, so a bundle without the index key gives index 0, not
		// -1.
		action = arguments?.getInt(ARG_ACTION) ?: ACTION_CREATE
		sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1

		// Without a valid sequence index, force create mode
		if (sequenceIndex < 0) {
			action = ACTION_CREATE
		}

		// The cast throws if the host is some other activity type; a null activity gives null.
		mainActivity = activity as MainActivity?
	}

	/**
	 * Inflates the menu and keeps it for refreshMenu. Each item's action-view button is wired to
	 * the same method that onOptionsItemSelected calls for that item, then refreshMenu hides
	 * whichever items don't fit the action.
	 */
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.fragment_sequence_settings, menu)
		super.onCreateOptionsMenu(menu, inflater)
		this.menu = menu

		val duplicateItem = this.menu
			?.findItem(R.id.fragmentSequenceSettingsActionDuplicate)
		val duplicateButton = duplicateItem
			?.actionView
			?.findViewById<Button>(R.id.action_item_button)
		duplicateButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				duplicateSequence()
			}
		})

		val addSequenceItem = this.menu
			?.findItem(R.id.fragmentSequenceSettingsActionAddSequence)
		val addSequenceButton = addSequenceItem
			?.actionView
			?.findViewById<Button>(R.id.action_item_button)
		addSequenceButton?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View?) {
				addSequence()
			}
		})

		refreshMenu()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Inflated without attaching, so the container only supplies layout params.
		rootView = inflater.inflate(R.layout.fragment_sequence_settings, container, false)

		return rootView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Runs once per view, so the picks and the name watcher survive a pause and resume.
		initInputs()
	}

	/**
	 * Handles plain menu item clicks; returns false for any other id so the event goes on to other
	 * handlers.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.fragmentSequenceSettingsActionAddSequence -> {
				addSequence()
				return true
			}

			R.id.fragmentSequenceSettingsActionDuplicate -> {
				duplicateSequence()
				return true
			}

			else -> return false
		}
	}

	override fun onResume() {
		super.onResume()

		// The title defaults to the add text and is replaced in the other two modes. The update
		// title shows sequenceIndex + 1, so index 0 appears as sequence 1.
		var title = getString(R.string.add_sequence)
		when {
			action == ACTION_UPDATE -> {
				title = getString(
					R.string.sequence_with_number,
					sequenceIndex + 1
				)
			}

			action == ACTION_DUPLICATE -> {
				title = getString(R.string.duplicate_sequence)
			}
		}
		MainActivityToolbarUtils.setTitleWithProjectName(
			mainActivity,
			title
		)
	}
}
