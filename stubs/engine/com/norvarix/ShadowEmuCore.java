/*
 * Plain stand-in for the native PSX emulator engine, which can't be had here. Robolectric puts it
 * behind EmuCore's native methods (src/test/resources/robolectric.properties). It emulates
 * nothing: it reads a PBP file's title from its PARAM.SFO, and "runs" a ROM by showing the ROM
 * file's bytes as 320x240 RGB_565 frames and playing them as 16-bit mono audio through EmuNative.
 */
package com.norvarix;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EmuCore.class)
public class ShadowEmuCore {

	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private static final int SAMPLE_RATE = 22050;
	private static final int FRAME_MS = 33;

	private String mRom;
	private volatile boolean mPaused;
	private volatile boolean mStopped;

	/**
	 * Takes a PBP file whose header and PARAM.SFO parse and have a TITLE; nothing else.
	 */
	@Implementation
	protected boolean getRomInfo(String file, RomInfo info) {
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			byte[] header = new byte[16];
			f.readFully(header);
			ByteBuffer pbp = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			if (pbp.getInt(0) != 0x50425000) // "\0PBP"
				return false;
			// The first two offsets bound PARAM.SFO (the next part is ICON0.PNG).
			byte[] sfo = new byte[pbp.getInt(12) - pbp.getInt(8)];
			f.seek(pbp.getInt(8));
			f.readFully(sfo);
			ByteBuffer b = ByteBuffer.wrap(sfo).order(ByteOrder.LITTLE_ENDIAN);
			if (b.getInt(0) != 0x46535000) // "\0PSF"
				return false;
			int keyTable = b.getInt(8);
			int dataTable = b.getInt(12);
			for (int i = 0; i < b.getInt(16); i++) {
				int entry = 20 + i * 16;
				if (string(sfo, keyTable + (b.getShort(entry) & 0xFFFF), sfo.length).equals("TITLE")) {
					int data = dataTable + b.getInt(entry + 12);
					info.fullname = string(sfo, data, data + b.getInt(entry + 4));
					return true;
				}
			}
		} catch (IOException | RuntimeException e) {
			// missing, short or malformed: not a PBP the engine takes
		}
		return false;
	}

	private static String string(byte[] b, int start, int end) {
		int i = start;
		while (i < end && b[i] != 0)
			i++;
		return new String(b, start, i - start, StandardCharsets.UTF_8);
	}

	@Implementation
	protected boolean loadRom(String file) {
		File rom = new File(file);
		if (!rom.isFile() || !rom.canRead())
			return false;
		mRom = file;
		return true;
	}

	@Implementation
	protected void run() {
		EmuNative.onScreenSizeChanged(WIDTH, HEIGHT, 16);
		EmuNative.audioCreate(SAMPLE_RATE, 16, 1);
		EmuNative.audioStart();
		byte[] frame = new byte[WIDTH * HEIGHT * 2];
		byte[] sound = new byte[SAMPLE_RATE * 2 * FRAME_MS / 1000];
		try (RandomAccessFile f = new RandomAccessFile(mRom, "r")) {
			while (!mStopped) {
				if (!mPaused) {
					read(f, frame);
					EmuNative.bitBlt(ByteBuffer.wrap(frame), false);
					read(f, sound);
					EmuNative.audioPlay(sound, sound.length);
				}
				Thread.sleep(FRAME_MS);
			}
		} catch (IOException | InterruptedException e) {
			// the ROM went away: the game ends
		}
		EmuNative.audioStop();
	}

	/**
	 * Fills buf with the ROM's next bytes, starting over at its end.
	 */
	private static void read(RandomAccessFile f, byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = f.read(buf, off, buf.length - off);
			if (n > 0) {
				off += n;
			} else if (f.length() == 0) {
				throw new EOFException();
			} else {
				f.seek(0);
			}
		}
	}

	@Implementation
	protected void pause() {
		mPaused = true;
		EmuNative.audioPause();
	}

	@Implementation
	protected void resume() {
		mPaused = false;
		EmuNative.audioStart();
	}

	@Implementation
	protected void stop() {
		mStopped = true;
	}
}
