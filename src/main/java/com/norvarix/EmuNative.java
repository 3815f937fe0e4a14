/*
 * Bridges an emulator core to Android display and audio using static state only. Frames are copied
 * into an RGB_565 bitmap, or drawn from an int array, onto the SurfaceHolder's canvas. The bitmap
 * is scaled from srcRect into destRect, and an optional listener draws over each frame before it
 * is posted. The two rectangles are recomputed when the surface size, game screen size or scaling
 * mode changes. Audio goes through one streaming AudioTrack, which is created or reused to match a
 * requested format, then started, written, paused, stopped and released.
 */
package com.norvarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.Buffer;

public class EmuNative {
	
	
	public interface GameScreenChangeListener {
		public void onGameScreenSizeChanged(int width, int height, int bpp);
	}

	
	private static final boolean DBG = false;
	private static final String LOG_TAG = "JAVA_EmuNative";
	
	private static SurfaceHolder holder;
	private static Bitmap image;
	private static Rect srcRect = new Rect();
	private static Rect destRect = new Rect();
	private static AudioTrack track;
	private static int mGameScreenWidth = 0;
	private static int mGameScreenHeight = 0;
	private static int mSurfaceWidth = 0;
	private static int mSurfaceHeight = 0;
	/**
	 * Mode 0 draws at game size, 1 at double size and 2 fits the surface keeping the aspect ratio;
	 * any other value stretches to fill the surface.
	 */
	private static int mScalingMode = 2;
	/**
	 * Kept so that a newly created track starts at the last requested level.
	 */
	private static float volume = AudioTrack.getMaxVolume();
	private static Context mCtx;
	static int dbgFrames = 0;

	private static GameScreenChangeListener mGameScreenSizelistener;
	
	public static void setGameScreenChangeListener(GameScreenChangeListener l) {
		mGameScreenSizelistener = l;
	}
	
	static void destroy() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}	




	private static EmuCore.OnFrameDrawnListener onFrameDrawnListener;

	public static void setOnFrameDrawnListener(EmuCore.OnFrameDrawnListener l) {
		onFrameDrawnListener = l;
	}
	
	static void setSurface(SurfaceHolder h) {
		holder = h;
	}
	
	static void setSurfaceRegion(int x, int y, int w, int h) {
		Log.d(LOG_TAG, "ignore setSurfaceRegion");
	}

	private static void relayoutScreenSize() {
		// Until the surface and the game screen both have nonzero sizes, the rectangles keep their
		// previous values, which start out empty.
		if ((mSurfaceWidth == 0) || (mSurfaceHeight == 0) || (mGameScreenWidth == 0) || (mGameScreenHeight == 0)) return;
		int destWidth;
		int destHeight;
		
		switch( mScalingMode ) {
		case 0: // original size
			destWidth = mGameScreenWidth;
			destHeight = mGameScreenHeight;
			break;
			
		case 1: // doubled
			destWidth = mGameScreenWidth * 2;
			destHeight = mGameScreenHeight * 2;
			break;
			
		case 2: // fit to surface, keeping aspect ratio
			// Height is fitted first, then width if the result is too wide. A 256x224 game on a
			// 1280x720 surface gives 822x720. On an 800x1280 surface the width 1462 exceeds 800,
			// so the result becomes 800x700.
			destHeight = mSurfaceHeight;
			destWidth = mGameScreenWidth * destHeight / mGameScreenHeight;
			if ( destWidth > mSurfaceWidth ) {
				destWidth = mSurfaceWidth;
				destHeight = mGameScreenHeight * destWidth / mGameScreenWidth;
			}
			break;
			
		default:
			destWidth = mSurfaceWidth;
			destHeight = mSurfaceHeight;
			break;
		}
		
		// Rounds each side up to a multiple of 4 by adding 3 and clearing the low two bits, so 822
		// becomes 824 and 720 stays 720.
		destWidth = ( destWidth + 3 ) & 0xFFFFFFFC;
		destHeight = ( destHeight + 3 ) & 0xFFFFFFFC;
		
		// Centres the image: 824x720 on a 1280x720 surface gives x 228 and y 0.
		int x = ( mSurfaceWidth - destWidth )/2;
		int y = ( mSurfaceHeight - destHeight )/2;
		
		//startX, startY, imageWidth, imageHeight
		srcRect.set(0 , 0, mGameScreenWidth, mGameScreenHeight);
		destRect.set(x, y, x + destWidth, y + destHeight);
	}
	
	public static void setScalingMode( int mode ) {
		if ( mScalingMode != mode) {
			mScalingMode = mode;
			relayoutScreenSize();
		}
	}
	
	public static void setSurfaceSize( int width, int height ) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		
		relayoutScreenSize();
	}
	
	public static void clearScreen() {
		Canvas c = holder.lockCanvas();
		c.drawColor(Color.BLACK);
		holder.unlockCanvasAndPost(c);
		
	}
	
	/**
	 * The bitmap is rebuilt only when its size differs, and the old one is recycled first. The
	 * relayout reads the sizes stored by onScreenSizeChanged, not these arguments, so that call
	 * must come first for the rectangles to match.
	 */
	public static void updateGameScreenSize(int width, int height) {
		boolean renew = false;
		if (image == null || image.getWidth() != width || image.getHeight() != height) {
			renew = true;
		}
		
		if (renew) {
			if (image != null) {
				image.recycle();
			}
			image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			relayoutScreenSize();
		}			
	}
	
	static void bitBlt(Buffer buffer, boolean flip) {
		// Frames are dropped while no surface is set or while it is still being created.
		if (holder == null || holder.isCreating() || buffer == null) { return; }
		if (image == null) {
			System.exit(-1);
		} else {
			// The buffer must hold at least width times height times 2 bytes of RGB_565 data for
			// the current bitmap.
			image.copyPixelsFromBuffer(buffer);
			Canvas c = holder.lockCanvas();			
			// Clearing to black first stops the borders around destRect from keeping the previous
			// frame.
			c.drawColor(Color.BLACK);
			c.drawBitmap(image, srcRect, destRect, null);
			// The listener draws on the same canvas after the frame and before posting, so its
			// output appears on top.
			if( onFrameDrawnListener != null  )
				onFrameDrawnListener.onFrameDrawn( c );
			holder.unlockCanvasAndPost(c);
		}
	}


	static void bitBlt2(int[] buffer, boolean flip) {

		Canvas c = holder.lockCanvas();			
		c.drawColor(Color.BLACK);
		// Rotates the whole canvas 180 degrees about the surface centre.
		if( flip && mSurfaceWidth != 0 && mSurfaceHeight != 0)
			c.rotate(180, mSurfaceWidth/2, mSurfaceHeight/2);
		// Draws the int pixels unscaled at srcRect's origin, using srcRect's width as the row
		// stride.
		c.drawBitmap(buffer, 0,srcRect.width(), srcRect.left, srcRect.top, srcRect.width(), srcRect.height(), false, null);
		if( onFrameDrawnListener != null  )
			onFrameDrawnListener.onFrameDrawn(c);
		
		holder.unlockCanvasAndPost(c);
		
	}
	
	static boolean audioCreate(int sampleRate, int bits, int channel) {
		int encoding = AudioFormat.ENCODING_PCM_16BIT;
		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		
		if (bits == 16) {
			encoding = AudioFormat.ENCODING_PCM_16BIT;
		} else {
			encoding = AudioFormat.ENCODING_PCM_8BIT;
		}
		
		if (channel == 2) {
			channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		} else {
			channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}
		
		// Once recreate is true, the later checks short-circuit, so a null track is never queried.
		boolean recreate = (track == null);
		recreate |= !recreate && track.getSampleRate() != sampleRate;
		recreate |= !recreate && track.getAudioFormat() != encoding;
		recreate |= !recreate && track.getChannelCount() != channel;
		
		if (recreate) {
			int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfiguration, encoding);
			// Twice the platform minimum, but never below 1500 bytes: a minimum of 600 gives 1500,
			// and a minimum of 1000 gives 2000.
			int bufferSize = minSize * 2;
			if (bufferSize < 1500) bufferSize = 1500;
			
			if (track != null) track.release();
			try {
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration,
						encoding, bufferSize, AudioTrack.MODE_STREAM);
				// A track that failed to initialize is dropped, so callers get false and the later
				// audio calls do nothing.
				if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
					track = null;
				}
			} catch (IllegalArgumentException e) {
				track = null;
			}
			
			if (track == null) {
				return false;
			}
			track.setStereoVolume(volume, volume);
		}
		
		return true;
	}
	
	static void audioSetVolume(int vol) {
		float min = AudioTrack.getMinVolume();
		float max = AudioTrack.getMaxVolume();
		// Maps 0 to 100 linearly between the platform volume limits; with limits 0 and 1, a value
		// of 50 gives 0.5.
		volume = (max - min) * vol / 100.0f + min;
		if (track != null) {
			track.setStereoVolume(volume, volume);
		}
	}
	
	static void audioDestroy() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}
	
	static void audioStart() {
		if (track != null) {
			track.play();
		}
	}
	
	static void audioStop() {
		if (track != null) {
			track.stop();
			// Flushing discards queued samples, so a later start does not replay old audio.
			track.flush();
		}
	}
	
	static void audioPause() {
		if (track != null) {
			track.pause();
		}
	}
	
	static void audioPlay(byte[] data, int len) {
		if (track != null) {
			track.write(data, 0, len);
		}
	}

	/**
	 * Only stores the size and notifies the listener; the rectangles are not recomputed here.
	 */
	static void onScreenSizeChanged(int width, int height, int bitsPerPixel) {
		Log.d("NEW ROWAN surface:", "onScreenSizeChanged("+width+","+height+","+bitsPerPixel+")");
		mGameScreenWidth = width;
		mGameScreenHeight = height;
		if( mGameScreenSizelistener != null )
			mGameScreenSizelistener.onGameScreenSizeChanged(width, height, bitsPerPixel);
	}

	public static void setContext(Context context) {
		mCtx = context;
	}

	/**
	 * Returns 0 until setContext has been called, and otherwise the hash from Signature.getACode.
	 */
	static int getACode() {
		if (mCtx == null) {
			return 0;
		}
		return Signature.getACode(mCtx);
	}
}
