/*
 * Exports a MidiProject to a standard MIDI file. exportProjectToMidi builds tracks in a fixed
 * order: tempo, markers, programs, then one per project track, so project track n lands at list
 * index n + 3. It walks the sequencer items in play order, expanding each loop repetition, and
 * turns each pattern note into a MIDI note at a running tick offset. Note timing is scaled by 1920
 * divided by the project resolution, and the file is written with EXPORT_MIDI_PPQ as its header
 * resolution.
 */
package net.raltenix.midi_looper.utils

import android.util.Log
import com.leff.midi.MidiFile
import com.leff.midi.MidiTrack
import com.leff.midi.event.ProgramChange
import com.leff.midi.event.meta.Marker
import com.leff.midi.event.meta.Tempo
import com.leff.midi.event.meta.TimeSignature
import com.leff.midi.event.meta.TrackName
import net.raltenix.midi_counter.MidiCounter
import net.raltenix.midi_project.MidiProject
import java.io.File
import java.io.IOException

object MainActivityProjectUtils {

    private const val EXPORT_MIDI_PPQ = 480

    /**
     * Creates a track that starts with a TrackName at tick 0 and appends it to notesTracks, so its
     * list position follows call order. When the index resolves to a project track with a known
     * channel, a ProgramChange for that channel is added and the channel's label replaces
     * trackLabel.
     */
    private fun exportProjectToMidiAddTrack(project: MidiProject?, notesTracks: MutableList<MidiTrack>, projectTrackIndex: Int, trackLabel: String?) : MidiTrack
    {
        val midiTrack = MidiTrack()

        var usedTrackLabel = trackLabel;
        val projectTrack = project?.getTrack(projectTrackIndex)

        if (projectTrack != null)
        {
            val projectChannel = project.getChannel(projectTrack.channelNumber)

            if (projectChannel != null)
            {
                midiTrack.insertEvent(ProgramChange(0, projectTrack.channelNumber, projectChannel.program))
                usedTrackLabel = projectChannel.label
            }
        }

        midiTrack.insertEvent(TrackName(0, 0, usedTrackLabel))
        notesTracks.add(midiTrack)

        return midiTrack
    }

    private fun exportProjectToMidiAddTracks(project: MidiProject?, notesTracks: MutableList<MidiTrack>)
    {
        for (i in 0 until (project?.trackCount ?: 0))
        {
            val projectTrack = project?.getTrack(i)
            // A null track label becomes an empty name.
            val trackLabel = if (projectTrack?.label != null) projectTrack.label else ""

            exportProjectToMidiAddTrack(project, notesTracks, i, trackLabel)
        }
    }

    /**
     * Adds one Marker per loop repetition of each sequencer item at the running tick total, then
     * an End marker. For example, a sequence whose getLengthInTick(1920) is 1920, looped twice,
     * gives markers at 0 and 1920 and End at 3840. Items whose sequence is not found add nothing.
     */
    private fun exportProjectToMidiSetTrackMarkers(project: MidiProject?, markersTrack: MidiTrack): MidiTrack
    {
        val sequencer = project?.sequencer
        var totalTicks: Long = 0

        for (i in 0 until (sequencer?.itemsCount ?: 0))
        {
            val sequencerItem = sequencer?.getItem(i)

            if (sequencerItem != null) {
                for (loopIndex in 0 until sequencerItem.numberOfLoop)
                {
                    val sequenceId = sequencerItem.sequenceId
                    val sequenceIndex = project!!.getSequenceIndexById(sequenceId)
                    val sequence = project.getSequenceById(sequenceId)

                    if (sequence != null)
                    {
                        val label = if (sequence.label != null) sequence.label else  String.format("Sequence %d", sequenceIndex)
                        val ticks = sequence.getLengthInTick(1920) //4 beats per bar with 480 ticks per beat

                        markersTrack.insertEvent(Marker(totalTicks, 0, label))
                        totalTicks += ticks.toLong()
                    }
                }
            }
        }

        markersTrack.insertEvent(Marker(totalTicks, 0, "End"))

        return markersTrack
    }

    private fun exportProjectToMidiSetTrackPrograms(project: MidiProject?, track: MidiTrack): MidiTrack
    {
        val channels = project?.channels
        if (channels != null) {
            for ((i, channel) in channels.withIndex())
            {
                // The channel number is the position in the channels list, and every event sits at
                // tick 0.
                track.insertEvent(ProgramChange(0, 0, i, channel.program))
            }
        }

        return track
    }

    fun exportProjectToMidi(project: MidiProject?, filePath: String?): Boolean {
        var result = false
        var totalTicks = 0F

        val tracks = ArrayList<MidiTrack>()
        val tempoTrack = exportProjectToMidiAddTrack(project, tracks, -1, "Tempo")

        val tempoEvent = Tempo()
        // A null project falls back to 60 BPM.
        tempoEvent.bpm = project?.bpm ?: 60F
        tempoTrack.insertEvent(tempoEvent)

        val trackMarkers = exportProjectToMidiAddTrack(project, tracks, -1, "Markers")
        exportProjectToMidiSetTrackMarkers(project, trackMarkers)

        val trackPrograms = exportProjectToMidiAddTrack(project, tracks, -1, "Programs")
        exportProjectToMidiSetTrackPrograms(project, trackPrograms)

        val sequencer = project?.sequencer
        val defaultPPQ = 1920F
        // Pattern ticks are multiplied by 1920 / resolution. With resolution 96 the multiplier is
        // 20, so pattern tick 12 maps to 240.
        val ppqMultiplier =  defaultPPQ / (project?.resolution ?: 96)

        // Project tracks are appended only after the three fixed tracks, which the +3 offset below
        // relies on.
        exportProjectToMidiAddTracks(project, tracks)

        for (i in 0 until (sequencer?.itemsCount ?: 0))
        {
            val sequencerItem = sequencer?.getItem(i)
            if (sequencerItem != null) {
                val sequenceId = sequencerItem.sequenceId
                val sequenceIndex = project!!.getSequenceIndexById(sequenceId)
                val sequence = project.getSequenceById(sequenceId)

                if (sequence != null)
                {
                    for (loopIndex in 0 until sequencerItem.numberOfLoop)
                    {
                        // A fresh counter for each repetition, so note-ons never pair with
                        // note-offs from another repetition.
                        val counter = MidiCounter()

                        // A time-signature event goes on the tempo track at the start of every
                        // repetition. The values 24 and 8 fill the MIDI clocks-per-click and
                        // 32nd-notes-per-quarter fields.
                        var midiTimeSignature = TimeSignature(
                            totalTicks.toLong(),
                            0,
                             sequence.numerator,
                            sequence.denominator,
                            24,
                            8
                        );
                        tempoTrack.insertEvent(midiTimeSignature)

                        for (linkIndex in 0 until sequence.trackPatternLinkCount)
                        {
                            val trackPatternLink = sequence.getTrackPatternLink(linkIndex)
                            val trackLinkTrackId = trackPatternLink?.trackId ?: -1
                            val trackIndex = project.getTrackIndex(trackLinkTrackId) + 3 //because of tempo track, markers track, and program track

                            val pattern = project.getPattern(sequenceIndex, linkIndex, 0)
                            if (pattern != null) {
                                for (tickIndex in 0 until pattern.tickCount)
                                {
                                    val tick = pattern.getTick(tickIndex)
                                    val tickNotesOn = tick?.notesOn ?: emptyList()
                                    // The note-ons of a tick are registered before its note-offs,
                                    // so a note that starts and ends on the same tick gets zero
                                    // duration.
                                    for (j in 0 until tickNotesOn.size)
                                    {
                                        val patternNoteOn = tickNotesOn?.get(j)
                                        if (patternNoteOn != null) {
                                            val drum = project.getDrum(patternNoteOn.value)
                                            // Muted drums get velocity 0; otherwise velocity is
                                            // multiplied by volumePercent, so 100 × 0.5 gives 50.
                                            val newPatternNoteOnVelocity = if (drum.mute) 0 else (patternNoteOn.velocity * drum.volumePercent).toInt()
                                            counter.noteOn(patternNoteOn.channel, patternNoteOn.value, newPatternNoteOnVelocity, tickIndex)
                                        }
                                    }

                                    val tickNotesOff = tick?.notesOff ?: emptyList()
                                    for (k in 0 until tickNotesOff.size)
                                    {
                                        val patternNoteOff = tickNotesOff?.get(k)
                                        if (patternNoteOff != null) {
                                            // Notes are written only at their note-off, using the
                                            // start tick and velocity stored by the counter. For
                                            // example, on at tick 4, off at tick 10, multiplier 20
                                            // and totalTicks 3840 give start 3920 and duration
                                            // 120. Without a matching note-on, the start is tick 0
                                            // and the velocity is 127.
                                            val noteOn = counter.getChannelNoteOn(patternNoteOff.channel, patternNoteOff.value)
                                            val absoluteTimeTick = ((noteOn?.tick ?: 0) * ppqMultiplier) + totalTicks
                                            val duration = (tickIndex - (noteOn?.tick ?: 0)) * ppqMultiplier
                                            counter.noteOff(patternNoteOff.channel, patternNoteOff.value)

                                            tracks[trackIndex].insertNote(patternNoteOff.channel, patternNoteOff.value, noteOn?.velocity ?: 127, absoluteTimeTick.toLong(), duration.toLong())
                                        }
                                    }
                                }
                            }
                            else {
                                Log.e("Volcano", "Volcano MainActivityProjectUtils::exportProjectToMidi Pattern is null sequencerSequenceIndex: $i, sequenceIndex: $sequenceIndex")
                            }
                        }

                        // Advances the running offset by the scaled sequence length so the next
                        // repetition starts where this one ends.
                        totalTicks += sequence.getLengthInTick(project.resolution) * ppqMultiplier
                    }
                }
            }
        }

        val newList = ArrayList<MidiTrack>()
        newList.addAll(tracks)
        val midi = MidiFile(EXPORT_MIDI_PPQ, newList)

        // Only an IOException from writing turns the result false.
        try {
            midi.writeToFile(File(filePath))
            result = true
        } catch (e: IOException) {
            Log.e("Volcano", "Volcano MainActivityProjectUtils::exportProjectToMidi() e: $e")
            e.printStackTrace()
            result = false
        }

        return result
    }
}
