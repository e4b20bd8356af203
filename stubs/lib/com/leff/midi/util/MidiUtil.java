// Stand-in for the com.leff.midi library (not served by any registry here): hex strings for the event viewer.
package com.leff.midi.util;

public class MidiUtil {
    public static String byteToHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /** Bytes as hex pairs separated by spaces, e.g. "90 3C 64". */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }
}
