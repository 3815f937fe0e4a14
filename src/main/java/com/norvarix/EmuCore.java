/*
 * Wraps the native engine: createInstance loads the engine library and only then returns an
 * instance, so the native methods are bound before any of them can be called. Surface and teardown
 * calls go to EmuNative's static methods. ROM loading and the run, pause, resume and stop controls
 * are native methods on the instance.
 */
package com.norvarix;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Binding to the native emulator engine. The engine runs the game and calls back into EmuNative
 * for frames and audio.
 */
public class EmuCore {

	public interface OnFrameDrawnListener {
		void onFrameDrawn(Canvas canvas);
	}

	private static final String LOG_TAG = "EmuCore";

	/**
	 * Loads the engine library by name. Returns null when it can't be loaded.
	 */
	public static EmuCore createInstance(Context ctx, String engine, String dataDir) {
		try {
			// The platform maps the name to a lib<name>.so file. A missing or unloadable library
			// throws UnsatisfiedLinkError, which is an Error rather than an exception, so it has
			// to be caught by that type.
			System.loadLibrary(engine);
		} catch (UnsatisfiedLinkError e) {
			Log.w(LOG_TAG, "can not load engine " + engine, e);
			return null;
		}
		return new EmuCore();
	}

	public void setSurface(SurfaceHolder holder) {
		EmuNative.setSurface(holder);
	}

	/**
	 * Stops the audio once the engine has stopped.
	 */
	public void destroy() {
		EmuNative.destroy();
	}

	/**
	 * Fills info.fullname and returns true when the engine takes the file.
	 */
	public native boolean getRomInfo(String file, RomInfo info);

	public native boolean loadRom(String file);

	/**
	 * Runs the loaded game until stop is called.
	 */
	public native void run();

	public native void pause();

	public native void resume();

	public native void stop();
}
