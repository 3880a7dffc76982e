package org.selroren.cegui;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
