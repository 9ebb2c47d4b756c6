package com.dalrarel.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_lock = 2131230822;

        public static int ic_stat_alarm = 2131230823;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int Theme_DalraRel = 2131624207;
    }
}
