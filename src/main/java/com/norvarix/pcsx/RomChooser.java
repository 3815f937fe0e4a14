/*
 * Lists PSX ROM files so the user can pick one, returning the chosen file's URI as the activity
 * result. It builds each row from the emulator's ROM info and from the newest of eight save-state
 * slots. prepareNewNode loads a file's info into two fields that getTitle and getSummary then
 * read. A RomSearch runs on a background thread and calls back when done; the callback is posted
 * to the handler so that the list refresh and dialog dismissal run on the handler's thread.
 * Sorting by name or by most recent save is toggled through sortBy, which the comparator reads
 * when it compares.
 */
package com.norvarix.pcsx;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvarix.EmuCore;
import com.norvarix.RomInfo;
import com.norvarix.list.ImageListCache;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class RomChooser extends ImageListCache implements RomSearch.SearchListener,View.OnCreateContextMenuListener {

	public static final String EXTRA_FILTERS = "filters";
	public static final String EXTRA_TITLE = "title";
	private static final String LOG_TAG = "RomChooser";
	private static final boolean DBG = false;
	private static final String CACHE_PATH = "/sdcard/.ltiger/psx";
	private static final String SDCARD_DIR = "/sdcard";
	private static final String CACHE_FILE = CACHE_PATH + "/rom_cache.txt";
	private static final String SEARCH_PARTIAL_PATH = "/sdcard/roms/psx";
	
	protected final static int SORT_BY_NAME = 1;
	protected final static int SORT_BY_RECENT_PLAY = 2;

	private ProgressDialog mDialog;
	/**
	 * Starts with most-recent-save order, and mReverseSort true makes that newest first.
	 */
	private int mLastSort = SORT_BY_RECENT_PLAY;
	private boolean mReverseSort = true;
	/**
	 * onResume refreshes the list only while this is true.
	 */
	protected boolean mNeedUpdate = false;
	/**
	 * Newest save-state file of the row last given to prepareNewNode, or null if it has no saves.
	 */
	private File currentNodeItemFile = null;
	private RomInfo 	 currentRomInfo = null;

	/**
	 * Static, so it is shared by every instance of this activity and replaced on each onCreate.
	 */
	protected static EmuCore mEmu;
	
	private static final int MENU_ITEM_DELETE_ROM = 1;
	private static final int MENU_ITEM_CLEAR_SAVE = 2;
	private static final int MENU_ITEM_CANCEL = 3;

    protected void onCreate(Bundle savedInstanceState) {
    	File dir = this.getDir("data", MODE_PRIVATE);   	

    	// Set before super.onCreate so that getRomInfo can use it if the base class builds rows
    	// while it is being created.
    	mEmu = EmuCore.createInstance(getApplicationContext(),AppConfig.EMULATOR_ENGINE,dir.getAbsolutePath());
    	
    	if (mEmu == null) {
    		Log.w(LOG_TAG, "WARNING!! mEmu is null");
    	}    	
    	
        super.onCreate(savedInstanceState);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		if (mNeedUpdate) {
			refresh();
		}
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_search_roms:
			searchRoms();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Raw item strings are absolute file paths, as written by RomSearch.
		String name = getItemRaw(position);
		File f = new File(name);
		onFileSelected(Uri.fromFile(f));		// finish
	}
	
	protected String[] getFileFilter() {
		return AppConfig.ROM_FILTERS;
	}

	protected void onFileSelected(Uri uri) {
		setResult(RESULT_OK, new Intent().setData(uri));
		finish();
	}
	@Override
	protected String getCacheFile() {
		File f = new File(CACHE_PATH+"/.");
		if (!f.exists())
			f.mkdirs();
		return CACHE_FILE;
	}	
	@Override
	protected int getItemLayout() {
		return R.layout.rom_list;
	}
	/**
	 * Returns null when there is no emulator or when it cannot read the file, so callers fall back
	 * to the file name.
	 */
	private RomInfo getRomInfo(String romfile){
		if ( mEmu != null ) {
			RomInfo ri =  new RomInfo();
			if (mEmu.getRomInfo(romfile,ri))
				return ri;
		} else {
			Log.w(LOG_TAG, "WARNING, emu is null. can not get rom info");
		}
		return null;
	}
	
	@Override
	protected void prepareNewNode(String file,int node_index) {
		// getTitle and getSummary read these fields, so they show whichever file this method
		// handled last.
		currentRomInfo = getRomInfo(file);
		currentNodeItemFile = this.getLastSavedRecord(file);
	}
	
	@Override
	protected String getTitle(int node_index) {
		String file = getItemRaw(node_index);
		String title;
		// Falls back to the file name without its directory or extension, for example
		// "/sdcard/roms/psx/game.bin" gives "game"; a path with no dot is returned whole.
		if ( currentRomInfo == null ) {
			int last_path = file.lastIndexOf("/");
			int last_dot = file.lastIndexOf(".");
			if ( last_dot == -1)
				title = file;
			else
				title = file.substring(last_path + 1, last_dot);
		} else {
			title = currentRomInfo.fullname;
		}		
		return title;
	}
	
	@Override
	protected String getSummary(int node_index) {
		String s = "";
		// Stays empty for ROMs with no save; "hh" formats the hour on a 12-hour clock.
		if (currentNodeItemFile!=null) {
			CharSequence date = DateFormat.format("  yyyy-MM-dd hh:mm:ss",currentNodeItemFile.lastModified());
			s = getString(R.string.rom_last_saved) + date;
		}

		return s;
	}
	
	@Override
	protected Bitmap getBitmap(int node_index) {
		String rom = getItemRaw(node_index);
		return getLastSavedScreenShot(rom);
	}
	@Override
	protected String getBitmapFile(int node_index) {
		// Returning null makes rows use the bitmap that getBitmap decodes from the newest slot
		// screenshot.
		return null;
	}
	private boolean hasSavedRecord(String rom) {
		// Save states use slots 0 to 7; any one existing file counts.
		for (int i = 0; i < 8; i++) {
			File record = new File(GameStateActivity.getSlotRecordFileName(rom, i));
			if (record.exists()) {
				return true;
			}
		}
		return false;
	}
	
	private void clearSavedRecord(String rom) {
		// Deletes both the state file and the screenshot of every slot, and ignores missing ones.
		for (int i = 0; i < 8; i++) {
			File record = new File(GameStateActivity.getSlotRecordFileName(rom, i));
			if (record.exists()) {
				record.delete();
			}
			File img = new File(GameStateActivity.getSlotScreenShotFileName(rom, i));
			if (img.exists()) {
				img.delete();
			}
		}
	}
	private void deleteRomFile(String rom) {
		// Saves are cleared first so that no slot files are left behind for a ROM that no longer
		// exists.
		clearSavedRecord(rom);
		File file = new File(rom);
		file.delete();
	}
	/**
	 * return the last game state save file
	 */
	private File getLastSavedRecord(String rom) {
		File lastfile = null;
		for (int i = 0; i < 8; i++) {
			File record = new File(GameStateActivity.getSlotRecordFileName(rom, i));
			if (record.exists()) {
				if (lastfile == null) {
					lastfile = record;
				}else if (lastfile.lastModified() < record.lastModified()){
					lastfile = record;
				}
			}
		}
		return lastfile;
	}
	
	/**
	 * return the last game state screen shot
	 */
	protected Bitmap getLastSavedScreenShot(String rom) {
		File lastfile = null;
		for (int i = 0; i < 8; i++) {
			File record = new File(GameStateActivity.getSlotScreenShotFileName(rom, i));
			if (record.exists()) {
				if (lastfile == null) {
					lastfile = record;
				}else if (lastfile.lastModified() < record.lastModified()){
					lastfile = record;
				}
			}
		}
		Bitmap bmp = null;
		if (lastfile != null) {
			bmp = GameStateActivity.getScreenshot(lastfile);
		}
		return bmp;
	}
	
	protected Date getLastSavedDateTime(int index) {
		String rom = getItemRaw(index);
		if (rom == null)
			return null;
		return getLastSavedDateTime(rom);
	}
	
	protected Date getLastSavedDateTime(String rom) {
		File last = getLastSavedRecord(rom);
		Date dt = null;
		// A ROM with no save gets 2000-01-01, so it sorts as older than ROMs with saves and lands
		// at the end when sorted newest first.
		if (last == null) {
			// This rom was not run yet
			// Set return date from 2000-01-01
			SimpleDateFormat sdf = AppConfig.DATE_FORMAT();
			try {
				dt = sdf.parse("2000-01-01");
			} catch (ParseException e) {
			}
		} else {
			dt = new Date(last.lastModified());
		}
		// Reached only if the fixed date fails to parse; the current time is used then, so the
		// result is not null.
		if (dt == null) {
			dt = Calendar.getInstance().getTime();
		}
		return dt;
	}
	
	protected final static int MSG_SEARCH_ROMS = 0;
	protected final static int MSG_SEARCH_ROMS_PARTIAL = 1;
	/**
	 * MSG_SEARCH_ROMS runs a full search that replaces the cache, and MSG_SEARCH_ROMS_PARTIAL
	 * appends the quick-search folder to it.
	 */
	protected final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SEARCH_ROMS:
				searchRoms();
				break;
			case MSG_SEARCH_ROMS_PARTIAL:
				searchRomsPartial(SEARCH_PARTIAL_PATH);
				break;
			default:
				break;
			}
		}
	};
	protected void showWaitDlg(String text) {
		// One dialog is reused for the life of the activity.
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
		}
		mDialog.setMessage(text);
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);
		mDialog.show();
	}
	protected void hideWaitDlg() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
	
	public void searchRoms() {
		showWaitDlg(getString(R.string.dialog_wait));
		// Scans the whole card unless the "quick_search_sdcard" preference limits it to the ROM
		// folder; append mode is off, so the cache is rebuilt from this scan alone.
		String path = SDCARD_DIR;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref != null) {
			if (pref.getBoolean("quick_search_sdcard", false)) {
				path = SEARCH_PARTIAL_PATH;
			}
		}
		RomSearch rs = new RomSearch(path,CACHE_FILE,getFileFilter(),false);
		rs.setEngine(mEmu);
		rs.startSearch(this);
	}
	
	public void searchRomsPartial(String path) {
		// Append mode keeps the cached entries that still exist and adds new finds; no wait dialog
		// is shown, and hideWaitDlg copes with that.
		RomSearch rs = new RomSearch(path,CACHE_FILE,getFileFilter(),true);
		rs.setEngine(mEmu);
		rs.startSearch(this);
	}
	
	protected void notifyMain(){}
	
	@Override
	public void onSearchCompleted() {
		// Called on the search thread; posting moves the list refresh and the dialog dismissal
		// onto the handler's thread.
		mHandler.post( new Runnable(){
			public void run() {
				refresh();
				hideWaitDlg();
				notifyMain();
			}
		});		
	}
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(getItemTitle(info.position));
        boolean add = false;
        String rom = getItemRaw(info.position);
        File f = new File(rom);
        // Delete is offered only for a file that still exists, and Clear only when at least one
        // slot file exists.
        if (f.exists()) {
            menu.add(0,MENU_ITEM_DELETE_ROM,0, R.string.menu_delete_rom);
            add = true;
        }
        if (this.hasSavedRecord(rom)) {
            menu.add(0,MENU_ITEM_CLEAR_SAVE,0, R.string.menu_clear_save);
            add = true;
        }
    	// Cancel is added only when another item is present, so a row with neither gets an empty
    	// menu.
    	if (add) {
    		menu.add(0,MENU_ITEM_CANCEL,0, R.string.menu_cancel);
    	}
    }
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId())  {
			case MENU_ITEM_DELETE_ROM: {
				deleteRomFile(this.getItemRaw(info.position));
				// The list is refreshed so that the row, its summary and its screenshot reflect
				// the deleted files.
				refresh();
				handled = true;
				break;
			}
			case MENU_ITEM_CLEAR_SAVE: {
				clearSavedRecord(this.getItemRaw(info.position));
				refresh();
				handled = true;
				break;
			}
			case MENU_ITEM_CANCEL: {
				handled = true;
				break;
			}
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}
	
	/**
	 * Reads mLastSort and mReverseSort at compare time. Titles are the ones each node holds.
	 */
	class RomComparator implements Comparator<HashMap<String,Object>>{
		@Override
		public int compare(HashMap<String, Object> object1,	HashMap<String, Object> object2) {
			// Titles are looked up by node index, so name order follows the displayed title, not
			// the path.
			int index_1 = getNodeIndex(object1);
			int index_2 = getNodeIndex(object2);
			int rt = 0;
			if (mLastSort == SORT_BY_NAME) {
				rt = getItemTitle(index_1).compareTo(getItemTitle(index_2));
			} else if (mLastSort == SORT_BY_RECENT_PLAY) {
				Date o1 = getLastSavedDateTime(index_1);
				Date o2 = getLastSavedDateTime(index_2);
				// A null date makes the pair compare as equal rather than fail.
				if (o1 == null || o2 == null) {
					rt = 0;
				} else {
					rt = o1.compareTo(o2);
				}
			}
			
			if (mReverseSort)
				rt = -rt;
			return rt;
		}
		
	}
	@Override
	protected Comparator getComparator() {
		// Returns null when mLastSort is -1, otherwise a fresh comparator that uses the current
		// settings.
		return (mLastSort == -1)? null : new RomComparator();
	}
	
	protected void sortBy(int sort_by) {
		// Choosing the current key flips the direction, while a new key starts with names A to Z
		// or newest save first; for example, with recent order active, sortBy(SORT_BY_NAME) sorts
		// A to Z and a second call sorts Z to A.
		if (sort_by == mLastSort) {
			mReverseSort = ! mReverseSort;
		} else {
			if (sort_by == SORT_BY_NAME) {
				mReverseSort = false;
			} else {
				mReverseSort = true;
			}
		}
		
		mLastSort = sort_by;
		refresh();
	}
}
