package com.baasbox.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.baasbox.android";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 8400;
	public static final String VERSION_NAME = "0.8.4";
	public static final String API_VERSION = "0.8.4";
	public static final String MIN_API_VERSION = "0.8.4";
	public static final String GIT_SHA = "bb7f1a7";
	public static final String BUILD_TIME = "2014-10-22T08:21Z";
	@Deprecated
	public static final String PACKAGE_NAME = "com.baasbox.android";
}
