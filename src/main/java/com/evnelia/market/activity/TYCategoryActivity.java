/*
 * Fetches the category list over HTTP and shows a loading view or a retry area until a usable
 * response arrives, then hands the raw JSON to a TYCategoryFragment placed over the content area.
 * initComponents must run before initDatas, because the request posts its outcome to mHttpHandler.
 * The handler reads msg.what: 0 means a network error and 1 carries a QueuedRequest.
 * processHttpResponse sends responses that match HTTP_REQUEST_ID_GETCATEGORY to handleJson.
 * handleJson parses the JSON only to check that it is valid, and the fragment parses it again.
 */
package com.evnelia.market.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Category;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.view.FullScreenLoadingView;

import java.util.ArrayList;

public class TYCategoryActivity extends FragmentActivity {

	private LinearLayout.LayoutParams mLayoutParams;
	private LinearLayout mRetryArea;
	private TextView mRetryTips;
	private Button mRetryBtn;
	private TYCategoryFragment mFragmentApp;
	private int offset = 0;
	private int bmpW;

	private FullScreenLoadingView mLoading;
	private HttpService mHttpService;
	private Handler mHttpHandler;
	/**
	 * Tag passed with the request and matched in processHttpResponse to route the reply.
	 */
	private final int HTTP_REQUEST_ID_GETCATEGORY = 1001;
	private ArrayList<Category> datas = null;
	/**
	 * Raw body of the last response. It must be set before showComponentsView runs so the fragment
	 * receives it.
	 */
	private String mJson = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates the service and handler first, since initDatas, at the end of onCreate, needs
		// both.
		initComponents();
		Log.v("ty_trace","TYCategoryActivity onCreate");
		setContentView(R.layout.ty_categorylist_layout2);
		initViews();
		initActions();
		initDatas();

	}

	private void initActions() {
		mRetryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtil.isNetworkAvailable(TYCategoryActivity.this)) {
					GlobalUtil.shortToast(TYCategoryActivity.this, R.string.retry_failed);
				} else {
					mRetryTips.setText(R.string.connecting);
					/** 显示加载界面，开始请求数据 */
					initDatas();
				}
			}
		});
	}

	private void initViews() {
		mRetryArea = (LinearLayout) findViewById(R.id.retry_layout);
		mRetryTips = (TextView) findViewById(R.id.offline_hint);
		mRetryBtn = (Button) findViewById(R.id.retry_button);
		mLoading = (FullScreenLoadingView) findViewById(R.id.category_http_loading);
	}

	private void initDatas() {
		Log.d("ty_debug", "initDatas");
		if (!NetworkUtil.isNetworkAvailable(this)) {
			// Only GONE is switched to VISIBLE, so an INVISIBLE retry area stays invisible.
			int flag = mRetryArea.getVisibility();
			mRetryArea.setVisibility(flag == View.GONE ? View.VISIBLE : flag);
		} else {
			int flag = mLoading.getVisibility();
			mLoading.setVisibility(flag == View.GONE ? View.VISIBLE : flag);
			// The result arrives later on mHttpHandler, tagged with this id.
			mHttpService.requestTYCategory(mHttpHandler, HTTP_REQUEST_ID_GETCATEGORY);
		}
	}

	private void handleJson(String json) {
		Log.i("ty_debug", "handleJson json" + json);

		// A null result means the body could not be parsed. In that case a toast is shown and the
		// loading view and retry area are left as they are.
		datas = JsonUtils.getTYCategoryList(json, -1);
		if (datas == null) {
			GlobalUtil.shortToast(this, "服务器返回数据出错");
		} else {
			/* 显示数据界面 */
			showComponentsView();
			mLoading.setVisibility(View.GONE);
			mRetryArea.setVisibility(View.GONE);
		}
	}

	private void initComponents() {
		mHttpService = HttpService.getInstance(this);
		// A Handler built with no Looper argument binds to the creating thread's looper, here the
		// main thread from onCreate, so handleMessage may touch views.
		mHttpHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Log.d("ty_debug", "TYCategoryActivity handleMessage msg.what =" + msg.what);
				// Network failure: hides the spinner and shows the retry area so the button can
				// call initDatas again.
				if (msg.what == 0) {
					GlobalUtil.shortToast(TYCategoryActivity.this, "网络错误");
					mLoading.setVisibility(View.GONE);
					mRetryArea.setVisibility(View.VISIBLE);
				}

				// Only what == 1 with a non-null obj is processed. Any other value is ignored.
				if (msg.what == 1)
					if (msg.obj != null) {
						HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
						processHttpResponse(qr);
					}
			}

			private void processHttpResponse(HttpManager.QueuedRequest qr) {
				Log.d("ty_debug", "TYCategoryActivity processHttpResponse qr.requestId =" + qr.requestId);
				switch (qr.requestId) {

				case HTTP_REQUEST_ID_GETCATEGORY:
					// The result is cast to String and stored before handleJson, because
					// showComponentsView reads mJson, not the parameter.
					mJson = (String) qr.result;
					Log.d("ty_debug", "TYCategoryActivity processHttpResponse json ="+mJson);
					handleJson(mJson);
					break;
				}
			}
		};

	}

	private void showComponentsView() {
		// Every usable response replaces the fragment over android.R.id.content. mJson must already
		// be set, because the fragment reads it when its view is created.
		mFragmentApp = new TYCategoryFragment();
		mFragmentApp.setJson(mJson);
		try {
			// commitAllowingStateLoss lets the replace go through even after the activity has
			// saved its state. Any other exception is printed and swallowed, and the data view is
			// then not shown.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragmentApp)
					.commitAllowingStateLoss();
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ty_debug", "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("F onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("F onRestart");
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ty_debug", "TYCategoryActivity onResume");

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("ty_debug", "TYCategoryActivity onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("ty_debug", "TYCategoryActivity onStop");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("ty_debug", "TYCategoryActivity onTouchEvent");

		return super.onTouchEvent(event);
	}


}
