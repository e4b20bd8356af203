/*
 * Robolectric tests of FluidSynthService as the running app builds it. AppHost starts MainActivity
 * with its services, and setup then waits until the synth lists presets from the default sound
 * font. The tests check preset lookup and program changes, reverb and gain settings written
 * through the project, offline rendering of an exported MIDI file to WAV and Ogg, and live
 * recording of a played note to WAV.
 */
package net.raltenix.fluidsynth

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.raltenix.midi_looper.AppHost
import net.raltenix.midi_looper.MainActivity
import net.raltenix.midi_looper.utils.MainActivityInitUtils
import net.raltenix.midi_looper.utils.MainActivityProjectUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FluidSynthServiceTest {

    private lateinit var activity: MainActivity
    private lateinit var synth: FluidSynthService

    @Before
    fun startAppWithDefaultFont() {
        activity = AppHost.mainActivity()
        synth = activity.fluidSynthService!!
        var waited = 0
        // Polls in 100 ms steps of AppHost.run until presets appear, giving up after 10 seconds;
        // on a timeout the tests still run and fail at their own checks.
        while ((synth.getPresets()?.size ?: 0) == 0 && waited < 10000) {
            AppHost.run(100)
            waited += 100
        }
    }

    @Test
    fun defaultFontListsItsPresetsAndProgramSelectSetsTheChannelPreset() {
        assertEquals(1, synth.soundFontCount)
        val font = synth.getSoundFont(0)
        assertEquals(MainActivityInitUtils.getDefaultSoundFontPath(activity), font.name)
        // In SoundFont files bank 128 holds the percussion kits, so the check asks for both a
        // melodic bank and a drum bank.
        val banks = synth.getBanksList(null, true).map { it.banknum }
        assertTrue(banks.contains(0) && banks.contains(128))
        assertTrue(synth.getPresets().count { it.banknum == 0 } >= 100)

        // Argument order, as the check below confirms: channel, sound font id, bank, program.
        synth.programSelect(2, font.id, 0, 40)
        val preset = synth.getChannelPreset(2)
        assertEquals(listOf(font.id, 0, 40), listOf(preset.soundfontId, preset.banknum, preset.num))
        val drums = synth.getPresets().first { it.banknum == 128 }
        // Channel 9, the tenth, is the General MIDI drum channel; it is given the first preset
        // found in bank 128.
        synth.programSelect(9, font.id, 128, drums.num)
        assertEquals(drums.name, synth.getChannelPreset(9).name)
    }

    @Test
    fun reverbAndGainSettingsReadBackWhatWasSet() {
        val project = activity.midiProject!!
        // Each value is set through the project and read back from the synth's own getters, so the
        // check covers the project passing its settings on to the synth.
        project.setFluidSynthSettingsInt("synth.reverb.active", 0, 0)
        project.setFluidSynthSettingsNum("synth.reverb.room-size", 0.4, 0)
        project.setFluidSynthSettingsNum("synth.reverb.damp", 0.3, 0)
        project.setFluidSynthSettingsNum("synth.reverb.width", 50.0, 0)
        project.setFluidSynthSettingsNum("synth.reverb.level", 0.7, 0)
        project.setFluidSynthSettingsNum("synth.gain", 0.5, 0)

        assertEquals(0, synth.settingsGetInt("synth.reverb.active"))
        assertEquals(0.4, synth.reverbRoomSize, 1e-6)
        assertEquals(0.3, synth.reverbDamping, 1e-6)
        assertEquals(50.0, synth.reverbWidth, 1e-6)
        assertEquals(0.7, synth.reverbLevel, 1e-6)
        assertEquals(0.5f, synth.gain, 1e-6f)
    }

    @Test
    fun exportedProjectRendersToWavAndOgg() {
        val project = activity.midiProject!!
        // Four notes one after another, pitches 60 to 63, starting at ticks 0, 24, 48 and 72.
        for (tick in 0 until 4) project.addNote(tick * 24, 0, 60 + tick, 100, tick * 24 + 12)
        val mid = File(activity.cacheDir, "render.mid")
        assertTrue(MainActivityProjectUtils.exportProjectToMidi(project, mid.path))
        var beats = 0.0 // the exporter writes 1920 ticks a bar, 480 a beat
        for (i in 0 until project.sequencer.itemsCount) {
            val item = project.sequencer.getItem(i)
            // Each sequencer item adds its sequence's length, taken at 1920 ticks a bar, times its
            // loop count, divided by 480 ticks a beat; for example, two loops of a 1920-tick
            // sequence give 2 × 1920 / 480 = 8 beats.
            beats += item.numberOfLoop * project.getSequenceById(item.sequenceId).getLengthInTick(1920) / 480.0
        }
        // For example, 8 beats at 120 BPM give 8 × 60 / 120 = 4 seconds.
        val midiSeconds = beats * 60 / project.bpm

        val wav = File(activity.cacheDir, "render.wav")
        synth.render(mid.path, wav.path, null)
        val data = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
        // These offsets fit the 44-byte WAV header, with the byte rate at 28 and the data size at
        // 40; for example, 705600 data bytes at 176400 bytes a second give 4 seconds.
        val seconds = data.getInt(40).toDouble() / data.getInt(28) // data size / bytes per second
        // The rendering may be longer than the MIDI, but by less than 4 seconds, and never
        // shorter.
        assertTrue("$seconds s for $midiSeconds s of MIDI", seconds >= midiSeconds && seconds < midiSeconds + 4)
        // The peak must be above 500 on the 16-bit scale, so a silent render with only dither
        // fails.
        assertTrue(peak(data) > 500) // above the renderer's dither

        val ogg = File(activity.cacheDir, "render.ogg")
        synth.render(mid.path, ogg.path, null)
        assertEquals("OggS", String(ogg.readBytes(), 0, 4))
        // The Ogg file must be under a quarter of the WAV's size, yet above 4000 bytes, so that it
        // holds real audio.
        assertTrue(ogg.length() > 4000 && ogg.length() < wav.length() / 4)
    }

    @Test
    fun recordingWritesWhatThePlayedNoteSounds() {
        val wav = File(activity.cacheDir, "record.wav")
        synth.startRecording(wav)
        // A note on for the first channel (status 0x90), note 60 at velocity 110, held for about
        // 700 ms before the matching note off.
        synth.send(byteArrayOf(0x90.toByte(), 60, 110), 0, 3)
        AppHost.run(700)
        synth.send(byteArrayOf(0x80.toByte(), 60, 0), 0, 3)
        synth.stopRecording()
        val data = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // After stopping, the data size field must have been written as the file length minus the
        // 44-byte header.
        assertEquals(wav.length() - 44, data.getInt(40).toLong())
        assertTrue(peak(data) > 500)
    }

    /**
     * Largest absolute 16-bit sample after the header, read as little-endian shorts at each even
     * offset, which covers every channel of interleaved audio.
     */
    private fun peak(wav: ByteBuffer) = (44 until wav.limit() - 1 step 2).maxOf { Math.abs(wav.getShort(it).toInt()) }
}
