/*
 * Checks that MediaScanner, asked to scan one path with a MIME type, reaches the media content
 * provider exactly once through its call() method, with "scan_file" as the method and the path as
 * the argument. A recording provider is registered under MediaStore.AUTHORITY and writes each call
 * into a static list. The test polls that list because the call arrives some time after scanFile
 * returns.
 */
package com.norvarix.pcsx;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
	/**
	 * Static because Robolectric creates the provider instance itself. A CopyOnWriteArrayList lets
	 * the polling test see entries added from another thread.
	 */
	static final List<String> scanned = new CopyOnWriteArrayList<String>();

	/** The media provider as far as a scan reaches it. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String authority, String method, String arg, Bundle extras) {
			// Records each call as "method arg"; returning null gives the caller no result Bundle.
			scanned.add(method + " " + arg);
			return null;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void scanFileReachesMediaProviderOnceConnected() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		new MediaScanner(RuntimeEnvironment.getApplication()).scanFile("/sdcard/roms/psx/shot.png", "image/png");
		// Polls at most 100 times at 50 ms, about five seconds, and stops at the first record.
		for (int i = 0; i < 100 && scanned.isEmpty(); i++)
			Thread.sleep(50);
		// Exactly one entry is expected, so a second scan request would fail the test as surely as
		// none.
		assertEquals(List.of("scan_file /sdcard/roms/psx/shot.png"), scanned);
	}
}
