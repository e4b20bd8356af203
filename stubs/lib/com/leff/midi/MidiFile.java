// Stand-in for the com.leff.midi library (not served by any registry here): writes a Standard MIDI File, type 1.
package com.leff.midi;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MidiFile {
    private final int mResolution;
    private final ArrayList<MidiTrack> mTracks;

    public MidiFile(int resolution, ArrayList<MidiTrack> tracks) {
        mResolution = resolution;
        mTracks = tracks;
    }

    /** Header chunk MThd (format 1, track count, ticks per quarter note), then one MTrk chunk per track. */
    public void writeToFile(File outFile) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)))) {
            out.write("MThd".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(6);
            out.writeShort(1);
            out.writeShort(mTracks.size());
            out.writeShort(mResolution);
            for (MidiTrack track : mTracks) {
                track.writeTo(out);
            }
        }
    }
}
