/*
 * Screen for buying a month or year package: it loads the product list on a worker thread, lets
 * the user pick a quantity of one package at a time, and keeps a running total checked against a
 * yundou balance. Worker threads post their results to the Handler as codes 34 (products) and 37
 * (payment), so all field and view updates run on the main thread. The quantity, product id
 * (strId), count (nNum) and total (nTotal) are shared fields. The click handler and both text
 * watchers write them, and the pay buttons read them. Changing one package's count resets the
 * other to zero, so the total always prices a single package.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;
import com.lornelia.utils.NetWorkInfo;
import com.lornelia.utils.SaveInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Values for nSelected; the two focus listeners switch between them to decide which
	 * description and highlight are shown.
	 */
	final int MONTH_PACKAGE_SELECTED = 1;
	final int YEAR_PACKAGE_SELECTED = 2;
	Button btnMonthAdd, btnMonthCut, btnYearAdd, btnYearCut, btnGotoBuy,
			btnByYundou;
	EditText editMonthNum, editYearNum;
	TextView tvMonthName, tvYearName, tvMonthPrice, tvYearPrice,
			tvDetailDescription, tvSelectPackage, tvTotal;
	RelativeLayout rltlytMonth, rltlytYear;
	int nSelected = MONTH_PACKAGE_SELECTED;
	private Dialog dialogProducting;
	/**
	 * Default description text; handlerProducts replaces it with the product's "info" field once
	 * the list arrives.
	 */
	String strMonthDiscrption = "月套餐描述：win7系统，四核CPU，4G内存，20G硬盘(C+D盘),19G共享盘,1G带宽,24小时可用(套餐期间内),每月可重置系统3次,电视电脑套餐专为电视用户提供，体验电视电脑进行上网冲浪，浏览网页，玩页游，看视频，使用wps等基本办公软件。";
	String strYearDiscrption = "年套餐描述：win7系统，四核CPU，4G内存，20G硬盘(C+D盘),19G共享盘,1G带宽,24小时可用(套餐期间内),每月可重置系统3次,电视电脑套餐专为电视用户提供，体验电视电脑进行上网冲浪，浏览网页，玩页游，看视频，使用wps等基本办公软件。";
	/**
	 * Product id passed to payment. Every quantity change sets it, and so does each pass of the
	 * product loop, so right after loading it holds the id of the last product in the list.
	 */
	String strId;
	String strMonthId;
	String strYearId;
	/**
	 * Parsed from each product's "price" field. Both stay 0 until the list loads, so every total
	 * is 0 before then.
	 */
	int nMonthPrice = 0, nYearPrice = 0;
	int nYundou = 0;
	/**
	 * nTotal is the count times the price of the package last changed; for example, 3 months at a
	 * price of 20 gives 60.
	 */
	int nMonthNumber = 0, nYearNumber = 0, nTotal = 0;
	/**
	 * Count of whichever package was changed last; it is sent as "num" to payment.
	 */
	int nNum = 0;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// yundou balance returned
			case 32:
				String strYundou = (String) msg.obj;
				Log.d("BY", "VipActivity-->yundou = " + strYundou);
				handleYundou(strYundou);
				break;

			// product list returned
			case 34:
				String strProducts = msg.obj.toString();
				Log.d("BY", "VipActivity-->strProducts = " + strProducts);
				handlerProducts(strProducts);
				break;

			// pay-by-yundou result returned
			case 37:
				String strResult = msg.obj.toString();
				Log.d("BY", "VipActivity-->strResult = " + strResult);
				handlerPayByYundou(strResult);
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		initView();
		// Runs after initView because handlerProducts writes into views that initView looks up.
		getProducts();
	}

	@Override
	protected void onResume() {
		super.onResume();
		super.onResume();
		// Called on every resume, so the balance is requested again after returning from
		// RechargeActivity.
		DLUtils.getPoint(handler,this);
	}

	private void handleYundou(String strYundou) {
		try {
			JSONObject object = new JSONObject(strYundou);
			// The balance comes as a string in the "ext" field and is parsed to an int.
			nYundou = Integer.parseInt(object.getString("ext"));
			setYundouBalance(nYundou);
			// The yundou button label depends on both total and balance, so it is re-evaluated
			// whenever the balance changes.
			setBuyTotal();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initView() {
		super.initView();
		tvTittle.setText(getString(R.string.vip_screen_title));

		btnMonthAdd = (Button) findViewById(R.id.vip_screen_month_add);
		btnMonthCut = (Button) findViewById(R.id.vip_screen_month_cut);
		tvMonthName = (TextView) findViewById(R.id.vip_screen_month_name);
		tvMonthPrice = (TextView) findViewById(R.id.vip_screen_month_price);
		editMonthNum = (EditText) findViewById(R.id.vip_screen_month_edt);
		rltlytMonth = (RelativeLayout) findViewById(R.id.vip_screen_month);

		btnYearAdd = (Button) findViewById(R.id.vip_screen_year_add);
		btnYearCut = (Button) findViewById(R.id.vip_screen_year_cut);
		tvYearName = (TextView) findViewById(R.id.vip_screen_year_name);
		tvYearPrice = (TextView) findViewById(R.id.vip_screen_year_price);
		editYearNum = (EditText) findViewById(R.id.vip_screen_year_edt);
		rltlytYear = (RelativeLayout) findViewById(R.id.vip_screen_year);

		tvDetailDescription = (TextView) findViewById(R.id.vip_screen_package_description);
		tvSelectPackage = (TextView) findViewById(R.id.vip_screen_select_package);
		btnGotoBuy = (Button) findViewById(R.id.vip_screen_goto_pay);
		btnByYundou = (Button) findViewById(R.id.vip_screen_pay_by_yundou);
		tvTotal = (TextView) findViewById(R.id.vip_screen_pay_total);

		// These show zero values until the balance and product list arrive.
		setYundouBalance(nYundou);
		setPrice(tvMonthPrice, nMonthPrice);
		setPrice(tvYearPrice, nYearPrice);
		setPrice(tvTotal, 0);

		btnMonthAdd.setOnFocusChangeListener(monthFocusListener);
		btnMonthCut.setOnFocusChangeListener(monthFocusListener);
		editMonthNum.setOnFocusChangeListener(monthFocusListener);
		btnYearAdd.setOnFocusChangeListener(yearFocusListener);
		btnYearCut.setOnFocusChangeListener(yearFocusListener);
		editYearNum.setOnFocusChangeListener(yearFocusListener);
		// The focus listeners are attached before this call, so bMonthEditFocus becomes true and
		// typing into the month field is handled at once.
		editMonthNum.requestFocus();

		btnMonthAdd.setOnClickListener(this);
		btnMonthCut.setOnClickListener(this);
		btnYearAdd.setOnClickListener(this);
		btnYearCut.setOnClickListener(this);
		btnGotoBuy.setOnClickListener(this);
		btnByYundou.setOnClickListener(this);

		// Month is the initial selection, matching the highlighted month row set below.
		nSelected = MONTH_PACKAGE_SELECTED;
		tvDetailDescription.setText(strMonthDiscrption);
		rltlytMonth.setBackgroundResource(R.drawable.cursor_rectangle_boarder_gray);
		rltlytYear.setBackgroundResource(R.drawable.vip_screen_bg);

		editMonthNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reacts only while the user is typing in this field. Text that code sets from the
				// buttons or from the year watcher arrives while this field is unfocused, so it
				// skips the block. That also stops the two watchers from resetting each other back
				// and forth.
				if (bMonthEditFocus) {
					// Empty text is ignored and keeps the previous count and total; for example,
					// deleting "3" leaves nMonthNumber at 3.
					if (!s.toString().trim().equals("")) {
						nMonthNumber = Integer.parseInt(s.toString().trim());
						nNum = nMonthNumber;
						strId = strMonthId;
						nYearNumber = 0;
						editYearNum.setText(nYearNumber + "");
						nTotal = nMonthNumber * nMonthPrice;
					}
				}
				// Runs on every change, including ignored ones, so the total label and button
				// always match nTotal.
				setBuyTotal();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		editYearNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same rule as the month watcher: only user typing in the focused year field
				// changes the counts.
				if (bYearEditFocus) {
					if (!s.toString().trim().equals("")) {
						nYearNumber = Integer.parseInt(s.toString().trim());
						nNum = nYearNumber;
						strId = strYearId;
						nMonthNumber = 0;
						editMonthNum.setText(nMonthNumber + "");
						nTotal = nYearNumber * nYearPrice;
					}
				}
				setBuyTotal();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void getProducts() {
		// Without a network only a toast is shown, and no product list is requested.
		if (!NetWorkInfo.isNetworkConnected(this)) {
			DLUtils.showToast(this, getString(R.string.dlg_error_bad_network));
		} else {
			dialogProducting = DLUtils.getProgressDialog(this,
					getString(R.string.vip_screen_getproducting));
			dialogProducting.show();
			// The network fetch runs off the main thread, and its result comes back as message 34.
			new Thread(new Runnable() {

				@Override
				public void run() {
					String strProducts = DLUtils.getProjectList();
					// onDestroy sets handler to null, so a fetch that finishes afterwards posts
					// nothing.
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 34;
						msg.obj = strProducts;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	private void handlerProducts(String strProducts) {
		if (dialogProducting != null && dialogProducting.isShowing()) {
			dialogProducting.dismiss();
		}
		// The network is checked again because the result may be empty when the connection dropped
		// during the fetch.
		if (!NetWorkInfo.isNetworkConnected(this)) {
			DLUtils.showDialog(this, getString(R.string.dlg_error_bad_network));
		} else {
			if (strProducts != null && !strProducts.equals("")) {
				try {
					Log.d("JP", "strProduct:" + strProducts);
					JSONArray array = new JSONArray(strProducts);
					// Each product is sorted by name: a name containing the month-package string
					// fills the month fields, and any other name fills the year fields. If several
					// match, the last one wins.
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = new JSONObject(array.get(i)
								.toString());
						strId = object.getString("productId");
						String strName = object.getString("name");
						String strPrice = object.getString("price");
						String strInfo = object.getString("info");
						if (strName
								.contains(getString(R.string.vip_screen_month_package))) {
							strMonthId = strId;
							nMonthPrice = Integer.parseInt(strPrice);
							strMonthDiscrption = strInfo;
							setPrice(tvMonthPrice, nMonthPrice);
							tvDetailDescription.setText(strMonthDiscrption);
							tvMonthName.setText(strName);
						} else {
							strYearId = strId;
							nYearPrice = Integer.parseInt(strPrice);
							Log.d("BY", "year price:" + nYearPrice);
							strYearDiscrption = strInfo;
							setPrice(tvYearPrice, nYearPrice);
							tvYearName.setText(strName);
						}
					}
				} catch (JSONException e) {
					DLUtils.showDialog(this,
							getString(R.string.dlg_error_server_busy));
					e.printStackTrace();
				}
			} else {
				// A null or empty result gets a dialog that cannot be cancelled; its close icon
				// also finishes the activity.
				final Dialog dialog = new Dialog(this,
						R.style.style_dlg_fillet);
				View view = LayoutInflater.from(this).inflate(
						R.layout.dlg_text_button_close, null);
				TextView tvMessage = (TextView) view
						.findViewById(R.id.dlg_message);
				tvMessage
						.setText(getString(R.string.vip_screen_getproducts_error));
				ImageView imgClose = (ImageView) view
						.findViewById(R.id.loginscreen_id_close);
				imgClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
				imgClose.requestFocus();
				dialog.setContentView(view);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}

	private void setPrice(TextView tvPrice, int nPrice) {
		// The price is passed twice to fill two placeholders in the format string.
		tvPrice.setText(String.format(getString(R.string.vip_screen_price),
				nPrice, nPrice));
	}

	private void setYundouBalance(int nYundou) {
		tvSelectPackage.setText(String.format(
				getString(R.string.vip_screen_select_package), nYundou));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vip_screen_goto_pay:
			if (!NetWorkInfo.isNetworkConnected(this)) {
				DLUtils.showToast(this,
						getString(R.string.dlg_error_bad_network));
			} else if (nTotal == 0) {
				DLUtils.showToast(this,
						getString(R.string.vip_screen_total_none));
			} else {
				Intent payTypeIntent = new Intent(this, PayTypeActivity.class);
				// All extras are sent as strings.
				payTypeIntent.putExtra("totalMoney", String.valueOf(nTotal));
				payTypeIntent.putExtra("num", String.valueOf(nNum));
				payTypeIntent.putExtra("pid", strId);
				startActivity(payTypeIntent);
			}
			break;

		case R.id.vip_screen_month_cut:
			// The count never goes below 0.
			if (nMonthNumber > 0) {
				nMonthNumber--;
				nNum = nMonthNumber;
				strId = strMonthId;
				nYearNumber = 0;
				// For example, 2 months at 30 cut to 1 month gives a total of 30.
				nTotal = nMonthNumber * nMonthPrice;
				// setText fires the watchers, but the button holds focus, so they only refresh the
				// total.
				editMonthNum.setText("" + nMonthNumber);
				editYearNum.setText(nYearNumber + "");
				setBuyTotal();
			}
			break;

		case R.id.vip_screen_month_add:
			// There is no upper limit on the count.
			nMonthNumber++;
			nNum = nMonthNumber;
			strId = strMonthId;
			nYearNumber = 0;
			nTotal = nMonthNumber * nMonthPrice;
			editMonthNum.setText("" + nMonthNumber);
			editYearNum.setText(nYearNumber + "");
			setBuyTotal();
			break;

		case R.id.vip_screen_year_cut:
			if (nYearNumber > 0) {
				nYearNumber--;
				nNum = nYearNumber;
				strId = strYearId;
				nMonthNumber = 0;
				nTotal = nYearNumber * nYearPrice;
				editMonthNum.setText(nMonthNumber + "");
				editYearNum.setText("" + nYearNumber);
				setBuyTotal();
			}
			break;

		case R.id.vip_screen_year_add:
			nYearNumber++;
			nNum = nYearNumber;
			strId = strYearId;
			nMonthNumber = 0;
			nTotal = nYearNumber * nYearPrice;
			editMonthNum.setText(nMonthNumber + "");
			editYearNum.setText("" + nYearNumber);
			setBuyTotal();
			break;

		case R.id.vip_screen_pay_by_yundou:
			if (!NetWorkInfo.isNetworkConnected(this)) {
				DLUtils.showToast(this,
						getString(R.string.dlg_error_bad_network));
			} else if (nTotal == 0) {
				DLUtils.showToast(this,
						getString(R.string.vip_screen_total_none));
			} else {
				// The label setBuyTotal last chose decides the action: insufficient balance opens
				// recharge, otherwise the confirm dialog opens.
				if (btnByYundou.getText().toString()
						.equals(getString(R.string.vip_screen_insufficient_yundou))) {
					Intent mIntent = new Intent(this, RechargeActivity.class);
					startActivity(mIntent);
				} else {
					showPayDialog();
				}
			}
			break;

		default:
			break;
		}
	}

	private void showPayDialog() {
		// Reuses the update-dialog layout with its buttons relabelled as confirm and cancel.
		final Dialog dialog;
		View view;
		Button btnUpdate, btnCancel;
		ImageView imgClose;
		dialog = new Dialog(this, R.style.style_dlg_fillet);
		view = LayoutInflater.from(this).inflate(R.layout.dlg_update_apk, null);
		btnUpdate = (Button) view.findViewById(R.id.dlg_btn_update);
		btnCancel = (Button) view.findViewById(R.id.dlg_btn_cancel);
		imgClose = (ImageView) view.findViewById(R.id.loginscreen_id_close);
		btnUpdate.setText(getString(R.string.vip_screen_buy_confirm));
		btnCancel.setText(getString(R.string.vip_screen_buy_cancle));
		TextView tvMsg = (TextView) view.findViewById(R.id.dlg_message);
		// The confirmation message shows nTotal.
		tvMsg.setText(String.format(getString(R.string.vip_screen_is_buy),
				nTotal));
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The user name, nNum and strId are read when confirm is pressed, not when
						// the dialog opened.
						String strResult = DLUtils
								.payByYundou(
										SaveInfo.getStringValue(
												"user_name",
												VipActivity.this),
										String.valueOf(nNum), strId);
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 37;
							msg.obj = strResult;
							handler.sendMessage(msg);
						}
					}
				}).start();
				// The dialog closes at once; the outcome arrives later as message 37.
				dialog.dismiss();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});
		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		// The back key can cancel it, but touching outside cannot.
		dialog.setCancelable(true);
		dialog.show();
	}

	private void handlerPayByYundou(String strResult) {
		// The success text is checked first, then the failure text. Any other non-empty reply is
		// shown as it is, and null or empty shows the server-busy message.
		if (strResult != null && !strResult.equals("")) {
			if (strResult.contains(getString(R.string.vip_screen_return_success))) {
				DLUtils.showDialog(this,
						getString(R.string.vip_screen_pay_success));
			} else if (strResult
					.contains(getString(R.string.vip_screen_return_faile))) {
				DLUtils.showDialog(this,
						getString(R.string.vip_screen_pay_faile));
			} else {
				DLUtils.showDialog(this, strResult);
			}
		} else {
			DLUtils.showDialog(this, getString(R.string.dlg_error_server_busy));
		}
	}

	private void setBuyTotal() {
		setPrice(tvTotal, nTotal);
		// For example, a total of 60 with a balance of 50 shows the insufficient-yundou label,
		// which sends the next press to recharge.
		if (nTotal > nYundou) {
			btnByYundou.setText(getString(R.string.vip_screen_insufficient_yundou));
		} else {
			btnByYundou.setText(getString(R.string.vip_screen_pay_by_yundou));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the progress dialog from outliving the activity's window.
		if (dialogProducting != null && dialogProducting.isShowing()) {
			dialogProducting.dismiss();
		}
		// Clearing queued messages and nulling the handler makes pending results and late worker
		// threads skip UI work on a destroyed activity.
		handler.removeMessages(32);
		handler.removeMessages(34);
		handler.removeMessages(37);
		handler = null;
	}

	/**
	 * True only while the month edit field itself has focus; the month watcher checks it.
	 */
	boolean bMonthEditFocus = false;

	View.OnFocusChangeListener monthFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Focus on any month control selects the month package. The guard skips redrawing when
			// month is already selected.
			if (hasFocus) {
				if (nSelected != MONTH_PACKAGE_SELECTED) {
					nSelected = MONTH_PACKAGE_SELECTED;
					tvDetailDescription.setText(strMonthDiscrption);
					rltlytMonth
							.setBackgroundResource(R.drawable.cursor_rectangle_boarder_gray);
					rltlytYear.setBackgroundResource(R.drawable.vip_screen_bg);
				}
			}
			// Only the edit field changes the flag, so focus on the month buttons leaves typing
			// handling off.
			if (v.getId() == R.id.vip_screen_month_edt) {
				if (hasFocus) {
					bMonthEditFocus = true;
				} else {
					bMonthEditFocus = false;
				}
			}
		}
	};

	boolean bYearEditFocus = false;

	View.OnFocusChangeListener yearFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Mirror of the month listener: focus on any year control selects the year package and
			// its description.
			if (hasFocus) {
				if (nSelected != YEAR_PACKAGE_SELECTED) {
					nSelected = YEAR_PACKAGE_SELECTED;
					tvDetailDescription.setText(strYearDiscrption);
					rltlytYear
							.setBackgroundResource(R.drawable.cursor_rectangle_boarder_gray);
					rltlytMonth.setBackgroundResource(R.drawable.vip_screen_bg);
				}
			}
			if (v.getId() == R.id.vip_screen_year_edt) {
				if (hasFocus) {
					bYearEditFocus = true;
				} else {
					bYearEditFocus = false;
				}
			}
		}
	};
}
