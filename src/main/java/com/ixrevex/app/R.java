package com.ixrevex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg_black = 0x7f050021;
        public static int bg_card = 0x7f050022;
        public static int black = 0x7f050023;
        public static int dark_gray = 0x7f050043;
        public static int grey_text = 0x7f050072;
        public static int neon_green = 0x7f050305;
        public static int black_transparent_50 = 0x7f050024;
        public static int black_transparent_70 = 0x7f050025;
        public static int neon_green_soft = 0x7f050306;
        public static int ic_launcher_background = 0x7f050075;
        public static int white = 0x7f050326;
        public static int nav_color_selector = 0x7f050304;
        public static int switch_thumb_off = 0x7f05031d;
        public static int switch_thumb_on = 0x7f05031e;
        public static int switch_track_off = 0x7f050320;
        public static int switch_track_on = 0x7f050321;
        public static int switch_track = 0x7f05031f;
    }

    public static final class drawable {
        private drawable() {}
        public static int ixrevex_logo = 0x7f0700ce;
        public static int neon_button = 0x7f07010c;
        public static int neon_edittext = 0x7f07010d;
        public static int neon_outline_button = 0x7f07010e;
        public static int neon_round = 0x7f07010f;
        public static int ixrevex_splash = 0x7f0700d0;
        public static int dialog_background = 0x7f0700a1;
        public static int icon = 0x7f0700cc;
        public static int ic_launcher_foreground = 0x7f0700b8;
        public static int ic_launcher_background = 0x7f0700b7;
        public static int ic_magic = 0x7f0700bc;
        public static int ic_help_24 = 0x7f0700b2;
        public static int ic_upload = 0x7f0700cb;
        public static int before_after_handle_bg = 0x7f07007e;
        public static int ic_back = 0x7f0700a7;
        public static int ic_star_border_black_24dp = 0x7f0700ca;
        public static int ic_profile = 0x7f0700c5;
        public static int ic_home_black_24dp = 0x7f0700b4;
        public static int ic_settings_black_24dp = 0x7f0700c7;
        public static int ic_crown_premium = 0x7f0700b0;
        public static int ixrevex_logo_dark = 0x7f0700cf;
        public static int switch_thumb = 0x7f07011f;
        public static int badge_free = 0x7f07007d;
        public static int bg_button_neon = 0x7f07007f;
        public static int bg_dialog_rounded = 0x7f070080;
        public static int dialog_neon_card_bg = 0x7f0700a2;
        public static int ic_arrow_forward_24 = 0x7f0700a6;
        public static int ic_description_24 = 0x7f0700b1;
        public static int ic_home = 0x7f0700b3;
        public static int ic_info_24 = 0x7f0700b5;
        public static int ic_notifications_24 = 0x7f0700c1;
        public static int ic_shield_24 = 0x7f0700c8;
        public static int ic_spark_neon = 0x7f0700c9;
    }

    public static final class id {
        private id() {}
        public static int contentContainer = 0x7f080099;
        public static int logoImage = 0x7f08012e;
        public static int emailInput = 0x7f0800d6;
        public static int btnLogout = 0x7f080073;
        public static int emailCard = 0x7f0800d5;
        public static int userEmailText = 0x7f080233;
        public static int comingSoonBanner = 0x7f080091;
        public static int profileHeader = 0x7f0801aa;
        public static int beforeAfterContainer = 0x7f080060;
        public static int btnReset = 0x7f080075;
        public static int footerText = 0x7f0800ef;
        public static int beforeAfterView = 0x7f080061;
        public static int arrowRight = 0x7f080057;
        public static int arrowLeft = 0x7f080056;
        public static int handleIcon = 0x7f080101;
        public static int handle = 0x7f080100;
        public static int enhanceProgressOverlay = 0x7f0800db;
        public static int txtEnhancing = 0x7f08022d;
        public static int enhanceProgressBar = 0x7f0800da;
        public static int loadingOverlay = 0x7f08012b;
        public static int progressBar = 0x7f0801ab;
        public static int actionButtons = 0x7f080031;
        public static int titleText = 0x7f08021b;
        public static int subtitleText = 0x7f0801f7;
        public static int dialogButtons = 0x7f0800b2;
        public static int btnLeft = 0x7f080072;
        public static int btnMiddle = 0x7f080074;
        public static int btnRight = 0x7f080076;
        public static int dialogRoot = 0x7f0800b6;
        public static int dialogMessage = 0x7f0800b5;
        public static int btnContinue = 0x7f080071;
        public static int txtEnhancePercent = 0x7f08022c;
        public static int mainRoot = 0x7f080130;
        public static int versionText = 0x7f080234;
        public static int btnShare = 0x7f080078;
        public static int profileCard = 0x7f0801a9;
        public static int settingsTitle = 0x7f0801d0;
        public static int bottomNav = 0x7f080067;
        public static int logo = 0x7f08012d;
        public static int dialogTitle = 0x7f0800b7;
        public static int dialogCloseButton = 0x7f0800b4;
        public static int btnSave = 0x7f080077;
        public static int aboutRow = 0x7f08000e;
        public static int divider2 = 0x7f0800c0;
        public static int divider4 = 0x7f0800c2;
        public static int fullscreenImageView = 0x7f0800f5;
        public static int helpRow = 0x7f080103;
        public static int termsRow = 0x7f080207;
        public static int btnUploadFree = 0x7f080079;
        public static int dialogCard = 0x7f0800b3;
        public static int divider3 = 0x7f0800c1;
        public static int dividerBar = 0x7f0800c3;
        public static int fragmentContainer = 0x7f0800f1;
        public static int freeContentRoot = 0x7f0800f3;
        public static int homeRoot = 0x7f08010a;
        public static int loadingSpinner = 0x7f08012c;
        public static int moreHeader = 0x7f080153;
        public static int nav_home = 0x7f08016d;
        public static int nav_settings = 0x7f08016e;
        public static int privacyRow = 0x7f0801a8;
        public static int splashProgress = 0x7f0801e2;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001d;
        public static int fragment_home = 0x7f0b0035;
        public static int fragment_settings = 0x7f0b0036;
        public static int activity_login = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001e;
        public static int dialog_custom_info = 0x7f0b0032;
        public static int dialog_fullscreen_image = 0x7f0b0033;
        public static int dialog_neon_confirm = 0x7f0b0034;
    }

    public static final class menu {
        private menu() {}

        public static int nav_menu = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001e;
        public static int back_instruction = 0x7f110020;
        public static int gcm_defaultSenderId = 0x7f110052;
        public static int google_api_key = 0x7f110053;
        public static int google_app_id = 0x7f110054;
        public static int google_crash_reporting_api_key = 0x7f110055;
        public static int google_storage_bucket = 0x7f110056;
        public static int project_id = 0x7f11010e;
    }

    public static final class style {
        private style() {}
        public static int CustomAlertDialog = 0x7f120122;
        public static int CustomDialogButton = 0x7f120123;
        public static int NavText = 0x7f12013d;
        public static int NeonDialog = 0x7f12013e;
        public static int Theme_Ixrevex = 0x7f120232;
        public static int Theme_Ixrevex_Splash = 0x7f120233;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
    }
}
