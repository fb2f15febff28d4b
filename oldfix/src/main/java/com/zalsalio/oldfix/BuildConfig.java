package com.zalsalio.oldfix;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
