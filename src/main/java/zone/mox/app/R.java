package zone.mox.app;

/**
 * Resource identifiers for the app's resources.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Mox = 2131689738;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int network_security_config = 2131820547;
        private xml() {}
    }
}
