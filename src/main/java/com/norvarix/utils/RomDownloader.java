/*
 * Decides how ROM downloads are handed off. getActiveRomDownloader checks whether the downloader
 * package has a launch intent and otherwise falls back on a config flag. start acts on that code:
 * it launches the app with the type and flag extras, opens the app's market page, or does nothing.
 */
package com.norvarix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvarix.pcsx.AppConfig;

/**
 * Hands ROM downloads off to the separate downloader app.
 */
public class RomDownloader {

	public static final String PACKAGE_NAME = "com.norvarix.romdownloader";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_FLAG = "flag";

	/**
	 * 2 when the downloader app is installed, 1 when it is not but is in the market, 0 when there
	 * is none to hand off to.
	 */
	public static int getActiveRomDownloader(Context ctx) {
		// A launch intent exists only when the package is installed with a launcher activity, so a
		// non-null result counts as installed.
		if (ctx.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME) != null)
			return 2;
		return AppConfig.EMULATOR_ROM_APP_READY_IN_MARKET ? 1 : 0;
	}

	/**
	 * Launches the installed downloader with type and flag, or opens its market page.
	 */
	public static void start(Context ctx, int type, boolean flag) {
		switch (getActiveRomDownloader(ctx)) {
			case 2:
				Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
				// putExtra returns the same intent, so both extras are on it when it is started.
				ctx.startActivity(intent.putExtra(EXTRA_TYPE, type).putExtra(EXTRA_FLAG, flag));
				break;
			case 1:
				AppConfig.showPageInBrowser(ctx, Uri.parse("market://details?id=" + PACKAGE_NAME));
				break;
			default:
				break;
		}
	}
}
