package com.lornelia.cloudtv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as its host, against the stand-in server, from the
 * launcher's MAIN/LAUNCHER activity to the home screen, printing each screen and saving screenshots
 * in target/. Not part of the plain test run (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHarness.server();
		AppHarness.wiredNetwork();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(AppHarness.app().getPackageName());
		ResolveInfo info = AppHarness.app().getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity screen = AppHarness.launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher);
		int n = 0;
		for (int i = 0; i < 200 && !(screen instanceof MainActivity); i++) {
			show(screen, ++n);
			AppHarness.run(1000);
			Activity next = AppHarness.startNext();
			if (next != null) {
				screen = next;
			}
		}
		AppHarness.run(3000);
		show(screen, ++n);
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
