package com.pedro.library;

/**
 * Resource ids for the OpenGlView aspect-ratio and flip attributes.
 */
public final class R {

  private R() {}

  public static final class attr {
    private attr() {}

    public static int aspectRatioMode = 0x7f040042;

    public static int isFlipHorizontal = 0x7f040257;

    public static int isFlipVertical = 0x7f040258;
  }

  public static final class id {
    private id() {}

    public static int adjust = 0x7f0a0053;

    public static int fill = 0x7f0a0119;

    public static int none = 0x7f0a01bf;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] OpenGlView = {
        0x7f040042, 0x7f040257, 0x7f040258
      };

    public static int OpenGlView_aspectRatioMode = 0;

    public static int OpenGlView_isFlipHorizontal = 1;

    public static int OpenGlView_isFlipVertical = 2;
  }
}
