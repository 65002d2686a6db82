package ai.cyvidex.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130771968;
        public static int ic_mic = 2130771969;
        public static int ic_more = 2130771970;
        public static int ic_new_chat = 2130771971;
        public static int ic_send = 2130771972;
        public static int ic_stop = 2130771973;
        public static int zllm_logo = 2130771974;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_foreground = 2130837505;
        public static int ic_launcher_round = 2130837506;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130903040;

        private style() {
        }
    }
}
