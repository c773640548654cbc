package com.misalia.messeLeipzig;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.leipzigermesse.therapie";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "therapie";
	public static final int VERSION_CODE = 462;
	public static final String VERSION_NAME = "1.5.2.462";
	public static final long TIMESTAMP = 1551175652113L;
}
