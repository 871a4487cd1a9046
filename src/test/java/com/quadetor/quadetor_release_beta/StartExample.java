/*
 * Runs one long start-up instead of asserting anything. TankServer starts first, and the drive
 * preferences and the Elm327 are set before the host launches. The host then runs for the chosen
 * time, and the resumed activity's window is dumped as text and as a PNG. Two recursive helpers
 * walk the view tree: one stops animations before drawing, and the other prints visible text.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.quadetor.stubs.Elm327;
import com.quadetor.stubs.TankServer;

/**
 * Starts the app as a user does, from the launcher, and lets it run for -Dseconds (20 by
 * default), with the stand-in tank server answering. It then prints the resumed Activity with the text of its visible views and saves a
 * screenshot of its window as target/screenshot.png. With -Ddrive=true the phone is one that has
 * signed in and picked the stand-in ELM327 adapter before, and the car's engine runs. Run it with
 * the README's start command; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		TankServer.start();
		// Boolean.getBoolean reads a system property, so drive is true only when the property is
		// exactly true.
		boolean drive = Boolean.getBoolean("drive");
		if (drive) {
			// Preferences are written before the host exists, so the launched app finds a
			// signed-in user and a saved adapter.
			AndroidHost.prefs().putBoolean("userHasBeenValidated", true).putString("obd_device", "00:1D:A5:68:98:8B")
					.putBoolean("obd_secure", true).commit();
		}
		AndroidHost host = new AndroidHost();
		if (drive) {
			// The engine starts before launch, so the app finds it already running when it first
			// connects.
			host.plugIn(new Elm327("00:1D:A5:68:98:8B", "1D4GP00R55B123456", Arrays.asList("P0133"), true)).startEngine();
		}
		host.launch();
		host.run(Long.getLong("seconds", 20) * 1000);

		Activity activity = host.current();
		System.out.println("Resumed: " + (activity == null ? "none" : activity.getClass().getSimpleName()));
		if (activity == null) return;
		View window = activity.getWindow().getDecorView();
		printTexts(window);
		// Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects, when the
		// window was never laid out.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
				Bitmap.Config.ARGB_8888);
		// Robolectric draws no frames by itself, so view animations never run: the window is
		// shown as they leave it.
		endAnimations(window);
		window.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target folder must already exist
		// for FileOutputStream to open the file.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Clears the view's own animation and, for groups, any children kept only for disappearing
	 * animations, then repeats for every child.
	 */
	private static void endAnimations(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				endAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void printTexts(View view) {
		// A hidden view ends the walk for its whole subtree, since none of its children are shown
		// either.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines become spaces so each text stays on one output line.
			System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
