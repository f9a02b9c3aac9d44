package com.calnevel.android.DX.lbxx.egame;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
