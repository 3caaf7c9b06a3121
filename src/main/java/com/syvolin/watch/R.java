package com.syvolin.watch;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427357;
        public static int activity_control = 2131427356;
        public static int activity_notice = 2131427358;
        private layout() {}
    }

    public static final class id {
        public static int deviceName = 2131230876;
        public static int status = 2131231159;
        public static int scan = 2131231106;
        public static int log = 2131230973;

        public static int rowControl = 2131231099;
        public static int rowNotice = 2131231100;

        public static int back = 2131230810;
        public static int wake = 2131231233;
        public static int inbox = 2131230953;
        public static int brightDown = 2131230823;
        public static int brightUp = 2131230824;
        public static int flash = 2131230922;
        public static int volDown = 2131231231;
        public static int volUp = 2131231232;
        public static int fwd = 2131230929;
        public static int steps = 2131231160;

        public static int allowNotice = 2131230796;
        public static int testMsg = 2131231180;
        private id() {}
    }

    public static final class color {
        public static int bg = 2131034145;
        public static int card = 2131034156;
        public static int text = 2131034887;
        public static int muted = 2131034864;
        public static int cyan = 2131034161;
        private color() {}
    }

    public static final class style {
        public static int Theme_SyvoLinWatch = 2131690100;

        public static int Widget_SyvoLin_Button = 2131690599;
        public static int Widget_SyvoLin_Button_Outlined = 2131690600;
        public static int Widget_SyvoLin_Button_Text = 2131690602;
        public static int Widget_SyvoLin_Button_Pill = 2131690601;
        private style() {}
    }

    public static final class drawable {
        public static int bg_card = 2131165305;
        public static int ic_chevron = 2131165326;
        public static int ic_row_control = 2131165337;
        public static int ic_watch = 2131165340;
        public static int ic_row_notice = 2131165338;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }
}
