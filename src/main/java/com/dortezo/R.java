package com.dortezo;

public final class R {

    private R() {
        // Utility class; never instantiated.
    }

    public static final class drawable {
        public static int ic_dortezo = 0x7f040006;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f080003;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DorteZo = 0x7f090009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0b0000;
        public static int file_paths = 0x7f0b0001;

        private xml() {
        }
    }
}
