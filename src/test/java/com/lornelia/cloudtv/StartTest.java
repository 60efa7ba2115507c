/*
 * Walks through the app's start as a user sees it: the launcher's ad and countdown, the skip
 * button, the home screen's tabs and tip, double back to exit, and crash capture. The launcher is
 * found through the manifest's MAIN/LAUNCHER entry, and its clock is stepped in small slices so
 * the countdown text can be sampled. The tests share static state with the app: login flags,
 * prefs, and the default uncaught exception handler, which the app installs and which setUp and
 * tearDown clear. The crash test needs two starts in order: the first captures and stores the
 * crash, and the second sends it.
 */
package com.lornelia.cloudtv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lornelia.utils.Constants;
import com.lornelia.utils.SaveInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import reco.frame.tv.view.TvTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: launcher ad, skip, the home screen's tabs, exit, crash capture. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppHarness.server().reset();
		AppHarness.wiredNetwork();
		// Login state lives in static fields, so each test starts logged out.
		Constants.bLogin = false;
		Constants.strLoginFrom = "";
		// the crash handler of an earlier test's app would save into that app's prefs
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@After
	public void tearDown() {
		// Cleared again, so the handler the crash test installs does not outlive it.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void startShowsDefaultAdCountingDownThenHomeWithTabsLoginAndTips() throws Exception {
		LauncherActivity launcher = startApp().get();
		View img = launcher.findViewById(R.id.launcher_screen_img);
		assertEquals(View.VISIBLE, img.getVisibility());
		// The launcher shows the built-in default ad drawable.
		assertEquals(R.drawable.default_ad_tv, shadowOf(img.getBackground()).getCreatedFromResId());
		TextView skip = (TextView) launcher.findViewById(R.id.launcher_screen_skip);
		List<String> shown = new ArrayList<>();
		Intent next;
		// Steps the main looper 50 ms at a time, for at most 6 s, and collects each distinct text
		// the skip label shows until the launcher starts an activity.
		for (long t = 0; (next = shadowOf(AppHarness.app()).getNextStartedActivity()) == null; t += 50) {
			assertTrue("still on the launcher after " + t + " ms", t < 6000);
			AppHarness.run(50);
			if (skip.isShown() && !shown.contains(skip.getText().toString())) {
				shown.add(skip.getText().toString());
			}
		}
		// " 1s " must appear before " 0s ", so the label counts down.
		assertTrue(shown.toString(), shown.indexOf(" 1s ") >= 0 && shown.indexOf(" 1s ") < shown.indexOf(" 0s "));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		MainActivity main = AppHarness.launch(MainActivity.class, next);
		TvTabHost tabs = (TvTabHost) main.findViewById(R.id.tth_container);
		assertEquals("Main", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("Center", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals("Setting", ((TextView) tabs.getChildAt(2)).getText().toString());
		assertTrue(main.findViewById(R.id.menuscreen_id_connect_yunpc).isShown());
		// Logged out, the home screen opens with the login dialog over it.
		assertNotNull(AppHarness.latestDialog().findViewById(R.id.loginscreen_id_login));

		final TextView tips = (TextView) main.findViewById(R.id.menuscreen_id_tips);
		AppHarness.runUntil(() -> tips.getText().length() > 0, 10000);
		// The expected tip is read from the seed file the stub server serves, under
		// textValue.main_bottom_tips.
		String served = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/seed.json")), "UTF-8"))
				.getAsJsonObject().getAsJsonObject("textValue").get("main_bottom_tips").getAsString();
		assertEquals(served, tips.getText().toString());
		// The tip is also saved in prefs, and the server is asked for it once.
		assertEquals(served, SaveInfo.getStringValue("valueMainBottomTips", main));
		assertEquals(1, AppHarness.server().calls("getTextValue").size());
	}

	@Test
	public void skipGoesHomeAtOnceAndOnlyOnce() {
		LauncherActivity launcher = startApp().get();
		launcher.findViewById(R.id.launcher_screen_skip).performClick();
		Intent next = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		// the countdown runs out behind the home screen: no second home screen
		AppHarness.run(4000);
		// Null: the countdown ending after the skip starts no further activity.
		assertNull(shadowOf(AppHarness.app()).getNextStartedActivity());
	}

	@Test
	public void choosingCenterOrSettingShowsThatPage() {
		MainActivity main = AppHarness.launch(MainActivity.class, new Intent(AppHarness.app(), MainActivity.class));
		TvTabHost tabs = (TvTabHost) main.findViewById(R.id.tth_container);

		tabs.getChildAt(1).performClick();
		AppHarness.run(100);
		assertShown(main, true, R.id.center_screen_my_information, R.id.center_screen_redeem_cards, R.id.center_screen_recharge);
		assertShown(main, false, R.id.menuscreen_id_connect_yunpc);

		tabs.getChildAt(2).performClick();
		AppHarness.run(100);
		assertShown(main, true, R.id.settingscreen_id_switch_account, R.id.settingscreen_id_system_manager,
				R.id.settingscreen_id_reset_pwd, R.id.settingscreen_id_feedback, R.id.settingscreen_id_update,
				R.id.settingscreen_id_contact_us);
		assertShown(main, false, R.id.center_screen_my_information);
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesAndClosesTheScreens() {
		MainActivity main = AppHarness.launch(MainActivity.class, new Intent(AppHarness.app(), MainActivity.class));
		Activity contact = AppHarness.launch(ContactUsActivity.class, new Intent(AppHarness.app(), ContactUsActivity.class));

		// The first back is handled and shows the warning toast instead of leaving.
		assertTrue(back(main));
		assertEquals("再按一次返回退出应用", ShadowToast.getTextOfLatestToast());
		// a second press after 2 s only warns again
		AppHarness.run(2100);
		ShadowToast.reset();
		back(main);
		assertEquals("再按一次返回退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		ShadowToast.reset();
		// A press within 2 s of the last one shows no toast and finishes the home screen along
		// with the other open screen.
		back(main);
		AppHarness.run(100);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertTrue(contact.isFinishing());
	}

	@Test
	public void crashIsSavedAndSentOnTheNextStart() throws Exception {
		ActivityController<LauncherActivity> first = startApp();
		// Throws on a worker thread so the crash reaches the default uncaught handler the app
		// installed.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("crash for the test");
		});
		worker.start();
		worker.join();
		// The handler stores the crash text in prefs under crash_msg.
		assertTrue(SaveInfo.getStringValue("crash_msg", AppHarness.app()).contains("IllegalStateException: crash for the test"));
		first.pause().stop().destroy();
		// Nothing is sent while the first start is still running.
		assertTrue(AppHarness.server().calls("StatisticCrash").isEmpty());

		startApp();
		AppHarness.runUntil(() -> !AppHarness.server().calls("StatisticCrash").isEmpty(), 15000);
		Map<String, String> sent = AppHarness.server().calls("StatisticCrash").get(0);
		assertTrue(sent.get("arg0").contains("IllegalStateException: crash for the test"));
		// Once the crash has been sent, the stored text is cleared.
		AppHarness.runUntil(() -> SaveInfo.getStringValue("crash_msg", AppHarness.app()).isEmpty(), 2000);
	}

	/** Starts the manifest's MAIN/LAUNCHER activity as the launcher does. */
	static ActivityController<LauncherActivity> startApp() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(AppHarness.app().getPackageName());
		// Resolved from the manifest, so the test fails if another activity becomes the launcher
		// entry.
		ResolveInfo info = AppHarness.app().getPackageManager().resolveActivity(intent, 0);
		assertEquals(LauncherActivity.class.getName(), info.activityInfo.name);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The first screens of a JVM load their classes for longer than the 3 s countdown: a plain
		// screen and a launcher closed before its countdown shows load them.
		Robolectric.buildActivity(Activity.class).setup();
		Robolectric.buildActivity(LauncherActivity.class, intent).create().destroy();
		// setup takes the activity through create, start and resume until it is visible.
		return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
	}

	private static boolean back(Activity a) {
		// Returns whether the activity handled the key.
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void assertShown(Activity a, boolean shown, int... ids) {
		for (int id : ids) {
			View v = a.findViewById(id);
			// The failure message is the view's resource name; a missing view counts as not shown.
			assertEquals(a.getResources().getResourceEntryName(id), shown, v != null && v.isShown());
		}
	}
}
