/*
 * Walks the payment screens of the TV app under Robolectric, against a fake server that records
 * calls by name with their arguments so tests can check what was sent. Each test opens the home
 * screen, usually logs in as demo through the login dialog, follows the screens the app starts one
 * at a time through next(), and waits with runUntil for server-fed text or QR images to appear.
 * Covered are recharge amounts with their WeChat and Alipay QR codes, VIP month or year packages
 * paid by QR or by yundou balance, card redemption and its input checks, the shop page, and a
 * pushed showBuy message that leads to the shop. Input arrives as remote key events and focus
 * moves, and QR images are decoded back to text with ZXing.
 */
package com.lornelia.cloudtv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lornelia.broadcastreceiver.PushMessageReceiver;
import com.lornelia.entities.SaveMsg;
import com.lornelia.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharge, VIP purchase, pay with yundou, redeem cards, the shop and a buy message. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	@Before
	public void setUp() {
		AppHarness.server().reset();
		AppHarness.wiredNetwork();
		// a TV box is driven by its remote, never in touch mode
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		// Static login flags and message counters survive between tests in one JVM, so they are
		// reset here.
		Constants.bLogin = false;
		Constants.strLoginFrom = "";
		SaveMsg.nMsgCount = 0;
		SaveMsg.nNotReadMsgNum = 0;
	}

	@Test
	public void rechargeFromCenterShowsBalanceTotalAndTwoQrCodes() throws Exception {
		// The balance is set on the server before the screen loads it.
		AppHarness.server().setYundou("demo", 7);
		MainActivity home = home();
		// Asked for while logged out, the recharge opens the login dialog first; only after logIn
		// does the app start RechargeActivity.
		centerTab(home).findViewById(R.id.center_screen_recharge).performClick();
		logIn();
		RechargeActivity recharge = (RechargeActivity) next(RechargeActivity.class);
		TextView total = recharge.findViewById(R.id.vip_screen_pay_total);
		AppHarness.runUntil(() -> shows(recharge, "Yundou balance: 7"), 10000);

		recharge.findViewById(R.id.vip_screen_goto_pay).performClick();
		// Paying with a zero amount is refused with a toast and no screen is started.
		assertEquals(recharge.getString(R.string.recharge_screen_yundou_not_zero), ShadowToast.getTextOfLatestToast());
		// Cutting at zero keeps the total at 0.
		recharge.findViewById(R.id.recharge_screen_yundou_cut).performClick();
		assertEquals("Total: 0 CNY", total.getText().toString());
		// The keys go through dispatchKeyEvent to the focused view: 1 then 2 gives 12, and the
		// total follows at one CNY per yundou.
		type(recharge, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
		assertEquals("Total: 12 CNY", total.getText().toString());
		// The add button raises 12 to 13, in both the field and the total.
		recharge.findViewById(R.id.recharge_screen_yundou_add).performClick();
		assertEquals("13", ((EditText) recharge.findViewById(R.id.recharge_screen_yundou_edt)).getText().toString());
		assertEquals("Total: 13 CNY", total.getText().toString());

		recharge.findViewById(R.id.vip_screen_goto_pay).performClick();
		Activity pay = next(RechargeTypeActivity.class);
		ImageView wx = pay.findViewById(R.id.rechargetype_screen_id_weixin_img);
		ImageView ali = pay.findViewById(R.id.rechargetype_screen_id_alipay_img);
		// The QR images arrive from the server later, so the test waits up to 15000 for both.
		AppHarness.runUntil(() -> wx.getDrawable() != null && ali.getDrawable() != null, 15000);
		assertEquals("Amount: 13 CNY", text(pay, R.id.rechargetype_screen_id_weixin_money));
		assertEquals("Amount: 13 CNY", text(pay, R.id.rechargetype_screen_id_alipay_money));
		// No error dialog was raised while fetching the codes.
		assertNull(AppHarness.latestDialog());
		// First recorded WeChat request: arg0 is the user and arg1 the amount as typed.
		Map<String, String> wxCall = AppHarness.server().calls("getWeixinRechargeQR").get(0);
		assertEquals("demo", wxCall.get("arg0"));
		assertEquals("13", wxCall.get("arg1"));
		// The decoded text carries the payment kind as a prefix before the server's code.
		assertTrue(qr(wx).matches("wx:wx-\\d+"));
		assertTrue(qr(ali).matches("zfb:ali-\\d+"));
	}

	@Test
	public void vipShowsProductsAndPaysByQr() throws Exception {
		home();
		logIn();
		VipActivity vip = AppHarness.launch(VipActivity.class, new Intent(AppHarness.app(), VipActivity.class));
		// Product names and descriptions come from the server, so the test waits for them.
		AppHarness.runUntil(() -> shows(vip, "Month package"), 10000);
		assertTrue(shows(vip, "One month of VIP: 4 cores, 8 GB, all day.") && shows(vip, "Year package"));
		assertEquals("30 yundou (30 CNY)", text(vip, R.id.vip_screen_month_price));
		assertEquals("300 yundou (300 CNY)", text(vip, R.id.vip_screen_year_price));

		vip.findViewById(R.id.vip_screen_goto_pay).performClick();
		assertEquals(vip.getString(R.string.vip_screen_total_none), ShadowToast.getTextOfLatestToast());
		// Typing 2 months gives 2 × 30 = 60 yundou.
		type(vip, KeyEvent.KEYCODE_2);
		assertEquals("60 yundou (60 CNY)", text(vip, R.id.vip_screen_pay_total));
		// choosing a year resets the months: one package at a time
		focus(vip.findViewById(R.id.vip_screen_year_add));
		vip.findViewById(R.id.vip_screen_year_add).performClick();
		assertEquals("0", text(vip, R.id.vip_screen_month_edt));
		assertTrue(shows(vip, "One year of VIP: 4 cores, 8 GB, all day."));
		// One year alone costs 300, with the months back at 0.
		assertEquals("300 yundou (300 CNY)", text(vip, R.id.vip_screen_pay_total));

		vip.findViewById(R.id.vip_screen_goto_pay).performClick();
		Activity pay = next(PayTypeActivity.class);
		ImageView wx = pay.findViewById(R.id.paytype_screen_id_weixin_img);
		ImageView ali = pay.findViewById(R.id.paytype_screen_id_alipay_img);
		AppHarness.runUntil(() -> wx.getDrawable() != null && ali.getDrawable() != null, 15000);
		assertEquals("Amount: 300 CNY", text(pay, R.id.paytype_screen_id_weixin_money));
		Map<String, String> aliCall = AppHarness.server().calls("getAliPayQR").get(0);
		// The Alipay request carries the user, the package count and a product number.
		assertEquals("demo/1/202", aliCall.get("arg0") + "/" + aliCall.get("arg1") + "/" + aliCall.get("arg2"));
		assertTrue(qr(wx).matches("wx:wx-\\d+"));
		assertTrue(qr(ali).matches("zfb:ali-\\d+"));
	}

	@Test
	public void payByYundouWithTooFewLeadsToRecharge() {
		home();
		logIn();
		VipActivity vip = AppHarness.launch(VipActivity.class, new Intent(AppHarness.app(), VipActivity.class));
		AppHarness.runUntil(() -> shows(vip, "Month package"), 10000);
		vip.findViewById(R.id.vip_screen_month_add).performClick();
		// With no balance set after the reset, one month at 30 is more than the balance, so the
		// button reads as insufficient.
		assertEquals(vip.getString(R.string.vip_screen_insufficient_yundou), text(vip, R.id.vip_screen_pay_by_yundou));
		vip.findViewById(R.id.vip_screen_pay_by_yundou).performClick();
		next(RechargeActivity.class);
		// The insufficient button leads to recharge without asking the server to pay.
		assertTrue(AppHarness.server().calls("payByYundou").isEmpty());

		// recharged (the test pays), back on the VIP screen: the new balance now pays
		AppHarness.server().setYundou("demo", 30);
		// Resuming the VIP screen fetches the balance again; 30 now covers one month, so the
		// button label switches back.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(vip);
		AppHarness.runUntil(() -> shows(vip, "Yundou balance: 30"), 10000);
		assertEquals(vip.getString(R.string.vip_screen_pay_by_yundou), text(vip, R.id.vip_screen_pay_by_yundou));
	}

	@Test
	public void payByYundouWithEnoughBuysVip() {
		home();
		logIn();
		AppHarness.server().setYundou("demo", 100);
		VipActivity vip = AppHarness.launch(VipActivity.class, new Intent(AppHarness.app(), VipActivity.class));
		// Waits for both the balance and the products, since the button label depends on both.
		AppHarness.runUntil(() -> shows(vip, "Yundou balance: 100") && shows(vip, "Month package"), 10000);
		vip.findViewById(R.id.vip_screen_month_add).performClick();
		vip.findViewById(R.id.vip_screen_month_add).performClick();
		assertEquals(vip.getString(R.string.vip_screen_pay_by_yundou), text(vip, R.id.vip_screen_pay_by_yundou));
		vip.findViewById(R.id.vip_screen_pay_by_yundou).performClick();
		Dialog confirm = AppHarness.latestDialog();
		// Two months at 30 each: the confirm dialog asks for 60 yundou.
		assertTrue(AppHarness.texts(confirm.getWindow().getDecorView()).contains("Pay 60 yundou for this purchase?"));
		// dlg_btn_update is the confirm button of this dialog.
		confirm.findViewById(R.id.dlg_btn_update).performClick();
		AppHarness.runUntil(() -> dialogShows(vip.getString(R.string.vip_screen_pay_success)), 10000);
		Map<String, String> call = AppHarness.server().calls("payByYundou").get(0);
		// The payment request carries the user, the month count and a product number.
		assertEquals("demo/2/201", call.get("arg0") + "/" + call.get("arg1") + "/" + call.get("arg2"));

		// the balance is spent (40 left): a second purchase of 2 months is refused by the server
		vip.findViewById(R.id.vip_screen_pay_by_yundou).performClick();
		// The client still sends the request; only the server's refusal shows the failure dialog.
		AppHarness.latestDialog().findViewById(R.id.dlg_btn_update).performClick();
		AppHarness.runUntil(() -> dialogShows(vip.getString(R.string.vip_screen_pay_faile)), 10000);
	}

	@Test
	public void redeemCardNeedsCodeAndRegionAndIsRefused() {
		MainActivity home = home();
		logIn();
		centerTab(home).findViewById(R.id.center_screen_redeem_cards).performClick();
		Activity redeem = next(RedeemCardsActivity.class);
		// The regions come from the server, so the test waits for the first one.
		AppHarness.runUntil(() -> shows(redeem, "Plain-North"), 10000);
		assertTrue(shows(redeem, "Coast-East") && shows(redeem, "Hills-South"));

		// Checks run in order: an empty card code is reported first, and only then a missing
		// region.
		redeem.findViewById(R.id.redeemcard_screen_id_confirm).performClick();
		assertEquals(redeem.getString(R.string.redeem_card_screen_input_card_nums), ShadowToast.getTextOfLatestToast());
		((EditText) redeem.findViewById(R.id.redeemcard_screen_id_input)).setText("CARD-1234");
		redeem.findViewById(R.id.redeemcard_screen_id_confirm).performClick();
		assertEquals(redeem.getString(R.string.msg_select_region), ShadowToast.getTextOfLatestToast());

		regionCell(redeem, "Plain-North").performClick();
		assertEquals("Plain-North", text(redeem, R.id.redeemcard_screen_id_region_txt));
		redeem.findViewById(R.id.redeemcard_screen_id_confirm).performClick();
		// The server refuses the card and the dialog shows its reason.
		AppHarness.runUntil(() -> dialogShows("This card is not valid."), 10000);
		Map<String, String> call = AppHarness.server().calls("RechageByRedeemCards").get(0);
		// Sent are the user, the password, the card code and a region number.
		assertEquals("demo/demo1234/CARD-1234/102",
				call.get("arg0") + "/" + call.get("arg1") + "/" + call.get("arg2") + "/" + call.get("arg3"));
		// A refused card leaves the user logged in.
		assertTrue(Constants.bLogin);
	}

	@Test
	public void shopShowsServerTextAndQrMadeOnDevice() throws Exception {
		MainActivity home = home();
		// The shop opens without a login.
		home.findViewById(R.id.menuscreen_id_shop).performClick();
		Activity shop = next(ShopActivity.class);
		AppHarness.runUntil(() -> shows(shop, "Cloud PC shop"), 10000);
		assertTrue(shows(shop, "Scan the code with your phone to buy") && shows(shop, "Home Edition"));
		TextView pkg = shop.findViewById(R.id.package1);
		// The old price 360 comes before the new price 300, and exactly one strikethrough span
		// covers just "360".
		assertEquals("4 cores / 8 GB, one year: 360 300 yuan", pkg.getText().toString());
		Spanned s = (Spanned) pkg.getText();
		StrikethroughSpan[] struck = s.getSpans(0, s.length(), StrikethroughSpan.class);
		assertEquals(1, struck.length);
		assertEquals("360", s.subSequence(s.getSpanStart(struck[0]), s.getSpanEnd(struck[0])).toString());
		// The QR code is made on the device from the shop address.
		assertEquals("http://www.cloudvendor.example/shop", qr(shop.findViewById(R.id.shop_dimensional_code)));
	}

	@Test
	public void showBuyMessageOpensBuyDialogLeadingToShop() {
		MainActivity home = home();
		logIn();
		// Sent as the receiver's broadcast, limited to the app's package, instead of going through
		// PushManager.
		Intent push = new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(AppHarness.app().getPackageName());
		push.putExtra(PushMessageReceiver.EXTRA_MESSAGE,
				"{\"content\":\"VIP is 20% off this week\",\"action\":\"showBuy\",\"unicast\":\"0\"}");
		AppHarness.app().sendBroadcast(push);
		AppHarness.run(200);
		home.findViewById(R.id.menuscreen_id_system_msg).performClick();
		Activity msgs = next(SystemMsgActivity.class);
		// The extra run lets the list lay out its rows, which are then found by walking the view
		// tree, so the row clicked is the one on screen.
		AppHarness.run(300);
		View row = null;
		for (View v : views(msgs.findViewById(R.id.information_screen_listview_system_msg)))
			if (v.getId() == R.id.item_msg_layout && AppHarness.texts(v).contains("VIP is 20% off this week"))
				row = v;
		row.performClick();
		Dialog buy = AppHarness.latestDialog();
		assertTrue(AppHarness.texts(buy.getWindow().getDecorView()).contains("VIP is 20% off this week"));
		assertEquals(View.GONE, row.findViewById(R.id.item_msg_not_read).getVisibility());
		// dlg_button closes the buy dialog and starts the shop.
		buy.findViewById(R.id.dlg_button).performClick();
		assertNull(AppHarness.latestDialog());
		next(ShopActivity.class);
	}

	// ---------------------------------------------------------------- helpers

	/** The home screen as the app starts it, logged out (its login dialog open). */
	private static MainActivity home() {
		MainActivity home = AppHarness.launch(MainActivity.class, new Intent(AppHarness.app(), MainActivity.class));
		// Runs the harness so startup work, the login dialog included, is done before the test
		// goes on.
		AppHarness.run(500);
		return home;
	}

	/** The Center tab, picked as a user would. */
	private static MainActivity centerTab(MainActivity home) {
		((android.view.ViewGroup) home.findViewById(R.id.tth_container)).getChildAt(1).performClick();
		// The click went to the container's second child, index 1, and the run lets the tab switch
		// finish.
		AppHarness.run(200);
		return home;
	}

	/** Logs in as demo in the newest login dialog. */
	private static void logIn() {
		// Reuses the shared login with the demo account whose name and password the server calls
		// above are checked against.
		AccountsTest.logIn(AppHarness.latestDialog(), "demo", "demo1234");
	}

	/** Starts the screen the app asked for last, which must be cls. */
	private static Activity next(Class<? extends Activity> cls) {
		Activity a = AppHarness.startNext();
		// The null check turns "no screen was started" into an assertion failure instead of a
		// NullPointerException.
		assertEquals(cls, a == null ? null : a.getClass());
		AppHarness.run(200);
		return a;
	}

	/** The remote moves the focus to v. */
	private static void focus(View v) {
		// requestFocus returns false when the view cannot take focus, which fails the test here.
		assertTrue(v.requestFocus());
	}

	private static void type(Activity a, int... keys) {
		for (int k : keys) {
			// Each key is sent as a down event followed by an up event, in the order given.
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
		}
	}

	private static boolean shows(Activity a, String s) {
		return AppHarness.texts(a.getWindow().getDecorView()).contains(s);
	}

	private static boolean dialogShows(String s) {
		// Null-safe, so runUntil can poll before any dialog has appeared.
		Dialog d = AppHarness.latestDialog();
		return d != null && AppHarness.texts(d.getWindow().getDecorView()).contains(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View regionCell(Activity a, String label) {
		for (View v : views(a.findViewById(R.id.redeemcard_screen_id_gridview_region)))
			if (v.getId() == R.id.item_region && label.equals(((TextView) v).getText().toString()))
				return v;
		// Fails with the label when no region cell matches it.
		throw new AssertionError("no region " + label);
	}

	/**
	 * Collects the whole tree breadth-first, starting with root.
	 */
	private static List<View> views(View root) {
		List<View> out = new java.util.ArrayList<>();
		out.add(root);
		// An index loop because the list grows while it is read; an enhanced for would throw
		// ConcurrentModificationException.
		for (int i = 0; i < out.size(); i++)
			if (out.get(i) instanceof android.view.ViewGroup)
				for (int j = 0; j < ((android.view.ViewGroup) out.get(i)).getChildCount(); j++)
					out.add(((android.view.ViewGroup) out.get(i)).getChildAt(j));
		return out;
	}

	/** What the QR code an image view shows says. */
	private static String qr(ImageView v) throws Exception {
		// The view must hold a BitmapDrawable, or the cast fails.
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		// Copies the ARGB pixels row by row, with a stride of one image width.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// QRCodeReader.decode throws when it finds no code, so a missing image fails the test
		// instead of returning text.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}
}
