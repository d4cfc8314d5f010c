package site.syvitro.app;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int activity = 0x7f01000c;
        public static int fade_in = 0x7f01001d;
        public static int fade_out = 0x7f01001e;

        private anim() {
        }
    }

    public static final class bool {
        public static int light_bars = 0x7f040002;

        private bool() {
        }
    }

    public static final class color {
        public static int accent = 0x7f050019;
        public static int accent_soft = 0x7f05001c;
        public static int accent_top = 0x7f05001d;
        public static int bg = 0x7f050024;
        public static int call_bar = 0x7f05002d;
        public static int call_bottom = 0x7f05002e;
        public static int call_top = 0x7f050031;
        public static int code = 0x7f050036;
        public static int danger = 0x7f050037;
        public static int danger_soft = 0x7f050038;
        public static int ink = 0x7f050069;
        public static int line = 0x7f05006a;
        public static int mine = 0x7f0502c2;
        public static int muted = 0x7f0502fa;
        public static int surface = 0x7f05030b;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_avatar = 0x7f070079;
        public static int bg_call_green = 0x7f07007a;
        public static int bg_call_red = 0x7f07007b;
        public static int bg_call_screen = 0x7f07007c;
        public static int bg_call_soft = 0x7f07007d;
        public static int bg_card = 0x7f07007e;
        public static int bg_chip = 0x7f07007f;
        public static int bg_chip_on = 0x7f070080;
        public static int bg_dot = 0x7f070081;
        public static int bg_field = 0x7f070082;
        public static int bg_glow = 0x7f070083;
        public static int bg_input = 0x7f070084;
        public static int bg_mine = 0x7f070085;
        public static int bg_screen = 0x7f070086;
        public static int bg_search = 0x7f070087;
        public static int bg_sheet = 0x7f070088;
        public static int bg_think_dot = 0x7f070089;
        public static int bg_voice = 0x7f07008a;
        public static int bg_voice_play = 0x7f07008b;
        public static int dialog_logo = 0x7f070099;
        public static int ic_back = 0x7f07009b;
        public static int ic_close = 0x7f0700a4;
        public static int ic_copy = 0x7f0700a5;
        public static int ic_forward = 0x7f0700a6;
        public static int ic_menu = 0x7f0700ab;
        public static int ic_mic = 0x7f0700ac;
        public static int ic_pause = 0x7f0700b1;
        public static int ic_phone = 0x7f0700b2;
        public static int ic_phone_down = 0x7f0700b3;
        public static int ic_phone_glyph = 0x7f0700b4;
        public static int ic_phone_up = 0x7f0700b5;
        public static int ic_play = 0x7f0700b6;
        public static int ic_plus = 0x7f0700b7;
        public static int ic_reply = 0x7f0700b8;
        public static int ic_search = 0x7f0700b9;
        public static int ic_send = 0x7f0700bb;
        public static int ic_speaker = 0x7f0700bc;
        public static int ic_trash = 0x7f0700bd;
        public static int ic_video = 0x7f0700be;

        private drawable() {
        }
    }

    public static final class id {
        public static int accept = 0x7f08000f;
        public static int acceptBox = 0x7f080010;
        public static int actions = 0x7f080043;
        public static int addContact = 0x7f080046;
        public static int addMember = 0x7f080047;
        public static int appoint = 0x7f08004e;
        public static int author = 0x7f080052;
        public static int avatar = 0x7f080057;
        public static int back = 0x7f080058;
        public static int blockOff = 0x7f08005d;
        public static int blockOn = 0x7f08005e;
        public static int body = 0x7f080060;
        public static int bubble = 0x7f080063;
        public static int bump = 0x7f080064;
        public static int callButton = 0x7f080066;
        public static int callPeople = 0x7f080067;
        public static int canAvatar = 0x7f080068;
        public static int canDelete = 0x7f080069;
        public static int canMembers = 0x7f08006a;
        public static int canRename = 0x7f08006b;
        public static int canThreads = 0x7f08006c;
        public static int chipAll = 0x7f080077;
        public static int chipDirect = 0x7f080078;
        public static int chipGroups = 0x7f080079;
        public static int chips = 0x7f08007a;
        public static int composer = 0x7f080082;
        public static int copyBtn = 0x7f08008a;
        public static int decline = 0x7f080094;
        public static int declineBox = 0x7f080095;
        public static int delete = 0x7f080098;
        public static int deleteChat = 0x7f080099;
        public static int dot1 = 0x7f0800a7;
        public static int dot2 = 0x7f0800a8;
        public static int dot3 = 0x7f0800a9;
        public static int download = 0x7f0800aa;
        public static int empty = 0x7f0800ba;
        public static int emptyAvatar = 0x7f0800bb;
        public static int end = 0x7f0800bc;
        public static int endBox = 0x7f0800bd;
        public static int error = 0x7f0800c1;
        public static int file = 0x7f0800c7;
        public static int forwardBtn = 0x7f0800d5;
        public static int glow = 0x7f0800da;
        public static int googleSignIn = 0x7f0800dc;
        public static int input = 0x7f0800ef;
        public static int link = 0x7f0800ff;
        public static int list = 0x7f080100;
        public static int localAvatar = 0x7f080103;
        public static int meet = 0x7f08011d;
        public static int memberBox = 0x7f08011e;
        public static int memberName = 0x7f08011f;
        public static int members = 0x7f080120;
        public static int menu = 0x7f080121;
        public static int message = 0x7f080122;
        public static int meta = 0x7f080123;
        public static int mic = 0x7f080124;
        public static int mute = 0x7f080146;
        public static int muteBox = 0x7f080147;
        public static int muteLabel = 0x7f080148;
        public static int name = 0x7f080149;
        public static int nameView = 0x7f08014a;
        public static int newChat = 0x7f080153;
        public static int newGroup = 0x7f080154;
        public static int nickname = 0x7f080155;
        public static int password = 0x7f080174;
        public static int pendingPhoto = 0x7f080179;
        public static int people = 0x7f08017a;
        public static int photoView = 0x7f08017c;
        public static int plus = 0x7f08017e;
        public static int powers = 0x7f080182;
        public static int presence = 0x7f080183;
        public static int preview = 0x7f080185;
        public static int primary = 0x7f080186;
        public static int pro = 0x7f080187;
        public static int progress = 0x7f080188;
        public static int reactions = 0x7f08018d;
        public static int recBar = 0x7f08018e;
        public static int recDot = 0x7f08018f;
        public static int recLevel = 0x7f080190;
        public static int recTime = 0x7f080191;
        public static int remove = 0x7f080193;
        public static int removeAdmin = 0x7f080194;
        public static int renameBox = 0x7f080195;
        public static int renameInput = 0x7f080196;
        public static int renameSave = 0x7f080197;
        public static int reply = 0x7f080198;
        public static int replyBtn = 0x7f080199;
        public static int replying = 0x7f08019a;
        public static int ringingPanel = 0x7f0801a1;
        public static int roulette = 0x7f0801a2;
        public static int route = 0x7f0801a4;
        public static int routeBox = 0x7f0801a5;
        public static int routeLabel = 0x7f0801a6;
        public static int saveNick = 0x7f0801a8;
        public static int savePowers = 0x7f0801a9;
        public static int search = 0x7f0801b4;
        public static int searchButton = 0x7f0801b5;
        public static int secondary = 0x7f0801c0;
        public static int selBar = 0x7f0801c1;
        public static int selClose = 0x7f0801c2;
        public static int selCopy = 0x7f0801c3;
        public static int selCount = 0x7f0801c4;
        public static int selForward = 0x7f0801c5;
        public static int send = 0x7f0801c9;
        public static int settings = 0x7f0801ca;
        public static int signIn = 0x7f0801cf;
        public static int signOut = 0x7f0801d0;
        public static int startChat = 0x7f0801e4;
        public static int status = 0x7f0801ea;
        public static int tabChat = 0x7f0801ef;
        public static int tabDialog = 0x7f0801f0;
        public static int themeDark = 0x7f08020f;
        public static int themeLight = 0x7f080210;
        public static int themeSystem = 0x7f080211;
        public static int thinking = 0x7f080212;
        public static int threadRoot = 0x7f080213;
        public static int threads = 0x7f080214;
        public static int title = 0x7f080216;
        public static int unread = 0x7f08022b;
        public static int username = 0x7f08022e;
        public static int video = 0x7f08022f;
        public static int videoBox = 0x7f080230;
        public static int voice = 0x7f080238;
        public static int voiceBar = 0x7f080239;
        public static int voicePlay = 0x7f08023a;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_call = 0x7f0b001c;
        public static int activity_form = 0x7f0b001d;
        public static int activity_gate = 0x7f0b001e;
        public static int activity_group = 0x7f0b001f;
        public static int activity_login = 0x7f0b0020;
        public static int activity_main = 0x7f0b0021;
        public static int activity_menu = 0x7f0b0022;
        public static int activity_profile = 0x7f0b0023;
        public static int activity_thread = 0x7f0b0024;
        public static int activity_update = 0x7f0b0025;
        public static int dialog_settings = 0x7f0b0036;
        public static int item_member = 0x7f0b0039;
        public static int item_message = 0x7f0b003a;
        public static int item_row = 0x7f0b003b;

        private layout() {
        }
    }

    public static final class raw {
        public static int jitsi_cert = 0x7f0e0000;
        public static int ring = 0x7f0e0001;
        public static int ringback = 0x7f0e0002;

        private raw() {
        }
    }

    public static final class string {
        public static int add_member = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int attach_file = 0x7f0f001f;
        public static int attach_location = 0x7f0f0020;
        public static int avatar = 0x7f0f0021;
        public static int block = 0x7f0f0022;
        public static int call_connecting = 0x7f0f0029;
        public static int call_failed = 0x7f0f002a;
        public static int call_incoming = 0x7f0f002b;
        public static int call_video_incoming = 0x7f0f0033;
        public static int cannot_send = 0x7f0f0034;
        public static int chip_all = 0x7f0f0038;
        public static int chip_direct = 0x7f0f0039;
        public static int chip_groups = 0x7f0f003a;
        public static int delete = 0x7f0f003c;
        public static int download = 0x7f0f003d;
        public static int empty_chats = 0x7f0f003e;
        public static int google_sign_in = 0x7f0f0044;
        public static int listening = 0x7f0f0048;
        public static int location_denied = 0x7f0f0049;
        public static int location_failed = 0x7f0f004a;
        public static int location_wait = 0x7f0f004b;
        public static int make_admin = 0x7f0f005c;
        public static int manage = 0x7f0f005d;
        public static int menu = 0x7f0f0074;
        public static int message = 0x7f0f0075;
        public static int new_chat = 0x7f0f00b4;
        public static int new_thread = 0x7f0f00b5;
        public static int password = 0x7f0f00b6;
        public static int photo = 0x7f0f00bc;
        public static int photo_ready = 0x7f0f00bd;
        public static int power_avatar = 0x7f0f00be;
        public static int power_delete = 0x7f0f00bf;
        public static int power_members = 0x7f0f00c0;
        public static int power_rename = 0x7f0f00c1;
        public static int power_threads = 0x7f0f00c2;
        public static int remove = 0x7f0f00c3;
        public static int remove_admin = 0x7f0f00c4;
        public static int rename = 0x7f0f00c5;
        public static int save = 0x7f0f00c6;
        public static int say_hi = 0x7f0f00c7;
        public static int search_hint = 0x7f0f00c8;
        public static int search_nothing = 0x7f0f00ca;
        public static int section_chatchat = 0x7f0f00ce;
        public static int section_dialog = 0x7f0f00cf;
        public static int send = 0x7f0f00d0;
        public static int sign_in = 0x7f0f00d3;
        public static int sign_out = 0x7f0f00d4;
        public static int threads = 0x7f0f00d6;
        public static int unblock = 0x7f0f00d7;
        public static int update_required = 0x7f0f00d8;
        public static int username = 0x7f0f00d9;

        private string() {
        }
    }

    public static final class style {
        public static int Anim_Dialog = 0x7f100002;
        public static int Text_Dialog_Section = 0x7f100194;
        public static int Theme_Dialog = 0x7f100229;
        public static int Theme_Dialog_Call = 0x7f10022a;
        public static int Widget_Dialog_Back = 0x7f100340;
        public static int Widget_Dialog_Button = 0x7f100341;
        public static int Widget_Dialog_Field = 0x7f100342;
        public static int Widget_Dialog_Row = 0x7f100343;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;

        private xml() {
        }
    }
}
