package fr.garsarel.android;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int astre_signature = 2130771968;
        public static int ic_flamme = 2130771969;
        public static int ic_fond = 2130771970;
        public static int oeil_icone = 2130771971;
        public static int pic_comment = 2130771972;
        public static int pic_courrier = 2130771973;
        public static int pic_famille = 2130771974;
        public static int pic_photos = 2130771975;
        public static int pic_souci = 2130771976;
        public static int vide = 2130771977;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_round = 2130837505;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2130903040;
    }
    public static final class style {
        private style() {}
        public static int Theme_Garsarel = 2130968576;
    }
}
