/*
 * Settings for one project channel: number, id, label, program with an optional sound-font path
 * and bank, mute flag, a notes-or-drums type, and 128 controller values. getCc or setCc creates
 * the controller table on first use, with -1 meaning unset and CC 7 starting at 127. setId,
 * setNumber, setProgram, setProgramBanknum and setType leave the field unchanged when given an
 * out-of-range value.
 */
package net.raltenix.midi_project;

import java.io.Serializable;

public class MidiProjectChannel implements Serializable {

    public static final int NUMBER_OF_CC_VALUE = 128;

    public static final int TYPE_NOTES = 0;
    public static final int TYPE_DRUMS = 1;

    private int number;
    private int id;

    private String label;

    private int program;
    private String programSoundFontPath = null;
    private int programBanknum = 0;

    private boolean mute;

    private int type;   // 0 = notes; 1 = percussion

    private int[] CcValues = null;  // -1 stands for "not set"

    /**
     * An invalid type falls back to TYPE_NOTES instead of failing; e.g. type 5 is stored as 0.
     */
    MidiProjectChannel(int id, int number, String label, int program, int type) {

        this.id = id;
        this.number = number;
        this.label = label;
        this.program = program;

        if (type != TYPE_NOTES && type != TYPE_DRUMS)
            this.type = TYPE_NOTES;
        else
            this.type = type;
    }

    /**
     * An out-of-range ccNum returns 0, not the -1 used for unset slots.
     */
    public int getCc(int ccNum) {

        if (CcValues == null)
            initCc();

        if (ccNum >= 0 && ccNum < NUMBER_OF_CC_VALUE)
            return CcValues[ccNum];

        return 0;
    }

    public int getCcValuesCount() {
        return NUMBER_OF_CC_VALUE;
    }

    /**
     * Returns the live array, or null before any getCc or setCc call; writing to it changes this
     * channel.
     */
    public int[] getCcs() {
        return CcValues;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean getMute() {
        return mute;
    }

    public int getNumber() {
        return number;
    }

    public int getProgram() {
        return program;
    }

    public int getProgramBanknum() {
        return programBanknum;
    }

    public String getProgramSoundFontPath() {
        return programSoundFontPath;
    }

    public int getType() {
        return type;
    }

    /**
     * Calling this again resets every stored controller value.
     */
    public void initCc() {

        CcValues = new int[NUMBER_OF_CC_VALUE];

        for (int i = 0; i < CcValues.length; ++i)
            CcValues[i] = -1;

        // channel volume (CC 7) defaults to full
        CcValues[7] = 127;

    }

    public void setCc(int ccNum, int value) {

        if (CcValues == null)
            initCc();

        if (ccNum >= 0 && ccNum < NUMBER_OF_CC_VALUE)
            CcValues[ccNum] = value;
    }

    public void setId(int id) {
        // Ids of zero or below are ignored.
        if (id > 0)
            this.id = id;
    }

    /**
     * Returns this so that setter calls can be chained.
     */
    public MidiProjectChannel setLabel(String label) {
        this.label = label;
        return this;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setNumber(int number) {
        // Numbers of zero or below are ignored.
        if (number > 0)
            this.number = number;
    }

    MidiProjectChannel setProgram(int program) {

        if (program >= 0)
            this.program = program;

        return this;
    }

    MidiProjectChannel setProgramBanknum(int banknum) {

        // Accepts banks 0 to 128 inclusive.
        if (banknum >= 0 && banknum < 129)
            this.programBanknum = banknum;

        return this;
    }

    void setProgramSoundFontPath(String path) {
        this.programSoundFontPath = path;
    }

    public void setType(int type) {

        if (type == TYPE_NOTES || type == TYPE_DRUMS)
            this.type = type;

    }
}
