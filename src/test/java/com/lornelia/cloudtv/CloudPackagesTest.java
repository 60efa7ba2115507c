/*
 * Robolectric tests drive the package screen that the home screen's connect button opens. Each
 * test logs in as demo and then clicks, long-clicks or menu-keys the rows of the package grid. The
 * results are checked through dialogs, toasts, started intents, the written data.rdp file and the
 * argument maps that the VendorServer stub records for each call. Static login flags,
 * CloudPackageActivity statics and the stub are reset before every test. Tests that expect a
 * session install a fake RDP client first, because without one a connect ends in the install
 * prompt.
 */
package com.lornelia.cloudtv;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;
import com.lornelia.widget.CommonDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubserver.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main > connect PC opens the package list; connecting to a VOI, VDI or trial package,
 * the package menu and the points exchange, against the stand-in (demo owns a VOI package that
 * connects, one to renew, one expired, and a VDI package).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPackagesTest {
	/**
	 * These are grid child positions, in the order the first test asserts: 0 is the trial row, 1
	 * to 4 are demo's packages in the order the server returns them, and 5 is the add row. They
	 * only match rows once packages() has waited for every child to be laid out.
	 */
	private static final int TRIAL = 0, VOI = 1, VOI_RENEW = 2, VOI_EXPIRED = 3, VDI = 4, ADD = 5;
	/**
	 * calls(name) returns one map per recorded request, keyed arg0, arg1 and so on, so a test can
	 * check exactly what the app sent.
	 */
	private final VendorServer server = AppHarness.server();
	/**
	 * Assigned by packages(). The row, menu and menuByKey helpers read it, so packages() must run
	 * first.
	 */
	private GridView grid;

	@Before
	public void setUp() {
		// Clears the queue status, VDI state, trial time and points that an earlier test may have
		// set on the shared stub.
		server.reset();
		AppHarness.wiredNetwork();
		// a TV box is driven by its remote, never in touch mode
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		// These statics outlive a test in the same JVM, so without this reset a test could start
		// logged in, flagged as temporary, or with the previous screen's bFirst and strVdiAction.
		Constants.bLogin = false;
		Constants.bLoginTemporary = false;
		Constants.strLoginFrom = "";
		CloudPackageActivity.bFirst = true;
		CloudPackageActivity.strVdiAction = "";
		// Deleting the file means rdpFile() can only see what this test wrote, so a file left
		// behind cannot satisfy a connect assertion.
		new File(AppHarness.app().getFilesDir(), "data.rdp").delete();
	}

	@Test
	public void packageListShowsTrialEachPackageAndAddRow() {
		packages();
		assertEquals(List.of("Trial PC", "VOI Home", "Renew me", "VOI Old", "VDI Office",
				str(R.string.cloudpkg_screen_add_package)), AppHarness.texts(grid));
		// After the list loads, the desks preferences hold testAccountHave as "0".
		assertEquals("0", AppHarness.desks().getString("testAccountHave", null));
	}

	@Test
	public void voiPackageConnectsThroughTheRdpClient() throws Exception {
		rdpClient();
		packages();
		row(VOI).performClick();
		// awaitRdp consumes the started session intent; the content checked afterwards is the file
		// the app wrote before launching it.
		awaitRdp();
		// The queue check is made with the package's own account name, not the login name.
		assertEquals("demo_voi1", server.calls("isInTemporaryQueue").get(0).get("arg0"));
		assertEquals(rdp("demo_voi1", "Voi1pass", "pc1.cloudvendor.example", "3389"), rdpFile());
	}

	@Test
	public void withoutRdpClientOrNetworkConnectStopsAndLeavesNoProgress() {
		packages();
		// With no client registered, trial, VOI and VDI rows all end in the same install prompt.
		// Each prompt is dismissed so that dialogTexts reads the next one.
		for (int row : new int[] {TRIAL, VOI, VDI}) {
			row(row).performClick();
			assertEquals(str(R.string.cloudpkg_screen_install_zujian_hit), dialogTexts().get(0));
			AppHarness.latestDialog().dismiss();
		}
		assertFalse(anyDialogShows(str(R.string.cloudpkg_screen_connecting)));
		// With the client still missing, a disconnected ethernet gives the bad-network toast
		// instead of the install prompt, so the network check runs first.
		network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.DISCONNECTED);
		row(VDI).performClick();
		assertEquals(str(R.string.dlg_error_bad_network), ShadowToast.getTextOfLatestToast());
		assertFalse(anyDialogShows(str(R.string.cloudpkg_screen_connecting)));
		// None of the three server checks was requested, so both refusals stop the connect before
		// any network call.
		assertTrue(server.calls("isInTemporaryQueue").isEmpty());
		assertTrue(server.calls("getVdiUserState").isEmpty());
		assertTrue(server.calls("checkUserFreeTime").isEmpty());
	}

	@Test
	public void expiredVoiPackagesShowTheirDialogsAndDoNotConnect() throws Exception {
		rdpClient();
		packages();
		// Each overdue row shows its own deadline dialog as its first text, and neither one
		// reaches the queue check.
		row(VOI_RENEW).performClick();
		assertEquals(str(R.string.cloudpkg_screen_dlg_deadline_renewal), dialogTexts().get(0));
		row(VOI_EXPIRED).performClick();
		assertEquals(str(R.string.cloudpkg_screen_dlg_deadline), dialogTexts().get(0));
		assertTrue(server.calls("isInTemporaryQueue").isEmpty());
	}

	@Test
	public void voiQueueRefusalShowsMessageAndFullQueueOffersTemporaryAccount() throws Exception {
		rdpClient();
		packages();
		// With "101" the click ends in the server's refusal text. With "103" further down, it ends
		// in the temporary-account offer instead.
		server.setQueueStatus("101");
		row(VOI).performClick();
		awaitDialog("You cannot connect now. Please try again later.");
		AppHarness.latestDialog().dismiss();

		server.setQueueStatus("103");
		row(VOI).performClick();
		awaitDialog("All servers are full. Use a temporary account?");
		// Here dlg_btn_update accepts the temporary account.
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		awaitRdp();
		// The temporary login is the package account prefixed with tmp_, using the same password
		// and the temporary server; that server is also stored under temporaryServer.
		assertEquals(rdp("tmp_demo_voi1", "Voi1pass", "temp.cloudvendor.example", "3389"), rdpFile());
		assertTrue(Constants.bLoginTemporary);
		assertEquals("temp.cloudvendor.example", AppHarness.desks().getString("temporaryServer", null));
	}

	@Test
	public void vdiPackageConnectsWhenOnAndShowsItsStateOtherwise() throws Exception {
		rdpClient();
		packages();
		row(VDI).performClick();
		awaitRdp();
		assertEquals(rdp("demo_vdi1", "Vdi1pass", "pc3.cloudvendor.example", "3389"), rdpFile());
		// The connecting progress dialog is closed once the session starts.
		assertFalse(anyDialogShows(str(R.string.cloudpkg_screen_connecting)));

		// Each pair holds a state value given to the stub and the dialog text the app shows for
		// it.
		String[][] states = {{"4", str(R.string.cloudpkg_screen_vdi_state_power_off)},
				{"8", str(R.string.cloudpkg_screen_vdi_state_booting)},
				{"6", str(R.string.cloudpkg_screen_vdi_state_overdue)},
				{"99", str(R.string.cloudpkg_screen_vdi_state_maintaining)}};
		for (String[] state : states) {
			server.setVdiState("vdi-1001", state[0]);
			row(VDI).performClick();
			awaitDialog(state[1]);
			AppHarness.latestDialog().dismiss();
		}
		assertFalse(anyDialogShows(str(R.string.cloudpkg_screen_connecting)));
		// awaitRdp already consumed the first session, so null here shows that none of the four
		// state clicks started one.
		assertNull(startedRdp());
	}

	@Test
	public void trialWithoutTimeOpensPointsExchangeThatRefusesWithoutPoints() throws Exception {
		rdpClient();
		packages();
		row(TRIAL).performClick();
		Dialog exchange = awaitDialog(str(R.string.exchangepoint_title));
		// The click is repeated inside the condition so that it lands after the balance has
		// arrived; earlier clicks may end without the toast.
		AppHarness.runUntil(() -> { // the balance (0) loads over https
			exchange.findViewById(R.id.exchangepoint_rl_oneHour).performClick();
			return str(R.string.exchangepoint_points_notEnough).equals(ShadowToast.getTextOfLatestToast());
		}, 10000);
		// A short balance refuses on the device without sending any exchange request.
		assertTrue(server.calls("exchangeTime").isEmpty());
	}

	@Test
	public void trialWithTimeShowsBannerAndProgressThenConnects() throws Exception {
		rdpClient();
		// Granting 60 minutes sends the trial click to the preparing screen instead of the points
		// exchange.
		server.grantTrial("demo", 60);
		packages();
		row(TRIAL).performClick();
		AppHarness.run(500);
		// The 500 ms run lets the trial check finish so that startNext finds the preparing screen.
		Activity trial = AppHarness.startNext();
		assertTrue(trial instanceof ExperienceProcessActivity);
		AppHarness.run(1500);
		assertTrue(AppHarness.texts(trial.getWindow().getDecorView()).contains("Your trial PC is on its way"));
		assertTrue(((ProgressBar) trial.findViewById(R.id.pb_experience_process)).getProgress() > 0);
		awaitRdp();
		// The trial password is whatever the app stored under testAccountPwd, so the expected file
		// is built from that value.
		assertEquals(rdp("trial_demo", AppHarness.desks().getString("testAccountPwd", null),
				"trial.cloudvendor.example", "3389"), rdpFile());
		// The preparing screen closes itself after handing over to the RDP client.
		assertTrue(trial.isFinishing());
	}

	@Test
	public void trialRefusedWhilePreparingShowsServerMessageAndCloses() throws Exception {
		rdpClient();
		server.grantTrial("demo", 60);
		packages();
		row(TRIAL).performClick();
		AppHarness.run(500);
		// The time is withdrawn after the preparing screen was requested, so that screen's own
		// check is the one that gets refused.
		server.grantTrial("demo", 0);
		Activity trial = AppHarness.startNext();
		Dialog refused = awaitDialog("You have no trial time left.");
		refused.findViewById(R.id.dlg_btn_update).performClick();
		assertTrue(trial.isFinishing());
		assertNull(startedRdp());
	}

	@Test
	public void pointsExchangeFromTrialMenuTakesPointsAndAsksBeforeAddingToTrialTime() {
		// Trace: 250 minus 100 leaves 150; a second exchange is cancelled at the extra-time
		// question; a third is confirmed and leaves 50. That makes two exchangeTime1 calls.
		server.setPoints("demo", 250);
		packages();
		// Trial menu item 0 opens the exchange dialog, and waiting for "250" ensures the balance
		// has loaded.
		Dialog exchange = pick(menu(TRIAL), 0, "250");
		exchange.findViewById(R.id.exchangepoint_rl_oneHour).performClick();
		assertEquals(str(R.string.exchangepoint_ensure_100point), dialogTexts().get(0));
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_cancel).performClick(); // confirm
		awaitDialog(str(R.string.exchangepoint_suc) + "150");
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick(); // cancel

		// The extra-time question only appears once trial time exists, which here is the 60
		// minutes added by the first exchange.
		String more = "You still have 60 minutes of trial time. " + str(R.string.buy) + " 1 more hours?";
		for (int button : new int[] {R.id.dlg_btn_update, R.id.dlg_btn_cancel}) { // cancel, then confirm
			exchange.findViewById(R.id.exchangepoint_rl_oneHour).performClick();
			assertEquals(str(R.string.exchangepoint_ensure_100point), dialogTexts().get(0));
			AppHarness.latestDialog().findViewById(R.id.dlg_btn_cancel).performClick();
			awaitDialog(more).findViewById(button).performClick();
		}
		awaitDialog(str(R.string.exchangepoint_suc) + "50");
		// The balance label inside the still-open exchange dialog is refreshed after the exchange.
		assertEquals("50", ((TextView) exchange.findViewById(R.id.exchangepoint_curPoint)).getText().toString());
		assertEquals(2, server.calls("exchangeTime1").size());
	}

	@Test
	public void dialogWithThreeButtonNamesShowsThemAndCallsTheThird() {
		// Showing a two-button dialog first checks that the three-button call replaces its texts
		// rather than adding to them.
		CommonDialog dialog = new CommonDialog(AppHarness.launch(Activity.class, new Intent()));
		dialog.showTwoBtnDialog("Keep?", "Yes", "No", null);
		boolean[] third = new boolean[1];
		dialog.showThreeBtnDialog("", "Which?", "One", "Two", "Three", new CommonDialog.ThreeBtnListener() {
			public void oneBtnClicked() {}
			public void twoBtnClicked() {}
			public void threeBtnClicked() { third[0] = true; }
		});
		assertEquals(List.of("Which?", "One", "Two", "Three"), dialogTexts());
		dialog.findViewById(R.id.dlg_btn_third).performClick();
		assertTrue(third[0]);
		// The same dialog object is reused a third time for the one-button layout.
		dialog.showOneBtnDialog("Done", "OK", null);
		assertEquals(List.of("Done", "OK"), dialogTexts());
	}

	@Test
	public void renameByMenuKeyPersistsAndEmptyNameIsRefused() throws Exception {
		packages();
		// A MENU key-up on a focused row opens the same menu as a long click, which is how a
		// remote reaches it.
		Dialog menu = menuByKey(VOI);
		Dialog editor = pick(menu, 0, str(R.string.hint_verify_rename));
		EditText name = editor.findViewById(R.id.et_dialog_input);
		assertEquals("VOI Home", name.getText().toString());
		// A name of only spaces is refused like an empty one.
		name.setText("  ");
		editor.findViewById(R.id.tv_dialog_ok).performClick();
		assertEquals(str(R.string.input_is_empty), ShadowToast.getTextOfLatestToast());
		name.setText("Work PC");
		editor.findViewById(R.id.tv_dialog_ok).performClick();
		AppHarness.runUntil(() -> "The package is renamed.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(editor.isShowing());
		assertEquals("Work PC", ((TextView) row(VOI).findViewById(R.id.item_cloudpkg_id_pkgname)).getText().toString());
		// A fresh login reply carries the new caption, which shows the rename was stored on the
		// server and not only in the row.
		assertTrue(DLUtils.userLogin("demo", "demo1234", "").contains("\"Caption\":\"Work PC\""));
	}

	@Test
	public void systemResetAsksThenResetsAndRefusesWhenNoneLeft() throws Exception {
		packages();
		Dialog menu = menu(VOI);
		pick(menu, 1, str(R.string.dlg_system_reset));
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		awaitDialog(str(R.string.cloudpkg_menu_reset_success_need_login_again));
		assertEquals("demo_voi1", server.calls("systemReset").get(0).get("arg0"));
		AppHarness.latestDialog().dismiss();

		// These two direct resets use up what the stub allows, so the next menu pick is refused.
		DLUtils.systemReset("demo_voi1", "pc1.cloudvendor.example", "8081");
		DLUtils.systemReset("demo_voi1", "pc1.cloudvendor.example", "8081");
		pick(menu, 1, null);
		AppHarness.runUntil(() -> str(R.string.cloudpkg_menu_reset_num_null).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The 3 calls are the menu reset plus the two direct ones, so the refused pick sent no
		// reset request.
		assertEquals(3, server.calls("systemReset").size());
	}

	@Test
	public void vdiRebootClosesItsProgressAndOpenThenConnects() throws Exception {
		rdpClient();
		packages();
		Dialog menu = menu(VDI);
		pick(menu, 1, str(R.string.cloudpkg_screen_restart_OK));
		// After the reboot reply, its progress dialog is already closed.
		assertFalse(anyDialogShows(str(R.string.cloudpkg_menu_restarting)));
		AppHarness.latestDialog().dismiss();

		menu.findViewById(R.id.dlg_cloudpkg_menu_id_open).performClick();
		awaitRdp();
		assertEquals(1, server.calls("restartSystem").size());
		assertFalse(anyDialogShows(str(R.string.cloudpkg_screen_connecting)));

		// Once the stub reports "4", the same menu item boots the PC instead of restarting it, and
		// the stub then reports "2".
		server.setVdiState("vdi-1001", "4");
		pick(menu, 1, str(R.string.cloudpkg_screen_boot_ok));
		assertEquals("2", DLUtils.getVdiUserState(AppHarness.app(), "vdi-1001"));
	}

	@Test
	public void vdiResetAsksThenShowsServerMessage() {
		packages();
		pick(menu(VDI), 2, str(R.string.dlg_system_reset));
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		awaitDialog("The reset of your cloud PC has started.");
		assertEquals("vdi-1001", server.calls("systemResetHaohua").get(0).get("arg0"));
	}

	@Test
	public void renewAndAddPackageOpenTheUnpaidOrderPage() {
		packages();
		// Each case checks the type, code and cid sent to buyOrRenewal. VOI sends vipset with its
		// package and cid, the expired VOI sends an empty code, VDI sends subset with its id, and
		// the add row sends all with both empty.
		pick(menu(VOI), 2, null);
		assertOrderPage("vipset", "P100", "C100");
		pick(menu(VOI_EXPIRED), 2, null);
		assertOrderPage("vipset", "", "C102");
		pick(menu(VDI), 3, null);
		assertOrderPage("subset", "vdi-1001", "");
		row(ADD).performClick();
		assertOrderPage("all", "", "");
	}

	@Test
	public void packageDetailsShowThePackage() {
		packages();
		// Details are menu item 3 on a VOI row, and the dialog is recognised by its account name.
		pick(menu(VOI_RENEW), 3, "demo_voi2");
		List<String> texts = dialogTexts();
		assertTrue(texts.containsAll(List.of("pc2.cloudvendor.example", "08:00-22:00", "2024-01-01",
				str(R.string.user_state_has_overdue))));
	}

	@Test
	public void redeemCodeIsRefusedWithServerMessageAndTrialResetNeedsATrialPc() {
		packages();
		Dialog menu = menu(TRIAL);
		Dialog editor = pick(menu, 2, str(R.string.hint_input_conversion_code));
		((EditText) editor.findViewById(R.id.et_dialog_input)).setText("ABCD-1234");
		editor.findViewById(R.id.tv_dialog_ok).performClick();
		awaitDialog("This code is not valid.");
		// The redeem code is sent as the second argument of Active.
		assertEquals("ABCD-1234", server.calls("Active").get(0).get("arg1"));
		AppHarness.latestDialog().dismiss();

		// The trial reset item refuses with a toast and opens no dialog, so pick is given null and
		// does not wait.
		pick(menu, 1, null);
		assertEquals(str(R.string.cloudpkg_screen_testPkg_no_package), ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- Main > connect PC, then log in

	@Test
	public void connectAfterLoginChecksQueueAndConcurrencyThenConnectsTheAccount() throws Exception {
		rdpClient();
		connectThenLogIn();
		awaitRdp();
		assertEquals(rdp("demo", "demo1234", "pc1.cloudvendor.example", "3389"), rdpFile());
		// When connecting straight after login, the queue and concurrency checks use the login
		// account together with its host and port.
		assertEquals("demo", server.calls("temporaryQueue").get(0).get("arg0"));
		Map<String, String> concurrent = server.calls("getConcurrentNum").get(0);
		assertEquals(List.of("pc1.cloudvendor.example", "8081", "demo"),
				List.of(concurrent.get("arg0"), concurrent.get("arg1"), concurrent.get("arg2")));
		// The login status is recorded after the session starts, so the test waits for it rather
		// than checking immediately.
		AppHarness.runUntil(() -> !server.calls("RecordLoginStatus").isEmpty(), 10000);
		assertEquals("ok", server.calls("RecordLoginStatus").get(0).get("arg2"));
	}

	@Test
	public void connectAfterLoginConnectsWhenTheReplyHasNoLoginField() throws Exception {
		rdpClient();
		// A null second value makes the stub leave the login field out of its reply.
		server.setConcurrentStatus("100", null);
		connectThenLogIn();
		awaitRdp();
	}

	@Test
	public void connectAfterLoginOnMobileDataAsksOnceThenConnects() throws Exception {
		rdpClient();
		MainActivity main = home();
		// The network switches to mobile data after the home screen opens but before connect, so
		// the app asks once at login.
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		main.findViewById(R.id.menuscreen_id_connect_yunpc).performClick();
		logIn();
		Dialog mobile = awaitDialog(str(R.string.login_screen_mobile_login));
		mobile.findViewById(R.id.dlg_btn_update).performClick();
		awaitRdp();
		assertFalse(anyDialogShows(str(R.string.login_screen_mobile_login)));
	}

	@Test
	public void connectReplyAfterTheHomeScreenIsGoneShowsNothing() {
		server.setQueueStatus("103");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		AppHarness.run(300);
		network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		home.get().findViewById(R.id.menuscreen_id_connect_yunpc).performClick();
		logIn();
		Dialog mobile = awaitDialog(str(R.string.login_screen_mobile_login));
		synchronized (server) {// the queue reply comes once the screen is gone
			mobile.findViewById(R.id.dlg_btn_update).performClick();
			home.pause().stop().destroy();
		}
		// The test passes if handling the late reply throws nothing; the extra run gives that
		// handling time to happen.
		AppHarness.runUntil(() -> !server.calls("temporaryQueue").isEmpty(), 10000);
		AppHarness.run(500);
	}

	@Test
	public void connectAfterLoginShowsBusyDialogWhenServersAreAtTheirLimit() throws Exception {
		rdpClient();
		server.setConcurrentStatus("104", "ok");
		connectThenLogIn();
		awaitDialog(str(R.string.dlg_server_busy_title));
		assertNull(startedRdp());
	}

	@Test
	public void connectAfterLoginOffersTemporaryAccountWhenQueueIsFull() throws Exception {
		rdpClient();
		server.setQueueStatus("103");
		connectThenLogIn();
		Dialog offer = awaitDialog(str(R.string.menuscreen_is_login_temporary));
		offer.findViewById(R.id.dlg_btn_update).performClick();
		awaitRdp();
		assertEquals(rdp("tmp_demo", "demo1234", "temp.cloudvendor.example", "3389"), rdpFile());
		// The temporary account skips the concurrency check.
		assertTrue(server.calls("getConcurrentNum").isEmpty());
	}

	@Test
	public void connectAfterLoginWithoutRdpClientOffersItsInstall() {
		// checkActivities(true) makes starting an intent that no installed activity resolves
		// throw, and no client is installed here.
		shadowOf(AppHarness.app()).checkActivities(true);
		connectThenLogIn();
		awaitDialog(str(R.string.cloudpkg_screen_install_zujian_hit));
	}

	/**
	 * Pressing connect before login makes the app connect the account directly after login,
	 * instead of opening the package list as packages() does.
	 */
	private static void connectThenLogIn() {
		MainActivity main = home();
		main.findViewById(R.id.menuscreen_id_connect_yunpc).performClick();
		logIn();
	}

	// ---------------------------------------------------------------- helpers

	/** Home screen, logged in as demo through the login dialog, then Main > connect PC. */
	private void packages() {
		MainActivity main = home();
		logIn();
		main.findViewById(R.id.menuscreen_id_connect_yunpc).performClick();
		Activity screen = AppHarness.startNext();
		grid = screen.findViewById(R.id.cloudPkg_screen_id_pkgs);
		// Waits for more rows than trial and add alone, for every row to be laid out so getChildAt
		// finds it, and for no dialog to remain open.
		AppHarness.runUntil(() -> grid.getAdapter().getCount() > 2 && grid.getChildCount() == grid.getAdapter().getCount()
				&& AppHarness.latestDialog() == null, 10000);
	}

	/** The home screen, with the login dialog it opens at the start. */
	static MainActivity home() {
		MainActivity main = AppHarness.launch(MainActivity.class, new Intent());
		// The 300 ms run lets the login dialog open.
		AppHarness.run(300);
		return main;
	}

	/** Logs in as demo through the latest login dialog. */
	static void logIn() {
		AccountsTest.logIn(AppHarness.latestDialog(), "demo", "demo1234");
	}

	private static void network(int type, NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The detailed state is derived from the plain state; the 0 is the subtype and true marks
		// the network available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state));
	}

	private View row(int position) {
		return grid.getChildAt(position);
	}

	private Dialog menu(int position) {
		row(position).performLongClick();
		return AppHarness.latestDialog();
	}

	private Dialog menuByKey(int position) {
		row(position).requestFocus();
		row(position).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		return AppHarness.latestDialog();
	}

	/** Picks a menu item, then waits for a dialog showing text (when not null). */
	private static Dialog pick(Dialog menu, int item, String text) {
		ListView list = menu.findViewById(R.id.dlg_cloudpkg_menu_id_menu);
		// The item's index is passed as both position and id, so the child at that index must
		// already be laid out.
		list.performItemClick(list.getChildAt(item), item, item);
		// A null text returns at once, for items that end in a toast or a new activity.
		return text == null ? null : awaitDialog(text);
	}

	private static Dialog awaitDialog(String text) {
		// contains() needs a whole text entry equal to the given text, not a substring.
		AppHarness.runUntil(() -> AppHarness.latestDialog() != null && dialogTexts().contains(text), 15000);
		return AppHarness.latestDialog();
	}

	private static List<String> dialogTexts() {
		return AppHarness.texts(AppHarness.latestDialog().getWindow().getDecorView());
	}

	private static boolean anyDialogShows(String text) {
		// Every shown dialog is searched, so a progress dialog hidden under a later one still
		// counts.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && AppHarness.texts(d.getWindow().getDecorView()).contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void assertOrderPage(String type, String code, String cid) {
		Intent[] page = new Intent[1];
		// getNextStartedActivity removes intents from the queue; the assignment inside the
		// condition keeps the first non-null one.
		AppHarness.runUntil(() -> (page[0] = shadowOf(AppHarness.app()).getNextStartedActivity()) != null, 10000);
		assertEquals(WebViewActivity.class.getName(), page[0].getComponent().getClassName());
		assertTrue(page[0].getStringExtra("url").startsWith("http://pay.example/api/WxpayAPI/example/qrcode_box.php?"));
		List<Map<String, String>> calls = AppHarness.server().calls("buyOrRenewal");
		// The last recorded call belongs to the click just made, because calls are kept in order.
		Map<String, String> last = calls.get(calls.size() - 1);
		assertEquals(List.of(type, code, cid), List.of(last.get("arg0"), last.get("arg1"), last.get("arg2")));
	}

	/** Installs an RDP client: an activity that views application/dlrdp files. */
	static void rdpClient() throws Exception {
		ComponentName client = new ComponentName("com.example.rdpclient", "com.example.rdpclient.Session");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// The filter matches view intents for file URIs of type application/dlrdp, which is what
		// startedRdp looks for.
		filter.addDataScheme("file");
		filter.addDataType("application/dlrdp");
		shadowOf(AppHarness.app().getPackageManager()).addActivityIfNotPresent(client);
		shadowOf(AppHarness.app().getPackageManager()).addIntentFilterForActivity(client, filter);
	}

	/** The RDP session intent the app started since the last call, or null. */
	static Intent startedRdp() {
		// The queue is drained up to the first session intent, and any other intents taken along
		// the way are lost to later checks.
		for (Intent i; (i = shadowOf(AppHarness.app()).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_VIEW.equals(i.getAction()) && "application/dlrdp".equals(i.getType())) {
				return i;
			}
		}
		return null;
	}

	static void awaitRdp() {
		AppHarness.runUntil(() -> startedRdp() != null, 15000);
	}

	static String rdpFile() throws Exception {
		// Throws if the app never wrote data.rdp.
		return new String(Files.readAllBytes(new File(AppHarness.app().getFilesDir(), "data.rdp").toPath()), "UTF-8");
	}

	static String rdp(String user, String pwd, String server, String port) {
		// For example, rdp("demo", "demo1234", "h", "3389") yields "full address:s:h:3389", then
		// "username:s:demo", then "password:s:demo1234", each line ending in CRLF.
		return "full address:s:" + server + ":" + port + "\r\nusername:s:" + user + "\r\npassword:s:" + pwd + "\r\n";
	}

	static String str(int id) {
		return AppHarness.app().getString(id);
	}
}
