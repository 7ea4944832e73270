package com.solvotor.gwtclient;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
