/*
 * Tests the login dialog and the account flows reachable from MainActivity: login,
 * remembered-password auto-login, continuing to a gated screen after login, registration and
 * password reset by SMS code, activation of new accounts, phone binding and WeChat QR login. Each
 * test works through AppHarness.latestDialog and checks view texts, toasts, SaveInfo preferences
 * and static Constants fields. Server replies can be replaced per method with answer(name, reply),
 * as BUSY does for userLogin, to reach failure paths. The static helpers at the end are also
 * imported by AccountScreensTest, so changing them affects both classes.
 */
package com.lornelia.cloudtv;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelia.utils.Constants;
import com.lornelia.utils.SaveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login dialog, auto-login, continue after login, register, forgotten password, activation, WeChat QR login. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	@Before
	public void setUp() {
		AppHarness.server().reset();
		AppHarness.wiredNetwork();
		Constants.bLogin = false;
		Constants.strLoginFrom = "";
		// userName and userPwd are cleared too because rememberedPasswordLogsInAtStart asserts
		// that auto-login filled them.
		Constants.userName = "";
		Constants.userPwd = "";
	}

	@Test
	public void loginShowsAccountInHeader() {
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent());
		Dialog login = AppHarness.latestDialog();
		((android.widget.CheckBox) login.findViewById(R.id.loginscreen_id_checkbox)).setChecked(true);
		// The remember box was checked above, so a successful login must store rem_password and
		// password, as asserted below.
		logIn(login, "demo", "demo1234");

		assertFalse(login.isShowing());
		assertEquals("demo", text(home, R.id.menuscreen_id_user_name));
		// Besides the name, the header shows the server address returned for the account, and only
		// once logged in.
		assertEquals("pc1.cloudvendor.example", text(home, R.id.menuscreen_id_server_addr));
		assertTrue(home.findViewById(R.id.menuscreen_id_server_addr).isShown());
		assertEquals("1", pref("rem_password"));
		assertEquals("demo1234", pref("password"));
		// The bound phone number is taken from the login reply and saved under reg_phone.
		assertEquals("13800138000", pref("reg_phone"));
		assertEquals("demo", Constants.userName);
		// The portrait downloads after login, so this waits for both the file and the non-default
		// bitmap in the header.
		AppHarness.runUntil(() -> new File(home.getFilesDir(), "demo.jpg").exists()
				&& portraitShown(home.findViewById(R.id.menuscreen_id_head_portrait)), 10000);
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() {
		AppHarness.launch(MainActivity.class, new Intent());
		Dialog login = AppHarness.latestDialog();
		// An empty account or password is refused with a toast before the dialog goes any further.
		type(login, R.id.loginscreen_id_account, "");
		login.findViewById(R.id.loginscreen_id_login).performClick();
		assertEquals(str(R.string.login_screen_input_username), ShadowToast.getTextOfLatestToast());
		type(login, R.id.loginscreen_id_account, "demo");
		type(login, R.id.loginscreen_id_pwd, "");
		login.findViewById(R.id.loginscreen_id_login).performClick();
		assertEquals(str(R.string.login_screen_input_password), ShadowToast.getTextOfLatestToast());

		// A wrong password shows the error dialog, leaves the login dialog open and saves no
		// user_name, which reads back as "".
		type(login, R.id.loginscreen_id_pwd, "wrong99");
		login.findViewById(R.id.loginscreen_id_login).performClick();
		AppHarness.runUntil(() -> dialogShows(str(R.string.dlg_error_username_pwd)), 10000);
		assertFalse(Constants.bLogin);
		assertTrue(login.isShowing());
		assertEquals("", pref("user_name"));

		// BUSY makes the next userLogin reply a failure with no account; the app shows the busy
		// toast and stays logged out.
		AppHarness.server().answer("userLogin", BUSY);
		type(login, R.id.loginscreen_id_pwd, "demo1234");
		login.findViewById(R.id.loginscreen_id_login).performClick();
		AppHarness.runUntil(() -> str(R.string.dlg_error_server_busy).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The extra run makes sure no late reply flips bLogin after the toast.
		AppHarness.run(300);
		assertFalse(Constants.bLogin);
		assertTrue(login.isShowing());
	}

	@Test
	public void rememberedPasswordLogsInAtStart() {
		// rem_password "1" with a saved name and password makes MainActivity log in by itself at
		// launch.
		SaveInfo.saveStringInfo("rem_password", "1", AppHarness.app());
		SaveInfo.saveStringInfo("user_name", "demo", AppHarness.app());
		SaveInfo.saveStringInfo("password", "demo1234", AppHarness.app());
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent());
		AppHarness.runUntil(() -> Constants.bLogin, 10000);
		// No login dialog is left showing when the auto-login succeeds.
		assertNull(AppHarness.latestDialog());
		assertEquals("demo", text(home, R.id.menuscreen_id_user_name));
		assertEquals("demo", Constants.userName);
		assertEquals("demo1234", Constants.userPwd);
	}

	@Test
	public void gatedButtonGoesOnAfterLogin() {
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent());
		// Dismissing the first login dialog leaves the app as a guest so the gated entry can be
		// tried.
		AppHarness.latestDialog().dismiss();
		home.tth_container.getChildAt(1).performClick();
		AppHarness.run(200);
		// While logged out, the my-information entry opens the login dialog; after login the app
		// goes on to InformationActivity by itself.
		home.findViewById(R.id.center_screen_my_information).performClick();
		logIn(AppHarness.latestDialog(), "demo", "demo1234");
		Intent next = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void registerWithSmsCodeThenLogIn() {
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent());
		Dialog login = AppHarness.latestDialog();
		login.findViewById(R.id.loginscreen_id_register).performClick();
		Dialog reg = AppHarness.latestDialog();
		String phone = "13900000001";
		type(reg, R.id.registrscreen_id_phone_num, phone);
		reg.findViewById(R.id.registerscreen_id_send_verify).performClick();
		// The toast is the sign that the code request was accepted; the code is read from the
		// server later.
		AppHarness.runUntil(() -> str(R.string.register_screen_send_verifyconde_to_phone).equals(ShadowToast.getTextOfLatestToast()), 10000);
		type(reg, R.id.registerscreen_id_uname, "tvfan");
		type(reg, R.id.registerscreen_id_upwd, "tvfan123");
		// A wrong code first: the error dialog must show and the register dialog must stay open.
		type(reg, R.id.registerscreen_input_verify_code, "x1");
		reg.findViewById(R.id.registerscreen_id_register).performClick();
		AppHarness.runUntil(() -> dialogShows("The verification code is wrong."), 10000);

		type(reg, R.id.registerscreen_input_verify_code, AppHarness.server().lastSmsCode(phone));
		reg.findViewById(R.id.registerscreen_id_register).performClick();
		// Closing the success dialog also closes the register dialog, and the new account's name
		// and password are stored.
		AppHarness.runUntil(() -> dialogShows(str(R.string.dlg_error_mob_register_ok)), 10000);
		AppHarness.latestDialog().findViewById(R.id.loginscreen_id_close).performClick();
		assertFalse(reg.isShowing());
		assertEquals("tvfan", pref("user_name"));
		assertEquals("tvfan123", pref("password"));

		// The login dialog from the start is still open beneath and is reused for the new account.
		logIn(login, "tvfan", "tvfan123");
		assertEquals("tvfan", text(home, R.id.menuscreen_id_user_name));
	}

	@Test
	public void forgottenPasswordIsResetBySms() {
		AppHarness.launch(MainActivity.class, new Intent());
		Dialog login = AppHarness.latestDialog();
		login.findViewById(R.id.loginscreen_id_forget_pwd).performClick();
		Dialog reset = AppHarness.latestDialog();
		String phone = "13800138000";
		type(reset, R.id.forgetpwdscreen_id_input_phonenum, phone);
		reset.findViewById(R.id.forgetpwdscreen_id_send_verify).performClick();
		AppHarness.runUntil(() -> AppHarness.server().lastSmsCode(phone) != null, 10000);
		type(reset, R.id.forgetpwdscreen_input_verify_code, AppHarness.server().lastSmsCode(phone));
		// "short" is 5 characters and fails the length and format check, so the message dialog
		// shows without a server call being awaited.
		type(reset, R.id.resetpwdscreen_id_new_password, "short");
		type(reset, R.id.resetpwdscreen_id_confirm_password, "short");
		reset.findViewById(R.id.reset_pwd_screen_confirm).performClick();
		assertTrue(dialogShows("请输入7到11位，由字母和数字组成的新密码！"));
		type(reset, R.id.resetpwdscreen_id_new_password, "newpass99");
		// Passwords that differ by their last character must be refused before anything is sent.
		type(reset, R.id.resetpwdscreen_id_confirm_password, "newpass98");
		reset.findViewById(R.id.reset_pwd_screen_confirm).performClick();
		assertTrue(dialogShows("两次密码输入不一致！"));
		type(reset, R.id.resetpwdscreen_id_confirm_password, "newpass99");
		reset.findViewById(R.id.reset_pwd_screen_confirm).performClick();
		// The success message names demo, the account the phone 13800138000 belongs to.
		AppHarness.runUntil(() -> dialogShows("尊敬的demo，恭喜你，修改密码成功!"), 10000);
		AppHarness.latestDialog().findViewById(R.id.loginscreen_id_close).performClick();
		assertFalse(reset.isShowing());

		// The old password must now fail and the new one succeed.
		type(login, R.id.loginscreen_id_account, "demo");
		type(login, R.id.loginscreen_id_pwd, "demo1234");
		login.findViewById(R.id.loginscreen_id_login).performClick();
		AppHarness.runUntil(() -> dialogShows(str(R.string.dlg_error_username_pwd)), 10000);
		logIn(login, "demo", "newpass99");
	}

	@Test
	public void resetPasswordFromSettingNeedsBoundPhone() {
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent());
		AppHarness.latestDialog().dismiss();
		// The reset-password entry sits on the settings page and needs a login, which then leads
		// to ResetPwdVerifyActivity.
		home.tth_container.getChildAt(2).performClick();
		AppHarness.run(200);
		home.findViewById(R.id.settingscreen_id_reset_pwd).performClick();
		logIn(AppHarness.latestDialog(), "demo", "demo1234");
		ResetPwdVerifyActivity rpv = (ResetPwdVerifyActivity) AppHarness.startNext();
		String phone = "13800138000";
		((EditText) rpv.findViewById(R.id.resetpwd_verify_screen_id_phone_num)).setText(phone);
		rpv.findViewById(R.id.resetpwd_verify_screen_id_send_verify).performClick();
		AppHarness.runUntil(() -> AppHarness.server().lastSmsCode(phone) != null, 10000);
		((EditText) rpv.findViewById(R.id.resetpwd_verify_screen_id_verify_code)).setText(AppHarness.server().lastSmsCode(phone));
		((EditText) rpv.findViewById(R.id.resetpwd_verify_screen_id_pwd)).setText("newpass99");
		((EditText) rpv.findViewById(R.id.resetpwd_verify_screen_id_confirm_pwd)).setText("newpass99");
		rpv.findViewById(R.id.resetpwd_verify_screen_id_confirm).performClick();
		AppHarness.runUntil(() -> dialogShows("尊敬的demo，恭喜你，密码修改成功!"), 10000);
		// A successful reset also replaces the saved password.
		assertEquals("newpass99", pref("password"));

		// With reg_phone cleared, the entry must refuse with a toast and start nothing; the
		// earlier intent was already taken by startNext, so null means no new start.
		SaveInfo.saveStringInfo("reg_phone", "", AppHarness.app());
		home.findViewById(R.id.settingscreen_id_reset_pwd).performClick();
		assertEquals(str(R.string.resetpwd_screen_bind_phone_first), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(AppHarness.app()).getNextStartedActivity());
	}

	@Test
	public void newAccountIsActivatedAfterLogin() {
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent());
		// newbie is not yet activated: the header shows the inactive state and the activation tips
		// dialog comes up.
		logIn(AppHarness.latestDialog(), "newbie", "newbie123");
		assertEquals(str(R.string.account_info_screen_inactive), text(home, R.id.menuscreen_id_login_state));
		assertTrue(home.findViewById(R.id.menuscreen_id_login_state).isShown());
		assertTrue(dialogShows(str(R.string.dlg_tips_activation)));
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		AppHarness.runUntil(() -> dialogShows(str(R.string.login_screen_activate_finish)), 10000);
		// Confirming the finished-activation dialog logs in again and then offers phone binding.
		AppHarness.latestDialog().findViewById(R.id.dlg_button).performClick();
		AppHarness.runUntil(() -> dialogShows(str(R.string.dlg_tips_binding_phone)), 10000);
		// The preference named intivating_state reads "1" afterwards, and the inactive label is
		// cleared.
		assertEquals("1", pref("intivating_state"));
		assertEquals("", text(home, R.id.menuscreen_id_login_state));
	}

	@Test
	public void failedReloginAfterActivationIsNoLogin() {
		AppHarness.launch(MainActivity.class, new Intent());
		logIn(AppHarness.latestDialog(), "newbie", "newbie123");
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		AppHarness.runUntil(() -> dialogShows(str(R.string.login_screen_activate_finish)), 10000);
		// BUSY is set before the click that logs in again, so that login fails and the binding
		// offer must not appear.
		AppHarness.server().answer("userLogin", BUSY);
		AppHarness.latestDialog().findViewById(R.id.dlg_button).performClick();
		AppHarness.runUntil(() -> str(R.string.dlg_error_server_busy).equals(ShadowToast.getTextOfLatestToast()), 10000);
		AppHarness.run(300);
		assertFalse(Constants.bLogin);
		assertFalse(dialogShows(str(R.string.dlg_tips_binding_phone)));
	}

	@Test
	public void loginWithoutPhoneOffersBinding() {
		// ActivatYunPC is called directly with these arguments before launch, so that the dialog
		// after login is one whose confirm button opens the phone-binding dialog.
		com.lornelia.utils.DLUtils.ActivatYunPC("newbie", "newbie123", "2");
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent());
		logIn(AppHarness.latestDialog(), "newbie", "newbie123");
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		Dialog bind = AppHarness.latestDialog();
		String phone = "13900000002";
		type(bind, R.id.dlg_id_phone_num, phone);
		bind.findViewById(R.id.dlg_id_send_verify).performClick();
		AppHarness.runUntil(() -> AppHarness.server().lastSmsCode(phone) != null, 10000);
		type(bind, R.id.dlg_id_verify_code, AppHarness.server().lastSmsCode(phone));
		bind.findViewById(R.id.dlg_id_binding_phone).performClick();
		AppHarness.runUntil(() -> !bind.isShowing(), 10000);
		assertEquals(str(R.string.dlg_binding_phone_success), ShadowToast.getTextOfLatestToast());
		assertEquals(phone, pref("reg_phone"));

		home.findViewById(R.id.menuscreen_id_user_name).performClick();
		InformationActivity info = (InformationActivity) AppHarness.startNext();
		// The newly bound number is shown masked: 13900000002 becomes 139*****002.
		assertEquals("139*****002", text(info, R.id.account_info_screen_phone));
	}

	@Test
	public void weixinQrLoginWhenScanConfirmed() {
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent());
		Dialog login = AppHarness.latestDialog();
		// The QR dialog appears only after the QR request is answered, so this waits until a
		// showing dialog holds the QR image view.
		login.findViewById(R.id.loginscreen_id_login_weixin).performClick();
		AppHarness.runUntil(() -> AppHarness.latestDialog() != null
				&& AppHarness.latestDialog().findViewById(R.id.login_byweixin_screen_id_weixin_img) != null, 10000);
		Dialog qr = AppHarness.latestDialog();
		ImageView img = (ImageView) qr.findViewById(R.id.login_byweixin_screen_id_weixin_img);
		// The image becomes a BitmapDrawable once the QR picture has loaded; the login dialog is
		// closed by then.
		AppHarness.runUntil(() -> img.getDrawable() instanceof BitmapDrawable, 10000);
		assertFalse(login.isShowing());
		// The QR dialog is widened to the full display width.
		assertEquals(home.getWindowManager().getDefaultDisplay().getWidth(), qr.getWindow().getAttributes().width);
		// 2500 ms of polling without a confirmed scan must leave the user logged out.
		AppHarness.run(2500);
		assertFalse(Constants.bLogin);

		// After confirmWeixinLogin, the next poll reports demo, so the app logs in and closes the
		// QR dialog.
		AppHarness.server().confirmWeixinLogin("demo");
		AppHarness.runUntil(() -> Constants.bLogin, 10000);
		AppHarness.run(300);
		assertFalse(qr.isShowing());
		assertEquals("demo", text(home, R.id.menuscreen_id_user_name));
	}

	@Test
	public void backOrFailedQrStopsWeixinPolling() {
		AppHarness.launch(MainActivity.class, new Intent());
		Dialog login = AppHarness.latestDialog();
		// An empty QR answer makes the app show the QR error, and pollsStopped confirms no login
		// polls keep running.
		AppHarness.server().answer("getWeixinLoginQR", "");
		login.findViewById(R.id.loginscreen_id_login_weixin).performClick();
		AppHarness.runUntil(() -> dialogShows(str(R.string.loginbyweixin_screen_get_qr_error)), 10000);
		int polls = pollsStopped();
		// Setting the answer to null lets the QR load again, as the wait below requires.
		AppHarness.server().answer("getWeixinLoginQR", null);
		login.findViewById(R.id.loginscreen_id_login_weixin).performClick();
		AppHarness.runUntil(() -> AppHarness.latestDialog() != null
				&& AppHarness.latestDialog().findViewById(R.id.login_byweixin_screen_id_weixin_img) != null, 10000);
		// At least one new getWeixinLoginInfo call past the earlier count shows polling is running
		// before back is pressed.
		AppHarness.runUntil(() -> AppHarness.server().calls("getWeixinLoginInfo").size() > polls, 5000);
		Dialog qr = AppHarness.latestDialog();
		// Down and up are both sent, as a real key press would.
		qr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		qr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pollsStopped();
		assertFalse(qr.isShowing());
	}

	// ---------------------------------------------------------------- helpers

	/** A reply that is no account, as a busy server may give. */
	static final String BUSY = "{\"success\":\"false\",\"msg\":\"Server busy\"}";

	/** The WeChat login polls have stopped: none comes for longer than their period. */
	static int pollsStopped() {
		// The first 2500 ms lets any poll already under way finish, and the second must add none:
		// a count of 4 must still be 4.
		AppHarness.run(2500);
		int polls = AppHarness.server().calls("getWeixinLoginInfo").size();
		AppHarness.run(2500);
		assertEquals(polls, AppHarness.server().calls("getWeixinLoginInfo").size());
		return polls;
	}

	static void logIn(Dialog login, String user, String pwd) {
		// If bLogin is already true this returns after only the 300 ms, which callers logging in a
		// second account must allow for.
		type(login, R.id.loginscreen_id_account, user);
		type(login, R.id.loginscreen_id_pwd, pwd);
		login.findViewById(R.id.loginscreen_id_login).performClick();
		AppHarness.runUntil(() -> Constants.bLogin, 10000);
		// The extra 300 ms lets the header and dialog updates posted after login run.
		AppHarness.run(300);
	}

	static void type(Dialog d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
	}

	static String text(android.app.Activity a, int id) {
		// Throws ClassCastException if the id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String str(int id) {
		// Resolved from the app's resources, so comparisons match the text the app displays.
		return AppHarness.app().getString(id);
	}

	static String pref(String key) {
		// Read through SaveInfo, as the app stores it; tests expect "" for a key never set.
		return SaveInfo.getStringValue(key, AppHarness.app());
	}

	/** A downloaded portrait, not the default one. */
	static boolean portraitShown(android.view.View v) {
		// True only for a bitmap that was not built from the default not-logged-in resource;
		// getCreatedFromResId tells the two apart.
		android.graphics.drawable.Drawable d = ((ImageView) v).getDrawable();
		return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() != R.drawable.menu_head_portrait_not_login;
	}

	static boolean dialogShows(String s) {
		// Only the newest showing dialog is searched, and List.contains needs a whole TextView
		// text to be equal to s, not merely contain it.
		Dialog d = AppHarness.latestDialog();
		return d != null && AppHarness.texts(d.getWindow().getDecorView()).contains(s);
	}
}
