package com.quavinia.thadmin;

public final class R {

    private R() {
    }

    public static final class style {

        private style() {
        }

        public static int ThInput = 2131755531;
        public static int ThLabel = 2131755532;
        public static int Theme_ThAdmin = 2131755638;
        public static int Theme_ThAdmin_Call = 2131755639;
        public static int Widget_ThAdmin_Button = 2131756138;
    }

    public static final class color {

        private color() {
        }

        public static int amber = 2131034139;
        public static int bg = 2131034146;
        public static int bg_soft = 2131034147;
        public static int blue_100 = 2131034148;
        public static int blue_200 = 2131034149;
        public static int blue_50 = 2131034150;
        public static int blue_500 = 2131034151;
        public static int blue_600 = 2131034152;
        public static int blue_700 = 2131034153;
        public static int ctrl_red_icon = 2131034168;
        public static int ctrl_red_label = 2131034169;
        public static int green = 2131034216;
        public static int green_soft = 2131034217;
        public static int ic_launcher_background = 2131034220;
        public static int ink_200 = 2131034221;
        public static int ink_300 = 2131034222;
        public static int ink_400 = 2131034223;
        public static int ink_500 = 2131034224;
        public static int ink_600 = 2131034225;
        public static int ink_700 = 2131034226;
        public static int ink_800 = 2131034227;
        public static int ink_900 = 2131034228;
        public static int line = 2131034229;
        public static int line_soft = 2131034230;
        public static int red = 2131034895;
        public static int red_soft = 2131034896;
        public static int red_strong = 2131034897;
        public static int stage = 2131034904;
        public static int stage_card = 2131034905;
        public static int stage_top = 2131034906;
        public static int start_card = 2131034907;
        public static int surface = 2131034908;
        public static int white = 2131034917;
        public static int white_06 = 2131034918;
        public static int white_10 = 2131034919;
        public static int white_14 = 2131034920;
        public static int white_38 = 2131034921;
        public static int white_48 = 2131034922;
        public static int white_50 = 2131034923;
        public static int white_60 = 2131034924;
        public static int white_72 = 2131034925;
        public static int white_88 = 2131034926;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int bg_badge_ended = 2131165305;
        public static int bg_badge_live = 2131165306;
        public static int bg_brand_mark = 2131165307;
        public static int bg_btn_ghost = 2131165308;
        public static int bg_btn_primary = 2131165309;
        public static int bg_btn_white = 2131165310;
        public static int bg_card_soft = 2131165311;
        public static int bg_card_white = 2131165312;
        public static int bg_chip = 2131165313;
        public static int bg_count_dot = 2131165314;
        public static int bg_ctrl_accent = 2131165315;
        public static int bg_ctrl_bar = 2131165316;
        public static int bg_ctrl_item = 2131165317;
        public static int bg_ctrl_leave = 2131165318;
        public static int bg_ctrl_off = 2131165319;
        public static int bg_dialog = 2131165320;
        public static int bg_dot = 2131165321;
        public static int bg_empty_icon = 2131165322;
        public static int bg_fade_bottom = 2131165323;
        public static int bg_fade_top = 2131165324;
        public static int bg_hint_box = 2131165325;
        public static int bg_hint_err = 2131165326;
        public static int bg_hud_btn = 2131165327;
        public static int bg_input = 2131165328;
        public static int bg_self_avatar = 2131165329;
        public static int bg_self_window = 2131165330;
        public static int bg_start_card = 2131165331;
        public static int bg_tag_live = 2131165332;
        public static int ic_back = 2131165347;
        public static int ic_brand = 2131165348;
        public static int ic_clock = 2131165356;
        public static int ic_copy = 2131165358;
        public static int ic_earpiece = 2131165359;
        public static int ic_film = 2131165360;
        public static int ic_flip = 2131165361;
        public static int ic_hangup = 2131165362;
        public static int ic_link = 2131165364;
        public static int ic_logout = 2131165365;
        public static int ic_mic = 2131165369;
        public static int ic_mic_off = 2131165370;
        public static int ic_qr = 2131165375;
        public static int ic_screen = 2131165376;
        public static int ic_settings = 2131165378;
        public static int ic_speaker = 2131165379;
        public static int ic_stat_call = 2131165380;
        public static int ic_users = 2131165381;
        public static int ic_video = 2131165382;
        public static int ic_video_off = 2131165383;
        public static int ic_warning = 2131165384;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_call = 2131427356;
        public static int activity_join = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_work = 2131427359;
        public static int dialog_invite = 2131427376;
        public static int item_call = 2131427379;
    }

    public static final class id {

        private id() {
        }

        public static int account = 2131230768;
        public static int badge = 2131230808;
        public static int banner = 2131230809;
        public static int btnCam = 2131230821;
        public static int btnFlip = 2131230822;
        public static int btnInvite = 2131230823;
        public static int btnLeave = 2131230824;
        public static int btnMic = 2131230825;
        public static int btnScreen = 2131230826;
        public static int btnSet = 2131230827;
        public static int btnSpeaker = 2131230828;
        public static int clearRecent = 2131230846;
        public static int controls = 2131230861;
        public static int copyBtn = 2131230863;
        public static int doneBtn = 2131230891;
        public static int emptyState = 2131230910;
        public static int emptySub = 2131230911;
        public static int emptyTitle = 2131230912;
        public static int enterBtn = 2131230917;
        public static int errText = 2131230918;
        public static int errorText = 2131230919;
        public static int hello = 2131230950;
        public static int hud = 2131230957;
        public static int hudNo = 2131230958;
        public static int hudQuality = 2131230959;
        public static int hudTimer = 2131230960;
        public static int icCam = 2131230961;
        public static int icMic = 2131230962;
        public static int icScreen = 2131230963;
        public static int icSpeaker = 2131230964;
        public static int inviteLink = 2131230976;
        public static int joinBtn = 2131230981;
        public static int lbCam = 2131230986;
        public static int lbMic = 2131230987;
        public static int lbScreen = 2131230988;
        public static int lbSpeaker = 2131230989;
        public static int liveBlock = 2131230998;
        public static int liveCount = 2131230999;
        public static int liveDot = 2131231000;
        public static int liveList = 2131231001;
        public static int logout = 2131231002;
        public static int meetingNo = 2131231029;
        public static int micBar = 2131231031;
        public static int micDot = 2131231032;
        public static int micHint = 2131231033;
        public static int myName = 2131231067;
        public static int no = 2131231078;
        public static int password = 2131231113;
        public static int qrImage = 2131231126;
        public static int recentBlock = 2131231129;
        public static int recentEmpty = 2131231130;
        public static int recentList = 2131231131;
        public static int refresh = 2131231133;
        public static int remoteView = 2131231134;
        public static int roomNo = 2131231141;
        public static int root = 2131231142;
        public static int selfAvatar = 2131231168;
        public static int selfBox = 2131231169;
        public static int selfView = 2131231170;
        public static int setDot = 2131231171;
        public static int staffLogin = 2131231198;
        public static int stageGrid = 2131231199;
        public static int startBtn = 2131231202;
        public static int sub = 2131231210;
        public static int submit = 2131231212;
        public static int topBar = 2131231251;
        public static int verText = 2131231270;
        public static int whoami = 2131231281;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131689500;
        public static int call_empty_sub = 2131689508;
        public static int call_empty_title = 2131689509;
        public static int call_waiting_sub = 2131689517;
        public static int call_waiting_title = 2131689518;
        public static int ctrl_cam = 2131689523;
        public static int ctrl_cam_off = 2131689524;
        public static int ctrl_earpiece = 2131689525;
        public static int ctrl_flip = 2131689526;
        public static int ctrl_invite = 2131689527;
        public static int ctrl_leave = 2131689528;
        public static int ctrl_mic = 2131689529;
        public static int ctrl_mic_off = 2131689530;
        public static int ctrl_screen = 2131689531;
        public static int ctrl_screen_stop = 2131689532;
        public static int ctrl_speaker = 2131689533;
        public static int invite_close = 2131689541;
        public static int invite_copy = 2131689542;
        public static int invite_desc = 2131689543;
        public static int invite_title = 2131689544;
        public static int join_action = 2131689546;
        public static int join_desc = 2131689547;
        public static int join_foot = 2131689548;
        public static int join_name_label = 2131689549;
        public static int join_no_label = 2131689550;
        public static int join_recent = 2131689551;
        public static int join_staff_login = 2131689552;
        public static int join_title = 2131689553;
        public static int login_account = 2131689554;
        public static int login_action = 2131689555;
        public static int login_note = 2131689556;
        public static int login_password = 2131689557;
        public static int login_sub = 2131689558;
        public static int login_title = 2131689559;
        public static int perm_desc = 2131689665;
        public static int perm_title = 2131689666;
        public static int work_hello = 2131689674;
        public static int work_join_action = 2131689675;
        public static int work_join_desc = 2131689676;
        public static int work_join_title = 2131689677;
        public static int work_live = 2131689678;
        public static int work_logout = 2131689679;
        public static int work_recent = 2131689680;
        public static int work_refresh = 2131689681;
        public static int work_start_btn = 2131689682;
        public static int work_start_desc = 2131689683;
        public static int work_start_kicker = 2131689684;
        public static int work_start_note = 2131689685;
        public static int work_start_title = 2131689686;
        public static int work_sub = 2131689687;
    }
}
