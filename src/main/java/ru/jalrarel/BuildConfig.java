package ru.jalrarel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
