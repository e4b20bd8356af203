/*
 * Robolectric tests that drive MainActivity through its fragments. They cover a project note
 * exported to a MIDI file and read back from the file's bytes, a WAV export, the sequence division
 * spinner, and the purchase dialog shown when an export is asked for without premium. premiumStart
 * sets the premium preference and the storage permissions before any export screen opens. export
 * fills in and presses an export fragment that must already be showing, so each FragmentsUtils
 * show call comes before it.
 */
package net.raltenix.midi_looper

import android.Manifest
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.leff.midi.util.VariableLengthInt
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import net.raltenix.midi_looper.utils.FragmentsUtils
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MIDI export read back, the sequence division dialog, and the purchase dialog that guards the exports. */
@RunWith(RobolectricTestRunner::class)
class ExportAndDialogsTest {

    /**
     * Throws if no fragment has this tag, since casting null to DialogFragment fails.
     */
    private fun dialog(activity: MainActivity, tag: String): Dialog =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog()

    /** Tick and note of each note on in the track at [trackIndex] of a MIDI file. */
    private fun noteOns(file: File, trackIndex: Int): List<Pair<Long, Int>> {
        val input = DataInputStream(file.inputStream())
        // Skips the 14-byte MThd chunk: its 4-byte id, its 4-byte length, and 6 bytes of format,
        // track count and division.
        input.skipBytes(14)
        // Skips each earlier MTrk chunk by its 4-byte id and then by its big-endian length.
        repeat(trackIndex) { input.skipBytes(4); input.skipBytes(input.readInt()) }
        input.skipBytes(4)
        // Reads the chosen track's body into memory, so the loop ends when that track runs out.
        val track = ByteArrayInputStream(ByteArray(input.readInt()).also { input.readFully(it) })
        var tick = 0L
        val notes = ArrayList<Pair<Long, Int>>()
        while (track.available() > 0) {
            // Delta times are variable-length and add up to each event's absolute tick.
            tick += VariableLengthInt(track).value
            val status = track.read()
            // Reads a status byte for every event, so this parses only tracks written without
            // running status.
            when (status and 0xF0) {
                0xF0 -> { track.read(); track.skip(VariableLengthInt(track).value) } // meta: type, length, data
                // Program change and channel pressure carry one data byte, and every other channel
                // message carries two; only note ons are collected.
                0xC0, 0xD0 -> track.read()
                else -> { val note = track.read(); track.read(); if (status and 0xF0 == 0x90) notes.add(tick to note) }
            }
        }
        return notes
    }

    /** The app with storage granted and premium set (exports are premium). */
    private fun premiumStart(): MainActivity {
        val activity = AppHost.mainActivity()
        // Storage access is granted before any export screen opens.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Only the preference is set; no purchase takes place.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.string.prefs_iab_premium_enable), true).apply()
        return activity
    }

    /** Opens an export screen, types the file name and taps export. */
    private fun export(activity: MainActivity, tag: String, name: String) {
        // Lets the looper commit the show transaction before the fragment is looked up by its tag.
        AppHost.run(300)
        val screen = activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        screen.findViewById<EditText>(R.id.fileNameEditText).setText(name)
        screen.findViewById<View>(R.id.exportButton).performClick()
    }

    @Test
    fun midiExportHoldsTheProjectsNote() {
        val activity = premiumStart()
        val project = activity.midiProject!!
        // Adds note 36 at pattern tick 24, the one note that the last check expects in track 3,
        // the first project track.
        project.addNote(0, 0, 0, 24, 9, 36, 100, 30)
        FragmentsUtils.showExportMidiFragment(activity, null)
        export(activity, ExportMidiFragment.TAG, "out")
        // The exporter writes the typed name plus .mid into the app directory.
        val file = File(MainActivityInitUtils.getAppDir(activity), "out.mid")
        val bytes = file.readBytes()
        assertEquals("MThd", String(bytes, 0, 4))
        // Tempo, markers and programs tracks, then one per project track.
        assertEquals(3 + project.trackCount, (bytes[10].toInt() shl 8) or bytes[11].toInt())
        // Pattern tick 24 of 96 per bar is the second beat: 480 ticks at 480 per quarter note.
        assertEquals(listOf(480L to 36), noteOns(file, 3))
    }

    @Test
    fun wavExportWritesAFile() {
        val activity = premiumStart()
        FragmentsUtils.showExportWavFragment(activity, null)
        export(activity, ExportWavFragment.TAG, "out")
        // More than 44 bytes means that audio data follows the WAV header.
        assertTrue(File(MainActivityInitUtils.getAppDir(activity), "out.wav").length() > 44)
    }

    @Test
    fun divisionDialogChangesTheSequencesDivision() {
        val activity = AppHost.mainActivity()
        // Opens the dialog for sequence 0, the sequence checked at the end.
        FragmentsUtils.showSequenceDivisionDialogFragment(activity, 0)
        AppHost.run(200)
        val spinner = dialog(activity, SequenceDivisionDialogFragment.TAG).findViewById<Spinner>(R.id.divisionSpinner)
        // The spinner starts at the sequence's current division, 16.
        assertEquals(16, spinner.selectedItem)
        // Item 3 is division 32, and selecting it writes to the project with no button press.
        spinner.setSelection(3)
        AppHost.run(200)
        assertEquals(32, activity.midiProject!!.getSequence(0).division)
    }

    @Test
    fun exportWithoutPremiumOffersThePurchaseWhichLeavesPremiumOff() {
        val activity = AppHost.mainActivity()
        FragmentsUtils.showExportMidiFragment(activity, null)
        AppHost.run(200)
        // Without premium the export fragment never shows, and the purchase dialog shows in its
        // place.
        assertNull(activity.supportFragmentManager.findFragmentByTag(ExportMidiFragment.TAG))
        val purchase = dialog(activity, PurchaseDialogFragment.TAG)
        assertEquals(activity.getString(R.string.premium_message_export), purchase.findViewById<TextView>(R.id.messageTextView).text.toString())
        val product = purchase.findViewById<LinearLayout>(R.id.productsLayout).getChildAt(0) as Button
        // The first product button must be the premium product, since its text starts with that
        // product id.
        assertTrue(product.text.startsWith(activity.getString(R.string.iab_premium_id)))
        // The click closes the dialog, but as the last check shows, it leaves premium off here.
        product.performClick()
        AppHost.run(200)
        assertNull(activity.supportFragmentManager.findFragmentByTag(PurchaseDialogFragment.TAG))
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.prefs_iab_premium_enable), false))
    }
}
