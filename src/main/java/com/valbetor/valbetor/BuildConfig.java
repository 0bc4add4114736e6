package com.valbetor.valbetor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
