package com.yahoo.platform.mobile.crt;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
