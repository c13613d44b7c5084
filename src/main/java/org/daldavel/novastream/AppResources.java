/*
 * Holds integer Android resource identifiers, grouped by resource type into nested holder classes
 * that cannot be instantiated.
 */
package org.daldavel.novastream;

public final class AppResources {

    private AppResources() {}

    public static final class color {
        /**
         * These fields are static but not final, so they are not compile-time constants and
         * callers read their current values at run time.
         */
        public static int ic_launcher_background = 0x7f060040;
        public static int launch_screen_background = 0x7f060041;

        private color() {}
    }

    public static final class drawable {
        public static int background = 0x7f08004f;
        public static int ic_launcher_foreground = 0x7f0800af;
        public static int launch_background = 0x7f0800b0;
        public static int tv_banner = 0x7f0800c5;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1100c1;
        public static int NormalTheme = 0x7f1100c2;

        private style() {}
    }

    public static final class xml {
        public static int file_provider_paths = 0x7f130000;
        public static int network_security_config = 0x7f130002;

        private xml() {}
    }
}
