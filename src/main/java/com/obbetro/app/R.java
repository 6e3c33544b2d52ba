package com.obbetro.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099757;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_lockup_day = 2131230810;
        public static int brand_lockup_night = 2131230811;
        public static int brand_mark_day = 2131230812;
        public static int brand_mark_night = 2131230813;
        public static int cd_car_ct = 2131230822;
        public static int cd_car_my = 2131230823;
        public static int ic_reminder_clock = 2131230885;
        public static int ic_stat_tick = 2131230886;
        public static int widget_box = 2131230903;
        public static int widget_box_on = 2131230904;
        public static int widget_card = 2131230905;
        public static int widget_card_sm = 2131230906;
        public static int widget_grad_btn = 2131230907;
        public static int widget_grad_tile = 2131230908;
        public static int widget_lock = 2131230909;
        public static int widget_lockup = 2131230910;
        public static int widget_mark = 2131230911;
        public static int widget_mic = 2131230912;
    }

    public static final class font {
        private font() {}

        public static int onest = 2131296256;
        public static int outfit = 2131296257;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_monochrome = 2131623938;
    }

    public static final class raw {
        private raw() {}

        public static int check = 2131689472;
        public static int snooze = 2131689475;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755038;
        public static int crew_no_jobs = 2131755072;
        public static int quick_add = 2131755160;
        public static int voice_add = 2131755175;
        public static int widget_list = 2131755176;
        public static int widget_quick = 2131755177;
        public static int widget_today = 2131755178;
        public static int widget_vault = 2131755179;
    }

    public static final class style {
        private style() {}

        public static int Theme_ObbeTro = 2131820824;
    }

    public static final class xml {
        private xml() {}

        public static int scan_paths = 2131951617;
        public static int shortcuts = 2131951618;
        public static int widget_list = 2131951619;
        public static int widget_quick = 2131951620;
        public static int widget_today = 2131951621;
        public static int widget_vault = 2131951622;
    }
}
