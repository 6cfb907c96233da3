package com.galroto.weightlosshypnosis;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
