package st.clest.ime;

public final class R {
    private R() {
    }

    public static final class color {
        public static int clest_accent = 0x7f010000;
        public static int clest_background = 0x7f010001;
        public static int clest_highlight = 0x7f010002;
        public static int clest_line = 0x7f010003;
        public static int clest_surface = 0x7f010004;
        public static int launcher_background = 0x7f010005;
        public static int mascot_brand = 0x7f010006;
        public static int mascot_dev = 0x7f010007;
        public static int mascot_nightly = 0x7f010008;

        private color() {
        }
    }

    public static final class drawable {
        public static int dialog_surface = 0x7f020000;
        public static int home_cover = 0x7f020001;
        public static int ic_clest = 0x7f020002;
        public static int mascot_icon_brand = 0x7f020003;
        public static int mascot_icon_dev = 0x7f020004;
        public static int mascot_icon_nightly = 0x7f020005;

        private drawable() {
        }
    }

    public static final class id {
        public static int ai_endpoint = 0x7f030000;
        public static int ai_model = 0x7f030001;
        public static int ai_secret = 0x7f030002;
        public static int emoji_five = 0x7f030003;
        public static int emoji_four = 0x7f030004;
        public static int emoji_one = 0x7f030005;
        public static int emoji_three = 0x7f030006;
        public static int emoji_two = 0x7f030007;
        public static int practice_email = 0x7f030008;
        public static int practice_first = 0x7f030009;
        public static int practice_password = 0x7f03000a;
        public static int practice_second = 0x7f03000b;
        public static int tutorial_input = 0x7f03000c;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_brand = 0x7f040001;
        public static int ic_launcher_dev = 0x7f040002;
        public static int ic_launcher_nightly = 0x7f040003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int build_update_channel = 0x7f050001;
        public static int lesson_completed = 0x7f050002;
        public static int subtype = 0x7f050003;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;
        public static int ClestDialog = 0x7f060001;

        private style() {
        }
    }

    public static final class xml {
        public static int method = 0x7f070000;

        private xml() {
        }
    }
}
