package com.rensaza.pictureworld;

/** AAPT generated resource constants – do not modify. */
public final class R {

  private R() {}

  public static final class color {
    private color() {}
    public static int pw_cream = 0x7f0502f7;
    public static int pw_dark = 0x7f0502f8;
    public static int pw_gold = 0x7f0502f9;
    public static int pw_teal = 0x7f0502fa;
    public static int pw_white = 0x7f0502fb;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f070090;
    public static int ic_launcher_foreground = 0x7f070091;
    public static int ic_launcher_legacy = 0x7f070092;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}
    public static int Theme_PictureWorld = 0x7f100274;
  }
}
