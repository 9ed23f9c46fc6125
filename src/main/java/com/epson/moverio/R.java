package com.epson.moverio;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int caution_audio_gain_control = 0x7f0a000b;
    public static final int perm_description_audio_gain_control = 0x7f0a001f;
    public static final int perm_label_audio_gain_control = 0x7f0a0020;

  }
}
