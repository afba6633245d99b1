package com.evrabex.magneticforce;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
