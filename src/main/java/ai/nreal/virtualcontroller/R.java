package ai.nreal.virtualcontroller;

/**
 * Auto-generated stub
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int app_hover = 0x7f010000;
        public static final int app_normal = 0x7f010001;
        public static final int appbutton_selector = 0x7f010002;
        public static final int controllerlogo = 0x7f010003;
        public static final int home_hover = 0x7f010004;
        public static final int home_normal = 0x7f010005;
        public static final int homebutton_selector = 0x7f010006;
        public static final int touchbutton_selector = 0x7f010007;
        public static final int touchpanel_hover = 0x7f010008;
        public static final int touchpanel_normal = 0x7f010009;

        private drawable() {
        }
    }

    public static final class id {
        public static final int appButton = 0x7f020000;
        public static final int homeButton = 0x7f020001;
        public static final int imageView = 0x7f020002;
        public static final int touchPanel = 0x7f020003;

        private id() {
        }
    }

    public static final class layout {
        public static final int virtualcontroller_fragment = 0x7f030000;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f050000;

        private string() {
        }
    }
}
