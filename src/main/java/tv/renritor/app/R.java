package tv.renritor.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int tv_banner = 2131230903;
        private drawable() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131755036;
        private string() {}
    }

    public static final class style {
        public static final int Theme_RenritorTv = 2131820847;
        private style() {}
    }

    public static final class xml {
        public static final int net = 2131951616;
        private xml() {}
    }
}
