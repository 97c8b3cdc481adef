package com.talvifen.hub;

/**
 * 应用资源引用入口。
 */
public final class R {
    private R() {
    }

    /**
     * 图标资源引用。
     */
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;

        private drawable() {
        }
    }

    /**
     * 位图资源引用。
     */
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    /**
     * 颜色资源引用。
     */
    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {
        }
    }

    /**
     * XML 资源引用。
     */
    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
