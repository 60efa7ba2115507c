/*
 * Robolectric tests of LauncherActivity's ad, covering the splash shown before MainActivity. A
 * start with no kept ad counts down and goes home while the ad list is fetched, unpacked into
 * files/launcher and recorded in SaveInfo with ad_ctime. The next start shows those pictures in
 * turn. The other tests plant an ad directly with keepAd or ad plus SaveInfo.saveLaucherAd, then
 * drive clicks, D-pad keys and the video view's shadow listeners. Results are checked through
 * started intents, toasts and the server's statisticsLauncherAd calls. setUp clears the
 * launcherFile preferences and ad_ctime and turns touch mode off, so every test starts with no
 * kept ad and remote-style focus.
 */
package com.lornelia.cloudtv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lornelia.entities.Launcher;
import com.lornelia.utils.SaveInfo;
import com.lornelia.widget.DLVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's ad: fetched after a start, shown on the next one; its click actions and statistics. */
@RunWith(RobolectricTestRunner.class)
public class LauncherAdTest {
	/**
	 * Application context, used for SaveInfo reads and writes.
	 */
	private Context ctx;
	/**
	 * files/launcher, where downloaded ads are unpacked and where the tests plant their own ad
	 * files.
	 */
	private File dir;

	@Before
	public void setUp() {
		AppHarness.server().reset();
		AppHarness.wiredNetwork();
		ctx = AppHarness.app();
		// Empties the saved ad list, so an ad kept by an earlier test is not shown.
		ctx.getSharedPreferences("launcherFile", 0).edit().clear().commit();
		SaveInfo.saveStringInfo("ad_ctime", "", ctx);
		dir = new File(ctx.getFilesDir(), "launcher");
		// a TV box is driven by its remote, never in touch mode
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
	}

	/**
	 * setup() creates, starts, resumes and makes the activity visible in one call, so its views
	 * can be found and focused at once.
	 */
	private static ActivityController<LauncherActivity> start() {
		return Robolectric.buildActivity(LauncherActivity.class).setup();
	}

	/**
	 * Peeks without consuming, so it can be polled repeatedly and a later check still sees the
	 * same intent.
	 */
	private static boolean mainStarted() {
		Intent i = shadowOf(AppHarness.app()).peekNextStartedActivity();
		return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName());
	}

	/**
	 * Returns null while the image view still has its layout background, which lets callers poll
	 * until a decoded picture arrives.
	 */
	private static Bitmap picture(View v) {
		return v.getBackground() instanceof BitmapDrawable ? ((BitmapDrawable) v.getBackground()).getBitmap() : null;
	}

	/**
	 * Each recorded call is a map of its arguments: arg0 is the user name, arg1 the ad id and arg2
	 * the event (display or click).
	 */
	private static List<Map<String, String>> stats() {
		return AppHarness.server().calls("statisticsLauncherAd");
	}

	@Test
	public void adFetchedAfterAStartIsShownOnTheNext() throws Exception {
		ActivityController<LauncherActivity> first = start();
		Button skip = first.get().findViewById(R.id.launcher_screen_skip);
		// A space, one digit, a space, for example " 3 ": the countdown shown when no ad is kept.
		AppHarness.runUntil(() -> skip.getText().toString().matches(" \\ds "), 3000);
		// finished: the system destroys it at once, before the ad reply comes
		for (long t = System.currentTimeMillis(); !first.get().isFinishing() && System.currentTimeMillis() - t < 6000; Thread.sleep(2))
			shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not destroy a finishing activity on its own, so the lifecycle is driven
		// to destroyed by hand while the ad download continues in the background.
		first.pause().stop().destroy();
		assertTrue(mainStarted());
		// ad_ctime takes the server's value only after the download has been unpacked, so this
		// marks the first start's fetch as complete.
		AppHarness.runUntil(() -> SaveInfo.getStringValue("ad_ctime", ctx).equals("20240501"), 15000);
		// The server's list holds two ads, each saved with its picture file.
		assertEquals(2, SaveInfo.getLauncherAd(ctx).size());
		assertTrue(new File(dir, "ad1.jpg").exists() && new File(dir, "ad2.jpg").exists());
		// Forgets the first start's MainActivity intent, so mainStarted() reports only the second
		// start.
		shadowOf(AppHarness.app()).clearNextStartedActivities();
		long unpacked = new File(dir, "ad1.jpg").lastModified();

		// the next start: the pictures one after the other, then the home screen
		LauncherActivity next = start().get();
		View img = next.findViewById(R.id.launcher_screen_img);
		Button skip2 = next.findViewById(R.id.launcher_screen_skip);
		// The first kept picture replaces the background shortly after start; its 1280 width shows
		// a decoded ad rather than the layout drawable.
		AppHarness.runUntil(() -> picture(img) != null, 3000);
		Bitmap ad1 = picture(img);
		assertEquals(1280, ad1.getWidth());
		// During an ad the skip button's text ends with " Skip" instead of showing the bare
		// countdown.
		assertTrue(skip2.getText().toString(), skip2.getText().toString().endsWith(" Skip"));
		// A different bitmap object of the same width means the second ad has replaced the first.
		AppHarness.runUntil(() -> picture(img) != ad1 && picture(img).getWidth() == 1280, 5000);
		// The home screen must not start while pictures remain.
		assertFalse(mainStarted());
		AppHarness.runUntil(LauncherAdTest::mainStarted, 5000);
		// Only one display statistic is sent for the run, naming the first ad; arg0 is empty
		// because no user is remembered in this test.
		AppHarness.runUntil(() -> stats().size() == 1, 3000);
		assertEquals(List.of("", "ad1", "display"), List.of(stats().get(0).get("arg0"), stats().get(0).get("arg1"), stats().get(0).get("arg2")));
		// the same ad again (same rtime): kept as it is
		AppHarness.runUntil(() -> AppHarness.server().calls("getADZip").size() == 2, 3000);
		AppHarness.run(1000);
		assertEquals(unpacked, new File(dir, "ad1.jpg").lastModified());
	}

	@Test
	public void pictureWithAction1OpensItsPageThenHome() throws Exception {
		// Action "1" with a page url and skip "0": the picture is clickable and the skip button is
		// hidden.
		keepAd("jpg", "promo.jpg", "1", "http://forum.example/forum.php?mod=viewthread&tid=5001", "0");
		// Remembered credentials make the click statistic carry this user name as arg0.
		SaveInfo.saveStringInfo("rem_password", "1", ctx);
		SaveInfo.saveStringInfo("user_name", "demo", ctx);
		ActivityController<LauncherActivity> c = start();
		Button skip = c.get().findViewById(R.id.launcher_screen_skip);
		AppHarness.run(300);
		// Skip "0" leaves the button INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, skip.getVisibility());
		c.get().findViewById(R.id.launcher_screen_img).performClick();
		Intent web = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://forum.example/forum.php?mod=viewthread&tid=5001", web.getStringExtra("url"));
		assertEquals("get", web.getStringExtra("action"));
		// Lets the click's statistic request go out before the activity is paused.
		AppHarness.run(200);
		// back from the page: the home screen
		c.pause().resume();
		assertTrue(mainStarted());
		// Call 0 is the display and call 1 the click.
		AppHarness.runUntil(() -> stats().size() == 2, 3000);
		assertEquals("click", stats().get(1).get("arg2"));
		assertEquals("demo", stats().get(1).get("arg0"));
	}

	@Test
	public void remoteMovesFromThePictureToSkipWhichGoesHome() throws Exception {
		// Skip "1" makes the skip button focusable, so the remote can reach it.
		keepAd("jpg", "promo.jpg", "0", "", "1");
		LauncherActivity a = start().get();
		View img = a.findViewById(R.id.launcher_screen_img), skip = a.findViewById(R.id.launcher_screen_skip);
		// The picture holds the initial focus, so a remote press lands on the ad first.
		assertTrue(img.isFocused());
		// as the window moves the focus for a D-pad key
		assertEquals(skip, img.focusSearch(View.FOCUS_RIGHT));
		assertEquals(skip, img.focusSearch(View.FOCUS_UP));
		assertTrue(skip.requestFocus());
		// DPAD_CENTER down and up on the focused skip button act as its click and start the home
		// screen.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(mainStarted());
	}

	@Test
	public void carouselTurnsSkipOnAndOffPictureByPictureThenGoesHome() throws Exception {
		// Per-picture skip flags; each ad also gets showTime "1" so the carousel moves on quickly.
		String[] skips = {"0", "1", "0"};
		List<Launcher> ads = new ArrayList<>();
		dir.mkdirs();
		for (int i = 0; i < skips.length; i++) {
			// Each picture gets a different red channel (0, 80, 160), so every file decodes to its
			// own bitmap and each change of picture can be seen.
			Bitmap b = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.rgb(80 * i, 100, 200));
			try (FileOutputStream out = new FileOutputStream(new File(dir, "c" + i + ".jpg"))) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			ads.add(ad("jpg", "c" + i + ".jpg", "0", "", "1", skips[i]));
		}
		// Saves the three ads directly, bypassing any download.
		SaveInfo.saveLaucherAd(ads, ctx);
		LauncherActivity a = start().get();
		View img = a.findViewById(R.id.launcher_screen_img), skip = a.findViewById(R.id.launcher_screen_skip);
		List<Boolean> skipByPicture = new ArrayList<>();
		Bitmap[] shown = {null};
		// On each change of picture, records whether skip was focusable at that moment, and stops
		// once the home screen starts. The expected false, true, false mirrors the skips array.
		AppHarness.runUntil(() -> {
			if (picture(img) != shown[0]) {
				shown[0] = picture(img);
				skipByPicture.add(skip.isFocusable());
			}
			return mainStarted();
		}, 8000);
		assertEquals(List.of(false, true, false), skipByPicture);
	}

	@Test
	public void videoPlaysWithSkipAndItsAction2InstallsTheApk() throws Exception {
		// Type mp4 with action "2" and an apk url: touching the video downloads and installs that
		// package.
		keepAd("mp4", "promo.mp4", "2", "http://apps.example/androidclient/tv/promo-1.0.apk", "1");
		LauncherActivity a = start().get();
		DLVideoView video = a.findViewById(R.id.launcher_screen_video);
		ShadowVideoView sv = shadowOf(video);
		assertEquals(View.VISIBLE, video.getVisibility());
		// The video plays straight from the kept file's path.
		assertEquals(new File(dir, "promo.mp4").getPath(), sv.getVideoURIString());
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		assertTrue(a.findViewById(R.id.launcher_screen_skip).isFocusable());
		assertEquals(a.findViewById(R.id.launcher_screen_skip), video.focusSearch(View.FOCUS_UP));
		// The shadow never prepares on its own, so a duration is set and onPrepared is fired by
		// hand; after that the skip text turns to plain " Skip ".
		sv.setDuration(4000);
		sv.getOnPreparedListener().onPrepared(null);
		AppHarness.runUntil(() -> ((Button) a.findViewById(R.id.launcher_screen_skip)).getText().toString().equals(" Skip "), 2000);

		// A touch down on the video triggers action 2: a toast, a download into the app's files
		// folder, then an install intent.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());
		Intent[] got = new Intent[1];
		// Polls up to 20 s because the apk is fetched from the server before the intent is
		// started.
		AppHarness.runUntil(() -> (got[0] = shadowOf(AppHarness.app()).getNextStartedActivity()) != null, 20000);
		File apk = new File(a.getFilesDir(), "LAUNCHER_AD.apk");// the app's own folder, which other apps cannot write
		// The install intent carries a file Uri of the saved apk with the package-archive MIME
		// type.
		assertEquals(Uri.fromFile(apk), got[0].getData());
		assertEquals("application/vnd.android.package-archive", got[0].getType());
		assertTrue(apk.length() > 40000);

		// Skip works during the video and both starts the home screen and finishes the launcher.
		a.findViewById(R.id.launcher_screen_skip).performClick();
		assertTrue(mainStarted());
		assertTrue(a.isFinishing());
	}

	@Test
	public void videoWithoutSkipGoesHomeWhenItEnds() throws Exception {
		// Skip "0" with no action: the only way out is the end of the video.
		keepAd("mp4", "promo.mp4", "0", "", "0");
		LauncherActivity a = start().get();
		assertFalse(a.findViewById(R.id.launcher_screen_skip).isFocusable());
		// Firing the completion listener stands for playback ending and must start the home
		// screen.
		shadowOf((DLVideoView) a.findViewById(R.id.launcher_screen_video)).getOnCompletionListener().onCompletion(null);
		assertTrue(mainStarted());
	}

	/** An ad as the launcher keeps it after its download (the stand-in's ads are pictures). */
	private void keepAd(String type, String name, String action, String actionUrl, String skip) throws Exception {
		// Creates files/launcher on first use so the planted file can be written.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			// The content is never decoded in these tests; the file only has to exist under the
			// name the ad refers to.
			out.write(new byte[64]);
		}
		// Saves a single ad with an empty showTime.
		SaveInfo.saveLaucherAd(List.of(ad(type, name, action, actionUrl, "", skip)), ctx);
	}

	/**
	 * Builds an ad record with the fixed id ad9; the argument order matches the setters below,
	 * with showTime before skip.
	 */
	private static Launcher ad(String type, String name, String action, String actionUrl, String showTime, String skip) {
		Launcher l = new Launcher();
		l.setStrId("ad9");
		l.setStrAction(action);
		l.setStrActionUrl(actionUrl);
		l.setStrTpye(type);
		l.setStrShowTime(showTime);
		l.setStrSkip(skip);
		l.setStrName(name);
		return l;
	}
}
