package com.quadetor.quadetor_release_beta;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
