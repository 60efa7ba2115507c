/*
 * Robolectric tests of the home screen's picture tiles and the pages, contact screen and network
 * screen it opens. Each test starts the same way: the server is reset, a wired network is set, the
 * bGetAd flag is cleared, the saved main_screen_ad_url is emptied, check_update_time is stamped
 * with the current time, and then MainActivity is launched and run for 200 ms. Most tests click a
 * view and then take the intent it started with next(). assertPage checks that the intent targets
 * WebViewActivity with the expected url and action extras. Other tests launch the started activity
 * and read its visible texts through AppHarness.
 */
package com.lornelia.cloudtv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lornelia.utils.Constants;
import com.lornelia.utils.SaveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home ads, the web pages, contact us and the network screen. */
@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {
	/**
	 * Home screen launched fresh in setUp for each test.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Clears the recorded calls and any overridden answers on the shared server, so each
		// test's call counts start at zero.
		AppHarness.server().reset();
		AppHarness.wiredNetwork();
		Constants.bGetAd = false;
		SaveInfo.saveStringInfo("main_screen_ad_url", "", AppHarness.app());
		SaveInfo.saveStringInfo("check_update_time", String.valueOf(System.currentTimeMillis()), AppHarness.app());
		// With no intent passed, AppHarness.launch starts MainActivity as the launcher would.
		main = AppHarness.launch(MainActivity.class, null);
		// Gives the screen 200 ms of looper time to lay out and begin its first requests before a
		// test touches it.
		AppHarness.run(200);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call yields the following
	 * recorded start, or null once none are left.
	 */
	private static Intent next() {
		return shadowOf(AppHarness.app()).getNextStartedActivity();
	}

	/**
	 * Checks all three parts a web page needs: the WebViewActivity target, the url extra and the
	 * action extra ("get" or "post").
	 */
	private static void assertPage(Intent web, String url, String action) {
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, web.getStringExtra("url"));
		assertEquals(action, web.getStringExtra("action"));
	}

	/**
	 * Compares the tile's background pixel by pixel with the saved file decoded from disk. The
	 * cast fails if the background is not yet a BitmapDrawable, so callers wait for that first.
	 */
	private boolean shows(View v, String name) {
		return ((BitmapDrawable) v.getBackground()).getBitmap().sameAs(BitmapFactory.decodeFile(file(name)));
	}

	/**
	 * The size check makes a missing or truncated picture fail here, rather than decoding to null
	 * and giving a confusing sameAs result.
	 */
	private String file(String name) {
		File f = new File(main.getFilesDir(), name);
		assertTrue(f.length() > 1000);
		return f.getPath();
	}

	@Test
	public void homeAdsBecomeShopAndHotspotButtonsAndHotspotOpensItsPage() {
		View shop = main.findViewById(R.id.menuscreen_id_shop), hotspot = main.findViewById(R.id.menuscreen_id_community_hotspot);
		// Both backgrounds are replaced asynchronously once the pictures are downloaded, so the
		// test polls for up to 10 s.
		AppHarness.runUntil(() -> shop.getBackground() instanceof BitmapDrawable && hotspot.getBackground() instanceof BitmapDrawable, 10000);
		assertTrue(shows(shop, "main_screen_buy_img.jpg"));
		assertTrue(shows(hotspot, "main_screen_ad_img.jpg"));
		// plain pictures: only the tile's own word is written over them
		for (View tile : new View[] {shop, hotspot}) {
			Bitmap b = ((BitmapDrawable) tile.getBackground()).getBitmap();
			// The top-left pixel is the reference colour that the tile's middle row is measured
			// against.
			int c = b.getPixel(0, 0);
			// Samples every fourth pixel across the vertical middle. Example: a reference of
			// (100,100,100) and a sample of (110,105,100) give a summed RGB distance of 15, which
			// passes; a drawn caption would differ by far more than 24.
			for (int x = 0; x < b.getWidth(); x += 4) {
				int p = b.getPixel(x, b.getHeight() / 2);
				assertTrue(Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c))
						+ Math.abs(Color.blue(p) - Color.blue(c)) < 24);
			}
		}

		// The hotspot tile links to a forum thread that opens with a GET.
		hotspot.performClick();
		Intent web = next();
		assertPage(web, "http://bbs.example/forum.php?mod=viewthread&tid=10001", "get");
		// Launching with the captured intent shows that WebViewActivity builds its WebView from
		// the url extra.
		WebViewActivity page = AppHarness.launch(WebViewActivity.class, web);
		// The WebView is the first child of the content frame, so the activity sets it as its
		// whole content.
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://bbs.example/forum.php?mod=viewthread&tid=10001", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void helpAndFeedbackPostTheirPages() {
		// The help row posts to its page rather than getting it.
		main.findViewById(R.id.menuscreen_id_help_rltlyt).performClick();
		Intent help = next();
		assertPage(help, "http://forum.example/forum.php?mod=viewthread&tid=9402&fromuid=2360", "post");
		AppHarness.launch(WebViewActivity.class, help);

		((ViewGroup) main.findViewById(R.id.tth_container)).getChildAt(2).performClick();
		// The third child of tth_container switches to the settings tab; 200 ms lets that screen
		// appear before its feedback row is looked up.
		AppHarness.run(200);
		main.findViewById(R.id.settingscreen_id_feedback).performClick();
		assertPage(next(), "http://help.service.example/help.php?mod=pmmanage", "post");
	}

	@Test
	public void contactUsFromSetting() {
		((ViewGroup) main.findViewById(R.id.tth_container)).getChildAt(2).performClick();
		// Same tab switch as in the feedback test, giving the settings screen time to show before
		// contact_us is clicked.
		AppHarness.run(200);
		main.findViewById(R.id.settingscreen_id_contact_us).performClick();
		// startNext builds the activity from the intent the click recorded, so the test reads the
		// real ContactUsActivity window.
		ContactUsActivity contact = (ContactUsActivity) AppHarness.startNext();
		List<String> texts = AppHarness.texts(contact.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("Contact us", "http://forum.example", "000-0000-0000",
				"support@cloudvendor.example")));
	}

	@Test
	public void netSetShowsItsThreeRowsWhichDoNothing() {
		// Launched directly with its own intent instead of through a home-screen click.
		NetSetActivity net = AppHarness.launch(NetSetActivity.class, new Intent(AppHarness.app(), NetSetActivity.class));
		assertTrue(AppHarness.texts(net.getWindow().getDecorView()).containsAll(List.of("Ethernet", "Wi-Fi", "Network speed")));
		// Drains any start already recorded, so the assertNull below sees only starts caused by
		// the three clicks.
		next();
		for (int id : new int[] {R.id.netset_screen_id_ethernetset, R.id.netset_screen_id_wifi, R.id.netset_screen_id_speed})
			assertTrue(net.findViewById(id).performClick());
		// performClick returned true, so each row has a listener, yet no activity was started and
		// the screen stays open.
		assertNull(next());
		assertTrue(!net.isFinishing());
	}
}
