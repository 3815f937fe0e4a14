/*
 * A thread that downloads one URL. run requests the URL and streams the body into a file in the
 * destination folder. When isZip is set, it then unpacks that file and deletes it. Progress
 * reports come from copy. run ends with exactly one final report: ok on success, or err with the
 * exception text on any IOException.
 */
package com.norvarix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches one URL into a folder on its own thread: the file keeps the URL's last path segment, or
 * a zip has its entries unpacked there.
 */
public class DataDownloader extends Thread {

	public interface OnDownloadListener {
		void OnDownloadProgress(int percentage, String msg, boolean ok, boolean err);
	}

	private final String mUrl;
	private final File mDestDir;
	private final boolean mIsZip;
	private final OnDownloadListener mListener;

	public DataDownloader(String url, String destDir, boolean isZip, OnDownloadListener listener) {
		mUrl = url;
		mDestDir = new File(destDir);
		mIsZip = isZip;
		mListener = listener;
	}

	@Override
	public void run() {
		try {
			mDestDir.mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(mUrl + ": HTTP " + conn.getResponseCode());
			// After connecting, conn.getURL gives the address reached after any redirects, so the
			// file name comes from the final address rather than from mUrl.
			File file = new File(mDestDir, new File(conn.getURL().getPath()).getName());
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				// getContentLength gives -1 when the server sends no length, and copy then reports
				// no progress.
				copy(in, out, conn.getContentLength());
			}
			if (mIsZip) {
				// The archive is unpacked before it is deleted. If unzip fails, the delete is
				// skipped and the error is reported instead.
				unzip(file);
				file.delete();
			}
			mListener.OnDownloadProgress(100, "", true, false);
		} catch (IOException e) {
			mListener.OnDownloadProgress(0, e.toString(), false, true);
		}
	}

	/**
	 * Reports each new percent of total; a total of -1 (not known) reports none.
	 */
	private void copy(InputStream in, OutputStream out, long total) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		int reported = 0;
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			done += n;
			// Example with a total of 20000 and 8192-byte reads: the first read gives 40, the
			// second 81, and the last 100. Only rises are reported, so each value goes out at most
			// once.
			int percentage = total > 0 ? (int) (done * 100 / total) : 0;
			if (percentage > reported) {
				reported = percentage;
				mListener.OnDownloadProgress(percentage, "", false, false);
			}
		}
	}

	private void unzip(File zip) throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(mDestDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// An entry can name a file before its folder entry appears, so the parent folder
				// is made for every file.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					// A total of -1 means entry copies send no progress. Reads from zin end at the
					// end of the current entry, so copy writes just that entry's bytes.
					copy(zin, out, -1);
				}
			}
		}
	}
}
