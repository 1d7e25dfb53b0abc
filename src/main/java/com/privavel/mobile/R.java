package com.privavel.mobile;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int button_hide_alpha=2130771992;

    public static int button_show_alpha=2130771993;

    public static int click=2130771994;

    public static int scale=2130772007;
  }

  public static final class animator {
    private animator() {}

    public static int reduce_size=2130837534;

    public static int regain_size=2130837535;
  }

  public static final class array {
    private array() {}

    public static int com_google_firebase_crashlytics_build_ids_arch=2130903040;

    public static int com_google_firebase_crashlytics_build_ids_build_id=2130903041;

    public static int com_google_firebase_crashlytics_build_ids_lib=2130903042;
  }

  public static final class color {
    private color() {}

    public static int black=2131099681;

    public static int blue=2131099682;

    public static int colorAccent=2131099696;

    public static int colorPrimary=2131099697;

    public static int gray=2131099755;

    public static int phx_accent=2131099845;

    public static int phx_accent_dark=2131099846;

    public static int phx_bg=2131099847;

    public static int phx_border=2131099848;

    public static int phx_card_border=2131099849;

    public static int phx_danger_bg=2131099850;

    public static int phx_danger_border=2131099851;

    public static int phx_divider=2131099852;

    public static int phx_status_offline_bg=2131099853;

    public static int phx_status_offline_border=2131099854;

    public static int phx_status_online_bg=2131099855;

    public static int phx_status_online_border=2131099856;

    public static int phx_success_bg=2131099857;

    public static int phx_success_border=2131099858;

    public static int phx_surface=2131099859;

    public static int phx_surface_alt=2131099860;

    public static int phx_text_muted=2131099861;

    public static int phx_text_primary=2131099862;

    public static int phx_text_secondary=2131099863;

    public static int phx_track=2131099864;

    public static int purple_200=2131099873;

    public static int purple_500=2131099874;

    public static int purple_700=2131099875;

    public static int teal_200=2131099889;

    public static int teal_700=2131099890;

    public static int wallet_highlighted_text_holo_dark=2131099895;

    public static int white=2131099896;

    public static int yellow=2131099897;
  }

  public static final class dimen {
    private dimen() {}

    public static int fab_margin=2131165986;

    public static int padding_card=2131166227;

    public static int padding_screen=2131166228;

    public static int radius_button=2131166229;

    public static int radius_card=2131166230;

    public static int radius_card_large=2131166231;

    public static int radius_input=2131166232;

    public static int spacing_lg=2131166233;

    public static int spacing_md=2131166234;

    public static int spacing_sm=2131166235;

    public static int spacing_xs=2131166236;

    public static int stroke_card=2131166237;
  }

  public static final class drawable {
    private drawable() {}

    public static int attach_black_round_rect=2131230815;

    public static int attach_icon_left_right=2131230816;

    public static int attach_icon_push_pull=2131230817;

    public static int attach_icon_rot=2131230818;

    public static int attach_icon_scale=2131230819;

    public static int attach_icon_top_bott=2131230820;

    public static int attach_left_button=2131230821;

    public static int attach_right_button=2131230822;

    public static int attach_top_rounded_yellow=2131230823;

    public static int attach_yellow_icon_bg=2131230824;

    public static int bg=2131230827;

    public static int bg_home_server_tile=2131230828;

    public static int dialog_confirm_bg=2131230862;

    public static int discord_logo=2131230863;

    public static int download_progress=2131230864;

    public static int helper_ic_dialog_select__0=2131230867;

    public static int home_action_button_bg=2131230868;

    public static int ic_baseline_notifications_24=2131230869;

    public static int ic_buttoncolor=2131230870;

    public static int ic_buttoncolor3=2131230871;

    public static int ic_buttoncolor_danger=2131230872;

    public static int ic_buttoncolor_success=2131230873;

    public static int ic_close=2131230875;

    public static int ic_dialog_bg=2131230876;

    public static int ic_dialog_button_negative=2131230877;

    public static int ic_dialog_button_positive=2131230878;

    public static int ic_dialog_input_bg=2131230879;

    public static int ic_dialog_list_bg=2131230880;

    public static int ic_dialog_scrollbar_thumb=2131230881;

    public static int ic_dialog_scrollbar_track=2131230882;

    public static int ic_dialog_select=2131230883;

    public static int ic_donate=2131230884;

    public static int ic_forum=2131230885;

    public static int ic_launcher_background=2131230887;

    public static int ic_launcher_foreground=2131230888;

    public static int ic_mainmenu=2131230889;

    public static int ic_mainmenu_on=2131230890;

    public static int ic_nickname_bg=2131230895;

    public static int ic_password_off=2131230896;

    public static int ic_password_on=2131230897;

    public static int ic_server=2131230898;

    public static int ic_serveron=2131230899;

    public static int ic_settingsmenu=2131230900;

    public static int ic_settingsmenu_on=2131230901;

    public static int ic_site=2131230902;

    public static int ic_social=2131230903;

    public static int ic_star_on=2131230904;

    public static int ic_toggle_off=2131230905;

    public static int ic_toggle_on=2131230906;

    public static int indeterminate_drawable=2131230907;

    public static int internet=2131230908;

    public static int logo=2131230909;

    public static int phoenix_logo=2131230942;

    public static int progress_color=2131230943;

    public static int progress_drawable_bg=2131230944;

    public static int seekbar_drawable=2131230945;

    public static int seekbar_thumb=2131230946;

    public static int server_status_offline_bg=2131230947;

    public static int server_status_online_bg=2131230948;

    public static int settings_section_bg=2131230949;

    public static int togle_selector=2131230951;

    public static int youtube_logo=2131230954;
  }

  public static final class font {
    private font() {}

    public static int e_ukraine_regular=2131296256;

    public static int inter_bold=2131296257;

    public static int inter_regular=2131296258;

    public static int montserrat_black=2131296259;

    public static int montserrat_bold=2131296260;

    public static int montserrat_bolditalic=2131296261;

    public static int montserrat_medium=2131296262;

    public static int montserrat_regular=2131296263;

    public static int montsserat_semibold=2131296264;

    public static int muller_bold=2131296265;

    public static int muller_medium=2131296266;

    public static int muller_regular=2131296267;

    public static int oswald_semibold=2131296268;

    public static int roboto_black=2131296269;

    public static int roboto_bold=2131296270;

    public static int roboto_medium=2131296271;

    public static int roboto_regular=2131296272;
  }

  public static final class id {
    private id() {}

    public static int attach_exit_butt=2131361876;

    public static int attach_left_butt=2131361877;

    public static int attach_leftright=2131361878;

    public static int attach_leftright_butt=2131361879;

    public static int attach_line2=2131361880;

    public static int attach_line3=2131361881;

    public static int attach_line4=2131361882;

    public static int attach_line5=2131361883;

    public static int attach_line6=2131361884;

    public static int attach_line7=2131361885;

    public static int attach_main_layot=2131361886;

    public static int attach_pushpull=2131361887;

    public static int attach_pushpull_icon=2131361888;

    public static int attach_right_button=2131361889;

    public static int attach_rotX=2131361890;

    public static int attach_rotY=2131361891;

    public static int attach_rotZ=2131361892;

    public static int attach_rot_iconX=2131361893;

    public static int attach_rot_iconY=2131361894;

    public static int attach_save_butt=2131361895;

    public static int attach_scale=2131361896;

    public static int attach_topbott=2131361897;

    public static int attach_topbott_icon=2131361898;

    public static int buttonCustomServer=2131361914;

    public static int constraintLayout17=2131361943;

    public static int constraintLayout18=2131361944;

    public static int constraintLayout19=2131361945;

    public static int icon=2131362033;

    public static int imageView=2131362040;

    public static int imageView3=2131362041;

    public static int launcher_root=2131362054;

    public static int main_but_input_next=2131362065;

    public static int main_but_input_prev=2131362066;

    public static int main_but_input_slash=2131362067;

    public static int main_et_input=2131362068;

    public static int main_fl_root=2131362069;

    public static int main_input=2131362070;

    public static int main_sv=2131362071;

    public static int message=2131362094;

    public static int mileagebg=2131362096;

    public static int progressBar2=2131362163;

    public static int server_recycler=2131362199;

    public static int title=2131362274;

    public static int ui_layout=2131362289;
  }

  public static final class layout {
    private layout() {}

    public static int activity_launcher=2131558428;

    public static int attachedit=2131558429;

    public static int fragment_internet=2131558447;

    public static int fragment_news=2131558448;

    public static int layout_keyboard=2131558449;

    public static int list_item=2131558450;

    public static int loadingscreen=2131558451;

    public static int main_render_screen=2131558452;

    public static int notification=2131558495;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=2131623936;

    public static int ic_launcher_foreground=2131623937;

    public static int ic_launcher_round=2131623938;
  }

  public static final class string {
    private string() {}

    public static int action_settings=2131820571;

    public static int app_name=2131820572;

    public static int com_google_firebase_crashlytics_mapping_file_id=2131820581;

    public static int dialog_cancel=2131820600;

    public static int dialog_reinstall_apk=2131820601;

    public static int dialog_reinstall_game_data=2131820602;

    public static int dialog_reinstall_message=2131820603;

    public static int dialog_reinstall_title=2131820604;

    public static int first_fragment_label=2131820610;

    public static int gcm_defaultSenderId=2131820611;

    public static int google_api_key=2131820612;

    public static int google_app_id=2131820613;

    public static int google_crash_reporting_api_key=2131820614;

    public static int google_storage_bucket=2131820615;

    public static int hello_first_fragment=2131820616;

    public static int hello_second_fragment=2131820617;

    public static int home_action_donate=2131820619;

    public static int home_action_forum=2131820620;

    public static int home_action_site=2131820621;

    public static int home_action_social=2131820622;

    public static int home_links_title=2131820623;

    public static int home_nickname_hint=2131820624;

    public static int home_nickname_label=2131820625;

    public static int home_servers_title=2131820626;

    public static int next=2131820681;

    public static int previous=2131820687;

    public static int project_id=2131820688;

    public static int second_fragment_label=2131820690;

    public static int server_status_offline=2131820691;

    public static int server_status_online=2131820692;

    public static int settings_reinstall_button=2131820693;

    public static int settings_service_title=2131820694;

    public static int url_donate=2131820696;

    public static int url_forum=2131820697;

    public static int url_site=2131820698;

    public static int url_social=2131820699;
  }

  public static final class style {
    private style() {}

    public static int Theme_SAMPLauncher=2131886544;

    public static int Theme_SAMPLauncher_AppBarOverlay=2131886545;

    public static int Theme_SAMPLauncher_NoActionBar=2131886546;

    public static int Theme_SAMPLauncher_PopupOverlay=2131886547;

    public static int Theme_UM_Light_NoActionBar=2131886548;

    public static int Theme_UM_NoActionBar=2131886549;

    public static int tab_layout_title=2131886801;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=2132017152;

    public static int data_extraction_rules=2132017153;

    public static int network_security_config=2132017155;

    public static int provider_paths=2132017156;

    public static int remote_config_defaults=2132017157;
  }
}
