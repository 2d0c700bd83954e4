package com.elvozo.app;

public final class R {
  private R() {}

  public static final class anim {
    public static int contacts_sheet_enter = 0x7f010018;

    public static int contacts_sheet_exit = 0x7f010019;

    private anim() {}
  }

  public static final class color {
    public static int app_theme_dark_accent = 0x7f05001d;

    public static int app_theme_dark_blue = 0x7f05001e;

    public static int app_theme_dark_bluewash = 0x7f05001f;

    public static int app_theme_dark_border = 0x7f050020;

    public static int app_theme_dark_chartheader = 0x7f050021;

    public static int app_theme_dark_danger = 0x7f050022;

    public static int app_theme_dark_dangerwash = 0x7f050023;

    public static int app_theme_dark_disabled = 0x7f050024;

    public static int app_theme_dark_field = 0x7f050025;

    public static int app_theme_dark_hit = 0x7f050026;

    public static int app_theme_dark_miss = 0x7f050027;

    public static int app_theme_dark_muted = 0x7f050028;

    public static int app_theme_dark_onprimary = 0x7f050029;

    public static int app_theme_dark_onswitch = 0x7f05002a;

    public static int app_theme_dark_page = 0x7f05002b;

    public static int app_theme_dark_panel = 0x7f05002c;

    public static int app_theme_dark_primary = 0x7f05002d;

    public static int app_theme_dark_purple = 0x7f05002e;

    public static int app_theme_dark_purplewash = 0x7f05002f;

    public static int app_theme_dark_switchoff = 0x7f050030;

    public static int app_theme_dark_switchon = 0x7f050031;

    public static int app_theme_dark_text = 0x7f050032;

    public static int app_theme_dark_warning = 0x7f050033;

    public static int app_theme_dark_warningwash = 0x7f050034;

    public static int app_theme_dark_wash = 0x7f050035;

    public static int app_theme_light_accent = 0x7f050036;

    public static int app_theme_light_blue = 0x7f050037;

    public static int app_theme_light_bluewash = 0x7f050038;

    public static int app_theme_light_border = 0x7f050039;

    public static int app_theme_light_chartheader = 0x7f05003a;

    public static int app_theme_light_danger = 0x7f05003b;

    public static int app_theme_light_dangerwash = 0x7f05003c;

    public static int app_theme_light_disabled = 0x7f05003d;

    public static int app_theme_light_field = 0x7f05003e;

    public static int app_theme_light_hit = 0x7f05003f;

    public static int app_theme_light_miss = 0x7f050040;

    public static int app_theme_light_muted = 0x7f050041;

    public static int app_theme_light_onprimary = 0x7f050042;

    public static int app_theme_light_onswitch = 0x7f050043;

    public static int app_theme_light_page = 0x7f050044;

    public static int app_theme_light_panel = 0x7f050045;

    public static int app_theme_light_primary = 0x7f050046;

    public static int app_theme_light_purple = 0x7f050047;

    public static int app_theme_light_purplewash = 0x7f050048;

    public static int app_theme_light_switchoff = 0x7f050049;

    public static int app_theme_light_switchon = 0x7f05004a;

    public static int app_theme_light_text = 0x7f05004b;

    public static int app_theme_light_warning = 0x7f05004c;

    public static int app_theme_light_warningwash = 0x7f05004d;

    public static int app_theme_light_wash = 0x7f05004e;

    public static int app_theme_navy_accent = 0x7f05004f;

    public static int app_theme_navy_blue = 0x7f050050;

    public static int app_theme_navy_bluewash = 0x7f050051;

    public static int app_theme_navy_border = 0x7f050052;

    public static int app_theme_navy_chartheader = 0x7f050053;

    public static int app_theme_navy_danger = 0x7f050054;

    public static int app_theme_navy_dangerwash = 0x7f050055;

    public static int app_theme_navy_disabled = 0x7f050056;

    public static int app_theme_navy_field = 0x7f050057;

    public static int app_theme_navy_hit = 0x7f050058;

    public static int app_theme_navy_miss = 0x7f050059;

    public static int app_theme_navy_muted = 0x7f05005a;

    public static int app_theme_navy_onprimary = 0x7f05005b;

    public static int app_theme_navy_onswitch = 0x7f05005c;

    public static int app_theme_navy_page = 0x7f05005d;

    public static int app_theme_navy_panel = 0x7f05005e;

    public static int app_theme_navy_primary = 0x7f05005f;

    public static int app_theme_navy_purple = 0x7f050060;

    public static int app_theme_navy_purplewash = 0x7f050061;

    public static int app_theme_navy_switchoff = 0x7f050062;

    public static int app_theme_navy_switchon = 0x7f050063;

    public static int app_theme_navy_text = 0x7f050064;

    public static int app_theme_navy_warning = 0x7f050065;

    public static int app_theme_navy_warningwash = 0x7f050066;

    public static int app_theme_navy_wash = 0x7f050067;

    public static int app_theme_original_accent = 0x7f050068;

    public static int app_theme_original_blue = 0x7f050069;

    public static int app_theme_original_bluewash = 0x7f05006a;

    public static int app_theme_original_border = 0x7f05006b;

    public static int app_theme_original_chartheader = 0x7f05006c;

    public static int app_theme_original_danger = 0x7f05006d;

    public static int app_theme_original_dangerwash = 0x7f05006e;

    public static int app_theme_original_disabled = 0x7f05006f;

    public static int app_theme_original_field = 0x7f050070;

    public static int app_theme_original_hit = 0x7f050071;

    public static int app_theme_original_miss = 0x7f050072;

    public static int app_theme_original_muted = 0x7f050073;

    public static int app_theme_original_onprimary = 0x7f050074;

    public static int app_theme_original_onswitch = 0x7f050075;

    public static int app_theme_original_page = 0x7f050076;

    public static int app_theme_original_panel = 0x7f050077;

    public static int app_theme_original_primary = 0x7f050078;

    public static int app_theme_original_purple = 0x7f050079;

    public static int app_theme_original_purplewash = 0x7f05007a;

    public static int app_theme_original_switchoff = 0x7f05007b;

    public static int app_theme_original_switchon = 0x7f05007c;

    public static int app_theme_original_text = 0x7f05007d;

    public static int app_theme_original_warning = 0x7f05007e;

    public static int app_theme_original_warningwash = 0x7f05007f;

    public static int app_theme_original_wash = 0x7f050080;

    public static int app_theme_sand_accent = 0x7f050081;

    public static int app_theme_sand_blue = 0x7f050082;

    public static int app_theme_sand_bluewash = 0x7f050083;

    public static int app_theme_sand_border = 0x7f050084;

    public static int app_theme_sand_chartheader = 0x7f050085;

    public static int app_theme_sand_danger = 0x7f050086;

    public static int app_theme_sand_dangerwash = 0x7f050087;

    public static int app_theme_sand_disabled = 0x7f050088;

    public static int app_theme_sand_field = 0x7f050089;

    public static int app_theme_sand_hit = 0x7f05008a;

    public static int app_theme_sand_miss = 0x7f05008b;

    public static int app_theme_sand_muted = 0x7f05008c;

    public static int app_theme_sand_onprimary = 0x7f05008d;

    public static int app_theme_sand_onswitch = 0x7f05008e;

    public static int app_theme_sand_page = 0x7f05008f;

    public static int app_theme_sand_panel = 0x7f050090;

    public static int app_theme_sand_primary = 0x7f050091;

    public static int app_theme_sand_purple = 0x7f050092;

    public static int app_theme_sand_purplewash = 0x7f050093;

    public static int app_theme_sand_switchoff = 0x7f050094;

    public static int app_theme_sand_switchon = 0x7f050095;

    public static int app_theme_sand_text = 0x7f050096;

    public static int app_theme_sand_warning = 0x7f050097;

    public static int app_theme_sand_warningwash = 0x7f050098;

    public static int app_theme_sand_wash = 0x7f050099;

    public static int app_theme_teal_accent = 0x7f05009a;

    public static int app_theme_teal_blue = 0x7f05009b;

    public static int app_theme_teal_bluewash = 0x7f05009c;

    public static int app_theme_teal_border = 0x7f05009d;

    public static int app_theme_teal_chartheader = 0x7f05009e;

    public static int app_theme_teal_danger = 0x7f05009f;

    public static int app_theme_teal_dangerwash = 0x7f0500a0;

    public static int app_theme_teal_disabled = 0x7f0500a1;

    public static int app_theme_teal_field = 0x7f0500a2;

    public static int app_theme_teal_hit = 0x7f0500a3;

    public static int app_theme_teal_miss = 0x7f0500a4;

    public static int app_theme_teal_muted = 0x7f0500a5;

    public static int app_theme_teal_onprimary = 0x7f0500a6;

    public static int app_theme_teal_onswitch = 0x7f0500a7;

    public static int app_theme_teal_page = 0x7f0500a8;

    public static int app_theme_teal_panel = 0x7f0500a9;

    public static int app_theme_teal_primary = 0x7f0500aa;

    public static int app_theme_teal_purple = 0x7f0500ab;

    public static int app_theme_teal_purplewash = 0x7f0500ac;

    public static int app_theme_teal_switchoff = 0x7f0500ad;

    public static int app_theme_teal_switchon = 0x7f0500ae;

    public static int app_theme_teal_text = 0x7f0500af;

    public static int app_theme_teal_warning = 0x7f0500b0;

    public static int app_theme_teal_warningwash = 0x7f0500b1;

    public static int app_theme_teal_wash = 0x7f0500b2;

    public static int brand_background = 0x7f0500b7;

    public static int brand_green = 0x7f0500b8;

    public static int brand_green_dark = 0x7f0500b9;

    public static int calculator_blue_border = 0x7f0500c2;

    public static int calculator_blue_bottom = 0x7f0500c3;

    public static int calculator_blue_top = 0x7f0500c4;

    public static int calculator_border = 0x7f0500c5;

    public static int calculator_button = 0x7f0500c6;

    public static int calculator_button_border = 0x7f0500c7;

    public static int calculator_button_bottom = 0x7f0500c8;

    public static int calculator_button_hover = 0x7f0500c9;

    public static int calculator_button_top = 0x7f0500ca;

    public static int calculator_card = 0x7f0500cb;

    public static int calculator_card_soft = 0x7f0500cc;

    public static int calculator_gold_border = 0x7f0500cd;

    public static int calculator_gold_bottom = 0x7f0500ce;

    public static int calculator_gold_top = 0x7f0500cf;

    public static int calculator_green = 0x7f0500d0;

    public static int calculator_green_border = 0x7f0500d1;

    public static int calculator_green_bottom = 0x7f0500d2;

    public static int calculator_green_top = 0x7f0500d3;

    public static int calculator_input = 0x7f0500d4;

    public static int calculator_legacy_bg = 0x7f0500d5;

    public static int calculator_legacy_bg_deep = 0x7f0500d6;

    public static int calculator_legacy_heading = 0x7f0500d7;

    public static int calculator_legacy_ink = 0x7f0500d8;

    public static int calculator_legacy_input = 0x7f0500d9;

    public static int calculator_legacy_input_line = 0x7f0500da;

    public static int calculator_legacy_intro_bottom = 0x7f0500db;

    public static int calculator_legacy_intro_top = 0x7f0500dc;

    public static int calculator_legacy_line = 0x7f0500dd;

    public static int calculator_legacy_muted = 0x7f0500de;

    public static int calculator_legacy_panel_bottom = 0x7f0500df;

    public static int calculator_legacy_panel_top = 0x7f0500e0;

    public static int calculator_legacy_success = 0x7f0500e1;

    public static int calculator_legacy_toolbar = 0x7f0500e2;

    public static int calculator_muted = 0x7f0500e3;

    public static int calculator_option_selected = 0x7f0500e4;

    public static int calculator_primary = 0x7f0500e5;

    public static int calculator_rail = 0x7f0500e6;

    public static int calculator_red = 0x7f0500e7;

    public static int calculator_result = 0x7f0500e8;

    public static int calculator_result_background = 0x7f0500e9;

    public static int calculator_result_text = 0x7f0500ea;

    public static int calculator_teal = 0x7f0500eb;

    public static int calculator_text = 0x7f0500ec;

    public static int calculator_workspace = 0x7f0500ed;

    public static int calculator_yellow = 0x7f0500ee;

    public static int chat_badge_red = 0x7f0500f1;

    public static int chat_bg = 0x7f0500f2;

    public static int chat_bubble_mine = 0x7f0500f3;

    public static int chat_bubble_other = 0x7f0500f4;

    public static int chat_bubble_other_border = 0x7f0500f5;

    public static int chat_divider = 0x7f0500f6;

    public static int chat_home_header = 0x7f0500f7;

    public static int chat_send_disabled = 0x7f0500f8;

    public static int chat_text_primary = 0x7f0500f9;

    public static int chat_text_secondary = 0x7f0500fa;

    public static int chat_text_system = 0x7f0500fb;

    public static int chat_text_time = 0x7f0500fc;

    private color() {}
  }

  public static final class dimen {
    public static int exo_styled_progress_margin_bottom = 0x7f06007b;

    private dimen() {}
  }

  public static final class drawable {
    public static int ai_logo_elvozo = 0x7f07004f;

    public static int calculator_glass_dialog = 0x7f070058;

    public static int chat_action_voice = 0x7f070059;

    public static int chat_badge_circle = 0x7f07005a;

    public static int chat_btn_send_bg = 0x7f07005b;

    public static int chat_bubble_mine = 0x7f07005c;

    public static int chat_bubble_other = 0x7f07005d;

    public static int chat_chip_bg = 0x7f07005e;

    public static int chat_dot_off = 0x7f07005f;

    public static int chat_dot_on = 0x7f070060;

    public static int chat_input_bg = 0x7f070061;

    public static int chat_list_muted = 0x7f070062;

    public static int chat_media_play = 0x7f070063;

    public static int chat_plus_card_bg = 0x7f070064;

    public static int chat_sheet_bg = 0x7f070065;

    public static int csh_brand_logo = 0x7f070079;

    public static int ic_ai_add = 0x7f0700cd;

    public static int ic_ai_back = 0x7f0700ce;

    public static int ic_ai_close = 0x7f0700cf;

    public static int ic_ai_copy = 0x7f0700d0;

    public static int ic_ai_expand = 0x7f0700d1;

    public static int ic_ai_favorite_filled = 0x7f0700d2;

    public static int ic_ai_mic = 0x7f0700d3;

    public static int ic_ai_msg_sound = 0x7f0700d4;

    public static int ic_ai_play = 0x7f0700d5;

    public static int ic_ai_send = 0x7f0700d6;

    public static int ic_ai_speaker = 0x7f0700d7;

    public static int ic_ai_speaker_doubao = 0x7f0700d8;

    public static int ic_ai_speaker_doubao_off = 0x7f0700d9;

    public static int ic_ai_speaker_off = 0x7f0700da;

    public static int ic_ai_stop = 0x7f0700db;

    public static int ic_ai_tune = 0x7f0700dc;

    public static int ic_calculator_dropdown = 0x7f0700dd;

    public static int ic_chat_album = 0x7f0700e4;

    public static int ic_chat_announce = 0x7f0700e5;

    public static int ic_chat_back = 0x7f0700e6;

    public static int ic_chat_camera = 0x7f0700e7;

    public static int ic_chat_checkin = 0x7f0700e8;

    public static int ic_chat_emoji = 0x7f0700e9;

    public static int ic_chat_export = 0x7f0700ea;

    public static int ic_chat_fav = 0x7f0700eb;

    public static int ic_chat_file = 0x7f0700ec;

    public static int ic_chat_highlight = 0x7f0700ed;

    public static int ic_chat_keyboard = 0x7f0700ee;

    public static int ic_chat_mic = 0x7f0700ef;

    public static int ic_chat_more = 0x7f0700f0;

    public static int ic_chat_plus = 0x7f0700f1;

    public static int ic_chat_search = 0x7f0700f2;

    public static int ic_chat_solitaire = 0x7f0700f3;

    public static int ic_chat_voice = 0x7f0700f4;

    public static int ic_editor_check = 0x7f0700f5;

    public static int ic_editor_close = 0x7f0700f6;

    public static int ic_editor_redo = 0x7f0700f7;

    public static int ic_editor_rotate = 0x7f0700f8;

    public static int ic_editor_trash = 0x7f0700f9;

    public static int ic_editor_undo = 0x7f0700fa;

    public static int ic_group_buy_chevron = 0x7f0700fb;

    public static int ic_home_refresh = 0x7f0700fc;

    public static int ic_launcher_foreground = 0x7f0700fd;

    public static int ic_login_eye = 0x7f0700fe;

    public static int ic_login_eye_off = 0x7f0700ff;

    public static int ic_login_lock = 0x7f070100;

    public static int ic_login_phone = 0x7f070101;

    public static int ic_login_qq = 0x7f070102;

    public static int ic_login_sms = 0x7f070103;

    public static int ic_login_user = 0x7f070104;

    public static int ic_login_wechat = 0x7f070105;

    public static int ic_plus_chart = 0x7f070106;

    public static int ic_plus_group = 0x7f070107;

    public static int ic_plus_kline = 0x7f070108;

    public static int ic_plus_shrink = 0x7f070109;

    public static int ic_plus_store = 0x7f07010a;

    public static int ic_quick_chevron_down = 0x7f07010b;

    public static int ic_text_style_bg = 0x7f07010c;

    public static int ic_text_style_bold = 0x7f07010d;

    public static int ic_text_style_normal = 0x7f07010e;

    public static int professional_marketing_guide = 0x7f07011c;

    public static int sticker_caishen = 0x7f07011d;

    public static int sticker_fortune_cat = 0x7f07011e;

    public static int sticker_koi = 0x7f07011f;

    public static int sticker_lucky_bag = 0x7f070120;

    public static int sticker_millionaire = 0x7f070121;

    public static int sticker_money_dog = 0x7f070122;

    public static int sticker_panda = 0x7f070123;

    public static int sticker_red_horse = 0x7f070124;

    public static int tool_ai = 0x7f070126;

    private drawable() {}
  }

  public static final class id {
    public static int app_fixed_dark_surface = 0x7f090044;

    public static int app_theme_bindings = 0x7f090045;

    public static int chat_audio_box = 0x7f090050;

    public static int chat_audio_card = 0x7f090051;

    public static int chat_audio_divider = 0x7f090052;

    public static int chat_audio_duration = 0x7f090053;

    public static int chat_audio_icon = 0x7f090054;

    public static int chat_audio_loading = 0x7f090055;

    public static int chat_audio_transcript = 0x7f090056;

    public static int chat_avatar = 0x7f090057;

    public static int chat_checkin_box = 0x7f090058;

    public static int chat_checkin_count = 0x7f090059;

    public static int chat_checkin_icon = 0x7f09005a;

    public static int chat_checkin_title = 0x7f09005b;

    public static int chat_checkin_view = 0x7f09005c;

    public static int chat_content = 0x7f09005d;

    public static int chat_delivery_state = 0x7f09005e;

    public static int chat_failed = 0x7f09005f;

    public static int chat_file_box = 0x7f090060;

    public static int chat_file_icon = 0x7f090061;

    public static int chat_file_name = 0x7f090062;

    public static int chat_file_size = 0x7f090063;

    public static int chat_header_error = 0x7f090064;

    public static int chat_header_loading = 0x7f090065;

    public static int chat_header_no_more = 0x7f090066;

    public static int chat_image = 0x7f090067;

    public static int chat_media_preparing = 0x7f090068;

    public static int chat_merged_box = 0x7f090069;

    public static int chat_merged_count = 0x7f09006a;

    public static int chat_merged_icon = 0x7f09006b;

    public static int chat_merged_line1 = 0x7f09006c;

    public static int chat_merged_line2 = 0x7f09006d;

    public static int chat_merged_line3 = 0x7f09006e;

    public static int chat_merged_title = 0x7f09006f;

    public static int chat_quote = 0x7f090070;

    public static int chat_quote_text = 0x7f090071;

    public static int chat_read_state = 0x7f090072;

    public static int chat_sender_name = 0x7f090073;

    public static int chat_sending = 0x7f090074;

    public static int chat_solitaire_box = 0x7f090075;

    public static int chat_solitaire_count = 0x7f090076;

    public static int chat_solitaire_icon = 0x7f090077;

    public static int chat_solitaire_line1 = 0x7f090078;

    public static int chat_solitaire_line2 = 0x7f090079;

    public static int chat_solitaire_line3 = 0x7f09007a;

    public static int chat_solitaire_title = 0x7f09007b;

    public static int chat_solitaire_view = 0x7f09007c;

    public static int chat_video_cover = 0x7f09007d;

    public static int chat_video_duration = 0x7f09007e;

    public static int chat_video_frame = 0x7f09007f;

    public static int group_buy_date = 0x7f0900ce;

    public static int group_buy_time = 0x7f0900cf;

    public static int home_brand_status_bar = 0x7f0900d5;

    public static int home_chat_header = 0x7f0900d6;

    public static int home_store_fixed_light = 0x7f0900d7;

    public static int home_store_header = 0x7f0900d8;

    public static int login_age_confirmed = 0x7f0900e8;

    public static int login_display_name = 0x7f0900e9;

    public static int login_login_button = 0x7f0900ea;

    public static int login_login_form = 0x7f0900eb;

    public static int login_password = 0x7f0900ec;

    public static int login_qq_button = 0x7f0900ed;

    public static int login_referral_source = 0x7f0900ee;

    public static int login_register_button = 0x7f0900ef;

    public static int login_register_code = 0x7f0900f0;

    public static int login_register_code_button = 0x7f0900f1;

    public static int login_register_form = 0x7f0900f2;

    public static int login_register_password = 0x7f0900f3;

    public static int login_register_phone = 0x7f0900f4;

    public static int login_register_toggle = 0x7f0900f5;

    public static int login_sms_code = 0x7f0900f6;

    public static int login_sms_form = 0x7f0900f7;

    public static int login_sms_login_button = 0x7f0900f8;

    public static int login_sms_password = 0x7f0900f9;

    public static int login_sms_phone = 0x7f0900fa;

    public static int login_sms_toggle = 0x7f0900fb;

    public static int login_social_age_confirmed = 0x7f0900fc;

    public static int login_social_binding_form = 0x7f0900fd;

    public static int login_social_binding_subtitle = 0x7f0900fe;

    public static int login_social_binding_title = 0x7f0900ff;

    public static int login_social_code = 0x7f090100;

    public static int login_social_code_button = 0x7f090101;

    public static int login_social_phone = 0x7f090102;

    public static int login_social_referral_source = 0x7f090103;

    public static int login_social_store_invite = 0x7f090104;

    public static int login_social_submit = 0x7f090105;

    public static int login_social_terms_accepted = 0x7f090106;

    public static int login_status = 0x7f090107;

    public static int login_store_invite = 0x7f090108;

    public static int login_terms_accepted = 0x7f090109;

    public static int login_username = 0x7f09010a;

    public static int login_wechat_button = 0x7f09010b;

    public static int mine_account_name = 0x7f090113;

    public static int mine_identity_marker = 0x7f090114;

    public static int mine_scroll = 0x7f090115;

    public static int profile_original_enabled = 0x7f090122;

    public static int store_refresh_hint = 0x7f090147;

    public static int store_scroll = 0x7f090148;

    public static int store_today_note = 0x7f090149;

    public static int store_today_save = 0x7f09014a;

    private id() {}
  }

  public static final class layout {
    public static int item_msg_audio_me = 0x7f0c0029;

    public static int item_msg_audio_other = 0x7f0c002a;

    public static int item_msg_checkin_me = 0x7f0c002b;

    public static int item_msg_checkin_other = 0x7f0c002c;

    public static int item_msg_file_me = 0x7f0c002d;

    public static int item_msg_file_other = 0x7f0c002e;

    public static int item_msg_header_state = 0x7f0c002f;

    public static int item_msg_image_me = 0x7f0c0030;

    public static int item_msg_image_other = 0x7f0c0031;

    public static int item_msg_merged_me = 0x7f0c0032;

    public static int item_msg_merged_other = 0x7f0c0033;

    public static int item_msg_solitaire_me = 0x7f0c0034;

    public static int item_msg_solitaire_other = 0x7f0c0035;

    public static int item_msg_system = 0x7f0c0036;

    public static int item_msg_text_me = 0x7f0c0037;

    public static int item_msg_text_other = 0x7f0c0038;

    public static int item_msg_time = 0x7f0c0039;

    public static int item_msg_video_me = 0x7f0c003a;

    public static int item_msg_video_other = 0x7f0c003b;

    public static int native_group_buy_datetime_picker = 0x7f0c003c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001f;

    public static int cancel = 0x7f0f0027;

    public static int chat_announcement = 0x7f0f0028;

    public static int chat_announcement_confirm = 0x7f0f0029;

    public static int chat_announcement_confirmed = 0x7f0f002a;

    public static int chat_batch_recall = 0x7f0f002b;

    public static int chat_batch_recall_confirm = 0x7f0f002c;

    public static int chat_batch_recall_done_fmt = 0x7f0f002d;

    public static int chat_batch_recall_failed = 0x7f0f002e;

    public static int chat_checkin = 0x7f0f002f;

    public static int chat_checkin_count_closed_fmt = 0x7f0f0030;

    public static int chat_checkin_count_open_fmt = 0x7f0f0031;

    public static int chat_checkin_signed = 0x7f0f0032;

    public static int chat_checkin_view_closed = 0x7f0f0033;

    public static int chat_checkin_view_open = 0x7f0f0034;

    public static int chat_coming_soon = 0x7f0f0035;

    public static int chat_copied = 0x7f0f0036;

    public static int chat_copy_text = 0x7f0f0037;

    public static int chat_delete_conversation = 0x7f0f0038;

    public static int chat_delete_conversation_confirm = 0x7f0f0039;

    public static int chat_delete_local = 0x7f0f003a;

    public static int chat_download_failed = 0x7f0f003b;

    public static int chat_emoji_add_custom = 0x7f0f003c;

    public static int chat_emoji_custom_empty = 0x7f0f003d;

    public static int chat_emoji_recent_empty = 0x7f0f003e;

    public static int chat_emoji_send_failed = 0x7f0f003f;

    public static int chat_emoji_tab_all = 0x7f0f0040;

    public static int chat_emoji_tab_custom = 0x7f0f0041;

    public static int chat_emoji_tab_recent = 0x7f0f0042;

    public static int chat_empty_conversations = 0x7f0f0043;

    public static int chat_empty_messages = 0x7f0f0044;

    public static int chat_export = 0x7f0f0045;

    public static int chat_favorite = 0x7f0f0046;

    public static int chat_favorite_done = 0x7f0f0047;

    public static int chat_favorite_failed = 0x7f0f0048;

    public static int chat_favorite_source_fmt = 0x7f0f0049;

    public static int chat_favorites_empty = 0x7f0f004a;

    public static int chat_favorites_title = 0x7f0f004b;

    public static int chat_file_saved = 0x7f0f004c;

    public static int chat_file_too_large = 0x7f0f004d;

    public static int chat_forward = 0x7f0f004e;

    public static int chat_forward_done_fmt = 0x7f0f004f;

    public static int chat_forward_pick = 0x7f0f0050;

    public static int chat_group_detail = 0x7f0f0051;

    public static int chat_group_files = 0x7f0f0052;

    public static int chat_highlight = 0x7f0f0053;

    public static int chat_highlight_by_fmt = 0x7f0f0054;

    public static int chat_highlight_done = 0x7f0f0055;

    public static int chat_highlight_failed = 0x7f0f0056;

    public static int chat_highlight_remove = 0x7f0f0057;

    public static int chat_highlight_remove_confirm = 0x7f0f0058;

    public static int chat_highlight_removed = 0x7f0f0059;

    public static int chat_highlights_empty = 0x7f0f005a;

    public static int chat_highlights_title = 0x7f0f005b;

    public static int chat_history_loading = 0x7f0f005c;

    public static int chat_history_retry = 0x7f0f005d;

    public static int chat_image_broken = 0x7f0f005e;

    public static int chat_input_hint = 0x7f0f005f;

    public static int chat_jump_failed = 0x7f0f0060;

    public static int chat_logout = 0x7f0f0061;

    public static int chat_logout_confirm = 0x7f0f0062;

    public static int chat_mention_all = 0x7f0f0063;

    public static int chat_mention_load_failed = 0x7f0f0064;

    public static int chat_mention_none = 0x7f0f0065;

    public static int chat_mention_title = 0x7f0f0066;

    public static int chat_merge_forward = 0x7f0f0067;

    public static int chat_merge_forward_done = 0x7f0f0068;

    public static int chat_merge_forward_failed = 0x7f0f0069;

    public static int chat_merged_count_fmt = 0x7f0f006a;

    public static int chat_merged_detail_failed = 0x7f0f006b;

    public static int chat_merged_detail_title = 0x7f0f006c;

    public static int chat_merged_item_download = 0x7f0f006d;

    public static int chat_merged_title = 0x7f0f006e;

    public static int chat_multi_cancel = 0x7f0f006f;

    public static int chat_multi_count_fmt = 0x7f0f0070;

    public static int chat_multi_select = 0x7f0f0071;

    public static int chat_muted_hint = 0x7f0f0072;

    public static int chat_my_profile = 0x7f0f0073;

    public static int chat_n_read_fmt = 0x7f0f0074;

    public static int chat_network_disconnected = 0x7f0f0075;

    public static int chat_no_more_history = 0x7f0f0076;

    public static int chat_pick_failed = 0x7f0f0077;

    public static int chat_pick_media = 0x7f0f0078;

    public static int chat_plus_album = 0x7f0f0079;

    public static int chat_plus_announcement = 0x7f0f007a;

    public static int chat_plus_camera = 0x7f0f007b;

    public static int chat_plus_checkin = 0x7f0f007c;

    public static int chat_plus_export = 0x7f0f007d;

    public static int chat_plus_favorite = 0x7f0f007e;

    public static int chat_plus_file = 0x7f0f007f;

    public static int chat_plus_files = 0x7f0f0080;

    public static int chat_plus_handwriting = 0x7f0f0081;

    public static int chat_plus_highlight = 0x7f0f0082;

    public static int chat_plus_solitaire = 0x7f0f0083;

    public static int chat_quote = 0x7f0f0084;

    public static int chat_read_detail_fmt = 0x7f0f0085;

    public static int chat_read_state = 0x7f0f0086;

    public static int chat_read_tab_read = 0x7f0f0087;

    public static int chat_read_tab_unread = 0x7f0f0088;

    public static int chat_readers_title = 0x7f0f0089;

    public static int chat_readers_unavailable = 0x7f0f008a;

    public static int chat_recall = 0x7f0f008b;

    public static int chat_recalled_by_admin = 0x7f0f008c;

    public static int chat_recalled_by_sender = 0x7f0f008d;

    public static int chat_recalled_self = 0x7f0f008e;

    public static int chat_record_cancel_hint = 0x7f0f008f;

    public static int chat_record_status = 0x7f0f0090;

    public static int chat_record_too_short = 0x7f0f0091;

    public static int chat_reply_bar_fmt = 0x7f0f0092;

    public static int chat_reply_recalled = 0x7f0f0093;

    public static int chat_reply_recalled_admin = 0x7f0f0094;

    public static int chat_resend = 0x7f0f0095;

    public static int chat_search = 0x7f0f0096;

    public static int chat_search_failed = 0x7f0f0097;

    public static int chat_search_hint = 0x7f0f0098;

    public static int chat_search_none = 0x7f0f0099;

    public static int chat_send = 0x7f0f009a;

    public static int chat_send_failed_confirm = 0x7f0f009b;

    public static int chat_solitaire_by_fmt = 0x7f0f009c;

    public static int chat_solitaire_cancel = 0x7f0f009d;

    public static int chat_solitaire_close = 0x7f0f009e;

    public static int chat_solitaire_close_confirm = 0x7f0f009f;

    public static int chat_solitaire_close_failed = 0x7f0f00a0;

    public static int chat_solitaire_closed = 0x7f0f00a1;

    public static int chat_solitaire_create_failed = 0x7f0f00a2;

    public static int chat_solitaire_create_title = 0x7f0f00a3;

    public static int chat_solitaire_format_hint = 0x7f0f00a4;

    public static int chat_solitaire_join = 0x7f0f00a5;

    public static int chat_solitaire_join_empty = 0x7f0f00a6;

    public static int chat_solitaire_join_failed = 0x7f0f00a7;

    public static int chat_solitaire_join_hint = 0x7f0f00a8;

    public static int chat_solitaire_joined_fmt = 0x7f0f00a9;

    public static int chat_solitaire_load_failed = 0x7f0f00aa;

    public static int chat_solitaire_start = 0x7f0f00ab;

    public static int chat_solitaire_title = 0x7f0f00ac;

    public static int chat_solitaire_title_hint = 0x7f0f00ad;

    public static int chat_solitaire_view = 0x7f0f00ae;

    public static int chat_take_photo_failed = 0x7f0f00af;

    public static int chat_title_conversations = 0x7f0f00b0;

    public static int chat_transcribe = 0x7f0f00b1;

    public static int chat_transcribing = 0x7f0f00b2;

    public static int chat_unfavorite = 0x7f0f00b3;

    public static int chat_unfavorite_confirm = 0x7f0f00b4;

    public static int chat_unfavorite_done = 0x7f0f00b5;

    public static int chat_video_broken = 0x7f0f00b6;

    public static int chat_voice_hold = 0x7f0f00b7;

    public static int connection_message = 0x7f0f00ca;

    public static int connection_title = 0x7f0f00cb;

    public static int editor_add_text = 0x7f0f00cc;

    public static int editor_aspect_free = 0x7f0f00cd;

    public static int editor_cancel = 0x7f0f00ce;

    public static int editor_confirm = 0x7f0f00cf;

    public static int editor_decode_failed = 0x7f0f00d0;

    public static int editor_delete_selected = 0x7f0f00d1;

    public static int editor_done = 0x7f0f00d2;

    public static int editor_export_failed = 0x7f0f00d3;

    public static int editor_exporting = 0x7f0f00d4;

    public static int editor_loading = 0x7f0f00d5;

    public static int editor_privacy_done = 0x7f0f00d6;

    public static int editor_privacy_failed = 0x7f0f00d7;

    public static int editor_privacy_need_login = 0x7f0f00d8;

    public static int editor_privacy_none = 0x7f0f00d9;

    public static int editor_privacy_redo = 0x7f0f00da;

    public static int editor_privacy_running = 0x7f0f00db;

    public static int editor_redo = 0x7f0f00dc;

    public static int editor_rotate = 0x7f0f00dd;

    public static int editor_size_large = 0x7f0f00de;

    public static int editor_size_medium = 0x7f0f00df;

    public static int editor_size_small = 0x7f0f00e0;

    public static int editor_size_thick = 0x7f0f00e1;

    public static int editor_size_thin = 0x7f0f00e2;

    public static int editor_style_bg = 0x7f0f00e3;

    public static int editor_style_bold = 0x7f0f00e4;

    public static int editor_style_normal = 0x7f0f00e5;

    public static int editor_text_hint = 0x7f0f00e6;

    public static int editor_tool_brush = 0x7f0f00e7;

    public static int editor_tool_crop = 0x7f0f00e8;

    public static int editor_tool_mosaic = 0x7f0f00e9;

    public static int editor_tool_privacy = 0x7f0f00ea;

    public static int editor_tool_sticker = 0x7f0f00eb;

    public static int editor_tool_text = 0x7f0f00ec;

    public static int editor_trash_drag_hint = 0x7f0f00ed;

    public static int editor_trash_release_hint = 0x7f0f00ee;

    public static int editor_undo = 0x7f0f00ef;

    public static int exit_app = 0x7f0f00f0;

    public static int group_buy_public_time = 0x7f0f0125;

    public static int retry = 0x7f0f012d;

    public static int save_connect = 0x7f0f012e;

    public static int server_address = 0x7f0f0130;

    public static int server_settings = 0x7f0f0131;

    private string() {}
  }

  public static final class style {
    public static int AppSwitchText_Dark = 0x7f100005;

    public static int AppSwitchText_Light = 0x7f100006;

    public static int AppSwitchText_Navy = 0x7f100007;

    public static int AppSwitchText_Original = 0x7f100008;

    public static int AppSwitchText_Sand = 0x7f100009;

    public static int AppSwitchText_Teal = 0x7f10000a;

    public static int ContactsSheetAnimation = 0x7f1000a7;

    public static int Theme_ElvoZo = 0x7f100131;

    public static int Theme_ElvoZo_Calculator = 0x7f100132;

    public static int Theme_ElvoZo_Calculator_Base = 0x7f100133;

    public static int Theme_ElvoZo_Calculator_Dialog = 0x7f100134;

    public static int Theme_ElvoZo_Calculator_Dialog_Base = 0x7f100135;

    public static int Theme_ElvoZo_ChatHome = 0x7f100136;

    public static int Theme_ElvoZo_ChatWidget_Dark = 0x7f100137;

    public static int Theme_ElvoZo_ChatWidget_Light = 0x7f100138;

    public static int Theme_ElvoZo_Dark = 0x7f100139;

    public static int Theme_ElvoZo_Dark_Base = 0x7f10013a;

    public static int Theme_ElvoZo_Light = 0x7f10013b;

    public static int Theme_ElvoZo_Light_Base = 0x7f10013c;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;

    public static int network_security_config = 0x7f120001;

    private xml() {}
  }
}
