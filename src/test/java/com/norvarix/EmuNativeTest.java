/*
 * Drives EmuNative's static drawing and audio calls directly, without an engine, onto an 800x480
 * BitmapHolder. The drawing tests set a game screen size, push a frame, and check where its edges
 * land. The audio test reads the volume from the track that Robolectric's audio shadow saw. After
 * each test the scaling mode, volume and audio track are reset, because they persist between
 * calls.
 */
package com.norvarix;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmuNativeTest {
	private final BitmapHolder holder = new BitmapHolder(800, 480);

	@After
	public void defaults() {
		EmuNative.setScalingMode(2);
		EmuNative.audioSetVolume(100);
		EmuNative.audioDestroy();
	}

	/**
	 * The order is surface, then surface size, then the game screen size. updateGameScreenSize
	 * comes last so the bitmap is renewed for the new size before any blit.
	 */
	private void gameScreen(int width, int height) {
		EmuNative.setSurface(holder);
		EmuNative.setSurfaceSize(800, 480);
		EmuNative.onScreenSizeChanged(width, height, 16);
		EmuNative.updateGameScreenSize(width, height);
	}

	/** Asserts that the frame fills exactly [left, right) x [top, bottom) of the surface. */
	private void assertFrameAt(int left, int top, int right, int bottom, int color) {
		assertEquals(color, holder.screen.getPixel(left, top));
		assertEquals(color, holder.screen.getPixel(right - 1, bottom - 1));
		if (left > 0)
			assertEquals(Color.BLACK, holder.screen.getPixel(left - 1, top));
		if (bottom < 480)
			assertEquals(Color.BLACK, holder.screen.getPixel(right - 1, bottom));
	}

	@Test
	public void scalingModesPlaceFrameOnSurface() {
		gameScreen(200, 100);
		byte[] red = new byte[200 * 100 * 2];
		// Every odd byte is set to 0xF8, so each little-endian 16-bit pixel reads 0xF800, which is
		// pure red in RGB_565.
		for (int i = 1; i < red.length; i += 2)
			red[i] = (byte) 0xF8;
		// Expected boxes for a 200x100 frame on 800x480. Mode 0 is unscaled and centred at
		// (300,190)-(500,290). Mode 1 is doubled to 400x200 at (200,140). Mode 2 is scaled by 4 to
		// fit the width, giving 800x400 starting at y 40. Mode 3 stretches over the whole surface.
		int[][] places = {{300, 190, 500, 290}, {200, 140, 600, 340}, {0, 40, 800, 440}, {0, 0, 800, 480}};
		for (int mode = 0; mode < 4; mode++) {
			EmuNative.setScalingMode(mode);
			EmuNative.bitBlt(ByteBuffer.wrap(red), false);
			int[] p = places[mode];
			assertFrameAt(p[0], p[1], p[2], p[3], Color.RED);
		}
		EmuNative.clearScreen();
		assertEquals(Color.BLACK, holder.screen.getPixel(400, 240));
	}

	@Test
	public void bitBlt2DrawsUnscaledAndFlipsAboutSurfaceCentre() {
		gameScreen(200, 100);
		int[] green = new int[200 * 100];
		Arrays.fill(green, Color.GREEN);
		EmuNative.bitBlt2(green, false);
		assertFrameAt(0, 0, 200, 100, Color.GREEN);
		EmuNative.bitBlt2(green, true);
		// Flipped, the frame moves to the opposite corner: 800-200 = 600 and 480-100 = 380. The
		// unflipped copy at the origin must be gone, so the surface is cleared first.
		assertFrameAt(600, 380, 800, 480, Color.GREEN);
		assertEquals(Color.BLACK, holder.screen.getPixel(0, 0));
	}

	@Test
	public void volumeMapsPercentOntoNewTrack() {
		List<AudioTrack> tracks = new CopyOnWriteArrayList<AudioTrack>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
		EmuNative.audioDestroy();
		EmuNative.audioSetVolume(50);
		EmuNative.audioCreate(22050, 16, 1);
		EmuNative.audioPlay(new byte[100], 100);
		// audioDestroy first makes audioCreate build a new track. That track must start at the
		// volume set before it, with 50 percent becoming 0.5.
		assertEquals(0.5f, (float) ReflectionHelpers.getField(tracks.get(0), "mLeftVolume"), 0.001f);
	}
}
