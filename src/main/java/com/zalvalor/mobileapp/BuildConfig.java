package com.zalvalor.mobileapp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
