package com.lornelia.cloudtv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
