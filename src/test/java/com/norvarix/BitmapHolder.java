/*
 * Test surface holder. Every lockCanvas returns a new canvas over the same screen bitmap, so
 * frames drawn through the holder land where tests read pixels, and unlockCanvasAndPost has
 * nothing to do.
 */
package com.norvarix;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the device's screen: a surface holder whose canvas draws into a bitmap.
 */
public class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
	public final Bitmap screen;

	public BitmapHolder(int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	public Canvas lockCanvas() {
		return new Canvas(screen);
	}

	@Override
	public synchronized void unlockCanvasAndPost(Canvas canvas) {
	}

	/** Waits up to 5 s for the pixel to take the colour. */
	public boolean waitFor(int x, int y, int color) throws InterruptedException {
		// 100 checks 50 ms apart make up the 5 s. The final check decides the result, so a timeout
		// returns false rather than throwing.
		for (int i = 0; i < 100 && screen.getPixel(x, y) != color; i++)
			Thread.sleep(50);
		return screen.getPixel(x, y) == color;
	}
}
