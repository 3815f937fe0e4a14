/*
 * Runs the game screen end to end on files made through SdcardTestCase's helpers. A ROM is picked
 * from the list, EmuActivity is built from the intent that was started, and output is watched on a
 * BitmapHolder and through the audio shadow. Frames and sound come from the ROM's bytes. A ROM
 * filled with red RGB_565 pixels must therefore paint the fitted area red, and the first sound
 * data must repeat those bytes.
 */
package com.norvarix.pcsx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioTrack;
import android.net.Uri;

import com.norvarix.BitmapHolder;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

public class EmuActivityTest extends SdcardTestCase {

	@Test
	public void pickedRomRunsWithItsBytesAsFramesAndAudioUntilScreenEnds() throws Exception {
		// 0xF800 little-endian: red in RGB_565
		File rom = file(ROMS + "tmk_run.bin", 4096, (byte) 0x00, (byte) 0xF8);
		// A BIOS of exactly 512 KiB beside the ROMs makes a pick start the game instead of the
		// BIOS help page.
		file(ROMS + "SCPH1001.BIN", 512 * 1024, (byte) 0);
		cache(rom.getPath());
		MainActivity list = start();
		shadowOf(list.getListView()).performItemClick(0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Other started activities, such as the first-run page, are skipped until the game intent
		// comes up.
		while (!EmuActivity.class.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(list).getNextStartedActivity();

		List<AudioTrack> tracks = new CopyOnWriteArrayList<AudioTrack>();
		List<byte[]> sound = new CopyOnWriteArrayList<byte[]>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			tracks.add(track);
			sound.add(data);
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		ActivityController<EmuActivity> game = Robolectric.buildActivity(EmuActivity.class, intent).setup();
		BitmapHolder holder = new BitmapHolder(800, 480);
		// The surface callbacks are called by hand, because the holder has no real view behind it.
		game.get().surfaceCreated(holder);
		game.get().surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
		// 320x240 fit to 800x480 keeping its aspect: 640x480 centred at x = 80
		assertTrue(holder.waitFor(80, 0, Color.RED));
		assertTrue(holder.waitFor(719, 479, Color.RED));
		assertEquals(Color.BLACK, holder.screen.getPixel(79, 240));
		assertEquals(Color.BLACK, holder.screen.getPixel(720, 240));
		assertFalse(sound.isEmpty());
		// The first four audio bytes must match the ROM's repeating 00 F8 pattern.
		assertArrayEquals(new byte[] {0, (byte) 0xF8, 0, (byte) 0xF8}, Arrays.copyOf(sound.get(0), 4));

		// While paused the engine must draw nothing: the screen is painted blue and must still be
		// blue 200 ms later. After resume, red must come back.
		game.pause();
		holder.screen.eraseColor(Color.BLUE);
		Thread.sleep(200);
		assertEquals(Color.BLUE, holder.screen.getPixel(400, 240));
		game.resume();
		assertTrue(holder.waitFor(400, 240, Color.RED));

		// Destroy stops the engine, joins its thread and stops the audio. So the first track must
		// report stopped, and no further frame may overwrite the blue.
		game.pause().stop().destroy();
		ShadowAudioTrack.removeAudioDataListener(listener);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
		holder.screen.eraseColor(Color.BLUE);
		Thread.sleep(200);
		assertEquals(Color.BLUE, holder.screen.getPixel(400, 240));
	}

	@Test
	public void missingRomEndsScreenWithMessage() {
		// The ROM file is never created, so loadRom fails and the activity finishes during setup
		// with the load-failed toast.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(ROMS + "tmk_missing.bin")));
		EmuActivity game = Robolectric.buildActivity(EmuActivity.class, intent).setup().get();
		assertTrue(game.isFinishing());
		assertEquals("This game could not be loaded.", ShadowToast.getTextOfLatestToast());
	}
}
