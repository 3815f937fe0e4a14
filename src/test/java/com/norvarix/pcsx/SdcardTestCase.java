/*
 * Gives each subclass a clean /sdcard: the ROM cache file is deleted before and after every test,
 * and every file and folder that file() creates is recorded so removeMade can delete it.
 * Subclasses start MainActivity with start(), drive its background work with settle() or
 * searched(), build PBP and PNG contents to place under ROMS, and read the result back through
 * rows().
 */
package com.norvarix.pcsx;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app against the files it names under /sdcard, and removes what each test made there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class SdcardTestCase {
	static final String ROMS = "/sdcard/roms/psx/";
	static final File CACHE = new File("/sdcard/.ltiger/psx/rom_cache.txt");
	/**
	 * Filled outermost folder first, with each file after its folders. The reverse walk in
	 * removeMade therefore empties a folder before deleting it, since File.delete leaves non-empty
	 * folders in place.
	 */
	private final List<File> made = new ArrayList<File>();

	@Before
	public void clearCache() {
		CACHE.delete();
	}

	@After
	public void removeMade() {
		CACHE.delete();
		for (int i = made.size() - 1; i >= 0; i--)
			made.get(i).delete();
	}

	/** Writes a file, making its folders; all are removed after the test. */
	File file(String path, byte[] data) throws IOException {
		File f = new File(path);
		List<File> dirs = new ArrayList<File>();
		// Walks up until a folder exists and inserts each missing one at the front. For
		// /sdcard/roms/psx/a.bin with only /sdcard present, dirs becomes [/sdcard/roms,
		// /sdcard/roms/psx]. Folders that already existed are not recorded, so they outlive the
		// test.
		for (File d = f.getParentFile(); !d.exists(); d = d.getParentFile())
			dirs.add(0, d);
		made.addAll(dirs);
		f.getParentFile().mkdirs();
		made.add(f);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	File file(String path) throws IOException {
		return file(path, new byte[16]);
	}

	/**
	 * Writes one ROM path per line. The cache is removed by clearCache and removeMade rather than
	 * through made.
	 */
	void cache(String... roms) throws IOException {
		CACHE.getParentFile().mkdirs();
		Files.write(CACHE.toPath(), List.of(roms));
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Lets the searches that the start schedules begin, then waits for them. */
	static void settle() throws InterruptedException {
		// Advances the paused main looper by three seconds, so tasks posted with a delay of up to
		// that long run; this is how the start's searches begin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		searched();
	}

	/** Waits for the running searches, then runs what they posted. */
	static void searched() throws InterruptedException {
		// Any thread whose class name starts with RomSearch's name counts, which covers nested and
		// anonymous classes such as RomSearch$1. The idle afterwards runs the results they posted
		// to the main thread.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(RomSearch.class.getName()))
				t.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file of the given size, its bytes repeating the pattern. */
	File file(String path, int size, byte... pattern) throws IOException {
		byte[] data = new byte[size];
		// Size 5 with pattern {1, 2} gives 1 2 1 2 1. An empty pattern throws ArithmeticException
		// whenever size is above zero.
		for (int i = 0; i < size; i++)
			data[i] = pattern[i % pattern.length];
		return file(path, data);
	}

	/** A PBP file whose PARAM.SFO holds just a TITLE. */
	static byte[] pbp(String title) {
		byte[] key = "TITLE\0\0\0".getBytes(StandardCharsets.US_ASCII);
		byte[] value = (title + "\0").getBytes(StandardCharsets.UTF_8);
		// The 40-byte PBP header, 20-byte SFO header and one 16-byte index entry make 76 fixed
		// bytes; the title "Ab" gives 76 + 8 + 3 = 87.
		ByteBuffer b = ByteBuffer.allocate(40 + 36 + key.length + value.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x50425000).putInt(0x10000);
		for (int i = 0; i < 8; i++)
			b.putInt(i == 0 ? 40 : b.capacity());
		// The SFO header holds the version, the key table at 36, the data table right after the
		// 8-byte key, and one entry.
		b.putInt(0x46535000).putInt(0x101).putInt(36).putInt(36 + key.length).putInt(1);
		// The index entry puts the key at offset 0 of the key table, uses format 0x204, sets both
		// the used and maximum length to the value's length, and puts the data at offset 0.
		b.putShort((short) 0).putShort((short) 0x204).putInt(value.length).putInt(value.length).putInt(0);
		return b.put(key).put(value).array();
	}

	/** A PNG of one colour. */
	static byte[] png(int color) {
		Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Each row as the list shows it: "title|summary". */
	static List<String> rows(MainActivity a) {
		ListView list = a.getListView();
		List<String> rows = new ArrayList<String>();
		// getView with a null convertView inflates a fresh row each time. Each row must hold
		// TextViews with the ids title and summary.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.summary)).getText());
		}
		return rows;
	}
}
