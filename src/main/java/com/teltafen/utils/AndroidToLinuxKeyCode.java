package com.teltafen.utils;

/**
 * Stateless holder of two static translation methods and a table of private integer constants. No
 * field is ever written after class initialisation, so calls need no setup and no particular
 * order, and repeated calls with the same argument give the same outcome.
 */
public class AndroidToLinuxKeyCode {
    /**
     * The constants are private, so only the two methods below can name them; callers receive only
     * the bare integers. Values rise with declaration order but are not contiguous, and a few
     * values are shared by two names, so the integer alone cannot say which name produced it.
     */
    private static final int LINUX_KEY_RESERVED = 0;
    private static final int LINUX_KEY_ESC = 1;
    private static final int LINUX_KEY_1 = 2;
    private static final int LINUX_KEY_2 = 3;
    private static final int LINUX_KEY_3 = 4;
    private static final int LINUX_KEY_4 = 5;
    private static final int LINUX_KEY_5 = 6;
    private static final int LINUX_KEY_6 = 7;
    private static final int LINUX_KEY_7 = 8;
    private static final int LINUX_KEY_8 = 9;
    private static final int LINUX_KEY_9 = 10;
    private static final int LINUX_KEY_0 = 11;
    private static final int LINUX_KEY_MINUS = 12;
    private static final int LINUX_KEY_EQUAL = 13;
    private static final int LINUX_KEY_BACKSPACE = 14;
    private static final int LINUX_KEY_TAB = 15;
    private static final int LINUX_KEY_Q = 16;
    private static final int LINUX_KEY_W = 17;
    private static final int LINUX_KEY_E = 18;
    private static final int LINUX_KEY_R = 19;
    private static final int LINUX_KEY_T = 20;
    private static final int LINUX_KEY_Y = 21;
    private static final int LINUX_KEY_U = 22;
    private static final int LINUX_KEY_I = 23;
    private static final int LINUX_KEY_O = 24;
    private static final int LINUX_KEY_P = 25;
    private static final int LINUX_KEY_LEFTBRACE = 26;
    private static final int LINUX_KEY_RIGHTBRACE = 27;
    private static final int LINUX_KEY_ENTER = 28;
    private static final int LINUX_KEY_LEFTCTRL = 29;
    private static final int LINUX_KEY_A = 30;
    private static final int LINUX_KEY_S = 31;
    private static final int LINUX_KEY_D = 32;
    private static final int LINUX_KEY_F = 33;
    private static final int LINUX_KEY_G = 34;
    private static final int LINUX_KEY_H = 35;
    private static final int LINUX_KEY_J = 36;
    private static final int LINUX_KEY_K = 37;
    private static final int LINUX_KEY_L = 38;
    private static final int LINUX_KEY_SEMICOLON = 39;
    private static final int LINUX_KEY_APOSTROPHE = 40;
    private static final int LINUX_KEY_GRAVE = 41;
    private static final int LINUX_KEY_LEFTSHIFT = 42;
    private static final int LINUX_KEY_BACKSLASH = 43;
    private static final int LINUX_KEY_Z = 44;
    private static final int LINUX_KEY_X = 45;
    private static final int LINUX_KEY_C = 46;
    private static final int LINUX_KEY_V = 47;
    private static final int LINUX_KEY_B = 48;
    private static final int LINUX_KEY_N = 49;
    private static final int LINUX_KEY_M = 50;
    private static final int LINUX_KEY_COMMA = 51;
    private static final int LINUX_KEY_DOT = 52;
    private static final int LINUX_KEY_SLASH = 53;
    private static final int LINUX_KEY_RIGHTSHIFT = 54;
    private static final int LINUX_KEY_KPASTERISK = 55;
    private static final int LINUX_KEY_LEFTALT = 56;
    private static final int LINUX_KEY_SPACE = 57;
    private static final int LINUX_KEY_CAPSLOCK = 58;
    private static final int LINUX_KEY_F1 = 59;
    private static final int LINUX_KEY_F2 = 60;
    private static final int LINUX_KEY_F3 = 61;
    private static final int LINUX_KEY_F4 = 62;
    private static final int LINUX_KEY_F5 = 63;
    private static final int LINUX_KEY_F6 = 64;
    private static final int LINUX_KEY_F7 = 65;
    private static final int LINUX_KEY_F8 = 66;
    private static final int LINUX_KEY_F9 = 67;
    private static final int LINUX_KEY_F10 = 68;
    private static final int LINUX_KEY_NUMLOCK = 69;
    private static final int LINUX_KEY_SCROLLLOCK = 70;
    private static final int LINUX_KEY_KP7 = 71;
    private static final int LINUX_KEY_KP8 = 72;
    private static final int LINUX_KEY_KP9 = 73;
    private static final int LINUX_KEY_KPMINUS = 74;
    private static final int LINUX_KEY_KP4 = 75;
    private static final int LINUX_KEY_KP5 = 76;
    private static final int LINUX_KEY_KP6 = 77;
    private static final int LINUX_KEY_KPPLUS = 78;
    private static final int LINUX_KEY_KP1 = 79;
    private static final int LINUX_KEY_KP2 = 80;
    private static final int LINUX_KEY_KP3 = 81;
    private static final int LINUX_KEY_KP0 = 82;
    private static final int LINUX_KEY_KPDOT = 83;
    /**
     * No constant holds 84; the values jump from 83 to 85, so code added here must not assume
     * every integer in the range has a name.
     */
    private static final int LINUX_KEY_ZENKAKUHANKAKU = 85;
    private static final int LINUX_KEY_102ND = 86;
    private static final int LINUX_KEY_F11 = 87;
    private static final int LINUX_KEY_F12 = 88;
    private static final int LINUX_KEY_RO = 89;
    private static final int LINUX_KEY_KATAKANA = 90;
    private static final int LINUX_KEY_HIRAGANA = 91;
    private static final int LINUX_KEY_HENKAN = 92;
    private static final int LINUX_KEY_KATAKANAHIRAGANA = 93;
    private static final int LINUX_KEY_MUHENKAN = 94;
    private static final int LINUX_KEY_KPJPCOMMA = 95;
    private static final int LINUX_KEY_KPENTER = 96;
    private static final int LINUX_KEY_RIGHTCTRL = 97;
    private static final int LINUX_KEY_KPSLASH = 98;
    private static final int LINUX_KEY_SYSRQ = 99;
    private static final int LINUX_KEY_RIGHTALT = 100;
    private static final int LINUX_KEY_LINEFEED = 101;
    private static final int LINUX_KEY_HOME = 102;
    private static final int LINUX_KEY_UP = 103;
    private static final int LINUX_KEY_PAGEUP = 104;
    private static final int LINUX_KEY_LEFT = 105;
    private static final int LINUX_KEY_RIGHT = 106;
    private static final int LINUX_KEY_END = 107;
    private static final int LINUX_KEY_DOWN = 108;
    private static final int LINUX_KEY_PAGEDOWN = 109;
    private static final int LINUX_KEY_INSERT = 110;
    private static final int LINUX_KEY_DELETE = 111;
    private static final int LINUX_KEY_MACRO = 112;
    /**
     * This name and the next both hold 113, so a returned 113 carries no hint of which one was
     * meant.
     */
    private static final int LINUX_KEY_MIN_INTERESTING = 113;
    private static final int LINUX_KEY_MUTE = 113;
    private static final int LINUX_KEY_VOLUMEDOWN = 114;
    private static final int LINUX_KEY_VOLUMEUP = 115;
    private static final int LINUX_KEY_POWER = 116;
    private static final int LINUX_KEY_KPEQUAL = 117;
    private static final int LINUX_KEY_KPPLUSMINUS = 118;
    private static final int LINUX_KEY_PAUSE = 119;
    private static final int LINUX_KEY_SCALE = 120;
    private static final int LINUX_KEY_KPCOMMA = 121;
    /**
     * Both spellings hold 122; either one may be used in a return statement and the caller sees
     * the same number.
     */
    private static final int LINUX_KEY_HANGEUL = 122;
    private static final int LINUX_KEY_HANGUEL = 122;
    private static final int LINUX_KEY_HANJA = 123;
    private static final int LINUX_KEY_YEN = 124;
    private static final int LINUX_KEY_LEFTMETA = 125;
    private static final int LINUX_KEY_RIGHTMETA = 126;
    private static final int LINUX_KEY_COMPOSE = 127;
    private static final int LINUX_KEY_STOP = 128;
    private static final int LINUX_KEY_AGAIN = 129;
    private static final int LINUX_KEY_PROPS = 130;
    private static final int LINUX_KEY_UNDO = 131;
    private static final int LINUX_KEY_FRONT = 132;
    private static final int LINUX_KEY_COPY = 133;
    private static final int LINUX_KEY_OPEN = 134;
    private static final int LINUX_KEY_PASTE = 135;
    private static final int LINUX_KEY_FIND = 136;
    private static final int LINUX_KEY_CUT = 137;
    private static final int LINUX_KEY_HELP = 138;
    private static final int LINUX_KEY_MENU = 139;
    private static final int LINUX_KEY_CALC = 140;
    private static final int LINUX_KEY_SETUP = 141;
    private static final int LINUX_KEY_SLEEP = 142;
    private static final int LINUX_KEY_WAKEUP = 143;
    private static final int LINUX_KEY_FILE = 144;
    private static final int LINUX_KEY_SENDFILE = 145;
    private static final int LINUX_KEY_DELETEFILE = 146;
    private static final int LINUX_KEY_XFER = 147;
    private static final int LINUX_KEY_PROG1 = 148;
    private static final int LINUX_KEY_PROG2 = 149;
    private static final int LINUX_KEY_WWW = 150;
    private static final int LINUX_KEY_MSDOS = 151;
    /**
     * Shares 152 with the next constant, so the two names are interchangeable wherever they are
     * returned.
     */
    private static final int LINUX_KEY_COFFEE = 152;
    private static final int LINUX_KEY_SCREENLOCK = 152;
    private static final int LINUX_KEY_DIRECTION = 153;
    private static final int LINUX_KEY_CYCLEWINDOWS = 154;
    private static final int LINUX_KEY_MAIL = 155;
    private static final int LINUX_KEY_BOOKMARKS = 156;
    private static final int LINUX_KEY_COMPUTER = 157;
    private static final int LINUX_KEY_BACK = 158;
    private static final int LINUX_KEY_FORWARD = 159;
    private static final int LINUX_KEY_CLOSECD = 160;
    private static final int LINUX_KEY_EJECTCD = 161;
    private static final int LINUX_KEY_EJECTCLOSECD = 162;
    private static final int LINUX_KEY_NEXTSONG = 163;
    private static final int LINUX_KEY_PLAYPAUSE = 164;
    private static final int LINUX_KEY_PREVIOUSSONG = 165;
    private static final int LINUX_KEY_STOPCD = 166;
    private static final int LINUX_KEY_RECORD = 167;
    private static final int LINUX_KEY_REWIND = 168;
    private static final int LINUX_KEY_PHONE = 169;
    private static final int LINUX_KEY_ISO = 170;
    private static final int LINUX_KEY_CONFIG = 171;
    private static final int LINUX_KEY_HOMEPAGE = 172;
    private static final int LINUX_KEY_REFRESH = 173;
    private static final int LINUX_KEY_EXIT = 174;
    private static final int LINUX_KEY_MOVE = 175;
    private static final int LINUX_KEY_EDIT = 176;
    private static final int LINUX_KEY_SCROLLUP = 177;
    private static final int LINUX_KEY_SCROLLDOWN = 178;
    private static final int LINUX_KEY_KPLEFTPAREN = 179;
    private static final int LINUX_KEY_KPRIGHTPAREN = 180;
    private static final int LINUX_KEY_NEW = 181;
    private static final int LINUX_KEY_REDO = 182;
    private static final int LINUX_KEY_F13 = 183;
    private static final int LINUX_KEY_F14 = 184;
    private static final int LINUX_KEY_F15 = 185;
    private static final int LINUX_KEY_F16 = 186;
    private static final int LINUX_KEY_F17 = 187;
    private static final int LINUX_KEY_F18 = 188;
    private static final int LINUX_KEY_F19 = 189;
    private static final int LINUX_KEY_F20 = 190;
    private static final int LINUX_KEY_F21 = 191;
    private static final int LINUX_KEY_F22 = 192;
    private static final int LINUX_KEY_F23 = 193;
    private static final int LINUX_KEY_F24 = 194;
    /**
     * Values 195 through 199 have no constants; the sequence resumes here at 200.
     */
    private static final int LINUX_KEY_PLAYCD = 200;
    private static final int LINUX_KEY_PAUSECD = 201;
    private static final int LINUX_KEY_PROG3 = 202;
    private static final int LINUX_KEY_PROG4 = 203;
    private static final int LINUX_KEY_DASHBOARD = 204;
    private static final int LINUX_KEY_SUSPEND = 205;
    private static final int LINUX_KEY_CLOSE = 206;
    private static final int LINUX_KEY_PLAY = 207;
    private static final int LINUX_KEY_FASTFORWARD = 208;
    private static final int LINUX_KEY_BASSBOOST = 209;
    private static final int LINUX_KEY_PRINT = 210;
    private static final int LINUX_KEY_HP = 211;
    private static final int LINUX_KEY_CAMERA = 212;
    private static final int LINUX_KEY_SOUND = 213;
    private static final int LINUX_KEY_QUESTION = 214;
    private static final int LINUX_KEY_EMAIL = 215;
    private static final int LINUX_KEY_CHAT = 216;
    private static final int LINUX_KEY_SEARCH = 217;
    private static final int LINUX_KEY_CONNECT = 218;
    private static final int LINUX_KEY_FINANCE = 219;
    private static final int LINUX_KEY_SPORT = 220;
    private static final int LINUX_KEY_SHOP = 221;
    private static final int LINUX_KEY_ALTERASE = 222;
    private static final int LINUX_KEY_CANCEL = 223;
    private static final int LINUX_KEY_BRIGHTNESSDOWN = 224;
    private static final int LINUX_KEY_BRIGHTNESSUP = 225;
    private static final int LINUX_KEY_MEDIA = 226;
    private static final int LINUX_KEY_SWITCHVIDEOMODE = 227;
    private static final int LINUX_KEY_KBDILLUMTOGGLE = 228;
    private static final int LINUX_KEY_KBDILLUMDOWN = 229;
    private static final int LINUX_KEY_KBDILLUMUP = 230;
    private static final int LINUX_KEY_SEND = 231;
    private static final int LINUX_KEY_REPLY = 232;
    private static final int LINUX_KEY_FORWARDMAIL = 233;
    private static final int LINUX_KEY_SAVE = 234;
    private static final int LINUX_KEY_DOCUMENTS = 235;
    private static final int LINUX_KEY_BATTERY = 236;
    private static final int LINUX_KEY_BLUETOOTH = 237;
    private static final int LINUX_KEY_WLAN = 238;
    private static final int LINUX_KEY_UWB = 239;
    private static final int LINUX_KEY_UNKNOWN = 240;
    private static final int LINUX_KEY_VIDEO_NEXT = 241;
    private static final int LINUX_KEY_VIDEO_PREV = 242;
    private static final int LINUX_KEY_BRIGHTNESS_CYCLE = 243;
    private static final int LINUX_KEY_BRIGHTNESS_ZERO = 244;
    private static final int LINUX_KEY_DISPLAY_OFF = 245;
    private static final int LINUX_KEY_WIMAX = 246;
    private static final int LINUX_KEY_RFKILL = 247;
    private static final int LINUX_KEY_MICMUTE = 248;
    /**
     * The table jumps from 248 to 352, leaving 249 through 351 without names.
     */
    private static final int LINUX_KEY_OK = 352;
    private static final int LINUX_KEY_SELECT = 353;
    private static final int LINUX_KEY_GOTO = 354;
    private static final int LINUX_KEY_CLEAR = 355;
    private static final int LINUX_KEY_POWER2 = 356;
    private static final int LINUX_KEY_OPTION = 357;
    private static final int LINUX_KEY_INFO = 358;
    private static final int LINUX_KEY_TIME = 359;
    private static final int LINUX_KEY_VENDOR = 360;
    private static final int LINUX_KEY_ARCHIVE = 361;
    private static final int LINUX_KEY_PROGRAM = 362;
    private static final int LINUX_KEY_CHANNEL = 363;
    private static final int LINUX_KEY_FAVORITES = 364;
    private static final int LINUX_KEY_EPG = 365;
    private static final int LINUX_KEY_PVR = 366;
    private static final int LINUX_KEY_MHP = 367;
    private static final int LINUX_KEY_LANGUAGE = 368;
    private static final int LINUX_KEY_TITLE = 369;
    private static final int LINUX_KEY_SUBTITLE = 370;
    private static final int LINUX_KEY_ANGLE = 371;
    private static final int LINUX_KEY_ZOOM = 372;
    private static final int LINUX_KEY_MODE = 373;
    private static final int LINUX_KEY_KEYBOARD = 374;
    private static final int LINUX_KEY_SCREEN = 375;
    private static final int LINUX_KEY_PC = 376;
    private static final int LINUX_KEY_TV = 377;
    private static final int LINUX_KEY_TV2 = 378;
    private static final int LINUX_KEY_VCR = 379;
    private static final int LINUX_KEY_VCR2 = 380;
    private static final int LINUX_KEY_SAT = 381;
    private static final int LINUX_KEY_SAT2 = 382;
    private static final int LINUX_KEY_CD = 383;
    private static final int LINUX_KEY_TAPE = 384;
    private static final int LINUX_KEY_RADIO = 385;
    private static final int LINUX_KEY_TUNER = 386;
    private static final int LINUX_KEY_PLAYER = 387;
    private static final int LINUX_KEY_TEXT = 388;
    private static final int LINUX_KEY_DVD = 389;
    private static final int LINUX_KEY_AUX = 390;
    private static final int LINUX_KEY_MP3 = 391;
    private static final int LINUX_KEY_AUDIO = 392;
    private static final int LINUX_KEY_VIDEO = 393;
    private static final int LINUX_KEY_DIRECTORY = 394;
    private static final int LINUX_KEY_LIST = 395;
    private static final int LINUX_KEY_MEMO = 396;
    private static final int LINUX_KEY_CALENDAR = 397;
    private static final int LINUX_KEY_RED = 398;
    private static final int LINUX_KEY_GREEN = 399;
    private static final int LINUX_KEY_YELLOW = 400;
    private static final int LINUX_KEY_BLUE = 401;
    private static final int LINUX_KEY_CHANNELUP = 402;
    private static final int LINUX_KEY_CHANNELDOWN = 403;
    private static final int LINUX_KEY_FIRST = 404;
    private static final int LINUX_KEY_LAST = 405;
    private static final int LINUX_KEY_AB = 406;
    private static final int LINUX_KEY_NEXT = 407;
    private static final int LINUX_KEY_RESTART = 408;
    private static final int LINUX_KEY_SLOW = 409;
    private static final int LINUX_KEY_SHUFFLE = 410;
    private static final int LINUX_KEY_BREAK = 411;
    private static final int LINUX_KEY_PREVIOUS = 412;
    private static final int LINUX_KEY_DIGITS = 413;
    private static final int LINUX_KEY_TEEN = 414;
    private static final int LINUX_KEY_TWEN = 415;
    private static final int LINUX_KEY_VIDEOPHONE = 416;
    private static final int LINUX_KEY_GAMES = 417;
    private static final int LINUX_KEY_ZOOMIN = 418;
    private static final int LINUX_KEY_ZOOMOUT = 419;
    private static final int LINUX_KEY_ZOOMRESET = 420;
    private static final int LINUX_KEY_WORDPROCESSOR = 421;
    private static final int LINUX_KEY_EDITOR = 422;
    private static final int LINUX_KEY_SPREADSHEET = 423;
    private static final int LINUX_KEY_GRAPHICSEDITOR = 424;
    private static final int LINUX_KEY_PRESENTATION = 425;
    private static final int LINUX_KEY_DATABASE = 426;
    private static final int LINUX_KEY_NEWS = 427;
    private static final int LINUX_KEY_VOICEMAIL = 428;
    private static final int LINUX_KEY_ADDRESSBOOK = 429;
    private static final int LINUX_KEY_MESSENGER = 430;
    private static final int LINUX_KEY_DISPLAYTOGGLE = 431;
    private static final int LINUX_KEY_SPELLCHECK = 432;
    private static final int LINUX_KEY_LOGOFF = 433;
    private static final int LINUX_KEY_DOLLAR = 434;
    private static final int LINUX_KEY_EURO = 435;
    private static final int LINUX_KEY_FRAMEBACK = 436;
    private static final int LINUX_KEY_FRAMEFORWARD = 437;
    private static final int LINUX_KEY_CONTEXT_MENU = 438;
    private static final int LINUX_KEY_MEDIA_REPEAT = 439;
    private static final int LINUX_KEY_10CHANNELSUP = 440;
    private static final int LINUX_KEY_10CHANNELSDOWN = 441;
    private static final int LINUX_KEY_IMAGES = 442;
    /**
     * Values 443 through 447 have no constants; the sequence resumes at 448.
     */
    private static final int LINUX_KEY_DEL_EOL = 448;
    private static final int LINUX_KEY_DEL_EOS = 449;
    private static final int LINUX_KEY_INS_LINE = 450;
    private static final int LINUX_KEY_DEL_LINE = 451;
    /**
     * No constants cover 452 through 463.
     */
    private static final int LINUX_KEY_FN = 464;
    private static final int LINUX_KEY_FN_ESC = 465;
    private static final int LINUX_KEY_FN_F1 = 466;
    private static final int LINUX_KEY_FN_F2 = 467;
    private static final int LINUX_KEY_FN_F3 = 468;
    private static final int LINUX_KEY_FN_F4 = 469;
    private static final int LINUX_KEY_FN_F5 = 470;
    private static final int LINUX_KEY_FN_F6 = 471;
    private static final int LINUX_KEY_FN_F7 = 472;
    private static final int LINUX_KEY_FN_F8 = 473;
    private static final int LINUX_KEY_FN_F9 = 474;
    private static final int LINUX_KEY_FN_F10 = 475;
    private static final int LINUX_KEY_FN_F11 = 476;
    private static final int LINUX_KEY_FN_F12 = 477;
    private static final int LINUX_KEY_FN_1 = 478;
    private static final int LINUX_KEY_FN_2 = 479;
    private static final int LINUX_KEY_FN_D = 480;
    private static final int LINUX_KEY_FN_E = 481;
    private static final int LINUX_KEY_FN_F = 482;
    private static final int LINUX_KEY_FN_S = 483;
    private static final int LINUX_KEY_FN_B = 484;
    /**
     * No constants cover 485 through 496.
     */
    private static final int LINUX_KEY_BRL_DOT1 = 497;
    private static final int LINUX_KEY_BRL_DOT2 = 498;
    private static final int LINUX_KEY_BRL_DOT3 = 499;
    private static final int LINUX_KEY_BRL_DOT4 = 500;
    private static final int LINUX_KEY_BRL_DOT5 = 501;
    private static final int LINUX_KEY_BRL_DOT6 = 502;
    private static final int LINUX_KEY_BRL_DOT7 = 503;
    private static final int LINUX_KEY_BRL_DOT8 = 504;
    private static final int LINUX_KEY_BRL_DOT9 = 505;
    private static final int LINUX_KEY_BRL_DOT10 = 506;
    /**
     * No constants cover 507 through 511.
     */
    private static final int LINUX_KEY_NUMERIC_0 = 512;
    private static final int LINUX_KEY_NUMERIC_1 = 513;
    private static final int LINUX_KEY_NUMERIC_2 = 514;
    private static final int LINUX_KEY_NUMERIC_3 = 515;
    private static final int LINUX_KEY_NUMERIC_4 = 516;
    private static final int LINUX_KEY_NUMERIC_5 = 517;
    private static final int LINUX_KEY_NUMERIC_6 = 518;
    private static final int LINUX_KEY_NUMERIC_7 = 519;
    private static final int LINUX_KEY_NUMERIC_8 = 520;
    private static final int LINUX_KEY_NUMERIC_9 = 521;
    private static final int LINUX_KEY_NUMERIC_STAR = 522;
    private static final int LINUX_KEY_NUMERIC_POUND = 523;
    /**
     * No constants cover 524 through 527.
     */
    private static final int LINUX_KEY_CAMERA_FOCUS = 528;
    private static final int LINUX_KEY_WPS_BUTTON = 529;
    private static final int LINUX_KEY_TOUCHPAD_TOGGLE = 530;
    private static final int LINUX_KEY_TOUCHPAD_ON = 531;
    private static final int LINUX_KEY_TOUCHPAD_OFF = 532;
    private static final int LINUX_KEY_CAMERA_ZOOMIN = 533;
    private static final int LINUX_KEY_CAMERA_ZOOMOUT = 534;
    private static final int LINUX_KEY_CAMERA_UP = 535;
    private static final int LINUX_KEY_CAMERA_DOWN = 536;
    private static final int LINUX_KEY_CAMERA_LEFT = 537;
    private static final int LINUX_KEY_CAMERA_RIGHT = 538;
    /**
     * At 767 this is the largest value in the table and sits well below the 2000 offset used by
     * convert, so an offset result can never equal any constant declared here.
     */
    private static final int LINUX_KEY_MAX = 767;

    /**
     * Translates one integer code into a key value from the table above, using a single switch
     * with no state, so the same input always gives the same result or the same exception. The
     * plain results span 2 to 172 and the offset results span 2002 to 2053. A caller can therefore
     * split the two with a test against 2000, and subtract 2000 to recover the base key. Any input
     * not listed among the case labels ends in the exception at the default branch rather than a
     * fallback value.
     */
    public static int convert(int keyCode) throws UnsupportedKeyCodeException {
        // Characters that need shift are returned as 2000 + the base Linux key code.
        switch (keyCode) {
            // Input 0 yields 14 (LINUX_KEY_BACKSPACE), a plain result with no offset.
            case 0:
                return LINUX_KEY_BACKSPACE;

            // Input 10 yields 28 here. convertToLinux also accepts 10 but returns 4 instead, so
            // the two methods disagree on shared inputs and are not interchangeable.
            case 10:
                return LINUX_KEY_ENTER;

            // Seven distinct inputs fall through to one return and all give 30, the same value as
            // input 97 and the base of input 65's offset result 2030. Because the mapping is
            // many-to-one, nothing in the result lets a caller tell these inputs apart.
            case 6:
            case 17:
            case 18:
            case 23:
            case 28:
            case 96:
            case 97:
                return LINUX_KEY_A;

            // 999 and 888 lie far outside the other inputs yet return plain values, 172 and 127,
            // both below 2000, so they read as unshifted keys.
            case 999:
                return LINUX_KEY_HOMEPAGE;

            case 888:
                return LINUX_KEY_COMPOSE;

            // The only identity case: input 158 returns 158, because LINUX_KEY_BACK happens to
            // hold that same number.
            case 158:
                return LINUX_KEY_BACK;

            case 32:
                return LINUX_KEY_SPACE;

            // Input 34 returns 2000 + 40 = 2040; subtracting 2000 leaves 40, the same key that no
            // plain case in this switch returns.
            case 34:
                return 2000 + LINUX_KEY_APOSTROPHE;

            // The four offset digit cases do not follow input order: 38 gives 2008, 40 gives 2010,
            // 41 gives 2011 and 42 gives 2009, so each must be read from its own label rather than
            // inferred from a neighbour.
            case 38:
                return 2000 + LINUX_KEY_7;

            case 40:
                return 2000 + LINUX_KEY_9;

            case 41:
                return 2000 + LINUX_KEY_0;

            case 42:
                return 2000 + LINUX_KEY_8;

            // Input 43 gives 2013 while input 61 further down gives 13; both name the same base
            // key and differ only by the offset.
            case 43:
                return 2000 + LINUX_KEY_EQUAL;

            // Inputs 44 through 47 return plain values 51, 12, 52 and 53; none carries the offset.
            case 44:
                return LINUX_KEY_COMMA;

            case 45:
                return LINUX_KEY_MINUS;

            case 46:
                return LINUX_KEY_DOT;

            case 47:
                return LINUX_KEY_SLASH;

            // Input 48 gives 11 because LINUX_KEY_0 sits after LINUX_KEY_9 in the table, while 49
            // through 57 give 2 through 10; for those nine, the result is the input minus 47, for
            // example 53 gives 6.
            case 48:
                return LINUX_KEY_0;

            case 49:
                return LINUX_KEY_1;

            case 50:
                return LINUX_KEY_2;

            case 51:
                return LINUX_KEY_3;

            case 52:
                return LINUX_KEY_4;

            case 53:
                return LINUX_KEY_5;

            case 54:
                return LINUX_KEY_6;

            case 55:
                return LINUX_KEY_7;

            case 56:
                return LINUX_KEY_8;

            case 57:
                return LINUX_KEY_9;

            // 58 gives 2000 + 39 = 2039 and 59 gives 39, so two neighbouring inputs share one base
            // key and are told apart only by the offset.
            case 58:
                return 2000 + LINUX_KEY_SEMICOLON;

            case 59:
                return LINUX_KEY_SEMICOLON;

            case 61:
                return LINUX_KEY_EQUAL;

            // From here the case labels are not in numeric order (64, 33, 63, 65, 35 and so on).
            // Order has no effect on the result because Java rejects duplicate case labels at
            // compile time, so any new label must use an input not already listed, such as 10 or 0
            // above.
            case 64:
                return 2000 + LINUX_KEY_2;

            case 33:
                return 2000 + LINUX_KEY_1;

            case 63:
                return 2000 + LINUX_KEY_SLASH;

            // Inputs 65 through 90 each return 2000 plus a letter key: 65 gives 2030 and 90 gives
            // 2044. The letter constants do not rise alphabetically (Q is 16, A is 30, Z is 44),
            // so no arithmetic formula can stand in for these separate cases.
            case 65:
                return 2000 + LINUX_KEY_A;

            case 35:
                return 2000 + LINUX_KEY_3;

            case 66:
                return 2000 + LINUX_KEY_B;

            case 67:
                return 2000 + LINUX_KEY_C;

            case 36:
                return 2000 + LINUX_KEY_4;

            case 68:
                return 2000 + LINUX_KEY_D;

            case 69:
                return 2000 + LINUX_KEY_E;

            case 37:
                return 2000 + LINUX_KEY_5;

            case 70:
                return 2000 + LINUX_KEY_F;

            case 71:
                return 2000 + LINUX_KEY_G;

            case 72:
                return 2000 + LINUX_KEY_H;

            case 73:
                return 2000 + LINUX_KEY_I;

            case 74:
                return 2000 + LINUX_KEY_J;

            case 75:
                return 2000 + LINUX_KEY_K;

            case 76:
                return 2000 + LINUX_KEY_L;

            case 77:
                return 2000 + LINUX_KEY_M;

            case 78:
                return 2000 + LINUX_KEY_N;

            case 79:
                return 2000 + LINUX_KEY_O;

            case 80:
                return 2000 + LINUX_KEY_P;

            case 81:
                return 2000 + LINUX_KEY_Q;

            case 82:
                return 2000 + LINUX_KEY_R;

            case 83:
                return 2000 + LINUX_KEY_S;

            case 84:
                return 2000 + LINUX_KEY_T;

            case 85:
                return 2000 + LINUX_KEY_U;

            case 86:
                return 2000 + LINUX_KEY_V;

            case 87:
                return 2000 + LINUX_KEY_W;

            case 88:
                return 2000 + LINUX_KEY_X;

            case 89:
                return 2000 + LINUX_KEY_Y;

            case 90:
                return 2000 + LINUX_KEY_Z;

            // 94 gives 2000 + 7 = 2007 and 95 gives 2000 + 12 = 2012; both are offset forms of
            // base keys that also appear as plain results for 54 and 45.
            case 94:
                return 2000 + LINUX_KEY_6;

            case 95:
                return 2000 + LINUX_KEY_MINUS;

            // Inputs 98 through 122 return the plain letter keys, with 97 already handled in the
            // grouped case above. Each input is 32 above its counterpart in the 65 to 90 block and
            // its result is exactly 2000 below that counterpart's: 98 gives 48, whereas 66 gives
            // 2048.
            case 98:
                return LINUX_KEY_B;

            case 99:
                return LINUX_KEY_C;

            case 100:
                return LINUX_KEY_D;

            case 101:
                return LINUX_KEY_E;

            case 102:
                return LINUX_KEY_F;

            case 103:
                return LINUX_KEY_G;

            case 104:
                return LINUX_KEY_H;

            case 105:
                return LINUX_KEY_I;

            case 106:
                return LINUX_KEY_J;

            case 107:
                return LINUX_KEY_K;

            case 108:
                return LINUX_KEY_L;

            case 109:
                return LINUX_KEY_M;

            case 110:
                return LINUX_KEY_N;

            case 111:
                return LINUX_KEY_O;

            case 112:
                return LINUX_KEY_P;

            case 113:
                return LINUX_KEY_Q;

            case 114:
                return LINUX_KEY_R;

            case 115:
                return LINUX_KEY_S;

            case 116:
                return LINUX_KEY_T;

            case 117:
                return LINUX_KEY_U;

            case 118:
                return LINUX_KEY_V;

            case 119:
                return LINUX_KEY_W;

            case 120:
                return LINUX_KEY_X;

            case 121:
                return LINUX_KEY_Y;

            case 122:
                return LINUX_KEY_Z;

            // Every input without a label lands here, including negatives, 1 through 5, 7 through
            // 9 and 11 through 16; the exception is built with the rejected code so the caller can
            // report it. Input 11 throws here even though convertToLinux(11) returns 4.
            default:
                throw new UnsupportedKeyCodeException(keyCode);
        }
    }

    /**
     * Accepts exactly ten input codes and returns 4 (LINUX_KEY_3) for every one of them; all other
     * codes throw. Since the result never varies among accepted inputs, a call works as a
     * membership check that also yields one fixed key value. Inputs 6 and 10 are accepted by
     * convert too, where they yield 30 and 28 rather than 4.
     */
    public static int convertToLinux(int keyCode) throws UnsupportedKeyCodeException {
        switch (keyCode) {
            // Each accepted case repeats the same return, so extending the set means adding a new
            // label here with the same body; reusing a label already present fails compilation.
            case 6:
                return LINUX_KEY_3;

            // 145 and 621 are accepted alongside the small values, so the accepted set is not a
            // single range; a bounds check could not replace these labels.
            case 145:
                return LINUX_KEY_3;

            case 621:
                return LINUX_KEY_3;

            // 10 through 16 form the only contiguous run among the accepted inputs; together with
            // 6, 145 and 621 they make up all ten cases.
            case 10:
                return LINUX_KEY_3;

            case 11:
                return LINUX_KEY_3;

            case 12:
                return LINUX_KEY_3;

            case 13:
                return LINUX_KEY_3;

            case 14:
                return LINUX_KEY_3;

            case 15:
                return LINUX_KEY_3;

            case 16:
                return LINUX_KEY_3;

            // Any other code, including 7 through 9 and 17, reaches this branch and throws with
            // that code attached; no default key is returned.
            default:
                throw new UnsupportedKeyCodeException(keyCode);
        }
    }
}
