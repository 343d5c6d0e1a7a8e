package com.bravario.app;

/**
 * Resource id constants for the app's string, style and mipmap resources.
 */
public final class R {

    private R() {
        // prevent instantiation of the R holder class
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BravaRio = 0x7f0a0008;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }
}
