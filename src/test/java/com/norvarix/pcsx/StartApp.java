/*
 * Prints the activity title, each list row, the empty view's text when it is visible, and the
 * options menu titles, then draws the window's decor view into a PNG. main runs the class through
 * JUnitCore so that RobolectricTestRunner builds the Android environment. It prints any failure's
 * stack trace and exits with 0 on success and 1 otherwise.
 */
package com.norvarix.pcsx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app under Robolectric as Android does, lets it run the searches that its start
 * schedules, and prints what the list screen shows. Not a test (surefire skips the name):
 *   mvn -q test-compile exec:java   (the screen is saved to target/screen.png)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void show() throws Exception {
		// Does not extend SdcardTestCase, so nothing under /sdcard is cleared or removed; only
		// that class's static helpers are used.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		SdcardTestCase.settle();
		View root = a.getWindow().getDecorView();
		System.out.println("== " + a.getTitle());
		for (String row : SdcardTestCase.rows(a))
			System.out.println("  " + row.replace("|", "  --  "));
		View empty = a.findViewById(R.id.empty);
		if (empty.getVisibility() == View.VISIBLE)
			System.out.println("  " + ((android.widget.TextView) empty).getText());
		// RoboMenu lets onCreateOptionsMenu fill a menu without a real action bar behind it.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("  [menu] " + menu.getItem(i).getTitle());
		// The bitmap takes the decor view's size as laid out by setup().
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screen saved to " + png.getAbsolutePath());
	}

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(StartApp.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
