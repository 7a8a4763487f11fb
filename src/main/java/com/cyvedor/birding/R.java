package com.cyvedor.birding;

public final class R {
  private R() {}

  public static final class color {

    public static int colorPrimary=0x7f060032;

    public static int iconBackground=0x7f06007a;

    public static int splashscreen_background=0x7f0603c5;

    private color() {}
  }

  public static final class drawable {

    public static int assets_brand_binoculars=0x7f080079;

    public static int assets_brand_bird=0x7f08007a;

    public static int assets_brand_pencil=0x7f08007b;

    public static int assets_brand_person=0x7f08007c;

    public static int assets_brand_settings=0x7f08007d;

    public static int assets_brand_xunyulauncher=0x7f08007e;

    public static int assets_brand_xunyumarktransparent=0x7f08007f;

    public static int assets_help_birdatlas=0x7f080080;

    public static int assets_help_discovermap=0x7f080081;

    public static int assets_help_publishsighting=0x7f080082;

    public static int ic_launcher_background=0x7f080109;

    public static int rn_edit_text_material=0x7f0801b0;

    public static int splashscreen_logo=0x7f0801b1;

    private drawable() {}
  }

  public static final class integer {

    public static int react_native_dev_server_port=0x7f0b0048;

    private integer() {}
  }

  public static final class mipmap {

    public static int ic_launcher=0x7f100000;

    public static int ic_launcher_foreground=0x7f100001;

    public static int ic_launcher_round=0x7f100002;

    private mipmap() {}
  }

  public static final class raw {

    public static int keep=0x7f120001;

    private raw() {}
  }

  public static final class string {

    public static int app_name=0x7f130023;

    public static int expo_runtime_version=0x7f1300b9;

    public static int expo_system_ui_user_interface_style=0x7f1300ba;

    public static int react_native_dev_server_ip=0x7f130155;

    private string() {}
  }

  public static final class style {

    public static int AppTheme=0x7f14000d;

    public static int Theme_App_SplashScreen=0x7f140283;

    private style() {}
  }
}
