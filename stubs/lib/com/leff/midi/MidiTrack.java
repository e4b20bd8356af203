// Stand-in for the com.leff.midi library (not served by any registry here): one track, its events kept in tick order.
package com.leff.midi;

import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.util.VariableLengthInt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MidiTrack {
    /** Delta 0, meta event End of Track (FF 2F 00). */
    private static final byte[] END_OF_TRACK = {0x00, (byte) 0xFF, 0x2F, 0x00};

    private final ArrayList<MidiEvent> mEvents = new ArrayList<>();

    public MidiTrack() {
    }

    /** Inserts after the events with the same or a lower tick, then sets its delta and the next event's. */
    public void insertEvent(MidiEvent event) {
        int index = mEvents.size();
        while (index > 0 && mEvents.get(index - 1).getTick() > event.getTick()) {
            index--;
        }
        mEvents.add(index, event);
        event.setDelta(event.getTick() - (index > 0 ? mEvents.get(index - 1).getTick() : 0));
        if (index + 1 < mEvents.size()) {
            MidiEvent next = mEvents.get(index + 1);
            next.setDelta(next.getTick() - event.getTick());
        }
    }

    public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
        insertEvent(new NoteOn(tick, 0, channel, pitch, velocity));
        insertEvent(new NoteOff(tick + duration, 0, channel, pitch, 0));
    }

    /** Chunk MTrk: length, then each event as delta time and bytes, then End of Track. */
    void writeTo(DataOutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (MidiEvent event : mEvents) {
            body.write(VariableLengthInt.encode(event.getDelta()));
            body.write(event.toBytes());
        }
        body.write(END_OF_TRACK);

        out.write("MTrk".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(body.size());
        body.writeTo(out);
    }
}
