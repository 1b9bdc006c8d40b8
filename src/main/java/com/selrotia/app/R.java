package com.selrotia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int icon_background = 0x7f060041;
    }

    public static final class drawable {
        private drawable() {}
        public static int assistant_chatgpt = 0x7f080059;
        public static int assistant_claude = 0x7f08005a;
        public static int assistant_codex = 0x7f08005b;
        public static int assistant_copilot = 0x7f08005c;
        public static int assistant_cursor = 0x7f08005d;
        public static int assistant_gemini = 0x7f08005e;
        public static int assistant_mcp = 0x7f08005f;
        public static int assistant_opencode = 0x7f080060;
        public static int backstage_art = 0x7f080061;
        public static int ic_launcher_foreground = 0x7f080087;
        public static int ic_notification = 0x7f080088;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int asset_statements = 0x7f0e001e;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0f0005;
    }
}
