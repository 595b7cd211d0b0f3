/*
 * Shows the strategy guide for one app asset, with an app row and its download button above a
 * WebView. onCreate reads the "ID" and "ASSET" extras, builds the header and app row, sets up the
 * WebView, starts the HjDataClient request and registers a package-status receiver. The request
 * listener stores the HTML in mStrategyContent and posts to mHandler, which loads it or hides the
 * spinner. The download button is redrawn from three places: mProgressHandler (a download observer
 * while resumed), mApplicationsReceiver, and mDownloadStatusHandler, which gets results of button
 * clicks.
 */
package com.evnelia.market.activity.strategy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendalia.data.HjDataClient;
import com.zendalia.data.content.raw.listener.IHjRequestItemDetailListener;
import com.zendalia.data.content.raw.strategy.HjStrategyDetail;
import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.NormalDownloadHandler;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.LogStateBean;
import com.evnelia.market.model.ViewHolder;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.view.FullScreenLoadingView;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

import java.text.NumberFormat;

/**
 * 攻略最外层的界面
 */
public class ActivityDetailStrategy extends Activity implements ICountInfo {

	public static final String DEFAULT_CONTENT_MIME = "text/html; charset=UTF-8";
	private static final String TAG = "ActivityDetailStrategy";
	private static final int MESSAGE_SUCCESS = 1;
	private static final int MESSAGE_FAILED = 2;

	private FullScreenLoadingView loadingView;
	private RelativeLayout mBackImgBtn;
	private LinearLayout layout_app;
	private TextView tv_title;
	private TextView tv_keyWords;
	private String mStrategyId = "";
	private String mStrategyContent = "";
	private Asset mAsset;
	private String mAction = "";
	private String parentType;

	private WebView mContentWebView = null;
	private ImageDownloader mImageDownloader;
	
	/**
	 * Runs the UI side of the strategy request; onSuccess sets mStrategyContent before posting
	 * MESSAGE_SUCCESS, so the content is ready when it is read here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case MESSAGE_SUCCESS:
				try {
					// Images are blocked only off Wi-Fi and only when the "checkbox_display_icons"
					// preference is true; on Wi-Fi they always load.
					boolean blockImgLoad = false;
					if (!NetworkUtil.isWifiNetworkAvailable(getApplicationContext())) { // 当前状态为非Wi-Fi状态
						boolean load_image = PreferenceUtil.getBoolean(
								getApplicationContext(),
								"checkbox_display_icons", false);
						blockImgLoad = load_image;
					}

					/*
					 * 加载完数据显示界面
					 */
					mContentWebView.getSettings().setBlockNetworkImage(
							blockImgLoad);
					mContentWebView.loadDataWithBaseURL("", mStrategyContent,
							"text/html", "utf-8", null);
					loadingView.setVisibility(View.GONE);
					mContentWebView.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// On failure only the spinner is hidden; the WebView is not made visible here.
			case MESSAGE_FAILED:
				loadingView.setVisibility(View.GONE);
				break;
			}
		}
	};
	/**
	 * Created in initHeaderAndTail; stays null when onCreate finishes early, which is why every
	 * refresh path checks it.
	 */
	public ViewHolder vh;
	/**
	 * Ignores msg.what, so any message, including the 106 sent from onResume, redraws the button
	 * for mAsset.
	 */
	private Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (vh != null) {
				try {					
				NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(),
						0, mAsset, vh);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Registered in onCreate for package status changes and unregistered in onDestroy; each
	 * broadcast redraws the button.
	 */
	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (vh != null) {
				try {					
				NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(),
						0, mAsset, vh);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();

		// 初始化参数
		mStrategyId = intent.getStringExtra("ID");
		mAsset =(Asset) intent.getSerializableExtra("ASSET");
		try {			
		parentType = intent.getStringExtra("parent_type");
		} catch (Exception e) {
			parentType = "";
			e.printStackTrace();
		}
		// Exits before setContentView and before the receiver is registered, so later cleanup must
		// cope with missing views and receiver.
		if (TextUtils.isEmpty(mStrategyId) || mAsset==null) {
			finish();
			return;
		}

		// Must exist before initHeaderAndTail, which uses it to load the asset icon.
		mImageDownloader = new ImageDownloader(
				getApplicationContext());

		setContentView(R.layout.activity_strategy_detail);
		FullScreenTheme.initBar(this);

		// 执行初始化的任务
		initHeaderAndTail();

		initWebView();

		// 请求数据
		requestStrategyDetail();

		registerIntentReceivers();
	}

	private void initWebView() {
		loadingView = ((FullScreenLoadingView) findViewById(R.id.loading_indicator));
		mContentWebView = ((WebView) findViewById(R.id.detail_content));
		WebSettings setting = mContentWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setDefaultTextEncodingName("UTF-8");
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	}

	private void initHeaderAndTail() { // 设置头部和尾部
		tv_title = (TextView) findViewById(R.id.header_title_tv);
		// 标题栏
		tv_title.setText(mAsset.name + "攻略");
		mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		mBackImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityDetailStrategy.this.finish();
			}
		});
		SearchImageButton sim = (SearchImageButton) findViewById(R.id.banner_start_search);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sim.setLayoutParams(layoutParams);
		sim.setImageResource(R.drawable.search_btn_selector);
		((ManagementImageButton) findViewById(R.id.download_tips))
		.setVisibility(8);
		layout_app = (LinearLayout) findViewById(R.id.strategy_app_layout);
		vh = ViewHolder.createViewHolder(layout_app);
		vh.listType = "app.list.game";
		mImageDownloader.download(mAsset.iconUrl, vh.thumbnail, ImageDownloader.IMAGE_TYPE_ICON);
		vh.title.setText(mAsset.name);
		vh.size.setVisibility(View.VISIBLE);
		vh.size.setText(mAsset.sizeStr);
		vh.size.setTextColor(getResources().getColor(R.color.asset_info_color));
		// The play count is shown only when positive; for example 25000 shows " | 2万人在玩".
		if (mAsset.downloadCountMax > 0) {
			String num = getNum(mAsset.downloadCountMax);
			vh.count.setVisibility(View.VISIBLE);
			vh.count.setText(" | " + num + "人在玩");
		}
		vh.descripTV.setVisibility(View.VISIBLE);
		vh.descripTV.setText(mAsset.shortDescription);
		vh.operation.setOnClickListener(listener);
		NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(), 0, mAsset, vh);
	}

	/**
	 * Integer division truncates: 9999 gives "9999", 25000 gives "2万", 150000000 gives "1亿". The
	 * branches cover every int, so the initial "0" is always replaced; negatives fall into the
	 * first branch.
	 */
	private String getNum(int downloadCountMax) {
		String res="0";
		if (downloadCountMax < 10000) {
			res = downloadCountMax+"";
		}
		else if (downloadCountMax>=10000&&downloadCountMax<100000000) {
			res = (downloadCountMax / 10000) +"万";
		}else if (downloadCountMax>=100000000) {
			res = (downloadCountMax / 100000000) +"亿";
			
		}
		return res;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		if (mContentWebView != null) {
			mContentWebView.resumeTimers();
			mContentWebView.onResume();
		}
		// Paired with the unregister in onPause, so progress updates arrive only while the screen
		// is in front.
		NormalDownloadHandler.registerContentDownloadObserver(this,
				mProgressHandler);
		if (vh != null) {			
		// Forces one refresh on return, since state may have changed while the observer was
		// unregistered.
		mProgressHandler.sendEmptyMessage(106);
		}
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(
				"com.evnelia.market.PACKAGE_STATUS_CHANGED");
		registerReceiver(mApplicationsReceiver, filter);

	}

	private void unregisterIntentReceivers() {
		try {
			unregisterReceiver(mApplicationsReceiver);
		} catch (IllegalArgumentException e) {
			// 未注册时（如参数缺失提前结束）忽略
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mContentWebView != null) {
			mContentWebView.pauseTimers();
			mContentWebView.onPause();
			// The cache is cleared on every pause, so a resumed page may refetch its resources.
			mContentWebView.clearCache(true);
		}
		NormalDownloadHandler.unregisterContentDownloadObserver(this,
				mProgressHandler);
	}

	@Override
	protected void onDestroy() {
		// 释放webview
		if (mContentWebView != null) {
			// The WebView is destroyed before the receiver is removed and before super.onDestroy.
			mContentWebView.destroy();
		}

		unregisterIntentReceivers();
		super.onDestroy();
	}

	/**
	 * onSuccess only stores the content; all view work is deferred to mHandler.
	 */
	private void requestStrategyDetail() {
		android.util.Log.d(TAG, "%%%%%%%requestStrategyDetail%%%%%%%");
		// 设置监听
		IHjRequestItemDetailListener<HjStrategyDetail> listener = new IHjRequestItemDetailListener<HjStrategyDetail>() {
			@Override
			public void onSuccess(HjStrategyDetail strategyDetail) {
				// 获取攻略
				mStrategyContent = strategyDetail.content;

				// 切换UI线程
				mHandler.sendEmptyMessage(MESSAGE_SUCCESS);
			}

			@Override
			public void onFailed(int httpStatusCode, int errorCode,
					String errorMessage) {
				android.util.Log.w(TAG, "requestStrategyDetail-onFailed "
						+ "httpStatusCode = " + httpStatusCode + ";"
						+ "errorCode = " + errorCode + ";" + "errorMessage = "
						+ errorMessage);
				mHandler.sendEmptyMessage(MESSAGE_FAILED);
			}
		};
		// 请求
		HjDataClient.getInstance(this).requestStrategyDetail(listener,
				mStrategyId);
	}

	private String getStyle() {
		String style = "";
		return style;
	}
	@Override
	public String getActivityName() {
		return null;
	}

	/**
	 * Appends "20" to parentType; for example "3" gives "320", and a null parentType gives
	 * "null20" because StringBuilder appends null as "null".
	 */
	@Override
	public String getActivityType() {
		StringBuilder sb = new StringBuilder();
		sb.append(parentType);
		sb.append("20");
		return sb.toString();
	}
	
	/**
	 * For request 317 the apk URL is read from the detailed asset JSON, stored on mAsset when
	 * found, and the click is replayed with mAction saved by the button listener. For request 888
	 * the result is parsed as a log state and passed to GlobalUtil; parse errors are only printed.
	 */
	public void processHttpResponse(Message msg) {
		HttpManager.QueuedRequest qr = null;
		int id;

		switch (msg.what) {
		case 1:
			qr = (HttpManager.QueuedRequest) msg.obj;
			id = qr.requestId;
			if (id == 317) {
				// 处理Adapter中返回的结果
				Log.d(TAG, "adapter processHttpResponse id=" + id);
				String apkUrl = JsonUtils.getApkUrlFromDetailedAsset(
						getApplicationContext(), (String) qr.result);
				if (apkUrl != null) {
					mAsset.apkUrl = apkUrl;
					Log.d(TAG,"apkUrl="+apkUrl);
				}
				// 进行单击处理
				NormalDownBtnHandler.handleListItemBtnClick(getApplicationContext(),
						mDownloadStatusHandler, mAsset,
						mAction, 0, new Page(),getActivityType());
			} else if (id == 888) {
				Log.i("zzw", "addDownloadStateLogToTY list"+qr.result);
				LogStateBean logState=null;
				try {
					logState = JsonUtils.getLogState(qr.result.toString());
					GlobalUtil.handleLogState(getApplicationContext(), logState);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			break;
		}
	}

	protected void processHttpError(Message msg) {

	}

	/**
	 * Given to handleListItemBtnClick as its callback: what 1 routes to processHttpResponse, 0 to
	 * processHttpError, and all other codes redraw the button.
	 */
	protected Handler mDownloadStatusHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
			int id = 0; // reponse id
			if (qr != null) {
				id = qr.requestId;
			}

			switch (msg.what) {
			case 1:
				processHttpResponse(msg);
				break;
			case 0:
				processHttpError(msg);
				break;
			case 4:
				NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(),
						0, mAsset, vh);
				break;
			case 106:
				// Drops queued 106 messages so a burst of them yields one redraw.
				mDownloadStatusHandler.removeMessages(106);
				NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(),
						0, mAsset, vh);
				break;
			default:
				NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(),
						0, mAsset, vh);
				break;
			}
		}
	};
	/**
	 * The tag is split on "-" and its second part is the action, for example "x-y" gives "y";
	 * empty tags or tags without "-" are ignored.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String action = null;
			String tag = (String) v.getTag();
			if(!TextUtils.isEmpty(tag)){
				if (tag.indexOf("-") != -1) {
					String[] split = tag.split("-");
					action = split[1];
				} else {
					return;
				}
			}else{
				return;
			}
			if (mAsset != null) {
				// Saved so a later 317 response can replay the same action.
				mAction = action;
				// Uses the parent activity as context when embedded, otherwise the application
				// context.
				NormalDownBtnHandler.handleListItemBtnClick(getParent()==null?getApplicationContext():ActivityDetailStrategy.this.getParent(),
						mDownloadStatusHandler, mAsset,
						action, 0,new Page(),getActivityType());					
			}
		}
	};
	/**
	 * Five slots reused by initStar, one per star.
	 */
	private ImageView[] mStarView = new ImageView[5];

	/**
	 * Above 1 MiB the size is a float with up to two decimals, for example 1572864 gives "1.5M";
	 * otherwise kilobytes are truncated by integer division, so 1536 gives "1K". Exactly 1048576
	 * takes the second branch and formats 1024 with locale grouping, such as "1,024K".
	 */
	private String getSizeStr(int mSize) {
		String sizeStr = null;
		NumberFormat numberFormat = NumberFormat.getInstance();
		if (mSize > 1024 * 1024) {
			numberFormat.setMaximumFractionDigits(2);
			sizeStr = numberFormat.format((float) mSize / (1024 * 1024)) + "M";
		} else {
			numberFormat.setMaximumFractionDigits(0);
			sizeStr = numberFormat.format(mSize / 1024) + "K";
		}
		return sizeStr;
	}

	/**
	 * The first score stars are filled and the rest disabled, so a score of 5 or more fills all
	 * and 0 or less fills none; each star gets a 2dp right margin converted to pixels.
	 */
	private void initStar(LinearLayout starLayout, int score) {
		starLayout.setVisibility(View.VISIBLE);
		starLayout.removeAllViews();
		for (int i = 0; i < 5; i++) {
			mStarView[i] = new ImageView(getApplicationContext());
			if (i < score)
				mStarView[i]
						.setBackgroundResource(R.drawable.recommend_star_normal);
			else
				mStarView[i]
						.setBackgroundResource(R.drawable.recommend_star_disable);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			float density = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
							.getDisplayMetrics());
			lp.rightMargin = (int) density;
			starLayout.addView(mStarView[i], lp);
		}
	}
}
