/*
 * Builds raw MIDI messages as byte arrays. Channel messages use a status byte made of the message
 * type plus the channel. Note and controller messages take three bytes, a program change takes
 * two, and each clock message is a single system real-time byte.
 */
package net.raltenix.midi_looper.utils;

public class MidiBufferUtils {

    public static byte[] getControllerBuffer(int channelNum, int control, int value) {
        byte[] b = new byte[3];

        // Status is 0xB0 plus channel, so channel 2 gives 0xB2. channelNum must be 0 to 15, or the
        // sum becomes a different message type.
        b[0] = (byte) (0xb0 + channelNum);
        b[1] = (byte) control;
        b[2] = (byte) value;

        return b;
    }

    public static byte[] getExpandedClockClock() {
        return new byte[]{(byte) 0xf8};
    }

    public static byte[] getExpandedClockContinue() {
        return new byte[]{(byte) 0xfb};
    }

    public static byte[] getExpandedClockStart() {
        return new byte[]{(byte) 0xfa};
    }

    public static byte[] getExpandedClockStop() {
        return new byte[]{(byte) 0xfc};
    }

    public static byte[] getNoteOffBuffer(int channelNum, int noteValue) {
        byte[] b = new byte[3];

        // Channel 3 gives 0x83. The velocity byte is fixed at 0.
        b[0] = (byte) (0x80 + channelNum);
        b[1] = (byte) noteValue;
        b[2] = (byte) 0;

        return b;
    }

    public static byte[] getNoteOnBuffer(int channelNum, int noteValue, int velocity) {
        byte[] b = new byte[3];

        b[0] = (byte) (0x90 + channelNum);
        b[1] = (byte) noteValue;
        b[2] = (byte) velocity;

        return b;
    }

    public static byte[] getProgramBuffer(int channelNum, int program) {
        byte[] b = new byte[2];

        // A program change carries only one data byte, so the array holds two bytes.
        b[0] = (byte) (0xc0 + channelNum);
        b[1] = (byte) program;

        return b;
    }
}
