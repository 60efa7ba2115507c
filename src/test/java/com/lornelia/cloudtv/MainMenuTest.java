/*
 * Robolectric tests of MainMenu started by intent, run against AppHarness's VendorServer. The
 * server records each call by method name with its arguments as arg0, arg1 and so on, and tests
 * can override its answers, busy states and offered versions. setUp resets the server, sets a
 * wired network, clears Constants.bLogin and makes starting an unhandled intent throw. The helpers
 * start the screen, optionally logged in through credentials remembered in AppHarness.desks(), and
 * fake installed apps by adding activities and intent filters to ShadowPackageManager. They also
 * poll with AppHarness.runUntil for dialog texts, toasts and started intents. The tests cover
 * login, registering, password reset, connecting to the remote PC, the apps and system panels,
 * logout, QR dialogs, the avatar, updates and the welcome message.
 */
package com.lornelia.cloudtv;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.entities.SaveMsg;
import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubserver.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainMenu, the older home screen, started by its intent, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/**
	 * MIME type of an Android package; the install intents use it and the fake installer registers
	 * for it.
	 */
	private static final String APK = "application/vnd.android.package-archive";
	/**
	 * The shared server from AppHarness, kept in a field so tests can read its recorded calls and
	 * set its answers.
	 */
	private VendorServer server;

	@Before
	public void setUp() {
		server = AppHarness.server();
		server.reset();
		AppHarness.wiredNetwork();
		// bLogin is static and outlives a test, so it is cleared to keep one test's login from
		// leaking into the next.
		Constants.bLogin = false;
		// as on a device: starting an intent that no app handles throws
		shadowOf(AppHarness.app()).checkActivities(true);
	}

	// ------------------------------------------------------------ the screen, login, dialogs

	@Test
	public void screenShowsClockHeaderFromUserStateAndTips() {
		// The clock is read before and after the start, and the header may show either value,
		// because the minute can change while the screen starts.
		String before = clock();
		MainMenu m = startLoggedIn();
		String time = text(m, R.id.menuscreen_id_time);
		assertTrue(time, time.equals(before) || time.equals(clock()));
		assertEquals("demo", text(m, R.id.menuscreen_id_user_name));
		// Address shown in the header after login, as given by the server's user data for this
		// account.
		assertEquals("pc1.cloudvendor.example", text(m, R.id.menuscreen_id_server_addr));
		assertEquals(m.getString(R.string.menuscreen_power_state), text(m, R.id.menuscreen_id_login_state));
		assertTrue(visible(m, R.id.menuscreen_id_mainmenu) && visible(m, R.id.menuscreen_id_tips));
		// The header's state comes from getUserState, called with the remembered user name as
		// arg0.
		assertEquals("demo", server.calls("getUserState").get(0).get("arg0"));
	}

	@Test
	public void loginDialogLogsInAndOpensWhatWasAskedFor() {
		// No action extra and nothing remembered, so the header shows the login prompt instead of
		// a user name.
		MainMenu m = start(null);
		assertEquals(m.getString(R.string.menuscreen_login_please), text(m, R.id.menuscreen_id_user_name));
		m.findViewById(R.id.menuscreen_id_account_info).performClick();
		Dialog login = AppHarness.latestDialog();
		fill(login, R.id.loginscreen_id_account, "demo");
		fill(login, R.id.loginscreen_id_pwd, "wrong12");
		login.findViewById(R.id.loginscreen_id_login).performClick();
		// A wrong password shows the error dialog, and nothing is opened.
		waitDialog(m.getString(R.string.dlg_error_username_pwd));
		assertNull(shadowOf(AppHarness.app()).getNextStartedActivity());

		fill(login, R.id.loginscreen_id_pwd, "demo1234");
		// BUSY, shared with AccountsTest, makes userLogin report a busy server; the result is a
		// toast, not a dialog.
		server.answer("userLogin", AccountsTest.BUSY);
		login.findViewById(R.id.loginscreen_id_login).performClick();
		AppHarness.runUntil(() -> m.getString(R.string.dlg_error_server_busy).equals(ShadowToast.getTextOfLatestToast()), 8000);
		// The extra 300 ms lets any late handling finish before checking that nothing changed.
		AppHarness.run(300);
		assertFalse(Constants.bLogin);
		assertNull(shadowOf(AppHarness.app()).getNextStartedActivity());
		// With the override cleared by null, the next attempt gets the server's normal reply and
		// succeeds.
		server.answer("userLogin", null);
		login.findViewById(R.id.loginscreen_id_login).performClick();
		// Login was asked for from account info, so success goes on to InformationActivity, closes
		// the dialog and saves the password.
		Intent next = waitStarted();
		assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(login.isShowing());
		assertEquals("demo", text(m, R.id.menuscreen_id_user_name));
		assertEquals("demo1234", AppHarness.desks().getString("password", ""));
	}

	@Test
	public void rememberedPasswordThatIsRefusedLeavesTheScreenLoggedOut() {
		// A remembered but refused password makes the start's automatic login fail with the error
		// dialog.
		AppHarness.desks().edit().putString("rem_password", "1").putString("user_name", "demo")
				.putString("password", "old12345").commit();
		MainMenu m = start(null);
		waitDialog(m.getString(R.string.dlg_error_username_pwd));
		assertEquals(m.getString(R.string.menuscreen_login_please), text(m, R.id.menuscreen_id_user_name));
		// Connecting while logged out opens the login dialog again (its remember-password text)
		// and never asks the server for free capacity.
		m.findViewById(R.id.menuscreen_id_connect_yunpc).performClick();
		assertTrue(dialogTexts().contains(m.getString(R.string.login_screen_remember_password)));
		assertTrue(server.calls("getConcurrentNum").isEmpty());
	}

	@Test
	public void registerDialogSendsCodeAndRegisters() {
		MainMenu m = start(null);
		m.findViewById(R.id.menuscreen_id_user_name).performClick();
		AppHarness.latestDialog().findViewById(R.id.loginscreen_id_register).performClick();
		Dialog reg = AppHarness.latestDialog();
		fill(reg, R.id.registrscreen_id_phone_num, "13900139000");
		// The server keeps the last code it sent per phone number, so the test reads it back
		// instead of receiving an SMS.
		reg.findViewById(R.id.registerscreen_id_send_verify).performClick();
		AppHarness.runUntil(() -> server.lastSmsCode("13900139000") != null, 5000);
		// The verification request for registering is sent with a single argument, the phone
		// number.
		assertFalse(server.calls("getVerificationCode").get(0).containsKey("arg1"));
		fill(reg, R.id.registerscreen_input_verify_code, server.lastSmsCode("13900139000"));
		fill(reg, R.id.registerscreen_id_uname, "tvuser");
		fill(reg, R.id.registerscreen_id_upwd, "tvpass123");
		// Registering with the correct code shows the success dialog; closing it also closes the
		// register dialog and saves the new user name.
		reg.findViewById(R.id.registerscreen_id_register).performClick();
		waitDialog(m.getString(R.string.dlg_error_mob_register_ok));
		AppHarness.latestDialog().findViewById(R.id.loginscreen_id_close).performClick();
		assertFalse(reg.isShowing());
		assertEquals("tvuser", AppHarness.desks().getString("user_name", ""));
		// A direct login with the new credentials returns a reply without CO103.
		assertFalse(DLUtils.userLogin("tvuser", "tvpass123", "").contains("CO103"));
	}

	@Test
	public void resetPasswordDialogChecksCodeAndResets() {
		MainMenu m = start(null);
		m.findViewById(R.id.menuscreen_id_user_name).performClick();
		AppHarness.latestDialog().findViewById(R.id.loginscreen_id_forget_pwd).performClick();
		Dialog reset = AppHarness.latestDialog();
		fill(reset, R.id.forgetpwdscreen_id_input_phonenum, "13800138000");
		// The reset flow first requests a code for the phone of an existing account, again with a
		// single argument.
		reset.findViewById(R.id.forgetpwdscreen_id_send_verify).performClick();
		AppHarness.runUntil(() -> server.lastSmsCode("13800138000") != null, 5000);
		assertFalse(server.calls("getRetrievePwdVerifyCode").get(0).containsKey("arg1"));
		fill(reset, R.id.resetpwdscreen_id_new_password, "newpass12");
		fill(reset, R.id.resetpwdscreen_id_confirm_password, "newpass12");
		// A code unlike the one sent must be refused with the wrong-code dialog.
		fill(reset, R.id.forgetpwdscreen_input_verify_code, "000000x");
		reset.findViewById(R.id.reset_pwd_screen_confirm).performClick();
		waitDialog("The verification code is wrong.");

		// A second request gives a new code; entering that one lets the reset go through.
		reset.findViewById(R.id.forgetpwdscreen_id_send_verify).performClick();
		AppHarness.runUntil(() -> server.lastSmsCode("13800138000") != null, 5000);
		fill(reset, R.id.forgetpwdscreen_input_verify_code, server.lastSmsCode("13800138000"));
		reset.findViewById(R.id.reset_pwd_screen_confirm).performClick();
		waitDialog("尊敬的demo，恭喜你，修改密码成功!");
		// The changed password now works for a direct login.
		assertFalse(DLUtils.userLogin("demo", "newpass12", "").contains("CO103"));
	}

	// ------------------------------------------------------------ connect

	@Test
	public void connectHandsRdpFileToTheClient() throws Exception {
		// Registers an activity for file Uris of type application/dlrdp; without it the connect
		// click offers the apps panel instead.
		installRdpClient();
		MainMenu m = startLoggedIn();
		m.findViewById(R.id.menuscreen_id_connect_yunpc).performClick();
		// Connecting writes files/data.rdp and hands its file Uri to the client under the dlrdp
		// type.
		Intent rdp = waitStarted();
		assertEquals("application/dlrdp", rdp.getType());
		assertTrue(rdp.getData().getPath().endsWith("/files/data.rdp"));
		String file = new String(Files.readAllBytes(new File(m.getFilesDir(), "data.rdp").toPath()), "UTF-8");
		// The file holds the host with port 3389 and the saved password.
		assertTrue(file, file.contains("pc1.cloudvendor.example:3389") && file.contains("demo1234"));
		// Capacity is checked once with getConcurrentNum before the file is handed over.
		assertEquals(1, server.calls("getConcurrentNum").size());
	}

	@Test
	public void connectWhileServersAreBusyShowsTheBusyDialog() {
		installRdpClient();
		// The server reports status 103 with the text "full", which MainMenu shows as the busy
		// dialog.
		server.setConcurrentStatus("103", "full");
		MainMenu m = startLoggedIn();
		m.findViewById(R.id.menuscreen_id_connect_yunpc).performClick();
		waitDialog(m.getString(R.string.dlg_server_busy_title));
		// The refused attempt is recorded; its arg2 carries the server's status text.
		AppHarness.runUntil(() -> server.calls("RecordLoginStatus").size() == 1, 5000);
		assertEquals("full", server.calls("RecordLoginStatus").get(0).get("arg2"));
		assertNull(shadowOf(AppHarness.app()).getNextStartedActivity());
	}

	@Test
	public void connectWithoutRdpClientOffersTheAppsPanel() {
		// No app handles dlrdp files, so the connect click can only show the install hint.
		MainMenu m = startLoggedIn();
		m.findViewById(R.id.menuscreen_id_connect_yunpc).performClick();
		waitDialog(m.getString(R.string.cloud_computer_screen_install_hint));
		// Confirming the hint switches the screen to the apps panel and hides the main menu.
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		assertTrue(visible(m, R.id.menuscreen_id_app));
		assertFalse(visible(m, R.id.menuscreen_id_mainmenu));
	}

	@Test
	public void connectOnMobileDataAsksOnceThenConnects() {
		installRdpClient();
		ConnectivityManager cm = (ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		MainMenu m = startLoggedIn();
		// The network becomes mobile only after startLoggedIn, so the login itself ran on the
		// wired network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		m.findViewById(R.id.menuscreen_id_connect_yunpc).performClick();
		// On mobile data the user is asked first, and no capacity check runs until they agree.
		waitDialog(m.getString(R.string.login_screen_mobile_login));
		assertTrue(server.calls("getConcurrentNum").isEmpty());
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		assertEquals("application/dlrdp", waitStarted().getType());
	}

	@Test
	public void inactiveAccountIsActivatedOnceThenConnects() {
		installRdpClient();
		// The account is not remembered, so the connect click opens the login dialog first.
		MainMenu m = start(null);
		m.findViewById(R.id.menuscreen_id_connect_yunpc).performClick();
		Dialog login = AppHarness.latestDialog();
		// The server treats this account as not yet activated.
		fill(login, R.id.loginscreen_id_account, "newbie");
		fill(login, R.id.loginscreen_id_pwd, "newbie123");
		login.findViewById(R.id.loginscreen_id_login).performClick();
		assertEquals("application/dlrdp", waitStarted().getType());
		// Waits after the client starts so the activation call and the saved state can be checked.
		AppHarness.run(1000);
		assertEquals(1, server.calls("ActivatYunPC").size());
		// intivating_state "1" records the activation, so it happens once.
		assertEquals("1", AppHarness.desks().getString("intivating_state", ""));
	}

	// ------------------------------------------------------------ other screens

	@Test
	public void cloudTrayAndAccountInfoAndMessagesOpenTheirScreens() {
		MainMenu m = startLoggedIn();
		m.findViewById(R.id.menuscreen_id_cloudtray).performClick();
		// Each entry opens its own screen; account info and system messages both open
		// InformationActivity, told apart by the action extra "0" or "1".
		assertEquals(CloudFileActivity.class.getName(), waitStarted().getComponent().getClassName());
		m.findViewById(R.id.menuscreen_id_account_info).performClick();
		Intent info = waitStarted();
		assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("0", info.getStringExtra("action"));
		m.findViewById(R.id.menuscreen_id_system_msg).performClick();
		assertEquals("1", waitStarted().getStringExtra("action"));
	}

	// ------------------------------------------------------------ apps panel

	@Test
	public void appsPanelDownloadsAndInstallsAnApp() throws Exception {
		// An installer activity for package files must exist, or starting the install intent would
		// throw under checkActivities(true).
		installApp("com.android.packageinstaller", APK);
		MainMenu m = start(null);
		ViewGroup apps = (ViewGroup) m.findViewById(R.id.menuscreen_id_gallery_apps);
		// The apps panel is filled from the server's app list, here two entries, even before it is
		// shown.
		AppHarness.runUntil(() -> apps.getChildCount() == 2, 5000);
		m.findViewById(R.id.menuscreen_id_plugin).performClick();
		assertTrue(visible(m, R.id.menuscreen_id_app));
		View first = apps.getChildAt(0);
		assertTrue(AppHarness.texts(first).contains("Remote Desktop"));
		first.findViewById(R.id.btn_app_install).performClick();
		Intent install = waitStarted();
		assertEquals(APK, install.getType());
		// The apk is saved in the app's files folder under the package name, and its path goes
		// into the install intent.
		File apk = new File(install.getData().getPath());
		assertEquals(new File(m.getFilesDir(), "com.cloudvendor.rdpclient.apk"), apk);
		assertTrue(apk.length() > 0);
		// the list is kept for the next start
		assertEquals(2, AppHarness.app().getSharedPreferences("app_list", 0).getInt("appcount", 0));
	}

	@Test
	public void appsPanelOpensAnInstalledApp() {
		String pkg = "com.mxtech.videoplayer.pro";
		// A fake installed package with a launcher activity, enough for the package manager to
		// find how to launch it.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = 10;
		ShadowPackageManager pm = shadowOf(AppHarness.app().getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);

		MainMenu m = start(null);
		ViewGroup apps = (ViewGroup) m.findViewById(R.id.menuscreen_id_gallery_apps);
		AppHarness.runUntil(() -> apps.getChildCount() == 2, 5000);
		// The second entry is this installed package, so its button reads "open" instead of
		// install, and a click starts its launcher activity.
		TextView button = (TextView) apps.getChildAt(1).findViewById(R.id.btn_app_install);
		assertEquals(m.getString(R.string.plug_ins_open), button.getText().toString());
		button.performClick();
		assertEquals(main, waitStarted().getComponent());
	}

	@Test
	public void startedToInstallAppsShowsThePanelAndBackLeaves() {
		// The "installapp" action opens straight onto the apps panel; back from there finishes the
		// activity instead of returning to the menu.
		MainMenu m = start("installapp");
		assertTrue(visible(m, R.id.menuscreen_id_app));
		assertFalse(visible(m, R.id.menuscreen_id_mainmenu));
		back(m);
		assertTrue(m.isFinishing());
	}

	// ------------------------------------------------------------ system panel

	@Test
	public void systemPanelOptimizesAndResetsThenBackReturns() {
		MainMenu m = startLoggedIn();
		m.findViewById(R.id.menuscreen_id_system_manager).performClick();
		assertTrue(visible(m, R.id.menuscreen_id_menu_system));
		// Opening the system panel asks for the remaining reset count once; the extra 200 ms lets
		// the reply be shown.
		AppHarness.runUntil(() -> server.calls("getRestoreNum").size() == 1, 5000);
		AppHarness.run(200);

		m.findViewById(R.id.menuscreen_id_system_optimization).performClick();
		// Both optimization and reset ask for confirmation in a dialog whose dlg_btn_update button
		// goes ahead.
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		waitDialog(m.getString(R.string.menuscreen_system_optimization_success));

		m.findViewById(R.id.menuscreen_id_system_reset).performClick();
		assertTrue(dialogTexts().contains(m.getString(R.string.menuscreen_system_reset)));
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		waitDialog(m.getString(R.string.menuscreen_system_reset_success));
		// After the reset the server reports 2 resets remaining for this user and host.
		assertEquals("2", DLUtils.getRestoreNum("demo", "pc1.cloudvendor.example", "8081"));

		// Back inside the system panel returns to the main menu and keeps the activity open.
		back(m);
		assertTrue(visible(m, R.id.menuscreen_id_mainmenu));
		assertFalse(visible(m, R.id.menuscreen_id_menu_system));
		assertFalse(m.isFinishing());
	}

	@Test
	public void resetWithNoneLeftIsRefused() {
		// Three resets beforehand leave none, so the panel must refuse.
		for (int i = 0; i < 3; i++) {
			DLUtils.systemReset("demo", "pc1.cloudvendor.example", "8081");
		}
		MainMenu m = startLoggedIn();
		m.findViewById(R.id.menuscreen_id_system_manager).performClick();
		AppHarness.runUntil(() -> server.calls("getRestoreNum").size() == 1, 5000);
		AppHarness.run(200);
		m.findViewById(R.id.menuscreen_id_system_reset).performClick();
		assertTrue(dialogTexts().contains(m.getString(R.string.menuscreen_system_cannot_reset)));
		// The count stays at the three calls made above, so the screen made no reset request of
		// its own.
		assertEquals(3, server.calls("systemReset").size());
	}

	@Test
	public void logoutTurnsTheRemotePcOffOnlyWhenItIsOn() {
		MainMenu out = start(null);
		out.findViewById(R.id.menuscreen_id_logout).performClick();
		// Logged out, logout only shows a toast.
		assertEquals(out.getString(R.string.menuscreen_hasnot_login_yet), ShadowToast.getTextOfLatestToast());

		MainMenu m = startLoggedIn();
		m.findViewById(R.id.menuscreen_id_logout).performClick();
		// Logged in with the PC on, logout turns it off and the header switches to the off state.
		waitDialog(m.getString(R.string.menuscreen_loginout_success));
		assertEquals(m.getString(R.string.menuscreen_off_state), text(m, R.id.menuscreen_id_login_state));
		// A second logout finds the PC already off, shows a toast and makes no second
		// logoutRemotePC call.
		m.findViewById(R.id.menuscreen_id_logout).performClick();
		assertEquals(m.getString(R.string.menuscreen_hasnot_pc_open_yet), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.calls("logoutRemotePC").size());
		MainMenu again = start(null);
		String off = m.getString(R.string.menuscreen_off_state);
		// A fresh start reads the off state back from the server.
		AppHarness.runUntil(() -> text(again, R.id.menuscreen_id_login_state).equals(off), 5000);
	}

	// ------------------------------------------------------------ QR codes, avatar, update, welcome

	@Test
	public void mallHelpAndCommunityShowTheirQrCodes() {
		MainMenu m = start(null);
		// Each row pairs a menu view id with the QR drawable its dialog must show; the shadow
		// records the resource a drawable was made from.
		int[][] cases = {{R.id.menuscreen_id_mall, R.drawable.qr_code_buy},
				{R.id.menuscreen_id_help, R.drawable.qr_code_help},
				{R.id.menuscreen_id_community_hotspot, R.drawable.qr_code_community}};
		for (int[] c : cases) {
			m.findViewById(c[0]).performClick();
			Dialog d = AppHarness.latestDialog();
			ImageView img = (ImageView) d.findViewById(R.id.dlg_img);
			assertEquals(c[1], shadowOf(img.getDrawable()).getCreatedFromResId());
			d.findViewById(R.id.loginscreen_id_close).performClick();
			assertFalse(d.isShowing());
		}
	}

	@Test
	public void headPortraitIsDownloadedAfterLogin() {
		MainMenu m = start(null);
		ImageView head = (ImageView) m.findViewById(R.id.menuscreen_id_head_portrait);
		// The layout's drawable, kept so the test can see it being replaced.
		Object before = head.getDrawable();
		m.findViewById(R.id.menuscreen_id_user_name).performClick();
		Dialog login = AppHarness.latestDialog();
		fill(login, R.id.loginscreen_id_account, "demo");
		fill(login, R.id.loginscreen_id_pwd, "demo1234");
		login.findViewById(R.id.loginscreen_id_login).performClick();
		File avatar = new File(m.getFilesDir(), "headportrait.jpg");
		// After login the avatar is saved as headportrait.jpg and the image view gets a new
		// drawable.
		AppHarness.runUntil(() -> avatar.exists() && head.getDrawable() != before, 5000);
		assertTrue(avatar.length() > 0);
	}

	@Test
	public void weeklyUpdateCheckDownloadsAndInstalls() {
		installApp("com.android.packageinstaller", APK);
		// The server offers version 99, so the start's update check finds something newer.
		server.setNewerVersion(99, false, null);
		MainMenu m = start(null);
		waitDialog("Version 99 is available.");
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		Intent install = waitStarted();
		// The new version is downloaded as DL_CLOUD_COMPUTER.apk into the files folder and passed
		// to the installer.
		assertEquals(new File(m.getFilesDir(), "DL_CLOUD_COMPUTER.apk").getPath(), install.getData().getPath());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void cancelledUpdateIsNotOfferedAgainWithinAWeek() {
		server.setNewerVersion(99, false, null);
		start(null);
		waitDialog("Version 99 is available.");
		// Cancelling the offer must hold off the next check.
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_cancel).performClick();
		start(null);
		AppHarness.run(1000);
		// The second start within the week makes no second isUpdateAPK call.
		assertEquals(1, server.calls("isUpdateAPK").size());
	}

	@Test
	public void welcomeMessageIsAddedOnce() {
		MainMenu m = start(null);
		start(null);
		// Two starts leave a single welcome message, with the activation text as its content.
		assertEquals(1, SaveMsg.getMsgCount(m));
		assertEquals(m.getString(R.string.activate_success_msg_prompt),
				SaveMsg.getPushMessage("", m).get(0).getStrContent());
	}

	// ------------------------------------------------------------ helpers

	private static MainMenu start(String action) {
		// The optional action extra chooses the opening panel, such as "installapp".
		Intent intent = new Intent(AppHarness.app(), MainMenu.class);
		if (action != null) {
			intent.putExtra("action", action);
		}
		MainMenu m = AppHarness.launch(MainMenu.class, intent);
		// 500 ms lets the start's server requests and first layout finish before a test acts.
		AppHarness.run(500);
		return m;
	}

	/** Starts with the password remembered, as after an earlier login, until the header shows the PC on. */
	private static MainMenu startLoggedIn() {
		// Same keys a remembered login writes: rem_password "1" plus user name and password.
		AppHarness.desks().edit().putString("rem_password", "1").putString("user_name", "demo")
				.putString("password", "demo1234").commit();
		MainMenu m = start(null);
		String on = m.getString(R.string.menuscreen_power_state);
		// The power-state text shows only after the automatic login and the user-state reply, so
		// this wait makes later steps run logged in.
		AppHarness.runUntil(() -> text(m, R.id.menuscreen_id_login_state).equals(on), 5000);
		return m;
	}

	/**
	 * A dlrdp handler is what the connect flow looks for.
	 */
	private static void installRdpClient() {
		installApp("com.cloudvendor.rdpclient", "application/dlrdp");
	}

	/** Another app whose activity views file: data of this type, as if installed. */
	private static void installApp(String pkg, String type) {
		// Registers an ACTION_VIEW, DEFAULT-category filter for file: data of the given type. That
		// is enough for an intent with a file Uri and that type to resolve under
		// checkActivities(true).
		ComponentName cn = new ComponentName(pkg, pkg + ".View");
		ShadowPackageManager pm = shadowOf(AppHarness.app().getPackageManager());
		pm.addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		try {
			filter.addDataType(type);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// addDataType throws a checked exception for a malformed type; it is rethrown
			// unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
		pm.addIntentFilterForActivity(cn, filter);
	}

	private static Intent waitStarted() {
		// A one-slot array lets the polling lambda store the intent it removed.
		Intent[] next = new Intent[1];
		AppHarness.runUntil(() -> (next[0] = shadowOf(AppHarness.app()).getNextStartedActivity()) != null, 8000);
		return next[0];
	}

	private static List<String> dialogTexts() {
		Dialog d = AppHarness.latestDialog();
		// Returns an empty list while no dialog has been shown, so waitDialog can poll before any
		// dialog exists.
		return d == null ? Collections.emptyList() : AppHarness.texts(d.getWindow().getDecorView());
	}

	private static void waitDialog(String text) {
		// Polls up to 8 s because most dialogs follow a server reply.
		AppHarness.runUntil(() -> dialogTexts().contains(text), 8000);
	}

	private static String clock() {
		// HH:mm in the default time zone, the format the header clock is compared with.
		return new SimpleDateFormat("HH:mm").format(new Date());
	}

	private static void fill(Dialog d, int id, String value) {
		((EditText) d.findViewById(id)).setText(value);
	}

	private static String text(MainMenu m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	private static boolean visible(MainMenu m, int id) {
		return m.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void back(MainMenu m) {
		// A key down followed by a key up, as a remote sends it.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
