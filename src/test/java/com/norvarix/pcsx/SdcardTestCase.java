package com.norvarix.pcsx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

	void cache(String... roms) throws IOException {
		CACHE.getParentFile().mkdirs();
		Files.write(CACHE.toPath(), List.of(roms));
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Lets the delayed searches start, waits for them, then runs what they posted. */
	static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(RomSearch.class.getName()))
				t.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each row as the list shows it: "title|summary". */
	static List<String> rows(MainActivity a) {
		ListView list = a.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.summary)).getText());
		}
		return rows;
	}
}
