/*
 * Fixed build constants: the product label, a version string and the default package name.
 */
package com.selrotia.app;

public final class BuildInfo {
    public static final String PRODUCT = "Android Backstage";
    public static final String VERSION = "2.0.0-dev.23";
    public static final String DEFAULT_PACKAGE = "com.androidbackstage.app";

    private BuildInfo() {}
}
