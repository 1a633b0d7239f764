package com.weldelia.android;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f130000;
    public static int pair_capture_paths = 0x7f130001;
  }

  public static final class drawable {
    private drawable() {}

    public static int m1player_icon = 0x7f0800c3;
  }
}
