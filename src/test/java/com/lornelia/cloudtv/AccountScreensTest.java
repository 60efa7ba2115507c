/*
 * Drives the switch-user, my-information and phone-binding screens under Robolectric, clicking
 * views as a user would and checking visible texts, saved preferences and the static login flags
 * in Constants. Each test starts from a reset server and a wired network. Tests that need a
 * logged-in start call startLoggedIn, which seeds the saved user list and remembered credentials
 * so that MainActivity logs in by itself at launch. Because the app answers on worker threads,
 * every assertion that depends on a reply follows AppHarness.run or runUntil, which pump the main
 * looper in 50 ms steps while real time passes.
 */
package com.lornelia.cloudtv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornelia.utils.Constants;
import com.lornelia.utils.SaveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.lornelia.cloudtv.AccountsTest.dialogShows;
import static com.lornelia.cloudtv.AccountsTest.logIn;
import static com.lornelia.cloudtv.AccountsTest.portraitShown;
import static com.lornelia.cloudtv.AccountsTest.pref;
import static com.lornelia.cloudtv.AccountsTest.str;
import static com.lornelia.cloudtv.AccountsTest.text;
import static com.lornelia.cloudtv.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Switch user, my information and the phone binding screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	@Before
	public void setUp() {
		// Server answers changed by an earlier test through answer() are cleared, so each test
		// sees the server's default accounts and replies.
		AppHarness.server().reset();
		AppHarness.wiredNetwork();
		// These Constants fields are static, so they are reset here rather than left to whatever
		// the previous test set.
		Constants.bLogin = false;
		Constants.strLoginFrom = "";
	}

	@Test
	public void switchUserLogsOutAndInAsAnother() {
		MainActivity home = startLoggedIn("demo", "demo1234", "newbie", "newbie123");
		SwitchUserActivity sua = openSwitchUser(home);
		// rows lists the visible row texts in order: each account name, with "Logged in" right
		// after the current one, so "[demo, Logged in, newbie]" means demo is first and logged in.
		assertEquals("[demo, Logged in, newbie]", rows(sua));

		// Clicking the current account's portrait brings up a dialog, and its dlg_btn_update
		// button logs that account out; the 200 ms run lets the list and the header redraw.
		portrait(sua, 0).performClick();
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		AppHarness.run(200);
		assertFalse(Constants.bLogin);
		assertEquals("[demo, newbie]", rows(sua));
		assertEquals(str(R.string.menuscreen_login_please), text(home, R.id.menuscreen_id_user_name));

		// Clicking the other account's portrait and confirming opens the login dialog prefilled
		// with that account's remembered password, which comes from the user list saved in
		// startLoggedIn.
		portrait(sua, 1).performClick();
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		Dialog login = AppHarness.latestDialog();
		assertEquals("newbie123", ((EditText) login.findViewById(R.id.loginscreen_id_pwd)).getText().toString());
		login.findViewById(R.id.loginscreen_id_login).performClick();
		// Waiting on bLogin alone is not enough: the extra 300 ms lets the row list and header
		// updates posted after login run before they are read.
		AppHarness.runUntil(() -> Constants.bLogin, 10000);
		AppHarness.run(300);
		// The account that has just logged in moves to the top of the list, and the previous one
		// drops below it.
		assertEquals("[newbie, Logged in, demo]", rows(sua));
		assertEquals("newbie", text(home, R.id.menuscreen_id_user_name));
		assertTrue(home.findViewById(R.id.menuscreen_id_server_addr).isShown());
	}

	@Test
	public void switchUserAddsAndRemovesAccounts() throws Exception {
		MainActivity home = startLoggedIn("demo", "demo1234", "newbie", "newbie123");
		// An empty portrait file for newbie: removing the account must delete it, and a length
		// above zero later shows the portrait was downloaded again, not left over from this file.
		File newbieJpg = new File(home.getFilesDir(), "newbie.jpg");
		newbieJpg.createNewFile();
		SwitchUserActivity sua = openSwitchUser(home);

		portrait(sua, 1).performClick();
		// Cancel on the dialog of an account that is not logged in removes that account from the
		// list, as the next assertions show.
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_cancel).performClick();
		AppHarness.run(200);
		assertEquals("[demo, Logged in]", rows(sua));
		assertFalse(newbieJpg.exists());

		sua.findViewById(R.id.switchuser_screen_id_add_account).performClick();
		Dialog login = AppHarness.latestDialog();
		assertEquals("", ((EditText) login.findViewById(R.id.loginscreen_id_account)).getText().toString());
		logIn(login, "newbie", "newbie123");
		// logIn returns almost at once here because bLogin is already true for demo, so the test
		// waits on the rows themselves to see newbie added and logged in.
		AppHarness.runUntil(() -> rows(sua).equals("[newbie, Logged in, demo]"), 10000);
		assertTrue(newbieJpg.length() > 0);
	}

	@Test
	public void myInformationShowsAccountAndLeadsToSwitchUser() {
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent());
		logIn(AppHarness.latestDialog(), "demo", "demo1234");
		// The portrait file must exist before the information screen opens, or portraitShown below
		// would find the default image.
		AppHarness.runUntil(() -> new File(home.getFilesDir(), "demo.jpg").exists(), 10000);
		// The second child of tth_container switches to the page holding the my-information entry;
		// 200 ms lets the page change settle.
		home.tth_container.getChildAt(1).performClick();
		AppHarness.run(200);
		home.findViewById(R.id.center_screen_my_information).performClick();
		Activity info = AppHarness.startNext();
		assertEquals("demo", text(info, R.id.information_screen_tv_username));
		// The bound phone is shown masked as its first 3 digits, 5 stars and last 3 digits:
		// 13800138000 becomes 138*****000.
		assertEquals("138*****000", text(info, R.id.account_info_screen_phone));
		assertEquals(str(R.string.account_info_screen_phone_reset), text(info, R.id.account_info_screen_reset_phone));
		assertTrue(portraitShown(info.findViewById(R.id.information_screen_img_headportrait)));

		// Only the requested intent is checked; the switch-user activity is not launched.
		info.findViewById(R.id.information_screen_logout).performClick();
		assertEquals(SwitchUserActivity.class.getName(),
				shadowOf(AppHarness.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myInformationBindsPhone() {
		// newbie has no bound phone, so the button offers binding instead of resetting.
		MainActivity home = startLoggedIn("newbie", "newbie123");
		home.findViewById(R.id.menuscreen_id_user_name).performClick();
		Activity info = AppHarness.startNext();
		assertEquals(str(R.string.account_info_screen_phone_binding), text(info, R.id.account_info_screen_reset_phone));
		info.findViewById(R.id.account_info_screen_reset_phone).performClick();
		Dialog bind = AppHarness.latestDialog();
		String phone = "13900000003";
		type(bind, R.id.dlg_id_phone_num, phone);
		bind.findViewById(R.id.dlg_id_send_verify).performClick();
		// lastSmsCode returns null until the server has issued a code for that number, so this
		// waits for the send to go through.
		AppHarness.runUntil(() -> AppHarness.server().lastSmsCode(phone) != null, 10000);
		// A wrong code first, so the error dialog is seen while the binding dialog stays open for
		// a retry with the real code.
		type(bind, R.id.dlg_id_verify_code, "x1");
		bind.findViewById(R.id.dlg_id_binding_phone).performClick();
		AppHarness.runUntil(() -> dialogShows("The verification code is wrong."), 10000);
		type(bind, R.id.dlg_id_verify_code, AppHarness.server().lastSmsCode(phone));
		bind.findViewById(R.id.dlg_id_binding_phone).performClick();
		// The binding dialog closing is the sign of success; the screen and the reg_phone
		// preference must then show the new number.
		AppHarness.runUntil(() -> !bind.isShowing(), 10000);
		assertEquals(phone, text(info, R.id.account_info_screen_phone));
		assertEquals(str(R.string.account_info_screen_phone_reset), text(info, R.id.account_info_screen_reset_phone));
		assertEquals(phone, pref("reg_phone"));
	}

	@Test
	public void bindPhoneScreenBindsPhone() {
		startLoggedIn("newbie", "newbie123");
		// Launched straight from an intent rather than through the menus, with the login from
		// startLoggedIn still in place.
		BindPhoneActivity bpa = AppHarness.launch(BindPhoneActivity.class, new Intent());
		String phone = "13900000004";
		((EditText) bpa.findViewById(R.id.bindphone_screen_id_phone_num)).setText(phone);
		bpa.findViewById(R.id.bindphone_screen_id_send_verify).performClick();
		AppHarness.runUntil(() -> AppHarness.server().lastSmsCode(phone) != null, 10000);
		// The extra 300 ms lets the toast that follows the server's answer be posted before it is
		// read.
		AppHarness.run(300);
		assertEquals(str(R.string.register_screen_send_verifyconde_to_phone), ShadowToast.getTextOfLatestToast());
		((EditText) bpa.findViewById(R.id.bindphone_screen_id_verify_code)).setText(AppHarness.server().lastSmsCode(phone));
		bpa.findViewById(R.id.bindphone_screen_id_confirm).performClick();
		AppHarness.runUntil(() -> dialogShows(str(R.string.dlg_binding_phone_success)), 10000);
		assertEquals(phone, pref("reg_phone"));
	}

	// ---------------------------------------------------------------- helpers

	/** The next start with remembered passwords: the first account logs in, all were used here before. */
	private static MainActivity startLoggedIn(String... userPwds) {
		// userPwds alternates name and password, so ("demo", "demo1234", "newbie", "newbie123")
		// makes two entries; an odd count throws at userPwds[i + 1].
		List<Map<String, Object>> users = new ArrayList<>();
		for (int i = 0; i < userPwds.length; i += 2) {
			Map<String, Object> u = new HashMap<>();
			u.put("username", userPwds[i]);
			u.put("password", userPwds[i + 1]);
			// Marks each saved account as having a remembered password, which lets the switch-user
			// screen prefill it when that account logs in again.
			u.put("remberpwd", "1");
			users.add(u);
		}
		// The list drives the switch-user rows, while the three single preferences make the first
		// pair log in automatically at launch.
		SaveInfo.saveUserList(AppHarness.app(), users);
		SaveInfo.saveStringInfo("rem_password", "1", AppHarness.app());
		SaveInfo.saveStringInfo("user_name", userPwds[0], AppHarness.app());
		SaveInfo.saveStringInfo("password", userPwds[1], AppHarness.app());
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent());
		// Returns only once the automatic login has set bLogin, so callers start from a logged-in
		// home screen.
		AppHarness.runUntil(() -> Constants.bLogin, 10000);
		return home;
	}

	private static SwitchUserActivity openSwitchUser(MainActivity home) {
		// The third child of tth_container switches to the settings page holding the
		// switch-account entry.
		home.tth_container.getChildAt(2).performClick();
		AppHarness.run(200);
		home.findViewById(R.id.settingscreen_id_switch_account).performClick();
		// startNext launches the activity the settings click asked for; the cast fails if the app
		// started anything else.
		return (SwitchUserActivity) AppHarness.startNext();
	}

	private static View portrait(SwitchUserActivity sua, int row) {
		// Each child of switchuser_screen_id_users is one account row, so row 0 is the account
		// listed first.
		return ((LinearLayout) sua.findViewById(R.id.switchuser_screen_id_users)).getChildAt(row)
				.findViewById(R.id.itemuser_screen_id_portrait);
	}

	private static String rows(SwitchUserActivity sua) {
		// texts skips invisible views and empty texts, so the result holds only the labels a user
		// sees, in view order.
		return AppHarness.texts(sua.findViewById(R.id.switchuser_screen_id_users)).toString();
	}
}
