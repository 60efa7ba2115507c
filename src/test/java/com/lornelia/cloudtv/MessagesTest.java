/*
 * Drives the app under Robolectric through its message flows: the welcome message and pushed
 * messages reaching the list and the title-bar unread badge, the login the messages button asks
 * for while logged out, opening a web message, unicast filtering by push tag, and the network icon
 * following connectivity broadcasts. The fake server, the push_message preferences and the static
 * counters and login flags in SaveMsg and Constants all outlive a single test, so setUp rebuilds
 * them before each one. Helpers find title-bar views by tag and build list rows through the
 * adapter.
 */
package com.lornelia.cloudtv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.lornelia.entities.SaveMsg;
import com.lornelia.utils.Constants;
import com.lornelia.utils.SaveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** System messages, live pushes and the title bar (unread count, network icon). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Application context from the harness, used for preferences, string resources and system
	 * services.
	 */
	private Context ctx;

	@Before
	public void setUp() {
		AppHarness.server().reset();
		AppHarness.wiredNetwork();
		ctx = AppHarness.app();
		// This file holds the open_stateN read flags asserted below; clearing it keeps an earlier
		// test's entries out of this one.
		ctx.getSharedPreferences("push_message", 0).edit().clear().commit();
		// Static fields survive from test to test in one JVM, so the counters and login flags are
		// put back to zero and logged out by hand.
		SaveMsg.nMsgCount = 0;
		SaveMsg.nNotReadMsgNum = 0;
		Constants.bLogin = false;
		Constants.strLoginFrom = "";
		SaveInfo.saveStringInfo("rem_password", "", ctx);
		SaveInfo.saveStringInfo("check_update_time", String.valueOf(System.currentTimeMillis()), ctx);
	}

	/**
	 * Looked up by tag across the whole decor view, so the same helper works on any screen that
	 * shows the title bar.
	 */
	private static TextView count(Activity a) {
		return (TextView) a.getWindow().getDecorView().findViewWithTag("msg_count");
	}

	/**
	 * Compares the resource the drawable was made from, such as R.drawable.wifi2, instead of
	 * comparing pixels.
	 */
	private static int icon(Activity a) {
		ImageView img = (ImageView) a.getWindow().getDecorView().findViewWithTag("network");
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	private static void logIn(String user, String pwd) {
		Dialog d = AppHarness.latestDialog();
		((EditText) d.findViewById(R.id.loginscreen_id_account)).setText(user);
		((EditText) d.findViewById(R.id.loginscreen_id_pwd)).setText(pwd);
		d.findViewById(R.id.loginscreen_id_login).performClick();
	}

	private static void push(String json) {
		// The delivery is followed by a harness run so the list and badge already show the message
		// when the caller asserts.
		PushManager.deliver(AppHarness.app(), json);
		AppHarness.run(100);
	}

	private static View row(ListView list, int i) {
		// Measuring and laying out at 1280x720 gives the list a size first, and the null
		// convertView makes the adapter build a new row for position i.
		list.measure(0, 0);
		list.layout(0, 0, 1280, 720);
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void messagesAfterLoginListPushesAndOpenWebMessages() {
		MainActivity main = AppHarness.launch(MainActivity.class, null);
		AppHarness.run(200);
		// A fresh install starts with one unread message, the welcome one that the list shows
		// below.
		assertEquals("1", count(main).getText().toString());
		assertEquals(View.VISIBLE, count(main).getVisibility());

		// logged out: the messages button asks for the login first, then opens the messages
		AppHarness.latestDialog().findViewById(R.id.loginscreen_id_close).performClick();
		assertNull(AppHarness.latestDialog());
		main.findViewById(R.id.menuscreen_id_system_msg).performClick();
		// While logged out the button starts nothing; it waits for the login dialog to succeed.
		assertNull(shadowOf(AppHarness.app()).peekNextStartedActivity());
		logIn("demo", "demo1234");
		// Polls for up to 10000 until the login result starts the messages screen.
		AppHarness.runUntil(() -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null, 10000);
		SystemMsgActivity msgs = (SystemMsgActivity) AppHarness.startNext();
		ListView list = msgs.findViewById(R.id.information_screen_listview_system_msg);
		assertEquals(1, list.getAdapter().getCount());
		View welcome = row(list, 0);
		assertEquals(ctx.getString(R.string.activate_success_msg_prompt),
				((TextView) welcome.findViewById(R.id.item_msg_text)).getText().toString());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.item_msg_not_read).getVisibility());
		// On the messages screen itself the title-bar messages button has no listener.
		assertFalse(msgs.findViewById(R.id.menuscreen_id_system_msg).hasOnClickListeners());

		// pushed while the screen is open: shown first, unread
		push("{\"content\":\"New cloud PCs\",\"action\":\"web\",\"param\":\"http://bbs.example/forum.php?tid=7\",\"time\":\"2024.05.02 10:00:00\"}");
		// The push reaches the list that is already open, and the home screen badge goes from 1 to
		// 2 at the same time.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2", count(main).getText().toString());
		View pushed = row(list, 0);
		assertEquals("New cloud PCs", ((TextView) pushed.findViewById(R.id.item_msg_text)).getText().toString());
		assertEquals("2024.05.02 10:00:00", ((TextView) pushed.findViewById(R.id.item_msg_time)).getText().toString());

		// a web message opens its page and is read from then on
		pushed.findViewById(R.id.item_msg_layout).performClick();
		Intent web = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://bbs.example/forum.php?tid=7", web.getStringExtra("url"));
		// The web message passes its param as the url, with the action set to "post".
		assertEquals("post", web.getStringExtra("action"));
		assertEquals(View.GONE, pushed.findViewById(R.id.item_msg_not_read).getVisibility());
		AppHarness.run(100);
		assertEquals("1", count(main).getText().toString());
		// Read flags follow arrival order, not list position: the push came second, so it is
		// open_state1 = "1" although it shows at row 0, and the welcome message stays open_state0
		// = "0"; the badge drops from 2 to 1.
		assertEquals("1", ctx.getSharedPreferences("push_message", 0).getString("open_state1", ""));
		assertEquals("0", ctx.getSharedPreferences("push_message", 0).getString("open_state0", ""));

		// logged in: straight to the messages
		main.findViewById(R.id.menuscreen_id_system_msg).performClick();
		assertEquals(SystemMsgActivity.class.getName(),
				shadowOf(AppHarness.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushWhileTheHomeScreenShowsCountsOnItsBadge() {
		MainActivity main = AppHarness.launch(MainActivity.class, null);
		AppHarness.run(200);
		assertEquals("1", count(main).getText().toString());
		// A push carrying only content still counts on the home badge.
		push("{\"content\":\"New cloud PCs\"}");
		assertEquals("2", count(main).getText().toString());
		assertEquals(View.VISIBLE, count(main).getVisibility());
	}

	@Test
	public void unicastMessagesAreForTheirUserOnly() {
		// The push tag in force when the unicast messages arrive.
		SaveInfo.saveStringInfo("push_tag", "tag_demo", ctx);
		push("{\"content\":\"For demo\",\"unicast\":\"1\"}");
		push("{\"content\":\"For all\"}");
		SaveInfo.saveStringInfo("push_tag", "tag_newbie", ctx);
		push("{\"content\":\"For newbie\",\"unicast\":\"1\"}");
		// Read under tag_newbie, the list drops "For demo" but keeps "For newbie" and the
		// broadcast "For all", newest first.
		SystemMsgActivity msgs = AppHarness.launch(SystemMsgActivity.class, null);
		ListView list = msgs.findViewById(R.id.information_screen_listview_system_msg);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("For newbie", ((TextView) row(list, 0).findViewById(R.id.item_msg_text)).getText().toString());
		assertEquals("For all", ((TextView) row(list, 1).findViewById(R.id.item_msg_text)).getText().toString());
	}

	@Test
	public void titleBarOpensMessagesAndFollowsTheNetwork() {
		ContactUsActivity screen = AppHarness.launch(ContactUsActivity.class, null);
		// With the wired network from setUp the icon is the ethernet one.
		assertEquals(R.drawable.ethernet, icon(screen));
		// Here the button opens the messages even though setUp left bLogin false.
		screen.findViewById(R.id.menuscreen_id_system_msg).performClick();
		assertEquals(SystemMsgActivity.class.getName(),
				shadowOf(AppHarness.app()).getNextStartedActivity().getComponent().getClassName());

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Switches to a connected Wi-Fi network at 50% signal, then sends the app's network
		// broadcast and runs the harness before the icon is checked.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		ctx.sendBroadcast(new Intent("com.lornelia.tvpc.network"));
		AppHarness.run(100);
		assertEquals(R.drawable.wifi2, icon(screen));

		// With no active network at all the icon becomes wifi0, not ethernet.
		shadowOf(cm).setActiveNetworkInfo(null);
		ctx.sendBroadcast(new Intent("com.lornelia.tvpc.network"));
		AppHarness.run(100);
		assertEquals(R.drawable.wifi0, icon(screen));
	}
}
