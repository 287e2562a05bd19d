package com.evsanix.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int mistic_screen_enter = 2130771992;
        public static int mistic_screen_exit = 2130771993;
        public static int mistic_screen_hold = 2130771994;
        private anim() {}
    }

    public static final class drawable {
        public static int aurora_sky = 2131165270;
        public static int avatar_astronauta = 2131165271;
        public static int avatar_estrela = 2131165272;
        public static int avatar_futebol = 2131165273;
        public static int avatar_gato = 2131165274;
        public static int avatar_leao = 2131165275;
        public static int avatar_panda = 2131165276;
        public static int avatar_raposa = 2131165277;
        public static int avatar_robo = 2131165278;
        public static int avatar_series_10 = 2131165279;
        public static int avatar_series_11 = 2131165280;
        public static int avatar_series_12 = 2131165281;
        public static int avatar_series_13 = 2131165282;
        public static int avatar_series_14 = 2131165283;
        public static int avatar_series_15 = 2131165284;
        public static int avatar_series_8 = 2131165285;
        public static int avatar_series_9 = 2131165286;
        public static int evsanix_app_icon = 2131165287;
        public static int evsanix_brand = 2131165288;
        public static int evsanix_loading_landscape = 2131165289;
        public static int collection_disney = 2131165354;
        public static int collection_globoplay = 2131165355;
        public static int collection_hbo = 2131165356;
        public static int collection_netflix = 2131165357;
        public static int ic_evsanix = 2131165462;
        public static int ic_evsanix_background = 2131165463;
        public static int ic_cast = 2131165470;
        public static int ic_fullscreen = 2131165474;
        public static int mistic_menu_symbol = 2131165653;
        public static int mistic_menu_wordmark = 2131165654;
        public static int mistic_nav_activate = 2131165655;
        public static int mistic_nav_alert = 2131165656;
        public static int mistic_nav_animes = 2131165657;
        public static int mistic_nav_bookmark = 2131165658;
        public static int mistic_nav_favorites = 2131165659;
        public static int mistic_nav_history = 2131165660;
        public static int mistic_nav_home = 2131165661;
        public static int mistic_nav_kids = 2131165662;
        public static int mistic_nav_lists = 2131165663;
        public static int mistic_nav_live = 2131165664;
        public static int mistic_nav_movies = 2131165665;
        public static int mistic_nav_profile = 2131165666;
        public static int mistic_nav_search = 2131165667;
        public static int mistic_nav_series = 2131165668;
        public static int mistic_nav_settings = 2131165669;
        public static int mistic_nav_sports = 2131165670;
        public static int misticplay_app_icon = 2131165671;
        public static int misticplay_symbol = 2131165672;
        public static int misticplay_wordmark = 2131165673;
        public static int tv_app_banner = 2131165760;
        public static int tv_banner = 2131165761;
        private drawable() {}
    }

    public static final class layout {
        public static int evsanix_preview = 2131492892;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_evsanix = 2131558400;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppThemeBase = 2131755014;
        public static int CastDialogTheme = 2131755171;
        public static int MisticDialogMotion = 2131755208;
        public static int MisticProfileDialog = 2131755209;
        private style() {}
    }

    public static final class xml {
        public static int update_paths = 2131886080;
        private xml() {}
    }
}
