/*
 * Lets the user choose how many yundou to buy and passes the resulting amount to
 * RechargeTypeActivity for payment. onResume asks DLUtils.getPoint for the balance, and the reply
 * reaches the handler, where handleYundou parses it into the balance label. The quantity is kept
 * in nYundouNumber and the amount in nTotal. The add and cut buttons and typing in the field all
 * update both values, and the pay button reads nTotal.
 */
package com.lornelia.cloudtv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornelia.utils.DLUtils;
import com.lornelia.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity implements
		View.OnClickListener {
	private Button btnYundouAdd;
	private Button btnYundouCut;
	private RelativeLayout rltlytYundou;
	private TextView tvSelectYundou;
	private TextView tvYundouPrice;
	private TextView tvTotal;
	private EditText editYundouNum;
	private Button btnGotoBuy;
	/**
	 * Unit price used in every total, so at 1 the amount equals the quantity.
	 */
	private int nYundouPrice = 1;
	/**
	 * Balance shown until the server reply arrives; handleYundou overwrites it.
	 */
	private int nYundou = 5;
	/**
	 * Tracks whether the quantity field has focus, so the text watcher parses text the user types
	 * but not text the buttons write while focus is elsewhere.
	 */
	private boolean bYundouEditFocus = false;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				case 32:	
					String str = (String)msg.obj;							// 获取云豆余额的回应处理
					Log.d("JP", "RechargeActivity-->yundou:"+str);
					handleYundou(str);
				break;
			}
		}
	};
	
	/**
	 * 云豆余额的回应处理
	 * @param strYundou
	 */
	public void handleYundou(String strYundou){
		try{
			// The reply is a JSON object whose "ext" field holds the balance as a string, so
			// {"ext":"20"} shows 20. A malformed reply or a missing field goes to the catch block
			// and shows a server-busy dialog.
			JSONObject jobjYundou = new JSONObject(strYundou);  
			nYundou = Integer.parseInt(jobjYundou.getString("ext"));
			setYundouBalance(nYundou);
		}catch(JSONException e){  
			e.printStackTrace();
			DLUtils.showDialog(RechargeActivity.this, 
					getString(R.string.dlg_error_server_busy));
		} 
		
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initView();
    }
    
    @Override
    protected void onResume() {
    	super.onResume(); 
    	// Runs on every resume, so the balance is fetched again whenever the screen returns to the
    	// foreground, for example after the payment screen closes.
    	DLUtils.getPoint(handler,RechargeActivity.this);
    }
    @Override
    public void initView(){
    	super.initView();
    	tvTittle.setText(getString(R.string.recharge_screen_title));
    	btnYundouAdd = (Button)findViewById(R.id.recharge_screen_yundou_add);
    	btnYundouCut = (Button)findViewById(R.id.recharge_screen_yundou_cut);
    	tvYundouPrice = (TextView)findViewById(R.id.recharge_screen_yundou_price);
    	editYundouNum = (EditText)findViewById(R.id.recharge_screen_yundou_edt);
    	rltlytYundou = (RelativeLayout)findViewById(R.id.recharge_screen_yundou);
    	tvSelectYundou = (TextView)findViewById(R.id.recharge_screen_select_yundou);
    	btnGotoBuy = (Button)findViewById(R.id.vip_screen_goto_pay);
    	tvTotal = (TextView)findViewById(R.id.vip_screen_pay_total);
    	
    	// Starts with the default balance and a zero total until the server reply and user input
    	// arrive.
    	setYundouBalance(nYundou);
    	setPrice(tvYundouPrice, nYundouPrice);
    	setPrice(tvTotal, 0);
    	
    	btnYundouAdd.setOnClickListener(this);
    	btnYundouCut.setOnClickListener(this);
    	btnGotoBuy.setOnClickListener(this);
    	editYundouNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	bYundouEditFocus = true;
                } else {
                	bYundouEditFocus = false;
                }
            }
        });
    	editYundouNum.requestFocus();
    	
    	editYundouNum.addTextChangedListener(new TextWatcher(){
    		@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only typed, non-empty text is parsed, so typing "12" at price 1 gives a quantity
				// of 12 and a total of 12. Clearing the field leaves both values as they were, and
				// the total label is redrawn in every case.
				if(bYundouEditFocus && !s.toString().trim().equals("")){
					nYundouNumber = Integer.parseInt(s.toString().trim());
					nTotal = nYundouNumber*nYundouPrice;
				}
				setPrice(tvTotal, nTotal);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
    		
    	});
    		
    	rltlytYundou.setBackgroundResource(R.drawable.cursor_rectangle_boarder_gray);
    }
    
    private void setPrice(TextView tvPrice, int nPrice){
    	tvPrice.setText(String.format(getString(R.string.recharge_screen_price), nPrice));
    }
    private void setYundouBalance(int nYundou){
    	tvSelectYundou.setText(
    		String.format(getString(R.string.recharge_screen_select_yundou), nYundou));
    } 
    
    
    /**
     * Shared by the text watcher and onClick; every path that changes the quantity also sets the
     * total to the quantity times nYundouPrice.
     */
    int nYundouNumber = 0;
    int nTotal = 0;
    @Override
	public void onClick(View v) {
    	Intent rechargeTypeIntent;
		switch(v.getId()){
			case R.id.recharge_screen_yundou_cut:
				// Decrementing stops at zero, so the quantity never goes negative; the add button
				// has no upper limit.
				if(nYundouNumber > 0){
					nYundouNumber--;
					editYundouNum.setText(new StringBuilder("").append(nYundouNumber).toString());
					nTotal = nYundouNumber*nYundouPrice;
					setPrice(tvTotal, nTotal);
				}
				break;
			case R.id.recharge_screen_yundou_add:
				nYundouNumber++;
				editYundouNum.setText(new StringBuilder("").append(nYundouNumber).toString());
				nTotal = nYundouNumber*nYundouPrice;
				setPrice(tvTotal, nTotal);
				break;
			case R.id.vip_screen_goto_pay:
				// A zero amount is refused with a toast. Otherwise the amount is sent as the
				// "totalMoney" string extra, which RechargeTypeActivity reads in its initView.
				if(nTotal == 0){
					DLUtils.showToast(RechargeActivity.this, getString(R.string.recharge_screen_yundou_not_zero));
					return;
				}
				rechargeTypeIntent = new Intent(RechargeActivity.this,RechargeTypeActivity.class);
				rechargeTypeIntent.putExtra("totalMoney", new StringBuilder("").append(nTotal).toString());
				startActivity(rechargeTypeIntent);
				break;
		}
	}

	
}
