package com.zalmefen.tuaround;

public final class R {
  private R() {}

  public static final class anim {
    public static final int enter = 0x7f02001c;
    public static final int exit = 0x7f02001d;
    public static final int pop_enter = 0x7f02002e;
    public static final int pop_exit = 0x7f02002f;

    private anim() {}
  }

  public static final class color {
    public static final int black = 0x7f050021;
    public static final int black50 = 0x7f050022;
    public static final int blue = 0x7f050023;
    public static final int evblue = 0x7f050069;
    public static final int evgreen = 0x7f05006a;
    public static final int evpurple = 0x7f05006b;
    public static final int evred = 0x7f05006c;
    public static final int evyellow = 0x7f05006d;
    public static final int green = 0x7f050070;
    public static final int grey = 0x7f050071;
    public static final int grey2 = 0x7f050072;
    public static final int orange = 0x7f050306;
    public static final int red = 0x7f05030f;
    public static final int red2 = 0x7f050310;
    public static final int red25 = 0x7f050311;
    public static final int red3 = 0x7f050312;
    public static final int red4 = 0x7f050313;
    public static final int red5 = 0x7f050314;
    public static final int red6 = 0x7f050315;
    public static final int white = 0x7f050324;

    private color() {}
  }

  public static final class dimen {
    public static final int expandbn_size = 0x7f060090;
    public static final int font10 = 0x7f060094;
    public static final int font12 = 0x7f060095;
    public static final int font14 = 0x7f060096;
    public static final int font16 = 0x7f060097;
    public static final int font18 = 0x7f060098;
    public static final int font20 = 0x7f060099;
    public static final int font24 = 0x7f06009a;
    public static final int font28 = 0x7f06009b;
    public static final int font32 = 0x7f06009c;
    public static final int font40 = 0x7f06009d;
    public static final int font48 = 0x7f06009e;
    public static final int font64 = 0x7f06009f;
    public static final int font8 = 0x7f0600a0;
    public static final int font96 = 0x7f0600a1;
    public static final int space0_5 = 0x7f06032a;
    public static final int space1 = 0x7f06032b;
    public static final int space10 = 0x7f06032c;
    public static final int space12 = 0x7f06032d;
    public static final int space16 = 0x7f06032e;
    public static final int space2 = 0x7f06032f;
    public static final int space20 = 0x7f060330;
    public static final int space24 = 0x7f060331;
    public static final int space32 = 0x7f060332;
    public static final int space4 = 0x7f060333;
    public static final int space48 = 0x7f060334;
    public static final int space6 = 0x7f060335;
    public static final int space64 = 0x7f060336;
    public static final int space8 = 0x7f060337;
    public static final int space96 = 0x7f060338;

    private dimen() {}
  }

  public static final class drawable {
    public static final int bg_layer_button = 0x7f070079;
    public static final int button_expand = 0x7f070082;
    public static final int ic_launcher_background = 0x7f0700a7;
    public static final int shape_gradient_primary = 0x7f0700f9;
    public static final int shape_gradient_red = 0x7f0700fa;
    public static final int shape_round_gradient_red = 0x7f0700fb;
    public static final int shape_round_gradient_red2 = 0x7f0700fc;
    public static final int shape_round_grey = 0x7f0700fd;
    public static final int shape_round_grey2 = 0x7f0700fe;
    public static final int shape_round_red25 = 0x7f0700ff;
    public static final int shape_round_red4 = 0x7f070100;
    public static final int shape_round_stroke = 0x7f070101;
    public static final int shape_round_stroke2 = 0x7f070102;
    public static final int shape_round_white = 0x7f070103;
    public static final int shape_roundtop_white = 0x7f070104;
    public static final int shape_route1 = 0x7f070105;
    public static final int shape_route2 = 0x7f070106;

    private drawable() {}
  }

  public static final class font {
    public static final int dosis_bold = 0x7f080000;
    public static final int sarabun_bold = 0x7f080001;
    public static final int sarabun_bolditalic = 0x7f080002;
    public static final int sarabun_extrabold = 0x7f080003;
    public static final int sarabun_extrabolditalic = 0x7f080004;
    public static final int sarabun_extralight = 0x7f080005;
    public static final int sarabun_extralightitalic = 0x7f080006;
    public static final int sarabun_italic = 0x7f080007;
    public static final int sarabun_light = 0x7f080008;
    public static final int sarabun_lightitalic = 0x7f080009;
    public static final int sarabun_medium = 0x7f08000a;
    public static final int sarabun_mediumitalic = 0x7f08000b;
    public static final int sarabun_regular = 0x7f08000c;
    public static final int sarabun_semibold = 0x7f08000d;
    public static final int sarabun_semibolditalic = 0x7f08000e;
    public static final int sarabun_thin = 0x7f08000f;
    public static final int sarabun_thinitalic = 0x7f080010;
    public static final int tufont = 0x7f080011;
    public static final int tufont_bold = 0x7f080012;

    private font() {}
  }

  public static final class id {
    public static final int acceptbn = 0x7f09000f;
    public static final int arrivedesctxt = 0x7f090056;
    public static final int arrivetimetxt = 0x7f090057;
    public static final int arrivetxt = 0x7f090058;
    public static final int arrtime1txt = 0x7f090059;
    public static final int arrtime2txt = 0x7f09005a;
    public static final int arrtime3txt = 0x7f09005b;
    public static final int backbn = 0x7f090062;
    public static final int bottomlayout = 0x7f09006a;
    public static final int busarr1txt = 0x7f09006f;
    public static final int busarr2txt = 0x7f090070;
    public static final int busarr3txt = 0x7f090071;
    public static final int busarrname1txt = 0x7f090072;
    public static final int busarrname2txt = 0x7f090073;
    public static final int busarrname3txt = 0x7f090074;
    public static final int businfolayout = 0x7f090075;
    public static final int businfotxt = 0x7f090076;
    public static final int busitem = 0x7f090077;
    public static final int buslinecb = 0x7f090078;
    public static final int buslinerecycler = 0x7f090079;
    public static final int buslinetitle = 0x7f09007a;
    public static final int busnametxt = 0x7f09007b;
    public static final int busnav1txt = 0x7f09007c;
    public static final int busnav2txt = 0x7f09007d;
    public static final int busnav3txt = 0x7f09007e;
    public static final int busnavtxt = 0x7f09007f;
    public static final int busrecycler = 0x7f090080;
    public static final int bustxt = 0x7f090081;
    public static final int cancelbn = 0x7f090087;
    public static final int canceltxt = 0x7f090088;
    public static final int commenttxt = 0x7f09009c;
    public static final int container = 0x7f0900a0;
    public static final int currentbn = 0x7f0900aa;
    public static final int directionlayout = 0x7f0900be;
    public static final int distancetxt = 0x7f0900c4;
    public static final int endclearbn = 0x7f0900da;
    public static final int endet = 0x7f0900db;
    public static final int endlayout = 0x7f0900dc;
    public static final int endrecycler = 0x7f0900dd;
    public static final int endtitle = 0x7f0900de;
    public static final int endtxt = 0x7f0900df;
    public static final int evbn = 0x7f0900e3;
    public static final int evimg = 0x7f0900e4;
    public static final int evlayout = 0x7f0900e5;
    public static final int evstationimg = 0x7f0900e6;
    public static final int evtypetxt = 0x7f0900e7;
    public static final int expand2bn = 0x7f0900e9;
    public static final int expand3bn = 0x7f0900ea;
    public static final int expandbn = 0x7f0900ec;
    public static final int expandlayout = 0x7f0900ee;
    public static final int feedbackrecycler = 0x7f0900f0;
    public static final int feedbacktxt = 0x7f0900f1;
    public static final int fromto1txt = 0x7f090100;
    public static final int fromto2txt = 0x7f090101;
    public static final int fromto3txt = 0x7f090102;
    public static final int fromtotxt = 0x7f090103;
    public static final int history0txt = 0x7f090111;
    public static final int history1txt = 0x7f090112;
    public static final int history2txt = 0x7f090113;
    public static final int historylayout = 0x7f090114;
    public static final int infotxt = 0x7f090125;
    public static final int layer0bn = 0x7f09012d;
    public static final int layer1bn = 0x7f09012e;
    public static final int layer2bn = 0x7f09012f;
    public static final int layerbn = 0x7f090130;
    public static final int layerlayout = 0x7f090131;
    public static final int line = 0x7f090137;
    public static final int line1 = 0x7f090138;
    public static final int line2 = 0x7f090139;
    public static final int linenav = 0x7f09013c;
    public static final int linenav1 = 0x7f09013d;
    public static final int linenav2 = 0x7f09013e;
    public static final int linenav3 = 0x7f09013f;
    public static final int loader = 0x7f090142;
    public static final int mapview = 0x7f090144;
    public static final int min1layout = 0x7f090161;
    public static final int min1title = 0x7f090162;
    public static final int min1txt = 0x7f090163;
    public static final int min2layout = 0x7f090164;
    public static final int min2title = 0x7f090165;
    public static final int min2txt = 0x7f090166;
    public static final int min3layout = 0x7f090167;
    public static final int min3title = 0x7f090168;
    public static final int min3txt = 0x7f090169;
    public static final int moretxt = 0x7f090171;
    public static final int navi1bn = 0x7f09018b;
    public static final int navi2bn = 0x7f09018c;
    public static final int navi3bn = 0x7f09018d;
    public static final int navigate1layout = 0x7f09018e;
    public static final int navigate2layout = 0x7f09018f;
    public static final int navigate3layout = 0x7f090190;
    public static final int navigatelayout = 0x7f090191;
    public static final int navrecycler = 0x7f090199;
    public static final int neartxt = 0x7f09019a;
    public static final int parrow1 = 0x7f0901c0;
    public static final int parrow2 = 0x7f0901c1;
    public static final int pinarrow1 = 0x7f0901c8;
    public static final int pinarrow2 = 0x7f0901c9;
    public static final int pinpoint1 = 0x7f0901ca;
    public static final int pinpoint2 = 0x7f0901cb;
    public static final int point0 = 0x7f0901cc;
    public static final int point1 = 0x7f0901cd;
    public static final int point2 = 0x7f0901ce;
    public static final int point3 = 0x7f0901cf;
    public static final int point4 = 0x7f0901d0;
    public static final int ppoint = 0x7f0901d3;
    public static final int rate1bn = 0x7f0901d8;
    public static final int rate2bn = 0x7f0901d9;
    public static final int rate3bn = 0x7f0901da;
    public static final int rate4bn = 0x7f0901db;
    public static final int rate5bn = 0x7f0901dc;
    public static final int rec0txt = 0x7f0901de;
    public static final int rec1txt = 0x7f0901df;
    public static final int rec2txt = 0x7f0901e0;
    public static final int recommendlayout = 0x7f0901e1;
    public static final int route = 0x7f0901ea;
    public static final int route1 = 0x7f0901eb;
    public static final int route11 = 0x7f0901ec;
    public static final int route12 = 0x7f0901ed;
    public static final int route2 = 0x7f0901ee;
    public static final int route21 = 0x7f0901ef;
    public static final int route22 = 0x7f0901f0;
    public static final int routerecycler = 0x7f0901f1;
    public static final int routetxt = 0x7f0901f2;
    public static final int searchbn = 0x7f090209;
    public static final int searchlayout = 0x7f09020a;
    public static final int searchtxt = 0x7f09020b;
    public static final int sendbn = 0x7f09020f;
    public static final int startclearbn = 0x7f09022f;
    public static final int startet = 0x7f090230;
    public static final int startlayout = 0x7f090231;
    public static final int startrecycler = 0x7f090232;
    public static final int starttitle = 0x7f090233;
    public static final int starttxt = 0x7f090234;
    public static final int station1txt = 0x7f090237;
    public static final int station2txt = 0x7f090238;
    public static final int stationcounttxt = 0x7f090239;
    public static final int stationimg = 0x7f09023a;
    public static final int stationinfolayout = 0x7f09023b;
    public static final int stationinfotxt = 0x7f09023c;
    public static final int stationnametxt = 0x7f09023d;
    public static final int stationnumtxt = 0x7f09023e;
    public static final int stationpostfix = 0x7f09023f;
    public static final int stationprefix = 0x7f090240;
    public static final int stationtxt = 0x7f090241;
    public static final int tbustxt = 0x7f090256;
    public static final int timetxt = 0x7f090269;
    public static final int titletxt = 0x7f09026d;
    public static final int toolbar = 0x7f090270;
    public static final int toolbar_title = 0x7f090271;
    public static final int tostation1txt = 0x7f090274;
    public static final int tostation2txt = 0x7f090275;
    public static final int tostation3txt = 0x7f090276;
    public static final int traveltitle = 0x7f090282;
    public static final int tline = 0x7f09026e;
    public static final int webview = 0x7f090292;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0c001c;
    public static final int activity_policy = 0x7f0c001d;
    public static final int activity_splash = 0x7f0c001e;
    public static final int fragment_feedback = 0x7f0c002f;
    public static final int fragment_home = 0x7f0c0030;
    public static final int fragment_navigate = 0x7f0c0031;
    public static final int fragment_route = 0x7f0c0032;
    public static final int fragment_search = 0x7f0c0033;
    public static final int fragment_station = 0x7f0c0034;
    public static final int item_bus = 0x7f0c0037;
    public static final int item_bus2 = 0x7f0c0038;
    public static final int item_busline = 0x7f0c0039;
    public static final int item_feedback = 0x7f0c003a;
    public static final int item_navigate = 0x7f0c003b;
    public static final int item_route = 0x7f0c003c;
    public static final int item_search = 0x7f0c003d;
    public static final int progress_dialog_layout = 0x7f0c0080;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_bbl = 0x7f0e0000;
    public static final int ic_buspin = 0x7f0e0001;
    public static final int ic_clear = 0x7f0e0002;
    public static final int ic_compress = 0x7f0e0003;
    public static final int ic_curlocpin = 0x7f0e0004;
    public static final int ic_curlocpin2 = 0x7f0e0005;
    public static final int ic_ev = 0x7f0e0006;
    public static final int ic_ev2 = 0x7f0e0007;
    public static final int ic_evpin = 0x7f0e0008;
    public static final int ic_evpin_blue = 0x7f0e0009;
    public static final int ic_evpin_green = 0x7f0e000a;
    public static final int ic_evpin_purple = 0x7f0e000b;
    public static final int ic_evpin_red = 0x7f0e000c;
    public static final int ic_evpin_yellow = 0x7f0e000d;
    public static final int ic_expand = 0x7f0e000e;
    public static final int ic_feedback = 0x7f0e000f;
    public static final int ic_history = 0x7f0e0010;
    public static final int ic_hybrid = 0x7f0e0011;
    public static final int ic_launcher = 0x7f0e0012;
    public static final int ic_layer = 0x7f0e0013;
    public static final int ic_location = 0x7f0e0014;
    public static final int ic_logo = 0x7f0e0015;
    public static final int ic_myloc = 0x7f0e0016;
    public static final int ic_navarrow1 = 0x7f0e0017;
    public static final int ic_navarrow2 = 0x7f0e0018;
    public static final int ic_navend = 0x7f0e0019;
    public static final int ic_navigate = 0x7f0e001a;
    public static final int ic_navpin = 0x7f0e001b;
    public static final int ic_navpin1 = 0x7f0e001c;
    public static final int ic_navpin2 = 0x7f0e001d;
    public static final int ic_navpin3 = 0x7f0e001e;
    public static final int ic_navstart = 0x7f0e001f;
    public static final int ic_point0 = 0x7f0e0020;
    public static final int ic_point1 = 0x7f0e0021;
    public static final int ic_point2 = 0x7f0e0022;
    public static final int ic_point3 = 0x7f0e0023;
    public static final int ic_rate = 0x7f0e0024;
    public static final int ic_rate_sel = 0x7f0e0025;
    public static final int ic_recommend = 0x7f0e0026;
    public static final int ic_road = 0x7f0e0027;
    public static final int ic_satellite = 0x7f0e0028;
    public static final int ic_search = 0x7f0e0029;
    public static final int ic_station = 0x7f0e002a;
    public static final int ic_station2 = 0x7f0e002b;
    public static final int ic_station2pin = 0x7f0e002c;
    public static final int ic_station2pin2 = 0x7f0e002d;
    public static final int ic_stationpin = 0x7f0e002e;
    public static final int ic_stationpin2 = 0x7f0e002f;
    public static final int ic_tu = 0x7f0e0030;

    private mipmap() {}
  }

  public static final class string {
    public static final int alert_cannot_get_current_location = 0x7f10001b;
    public static final int alert_cannot_navigate = 0x7f10001c;
    public static final int alert_select_search_poi = 0x7f10001d;
    public static final int app_name = 0x7f10001f;
    public static final int arrive_desc = 0x7f100021;
    public static final int arrive_in_ = 0x7f100022;
    public static final int arrived = 0x7f100023;
    public static final int backtomain = 0x7f100024;
    public static final int bangkok_bank = 0x7f100025;
    public static final int bus_arrive = 0x7f10002c;
    public static final int bus_info_ = 0x7f10002d;
    public static final int busline_to_station = 0x7f10002e;
    public static final int bustostation = 0x7f10002f;
    public static final int cancel = 0x7f100037;
    public static final int close = 0x7f10003c;
    public static final int connection_fail_desc = 0x7f10004f;
    public static final int currentlocation = 0x7f100050;
    public static final int ev_1a = 0x7f100053;
    public static final int ev_1b = 0x7f100054;
    public static final int ev_2 = 0x7f100055;
    public static final int ev_3 = 0x7f100056;
    public static final int ev_5 = 0x7f100057;
    public static final int ev_all = 0x7f100058;
    public static final int find_direction = 0x7f10005c;
    public static final int hybrid = 0x7f10005e;
    public static final int kmeter_ = 0x7f100061;
    public static final int meter_ = 0x7f100088;
    public static final int minute = 0x7f100089;
    public static final int minute_ = 0x7f10008a;
    public static final int more = 0x7f10008b;
    public static final int near_station = 0x7f1000ca;
    public static final int ok = 0x7f1000cb;
    public static final int poi_recommend = 0x7f1000d1;
    public static final int road = 0x7f1000d2;
    public static final int route_info = 0x7f1000d3;
    public static final int route_info_ = 0x7f1000d4;
    public static final int satellite = 0x7f1000d5;
    public static final int search_history = 0x7f1000d6;
    public static final int search_route = 0x7f1000d8;
    public static final int see_station_bus = 0x7f1000dc;
    public static final int start_point = 0x7f1000df;
    public static final int station_ = 0x7f1000e0;
    public static final int station_arrived = 0x7f1000e1;
    public static final int station_bus = 0x7f1000e2;
    public static final int station_info = 0x7f1000e3;
    public static final int target = 0x7f1000e5;
    public static final int thammasat_university = 0x7f1000e6;
    public static final int time_arrive = 0x7f1000e7;
    public static final int travel_info_ = 0x7f1000e8;
    public static final int traveling = 0x7f1000e9;
    public static final int where_you_go = 0x7f1000ea;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 0x7f11000b;
    public static final int AppTheme_NoActionBar = 0x7f11000c;
    public static final int AppTheme_NoActionBar_AppBarOverlay = 0x7f11000d;
    public static final int AppTheme_NoActionBar_PopupOverlay = 0x7f11000e;
    public static final int BigText_Bold = 0x7f110123;
    public static final int ContentText = 0x7f110127;
    public static final int ContentText_Bold = 0x7f110128;
    public static final int EditText = 0x7f110129;
    public static final int FontFamily = 0x7f11012a;
    public static final int FontFamily_Bold = 0x7f11012b;
    public static final int FontFamily_Light = 0x7f11012c;
    public static final int FontFamily_LightItalic = 0x7f11012d;
    public static final int FontFamily_Logo = 0x7f11012e;
    public static final int FontFamily_Medium = 0x7f11012f;
    public static final int FontFamily_Semibold = 0x7f110130;
    public static final int FontFamily_Thin = 0x7f110131;
    public static final int FontFamily_Tu = 0x7f110132;
    public static final int HeaderText_Bold = 0x7f110133;
    public static final int LargeText_Bold = 0x7f110134;
    public static final int LogoText = 0x7f110135;
    public static final int LogoTuText = 0x7f110136;
    public static final int SubTitleText = 0x7f1101a8;
    public static final int TitleText = 0x7f110301;
    public static final int TitleText_Bold = 0x7f110302;
    public static final int ToolbarColoredBackArrow = 0x7f110303;

    private style() {}
  }
}
