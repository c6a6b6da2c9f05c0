package com.motorola.blur.suggestions.rulechecker;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
