/*
 * Exercises the plug-in list and the app's own update flow end to end, with Robolectric's package
 * manager shadow standing in for the system installer. Installs are detected by peeking at started
 * activities for the APK MIME type, so other starts stay queued. The kept list is written through
 * SaveApp in the layout the screen reads back, which lets tests seed an earlier visit and then
 * check how the server's answer merged into it. The update tests control whether the start check
 * is due through the stored check_update_time value.
 */
package com.lornelia.cloudtv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornelia.utils.Constants;
import com.lornelia.utils.SaveApp;
import com.lornelia.utils.SaveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plug-in apps (Main > plug-in) and app updates (Setting > update, the weekly check at start). */
@RunWith(RobolectricTestRunner.class)
public class PluginsAndUpdatesTest {
	/**
	 * MIME type of the installer intents; nextInstall matches on it.
	 */
	private static final String APK = "application/vnd.android.package-archive";

	@Before
	public void setUp() {
		AppHarness.server().reset();
		AppHarness.wiredNetwork();
		// The download list is static, so entries from an earlier test would otherwise carry over.
		ToolsActivity.listDownLoadApp.clear();
		// the weekly check is due unless a test says otherwise
		SaveInfo.saveStringInfo("check_update_time", String.valueOf(System.currentTimeMillis()), AppHarness.app());
	}

	private static MainActivity home() {
		MainActivity main = AppHarness.launch(MainActivity.class, null);
		AppHarness.run(300);
		return main;
	}

	private static Intent nextInstall() {
		Intent i = shadowOf(AppHarness.app()).peekNextStartedActivity();
		// Peeks first and consumes the start only when it is an APK install, so any other started
		// activity stays queued; otherwise gives null.
		return i != null && APK.equals(i.getType()) ? shadowOf(AppHarness.app()).getNextStartedActivity() : null;
	}

	private static Intent waitInstall() {
		Intent[] got = new Intent[1];
		// A one-element array lets the lambda hand back the intent it found; polls for up to 20 s.
		AppHarness.runUntil(() -> (got[0] = nextInstall()) != null, 20000);
		return got[0];
	}

	private static ToolsActivity openPlugins() {
		home().findViewById(R.id.menuscreen_id_plugin).performClick();
		return (ToolsActivity) AppHarness.startNext();
	}

	private static LinearLayout appsOf(Activity tools) {
		return tools.findViewById(R.id.menuscreen_id_gallery_apps);
	}

	/**
	 * Registers the package and a launcher ResolveInfo for it, so the app finds both the installed
	 * version and a way to start it.
	 */
	private static void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(AppHarness.app().getPackageManager()).installPackage(info);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		shadowOf(AppHarness.app().getPackageManager()).addResolveInfoForIntent(launch, ri);
	}

	@Test
	public void pluginAppsListInstallAndOpen() {
		ToolsActivity tools = openPlugins();
		LinearLayout apps = appsOf(tools);
		// The server's list has two apps.
		AppHarness.runUntil(() -> apps.getChildCount() == 2, 10000);
		View row = apps.getChildAt(0);
		List<String> texts = AppHarness.texts(row);
		assertTrue(texts.toString(), texts.containsAll(List.of("Remote Desktop", "1.2", "Connects to your cloud PC.", "Install")));
		// The third text of a row is the size, shown in KB.
		assertTrue(texts.toString(), texts.get(2).endsWith("KB"));
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.app_icon)).getDrawable()).getBitmap());

		row.findViewById(R.id.btn_app_install).performClick();
		Intent installer = waitInstall();
		// The download is saved in the files directory under the package name, and the installer
		// is pointed at that file.
		File apk = new File(tools.getFilesDir(), "com.cloudvendor.rdpclient.apk");
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertTrue(apk.length() > 40000);

		// the installer put it on: the row offers to open it, and opens it
		install("com.cloudvendor.rdpclient", 3);
		// The package must be registered before this broadcast, since the row looks it up when it
		// refreshes.
		tools.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.cloudvendor.rdpclient")));
		AppHarness.run(200);
		TextView button = row.findViewById(R.id.btn_app_install);
		assertEquals("Open", button.getText().toString());
		button.performClick();
		// The Open click starts the launcher activity that install registered.
		Intent started = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals("com.cloudvendor.rdpclient", started.getComponent().getPackageName());
	}

	/** The list as an earlier visit kept it: {id, name, ctime, apppath} each. */
	private static void kept(String[]... apps) {
		Context ctx = AppHarness.app();
		SaveInfo.saveStringInfo("first" + 1, "first1", ctx);
		// The count is stored first; the items go under indexes 0 to n-1.
		SaveApp.saveAppCount(apps.length, ctx);
		for (int i = 0; i < apps.length; i++) {
			Map<String, Object> m = new HashMap<>();
			m.put("id", apps[i][0]);
			m.put("name", apps[i][1]);
			m.put("ctime", apps[i][2]);
			m.put("info", "");
			m.put("package", "p" + i);
			m.put("apppath", apps[i][3]);
			m.put("appver", "1");
			m.put("appsize", "1000");
			m.put("versionName", "0.1");
			m.put("icodata", "");
			SaveApp.saveAppItems(m, i, ctx);
		}
	}

	@Test
	public void keptListTakesOfflineAndRefreshedApps() {
		// Three kept apps with ids 11, 13 and 12.
		kept(new String[] {"11", "Remote Desktop (old)", "2020-01-01 09:00", "http://apps.example/p.apk"},
				new String[] {"13", "Old Tool", "2023-01-01 09:00", "http://apps.example/p.apk"},
				new String[] {"12", "Video Player (old)", "2020-01-01 09:00", "http://apps.example/p.apk"});
		LinearLayout apps = appsOf(openPlugins());
		AppHarness.runUntil(() -> AppHarness.texts(apps).contains("Video Player"), 10000);
		String shown = AppHarness.texts(apps).toString();
		assertFalse(shown, shown.contains("Old Tool"));
		assertFalse(shown, shown.contains("(old)"));
		assertTrue(shown, shown.contains("Remote Desktop"));
		// The server drops 13 and renames 11 and 12, leaving two rows.
		assertEquals(2, apps.getChildCount());
		// The request lists each kept app as id@ctime, joined with '#' in kept order.
		assertEquals("11@2020-01-01 09:00#13@2023-01-01 09:00#12@2020-01-01 09:00",
				AppHarness.server().calls("getAPPs").get(0).get("arg0"));
		// kept as shown, so the next visit has nothing twice
		List<Map<String, Object>> saved = SaveApp.getAppList(AppHarness.app());
		// The list is saved back as shown, replacing all three kept entries.
		assertEquals(2, saved.size());
		assertEquals("Remote Desktop", saved.get(0).get("name"));
		assertEquals("Video Player", saved.get(1).get("name"));
	}

	@Test
	public void keptMarketEntryStillLetsTheServersAppsShow() {
		// A static flag, set back in finally so other tests see false.
		Constants.isDangbeiOnLine = true;
		try {
			kept(new String[] {"0", "\u5f53\u8d1d\u5e02\u573a", "2015-11-06", "http://apps.example/p.apk"});
			ToolsActivity tools;
			synchronized (AppHarness.server()) {// the server answers once the kept list is shown
				tools = openPlugins();
			}
			LinearLayout apps = appsOf(tools);
			// Three rows: the kept entry with id 0 plus the server's two apps.
			AppHarness.runUntil(() -> apps.getChildCount() == 3, 10000);
			assertTrue(AppHarness.texts(apps).containsAll(List.of("Remote Desktop", "Video Player")));
		} finally {
			Constants.isDangbeiOnLine = false;
		}
	}

	@Test
	public void downloadBarFillsAsThePercentageGrows() {
		ToolsActivity tools = openPlugins();
		LinearLayout apps = appsOf(tools);
		AppHarness.runUntil(() -> apps.getChildCount() == 2, 10000);
		View row = apps.getChildAt(0);
		row.findViewById(R.id.btn_app_install).performClick();
		File apk = new File(tools.getFilesDir(), "com.cloudvendor.rdpclient.apk");
		// Spins on real time because the download thread writes the file off the main looper;
		// gives up after 10 s.
		for (long t = System.currentTimeMillis(); !apk.exists() && System.currentTimeMillis() - t < 10000; )
			Thread.yield();
		// the progress messages one at a time, as the screen shows them
		TextView text = row.findViewById(R.id.tv_app_progress);
		View bar = row.findViewById(R.id.plug_ins_download_progress);
		int checked = 0;
		// Runs the main looper one task at a time, so each progress update is checked before the
		// next one replaces it.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			// Tasks run while the bar is hidden are skipped.
			if (bar.getVisibility() != View.VISIBLE)
				continue;
			// Strips every non-digit from the label, so "37%" gives 37.
			int percent = Integer.parseInt(text.getText().toString().replaceAll("\\D", ""));
			Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
			bar.draw(new Canvas(b));
			int done = 0, left = 0;
			for (int x = 0; x < b.getWidth(); x++) {
				// Counts the pixels on the bar's middle row that have the filled colour and those
				// that have the remaining colour.
				done += b.getPixel(x, b.getHeight() / 2) == 0xFF0079FF ? 1 : 0;
				left += b.getPixel(x, b.getHeight() / 2) == 0xFF4A5668 ? 1 : 0;
			}
			// The filled share must be within one point of the label, e.g. done 74 and left 126
			// give 74 * 100 / 200 = 37.
			assertEquals(percent, done * 100 / (done + left), 1);
			checked++;
		}
		// More than one progress state must have been seen.
		assertTrue(checked > 1);
	}

	@Test
	public void failedDownloadSaysSoAndOffersTheInstallAgain() {
		kept(new String[] {"99", "Gone App", "2024-01-01 09:00", "http://apps.example/androidclient/tv/gone.bin"});
		LinearLayout apps = appsOf(openPlugins());
		AppHarness.runUntil(() -> apps.getChildCount() == 3, 10000);
		// Row 0 is the kept app whose download fails.
		View button = apps.getChildAt(0).findViewById(R.id.btn_app_install);
		button.performClick();
		// The button is hidden while the download runs and is shown again after the failure.
		assertEquals(View.INVISIBLE, button.getVisibility());
		AppHarness.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("APP \u4e0b\u8f7d\u5931\u8d25", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, button.getVisibility());
		// A failed download starts no installer.
		assertNull(nextInstall());
	}

	private static MainActivity settingTab() {
		MainActivity main = home();
		((android.view.ViewGroup) main.findViewById(R.id.tth_container)).getChildAt(2).performClick();
		AppHarness.run(200);
		return main;
	}

	private static String dialogText(Dialog d) {
		return AppHarness.texts(d.getWindow().getDecorView()).toString();
	}

	@Test
	public void settingUpdateSaysLatestOrDownloadsTheNewerOne() {
		MainActivity main = settingTab();
		main.findViewById(R.id.settingscreen_id_update).performClick();
		AppHarness.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("You already have the latest version.", ShadowToast.getTextOfLatestToast());
		// The check sends the app's current version, "1".
		assertEquals("1", AppHarness.server().calls("isUpdateAPK").get(0).get("version"));

		// The server now offers version 2; the must-update test passes true as the second
		// argument.
		AppHarness.server().setNewerVersion(2, false, null);
		main.findViewById(R.id.settingscreen_id_update).performClick();
		AppHarness.runUntil(() -> AppHarness.latestDialog() != null && dialogText(AppHarness.latestDialog()).contains("Version 2"), 10000);
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		// The dialog switches to a progress bar while the new version downloads.
		assertNotNull(AppHarness.latestDialog().findViewById(R.id.dlg_progress_bar));
		Intent installer = waitInstall();
		// The app's own update is saved as DL_CLOUD_COMPUTER.apk, and the dialog is closed once
		// the installer starts.
		assertEquals(Uri.fromFile(new File(main.getFilesDir(), "DL_CLOUD_COMPUTER.apk")), installer.getData());
		assertNull(AppHarness.latestDialog());
	}

	@Test
	public void weeklyCheckOffersTheUpdateAndLaterPutsItOffAWeek() {
		// An empty time makes the check due at start.
		SaveInfo.saveStringInfo("check_update_time", "", AppHarness.app());
		AppHarness.server().setNewerVersion(2, false, null);
		home();
		AppHarness.runUntil(() -> AppHarness.latestDialog() != null && dialogText(AppHarness.latestDialog()).contains("Version 2"), 10000);
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_cancel).performClick();
		// Cancel stores a time, so the second start within the week asks no more and the server
		// sees one isUpdateAPK in all.
		assertFalse(SaveInfo.getStringValue("check_update_time", AppHarness.app()).isEmpty());
		home();
		AppHarness.run(1000);
		assertEquals(1, AppHarness.server().calls("isUpdateAPK").size());
	}

	@Test
	public void mustUpdateCannotBeClosedAndInstallsOnlyTheSameSignature() {
		SaveInfo.saveStringInfo("check_update_time", "", AppHarness.app());
		AppHarness.server().setNewerVersion(2, true, null);
		MainActivity main = home();
		AppHarness.runUntil(() -> AppHarness.latestDialog() != null && dialogText(AppHarness.latestDialog()).contains("Version 2"), 10000);
		Dialog must = AppHarness.latestDialog();
		// The forced dialog has no close button, and back leaves it showing.
		assertEquals(View.GONE, must.findViewById(R.id.loginscreen_id_close).getVisibility());
		must.onBackPressed();
		assertTrue(must.isShowing());

		// a file that is not this app's, signed by its maker: deleted, never installed
		must.findViewById(R.id.dlg_button).performClick();
		AppHarness.runUntil(() -> AppHarness.latestDialog() != null
				&& dialogText(AppHarness.latestDialog()).contains("The download failed"), 20000);
		File apk = new File(main.getFilesDir(), "DL_CLOUD_COMPUTER.apk");
		assertFalse(apk.exists());
		assertNull(nextInstall());

		// the same package with the same signature goes to the installer
		PackageManager pm = main.getPackageManager();
		Signature sig = new Signature(new byte[] {1, 2, 3, 4});
		// The installed app and the archive at the apk's path get the same package and the same
		// signature, so the check passes this time.
		shadowOf(pm).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[] {sig};
		PackageInfo archive = new PackageInfo();
		archive.packageName = main.getPackageName();
		archive.signatures = new Signature[] {sig};
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		// Clearing the time makes the next start check, and so download, again.
		SaveInfo.saveStringInfo("check_update_time", "", main);
		MainActivity again = home();
		AppHarness.runUntil(() -> AppHarness.latestDialog() != null && AppHarness.latestDialog().findViewById(R.id.dlg_button) != null, 10000);
		AppHarness.latestDialog().findViewById(R.id.dlg_button).performClick();
		assertEquals(Uri.fromFile(apk), waitInstall().getData());
	}
}
