package com.obrinex.appgalleryupdatehandler;

public final class R {
    private R() {}

    public static final class attr {
        public static final int button_style = 0x7f020044;
        public static final int button_style_cancel = 0x7f020045;
        public static final int layout_style = 0x7f0200a5;
        public static final int text_view_style = 0x7f0200fa;
        public static final int title_color = 0x7f02010f;
        private attr() {}
    }

    public static final class color {
        public static final int amazon_accent = 0x7f04001a;
        public static final int amazon_base = 0x7f04001b;
        public static final int emui_color_gray_1 = 0x7f040036;
        public static final int emui_color_gray_10 = 0x7f040037;
        public static final int emui_color_gray_7 = 0x7f040038;
        public static final int google_accent = 0x7f04003d;
        public static final int google_base = 0x7f04003e;
        public static final int google_disagree = 0x7f04003f;
        public static final int upsdk_color_gray_1 = 0x7f040067;
        public static final int upsdk_color_gray_10 = 0x7f040068;
        public static final int upsdk_color_gray_7 = 0x7f040069;
        private color() {}
    }

    public static final class dimen {
        public static final int upsdk_margin_l = 0x7f05007b;
        public static final int upsdk_margin_m = 0x7f05007c;
        public static final int upsdk_margin_xs = 0x7f05007d;
        public static final int upsdk_master_body_2 = 0x7f05007e;
        public static final int upsdk_master_subtitle = 0x7f05007f;
        private dimen() {}
    }

    public static final class drawable {
        public static final int amazon_button = 0x7f060054;
        public static final int amazon_layout = 0x7f060055;
        public static final int google_button = 0x7f060056;
        public static final int google_button_disagree = 0x7f060057;
        public static final int google_layout = 0x7f060058;
        public static final int upsdk_cancel_bg = 0x7f060068;
        public static final int upsdk_cancel_normal = 0x7f060069;
        public static final int upsdk_cancel_pressed_bg = 0x7f06006a;
        public static final int upsdk_third_download_bg = 0x7f06006b;
        private drawable() {}
    }

    public static final class id {
        public static final int SCROLLER_ID = 0x7f070004;
        public static final int action = 0x7f070028;
        public static final int activity_start = 0x7f07003d;
        public static final int allsize_textview = 0x7f070041;
        public static final int appsize_textview = 0x7f070043;
        public static final int back_policy_button = 0x7f070045;
        public static final int cancel_bg = 0x7f070050;
        public static final int cancel_imageview = 0x7f070051;
        public static final int content_layout = 0x7f07005c;
        public static final int content_textview = 0x7f07005d;
        public static final int divider = 0x7f070064;
        public static final int download_info_progress = 0x7f070065;
        public static final int enable_service_text = 0x7f070067;
        public static final int gdpr_activity_text = 0x7f070070;
        public static final int gdpr_webview = 0x7f070072;
        public static final int hms_message_text = 0x7f070074;
        public static final int hms_progress_bar = 0x7f070075;
        public static final int hms_progress_text = 0x7f070076;
        public static final int name_layout = 0x7f070088;
        public static final int name_textview = 0x7f070089;
        public static final int policy_agree_button = 0x7f070096;
        public static final int policy_disagree_button = 0x7f070097;
        public static final int policy_okay_button = 0x7f070098;
        public static final int scroll_layout = 0x7f0700a4;
        public static final int size_layout = 0x7f0700b4;
        public static final int third_app_dl_progress_text = 0x7f0700d0;
        public static final int third_app_dl_progressbar = 0x7f0700d1;
        public static final int third_app_warn_text = 0x7f0700d2;
        public static final int version_layout = 0x7f0700dd;
        public static final int version_textview = 0x7f0700de;
        private id() {}
    }

    public static final class layout {
        public static final int activity_endisable_service = 0x7f09001c;
        public static final int activity_gdpr_base_full = 0x7f09001d;
        public static final int activity_gdpr_base_single = 0x7f09001e;
        public static final int activity_gdpr_register = 0x7f09001f;
        public static final int hms_download_progress = 0x7f090023;
        public static final int upsdk_app_dl_progress_dialog = 0x7f090038;
        public static final int upsdk_ota_update_view = 0x7f090039;
        private layout() {}
    }

    public static final class string {
        public static final int agree_policy_button = 0x7f0c0041;
        public static final int app_name = 0x7f0c0042;
        public static final int back_policy_button = 0x7f0c0043;
        public static final int cancel_policy_button = 0x7f0c0044;
        public static final int gdpr_activity_text = 0x7f0c0046;
        public static final int hms_abort = 0x7f0c0047;
        public static final int hms_abort_message = 0x7f0c0048;
        public static final int hms_bindfaildlg_message = 0x7f0c0049;
        public static final int hms_bindfaildlg_title = 0x7f0c004a;
        public static final int hms_cancel = 0x7f0c004b;
        public static final int hms_check_failure = 0x7f0c004c;
        public static final int hms_checking = 0x7f0c004d;
        public static final int hms_confirm = 0x7f0c004e;
        public static final int hms_download_failure = 0x7f0c004f;
        public static final int hms_download_no_space = 0x7f0c0050;
        public static final int hms_download_retry = 0x7f0c0051;
        public static final int hms_downloading_loading = 0x7f0c0052;
        public static final int hms_install = 0x7f0c0053;
        public static final int hms_install_message = 0x7f0c0054;
        public static final int hms_retry = 0x7f0c0055;
        public static final int hms_update = 0x7f0c0056;
        public static final int hms_update_continue = 0x7f0c0057;
        public static final int hms_update_message = 0x7f0c0058;
        public static final int hms_update_message_new = 0x7f0c0059;
        public static final int hms_update_nettype = 0x7f0c005a;
        public static final int hms_update_title = 0x7f0c005b;
        public static final int ok_policy_button = 0x7f0c0060;
        public static final int upsdk_app_download_info_new = 0x7f0c0063;
        public static final int upsdk_app_download_installing = 0x7f0c0064;
        public static final int upsdk_app_size = 0x7f0c0065;
        public static final int upsdk_app_version = 0x7f0c0066;
        public static final int upsdk_appstore_install = 0x7f0c0067;
        public static final int upsdk_cancel = 0x7f0c0068;
        public static final int upsdk_checking_update_prompt = 0x7f0c0069;
        public static final int upsdk_choice_update = 0x7f0c006a;
        public static final int upsdk_detail = 0x7f0c006b;
        public static final int upsdk_getting_message_fail_prompt_toast = 0x7f0c006c;
        public static final int upsdk_mobile_dld_warn = 0x7f0c006d;
        public static final int upsdk_no_available_network_prompt_toast = 0x7f0c006e;
        public static final int upsdk_ota_app_name = 0x7f0c006f;
        public static final int upsdk_ota_cancel = 0x7f0c0070;
        public static final int upsdk_ota_force_cancel_new = 0x7f0c0071;
        public static final int upsdk_ota_notify_updatebtn = 0x7f0c0072;
        public static final int upsdk_ota_title = 0x7f0c0073;
        public static final int upsdk_storage_utils = 0x7f0c0074;
        public static final int upsdk_store_url = 0x7f0c0075;
        public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 0x7f0c0076;
        public static final int upsdk_third_app_dl_install_failed = 0x7f0c0077;
        public static final int upsdk_third_app_dl_sure_cancel_download = 0x7f0c0078;
        public static final int upsdk_update_check_no_new_version = 0x7f0c0079;
        private string() {}
    }

    public static final class style {
        public static final int Amazon = 0x7f0d0002;
        public static final int Amazon_BaseLayout = 0x7f0d0003;
        public static final int Amazon_Button = 0x7f0d0004;
        public static final int Amazon_TextView = 0x7f0d0005;
        public static final int Base = 0x7f0d0009;
        public static final int Google = 0x7f0d00aa;
        public static final int Google_BaseLayout = 0x7f0d00ab;
        public static final int Google_Button = 0x7f0d00ac;
        public static final int Google_ButtonCancel = 0x7f0d00ad;
        public static final int Google_TextView = 0x7f0d00ae;
        private style() {}
    }
}
