package com.qualetro.hybridplayer;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int wemenu_spatial_banner = 2131230901;
        public static int wemenu_spatial_icon = 2131230902;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_description = 2131689500;
        public static int app_name = 2131689501;
        public static int hybrid_display_data_failure_detail = 2131689556;
        public static int hybrid_video_render_failed = 2131689557;
        public static int hybrid_video_state_unavailable = 2131689558;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }
}
