package com.altario;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
