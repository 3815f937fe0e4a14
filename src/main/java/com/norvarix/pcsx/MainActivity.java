/*
 * Runs the ROM list screen. It extends the base chooser and launches the emulator activity for a
 * picked file once the BIOS check passes. onCreate loads the shared preferences and shows
 * first-run help when the marker file is new. It then queues a search or the help messages
 * depending on list size, and creates the emulator core in the private data directory. The
 * download menu item is relabelled from RomDownloader's state each time the menu is built and on
 * each resume, and its click handler reuses the value cached in mRomDownloader. Analytics sessions
 * open in onStart and close in onStop.
 */
package com.norvarix.pcsx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.norvarix.EmuCore;
import com.norvarix.EmuNative;
import com.norvarix.utils.DataDownloader;
import com.norvarix.utils.RomDownloader;

import java.io.File;
import java.io.IOException;

public class MainActivity extends RomChooser {
	private static final boolean DBG = false;
	private static final String LOG_TAG = "MainActivity";
	private static Intent emulatorIntent;
    private static final Uri HELP_URI = Uri.parse("file:///android_asset/faq.html");
    private static final Uri HELP_URI_CN = Uri.parse("file:///android_asset/faq_cn.html");
    private static final Uri HELP_URI_CN_MM = Uri.parse("file:///android_asset/faq_cn_mm.html");
    private static final Uri HELP_URI_MM = Uri.parse("file:///android_asset/faq_mm.html");
    private AlertDialog.Builder builder;
    private DataDownloader.OnDownloadListener mDownloaderListener;
    private boolean mFullSdcardSearching;
    
    protected static final int MSG_DELAY_AD_SHOW = 100;
    protected static final int MSG_SHOW_HELP = 101;
    protected static final int MSG_BIOS_DOWNLOAD = 102;
    protected static final int MSG_BIOS_DOWNLOAD_OK = 103;
    protected static final int MSG_BIOS_DOWNLOAD_FAIL = 104;
    
    private static final int DIALOG_SHORTCUT = 1;
    
    private Context mContext;
    private int mGameLaunchCount = 0;
    private SharedPreferences settings;
    private MenuItem mTwitterMenu;
    private int mRomDownloader = 0;
    /**
     * Dispatches on msg.what on the thread that created the activity. Both BIOS result codes close
     * the wait dialog and then show a short toast; any other code falls to the default branch and
     * does nothing here.
     */
    private final Handler mMainHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    	    	case MSG_BIOS_DOWNLOAD:
    	    		RomDownloader.start(mContext, 5, false);
    	    		break;
    	    	case MSG_BIOS_DOWNLOAD_OK:
    	    		hideWaitDlg();
        			Toast.makeText(getApplicationContext(), getString(R.string.gg_b_dl_ok), Toast.LENGTH_SHORT).show();
    	    		break;
    	    	case MSG_BIOS_DOWNLOAD_FAIL:
    	    		hideWaitDlg();
        			Toast.makeText(getApplicationContext(), getString(R.string.gg_b_dl_fail), Toast.LENGTH_SHORT).show();
    	    		break;
    	    	default:
    	    		break;
    		}
    	}
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Loading the preferences before super.onCreate makes settings non-null for any override
		// the base class may call during its own setup.
		settings = getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		mContext = this;
        setContentView(R.layout.rom_list_content_view);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setTitle(R.string.title_rom_list);
        // checkSetFirstRun creates the marker file as a side effect, so the first-run help appears
        // only on the launch that finds the marker missing.
        if (checkSetFirstRun())
        	HelpActivity.showFirstRunHelp(this);

		// The two item-count checks are exclusive. An empty list schedules a full search on the base
		// handler after 1 s. A non-empty list schedules help at 1 s and the ad message at 1.5 s.
		if (getItemCount() == 0) {
			if (mHandler != null)
			    mHandler.sendEmptyMessageDelayed(MSG_SEARCH_ROMS, 1000);
		}
		if (getItemCount() != 0) {
			if (mMainHandler != null) {
				mMainHandler.sendEmptyMessageDelayed(MSG_SHOW_HELP, 1000);
				mMainHandler.sendEmptyMessageDelayed(MSG_DELAY_AD_SHOW, 1500);
			}
		}
		setupAdManager();
        ListView listview = findViewById(android.R.id.list);
        listview.setOnCreateContextMenuListener(this);
        // The native layer receives this activity as its context before the core instance is
        // created below.
        EmuNative.setContext(this);
        // getDir creates the private data directory if needed; checkSetFirstRun keeps its marker
        // file in the same directory.
        File dir = getDir("data", Context.MODE_PRIVATE);
        mEmu = EmuCore.createInstance(this,
                			EmuActivity.getEmulatorEngine(), 
                			dir.getAbsolutePath());
    }
	
	private void setupAdManager() {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();   	
        inflater.inflate(R.menu.main, menu);
        mTwitterMenu = menu.findItem(R.id.menu_download_rom);
        refreshTwitterMenu();
    	return true;
	}
	
	/**
	 * Queries RomDownloader on every call and caches the result in mRomDownloader, which the click
	 * handler reads later. Values 1 and 2 pick two download icons with the same title. Any other
	 * value shows the social link, with an icon chosen by whether the locale is Chinese.
	 */
	private void refreshTwitterMenu() {
		if (mTwitterMenu != null) {
			mRomDownloader = RomDownloader.getActiveRomDownloader(this);
			switch (mRomDownloader) {
				case 1:
					mTwitterMenu.setIcon(R.drawable.rom_dl0);
					mTwitterMenu.setTitle(R.string.download_roms);
					break;
				case 2:
					mTwitterMenu.setIcon(R.drawable.rom_dl);
					mTwitterMenu.setTitle(R.string.download_roms);
					break;
				default:
			    	if (AppConfig.isLocalChinese(this))
				    	mTwitterMenu.setIcon(R.drawable.sina);
				    else
				    	mTwitterMenu.setIcon(R.drawable.twitter);
					mTwitterMenu.setTitle(R.string.twitter);
					break;
			}
		}
	}
	
	private void gotoMyTwitter() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, AppConfig.getTwitterUri(this));
        startActivity(browserIntent);
	}	
	
	/**
	 * Reads the value cached by the last refreshTwitterMenu call. Zero opens the social link,
	 * matching the default menu label; any other value starts RomDownloader.
	 */
	private void onMenuDownloadRomClicked() {
		if (mRomDownloader == 0)
			gotoMyTwitter();
		else
			RomDownloader.start(this, 5, false);
	}
	    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Declared final and assigned once per branch, so the compiler checks that every case sets
		// a result before the single return.
		final boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_settings:
				startActivity(new Intent(this, EmulatorSettings.class));
		        handled = true;
				break;
		    case R.id.menu_download_rom:
		    	onMenuDownloadRomClicked();
		        handled = true;
		        break;
		    case R.id.menu_sort_by_name:
		    	sortBy(SORT_BY_NAME);
		        handled = true;
		        break;
			case R.id.menu_sort_by_recent_play:
				sortBy(SORT_BY_RECENT_PLAY);
		        handled = true;
		        break;	
		    case R.id.menu_help:
		    	startActivity(new Intent(this, HelpActivity.class).setData(AppConfig.getHelpUri(this)));
		    	handled = true;
		    	break;
			case R.id.menu_donation:
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
		        		Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=author@mail.example&no_shipping=0&item_name=TigerPcsx&no_note=0&tax=0&currency_code=USD&bn=PP-DonationsBF&charset=UTF-8"));
		        startActivity(browserIntent);
		        handled = true;
		        break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch (id) {
    		case DIALOG_SHORTCUT:
            	// Reduces the launched path to a default shortcut name. For example,
            	// /sdcard/roms/psx/Game.bin becomes Game. The pos > 0 test keeps a name with a
            	// leading dot, such as .hidden, whole. The static emulatorIntent must hold a data
            	// URI before this dialog is prepared.
            	String shortcut = emulatorIntent.getData().getPath();
            	File f = new File(shortcut);
            	shortcut = f.getName();
            	int pos = shortcut.lastIndexOf('.');
            	if (pos > 0)
            		shortcut = shortcut.substring(0, pos);
    			final EditText v = dialog.findViewById(R.id.name);
    			v.setText(shortcut);
    			v.selectAll();
		    break;
    		default:
    			break;
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	refreshTwitterMenu();
    	// Each resume queues a partial search on the base handler after 2 s, so the list is
    	// rescanned after returning from a game or from settings.
    	mHandler.sendEmptyMessageDelayed(MSG_SEARCH_ROMS_PARTIAL, 2000);
    }

    @Override
	protected String[] getFileFilter() {
		return AppConfig.ROM_FILTERS;
	}
	    
	@Override
	protected void onFileSelected(Uri uri) {
		// A missing or short BIOS file sends the user to help instead of launching. Otherwise the
		// path is written synchronously with commit as lastGame before the emulator starts, and
		// mNeedUpdate is set for the base class.
		if (!MustHelper.checkBiosFile()) {
			HelpActivity.showBiosHelp(this);
		} else {
			mGameLaunchCount ++;
			settings.edit().putString("lastGame", uri.getPath()).commit();
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, EmuActivity.class);
	        startActivity(intent);
	        mNeedUpdate = true;
		}
	}

	@Override
	protected void notifyMain() {
		// The empty-list view is visible only when the chooser has no items. The null check covers
		// layouts that lack this view.
		View v = findViewById(R.id.empty);
		if (v != null) {
			if (getItemCount() == 0) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}
    
	private void showMessage(String title, String msg) {
		new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, null)
        .show();
	}
	
	private void showAbout() {
		showMessage(getString(R.string.about_title_msg),
				getString(R.string.about_contexnt_msg) + "\n" +
				getString(R.string.about_contexnt_ver) + AppConfig.VERSION + "\n" +
				getString(R.string.about_contexnt_release) + AppConfig.RELEASE_DATE + "\n\n" +
				getString(R.string.about_contexnt_author) + AppConfig.AUTHOR + "\n" +
				getString(R.string.about_contexnt_bug) + "author@mail.example" + "\n");
	}
    
	private void showAdHelp() {
    	showMessage(getString(R.string.ad_help_title), getString(R.string.ad_help_contexnt));
    }

	/**
	 * Returns true when checkBiosFile passes; otherwise shows the BIOS help through showBiosNotice
	 * and returns false.
	 */
	private boolean checkBios() {
		if (MustHelper.checkBiosFile())
			return true;
		showBiosNotice();
		return false;
	}

	public void showBiosNotice() {
		HelpActivity.showBiosHelp(this);
	}
	
    @Override
	protected Bitmap getBitmap(int index) {
		// Check if the rom has a saved screen shot
        String name = getItemRaw(index);
		// A saved screenshot takes priority. Otherwise a name like /roms/Game.PBP gives pos 10,
		// and the code loads /roms/Game.PNG. Uppercase .PBP is searched first, and pos > 0 rejects
		// a name that starts with the extension. If decodeFile returns null, the item has no
		// bitmap.
		Bitmap bm = getLastSavedScreenShot(name);
		// Otherwise fall back to the PNG icon next to a PBP image
		int pos = name.lastIndexOf(".PBP");
		if (pos < 0) pos = name.lastIndexOf(".pbp");
		if (bm == null && pos > 0) {
			name = name.substring(0, pos);
			bm = BitmapFactory.decodeFile(name + ".PNG");
		}
		return bm;
	}
    
    /**
     * Returns true only when the marker was absent. A failed create is printed and still reports a
     * first run, so the help would show again on the next launch.
     */
    boolean checkSetFirstRun() {
    	File dir = getDir("data", Context.MODE_PRIVATE);
    	File file = new File(dir.getAbsolutePath() + "/first_run.flg");
    	if (!file.exists()) {
    		try {
				file.createNewFile();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    	return true;
	    } else {
	    	return false;
	    }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with onEndSession in onStop, so each started period of the activity forms one
        // analytics session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
    
}
