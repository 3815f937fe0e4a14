/*
 * Game screen lifecycle. onCreate hands this activity to EmuNative, loads the engine and the ROM
 * at the intent's data path, and then starts a thread that runs the engine. Pause, resume and
 * destroy are passed to the engine, and the surface callbacks pass the holder and its size on.
 */
package com.norvarix.pcsx;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.norvarix.EmuCore;
import com.norvarix.EmuNative;

/**
 * Game screen: loads the ROM named by the intent's data and runs it on the engine thread, which
 * draws into the surface through EmuNative.
 */
public class EmuActivity extends Activity implements SurfaceHolder.Callback, EmuNative.GameScreenChangeListener {

	private EmuCore mEmu;
	private Thread mEmuThread;

	public static String getEmulatorEngine() {
		return AppConfig.EMULATOR_ENGINE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView view = new SurfaceView(this);
		view.getHolder().addCallback(this);
		setContentView(view);
		EmuNative.setContext(this);
		EmuNative.setGameScreenChangeListener(this);
		mEmu = EmuCore.createInstance(this, getEmulatorEngine(), getDir("data", MODE_PRIVATE).getAbsolutePath());
		// Both failure paths leave mEmu null, so every later lifecycle and surface callback skips
		// the engine. finish closes the screen after the toast is shown.
		if (mEmu == null || !mEmu.loadRom(getIntent().getData().getPath())) {
			Toast.makeText(this, R.string.rom_load_failed, Toast.LENGTH_SHORT).show();
			mEmu = null;
			finish();
			return;
		}
		// run blocks until stop is called, so it gets its own thread and onCreate returns straight
		// away.
		mEmuThread = new Thread(new Runnable() {
			public void run() {
				mEmu.run();
			}
		});
		mEmuThread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mEmu != null)
			mEmu.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mEmu != null)
			mEmu.resume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mEmu != null) {
			// The order is stop, then wait for the engine thread to leave run, then destroy. This
			// keeps the engine from being torn down while run is still executing.
			mEmu.stop();
			try {
				mEmuThread.join();
			} catch (InterruptedException e) {
			}
			mEmu.destroy();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mEmu != null)
			mEmu.setSurface(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The size goes to EmuNative even when no engine was loaded.
		EmuNative.setSurfaceSize(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mEmu != null)
			mEmu.setSurface(null);
	}

	/**
	 * EmuNative has stored the new size before it calls this, so the bitmap is renewed for it.
	 */
	public void onGameScreenSizeChanged(int width, int height, int bpp) {
		EmuNative.updateGameScreenSize(width, height);
	}
}
