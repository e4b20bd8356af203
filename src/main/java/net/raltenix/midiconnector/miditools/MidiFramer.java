package net.raltenix.midiconnector.miditools;

import android.media.midi.MidiReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Cuts a raw MIDI 1.0 byte stream into whole messages and sends each one to the wrapped receiver.
 * Data bytes without a status byte reuse the last channel status (running status). Real-time
 * bytes (0xF8-0xFF) may come between the bytes of another message; each is sent on its own at
 * once and leaves the message around it intact. A SysEx (0xF0 ... 0xF7) is sent whole.
 */
public class MidiFramer extends MidiReceiver {
    private final MidiReceiver mReceiver;
    // The message being built: status byte first
    private final byte[] mBuffer = new byte[3];
    private int mCount;
    private int mDataLength;
    // 0 when data bytes have no status to go with
    private int mRunningStatus;
    // Not null while inside a SysEx
    private ByteArrayOutputStream mSysEx;

    public MidiFramer(MidiReceiver receiver) {
        mReceiver = receiver;
    }

    /** Number of data bytes that follow a status byte from 0x80 to 0xF6, 0xF0 aside. */
    private static int dataLength(int status) {
        if (status < 0xF0) {
            int type = status & 0xF0;
            return (type == 0xC0 || type == 0xD0) ? 1 : 2;
        }
        switch (status) {
            case 0xF1: // MTC quarter frame
            case 0xF3: // song select
                return 1;
            case 0xF2: // song position
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
        for (int i = offset; i < offset + count; i++) {
            int b = data[i] & 0xFF;
            if (b >= 0xF8) {
                mReceiver.send(new byte[]{(byte) b}, 0, 1, timestamp);
            } else if (b == 0xF7) {
                // End of SysEx; one without a SysEx before it is dropped
                mRunningStatus = 0;
                if (mSysEx != null) {
                    mSysEx.write(b);
                    byte[] sysEx = mSysEx.toByteArray();
                    mSysEx = null;
                    mReceiver.send(sysEx, 0, sysEx.length, timestamp);
                }
            } else if (b >= 0x80) {
                // Any other status byte ends an unfinished SysEx, which is dropped
                mSysEx = null;
                if (b == 0xF0) {
                    mRunningStatus = 0;
                    mSysEx = new ByteArrayOutputStream();
                    mSysEx.write(b);
                } else {
                    mRunningStatus = b;
                    mBuffer[0] = (byte) b;
                    mCount = 1;
                    mDataLength = dataLength(b);
                    if (mDataLength == 0) {
                        mRunningStatus = 0;
                        mReceiver.send(new byte[]{(byte) b}, 0, 1, timestamp);
                    }
                }
            } else if (mSysEx != null) {
                mSysEx.write(b);
            } else if (mRunningStatus != 0) {
                mBuffer[mCount++] = (byte) b;
                if (mCount == mDataLength + 1) {
                    mReceiver.send(Arrays.copyOf(mBuffer, mCount), 0, mCount, timestamp);
                    mCount = 1;
                    // System common messages cancel running status
                    if (mRunningStatus >= 0xF0) {
                        mRunningStatus = 0;
                    }
                }
            }
        }
    }
}
