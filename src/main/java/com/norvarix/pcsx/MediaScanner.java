/*
 * Wraps a media scanner connection that starts connecting on construction and holds one scan
 * request until the connection is ready.
 */
package com.norvarix.pcsx;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	
	private MediaScannerConnection conn;
	private String filePath;
	private String mimeType;
	
	public MediaScanner(Context context) {
		conn = new MediaScannerConnection(context, this);
		conn.connect();
	}

	/**
	 * Before the connection is up, only the latest request is kept; a second call overwrites the
	 * first.
	 */
	public void scanFile(String file, String type) {
		if (conn.isConnected())
			conn.scanFile(file, type);
		else {
			filePath = file;
			mimeType = type;
		}
	}
	
	/**
	 * Sends the pending request once connected, then clears it so it is not sent again.
	 */
	public void onMediaScannerConnected() {
		if (filePath != null)
			conn.scanFile(filePath, mimeType);
		filePath = null;
		mimeType = null;
	}

	public void onScanCompleted(String path, Uri uri) {
	}
}
