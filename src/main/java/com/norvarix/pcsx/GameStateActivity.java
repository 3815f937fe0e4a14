/*
 * Derives save-state file names from a ROM path. The record name is the ROM path plus .ss and the
 * slot number, and the screenshot adds .png to that. For example, slot 3 of /x/a.bin gives
 * /x/a.bin.ss3 and /x/a.bin.ss3.png.
 */
package com.norvarix.pcsx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Names of a ROM's save slots (0 to 7), each a state file and its screenshot beside the ROM.
 */
public class GameStateActivity {

	public static String getSlotRecordFileName(String rom, int slot) {
		return rom + ".ss" + slot;
	}

	public static String getSlotScreenShotFileName(String rom, int slot) {
		return getSlotRecordFileName(rom, slot) + ".png";
	}

	/**
	 * Returns null when the file can't be decoded.
	 */
	public static Bitmap getScreenshot(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
