/*
 * Drives the PC manager screen through the real app under Robolectric against the stub vendor
 * server. Each test reaches the screen the same way: open the Setting tab, click the system
 * manager entry, log in, then wait until the screen has asked the server for the reset count.
 * Optimization and reset then each show a confirmation dialog; the tests accept it and poll until
 * a dialog with the success text appears. Checks go both to the dialog texts and to the calls the
 * server recorded.
 */
package com.lornelia.cloudtv;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.lornelia.utils.Constants;
import com.lornelia.utils.DLUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubserver.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Setting > PC manager, system optimization and reset of the account's cloud PC. */
@RunWith(RobolectricTestRunner.class)
public class PcManagerTest {
	private final VendorServer server = AppHarness.server();

	@Before
	public void setUp() {
		server.reset();
		AppHarness.wiredNetwork();
		// Login state lives in static fields of Constants, so each test starts logged out whatever
		// an earlier test in the same JVM did.
		Constants.bLogin = false;
		Constants.strLoginFrom = "";
	}

	@Test
	public void pcManagerAfterLoginOptimizesThenResetsAndCountsDown() {
		Activity manager = pcManager();
		manager.findViewById(R.id.menuscreen_id_system_optimization_layout).performClick();
		confirmAndAwait(R.string.menuscreen_system_optimization, R.string.menuscreen_system_optimization_success);
		Map<String, String> call = server.calls("systemOptimization").get(0);
		// The server gets three arguments, and they are the same three values later passed to
		// getRestoreNum.
		assertEquals(List.of("demo", "pc1.cloudvendor.example", "8081"), List.of(call.get("arg0"), call.get("arg1"), call.get("arg2")));

		manager.findViewById(R.id.menuscreen_id_system_reset_layout).performClick();
		confirmAndAwait(R.string.menuscreen_system_reset, R.string.menuscreen_system_reset_success);
		// Three resets are allowed in all, as the next test shows by using them up, so one reset
		// here leaves 3 - 1 = 2.
		assertEquals("2", DLUtils.getRestoreNum("demo", "pc1.cloudvendor.example", "8081"));
	}

	@Test
	public void resetIsRefusedWhenNoneIsLeft() {
		// Uses up the resets straight through DLUtils before the screen opens, so the count it
		// loads is already zero.
		for (int i = 0; i < 3; i++) {
			DLUtils.systemReset("demo", "pc1.cloudvendor.example", "8081");
		}
		Activity manager = pcManager();
		manager.findViewById(R.id.menuscreen_id_system_reset_layout).performClick();
		assertEquals(CloudPackagesTest.str(R.string.menuscreen_system_cannot_reset), texts().get(0));
		// Still 3: the refused click sends no further systemReset.
		assertEquals(3, server.calls("systemReset").size());
	}

	/** Setting > PC manager while logged out: the login dialog, then the PC manager with its reset count. */
	private static Activity pcManager() {
		MainActivity main = CloudPackagesTest.home();
		((ViewGroup) main.findViewById(R.id.tth_container)).getChildAt(2).performClick();
		AppHarness.run(300);
		main.findViewById(R.id.settingscreen_id_system_manager).performClick();
		CloudPackagesTest.logIn();
		Activity manager = AppHarness.startNext();
		assertTrue(manager instanceof PCManagerActivity);
		// Polls for up to 10 s until the screen has asked for the reset count; the extra 500 ms
		// lets the answer reach the screen before a test clicks.
		AppHarness.runUntil(() -> !AppHarness.server().calls("getRestoreNum").isEmpty(), 10000);
		AppHarness.run(500);
		return manager;
	}

	private static void confirmAndAwait(int question, int answer) {
		assertEquals(CloudPackagesTest.str(question), texts().get(0));
		// Accepts the confirmation; the success text then has to appear in a dialog within 10 s.
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		AppHarness.runUntil(() -> AppHarness.latestDialog() != null
				&& texts().contains(CloudPackagesTest.str(answer)), 10000);
	}

	/**
	 * A dialog must be showing, since its window is read without a null check.
	 */
	private static List<String> texts() {
		Dialog d = AppHarness.latestDialog();
		return AppHarness.texts(d.getWindow().getDecorView());
	}
}
