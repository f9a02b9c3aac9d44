/*
 * Holds the custom push-message permission name as a constant, so code can reference it without
 * repeating the string.
 */
package com.calnevel.android.DX.lbxx.egame;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.dayugame.android.baymax.permission.JPUSH_MESSAGE";
  }
}
