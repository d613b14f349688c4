package com.htc.glassesca;

public class BuildConfig {
    public static boolean DEBUG;
}
