/*
 * Scans a directory tree on a background thread for ROM files and writes their absolute paths, one
 * per line, to a cache file. A file is accepted when its lowercased name ends with one of the
 * filters and it is not on the ignore list. PBP files must also be readable by the emulator, and a
 * zip file is checked by the emulator or, without one, by looking at its first few entries. In
 * append mode the cache is loaded first and only new paths are added. The listener is called once
 * the scan and save are done, even if they threw.
 */
package com.norvarix.pcsx;

import com.norvarix.EmuCore;
import com.norvarix.RomInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RomSearch {
	private static final String LOG_TAG = "RomSearch";
	private static final boolean DBG = false;
	private String mRootDir;
	private String[] mFilters;
	private RomInfo mRomInfoSearch;
	private ArrayList<String> mRomList;
	private String mCacheFileName;
	/**
	 * Volatile because the search thread clears it while checkSearchSync may be reading it.
	 */
	private volatile boolean mInSearching =false;
	private boolean mAppendMode = false;
	private EmuCore mEmulator;
	/**
	 * The scan stops once six non-directory entries have been checked or have failed to read.
	 * Directories are not counted.
	 */
	private static final int ZIP_ENTRY_MAX = 5;
	
	public RomSearch(String root_dir,String cache_file,String[] filter,boolean bAppend) {
		// Reused as the output target of every getRomInfo call during a scan.
		mRomInfoSearch = new RomInfo();
		mRomList= new ArrayList<String>();
		mFilters = filter;
		mCacheFileName = cache_file;
		mRootDir = root_dir;
		mAppendMode = bAppend;
	}
	
	public void setEngine(EmuCore emu) {
		mEmulator = emu;
	}
	/**
	 * Waits in 200 ms steps while a search runs on this instance, then marks a new one as running.
	 */
	private synchronized void checkSearchSync() {
		while(mInSearching) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mInSearching = true;
	}
	
	public void startSearch(SearchListener listener) {
		new Thread() {
			public void run() {
				checkSearchSync();
				try {
					// load cache if need, in appending mode
					if (mAppendMode) {
						loadRomListFromCache();
					}
					// search from root dir
					updateRomList(mRootDir);
					// dump to cache 
					saveRomListToCache(mCacheFileName);
				} catch (Exception e){}
				if ( listener != null )
					listener.onSearchCompleted();
				mInSearching = false;
			}
		}.start();
	}
	
	public interface SearchListener {
		void onSearchCompleted();
	}
	/**
	 * Check whether the file is already in the rom list
	 */
	private boolean isRomExistsInList(String filename) {
		if (mRomList.contains(filename)){
			return true;
		}
		return false;
	}
	/**
	 * Load the rom list from the cache file, keeping only existing files
	 */
	private void loadRomListFromCache() {
	    // A missing cache file leaves the list empty, so the scan alone fills it.
	    mRomList.clear();
		File fc = new File(mCacheFileName);
		try {
			FileReader fr = new FileReader(fc);
		    BufferedReader br = new BufferedReader(fr);
			try {
				while (true) {
					String file = br.readLine();
					if (file == null) {
						break;
					}
					File f = new File(file);
					if (f.exists())	{
						// Paths whose files are gone are dropped, which removes them from the
						// cache when it is saved again.
						mRomList.add(file);
					}
		        }
				br.close();
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Saves the rom list to the cache file
	 */
	private void saveRomListToCache(String cacheFile) {
		File fc = new File(cacheFile);
		//mkdir
		File dir = new File(fc.getParent());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// create
		try {
			fc.createNewFile();
			// Overwrites the previous cache completely with the current list.
			FileOutputStream fos = new FileOutputStream(fc);
			PrintWriter pw = new PrintWriter(fos);
			for (int i = 0; i < mRomList.size(); i++) {
				pw.println(mRomList.get(i));
			}
			
			pw.flush();
			pw.close();
			fos.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void updateRomList(String directory) {
		File f = new File(directory);
		if (f != null) {
			File[] files = f.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isDirectory()) {
						// Recurses into every subdirectory; listFiles returns null for unreadable
						// folders, which are skipped.
						updateRomList(file.getAbsolutePath());
					} else {
						if (accept(file)) {
							mRomList.add(file.getAbsolutePath());
						}
					}
				}			
			}
		}
	}
	
	private boolean accept(File file) {
		// Stops duplicates when a path is already cached in append mode.
		if (isRomExistsInList(file.getAbsolutePath())) return false;
		String name = file.getName();
		name = name.toLowerCase();
		if (!isZipFile(name)) {
			return acceptFile(file.getAbsolutePath());
		} else {
			// The zip's own name must match a filter, so zips are considered only when a filter
			// such as ".zip" is present.
			if (acceptFile(name))
				return acceptZip(file);  		
		}
		return false;
	}
	
	private boolean isZipFile(String name) {
		return name.toLowerCase().endsWith(".zip");
	}
	
	private boolean isInIgnoreList(String fullfilename) {
		File f = new File(fullfilename);
		String filename = f.getName();
		// Names of exactly twelve characters such as "scph1001.bin" are rejected even though they
		// match a filter.
		if (filename.length() == 12 && filename.startsWith("scph")
				&& filename.endsWith(".bin")	) {
			return true;
		}
		return false;	
	}
	
	private boolean acceptFile(String file) {
		String f = file.toLowerCase();
		boolean b = false;
		for (String filter: mFilters) {
			if (f.endsWith(filter)) {
				b = true;
				break;
			}
		}
		
		if (b) {
			if (isInIgnoreList(f)) {
				b = false;
			} else if (f.endsWith(".pbp")) {
				// The original-case path is passed to the emulator, and without one PBP files are
				// rejected.
				b = mEmulator != null && mEmulator.getRomInfo(file,mRomInfoSearch);
			}
		}
		
		return b;
	}
	
	private boolean acceptZip(File file) {
		if ( mEmulator == null )
			return acceptZipEntries(file);
		return mEmulator.getRomInfo(file.getAbsolutePath(),mRomInfoSearch);
	}
	private boolean acceptZipEntries(File file) {
		try (ZipInputStream zin = new ZipInputStream(
					new FileInputStream(file))) {
			int i = 0;
			while (true) {
				ZipEntry zipEntry = null;
				try {
					zipEntry = zin.getNextEntry();
					if (zipEntry == null) {
						break;
					}
					if (zipEntry.isDirectory()) {
						continue;
					}
					// Entry names are matched with the same filters and ignore rule, so a zip
					// holding any one matching file is accepted.
					if (acceptFile(zipEntry.getName())) {
						return true;
					}
					
				} catch (IOException e) {
					// counted below, so a zip that keeps failing ends the scan
				}
				// check at most ZIP_ENTRY_MAX file entries of the zip
				if (++i > ZIP_ENTRY_MAX) {
					break;
				}
			}
		} catch (IOException e) {
			// do not throw here
		}
		return false;
	}
	
}
