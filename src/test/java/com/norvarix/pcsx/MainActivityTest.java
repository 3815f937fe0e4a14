package com.norvarix.pcsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class MainActivityTest extends SdcardTestCase {

	@Test
	public void startListsCachedRomsAndSearchesWhenEmpty() throws Exception {
		File rom = file(ROMS + "tmk_cached.bin");
		cache(rom.getPath());
		MainActivity a = start();
		assertEquals(List.of("tmk_cached|"), rows(a));

		rom.delete();
		CACHE.delete();
		a = start();
		assertEquals(List.of(), rows(a));
		settle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
		assertTrue(CACHE.exists());
	}
}
