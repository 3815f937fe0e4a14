/*
 * Tests the ROM list screen and the screens it opens, using files and a cache of ROM paths made
 * through SdcardTestCase's helpers. The helpers read rows as title|summary strings, drive
 * long-click dialogs and the options menu, and take started intents off the activity's queue. The
 * tests cover listing from the cache, searches, the quick-search setting, sorting, save info in
 * rows, the context menu, starting a game, and the help, locale, download and donation items.
 */
package com.norvarix.pcsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.norvarix.utils.RomDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends SdcardTestCase {

	/**
	 * Set form for checks where the row order is not fixed.
	 */
	private static Set<String> titles(MainActivity a) {
		return Set.copyOf(orderedTitles(a));
	}

	private static List<String> orderedTitles(MainActivity a) {
		// The title is the part of each row string before the first '|'.
		return rows(a).stream().map(r -> r.split("\\|")[0]).collect(Collectors.toList());
	}

	/**
	 * Each call takes the next started intent off the shadow's queue. Tests call it once to drop
	 * the first-run page when they are not checking it.
	 */
	private static Intent nextStarted(MainActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void startListsCachedRomsAndSearchesWhenEmpty() throws Exception {
		File rom = file(ROMS + "tmk_cached.bin");
		cache(rom.getPath());
		MainActivity a = start();
		assertEquals(List.of("tmk_cached|"), rows(a));
		// A ROM added after start appears once settle has run, without any menu action.
		File added = file(ROMS + "tmk_new.bin");
		settle();
		assertEquals(Set.of("tmk_cached", "tmk_new"), titles(a));

		// With no cache file the list starts empty. After settle the empty view shows and the
		// cache file exists again, so a search ran by itself and wrote it.
		rom.delete();
		added.delete();
		CACHE.delete();
		a = start();
		assertEquals(List.of(), rows(a));
		settle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
		assertTrue(CACHE.exists());
	}

	@Test
	public void menuSearchListsRomsButNotBiosOrOtherFiles() throws Exception {
		file(ROMS + "tmk_a.iso");
		file("/sdcard/tmk_other/tmk_b.BIN");
		file(ROMS + "scph1001.bin");
		file(ROMS + "tmk_notes.txt");
		// The cache names a file that does not exist. It still shows as a row until a search
		// rewrites the cache.
		cache(ROMS + "tmk_gone.bin");
		MainActivity a = start();
		assertEquals(Set.of("tmk_gone"), titles(a));

		// A dialog shows as soon as the search starts. Once searched returns, the dialog is gone,
		// the cache holds only the found ROMs, and tmk_gone has dropped out.
		shadowOf(a).clickMenuItem(R.id.menu_search_roms);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		searched();
		// Extensions match regardless of case (.BIN), and other folders under /sdcard are
		// searched. The BIOS name and the .txt file are left out.
		assertEquals(Set.of("tmk_a", "tmk_b"), titles(a));
		assertEquals(Set.of(ROMS + "tmk_a.iso", "/sdcard/tmk_other/tmk_b.BIN"), Set.copyOf(Files.readAllLines(CACHE.toPath())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
	}

	/** Searches the folder with no engine set, and returns the cache that the search wrote. */
	private static List<String> searchWithoutEngine(String dir) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		new RomSearch(dir, CACHE.getPath(), new String[] {".bin", ".pbp", ".zip"}, false).startSearch(done::countDown);
		// Fails the test if the search has not called back within 10 s.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return Files.readAllLines(CACHE.toPath());
	}

	@Test
	public void searchWithoutEngineSkipsPbpAndEndsOnTruncatedZip() throws Exception {
		file(ROMS + "tmk_e/tmk_e.bin");
		file(ROMS + "tmk_e/tmk_e.pbp", pbp("Tiger Road"));
		// With no engine set, even a valid .pbp is skipped, and only the .bin is listed.
		assertEquals(List.of(ROMS + "tmk_e/tmk_e.bin"), searchWithoutEngine(ROMS + "tmk_e"));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("tmk_readme.txt"));
			out.write(new byte[1000]);
		}
		// cut off inside the entry's data, so each next-entry read fails
		file(ROMS + "tmk_z/tmk_z.zip", Arrays.copyOf(zip.toByteArray(), 50));
		// The broken zip ends the search, but the search still calls back and writes a cache, here
		// with no paths.
		assertEquals(List.of(), searchWithoutEngine(ROMS + "tmk_z"));
	}

	@Test
	public void quickSearchSettingLimitsSearchToRomFolder() throws Exception {
		file(ROMS + "tmk_q.bin");
		file("/sdcard/tmk_far/tmk_f.bin");
		cache(ROMS + "tmk_q.bin");
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		Intent intent = nextStarted(a);
		EmulatorSettings settings = Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
		// The settings screen has the quick_search_sdcard checkbox, which is off by default.
		// Checking it stores true in the default shared preferences.
		CheckBoxPreference quick = (CheckBoxPreference) settings.findPreference("quick_search_sdcard");
		assertFalse(quick.isChecked());
		quick.setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("quick_search_sdcard", false));

		// With quick search on, the folder outside ROMS is not searched, so tmk_f stays out.
		shadowOf(a).clickMenuItem(R.id.menu_search_roms);
		searched();
		assertEquals(Set.of("tmk_q"), titles(a));
	}

	/**
	 * Creates a slot's save record and sets its time to day 4 of calendar month 2 at 10:30.
	 * GregorianCalendar counts months from 0, so that month shows as 03.
	 */
	private void saved(File rom, int slot, int year) throws Exception {
		File record = file(GameStateActivity.getSlotRecordFileName(rom.getPath(), slot));
		record.setLastModified(new GregorianCalendar(year, 2, 4, 10, 30).getTimeInMillis());
	}

	@Test
	public void sortMenuItemsOrderByNameOrRecentPlayAndFlipOnRepeat() throws Exception {
		File b = file(ROMS + "tmk_b.bin");
		File a = file(ROMS + "tmk_a.bin");
		File c = file(ROMS + "tmk_c.bin");
		// The .pbp gets its title from its own data, its picture from the PNG with the same base
		// name, and a save of its own.
		File d = file(ROMS + "tmk_d.pbp", pbp("Tiger Road"));
		file(ROMS + "tmk_d.PNG", png(Color.GREEN));
		// Save years 2020, 2021 and 2019, and no save for c, give the starting order b, a, Tiger
		// Road, c: newest save first, unsaved last. The slot number does not matter.
		saved(a, 0, 2020);
		saved(b, 2, 2021);
		saved(d, 1, 2019);
		cache(c.getPath(), a.getPath(), b.getPath(), d.getPath());
		MainActivity m = start();
		assertEquals(List.of("tmk_b", "tmk_a", "Tiger Road", "tmk_c"), orderedTitles(m));
		// Recent play is already the order in use, so picking it again reverses the list and puts
		// the unsaved ROM first.
		shadowOf(m).clickMenuItem(R.id.menu_sort_by_recent_play);
		assertEquals(List.of("tmk_c", "Tiger Road", "tmk_a", "tmk_b"), orderedTitles(m));
		// Name order is ascending on the first pick, with Tiger Road before the tmk_ titles, and
		// reverses on the second pick.
		shadowOf(m).clickMenuItem(R.id.menu_sort_by_name);
		assertEquals(List.of("Tiger Road", "tmk_a", "tmk_b", "tmk_c"), orderedTitles(m));
		shadowOf(m).clickMenuItem(R.id.menu_sort_by_name);
		assertEquals(List.of("tmk_c", "tmk_b", "tmk_a", "Tiger Road"), orderedTitles(m));
	}

	/**
	 * Builds the row view at the given position through the adapter and returns the top-left pixel
	 * of its screenshot. Each PNG is one solid colour.
	 */
	private static int image(MainActivity a, int position) {
		ListView list = a.getListView();
		ImageView iv = list.getAdapter().getView(position, null, list).findViewById(R.id.image_shot);
		return ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void rowShowsNewestSaveTimeAndScreenshot() throws Exception {
		File rom = file(ROMS + "tmk_r.bin");
		saved(rom, 0, 2020);
		saved(rom, 3, 2021);
		// Slot 0's screenshot is also dated back. The row must still take both its time and its
		// picture from slot 3, whose record is the newest.
		file(GameStateActivity.getSlotScreenShotFileName(rom.getPath(), 0), png(Color.RED))
				.setLastModified(new GregorianCalendar(2020, 2, 4).getTimeInMillis());
		file(GameStateActivity.getSlotScreenShotFileName(rom.getPath(), 3), png(Color.BLUE));
		cache(rom.getPath());
		MainActivity a = start();
		// The summary is the newest record's time as year-month-day and 24-hour time, after two
		// spaces.
		assertEquals(List.of("tmk_r|Last saved  2021-03-04 10:30:00"), rows(a));
		assertEquals(Color.BLUE, image(a, 0));
	}

	@Test
	public void searchListsValidPbpUnderItsTitleWithItsPng() throws Exception {
		file(ROMS + "TMK_GAME.PBP", pbp("Tiger Road"));
		file(ROMS + "TMK_GAME.PNG", png(Color.GREEN));
		// This .pbp lacks the pbp() content, so the search leaves it out. The only row is the
		// valid one, under its own title.
		file(ROMS + "tmk_fake.pbp");
		cache(ROMS + "tmk_none.bin");
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.menu_search_roms);
		searched();
		assertEquals(List.of("Tiger Road|"), rows(a));
		assertEquals(Color.GREEN, image(a, 0));
	}

	@Test
	public void contextMenuDeletesRomOrClearsSavesWhereTheyExist() throws Exception {
		File rom = file(ROMS + "tmk_d.bin");
		File record = file(GameStateActivity.getSlotRecordFileName(rom.getPath(), 1));
		File shot = file(GameStateActivity.getSlotScreenShotFileName(rom.getPath(), 1), png(Color.RED));
		File other = file(ROMS + "tmk_e.bin");
		cache(ROMS + "tmk_missing.bin", rom.getPath(), other.getPath());
		MainActivity a = start();
		// A cached path with no file behind it gets no menu at all. Clear saves is offered only
		// for the ROM that has save files.
		assertEquals(List.of(), contextMenu(a, "tmk_missing"));
		assertEquals(List.of("Delete ROM", "Cancel"), contextMenu(a, "tmk_e"));
		assertEquals(List.of("Delete ROM", "Clear saves", "Cancel"), contextMenu(a, "tmk_d"));

		// Item 2 is Cancel here, so both ROMs stay.
		chooseFromContextMenu(a, "tmk_d", 2);
		assertTrue(rom.exists() && other.exists());
		// Clear saves removes the slot's record and its screenshot but keeps the ROM.
		chooseFromContextMenu(a, "tmk_d", 1);
		assertTrue(rom.exists() && !record.exists() && !shot.exists());
		// After the saves are cleared the menu is Delete ROM and Cancel, and item 0 removes only
		// this ROM's file.
		chooseFromContextMenu(a, "tmk_d", 0);
		assertFalse(rom.exists());
		assertTrue(other.exists());
	}

	/**
	 * Finds the row by its title and turns the list position into a child index by subtracting the
	 * first visible position. A dialog is returned only if the count of shown dialogs grew, so an
	 * older dialog is never mistaken for this row's menu.
	 */
	private static AlertDialog longClick(MainActivity a, String title) {
		ListView list = a.getListView();
		int position = orderedTitles(a).indexOf(title);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		int before = ShadowDialog.getShownDialogs().size();
		row.performLongClick();
		return ShadowDialog.getShownDialogs().size() > before ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	private static List<String> contextMenu(MainActivity a, String title) {
		AlertDialog d = longClick(a, title);
		if (d == null)
			return List.of();
		List<String> items = new java.util.ArrayList<String>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			items.add(String.valueOf(d.getListView().getAdapter().getItem(i)));
		// The dialog is dismissed so it is not left showing before the next long click.
		d.dismiss();
		return items;
	}

	private static void chooseFromContextMenu(MainActivity a, String title, int item) {
		shadowOf(longClick(a, title)).clickOnItem(item);
	}

	@Test
	public void pickingRomShowsBiosHelpWithoutBiosElseStartsGame() throws Exception {
		File rom = file(ROMS + "tmk_p.bin");
		cache(rom.getPath());
		MainActivity a = start();
		// Drops the first-run page started on the first launch.
		nextStarted(a);
		// A BIOS one byte under 512 KiB counts as absent, so picking the ROM opens the BIOS help
		// page instead.
		file(ROMS + "SCPH1001.BIN", 512 * 1024 - 1, (byte) 0);
		shadowOf(a.getListView()).performItemClick(0);
		assertEquals("file:///android_asset/bios_help_en.html", nextStarted(a).getDataString());

		// At exactly 512 KiB the BIOS is accepted. The game screen starts on the ROM's file URI,
		// and the path is kept as lastGame in MainActivity's own preferences.
		file(ROMS + "SCPH1001.BIN", 512 * 1024, (byte) 0);
		shadowOf(a.getListView()).performItemClick(0);
		Intent game = nextStarted(a);
		assertEquals(EmuActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(Uri.fromFile(rom), game.getData());
		assertEquals(rom.getPath(), a.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("lastGame", null));
	}

	/**
	 * Builds HelpActivity from the intent and returns the URL last loaded by its WebView, the
	 * first child of the content view.
	 */
	private static String shownPage(Intent intent) {
		HelpActivity page = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		ViewGroup content = page.findViewById(android.R.id.content);
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void firstStartShowsFirstRunPageOnceAndHelpShowsFaq() throws Exception {
		MainActivity a = start();
		assertEquals("file:///android_asset/first_run_en.html", nextStarted(a).getDataString());
		// A second start finds the first run already recorded and starts nothing.
		assertNull(nextStarted(start()));
		shadowOf(a).clickMenuItem(R.id.menu_help);
		assertEquals("file:///android_asset/faq.html", shownPage(nextStarted(a)));
		// Opening the asset checks that faq.html actually ships, beyond being named in the URL.
		a.getAssets().open("faq.html").close();
	}

	/**
	 * Builds a fresh options menu on each call, so the title reflects whether the downloader is
	 * installed at that moment.
	 */
	private static CharSequence downloadItemTitle(MainActivity a) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.menu_download_rom).getTitle();
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chinaLocaleGetsChinesePagesAndSina() throws Exception {
		MainActivity a = start();
		assertEquals("file:///android_asset/first_run_cn.html", nextStarted(a).getDataString());
		shadowOf(a).clickMenuItem(R.id.menu_help);
		assertEquals("file:///android_asset/faq_cn.html", shownPage(nextStarted(a)));
		a.getAssets().open("faq_cn.html").close();
		// In this locale the download item opens the CN page from AppConfig.
		shadowOf(a).clickMenuItem(R.id.menu_download_rom);
		assertEquals(AppConfig.MY_TWITTER_PAGE_CN, nextStarted(a).getDataString());
	}

	@Test
	public void downloadItemOpensTwitterUntilDownloaderIsInstalled() throws Exception {
		MainActivity a = start();
		nextStarted(a);
		assertEquals("Follow us", downloadItemTitle(a));
		shadowOf(a).clickMenuItem(R.id.menu_download_rom);
		Intent twitter = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertEquals(AppConfig.MY_TWITTER_PAGE_EN, twitter.getDataString());

		// Registering an activity with a MAIN/LAUNCHER filter under the downloader's package gives
		// it a launch intent, which RomDownloader reads as installed. The item title then changes
		// to Download ROMs, and picking it starts that activity with type 5.
		ComponentName downloader = new ComponentName(RomDownloader.PACKAGE_NAME, RomDownloader.PACKAGE_NAME + ".Main");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(downloader);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(downloader, launcher);
		assertEquals("Download ROMs", downloadItemTitle(a));
		shadowOf(a).clickMenuItem(R.id.menu_download_rom);
		Intent started = nextStarted(a);
		assertEquals(downloader, started.getComponent());
		assertEquals(5, started.getIntExtra(RomDownloader.EXTRA_TYPE, 0));
	}

	@Test
	public void donationOpensPaypalPage() {
		MainActivity a = start();
		nextStarted(a);
		shadowOf(a).clickMenuItem(R.id.menu_donation);
		Intent page = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Only the host is checked, so the rest of the page address can change without breaking
		// the test.
		assertEquals("www.paypal.com", page.getData().getHost());
	}

	@Test
	public void romChooserOnItsOwnReturnsPickedFile() throws Exception {
		File rom = file(ROMS + "tmk_pick.bin");
		cache(rom.getPath());
		RomChooser chooser = Robolectric.buildActivity(RomChooser.class).setup().get();
		// Started by itself, the chooser lists the same cache. A pick finishes it with RESULT_OK
		// and the ROM's file URI as the result data.
		shadowOf(chooser.getListView()).performItemClick(0);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(Uri.fromFile(rom), shadowOf(chooser).getResultIntent().getData());
	}
}
