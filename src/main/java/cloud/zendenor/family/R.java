package cloud.zendenor.family;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int zendenor_icon = 0x7f070057;
    }

    public static final class id {
        private id() {}

        public static int back_button = 0x7f08003e;
        public static int home_button = 0x7f08005b;
        public static int progress = 0x7f080072;
        public static int web_view = 0x7f0800b5;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c001c;
        public static int back = 0x7f0c001d;
        public static int home = 0x7f0c0025;
        public static int retry = 0x7f0c0026;
    }

    public static final class style {
        private style() {}

        public static int Theme_ZendenorFamily = 0x7f0d010a;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;
    }
}
