/*
 * Shows a topic screen whose layout, request and list handling are chosen by the integer extra
 * topic_type: 251 and 252 load one topic's apps, 253 pages through a list of topics, and 254 shows
 * a recommended topic with one-key download and skip buttons. onCreate reads the extras, initView
 * builds the layout for the type, and initData sends an HttpService request tagged with a cache
 * id. Results come back through mHttpHandler, where what 0 goes to processHttpError and what 1 to
 * processHttpResponse, which switches on that id. mProgressHandler, registered in onResume and
 * removed in onPause, refreshes rows on download progress. The one-key button toggles between
 * start-all and pause-all through the shared counter MarketApplication.hasClickAllStart, which
 * checkButtonState resets from package states.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.imageloader.YYHImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.NormalDownloadHandler;
import com.evnelia.market.activity.ActivityMainV2;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.model.TYTopic;
import com.evnelia.market.online.HttpManager.QueuedRequest;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.service.WlanLeisureDownloadService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.UpdateUtil;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.widget.DialogWarning;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 推荐专题
 */
public class ActivityAdvert extends Activity implements
		OnItemClickListener,ICountInfo {

	private final String TAG = ActivityAdvert.class.getSimpleName();

	private Context mContext;

	private ListView mListView;

	private RelativeLayout mBackIB;

	private TextView mTitleTV;

	private ImageView mAdvertIM;

	/**
	 * Stays null until the first successful response builds it; mProgressHandler and onResume
	 * check for null before refreshing.
	 */
	private TYBaseAdapter mAppListAdapter;

	/**
	 * Backs the adapter directly: detail responses replace it, while paging appends to the same
	 * instance so notifyDataSetChanged shows the new rows.
	 */
	private ArrayList<Asset> mAllAppasset;

	private Handler mHttpHandler;

	private View mProgressIndicator;

	private View mRetryView;

	private Button mRetryButton;

	private HttpService mHttpService;

	private TextView mAdvertTips;
	
	// id to request detail topic
	private final int CACHE_ID_TOPIC_DETAIL_LIST = 1001;
	// id to request topic list with paging load
	private final int CACHE_ID_TOPIC_ALL_LIST = 1002;
	// id to request recommended topic
	private final int CACHE_ID_TOPIC_RECOMMEND_LIST = 1003;
	
	/**
	 * Defaults to -1 when the extra is missing; it is copied into every loaded asset's
	 * parentTopicId.
	 */
	private int mIntentTopicId;
	
	private String mIntentTopicName;

	/**
	 * Once true, the type 253 branch of initData returns at once and the scroll listener removes
	 * the footer.
	 */
	private boolean mReachEnd;

	// 实际取到的数量
	private int total;

	// 获取列表的开始索引
	private int startIndex;

	// 每次取的数量
	private static final int COUNT_PER_TIME = 15;

	/**
	 * Guards paging against overlapping requests: set before a page request, cleared on error or
	 * after the page is merged.
	 */
	private boolean inflatingAppList;

	private View mFooterView;

	private View mFooterLoadingView;

	private View mFooterRetryView;

	private TextView tvEmpty;

	private View mDiverView;

	private View mOneKeyInstallViewTop;

	private TextView mDownloadBtnTop;

	private TextView mMermoryLeftTVTop;

	private TextView mSDLeftTVTop;

	private TextView mAppNeedSpaceTVTop;

	private TextView mDownloadBtn;

	private TextView mMermoryLeftTV;

	private TextView mSDLeftTV;

	private TextView mAppNeedSpaceTV;

	private TextView mRetryText;

	private String stateStr;

	/**
	 * Stored only when a request fails while the full-screen progress indicator is showing; the
	 * retry button resubmits it instead of calling initData.
	 */
	private QueuedRequest failedHttpRequest = null;

	/**
	 * Always overwritten in onCreate, where a missing extra gives 251; initView, initData,
	 * onItemClick and getActivityType all branch on it.
	 */
	private int mTopicType = 0;

	/**
	 * Advances by COUNT_PER_TIME per page response, whatever the page size, and is used only for
	 * end detection.
	 */
	private int mNextIndexStart = 0;

	/**
	 * Set only after initView and initData have run, so the first request passes false and only
	 * later requests such as retries pass true.
	 */
	private boolean mIsFromUmengClick = false;

	// 以下专为专题推荐
	private RelativeLayout layoutHead;

	private LinearLayout layoutRecommendTail;

	// 全部安装键
	private Button btnOneKey;

	// 跳过键
	private Button btnOpen;

	// 引导版本
	private int guideVersion = 0;

	private String parentType;

	/**
	 * Extras must be read before initView and initData, because both branch on the topic type, and
	 * both handlers must exist before the first request can answer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		mHttpService = HttpService.getInstance(this);
		// Built on the UI thread without an explicit Looper, so HttpService results are handled on
		// the main thread.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					processHttpError(msg);
					break;
				case 1:
					processHttpResponse(msg);
					break;
				}
			}
		};
		// Any message only refreshes the list rows; the message content is not read.
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 更新下载进度
				if (mAppListAdapter != null) {
					mAppListAdapter.notifyDataSetChanged();
				}
			}
		};
		setContentView(R.layout.activity_advert_list);
		mIntentTopicId = getIntent().getIntExtra("topic_id", -1);
		mIntentTopicName = getIntent().getStringExtra(
				"topic_name");
		mTopicType = getIntent().getIntExtra("topic_type",
				251);
		guideVersion = getIntent().getIntExtra("guideVersion", 0);
		
		// getStringExtra returns null rather than throwing for a missing key, so parentType can
		// still be null after this block.
		try {
			parentType = getIntent().getStringExtra("parent_type");
		} catch (Exception e) {
			parentType = "";
			e.printStackTrace();
		}

		Log.d(TAG, "onCreate mIntentTopicId=" + mIntentTopicId
				+ " mIntentTopicName " + mIntentTopicName + " mTopicType "
				+ mTopicType);
		// 进入专题推荐时设置环境
		if(mTopicType == 254){
			try {
				// 停止所有下载,重置标志位,查询标志位
				UpdateUtil.stopAllWlanLeisureAppDownload(this);
				// 停止Service
				Intent intent_update = new Intent(this,
						WlanLeisureDownloadService.class);
				stopService(intent_update);
				PreferenceUtil.putBoolean(this,
						"wlan_leisure_notification", false);

				UpdateUtil.clear(getContentResolver());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			FullScreenTheme.initBar(this);
		}
		initView();
		initData();
		// 推送点击的统计
		try {
			if (getIntent().hasExtra("msg.push.track")) {
				String clickMsg;
				clickMsg = getIntent().getStringExtra("msg.push.track");

				Log.d("ActivityAdvert", "clickMsg=" + clickMsg);
				UMessage msg = new UMessage(new JSONObject(clickMsg));
				UTrack.getInstance(this).trackMsgClick(msg);
				mIsFromUmengClick = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so progress messages are not processed while
		// the activity is paused.
		NormalDownloadHandler.unregisterContentDownloadObserver(this,
				mProgressHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The result is set to OK only for launches that came from a push click.
		if(getIntent().hasExtra("msg.push.track")){
			this.setResult(Activity.RESULT_OK);
		}
	}

	// 响应back
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");

		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 当前无网络时,显示重试页
		if (!NetworkUtil.isNetworkAvailable(this)
				&& (mListView.getAdapter() == null || mListView.getAdapter()
						.isEmpty())) {
			mProgressIndicator.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mRetryText.setText(R.string.offline_hint);
			mRetryView.setVisibility(View.VISIBLE);
		}
		// Download or install states may have changed while paused, so the one-key label is
		// recomputed before the rows are refreshed.
		checkButtonState();
		if (mAppListAdapter != null)
			mAppListAdapter.notifyDataSetChanged();
		NormalDownloadHandler.registerContentDownloadObserver(this,
				mProgressHandler);		
	}

	private Handler mProgressHandler;

	/**
	 * Initialize all kinds of view
	 */
	private void initView() {
		mBackIB = (RelativeLayout) findViewById(R.id.header_left_btn);
		mBackIB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LayoutInflater mLayoutInflater = LayoutInflater.from(this);
		mListView = (ListView) findViewById(android.R.id.list);
		mTitleTV = (TextView) findViewById(R.id.header_title_tv);
		// Type 253 gets a fixed title, type 254 hides the whole header bar, and every other type
		// shows the topic name.
		if (mTopicType == 253) {
			mTitleTV.setText("专题推荐");
		} else if (mTopicType == 254) {
			layoutHead = (RelativeLayout) findViewById(R.id.layout_head);
			layoutHead.setVisibility(View.GONE);
		} else {
			mTitleTV.setText(mIntentTopicName);
		}

		// 专题里面置顶的一键安装栏
		mOneKeyInstallViewTop = findViewById(R.id.top_one_key_install);
		mDiverView = findViewById(R.id.top_bottom_view);
		mMermoryLeftTVTop = (TextView) findViewById(R.id.mermory_left);
		mSDLeftTVTop = (TextView) findViewById(R.id.sd_left);
		mAppNeedSpaceTVTop = (TextView) findViewById(R.id.need_space);
		mDownloadBtnTop = (TextView) findViewById(R.id.download_tv);
		((TextView) findViewById(R.id.operation))
				.setText(R.string.one_key_install);
		mProgressIndicator = findViewById(R.id.asset_list_fullscreen_loading_indicator);
		
		//专题失败 重试view
		mRetryView = findViewById(R.id.retry_layout);
		mRetryText = (TextView) findViewById(R.id.offline_hint);

		// 按专题类型采用不同的专题模板
		if (mIntentTopicId == MarketConstants.ESSENTIAL_APPS_TOPIC_ID
				&& mTopicType == 251) {
			View topicHeaderView = mLayoutInflater.inflate(
					R.layout.topic_headerview, null);
			mListView.addHeaderView(topicHeaderView);
			View headerView = mLayoutInflater.inflate(R.layout.one_key_install,
					null);
			mListView.addHeaderView(headerView);
			mDownloadBtn = (TextView) headerView.findViewById(R.id.download_tv);
			((TextView) headerView.findViewById(R.id.operation))
					.setText(R.string.one_key_install);
			mMermoryLeftTV = (TextView) headerView.findViewById(R.id.mermory_left);
			mSDLeftTV = (TextView) headerView.findViewById(R.id.sd_left);
			mAppNeedSpaceTV = (TextView) headerView.findViewById(R.id.need_space);
			mAdvertIM = (ImageView) topicHeaderView
					.findViewById(R.id.advert_view);
			String leftMemery = getString(R.string.memory_space_left)
					+ Formatter.formatFileSize(this,
							FileUtil.getSystemFreespace());
			mMermoryLeftTV.setText(leftMemery);
			mMermoryLeftTVTop.setText(leftMemery);

			String leftSD = getString(R.string.sd_space_left)
					+ Formatter.formatFileSize(this,
							FileUtil.getSDCardFreespace());
			mSDLeftTV.setText(leftSD);
			mSDLeftTVTop.setText(leftSD);
			// 处理添加置顶的一键安装键
			mListView.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// firstVisibleItem reaches 1 once the banner header has scrolled off, so from
					// then on the pinned install bar stands in for the scrolled-away row.
					if (firstVisibleItem >= 1) {
						mOneKeyInstallViewTop.setVisibility(View.VISIBLE);
						mDiverView.setVisibility(View.VISIBLE);
					} else {
						mOneKeyInstallViewTop.setVisibility(View.GONE);
						mDiverView.setVisibility(View.GONE);
					}
				}
			});
		} else if (mTopicType == 253) {
			//处理精品推荐的分页加载
			mListView.setOnScrollListener(scrollListener);
			mFooterView = LayoutInflater.from(mContext).inflate(
					R.layout.asset_list_footer, null);
			mFooterLoadingView = mFooterView.findViewById(R.id.loading_layout);
			mFooterLoadingView.setVisibility(View.GONE);
			mFooterRetryView = mFooterView.findViewById(R.id.footer_retry_view);
			mFooterRetryView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mFooterRetryView.setVisibility(View.GONE);
					mFooterLoadingView.setVisibility(View.VISIBLE);
					initData();
				}
			});
			tvEmpty = (TextView) findViewById(R.id.list_empty);
			mListView.addFooterView(mFooterView);
			mListView.setOnItemClickListener(this);
		} else if (mTopicType == 254) {
			Log.v(TAG, "mTopicType " + mTopicType);
			layoutRecommendTail = (LinearLayout) findViewById(R.id.layout_recommend_tail);
			layoutRecommendTail.setVisibility(View.VISIBLE);

			btnOpen = (Button) findViewById(R.id.btn_open);
			btnOpen.setOnClickListener(openListener);
			btnOneKey = (Button) findViewById(R.id.btn_onekey_download);
			btnOneKey.setOnClickListener(oneKeyInstallListener);
			if (NetworkUtil.isNetworkAvailable(mContext)) {
				btnOneKey.setTextColor(0xff1ac1f0);
				btnOneKey.setEnabled(true);
			} else {
				btnOneKey.setTextColor(0x4c000000);
				btnOneKey.setEnabled(false);
			}

			// 专题头信息
			View topicHeaderView = findViewById(R.id.layout_other_head);
			topicHeaderView.setVisibility(View.VISIBLE);
			mAdvertIM = (ImageView) topicHeaderView
					.findViewById(R.id.advert_view);
			mAdvertTips = (TextView) topicHeaderView
					.findViewById(R.id.advert_tips);
			mAdvertTips.setVisibility(View.GONE);
			tvEmpty = (TextView) findViewById(R.id.list_empty);

		} else {
			View topicHeaderView = mLayoutInflater.inflate(
					R.layout.topic_other_headerview, null);
			mListView.addHeaderView(topicHeaderView);
			mAdvertIM = (ImageView) topicHeaderView
					.findViewById(R.id.advert_view);
			mAdvertTips = (TextView) topicHeaderView
					.findViewById(R.id.advert_tips);
		}

		// 侦听重试按钮
		mRetryButton = (Button) findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.retry_button:
					if (NetworkUtil.isNetworkAvailable(ActivityAdvert.this)) {
						// With a stored failed request it is resent unchanged; otherwise initData
						// builds a fresh request.
						if (failedHttpRequest != null) {
							mProgressIndicator.setVisibility(View.VISIBLE);
							mRetryView.setVisibility(View.GONE);
							mHttpService.retryRequest(failedHttpRequest);
						} else {
							mRetryText.setText(R.string.connecting);
							initData();
						}
					} else {
						GlobalUtil.shortToast(ActivityAdvert.this,
								R.string.retry_failed);
					}
					break;
				}
			}
		});
	}

	/**
	 * load list data
	 */
	private void initData() {
		// 251 and 254 call the same HttpService method but with different cache ids, so
		// processHttpResponse handles their results in different branches.
		switch (mTopicType) {
		case 251:
			mHttpService.getTYTopicDetail(CACHE_ID_TOPIC_DETAIL_LIST,
					mHttpHandler, mIntentTopicId, mIsFromUmengClick);
			break;
		case 252:
			mHttpService.getTYGameTopicDetail(CACHE_ID_TOPIC_DETAIL_LIST,
					mHttpHandler, mIntentTopicId);
			break;
		case 253: {
			// The first page shows only the full-screen indicator; the footer spinner is used only
			// when rows already exist.
			if (mReachEnd || inflatingAppList)
				return;
			if (mAllAppasset != null && mAllAppasset.size() != 0
					&& mFooterLoadingView.getVisibility() != View.VISIBLE) {
				mFooterLoadingView.setVisibility(View.VISIBLE);
			}
			inflatingAppList = true;
			// The request starts at startIndex and asks for COUNT_PER_TIME (15) items.
			mHttpService.getTYTopicAll(1,
					startIndex, COUNT_PER_TIME, CACHE_ID_TOPIC_ALL_LIST,
					mHttpHandler, false);
		}
			break;
		case 254: {
			mHttpService.getTYTopicDetail(CACHE_ID_TOPIC_RECOMMEND_LIST,
					mHttpHandler, mIntentTopicId, mIsFromUmengClick);
		}
		break;
		}
	}

	/**
	 * @param msg
	 */
	protected void processHttpError(Message msg) {
		// Cleared first so that a failed page can be requested again by scrolling or by the footer
		// retry.
		inflatingAppList = false;
		// A visible full-screen indicator means the initial load failed, so the whole retry page
		// is shown; otherwise only the paging footer switches to its retry state.
		if (mProgressIndicator.getVisibility() == View.VISIBLE) {
			failedHttpRequest = (QueuedRequest) msg.obj;
			mProgressIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
		} else {
			if (mTopicType == 253) {
				mRetryText.setText(R.string.offline_hint);
				if (mFooterLoadingView.getVisibility() == View.VISIBLE) {
					mFooterLoadingView.setVisibility(View.GONE);
					mFooterRetryView.setVisibility(View.VISIBLE);
				}
			}

			QueuedRequest qr = (QueuedRequest) msg.obj;
			// Only requests with requestType 1 show the low-speed toast.
			if (qr.requestType == 1) {
				GlobalUtil.shortToast(this, R.string.low_speed);
			}
		}
	}

	/**
	 * @param msg
	 */
	protected void processHttpResponse(Message msg) {
		// The outer try means a parse failure leaves the screen unchanged, with the indicator
		// still showing.
		try {
			QueuedRequest qr = (QueuedRequest) msg.obj;
			Log.v(TAG, "processHttpResponse " + (String) qr.result);
			// only care about detail part (image,archieve package,short des) in
			// http response
			switch (qr.requestId) {
			case CACHE_ID_TOPIC_DETAIL_LIST: {
				mProgressIndicator.setVisibility(View.GONE);
				mRetryView.setVisibility(View.GONE);
				// If the topic has no asset list, getAppsSize throws, and the inner catch skips
				// building the list.
				TYTopic topic = JsonUtils.getTYTopic(mContext,(String) qr.result);
				String imageUrl = topic.imgUrl;
				mAllAppasset = topic.assetList;
				String descText = topic.desc;
				YYHImageDownloader.downloadImage(imageUrl, mAdvertIM, this);
				try {
					String appsSize = getString(R.string.apps_need_space)
							+ Formatter.formatFileSize(this,
									getAppsSize(mAllAppasset));
					// The need-space views and mDownloadBtn exist only for the essential-apps
					// layout, so other types only set the description text.
					if (mIntentTopicId == MarketConstants.ESSENTIAL_APPS_TOPIC_ID
							&& mTopicType == 251) {
						mAppNeedSpaceTV.setText(appsSize);
						mAppNeedSpaceTVTop.setText(appsSize);
						checkButtonState();
						mDownloadBtn.setOnClickListener(oneKeyInstallListener);
						mDownloadBtnTop.setOnClickListener(oneKeyInstallListener);
					} else {
						mAdvertTips.setText(descText);
					}
					assetAddTopicId(mAllAppasset);
					mAppListAdapter = new AdapterListApp(this, mAllAppasset,
							"app.list.topic", getActivityType());
					mListView.setVisibility(View.VISIBLE);
					mListView.setAdapter(mAppListAdapter);
					if (qr.requestId == CACHE_ID_TOPIC_DETAIL_LIST) {
						mListView.setOnItemClickListener(this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case CACHE_ID_TOPIC_ALL_LIST: {
				ArrayList<Asset> assets = null;

				try {
					Object[] objects = JsonUtils.getInnerTopicAssetList(this,(String) qr.result);
					if (objects != null && objects.length >= 2) {
						assets = (ArrayList<Asset>) objects[1];
						total = (Integer) objects[3];
					}
					// End detection example with total 40: mNextIndexStart becomes 15, 30, then
					// 45, and 45 + 1 > 40 ends paging after the third page. A single page holding
					// at least total items also ends it.
					mNextIndexStart += COUNT_PER_TIME;
					// 已取完所有的数据
					if ((assets != null && !assets.isEmpty() && assets.size() >= total)
							|| mNextIndexStart + 1 > total) {
						mReachEnd = true;
					}
					if (mFooterRetryView.getVisibility() == View.VISIBLE) {
						mFooterRetryView.setVisibility(View.GONE);
					}
					processAppListHandler(assets);
					inflatingAppList = false;
					// Clearing is safe here because processAppListHandler either copied these
					// items into a new list or appended them to mAllAppasset.
					if (assets != null) {
						assets.clear();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			// 专题推荐
			case CACHE_ID_TOPIC_RECOMMEND_LIST: {
				mProgressIndicator.setVisibility(View.GONE);
				mRetryView.setVisibility(View.GONE);
				Log.v(TAG, "CACHE_ID_TOPIC_RECOMMEND_LIST "+ (String)qr.result);
				TYTopic topic = JsonUtils.getTYTopic(mContext,(String)qr.result);
				String imageUrl = topic.imgUrl;
				mAllAppasset = topic.assetList;
				YYHImageDownloader.downloadImage(imageUrl, mAdvertIM, this);
				// With an empty or missing asset list the list stays hidden and no empty text is
				// shown.
				if (mAllAppasset != null && mAllAppasset.size() > 0){
					Log.i(TAG, "mAllAppasset != null");
					assetAddTopicId(mAllAppasset);

					mAppListAdapter = new AdapterListApp(this, mAllAppasset,
							"guide_recommned",getActivityType());
					mListView.setVisibility(View.VISIBLE);
					mListView.setAdapter(mAppListAdapter);
					if (NetworkUtil.isNetworkAvailable(mContext)) {
						btnOneKey.setTextColor(0xff1ac1f0);
						btnOneKey.setEnabled(true);
					} else {
						btnOneKey.setTextColor(0x4c000000);
						btnOneKey.setEnabled(false);
					}
				}
			}
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param appAssets
	 */
	private void assetAddTopicId(ArrayList<Asset> appAssets) {
		// Tags each asset with mIntentTopicId; a null or empty list is a no-op.
		if (appAssets == null || !(appAssets.size() > 0)) {
			return;
		}
		for (int i = 0; i < appAssets.size(); i++) {
			appAssets.get(i).parentTopicId = mIntentTopicId;
		}
	}

	/**
	 * @param assets
	 */
	private void processAppListHandler(ArrayList<Asset> assets) {
		Log.i(TAG, "processAppListHandler ");
		// Example: pages of 15 and then 7 items move startIndex from 0 to 15 to 22, so the next
		// request starts after the rows actually received.
		int assetsRealSize = assets == null ? 0 : assets.size();
		// 需要考虑到已取到的全部数据和此次取到的数据都等于0，导致一直分页加载。
		if (mAllAppasset == null) {
			if (assets != null) {
				mAllAppasset = new ArrayList<Asset>(assets);
			} else {
				mAllAppasset = new ArrayList<Asset>();
			}
		} else {
			if (assets != null)
				mAllAppasset.addAll(assets);
		}
		mAllAppasset.trimToSize();
		if (mAppListAdapter == null) {
			mAppListAdapter = new AdapterListApp(this, mAllAppasset, "feature",
					getActivityType());
			mListView.setAdapter(mAppListAdapter);
		} else {
			mAppListAdapter.notifyDataSetChanged();
		}
		startIndex += assetsRealSize;
		mProgressIndicator.setVisibility(View.GONE);
		mRetryView.setVisibility(View.GONE);
		// An empty merged list shows the empty text, and the scroll listener returns early on an
		// empty list, so no further pages are requested.
		if (mAllAppasset.isEmpty()) {
			setUpEmptyView();
		} else {
			mListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Paging trigger for type 253. Example: with 15 assets and last visible position 13, 15 - 13 =
	 * 2 triggers initData, whose inFlight and end guards stop duplicate requests.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (mAllAppasset == null || mAllAppasset.size() == 0) {
				return;
			}
			if (mReachEnd) {
				mFooterView.setVisibility(View.GONE);
				mListView.removeFooterView(mFooterView);
			} else {
				boolean scrolledToLastItem = false;

				// if fling happens, it is possible that there are two "last" items
				final int childCount = mAllAppasset.size();
				final int lastItemIndex = view.getLastVisiblePosition();

				if (childCount - lastItemIndex <= 2) {
					scrolledToLastItem = true;
				}

				// No automatic load while the footer retry is visible; the user must tap it.
				if (scrolledToLastItem
						&& mFooterRetryView.getVisibility() != View.VISIBLE) {
					initData();
				}
			}
		}
	};

	/**
	 * 引导终止，进入主界面
	 */
	private OnClickListener openListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setGuided();
			goHome();
		}
	};

	private void setGuided() {
		// Called from the skip button and from the one-key button on the type 254 screen.
		PreferenceUtil.putInt(this, "guideVersion", guideVersion);
	}

	/**
	 * Set up empty view when list is empty
	 */
	protected void setUpEmptyView() {
		Log.i(TAG, "setUpEmptyView ");
		mListView.setVisibility(View.GONE);
		tvEmpty.setVisibility(View.VISIBLE);
		tvEmpty.setText("暂无专题");
	}

	/**
	 * 获得专题所有需要的内存
	 * 
	 * @param asset
	 * @return 所有应用大小之和
	 */
	private long getAppsSize(ArrayList<Asset> asset) {
		long appsSize = 0;
		Log.v("AppsSize", "asset=" +asset);
		for (int i = 0; i < asset.size(); i++) {
			appsSize += asset.get(i).size;
		}
		return appsSize;
	}

	/**
	 * 专题列表中一键安装按键事件
	 */
	private OnClickListener oneKeyInstallListener = new OnClickListener() {

		// Offline gives a toast. On a non-wifi network, a warning dialog is shown while the
		// preference is true (its default). OK turns the preference off, so later clicks skip the
		// dialog, and then starts the download; cancel does nothing. On wifi, doclick runs
		// directly.
		@Override
		public void onClick(final View v) {
			if (NetworkUtil.isNetworkAvailable(mContext)) {
				if (!NetworkUtil.isWifiNetworkAvailable(mContext)) {
					boolean isRemindNetwork = PreferenceUtil.getBoolean(
							mContext, "checkbox_download_only_wifi", true);
					if (isRemindNetwork) {
						DialogWarning warningDialog = new DialogWarning(mContext);
						if (warningDialog != null) {
							warningDialog.setTitle(R.string.small_hint);
							warningDialog.setMessage(getResources()
									.getString(R.string.network_msg));
							warningDialog.setOnOkListener(R.string.ok,
									new DialogWarning.OnOkListener() {

										@Override
										public void onOk(DialogWarning dialog) {
											PreferenceUtil
													.putBoolean(
															mContext,
															"checkbox_download_only_wifi",
															false);
											doclick(v);
										}
									});
							warningDialog.setOnCancelListener(R.string.cancel,
									new DialogWarning.OnCancelListener() {

										@Override
										public void onCancel(DialogWarning dialog) {

										}

									});
							warningDialog.show();
						}
					} else {
						doclick(v);
					}
				} else {
					doclick(v);
				}
			} else {
				GlobalUtil.shortToast(mContext,
						R.string.download_network_error);
			}
		}
	};

	/**
	 * Parity of the shared counter picks the action: even starts all downloads, odd pauses all.
	 * The counter is incremented at the end, so repeated clicks alternate, and checkButtonState
	 * resets it to 0 or 1.
	 */
	private void doclick(View v) {
		if (MarketApplication.hasClickAllStart % 2 == 0) {
			stateStr = getResources().getString(R.string.inner_result);
			if (v.getId() == R.id.btn_onekey_download) {
				setGuided();
			}
			HashMap<String, String> paramMap = new HashMap<String, String>();
			CountUtils.onEvent(this, "KEY_ONE_KEY_INSTALL",paramMap,this);
			if (mAllAppasset != null && mAllAppasset.size() > 0) {
				int appSize = mAllAppasset.size();
				for (int i = 0; i < appSize; i++) {
					PackageState packageState = PackageInfos.getPackageState(
							this, mAllAppasset.get(i).pkgName);
					Asset mAsset = mAllAppasset.get(i);
					if (packageState == null) {
						packageState = PackageState.INITIAL;
					}
					boolean isInstall = false;
					boolean isUpdate = false;
					// getPackageInfo throws for a package that is not installed, leaving both
					// flags false and leading to a fresh download. Example: asset versionCode 12
					// against installed 10 sets isUpdate. An installed package at the same or a
					// higher version is skipped.
					try {
						PackageInfo packageInfo = getApplicationContext()
								.getPackageManager().getPackageInfo(
										mAllAppasset.get(i).pkgName, 0);
						isUpdate = (mAllAppasset.get(i).versionCode) > (packageInfo.versionCode) ? true
								: false;
						isInstall = packageInfo.versionCode > 0 ? true : false;
					} catch (Exception e) {

					}
					Log.i(TAG, mAllAppasset.get(i).name + " " + packageState);
					// An asset that is downloading or waiting returns from doclick at once: later
					// assets are not processed, the label is not changed and the counter is not
					// incremented.
					if (packageState.isDownloadedWaiting()) {
						GlobalUtil.startInstall(mContext, mAsset.pkgName);
					} else if (packageState.isDownloading()
							|| packageState.isWaiting()) {
						return;
					} else {
						Log.d(TAG, "go on " + isUpdate + " " + isInstall);
						if (isUpdate) {
							mAsset.installed = 2;
							DownloadManager.getInstance(mContext)
									.scheduleDownload(mAsset, false);
						} else if (!isInstall) {
							mAsset.installed = 0;
							DownloadManager.getInstance(mContext)
									.scheduleDownload(mAsset, false);
						}
					}

				}
			}
		} else {
			stateStr = getResources().getString(R.string.one_key_install);
			DownloadManager.getInstance(ActivityAdvert.this)
					.pauseAllDownloads(true);
		}
		// The in-list row and the pinned bar both use the id download_tv, so either click updates
		// both labels.
		switch (v.getId()) {
		case R.id.btn_onekey_download:
			if (btnOneKey != null)
				btnOneKey.setText(stateStr);
			break;
		case R.id.download_tv:
			if (mDownloadBtn != null)
				mDownloadBtn.setText(stateStr);
			if (mDownloadBtnTop != null)
				mDownloadBtnTop.setText(stateStr);
			break;
		default:
			break;
		}

		MarketApplication.hasClickAllStart++;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header and footer views added without data return null here, so clicks on them are
		// ignored.
		Asset item = (Asset) parent.getItemAtPosition(position);
		if (item != null) {
			// In the topic list, a click opens a nested type 251 ActivityAdvert and logs the
			// click; other types open the app detail with hasGiftBag set.
			if (mTopicType == 253) {
				startTopicActivity(this, item.topicId, item.topicName,
						251);
				// 统计专题点击事件
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("topic_id", item.topicId + "");
				paramMap.put("topic_name", item.topicName);
				CountUtils.onEvent(this, "KEY_TOPIC_CLICK",paramMap);				
				
			} else {
				item.hasGiftBag = true;
				GlobalUtil.startDetailActivity(this, item, new Page()
						.getPage(), getActivityType());
			}
		}

	}

	private void goHome() {
		Intent launchIntent = new Intent();
		launchIntent.setClass(this, ActivityMainV2.class);
		// NEW_TASK is set before finish closes this screen.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launchIntent);
		finish();
	}

	private void startTopicActivity(Context context, int id, String name,
			int topicType) {
		Intent intent = new Intent();
		intent.putExtra("topic_id", id);
		intent.putExtra("topic_name", name);
		intent.putExtra("topic_type", topicType);
		// Passing this screen's type string as parent_type makes nested types accumulate. Example:
		// "13" from pushLaunch gives "1303", and a 253 parent "X05" gives a child "X0503".
		intent.putExtra("parent_type", getActivityType());
		intent.setClass(getApplicationContext(), ActivityAdvert.class);
		startActivity(intent);
	}
	
	@Override
	public String getActivityName() {
		return "专题_"+mIntentTopicName;
	}

	// 处理推送点击统计
	public static void pushLaunch(Context context, Intent arguIntent) {
		try {
			Intent intent = new Intent();
			intent.setClassName(context, ActivityAdvert.class.getName());
			int topicId = arguIntent.getIntExtra("topic_id", 0);
			String topicName = arguIntent
					.getStringExtra("topic_name");
			Log.i("PushLaunch", "Advert pushLaunch topicId=" + topicId
					+ " topicName=" + topicName);
			intent.putExtra("topic_id", topicId);
			intent.putExtra("topic_name", topicName);
			intent.putExtra("topic_type",
					251);
			intent.putExtra("parent_type", "13");
			if (arguIntent.hasExtra("msg.push.track")) {
				Log.i("PushLaunch", "Advert pushLaunch has MSG_PUSH_TRACK");
				intent.putExtra("msg.push.track",
						arguIntent.getStringExtra("msg.push.track"));
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
	

	/**
	 * Counts assets that are waiting, downloading, installing or installed. Example: 5 assets with
	 * 3 installed and 2 downloading give count 5, which sets the counter to 1 so the next doclick
	 * pauses. A null or empty list changes nothing.
	 */
	public void checkButtonState() {
		if (mAllAppasset != null && mAllAppasset.size() > 0) {
			int appSize = mAllAppasset.size();
			int count = 0;
			for (int i = 0; i < appSize; i++) {
				PackageState packageState = PackageInfos.getPackageState(this,
						mAllAppasset.get(i).pkgName);
				if (packageState == null) {
					packageState = PackageState.INITIAL;
				}
				if (packageState.isWaiting() || packageState.isDownloading()
						|| packageState.isInstalling()) {
					count++;
				} else {
					boolean isInstall = false;
					try {
						PackageInfo packageInfo = getApplicationContext()
								.getPackageManager().getPackageInfo(
										mAllAppasset.get(i).pkgName, 0);
						isInstall = packageInfo.versionCode > 0 ? true : false;
					} catch (Exception e) {

					}
					if (isInstall) {
						count++;
					}
				}
			}
			if (count == appSize) {
				MarketApplication.hasClickAllStart = 1;
				stateStr = getResources().getString(R.string.inner_result);
			} else {
				MarketApplication.hasClickAllStart = 0;
				stateStr = getResources().getString(R.string.one_key_install);
			}
			if (btnOneKey != null)
				btnOneKey.setText(stateStr);
			if (mDownloadBtn != null)
				mDownloadBtn.setText(stateStr);
			if (mDownloadBtnTop != null)
				mDownloadBtnTop.setText(stateStr);
		}
	}

	@Override
	public String getActivityType() {
		String s = parentType;
		// Appends "05" for type 253 and "03" for every other type, including unknown ones.
		switch (mTopicType) {
		case 251:
			s += "03";
			break;
		case 252:
			s += "03";
			break;
		case 253:
			s += "05";
			break;
		case 254:
			s += "03";
			break;
		default:
			s += "03";
			break;
		}
		return s;
	}
}
