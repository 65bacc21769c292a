package com.soldaro.tmpush;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
