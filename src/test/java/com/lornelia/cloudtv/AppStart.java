package com.lornelia.cloudtv;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as its host, against the stand-in server, from the
 * launcher's MAIN/LAUNCHER activity to the home screen, printing each screen and saving screenshots
 * in target/. Not part of the plain test run (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHarness.server();
		AppHarness.wiredNetwork();
		// the manifest's MAIN/LAUNCHER activity, started as the launcher does
		Activity screen = StartTest.startApp().get();
		String shown = "";
		int n = 0;
		// prints a screen when what it shows changes, until the home screen has shown its tips for 2 s
		for (int t = 0, home = 0; t < 60000 && home < 2000; t += 100) {
			String now = describe(screen);
			if (!now.equals(shown)) {
				shown = now;
				show(screen, ++n);
			}
			AppHarness.run(100);
			Activity next = AppHarness.startNext();
			if (next != null) {
				screen = next;
			} else if (screen instanceof MainActivity
					&& ((TextView) screen.findViewById(R.id.menuscreen_id_tips)).length() > 0) {
				home += 100;
			}
		}
	}

	private static String describe(Activity screen) {
		Dialog d = AppHarness.latestDialog();
		return screen.getClass().getSimpleName() + AppHarness.texts(screen.getWindow().getDecorView())
				+ (d == null ? "" : AppHarness.texts(d.getWindow().getDecorView()));
	}

	private static void show(Activity screen, int n) throws Exception {
		System.out.println("== screen " + n + ": " + screen.getClass().getSimpleName());
		System.out.println("   texts: " + AppHarness.texts(screen.getWindow().getDecorView()));
		AppHarness.screenshot(screen.getWindow().getDecorView(), "screen-" + n);
		Dialog d = AppHarness.latestDialog();
		if (d != null) {
			System.out.println("   dialog: " + AppHarness.texts(d.getWindow().getDecorView()));
			AppHarness.screenshot(d.getWindow().getDecorView(), "screen-" + n + "-dialog");
		}
	}
}
