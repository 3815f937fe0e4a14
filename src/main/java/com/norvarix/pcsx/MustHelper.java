/*
 * Checks for the BIOS image and, when it is absent, downloads it on this object's own thread.
 * checkMustHelper stores the listener and starts the thread, and run calls getBios. getBios tries
 * each URL in turn, polls the flags set by OnDownloadProgress, and reports the outcome to the
 * stored listener. A Thread can be started only once, so each instance can run one download.
 */
package com.norvarix.pcsx;

import android.util.Log;

import com.norvarix.utils.DataDownloader;

import java.io.File;
import java.util.Calendar;

public class MustHelper extends Thread implements DataDownloader.OnDownloadListener {
    static final String LOG_TAG = "MustHelper";
    static final boolean DBG = false;

    static final int BIOS_FILE_SIZE = 524288;
    static final String BIOS_FILE_NAME = "/sdcard/roms/psx/SCPH1001.BIN";
    static final String[] BIOS_URLS = new String[] {
    };
    
    private DataDownloader.OnDownloadListener mListener;
    private DataDownloader dl;
    private boolean mDownloadOK;
    private boolean mDownloadError;
    
    /**
     * Each URL gets up to 15 polls 2 s apart, about 30 s, and stops early on success or error. The
     * next URL is tried only after a failure or a timeout. The listener hears back no sooner than
     * 3 s after start: a result at 1.2 s waits another 1.8 s. A download is moved to
     * BIOS_FILE_NAME only when its length equals BIOS_FILE_SIZE.
     */
    protected void getBios() {
    	Calendar cal = Calendar.getInstance();
    	long t0 = cal.getTimeInMillis();
    	for (String url : BIOS_URLS) {
    		boolean isZip = url.endsWith(".zip");
            mDownloadOK = false;
            mDownloadError = false;
    		dl = new DataDownloader(url, "/sdcard/roms/gba/", isZip, this);
    		dl.start();
    		int retry = 15;
    		while (retry > 0 && !mDownloadError) {
    			retry--;
    			if (mDownloadOK)
    				break;
    			msleep(2000);
    		}
    		if (mDownloadOK)
    			break;
    	}
   		if (mListener != null) {
   			long t1 = Calendar.getInstance().getTimeInMillis();
   			if (t1 - t0 < 3000)
   				msleep(t0 + 3000 - t1);
   			if (mDownloadOK) {
   				mListener.OnDownloadProgress(100, "", true, false);
   				File rom = new File("/sdcard/roms/gba/GBA.BIOS");
   				if (rom.exists() && rom.length() == BIOS_FILE_SIZE) {
   					File saved = new File(BIOS_FILE_NAME);
   					rom.renameTo(saved);
   				}
   				System.gc();
   			} else 
   				mListener.OnDownloadProgress(0, "", false, true);
   		}
    }
    
    /**
     * Called by DataDownloader; it only ever sets the flags to true, and getBios resets them
     * before each URL.
     */
    public void OnDownloadProgress(int percentage, String msg, boolean ok, boolean err) {
    	if (ok)
    		mDownloadOK = true;
    	if (err )
    		mDownloadError = true;
    }
    
    public static void msleep(long timeout) {
    	try { sleep(timeout); } catch (InterruptedException e) { }
    }
	
    /**
     * Accepts any file of at least 524288 bytes, while getBios moves a download only when it has
     * exactly that size.
     */
    public static boolean checkBiosFile() {
    	File file = new File(BIOS_FILE_NAME);
    	return (file.exists() && file.length() >= BIOS_FILE_SIZE);
    }

    public boolean checkMustHelper(DataDownloader.OnDownloadListener dlListener) {
    	boolean ready = true;
    	
    	// check BIOS file
    	if (! checkBiosFile()) {
    		ready = false;
    		mListener = dlListener;
    		start();
    	}
    	return ready;
    }
    
    public void start() {
    	super.start();
    }
    
    @Override
    public void run() {
    	getBios();
    	Log.d(LOG_TAG, "Download files done");
    }
}
