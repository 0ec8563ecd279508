package org.ixledor;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int light_bars = 2130771968;
  }

  public static final class color {
    private color() {}

    public static int bg = 2130837504;

    public static int call_answer = 2130837505;

    public static int call_decline = 2130837506;

    public static int danger = 2130837507;

    public static int glass = 2130837508;

    public static int hairline = 2130837509;

    public static int link = 2130837510;

    public static int link_off = 2130837511;

    public static int link_soft = 2130837512;

    public static int on_link = 2130837513;

    public static int ripple = 2130837514;

    public static int surface = 2130837515;

    public static int surface_muted = 2130837516;

    public static int text = 2130837517;

    public static int text_muted = 2130837518;

    public static int warning = 2130837519;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_call = 2130903040;

    public static int ic_call_end = 2130903041;

    public static int ic_launcher_bg = 2130903042;

    public static int ic_launcher_fg = 2130903043;

    public static int ic_link_linked = 2130903044;

    public static int ic_link_linking = 2130903045;

    public static int ic_link_offline = 2130903046;

    public static int ic_speaker = 2130903047;

    public static int ic_tether = 2130903048;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2130968576;
  }

  public static final class string {
    private string() {}

    public static int account = 2131034112;

    public static int action_app_info = 2131034113;

    public static int action_grant = 2131034114;

    public static int action_pair = 2131034115;

    public static int action_selftest = 2131034116;

    public static int action_set = 2131034117;

    public static int action_start = 2131034118;

    public static int adb_failed = 2131034119;

    public static int adb_notif_action = 2131034120;

    public static int adb_notif_hint = 2131034121;

    public static int adb_notif_text = 2131034122;

    public static int adb_notif_title = 2131034123;

    public static int adb_paired = 2131034124;

    public static int adb_pairing = 2131034125;

    public static int answer = 2131034126;

    public static int app_name = 2131034127;

    public static int app_name_fa = 2131034128;

    public static int audio_local_stays_on = 2131034129;

    public static int audio_needs_android13 = 2131034130;

    public static int blocked_denied = 2131034131;

    public static int blocked_restricted = 2131034132;

    public static int blocked_title = 2131034133;

    public static int call_active = 2131034134;

    public static int call_ended = 2131034135;

    public static int call_holding = 2131034136;

    public static int call_incoming = 2131034137;

    public static int call_outgoing = 2131034138;

    public static int channel_calls = 2131034139;

    public static int channel_link = 2131034140;

    public static int channel_setup = 2131034141;

    public static int decline = 2131034142;

    public static int dial = 2131034143;

    public static int dialer_hint = 2131034144;

    public static int done = 2131034145;

    public static int email = 2131034146;

    public static int end_call = 2131034147;

    public static int err_blocked = 2131034148;

    public static int err_generic = 2131034149;

    public static int err_invalid_credentials = 2131034150;

    public static int err_licence_missing = 2131034151;

    public static int err_offline = 2131034152;

    public static int err_rate = 2131034153;

    public static int err_seat_taken = 2131034154;

    public static int err_session = 2131034155;

    public static int fwd_bot_checking = 2131034156;

    public static int fwd_bot_how = 2131034157;

    public static int fwd_bot_link = 2131034158;

    public static int fwd_bot_linked = 2131034159;

    public static int fwd_bot_note = 2131034160;

    public static int fwd_bot_section = 2131034161;

    public static int fwd_bot_state = 2131034162;

    public static int fwd_bot_unavailable = 2131034163;

    public static int fwd_bot_unlink = 2131034164;

    public static int fwd_bot_use = 2131034165;

    public static int fwd_codes_only = 2131034166;

    public static int fwd_confirm_body = 2131034167;

    public static int fwd_confirm_title = 2131034168;

    public static int fwd_confirm_yes = 2131034169;

    public static int fwd_err_chat = 2131034170;

    public static int fwd_err_not_linked = 2131034171;

    public static int fwd_err_token = 2131034172;

    public static int fwd_own_chat = 2131034173;

    public static int fwd_own_invalid = 2131034174;

    public static int fwd_own_note = 2131034175;

    public static int fwd_own_save = 2131034176;

    public static int fwd_own_section = 2131034177;

    public static int fwd_own_token = 2131034178;

    public static int fwd_section = 2131034179;

    public static int fwd_switch = 2131034180;

    public static int fwd_test = 2131034181;

    public static int fwd_test_ok = 2131034182;

    public static int fwd_test_sending = 2131034183;

    public static int fwd_test_text = 2131034184;

    public static int fwd_title = 2131034185;

    public static int fwd_waiting = 2131034186;

    public static int fwd_warning = 2131034187;

    public static int gateway_name = 2131034188;

    public static int helper_running = 2131034189;

    public static int helper_stopped = 2131034190;

    public static int licence_active = 2131034191;

    public static int licence_bypass = 2131034192;

    public static int licence_ends = 2131034193;

    public static int licence_expired = 2131034194;

    public static int licence_grace = 2131034195;

    public static int licence_invalid = 2131034196;

    public static int licence_missing = 2131034197;

    public static int licence_not_yet = 2131034198;

    public static int licence_offline_until = 2131034199;

    public static int licence_refresh = 2131034200;

    public static int licence_refreshed = 2131034201;

    public static int licence_refreshing = 2131034202;

    public static int link_linked = 2131034203;

    public static int link_linking = 2131034204;

    public static int link_offline = 2131034205;

    public static int missing = 2131034206;

    public static int notif_bt_off = 2131034207;

    public static int notif_licence = 2131034208;

    public static int notif_link_connected = 2131034209;

    public static int notif_link_unpaired = 2131034210;

    public static int notif_link_waiting = 2131034211;

    public static int pair_expires = 2131034212;

    public static int pair_hint = 2131034213;

    public static int pair_iphone = 2131034214;

    public static int password = 2131034215;

    public static int plus_auto = 2131034216;

    public static int plus_auto_hint = 2131034217;

    public static int plus_auto_note = 2131034218;

    public static int plus_auto_save = 2131034219;

    public static int plus_auto_switch = 2131034220;

    public static int plus_ending_text = 2131034221;

    public static int plus_ending_title = 2131034222;

    public static int plus_err_body = 2131034223;

    public static int plus_err_full = 2131034224;

    public static int plus_err_number = 2131034225;

    public static int plus_err_past = 2131034226;

    public static int plus_extend = 2131034227;

    public static int plus_field_number = 2131034228;

    public static int plus_field_text = 2131034229;

    public static int plus_get = 2131034230;

    public static int plus_pick_time = 2131034231;

    public static int plus_remove = 2131034232;

    public static int plus_scheduled = 2131034233;

    public static int plus_scheduled_empty = 2131034234;

    public static int plus_scheduled_new = 2131034235;

    public static int plus_state_failed = 2131034236;

    public static int plus_state_missed = 2131034237;

    public static int plus_state_pending = 2131034238;

    public static int plus_state_sending = 2131034239;

    public static int plus_state_sent = 2131034240;

    public static int plus_texts_ended = 2131034241;

    public static int plus_texts_title = 2131034242;

    public static int plus_until = 2131034243;

    public static int release_confirm = 2131034244;

    public static int release_seat = 2131034245;

    public static int sas_hint = 2131034246;

    public static int sas_mismatch = 2131034247;

    public static int sas_title = 2131034248;

    public static int section_account = 2131034249;

    public static int section_audio = 2131034250;

    public static int section_link = 2131034251;

    public static int section_setup = 2131034252;

    public static int selftest_result = 2131034253;

    public static int signed_out_note = 2131034254;

    public static int signin = 2131034255;

    public static int signin_intro = 2131034256;

    public static int signin_missing = 2131034257;

    public static int signin_working = 2131034258;

    public static int signout = 2131034259;

    public static int speaker = 2131034260;

    public static int state_bt_off = 2131034261;

    public static int state_connected = 2131034262;

    public static int state_licence = 2131034263;

    public static int state_unpaired = 2131034264;

    public static int state_waiting = 2131034265;

    public static int step_adb = 2131034266;

    public static int step_battery = 2131034267;

    public static int step_dialer = 2131034268;

    public static int step_helper = 2131034269;

    public static int step_permissions = 2131034270;

    public static int unknown_caller = 2131034271;

    public static int unpair = 2131034272;

    public static int unpair_confirm_named = 2131034273;

    public static int update_available = 2131034274;

    public static int update_get = 2131034275;

    public static int update_required = 2131034276;
  }

  public static final class style {
    private style() {}

    public static int Theme_Tether = 2131099648;
  }
}
