package net.raltenix.general_midi_images_drum;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int gm_icon_percussion_27 = 2131230877;
        public static final int gm_icon_percussion_28 = 2131230878;
        public static final int gm_icon_percussion_29 = 2131230879;
        public static final int gm_icon_percussion_30 = 2131230880;
        public static final int gm_icon_percussion_31 = 2131230881;
        public static final int gm_icon_percussion_32 = 2131230882;
        public static final int gm_icon_percussion_33 = 2131230883;
        public static final int gm_icon_percussion_34 = 2131230884;
        public static final int gm_icon_percussion_35 = 2131230885;
        public static final int gm_icon_percussion_36 = 2131230886;
        public static final int gm_icon_percussion_37 = 2131230887;
        public static final int gm_icon_percussion_38 = 2131230888;
        public static final int gm_icon_percussion_39 = 2131230889;
        public static final int gm_icon_percussion_40 = 2131230890;
        public static final int gm_icon_percussion_41 = 2131230891;
        public static final int gm_icon_percussion_42 = 2131230892;
        public static final int gm_icon_percussion_43 = 2131230893;
        public static final int gm_icon_percussion_44 = 2131230894;
        public static final int gm_icon_percussion_45 = 2131230895;
        public static final int gm_icon_percussion_46 = 2131230896;
        public static final int gm_icon_percussion_47 = 2131230897;
        public static final int gm_icon_percussion_48 = 2131230898;
        public static final int gm_icon_percussion_49 = 2131230899;
        public static final int gm_icon_percussion_50 = 2131230900;
        public static final int gm_icon_percussion_51 = 2131230901;
        public static final int gm_icon_percussion_52 = 2131230902;
        public static final int gm_icon_percussion_53 = 2131230903;
        public static final int gm_icon_percussion_54 = 2131230904;
        public static final int gm_icon_percussion_55 = 2131230905;
        public static final int gm_icon_percussion_56 = 2131230906;
        public static final int gm_icon_percussion_57 = 2131230907;
        public static final int gm_icon_percussion_58 = 2131230908;
        public static final int gm_icon_percussion_59 = 2131230909;
        public static final int gm_icon_percussion_60 = 2131230910;
        public static final int gm_icon_percussion_61 = 2131230911;
        public static final int gm_icon_percussion_62 = 2131230912;
        public static final int gm_icon_percussion_63 = 2131230913;
        public static final int gm_icon_percussion_64 = 2131230914;
        public static final int gm_icon_percussion_65 = 2131230915;
        public static final int gm_icon_percussion_66 = 2131230916;
        public static final int gm_icon_percussion_67 = 2131230917;
        public static final int gm_icon_percussion_68 = 2131230918;
        public static final int gm_icon_percussion_69 = 2131230919;
        public static final int gm_icon_percussion_70 = 2131230920;
        public static final int gm_icon_percussion_71 = 2131230921;
        public static final int gm_icon_percussion_72 = 2131230922;
        public static final int gm_icon_percussion_73 = 2131230923;
        public static final int gm_icon_percussion_74 = 2131230924;
        public static final int gm_icon_percussion_75 = 2131230925;
        public static final int gm_icon_percussion_76 = 2131230926;
        public static final int gm_icon_percussion_77 = 2131230927;
        public static final int gm_icon_percussion_78 = 2131230928;
        public static final int gm_icon_percussion_79 = 2131230929;
        public static final int gm_icon_percussion_80 = 2131230930;
        public static final int gm_icon_percussion_81 = 2131230931;
        public static final int gm_icon_percussion_82 = 2131230932;
        public static final int gm_icon_percussion_83 = 2131230933;
        public static final int gm_icon_percussion_84 = 2131230934;
        public static final int gm_icon_percussion_85 = 2131230935;
        public static final int gm_icon_percussion_86 = 2131230936;
        public static final int gm_icon_percussion_87 = 2131230937;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820584;

        private string() {
        }
    }

    public static final class array {
        public static final int gm_drawable_drum_array = 2130903046;


        private array() {
        }
    }
}
