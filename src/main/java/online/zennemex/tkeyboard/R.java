package online.zennemex.tkeyboard;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int kb_background = 0x7f050061;
        public static int kb_blue = 0x7f050062;
        public static int kb_end = 0x7f050063;
        public static int kb_gray = 0x7f050064;
        public static int kb_green = 0x7f050065;
        public static int kb_key = 0x7f050066;
        public static int kb_red = 0x7f050067;
        public static int kb_start = 0x7f050068;
        public static int white = 0x7f05030f;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_backspace = 0x7f070088;
        public static int ic_bluetooth = 0x7f070089;
        public static int ic_caps = 0x7f070090;
        public static int ic_capslock = 0x7f070091;
        public static int ic_capsunlock = 0x7f070092;
        public static int ic_launcher_background = 0x7f070096;
        public static int ic_launcher_foreground = 0x7f070097;
        public static int ic_return = 0x7f07009f;
        public static int ic_shift = 0x7f0700a1;
        public static int kb_bg = 0x7f0700a3;
        public static int logo = 0x7f0700a4;
    }

    public static final class id {
        private id() {}

        public static int button_0 = 0x7f080066;
        public static int button_1 = 0x7f080067;
        public static int button_2 = 0x7f080068;
        public static int button_3 = 0x7f080069;
        public static int button_4 = 0x7f08006a;
        public static int button_5 = 0x7f08006b;
        public static int button_6 = 0x7f08006c;
        public static int button_7 = 0x7f08006d;
        public static int button_8 = 0x7f08006e;
        public static int button_9 = 0x7f08006f;
        public static int button_A = 0x7f080070;
        public static int button_B = 0x7f080071;
        public static int button_BACKSPACE = 0x7f080072;
        public static int button_BLUETOOTH = 0x7f080073;
        public static int button_C = 0x7f080074;
        public static int button_CAPS = 0x7f080075;
        public static int button_COMMA = 0x7f080076;
        public static int button_D = 0x7f080077;
        public static int button_E = 0x7f080078;
        public static int button_F = 0x7f080079;
        public static int button_FULLSTOP = 0x7f08007a;
        public static int button_G = 0x7f08007b;
        public static int button_H = 0x7f08007c;
        public static int button_I = 0x7f08007d;
        public static int button_J = 0x7f08007e;
        public static int button_K = 0x7f08007f;
        public static int button_L = 0x7f080080;
        public static int button_M = 0x7f080081;
        public static int button_N = 0x7f080082;
        public static int button_O = 0x7f080083;
        public static int button_P = 0x7f080084;
        public static int button_Q = 0x7f080085;
        public static int button_R = 0x7f080086;
        public static int button_RETURN = 0x7f080087;
        public static int button_S = 0x7f080088;
        public static int button_SPACE = 0x7f080089;
        public static int button_T = 0x7f08008a;
        public static int button_U = 0x7f08008b;
        public static int button_V = 0x7f08008c;
        public static int button_W = 0x7f08008d;
        public static int button_X = 0x7f08008e;
        public static int button_Y = 0x7f08008f;
        public static int button_Z = 0x7f080090;
        public static int button_next = 0x7f080091;
        public static int keyboard = 0x7f080117;
        public static int select_device_refresh = 0x7f0801b4;
        public static int select_device_spinner = 0x7f0801b5;
        public static int textView = 0x7f0801f4;
        public static int text_device = 0x7f0801f5;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int keyboard = 0x7f0b002f;
        public static int spinner_item = 0x7f0b006c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int Get_Started = 0x7f0f0000;
        public static int app_name = 0x7f0f001d;
        public static int connect = 0x7f0f0030;
        public static int connected = 0x7f0f0031;
        public static int refresh = 0x7f0f00a3;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Tkeyboard = 0x7f100078;
        public static int Theme_Tkeyboard = 0x7f100275;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int custom_method = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;
    }
}
