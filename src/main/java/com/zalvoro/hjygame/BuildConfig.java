package com.zalvoro.hjygame;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
