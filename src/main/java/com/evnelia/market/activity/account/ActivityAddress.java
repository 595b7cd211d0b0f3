/*
 * Address-entry screen with five text fields (name, phone, province, detail, postal code), each
 * paired with a clear button, plus a login prompt and a loading/retry area. onCreate builds a
 * Handler that sends message what 0 to processHttpError and what 1 to processHttpResponse, then
 * calls initHeader, initView and initListener. When the network is available, it shows the login
 * prompt only if the Account reports no login. One shared FocusListener shows a field's clear
 * button while that field has focus, and one shared ClickListener empties the field that matches
 * the clicked button. The login button starts the login screen for a result, and any result closes
 * this screen.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

public class ActivityAddress extends Activity {

    ////////////////////////////////////////////////////////////
    // 头部
    ////////////////////////////////////////////////////////////
    /** 标题 */
    private TextView mAppTitle = null;
    private RelativeLayout mBackImgBtn = null;


    /**
     * The field at each position in this list pairs with the clear button at the same position on
     * the next line; both listeners depend on that pairing.
     */
    private EditText et_name,et_phone,et_province,et_detail,et_postalcode;
    private ImageButton ib_name_clear,ib_phone_clear,ib_province_clear,ib_detail_clear,ib_postalcode_clear;
    
    private LinearLayout layoutUnLogin ;
    private Button btnLogin  ;
    //缓冲界面
    private View mLoagdingIndicator;
    //加载失败的显示界面
    private View mRetryView;
    //加载失败的文字显示
    private TextView mRetryText;
    //加载失败界面的按钮设置
    private Button mRetryButton;
    private HttpService mHttpService;
    /** 功能请求 */
    private Handler mHttpHandler;
    
    /**
     * Uses the window token of whichever view has focus, so nothing is hidden when no view is
     * focused.
     */
    private void hideSoftInput(){
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	  //隐藏软键盘
    	  View mView = getCurrentFocus();
			 if(mView != null){
				 imm.hideSoftInputFromWindow(mView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
			 }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address);
		mHttpService = HttpService.getInstance(getApplicationContext());
		// A Handler built with no Looper binds to the thread running onCreate, the main thread, so
		// both processing methods may update views directly. Any what value other than 0 or 1 is
		// ignored.
		mHttpHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 请求失败
				case 0:
					processHttpError(msg);
					break;
				// 请求成功
				case 1:
					processHttpResponse(msg);
					break;
				default:
					break;
				}
			}
		};
		
		// The order matters: initListener reads the EditText and ImageButton fields that initView
		// assigns, and processHttpError uses the loading and retry views found there.
		this.initHeader();
		this.initView();
		this.initListener();
		// With no network, the login prompt keeps whatever visibility the layout gives it.
		if(NetworkUtil.isNetworkAvailable(getApplicationContext())){
			Account ccc = Account.getInstance(getApplicationContext());
			
    		if (ccc.isAccountLogin()) {
				layoutUnLogin.setVisibility(View.GONE);
				
    		} else {
    			layoutUnLogin.setVisibility(View.VISIBLE);
    			// The keyboard is hidden while the login prompt is shown, because the fields
    			// behind it are not meant for input yet.
    			hideSoftInput();
    			
    		}
			
		}
		
	}
	
	private void initHeader(){
		 /** 标题 */
		mAppTitle = (TextView)findViewById(R.id.header_title_tv);
		mAppTitle.setText("收货地址");
		mBackImgBtn = (RelativeLayout)findViewById(R.id.header_left_btn);
		mBackImgBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		SearchImageButton searchButton = (SearchImageButton)findViewById(R.id.banner_start_search);
		searchButton.setVisibility(View.GONE);
		ManagementImageButton downloadTipsButton = (ManagementImageButton)findViewById(R.id.download_tips);
		downloadTipsButton.setVisibility(View.GONE);
		
	}
	
	
	private void initView(){
		layoutUnLogin = (LinearLayout)findViewById(R.id.address_no_login_layout);
		// The login button is looked up inside the login prompt layout, not the whole window.
		btnLogin = (Button)layoutUnLogin.findViewById(R.id.address_no_login_btn);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToLoginActivity();
				
			}
		});
		//网络缓冲界面控件
		mLoagdingIndicator = findViewById(R.id.address_loading_indicator);
		mRetryView = findViewById(R.id.retry_layout);
		mRetryText = (TextView) findViewById(R.id.offline_hint);
		mRetryButton = (Button) findViewById(R.id.retry_button);
		// Retrying only changes the hint text to the connecting string when the network is up, or
		// shows a short toast when it is down.
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(NetworkUtil.isNetworkAvailable(getApplicationContext())){
					mRetryText.setText(R.string.connecting);
				}else{
					Toast.makeText(getApplicationContext(), R.string.retry_failed, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		//收货地址界面个控件
		et_name = (EditText) findViewById(R.id.address_username_et);
		
		ib_name_clear = (ImageButton)findViewById(R.id.address_username_ib);
		// Only the name clear button starts visible. The other four keep their layout visibility
		// until a focus change updates them.
		ib_name_clear.setVisibility(View.VISIBLE);
		et_phone = (EditText) findViewById(R.id.address_phone_et);
		// The phone class of input type brings up a numeric phone keypad.
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		
		ib_phone_clear = (ImageButton)findViewById(R.id.address_phone_ib);
		
		et_province = (EditText) findViewById(R.id.address_province_et);
		
		ib_province_clear = (ImageButton)findViewById(R.id.address_province_ib);
		
		et_detail = (EditText) findViewById(R.id.address_detail_et);
		
		ib_detail_clear = (ImageButton)findViewById(R.id.address_detail_ib);
		
		et_postalcode = (EditText) findViewById(R.id.address_postalcode_et);
		// The postal code also uses the phone keypad so that digits are easy to enter.
		et_postalcode.setInputType(InputType.TYPE_CLASS_PHONE);//普通数字键盘
		et_postalcode.setInputType(InputType.TYPE_CLASS_PHONE);//普通数字键盘
		
		ib_postalcode_clear = (ImageButton)findViewById(R.id.address_postalcode_ib);
		
		
		
		
		
		
	}
	
	private void goToLoginActivity(){
		
		Intent intent = new Intent();
		intent.setClass(this, TYActivityLogin.class);
		// Request code 10 is sent, but onActivityResult does not check it.
		startActivityForResult(intent, 10);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Every result, including RESULT_CANCELED, closes this screen, so after returning from
		// login the user must reopen the address screen.
		finish();
	}

	 /**
     * 初始化监听器
     */
    private void initListener() {
        // One listener instance serves all five fields and one serves all five buttons; each tells
        // the views apart by view id.
        FocusListener focusListener = new FocusListener();
        et_name.setOnFocusChangeListener(focusListener);
        et_phone.setOnFocusChangeListener(focusListener);
        et_province.setOnFocusChangeListener(focusListener);
        et_detail.setOnFocusChangeListener(focusListener);
        et_postalcode.setOnFocusChangeListener(focusListener);
        

        ClickListener clickListener = new ClickListener();
        ib_name_clear.setOnClickListener(clickListener);
        
        ib_phone_clear.setOnClickListener(clickListener);
        ib_province_clear.setOnClickListener(clickListener);
        ib_detail_clear.setOnClickListener(clickListener);
        ib_postalcode_clear.setOnClickListener(clickListener);
        

    }
    /**
     * Gaining focus sets the matching clear button to VISIBLE and losing focus sets it to GONE.
     * Views are matched by id, so two fields sharing an id would always hit the first matching
     * branch.
     */
    private class FocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (v.getId() == et_name.getId()) {
                	ib_name_clear.setVisibility(View.VISIBLE);
                } else if(v.getId() == et_phone.getId()){
                	ib_phone_clear.setVisibility(View.VISIBLE);
                }else if(v.getId() == et_province.getId()){
                	ib_province_clear.setVisibility(View.VISIBLE);
                }else if(v.getId() == et_detail.getId()){
                	ib_detail_clear.setVisibility(View.VISIBLE);
                }else if(v.getId() == et_postalcode.getId()){
                	ib_postalcode_clear.setVisibility(View.VISIBLE);
                }
            } else {
                if (v.getId() == et_name.getId()) {
                	ib_name_clear.setVisibility(View.GONE);
                } else if(v.getId() == et_phone.getId()){
                	ib_phone_clear.setVisibility(View.GONE);
                }else if(v.getId() == et_province.getId()){
                	ib_province_clear.setVisibility(View.GONE);
                }else if(v.getId() == et_detail.getId()){
                	ib_detail_clear.setVisibility(View.GONE);
                }else if(v.getId() == et_postalcode.getId()){
                	ib_postalcode_clear.setVisibility(View.GONE);
                }
            }
        }

    }
    
    /**
     * Setting the text to the empty string clears the field but leaves focus and clear-button
     * visibility unchanged.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == ib_name_clear.getId()) {
                et_name.setText("");
            } else if (v.getId() == ib_phone_clear.getId()) {
                et_phone.setText("");
            }else if (v.getId() == ib_province_clear.getId()) {
                et_province.setText("");
            }else if (v.getId() == ib_detail_clear.getId()) {
                et_detail.setText("");
            }else if (v.getId() == ib_postalcode_clear.getId()) {
                et_postalcode.setText("");
            }
        }
    }    

	 /**
     * 处理网络请求错误的消息
     * 
     * @param msg
     *            错误信息
     */
    protected void processHttpError(Message msg) {
    	
		// If the loading indicator is still showing, the first failure swaps it for the retry
		// view. A later failure, with the indicator already gone, only resets the retry text to
		// the offline hint, for example replacing the connecting text set by the retry button.
		if (mLoagdingIndicator.getVisibility() == View.VISIBLE) {
			// 隐藏loading界面
			mLoagdingIndicator.setVisibility(View.GONE);
			// 显示失败的重连
			mRetryView.setVisibility(View.VISIBLE);
		} else {
			// 显示重连界面为 没有连接到网络
			mRetryText.setText(R.string.offline_hint);
		}

		return;
    } 
    
    /**
     * 处理网络请求返回的消息
     * 
     * @param msg
     *            返回的消息
     */
    protected void processHttpResponse(Message msg) {
    } 
    
	
}
