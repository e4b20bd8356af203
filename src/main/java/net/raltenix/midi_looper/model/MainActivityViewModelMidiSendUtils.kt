/*
 * Sends raw MIDI bytes to up to three outputs: the FluidSynth synthesizer, the connected inputs of
 * MidiConnectorService, and the virtual MIDI device on API 23 and later. Any output passed as null
 * is skipped. Every message goes through send. The other methods build controller, program and
 * note buffers with MidiBufferUtils, pass them to send, and choose which outputs receive each
 * message. sendProjectChannelsMidiSettings replays a project's per-channel setup in order: reset
 * controllers, select a program, resend the stored controller values, then play and release a note
 * on the synth only.
 */
package net.raltenix.midi_looper.model

import android.os.Build

import com.leff.midi.event.ProgramChange

import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.fluidsynth.SoundFont
import net.raltenix.midi_looper.synth.MidiVirtualDeviceService
import net.raltenix.midi_looper.utils.EnumMidiController
import net.raltenix.midi_looper.utils.MidiBufferUtils
import net.raltenix.midi_project.MidiProject
import net.raltenix.midi_project.MidiProjectChannel
import net.raltenix.midiconnector.MidiConnectorService

object MainActivityViewModelMidiSendUtils {

    /**
     * Scans the loaded SoundFonts in order and returns the first one whose name equals the path.
     * It returns null when the service is null, holds no fonts, or nothing matches.
     */
    private fun getSoundFontByPath(path: String?, fluidSynthService: FluidSynthService?): SoundFont? {
        for (i in 0 until (fluidSynthService?.getSoundFontCount() ?: 0)) {
            val soundFont = fluidSynthService?.getSoundFont(i)
            if (soundFont?.name == path) {
                return soundFont
            }
        }
        return null
    }

    fun send(fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?, data: ByteArray?, offset: Int, count: Int) {
        // Drops null data and ranges that run past the end. For example, a 3-byte array with
        // offset 1 and count 3 needs 4 bytes, so it is dropped.
        if (data == null || data.size < offset + count) {
            return
        }

        // Only two- and three-byte messages are passed on to fluidsynth
        if (2 <= count && 3 >= count) {
            // A one-byte message, or one of four or more bytes, reaches only the connector and the
            // virtual device.
            fluidSynthService?.send(data, offset, count)
        }

        midiConnectorService?.sendToConnectedInputs(data, offset, count)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            midiVirtualDeviceService?.send(data, offset, count, 0)
        }
    }

    fun sendAllControllersOff(fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?, channel: Int) {
        val buffer = MidiBufferUtils.getControllerBuffer(channel, EnumMidiController.ALL_CONTROLLERS_OFF, 0x7F)

        send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, buffer, 0, buffer.size)
    }

    fun sendAllNotesOff(fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?) {
        // Covers all 16 MIDI channels, 0 through 15.
        for (channel in 0 until 16) {
            sendAllNotesOff(fluidSynthService, midiConnectorService, midiVirtualDeviceService, channel)
        }
    }

    fun sendAllNotesOff(fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?, channel: Int) {
        val buffer = MidiBufferUtils.getControllerBuffer(channel, EnumMidiController.ALL_NOTES_OFF, 0x7F)

        send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, buffer, 0, buffer.size)
    }

    fun sendProgramChange(fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?, soundFontId: Int, banknum: Int, midiEvent: ProgramChange?) {
        // With no event, channel 0 and program 0 are used. Unlike the controller buffers, this
        // buffer is null-checked before each send.
        val buffer = MidiBufferUtils.getProgramBuffer(midiEvent?.channel ?: 0, midiEvent?.programNumber ?: 0)

        // With a positive SoundFont id, the synth is given programSelect with an explicit font and
        // bank. send therefore gets a null synth, and only the other outputs receive the raw
        // program change. An id of zero or below, including the -1 from a failed lookup, sends the
        // raw message to all outputs, and banknum is then not used.
        if (soundFontId > 0) {
            if (buffer != null) {
                send(null, midiConnectorService, midiVirtualDeviceService, buffer, 0, buffer.size)
            }
            fluidSynthService?.programSelect(midiEvent?.channel ?: 0, soundFontId, banknum, midiEvent?.programNumber ?: 0)
        } else {
            if (buffer != null) {
                send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, buffer, 0, buffer.size)
            }
        }
    }

    fun sendProjectChannelsMidiSettings(channelNumber: Int, midiProject: MidiProject?, fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?, defaultSoundFontPath: String?) {
        // The reset goes out before the channel lookup, so it is sent even when the project is
        // null or has no such channel.
        sendAllControllersOff(fluidSynthService, midiConnectorService, midiVirtualDeviceService, channelNumber)
        val channel = midiProject?.getChannel(channelNumber)
        channel?.let {
            // A channel's own SoundFont path takes priority, and defaultSoundFontPath is used only
            // when that path is null.
            val path = it.getProgramSoundFontPath() ?: defaultSoundFontPath
            val soundFont = getSoundFontByPath(path, fluidSynthService)
            val soundFontId = if (soundFont == null) -1 else soundFont.id
            // Drum channels use bank 128
            sendProgramChange(fluidSynthService, midiConnectorService, midiVirtualDeviceService, soundFontId, if (it.getType() == MidiProjectChannel.TYPE_DRUMS) 128 else it.getProgramBanknum(), ProgramChange(0, 0, it.getNumber(), it.getProgram()))
            // The index doubles as the controller number, and negative stored values are not sent.
            // For example, getCc(7) = 100 sends controller 7 with value 100 on the channel.
            for (i in 0 until it.getCcValuesCount()) {
                val cc = it.getCc(i)
                if (cc < 0) {
                    continue
                }
                val ccBuffer = MidiBufferUtils.getControllerBuffer(it.getNumber(), i, cc)

                send(fluidSynthService, midiConnectorService, midiVirtualDeviceService, ccBuffer, 0, ccBuffer.size)
            }
            // Note 0 at velocity 1, followed by its note-off, goes only to the synth. The
            // connector and the virtual device get nothing because they are passed as null.
            val noteBuffer = MidiBufferUtils.getNoteOnBuffer(it.getNumber(), 0, 1)

            send(fluidSynthService, null, null, noteBuffer, 0, noteBuffer.size)
            val noteBufferOff = MidiBufferUtils.getNoteOffBuffer(it.getNumber(), 0)

            send(fluidSynthService, null, null, noteBufferOff, 0, noteBufferOff.size)
        }
    }

    fun sendProjectChannelsMidiSettings(midiProject: MidiProject?, fluidSynthService: FluidSynthService?, midiConnectorService: MidiConnectorService?, midiVirtualDeviceService: MidiVirtualDeviceService?, defaultSoundFontPath: String?) {
        for (channelNumber in 0 until (midiProject?.getChannelCount() ?: 0)) {
            sendProjectChannelsMidiSettings(channelNumber, midiProject, fluidSynthService, midiConnectorService, midiVirtualDeviceService, defaultSoundFontPath)
        }
    }

}
