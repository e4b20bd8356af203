/*
 * Computes the horizontal positions and key widths for drawing all 128 MIDI notes on a piano
 * keyboard that spans octaves fromOctave to toOctave across containerWidth pixels. setValues runs
 * from the constructor and again whenever the range or width changes. It clears and refills
 * xPositionsPercent and xPositions, so that index i holds note i's left edge as a fraction of the
 * width and in pixels. Notes outside the octave range get fractions below 0 or above 1.
 */
package net.raltenix.midi_looper.utils

class MidiNotesPianoPositions {

    private val NUMBER_OF_MIDI_NOTES = 128;
    private val NUMBER_OF_NOTES = 12;
    private val BLACK_NOTES_RATIO = 0.5f
    private var fromOctave = 0
    private var toOctave = 0
    private var containerWidth = 0
    private var octaveCount = 0
    var whiteNoteWidth = 0
    var blackNoteWidth = 0
    val xPositionsPercent = mutableListOf<Float>()
    val xPositions = mutableListOf<Int>()
    /**
     * Within one octave, each white key takes a seventh of the width and each black key takes half
     * of that.
     */
    private val whiteNoteWidthSingleOctavePercent = 1f / 7f
    private val blackNoteWidthSingleOctavePercent = whiteNoteWidthSingleOctavePercent * BLACK_NOTES_RATIO


    constructor(vFromOctave: Int, vToOctave: Int, vContainerWidth: Int) {
        setValues(vFromOctave, vToOctave, vContainerWidth)
    }

    fun setValues(vFromOctave: Int, vToOctave: Int, vContainerWidth: Int) {
        fromOctave = vFromOctave
        toOctave = vToOctave
        containerWidth = vContainerWidth
        octaveCount = toOctave - fromOctave + 1
        // Widths are truncated to whole pixels. For example, a width of 700 with octaves 3 to 4
        // gives octaveCount 2, whiteNoteWidth 700/7/2 = 50 and blackNoteWidth 25.
        whiteNoteWidth = (containerWidth.toFloat() / 7f / octaveCount).toInt()
        blackNoteWidth = (whiteNoteWidth * BLACK_NOTES_RATIO).toInt()

        xPositionsPercent.clear()
        xPositions.clear()
        for (i in 0 until NUMBER_OF_MIDI_NOTES) {
            val noteMod = i % NUMBER_OF_NOTES
            var xPositionPercent = 0f
            // White notes sit at offsets of 0 to 6 sevenths in the order C, D, E, F, G, A, B. A
            // noteMod of 0 keeps the initial 0.
            if (noteMod == 0 || noteMod == 2 || noteMod == 4 || noteMod == 5 || noteMod == 7 || noteMod == 9 || noteMod == 11) {
                if (noteMod == 2) {
                    xPositionPercent = whiteNoteWidthSingleOctavePercent * 1
                }
                if (noteMod == 4) {
                    xPositionPercent = whiteNoteWidthSingleOctavePercent * 2
                }
                if (noteMod == 5) {
                    xPositionPercent = whiteNoteWidthSingleOctavePercent * 3
                }
                if (noteMod == 7) {
                    xPositionPercent = whiteNoteWidthSingleOctavePercent * 4
                }
                if (noteMod == 9) {
                    xPositionPercent = whiteNoteWidthSingleOctavePercent * 5
                }
                if (noteMod == 11) {
                    xPositionPercent = whiteNoteWidthSingleOctavePercent * 6
                }
            } else {
                // A black key straddles the boundary between two white keys and starts half its
                // own width to the left of it. For noteMod 1 this is 1/7 - 1/28 = 3/28, about
                // 0.107.
                if (noteMod == 1) {
                    xPositionPercent =
                        (whiteNoteWidthSingleOctavePercent * 1) - blackNoteWidthSingleOctavePercent / 2
                }
                if (noteMod == 3) {
                    xPositionPercent =
                        (whiteNoteWidthSingleOctavePercent * 2) - blackNoteWidthSingleOctavePercent / 2
                }
                if (noteMod == 6) {
                    xPositionPercent =
                        (whiteNoteWidthSingleOctavePercent * 4) - blackNoteWidthSingleOctavePercent / 2
                }
                if (noteMod == 8) {
                    xPositionPercent =
                        (whiteNoteWidthSingleOctavePercent * 5) - blackNoteWidthSingleOctavePercent / 2
                }
                if (noteMod == 10) {
                    xPositionPercent =
                        (whiteNoteWidthSingleOctavePercent * 6) - blackNoteWidthSingleOctavePercent / 2
                }
            }
            // This is the same as integer i / 12. For example, note 61 is in octave 5.
            val octaveNumber = (i - i % NUMBER_OF_NOTES) / NUMBER_OF_NOTES
            // The octave offset is added and the result is scaled to the visible range. For
            // example, note 61 with fromOctave 4 and octaveCount 2 gives (1 + 0.107) / 2 ≈ 0.554,
            // which becomes 387 px at a width of 700.
            xPositionPercent = ((octaveNumber - fromOctave) + xPositionPercent) / octaveCount
            xPositionsPercent.add(xPositionPercent)
            xPositions.add((containerWidth.toFloat() * xPositionPercent).toInt())
        }
    }
}
