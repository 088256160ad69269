package com.dorbetix.tablet;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int blue = 0x7f050022;
        public static int btn_fourth_normal_color = 0x7f05002d;
        public static int btn_normal_color = 0x7f05002e;
        public static int btn_second_normal_color = 0x7f05002f;
        public static int btn_third_normal_color = 0x7f050030;
        public static int divider_color = 0x7f05006e;
        public static int float_btn_big_bc = 0x7f050071;
        public static int green = 0x7f050074;
        public static int normal_text_color = 0x7f050305;
        public static int page_background_color = 0x7f050308;
        public static int purple_200 = 0x7f050312;
        public static int purple_500 = 0x7f050313;
        public static int purple_700 = 0x7f050314;
        public static int red = 0x7f050315;
        public static int switch_item_text_color = 0x7f05031c;
        public static int switch_list_background = 0x7f05031d;
        public static int teal_200 = 0x7f050324;
        public static int teal_700 = 0x7f050325;
        public static int translucent_float_btn_big_bc = 0x7f050328;
        public static int white = 0x7f050329;

        private color() {}
    }

    public static final class dimen {
        public static int divider_height = 0x7f060093;
        public static int divider_left_margin = 0x7f060094;
        public static int float_btn_big_size = 0x7f060098;
        public static int float_btn_big_text_size = 0x7f060099;
        public static int float_btn_layer_inner_radius = 0x7f06009a;
        public static int float_btn_layer_inner_size = 0x7f06009b;
        public static int float_btn_layer_middle_radius = 0x7f06009c;
        public static int float_btn_layer_middle_size = 0x7f06009d;
        public static int float_btn_layer_outer_radius = 0x7f06009e;
        public static int float_btn_layer_outer_size = 0x7f06009f;
        public static int float_btn_list_radius = 0x7f0600a0;
        public static int float_btn_radius = 0x7f0600a1;
        public static int float_btn_small_padding = 0x7f0600a2;
        public static int float_btn_small_radius = 0x7f0600a3;
        public static int float_btn_small_size = 0x7f0600a4;
        public static int float_menu_elevation = 0x7f0600a5;
        public static int image_normal_size = 0x7f0600ad;
        public static int main_screen_left_right_guide_line = 0x7f060235;
        public static int normal_text_font_size = 0x7f060321;
        public static int switch_item_padding = 0x7f06033f;
        public static int switch_list_item_padding = 0x7f060340;
        public static int switch_thumb_stroke_width = 0x7f060341;
        public static int switch_track_height = 0x7f060342;
        public static int switch_track_width = 0x7f060343;
        public static int view_margin = 0x7f06034c;
        public static int view_small_padding = 0x7f06034d;
        public static int view_tiny_padding = 0x7f06034e;
        public static int wide_btn_height = 0x7f06034f;

        private dimen() {}
    }

    public static final class drawable {
        public static int add_major = 0x7f070077;
        public static int alpha_animation = 0x7f070078;
        public static int dash_radiu_grey = 0x7f070099;
        public static int divider = 0x7f07009f;
        public static int float_btn_setting = 0x7f0700a0;
        public static int ic_launcher_background = 0x7f0700af;
        public static int ic_launcher_foreground = 0x7f0700b0;
        public static int ic_launcher_monochrome = 0x7f0700b1;
        public static int ic_notification = 0x7f0700b9;
        public static int launch_background = 0x7f0700bd;
        public static int launch_splash_icon_placeholder = 0x7f0700be;
        public static int launch_splash_logo = 0x7f0700bf;
        public static int layout_animation = 0x7f0700c0;
        public static int switch_command = 0x7f07010e;
        public static int theme = 0x7f070110;

        private drawable() {}
    }

    public static final class id {
        public static int cardView = 0x7f080079;
        public static int card_view = 0x7f08007a;
        public static int descriptionTextView = 0x7f0800a6;
        public static int divider = 0x7f0800b4;
        public static int float_widow_btn = 0x7f0800db;
        public static int float_window_big_list = 0x7f0800dc;
        public static int headerText = 0x7f0800ea;
        public static int item_icon = 0x7f080103;
        public static int item_setting_content_add_image = 0x7f080104;
        public static int item_setting_content_room_image = 0x7f080105;
        public static int item_setting_content_text = 0x7f080106;
        public static int item_text = 0x7f080107;
        public static int linearLayoutCompat = 0x7f080114;
        public static int stack_floating_window = 0x7f0801e1;
        public static int textView = 0x7f080206;

        private id() {}
    }

    public static final class layout {
        public static int floating_big_item_content_view = 0x7f0b0033;
        public static int item_setting_content_view = 0x7f0b0037;
        public static int layout_test = 0x7f0b0038;
        public static int list_header = 0x7f0b0039;
        public static int list_item = 0x7f0b003a;
        public static int stack_floating = 0x7f0b0089;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f100021;
        public static int list_title = 0x7f10005d;
        public static int shortcut_title = 0x7f1000ce;
        public static int switch_in_progress = 0x7f1000d3;
        public static int switch_notification_channel_name = 0x7f1000d4;
        public static int welcome_message = 0x7f1000d7;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f11012c;
        public static int NormalTheme = 0x7f110141;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        public static int locales_config = 0x7f130002;
        public static int network_security_config = 0x7f130003;

        private xml() {}
    }

}
