package net.raltenix.generalmidistrings;

public final class R {

    private R() {
        // static lookups not meant to be instantiated
    }

    public static final class string {
        private string() {
        }

        public static final int gm_general_midi = 0x7f1100ad;
    }

    public static final class array {
        private array() {
        }

        public static final int gm_controller_array = 0x7f030003;
        public static final int gm_controller_short_array = 0x7f030005;
        public static final int gm_drum_group_array = 0x7f030007;
        public static final int gm_drum_group_note_values_array = 0x7f030008;
        public static final int gm_drum_note_array = 0x7f030009;
        public static final int gm_drum_note_color_array = 0x7f03000a;
        public static final int gm_drum_note_initials_array = 0x7f03000b;
        public static final int gm_drum_programs_array = 0x7f03000c;
        public static final int gm_drum_programs_groups_array = 0x7f03000d;
        public static final int gm_notes_english = 0x7f03000e;
        public static final int gm_notes_french = 0x7f03000f;
        public static final int gm_program_array = 0x7f030010;
        public static final int gm_program_group_array = 0x7f030011;
    }
}
