/*
 * Shows a paged list of app entries, chosen by a list type taken from the launching intent or from
 * a "showlist" view URI. onCreate reads the intent, builds the views and posts a delayed message
 * that runs initData. initData shows any cached first page and then asks HttpService for fresh
 * data. Every reply comes back on mHttpHandler and goes to processHttpResponse, which parses it,
 * rewrites the cache file and hands the assets to processAppListHandler to merge into mAssetList
 * and the adapter. Scrolling near the bottom calls inflateAppList for the next page, gated by
 * mReachEnd and inflatingAppList. The feature and game lists also carry a banner flipper and topic
 * tiles, filled first from cache and then from the network.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.NormalDownloadHandler;
import com.evnelia.market.iu.util.IncrementUpdateUtils;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.SessionBean;
import com.evnelia.market.model.TYActivityItem;
import com.evnelia.market.model.TYBanner;
import com.evnelia.market.model.TYBannerList;
import com.evnelia.market.model.TYItemInfo;
import com.evnelia.market.model.TYTopic;
import com.evnelia.market.model.TYTopicList;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.service.SyncCacheService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.Pair;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.util.TimeUtil;
import com.evnelia.market.view.CategoryGridView;
import com.evnelia.market.view.CustomViewPager;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.widget.EmptySuggest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows one list per instance, using two paging offsets: mNextIndexStart moves by a fixed 20 per
 * reply, and startIndex moves by the number of assets that actually arrived. As ICountInfo it
 * reports a display name and a type code derived from mListType. Much state, such as mAssetList,
 * the adapter and the banner views, is written by both the HTTP reply path and the scroll path.
 * All of that runs on the main thread through mHttpHandler, apart from the guess-list AsyncTask.
 */
public final class ActivityListApp extends Activity implements
		AdapterView.OnItemClickListener, ICountInfo {
	public static final String ADVERT_NAME = "advert_name";
	public static int ADVERT_FIRST = 100;
	public static int ADVERT_SECOND = 101;
	private final String TAG = ActivityListApp.class.getSimpleName();
	/**
	 * The request ids below are passed to HttpService and return as QueuedRequest.requestId inside
	 * msg.obj, not as msg.what. That is why they can share numbers with the handler's message
	 * codes without clashing.
	 */
	private final int CACHE_ID_SEARCH_APP_LIST = 100;
	private final int DELAYED_UPLOAD_TIME_ID = 11;
	private final int CACHE_ID_GUESS_APP_LIST = 101;
	private final int CACHE_ID_RANKING_LIST = 102;
	private final int CACHE_ID_APP_RELATIVE_LIST = 104;
	private final int CACHE_ID_TOP_BANNER_LIST = 105;
	private final int CACHE_ID_TOP_BANNER_TOPIC_LIST = 106;
	private final int CACHE_ID_CATEGORY_LIST = 109;
	private final int CACHE_ID_CATEGORY_LIST_PROMOTION = 110;
	private final int CACHE_ID_SHOW_LIST = 111;
	private final int REQUEST_ID_CATEGORY_APP_LIST = 112;
	private final int CACHE_ID_GAME_LIST = 113;
	private final int CACHE_ID_GAME_BANNER_LIST = 114;
	private final int CACHE_ID_INNER_TOPIC_LIST = 115;
	private final int CACHE_ID_SESSION = 116;
	private final int CACHE_ID_GAME_TOPIC_LIST = 117;
	private final int CACHE_ID_ACTIVITY = 118;

	private HttpService mHttpService;
	private Handler mHttpHandler;
	/**
	 * Stays false until the category promotion reply arrives. inflateAppList only pages category
	 * lists other than id 1 once this is true.
	 */
	private boolean mRequestMore;
	private EmptySuggest mEmptyIsSexView;
	/**
	 * Count of app starts kept in preferences. onCreate stops raising it at 6, and processAppTopic
	 * compares it with 5 to choose which topics fill the tiles.
	 */
	private int mAppStartNumber;

	private CustomViewPager mViewPager;
	private View filterView;
	private TextView tv_title, tv_content, tv_date_day, tv_date_hour;
	private int mTyCategoryId = -1; // 填充TY分类列表 ID
	private View layout_tyactivityItem;
	private TYActivityItem tyactivityItem;
	private String tyactivityTopicUrl;
	private Account mAccount;
	/**
	 * Set when a load failed or was skipped while offline. onResume and the retry button use it to
	 * start the first load again once the network is back.
	 */
	private boolean networkFailedBefore = false;
	private HttpManager.QueuedRequest failedHttpRequest = null;
	private View mRetryView;
	private TextView mRetryText;
	private Button mRetryButton;
	private String mKeywords = "";
	private int searchType = 0, sizeFilterType, sortFilterType, pageCount;
	/**
	 * Item offset for requests paged by offset. processHttpResponse adds 20 per reply, and the
	 * inner-topic reply adds another 20, because that chained request asks for 40 items.
	 */
	private int mNextIndexStart = 0;
	int columnStyle;
	private int loadedBanner = 0;
	private boolean isInSearchActivity = false;
	private ImageDownloader volleyImageDownloader;
	private String historyTopicUrl;
	/**
	 * Six topic slots filled by processAppTopic. Only slots 0 and 1 feed the visible tiles and
	 * advertListener, although the array holds six.
	 */
	private int[] mTopicIdArray = new int[6];
	private String[] mTopicNameArray = new String[6];
	private String[] mTopicImageUrlArray = new String[6];
	private ImageView[] mAdvertImageArray = new ImageView[6];
	private TextView[] mAdvertTextViewArray = new TextView[6];
	private ArrayList<Asset> InnerTopicAssets = null;
	private ArrayList<Asset> GameTopicAssets = null;
	/**
	 * While false, the first feature or game request fetches the topics to insert. Their reply
	 * sets the flag and chains the real page request, so later pages skip the topic fetch.
	 */
	private boolean gotInnerTopic = false;
	private boolean gotGameTopic = false;

	/**
	 * Order matters here: both handlers must exist before initView and the receivers can post to
	 * them. The data load is deferred with a delayed message, so the first layout and onResume run
	 * before any cache or network work.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		GlobalUtil.setStartFromActivity();
		// The stored start count rises only while it is below 6, so it stays at 6 from then on.
		mAppStartNumber = PreferenceUtil.getInt(this, "start_app_times", 0);
		if (mAppStartNumber < 6) {
			mAppStartNumber++;
			PreferenceUtil.putInt(this, "start_app_times", mAppStartNumber);
		}
		mHttpService = HttpService.getInstance(this);
		volleyImageDownloader = ((MarketApplication) getApplication())
				.getImageDownloader();
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message codes: 1 is a successful HTTP reply, 0 is an HTTP error, 11 is the
				// deferred initial load and 150 is a banner-dot refresh posted after a swipe.
				// Image replies are recognised by the range check after the switch.
				switch (msg.what) {
				case 1:
					processHttpResponse(msg);
					break;
				case 0:
					processHttpError(msg);
					break;
				case DELAYED_UPLOAD_TIME_ID:
					initData();
					break;
				case 150:
					restartBannerFlipping();
					break;
				default:
					break;
				}

				if (msg.what >= 99 && msg.what < 99 + mBannerCount) {
					processImageResponse(msg);
				}
			}
		};
		// Registered in onResume and unregistered in onPause through NormalDownloadHandler. Every
		// message it gets only redraws the list, so download progress shows while the screen is
		// visible.
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mAppListAdapter != null) {
					mAppListAdapter.notifyDataSetChanged();
				}
			}
		};

		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_apps_list);
		registerIntentReceivers();
		parentType = "";
		// If the intent is rejected the activity finishes without building views. Otherwise the
		// full-screen spinner shows alone until the first data arrives, and initData runs 150 ms
		// later through message 11.
		if (!handleIntent(getIntent())) {
			finish();
		} else {
			mPage = setPage();
			initView();
			mProgressIndicator.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.GONE);
			mHttpHandler.sendEmptyMessageDelayed(DELAYED_UPLOAD_TIME_ID, 150);
		}
	}

	/**
	 * Two entry forms. An ACTION_VIEW URI is accepted only with host "showlist" and a non-empty
	 * query, which supplies distinctId, from_page and push_id. Any other intent must carry a
	 * list_type extra, plus list-specific extras such as banner flags, category id and rank
	 * type/period. It returns false only for the rejected URI cases.
	 */
	private boolean handleIntent(Intent intent) {
		String queryAction = intent.getAction();
		if (Intent.ACTION_VIEW.equals(queryAction)) {
			Uri queryUri = intent.getData();
			if (queryUri == null) {
				return false;
			}
			mListType = queryUri.getHost();
			if (!StringUtil.equals(mListType, "showlist")) {
				return false;
			}
			String queryContent = queryUri.getEncodedQuery();
			if (queryContent == null || queryContent.trim().length() == 0) {
				return false;
			}
			mDistinctId = NumberUtil.toInt(queryUri.getQueryParameter("distinctId"));
			mFromPage = queryUri.getQueryParameter("from_page");
			mPushId = NumberUtil.toInt(queryUri.getQueryParameter("push_id"));
			parentType = intent.getStringExtra("parent_type");
		} else {
			parentType = intent.getStringExtra("parent_type");
			mFromPage = intent.getStringExtra("from_page");
			mListType = intent.getStringExtra("list_type");
			// This path requires the list_type extra, because this call and many later checks
			// invoke equals on mListType.
			if (mListType.equals("showlist")) {
				mDistinctId = intent.getIntExtra("distinctId", -1);
			} else {
				mShowTopApp = intent.getBooleanExtra("contain_banner", false);
				mShowTopGame = intent.getBooleanExtra("EXTRA_SHOW_GAME_BANNER",false);
				mContainsPromotion = intent.getBooleanExtra("contain_promotion",false);
				mCategoryId = intent.getIntExtra("list_id", -1);
				mRankingType = intent.getStringExtra("rank_type");
				mPeriodType = intent.getStringExtra("rank_period");
				mViewPager = (CustomViewPager) intent.getSerializableExtra("ViewPager");
				mTyCategoryId = intent.getIntExtra("ty_category_id", -1); // 填充TY分类列表id
			}
		}
		// One column with row clicks is the default. A value of 2 switches to the two-column
		// adapter, which takes no item-click listener.
		if (intent.hasExtra("column_style")) {
			columnStyle = intent.getIntExtra("column_style", 1);
		} else {
			columnStyle = 1;
		}
		GlobalUtil.recordPushClick(this, mFromPage, mPushId, "pushMessage");
		Log.d(TAG, "handleIntent columnStyle=" + columnStyle);
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * When the network is back and nothing has been paged yet (startIndex 0), the first load is
	 * retried. When offline, a list that already has rows stays in place and only the flag is set.
	 * An empty list swaps to the offline hint instead. On feature and game lists, each resume also
	 * moves the banner one slide on.
	 */
	@Override
	protected void onResume() {
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
		Log.d(TAG, "onResume");
		mAccount = ((MarketApplication) getApplication()).getAccount();
		MarketApplication.setCurrentContext(this);
		if (NetworkUtil.isNetworkAvailable(this)) {
			if (networkFailedBefore == true && startIndex == 0) {
				mRetryText.setText(R.string.connecting);
				initData();
				networkFailedBefore = false;
			}
		} else {
			if (mListView.getAdapter() != null
					&& !mListView.getAdapter().isEmpty()) {
				networkFailedBefore = true;
			} else {
				mProgressIndicator.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mRetryText.setText(R.string.offline_hint);
				mRetryView.setVisibility(View.VISIBLE);
				networkFailedBefore = true;
			}
		}
		if (mAppListAdapter != null) {
			mAppListAdapter.notifyDataSetChanged();
		}
		if (!TextUtils.isEmpty(mListType)&&(mListType.equals("feature")||mListType.equals("app.list.game"))) {
			updateBanner();
		}
		NormalDownloadHandler.registerContentDownloadObserver(this,mProgressHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NormalDownloadHandler.unregisterContentDownloadObserver(this,mProgressHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterIntentReceivers();
	}

	private String mFromPage;
	private int mDistinctId;
	private int mPushId;
	public String mPeriodType, mRankingType;
	public int mCategoryId;
	public ViewFlipper mBannerComponent;
	private FrameLayout mBannerLayout;
	private TYBannerList mBannerList;
	private View mHeadArea;
	private ArrayList<Asset> mAssetList;
	private Handler mProgressHandler;
	private TYBaseAdapter mAppListAdapter;
	private boolean mReachEnd;
	private int mBannerCount;
	private boolean mShowTopApp;
	private boolean mShowTopGame;
	private boolean mContainsPromotion;
	private ListView mListView;
	private View mProgressIndicator;
	private View mFooterView;
	private View mFooterAdvertView;
	private View mFooterLoadingView;
	private View mFooterRetryView;
	private List<TYItemInfo> mListItems;
	private boolean inflatingAppList;
	private boolean loadedList;
	private String mListType;
	private String parentType;
	private ConcurrentHashMap<Integer, BitmapDrawable> mBannerDrawables;
	private View mHeaderView;
	private View mEmptyView;

	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Picks the logging Page from the origin. Null, "Banner" and "Notification" origins get an
	 * empty Page. Category, Rank and Fast origins attach their list parameters as extras, and any
	 * other origin is used by name alone.
	 */
	private Page setPage() {
		Page page;
		if (StringUtil.equals(mFromPage, "Featured")) {
			page = new Page(mFromPage);
		} else if (StringUtil.equals(mFromPage, "Category")) {
			page = new Page(mFromPage).putExtra("categoryId", mCategoryId)
					.putExtra("rankingType", mRankingType);
		} else if (StringUtil.equals(mFromPage, "Rank")) {
			page = new Page(mFromPage).putExtra("periodType", mPeriodType);
		} else if (StringUtil.equals(mFromPage, "Fast")) {
			page = new Page(mFromPage).putExtra("periodType", mRankingType);
		} else if (mFromPage == null || mFromPage.equals("Banner")
				|| mFromPage.equals("Notification")) {
			page = new Page();
		} else {
			page = new Page(mFromPage);
		}
		return page;
	}

	private Page mPage;

	public Page getPage() {
		return mPage;
	}

	/**
	 * The footer, and any banner header, are added before setAdapter: on older Android versions,
	 * adding header or footer views after an adapter is set throws.
	 */
	protected void initView() {
		mProgressIndicator = findViewById(R.id.asset_list_fullscreen_loading_indicator);
		mListView = (ListView) findViewById(android.R.id.list);

		mFooterView = LayoutInflater.from(this).inflate(
				R.layout.asset_list_footer, null);
		mFooterAdvertView = LayoutInflater.from(this).inflate(
				R.layout.asset_list_foot_advert, null);
		mFooterLoadingView = mFooterView.findViewById(R.id.loading_layout);
		mFooterRetryView = mFooterView.findViewById(R.id.footer_retry_view);
		// Tapping the footer retry row shows the loading row again and requests the page that
		// failed.
		mFooterRetryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mFooterRetryView.setVisibility(View.GONE);
				mFooterLoadingView.setVisibility(View.VISIBLE);
				inflateAppList();
			}
		});
		mListView.addFooterView(mFooterView);

		mRetryView = findViewById(R.id.retry_layout);
		mRetryText = (TextView) findViewById(R.id.offline_hint);
		mRetryButton = (Button) findViewById(R.id.retry_button);
		// If a request failed during the first load, the retry button re-queues exactly that
		// request. Otherwise it runs initData from scratch. When still offline it only shows a
		// toast.
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.retry_button:
					if (NetworkUtil
							.isNetworkAvailable(ActivityListApp.this)) {
						if (failedHttpRequest != null) {
							mProgressIndicator.setVisibility(View.VISIBLE);
							mRetryView.setVisibility(View.GONE);
							mHttpService.retryRequest(failedHttpRequest);
							networkFailedBefore = false;
						} else {
							mRetryText.setText(R.string.connecting);
							initData();
							networkFailedBefore = false;
						}
					} else {
						GlobalUtil.shortToast(ActivityListApp.this,
								R.string.retry_failed);
						break;
					}
					break;
				}
			}
		});
		mEmptyView = findViewById(R.id.list_empty);
		mEmptyIsSexView = (EmptySuggest) findViewById(R.id.search_list_empty);
		// The feature banner header holds four topic tiles. Array index 3 holds the "zero" tile,
		// which shows topic slot 0, and index 0 holds the "one" tile, which shows slot 1. The
		// pager index passed here, 0 for the feature header and 2 for the game header, matches the
		// tabID values that the banner-change broadcast checks.
		if (mShowTopApp) {
			mHeadArea = LayoutInflater.from(this).inflate(R.layout.banner, null);
			mBannerComponent = (ViewFlipper) mHeadArea.findViewById(R.id.banner_component);
			mBannerLayout = (FrameLayout) mHeadArea.findViewById(R.id.layout_banner);
			mAdvertImageArray[0] = (ImageView) mHeadArea.findViewById(R.id.advert_one);
			mAdvertImageArray[0].setOnClickListener(advertListener);
			mAdvertImageArray[1] = (ImageView) mHeadArea.findViewById(R.id.advert_two);
			mAdvertImageArray[1].setOnClickListener(advertListener);
			mAdvertImageArray[2] = (ImageView) mHeadArea.findViewById(R.id.advert_three);
			mAdvertImageArray[2].setOnClickListener(advertListener);
			mAdvertImageArray[3] = (ImageView) mHeadArea.findViewById(R.id.advert_zero);
			mAdvertImageArray[3].setOnClickListener(advertListener);
			mAdvertTextViewArray[0] = (TextView) mHeadArea.findViewById(R.id.advert_tvone);
			mAdvertTextViewArray[0].setOnClickListener(advertListener);
			mAdvertTextViewArray[1] = (TextView) mHeadArea.findViewById(R.id.advert_tvtwo);
			mAdvertTextViewArray[1].setOnClickListener(advertListener);
			mAdvertTextViewArray[2] = (TextView) mHeadArea.findViewById(R.id.advert_tvthree);
			mAdvertTextViewArray[2].setOnClickListener(advertListener);
			mAdvertTextViewArray[3] = (TextView) mHeadArea.findViewById(R.id.advert_tvzero);
			mAdvertTextViewArray[3].setOnClickListener(advertListener);
			layout_tyactivityItem = mHeadArea.findViewById(R.id.tyactivity_layout);
			layout_tyactivityItem.setOnClickListener(openListener);
			layout_tyactivityItem.setVisibility(View.GONE);
			tv_title = (TextView) layout_tyactivityItem.findViewById(R.id.tv_title);
			tv_content = (TextView) layout_tyactivityItem.findViewById(R.id.tv_content);
			tv_date_day = (TextView) layout_tyactivityItem.findViewById(R.id.tv_day);
			tv_date_hour = (TextView) layout_tyactivityItem.findViewById(R.id.tv_hour);
			if (mViewPager != null) {
				mViewPager.setInterceptTouchView(0, mHeadArea);
			}
			mListView.addHeaderView(mHeadArea);
			mListView.setHeaderDividersEnabled(true);
		}
		if (mShowTopGame) {
			mHeadArea = LayoutInflater.from(this).inflate(R.layout.game_filpper_banner, null);
			mBannerComponent = (ViewFlipper) mHeadArea.findViewById(R.id.banner_component);
			mBannerLayout = (FrameLayout) mHeadArea.findViewById(R.id.layout_banner);
			if (mViewPager != null) {
				mViewPager.setInterceptTouchView(2, mHeadArea);
			}
			mListView.addHeaderView(mHeadArea);
		}

		if (columnStyle == 1) {
			mListView.setOnItemClickListener(this);
		}
		mListView.setOnScrollListener(scrollListener);
		setupHeader();
		// The adapter set here may wrap a still-null list. The field is cleared right after, so
		// processAppListHandler builds a new adapter over the real mAssetList on the first data
		// and sets it on the list again.
		if (mAppListAdapter == null) {
			if (columnStyle == 1) {
				mAppListAdapter = new AdapterListApp(this, mAssetList, mListType, getActivityType());
			} else if (columnStyle == 2) {
				mAppListAdapter = new AdapterTwoColumnListApp(this, mListItems);
			}
		}
		mListView.setAdapter(mAppListAdapter);
		mAppListAdapter = null;
	}

	/**
	 * The in-layout title bar with a back button appears only for Banner or Notification origins
	 * and for the guess and TY category lists. The TY category list also takes its title from the
	 * ty_title extra, or shows an empty title when that extra is missing.
	 */
	private void setupHeader() {
		if (StringUtil.equals(mFromPage, "Banner")
				|| StringUtil.equals(mFromPage, "Notification")
				|| mListType.equals("app.list.guess")
				|| mListType.equals("app.list.category.ty")) {
			FullScreenTheme.initBar(this);
			mHeaderView = findViewById(R.id.header_layout);
			mHeaderView.setVisibility(View.VISIBLE);
			mHeaderView.findViewById(R.id.header_left_btn).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
			if (mListType.equals("app.list.category.ty")) { // 如果列表类型为TY填充分类列表
				TextView title = (TextView) mHeaderView.findViewById(R.id.header_title_tv);
				String title_ = getIntent().getStringExtra("ty_title");
				if (title_ == null) {
					title_ = "";
				}
				title.setText(title_);
			}

		}

	}

	private void setupTitle(String title) {
	}

	/**
	 * Cache first, then network. Each cached result is an Object array with the asset list at
	 * index 1 and the total at index 3. For feature and game lists with a cached page, the cached
	 * topic list is also loaded, so InsertInnerTopic can place topics into that page.
	 */
	protected void initData() {
		Log.d(TAG, "initData mListType=" + mListType);
		if (mShowTopApp) {
			initTopFourApp();
		} else if (mShowTopGame) {
			initTopFourGame();
		}
		ArrayList<Asset> cacheList = null;
		if (mListType.equals("feature")) {
			Object[] objects = mHttpService
					.getFeatureAppListCache(ActivityListApp.this,
							MarketConstants.CACHE_FILE_EDITOR);
			if (objects != null && objects.length >= 2) {
				cacheList = (ArrayList<Asset>) objects[1];
				total = (Integer) objects[3];
			}

			if (cacheList != null && cacheList.size() > 0) {
				Object[] topicObjects = mHttpService.getInnerTopicListCache(
						ActivityListApp.this,
						MarketConstants.CACHE_INNER_TOPIC);
				if (topicObjects != null && topicObjects.length >= 2) {
					InnerTopicAssets = ((ArrayList<Asset>) topicObjects[1]);
				}
			}

		} else if (mListType.equals("app.list.game")) {
			Object[] objects = mHttpService.getFeatureAppListCache(
					this,
					MarketConstants.CACHE_FILE_RECOMMAND_GAME);
			if (objects != null && objects.length >= 2) {
				cacheList = (ArrayList<Asset>) objects[1];
				total = (Integer) objects[3];
			}
			if (cacheList != null && cacheList.size() > 0) {
				Log.i("tttttt", "initData 有游戏页的缓存，就继续拿游戏页穿插专题的缓存");
				Object[] topicObjects = mHttpService.getGameTopicListCache(
						ActivityListApp.this,
						MarketConstants.CACHE_GAME_TOPIC);
				if (topicObjects != null && topicObjects.length >= 2) {
					GameTopicAssets = ((ArrayList<Asset>) topicObjects[1]);
				}
			}

		} else if (mListType.equals("app.list.category")) {
			if(mCategoryId == 1){
				Object[] objects = mHttpService.getAppListCache(ActivityListApp.this,
						MarketConstants.CACHE_FILE_LATEST);
				if (objects != null && objects.length >= 2) {
					cacheList = (ArrayList<Asset>) objects[1];
					total = (Integer) objects[3];
				}
			}
		} else if (mListType.equals("app.list.fast")) {
			Object[] objects = mHttpService.getAppListCache(ActivityListApp.this,
					MarketConstants.CACHE_FILE_FAST);
			if (objects != null && objects.length >= 2) {
				cacheList = (ArrayList<Asset>) objects[1];
				total = (Integer) objects[3];
			}
		} else if (mListType.equals("app.list.rank")) {
			Object[] objects;
			if (mRankingType.equals("app") && mPeriodType.equals("week")) {
				objects = mHttpService.getAppListCache(
						ActivityListApp.this,
						MarketConstants.CACHE_FILE_CAT_APP);
				if (objects != null && objects.length >= 2) {
					cacheList = (ArrayList<Asset>) objects[1];
					total = (Integer) objects[3];
				}
			} else if (mRankingType.equals("game") && mPeriodType.equals("week")) {
				objects = mHttpService.getAppListCache(
						ActivityListApp.this,
						MarketConstants.CACHE_FILE_CAT_GAME);
				if (objects != null && objects.length >= 2) {
					cacheList = (ArrayList<Asset>) objects[1];
					total = (Integer) objects[3];
				}
			}
		}
		// After showing the cache, processAppListHandler has moved startIndex past the cached
		// rows. Feature, rank and game lists reset both offsets to 0 so the fresh first page
		// replaces the cached rows, since a reply seen with startIndex 0 clears mAssetList. Other
		// cached lists are not fetched again here.
		if (cacheList != null && cacheList.size() > 0) {
			Log.i("tttttt", "initData cacheList != null");
			processAppListHandler(cacheList);
			ClientLogger.addDisplayListLog(getApplicationContext(), getPage(),
					0, cacheList.size(), cacheList, mListType);
			// Only the local cached list is emptied. mAssetList holds its own copy made in
			// processAppListHandler.
			cacheList.clear();
			if (mListType.equals("feature")
					|| mListType.equals("app.list.rank")||mListType.equals("app.list.game")){
				mNextIndexStart = 0;
				startIndex = 0;
				if (NetworkUtil.isNetworkAvailable(this)) {
					Log.i("tttttt", "initData re inflateAppList");
					inflateAppList();
				} else {
					networkFailedBefore = true;
				}
			}
		} else {
			Log.i("tttttt", "initData cacheList == null");
			inflateAppList();
		}
		fetchPromotionGridApps();
	}

	/**
	 * One receiver is registered under four filters: package add, remove and change, the market's
	 * package-status action, search requests and banner changes. The single unregisterReceiver
	 * call in onDestroy removes all four registrations.
	 */
	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);

		filter = new IntentFilter("com.evnelia.market.PACKAGE_STATUS_CHANGED");
		registerReceiver(mApplicationsReceiver, filter);

		filter = new IntentFilter("broadcast_search_request");
		registerReceiver(mApplicationsReceiver, filter);

		filter = new IntentFilter("broadcast_change_banner");
		registerReceiver(mApplicationsReceiver, filter);

	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
	}

	/**
	 * A search broadcast acts only on the search list. It resets every paging counter and all
	 * accumulated items, clears the adapter so a new one is built, shows the spinner, requests the
	 * first page and broadcasts show_search_result with the keyword. Banner broadcasts advance the
	 * banner only on the matching tab, 0 for feature and 2 for game. Every other action just
	 * redraws the rows so install state stays current.
	 */
	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("broadcast_search_request")
					&& mListType.equals("app.list.search")) {
				mKeywords = intent.getStringExtra("keyword");
				searchType = intent.getIntExtra("search_type", 0);
				Log.d("CDY", "onReceive searchType=" + searchType);
				mReachEnd = false;
				startIndex = 0;
				mNextIndexStart = 0;
				pageCount = 0;
				mAlreadyCreatedSize = 0;
				mAllSize = 0;
				if (mListItems != null) {
					mListItems.clear();
					mListItems = null;
				}
				if (mAppListAdapter != null) {
					mAppListAdapter = null;

				}
				if (mAssetList != null) {
					mAssetList.clear();
					mAssetList = null;
				}
				mProgressIndicator.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.GONE);
				mEmptyIsSexView.setVisibility(View.GONE);
				if (mFooterView.getVisibility() == View.GONE) {
					mFooterView.setVisibility(View.VISIBLE);
				}
				inflateAppList();
				mPage.putExtra("search_type", searchType);
				mPage.putExtra("keyword", mKeywords);// 搜索keyword上报
				Intent resultIntent = new Intent("show_search_result");
				resultIntent.putExtra("keyword", mKeywords);
				sendBroadcast(resultIntent);
			} else if (intent.getAction().equals("broadcast_change_banner")) {
				int tabID = intent.getIntExtra("tabID", -1);
				if ((tabID==0&&mListType.equals("feature"))||(tabID==2&&mListType.equals("app.list.game"))) {
					updateBanner();
				}
			} else {
				if (mAppListAdapter != null) {
					mAppListAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	private int bannerCounts = 0;
	/**
	 * The first call only counts, because bannerCounts starts at 0. Each later call shows the next
	 * slide with a right-to-left animation and moves the dot. Any exception, for example before
	 * the dots exist, is caught and logged.
	 */
	private void updateBanner() {
		if (mBannerComponent != null && mBannerComponent.getChildCount() >= 1) {
			Log.i("zzw", "修改banner内容 " + bannerCounts);
			try {
				if (bannerCounts != 0) {
					mBannerComponent.clearAnimation();
					mBannerComponent.setInAnimation(ActivityListApp.this,
							R.anim.ty_banner_in_anim); // 动画 从右到左
					mBannerComponent.setOutAnimation(ActivityListApp.this,
							R.anim.ty_banner_out_anim);

					mBannerComponent.showNext();
					mBannerComponent.getParent().requestDisallowInterceptTouchEvent(false);
					updateImageIndex(mBannerComponent.getDisplayedChild());
				}
				bannerCounts++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Stays -1 until processBannerHandler picks the first slide at random. After that, banner
	 * refreshes keep the current slide.
	 */
	private int bannerProcess = -1;
	ImageView[] views;
	ArrayList<Asset> mBannerSubjectAssets;
	HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Opens the detail screen for the event card that the CACHE_ID_ACTIVITY reply filled. An id of
	 * -1 means there is nothing to open.
	 */
	private OnClickListener openListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Log.i(TAG, "tyactivityId " + tyactivityItem.getTYActivityId());
			if (tyactivityItem != null && tyactivityItem.getTYActivityId() != -1) {
				Intent intent = new Intent();
				intent.putExtra("tyactivityId", tyactivityItem.getTYActivityId());
				intent.putExtra("tyactivityName", tyactivityItem.getTitle());
				intent.setClass(getApplicationContext(), ActivityTyactivityDetail.class);
				startActivity(intent);
			}
		}
	};
	/**
	 * Maps each tile to a topic. The zero and one tiles use topic slots 0 and 1 with type 251.
	 * Tile two opens the event list (type 255, id -1), and tile three opens recommendations (type
	 * 253, id -2). The chosen id and name are logged as a KEY_TOPIC_CLICK event.
	 */
	private OnClickListener advertListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int topicType = 0;
			switch (v.getId()) {
			case R.id.advert_zero:
			case R.id.advert_tvzero:
				mTopicId = mTopicIdArray[0];
				mTopicName = mTopicNameArray[0];
				topicType = 251;
				break;

			case R.id.advert_one:
			case R.id.advert_tvone:
				mTopicId = mTopicIdArray[1];
				mTopicName = mTopicNameArray[1];
				topicType = 251;
				break;

			case R.id.advert_two:
			case R.id.advert_tvtwo:
				mTopicId = -1;
				mTopicName = getResources().getString(R.string.topic_tyactivity);
				topicType = 255;
				break;

			case R.id.advert_three:
			case R.id.advert_tvthree:
				mTopicId = -2;
				mTopicName = getResources().getString(R.string.topic_recommend);
				topicType = 253;
				break;
			case R.id.bottom_advert_one:
				mTopicId = mTopicIdArray[3];
				mTopicName = mTopicNameArray[3];
				topicType = 251;
				break;
			case R.id.bottom_advert_two:
				mTopicId = -1;
				mTopicName = getResources().getString(R.string.topic_tyactivity);
				topicType = 255;
				break;

			case R.id.bottom_advert_three:
				mTopicId = -2;
				mTopicName = getResources().getString(R.string.topic_recommend);
				topicType = 253;
				break;
			}
			startTopicActivity(ActivityListApp.this, mTopicId, mTopicName, topicType, getActivityType());
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("topic_id", "" + mTopicId);
			paramMap.put("topic_name", mTopicName);
			CountUtils.onEvent(ActivityListApp.this, "KEY_TOPIC_CLICK",
					paramMap);
		}
	};

	/**
	 * Highlights one dot and clears the rest. views must already have been built by
	 * processBannerHandler, and its length is the slide count at that time.
	 */
	private void updateImageIndex(int index) {
		for (int i = 0; i < views.length; i++) {

			if (i == index) {
				views[i].setBackgroundResource(R.drawable.ty_round1);
			} else {
				views[i].setBackgroundResource(R.drawable.ty_round);
			}
		}

	}

	Drawable d_normal, d_selected;
	LinearLayout mImgIndicator;

	/**
	 * Sends at most one page request at a time. inflatingAppList stays true until a reply or error
	 * arrives, and mReachEnd blocks all further requests. The list type selects the service call,
	 * with 20 items per page unless noted. Replies come back through mHttpHandler, not as return
	 * values.
	 */
	private void inflateAppList() {
		Log.i(TAG, "inflateAppList mReachEnd=" + mReachEnd
				+ " inflatingAppList=" + inflatingAppList);
		if (!mReachEnd && !inflatingAppList) {
			if (mFooterLoadingView.getVisibility() != View.VISIBLE) {
				mFooterLoadingView.setVisibility(View.VISIBLE);
			}
			inflatingAppList = true;
			Log.e(TAG, "inflateAppList mListType=" + mListType);
			if (mListType.equals("showlist")) {
				// For a showlist, a request is sent only when mDistinctId is 9301.
				if (mDistinctId == 9301) {
					mHttpService.getAppShowList("feature", mDistinctId, 1,
							mNextIndexStart, 20, CACHE_ID_SHOW_LIST,
							mHttpHandler, false);
				}
			} else if (mListType.equals("app.list.game")) { // 游戏页请求
			
				// The game list fetches its insertable topics first. That reply then requests the
				// first page, and later pages go straight to the show-list call.
				if (gotGameTopic) {
					mHttpService.getTYGameShowList(mNextIndexStart, 20,
							CACHE_ID_SHOW_LIST, mHttpHandler);
				} else {
					mHttpService.getGameTopicShowList("topic.applist.game ",
							1, CACHE_ID_GAME_TOPIC_LIST, mHttpHandler, false);
				}
			} else if (mListType.equals("app.list.category.ty")) { // TY分类列表
				mHttpService.getTYCategoryAppList(mNextIndexStart, 20,
						mHttpHandler, REQUEST_ID_CATEGORY_APP_LIST,
						mTyCategoryId);
			} else if (mListType.equals("feature")) {// 推荐页请求
				// Example of the first feature load: the topic reply requests 40 items at offset 0
				// and adds 20 to mNextIndexStart. The page reply adds 20 more, so the next page
				// starts at 40.
				if (gotInnerTopic) {
					mHttpService.getTYRecommendAppShowList("feature", 9201, 1,
							mNextIndexStart, 20, CACHE_ID_SHOW_LIST,
							mHttpHandler, false);
				} else {
					mHttpService.getInnerTopicShowList("topic.applist.insert ",
							1, CACHE_ID_INNER_TOPIC_LIST, mHttpHandler, false);
				}
			} else if (mListType.equals("app.list.category")) {// 分类精品， 排序方式
				// Category 1 pages without conditions. Other categories page only after the
				// promotion reply has set mRequestMore.
				if(mCategoryId == 1){
					mHttpService.getAppList(mListType, mCategoryId, startIndex, 20,
							mRankingType, CACHE_ID_CATEGORY_LIST, mHttpHandler, false);
				}else if(mRequestMore){
					// 分类其它页支持上拉加载
					mHttpService.getAppList(mListType, mCategoryId, startIndex, 20,
							mRankingType, CACHE_ID_CATEGORY_LIST, mHttpHandler, false);
				}
			} else if (mListType.equals("app.list.fast")) {
				mHttpService.getAppShowList("rank", 11011, 1, startIndex,
						20, CACHE_ID_SHOW_LIST, mHttpHandler, false);
			} else if (mListType.equals("app.list.rank")) {
				// API 12 and above take the newer call for the app/week and game/week pairs; other
				// rank types ("all") take the call sent below API 12.
				if (Build.VERSION.SDK_INT > 11) { // >android 3.0
					if (mRankingType.equals("app") && mPeriodType.equals("week")) {
						mHttpService.getNewTYHotAppShowList("rank",
								11007, 1, startIndex, 20, CACHE_ID_SHOW_LIST,
								mHttpHandler, false, "app");
					} else if (mRankingType.equals("game")
							&& mPeriodType.equals("week")) {
						mHttpService.getNewTYHotAppShowList("rank",
								11008, 1, startIndex, 20, CACHE_ID_SHOW_LIST,
								mHttpHandler, false, "game");
					} else {
						mHttpService.getTYHotAppShowList("rank", 11012, 1,
								startIndex, 20,	CACHE_ID_SHOW_LIST,mHttpHandler, false);
					}

				} else {
					mHttpService.getTYHotAppShowList("rank", 11012, 1,
							startIndex, 20,	CACHE_ID_SHOW_LIST,mHttpHandler, false);
				}
			} else if (mListType.equals("app.list.search")) {
				// History is stored as words joined by "~" with the newest last. split drops the
				// trailing empty piece, so the last element is the newest word. Repeating that
				// same keyword with a size filter set resets the filter first.
				String historySearchWords = PreferenceUtil.getString(
						ActivityListApp.this,
						"search_history", "");
				if (!TextUtils.isEmpty(historySearchWords)) {
					String[] words = historySearchWords.split("~");
					if (words != null) {
						int len = words.length - 1;
						if (len >= 0) {
							if (words[len].equals(mKeywords)) {
								if (sizeFilterType != 0) {
									resetSearchFilter();
								}
							}
						}
					}
				}
				Log.i("zzw", "searchType=" + searchType);
				// searchType 2 pages by pageCount, 4 sends the keyword alone with no paging, and 5
				// and every other value page by mNextIndexStart. Filter values are passed as each
				// call accepts them.
				if (searchType == 2) {
					mHttpService.getAnzhiSearchAppList(mKeywords,
							sortFilterType, sizeFilterType, pageCount, 20,
							CACHE_ID_SEARCH_APP_LIST, searchType, mHttpHandler);
				} else if (searchType == 4) {
					mHttpService.getQihuSearchAppList(mKeywords,
							CACHE_ID_SEARCH_APP_LIST, mHttpHandler);
				} else if (searchType == 5) {
					mHttpService.getWeldarixSearchAppList(mKeywords,
							sizeFilterType, mNextIndexStart, 20,
							CACHE_ID_SEARCH_APP_LIST, searchType, mHttpHandler);
				} else {
					mHttpService.getSearchAppList(mKeywords, sortFilterType,
							sizeFilterType, mNextIndexStart, 20,
							CACHE_ID_SEARCH_APP_LIST, searchType, mHttpHandler);
				}
				saveSearchHistoryWord();
			} else if (mListType.equals("app.list.guess")) {
				// Collecting installed packages runs off the main thread. The guess list is a
				// single request, so mReachEnd is set as soon as it has been queued.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							ArrayList<Pair<String, Integer>> installedPackages = PackageInfoUtil
									.getCheckUpdatePackages(
											ActivityListApp.this, false, false);
							mHttpService.getAppGuessList(installedPackages, 20,
									CACHE_ID_GUESS_APP_LIST, mHttpHandler);
							mReachEnd = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		}
	}

	/**
	 * Keeps at most five distinct keywords, newest last. Example: history a,b,c,d,e with keyword b
	 * becomes a,c,d,e,b, and keyword f becomes b,c,d,e,f after dropping the oldest. Each word is
	 * written followed by "~".
	 */
	private void saveSearchHistoryWord() {
		if (!TextUtils.isEmpty(mKeywords)) {
			String[] words = GlobalUtil.getSearchHistoryWords(ActivityListApp.this);
			List<String> results = new ArrayList<String>();
			if (words != null) {
				for (String word : words) {
					if (word.equals(mKeywords)) {
					} else {
						results.add(word);
					}
				}
			}
			results.add(mKeywords);
			int size = results.size();
			if (size > 5) {
				results = results.subList(size - 5, size);
			}
			StringBuilder builder = new StringBuilder();
			for (String result : results) {
				builder.append(result).append("~");
			}
			PreferenceUtil.putString(this,
					"search_history", builder.toString());
		}
	}

	/**
	 * Only category lists opened with the promotion flag, and whose id is not 1, ask for the
	 * four-item promotion block.
	 */
	private void fetchPromotionGridApps() {
		if (mContainsPromotion && mListType.equals("app.list.category")
				&& mCategoryId != 1) {
			mHttpService.getAppList("app.list.catfeatured", mCategoryId, 0, 4,
					mRankingType, CACHE_ID_CATEGORY_LIST_PROMOTION,
					mHttpHandler, false);
		}
	}

	/**
	 * The grid becomes a list header only while the list has no adapter, because on older
	 * platforms headers must be added before setAdapter.
	 */
	private void populatePromotionGrid(ArrayList<Asset> recommendAssets) {
		AdapterAppRecommendGrid recommendAdapter = new AdapterAppRecommendGrid(
				this, recommendAssets, new Page("CatPromotion").putExtra(
						"categoryId", mCategoryId).putExtra("rankingType",
						mRankingType));
		View promotionGridArea = LayoutInflater.from(this).inflate(
				R.layout.category_list_promotion_grid, null);
		CategoryGridView promotionGrid = (CategoryGridView) promotionGridArea
				.findViewById(R.id.promotion_grid);
		promotionGrid.setAdapter(recommendAdapter);
		if (mListView != null && mListView.getAdapter() == null) {
			mListView.addHeaderView(promotionGridArea);
		}
	}

	private int total;
	private int startIndex;
	private int mTopicId;
	private String mTopicName;
	private TextView sizeFilterBtn;

	/**
	 * Page replies share one path. The body is written to the cache file when it is the first
	 * page, parsed into assets and a total, used to decide the end of the list, and then merged by
	 * processAppListHandler. Banner, topic, session and event replies update their own header
	 * views. The promotion, inner-topic and game-topic replies also queue the next request
	 * themselves.
	 */
	protected void processHttpResponse(Message msg) {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		Object[] objects = null;
		switch (qr.requestId) {
		case CACHE_ID_GUESS_APP_LIST:
		case CACHE_ID_RANKING_LIST:
		case CACHE_ID_APP_RELATIVE_LIST:
		case CACHE_ID_CATEGORY_LIST:
		case CACHE_ID_SHOW_LIST:
		case REQUEST_ID_CATEGORY_APP_LIST:// 填充TY分类列表
		case CACHE_ID_GAME_LIST:
		case CACHE_ID_SEARCH_APP_LIST:
			updateCacheFile((String) qr.result);
			ArrayList<Asset> assets = null;
			if (qr.requestId == CACHE_ID_SEARCH_APP_LIST)
			{
				isInSearchActivity = true;
				if (mEmptyIsSexView != null) {
					mEmptyIsSexView.reset();
				}
				// Search parsing depends on requestType. Type 4 and type 1 each use their own
				// parser, type 2 is not parsed, so no assets come back, and any other type uses
				// the default parser. A search result must have six slots, with the total at index
				// 0.
				if (qr.requestType == 4) {
					objects = JsonUtils.getResultListForAnZhiSearchKeywords(
							this, (String) qr.result);
				} else if (qr.requestType != 2) {
					if (qr.requestType == 1) {
						Log.v("zzw",
								"processHttpResponse CACHE_ID_SEARCH_APP_LIST "
										+ (String) qr.result);
						objects = JsonUtils.getResultListForWeldarixSearchKeywords(
								ActivityListApp.this, (String) qr.result);
					} else {
						objects = JsonUtils.getResultListForSearchKeywords(
								this, (String) qr.result);
					}
				}
				if (objects != null && objects.length == 6
						&& objects[0] != null && objects[1] != null) {
					assets = ((ArrayList<Asset>) objects[1]);
					total = (Integer) objects[0];
					if (assets != null && assets.size() > 0) {
						pageCount++;
					}
				}
			} else if (qr.requestId == CACHE_ID_SHOW_LIST) {
				Log.i(TAG, "应用列表返回 " + (String) qr.result);
				objects = JsonUtils
						.getAssetShowList(this, (String) qr.result);
				if (objects != null && objects.length >= 2) {
					assets = ((ArrayList<Asset>) objects[1]);
					total = (Integer) objects[3];
					setupTitle((String) objects[2]);
				}
			} else if (qr.requestId == REQUEST_ID_CATEGORY_APP_LIST) {
				Log.i(TAG, "应用列表返回 " + (String) qr.result);
				objects = JsonUtils
						.getAssetShowList(this, (String) qr.result);
				if (objects != null && objects.length >= 2) {
					assets = ((ArrayList<Asset>) objects[1]);
					total = (Integer) objects[3];
					setupTitle((String) objects[2]);
				}
			} else {
				objects = JsonUtils.getAssetList(this, (String) qr.result);
				if (objects != null && objects.length >= 2) {
					assets = ((ArrayList<Asset>) objects[1]);
					total = (Integer) objects[3];
					if (mListType.equals("app.list.guess")) {
						setupTitle((String) objects[0]);
					}
				}
			}
			mNextIndexStart += 20;
			// Example: total 45 gives totalCount 3. The list ends once the offset reaches the
			// total, which happens after the third page when the offset is 60. A total of 0
			// ends the list after the first response.
			int totalCount = total / 20 + 1;
			Log.i("tttttt", "totalCount=" + totalCount + " total=" + total
					+ " mNextIndexStart=" + mNextIndexStart + " pageCount="
					+ pageCount);
			// A page that already holds at least the whole total also ends the list, for example
			// 12 assets when total is 12.
			if ((assets != null && assets.size() >= total)
					|| mNextIndexStart >= total || pageCount >= totalCount) {
				mReachEnd = true;
			}
			if (mFooterRetryView.getVisibility() == View.VISIBLE) {
				mFooterRetryView.setVisibility(View.GONE);
			}
			processAppListHandler(assets);
			inflatingAppList = false;
			// startIndex has already moved past this page, so subtracting the page size gives the
			// page's own offset. For example, 40 minus 20 assets logs offset 20.
			int assetCount = assets == null ? 0 : assets.size();
			int appStartIndex = startIndex - assetCount;
			ClientLogger.addDisplayListLog(getApplicationContext(), getPage(),
					appStartIndex, assetCount, assets, mListType);
			if (assets != null) {
				assets.clear();
			}
			break;
		// Refreshing the banner reuses the existing flipper children for the first min(old, new)
		// slides by reloading their image and holder. Only the extra new slides are added as
		// views, so the displayed slide survives the refresh.
		case CACHE_ID_TOP_BANNER_LIST:
			updateBannerCacheFile(CACHE_ID_TOP_BANNER_LIST,
					(String) qr.result);
			Log.i(TAG, "processHttpResponse CACHE_ID_TOP_BANNER_LIST "
					+ (String) qr.result);
			if (mBannerList != null) {
				if (mBannerList.bannerList != null) {
					mBannerList.bannerList.clear();
				}
				mBannerList = null;
			}

			mBannerList = JsonUtils.getTYBanner((String) qr.result);
			BannerAdapter adapter = new BannerAdapter(mBannerList.bannerList);
			int realCount = mBannerComponent.getChildCount();
			int newCount = adapter.getCount();
			int m = Math.min(realCount, newCount);
			for (int i = 0; i < m; i++) {
				TYBanner tyBanner = mBannerList.bannerList.get(i);
				ViewHolder holder = (ViewHolder) mBannerComponent.getChildAt(i)
						.getTag();
				getImageByVolleyRequest(holder.view, tyBanner.imgUrl);
				holder.tyBanner = tyBanner;
			}
			for (int i = 0; i < newCount - realCount; i++) {
				mBannerComponent.addView(adapter.getView(realCount + i, null,
						null), realCount + i);
			}
			if (mBannerList != null && mBannerList.bannerList != null) {
				mBannerLayout.setVisibility(View.VISIBLE);
				processBannerHandler();
			} else {
				mBannerLayout.setVisibility(View.GONE);
			}
			break;
		case CACHE_ID_TOP_BANNER_TOPIC_LIST:
			updateBannerCacheFile(CACHE_ID_TOP_BANNER_TOPIC_LIST,
					(String) qr.result);
			Log.i(TAG, "processHttpResponse CACHE_ID_TOP_BANNER_TOPIC_LIST "
					+ (String) qr.result);
			TYTopicList tyTopicList = JsonUtils.getTYTopicList((String) qr.result);
			processAppTopic(tyTopicList);
			break;

		// After the promotion block is handled, the first normal category page is requested here.
		// mRequestMore then lets later pages load. An empty promotion clears mContainsPromotion.
		case CACHE_ID_CATEGORY_LIST_PROMOTION:
			ArrayList<Asset> recommendAssets = null;
			objects = JsonUtils.getAssetList(this, (String) qr.result);
			if (objects != null && objects.length >= 2) {
				recommendAssets = ((ArrayList<Asset>) objects[1]);
			}
			if (recommendAssets != null && recommendAssets.size() != 0) {
				populatePromotionGrid(recommendAssets);
				ClientLogger.addDisplayListCategoryBannerLog(getApplicationContext(), 
						getPage(), 0, 4,recommendAssets);
			} else {
				mContainsPromotion = false;
			}
			if (mListType.equals("app.list.category")) {
				mHttpService.getAppList(mListType, mCategoryId, startIndex, 20,
						mRankingType, CACHE_ID_CATEGORY_LIST, mHttpHandler,
						false);
			}
			mRequestMore = true;
			break;
		case CACHE_ID_GAME_BANNER_LIST:
			updateBannerCacheFile(CACHE_ID_GAME_BANNER_LIST,(String) qr.result);
			Log.i(TAG, "processHttpResponse CACHE_ID_GAME_BANNER_LIST "
					+ (String) qr.result);
			if (mBannerList != null) {
				if (mBannerList.bannerList != null) {
					mBannerList.bannerList.clear();
				}
				mBannerList = null;
			}

			mBannerList = JsonUtils.getTYGameBanner((String) qr.result);
			adapter = new BannerAdapter(mBannerList.bannerList);
			realCount = mBannerComponent.getChildCount();
			newCount = adapter.getCount();
			m = Math.min(realCount, newCount);
			for (int i = 0; i < m; i++) {
				TYBanner tyBanner = mBannerList.bannerList.get(i);
				ViewHolder holder = (ViewHolder) mBannerComponent.getChildAt(i).getTag();
				// Game banners prefer the large icon and fall back to the normal image URL.
				if (!TextUtils.isEmpty(tyBanner.bigiconUrl)) {
					getImageByVolleyRequest(holder.view, tyBanner.bigiconUrl);
				} else {
					getImageByVolleyRequest(holder.view, tyBanner.imgUrl);
				}
				holder.tyBanner = tyBanner;
			}
			for (int i = 0; i < newCount - realCount; i++) {
				mBannerComponent.addView(adapter.getView(realCount + i, null,null), realCount + i);
			}
			if (mBannerList != null && mBannerList.bannerList != null) {
				mBannerLayout.setVisibility(View.VISIBLE);
				processBannerHandler();
			} else {
				mBannerLayout.setVisibility(View.GONE);
			}
			break;
		// Previous topics are dropped and the new ones stored before the feature page is
		// requested. That way InsertInnerTopic has them when the 40-item reply arrives.
		case CACHE_ID_INNER_TOPIC_LIST:
			updateBannerCacheFile(CACHE_ID_INNER_TOPIC_LIST,(String) qr.result);
			Log.v(TAG,"processHttpResponse 推荐页穿插专题列表 " + qr.result);
			objects = JsonUtils.getInnerTopicAssetList(ActivityListApp.this,(String) qr.result);
			if (InnerTopicAssets != null) {
				InnerTopicAssets.clear();
				InnerTopicAssets = null;
			}
			if (objects != null && objects.length >= 2) {
				InnerTopicAssets = ((ArrayList<Asset>) objects[1]);
			}
			gotInnerTopic = true;
			mHttpService.getTYRecommendAppShowList("feature", 9201, 1,
					mNextIndexStart, 40, CACHE_ID_SHOW_LIST, mHttpHandler,
					false);
			mNextIndexStart += 20;
			break;
			
		// Session URLs are saved for the next start. A tile image is reloaded only when its tag
		// differs from the new URL. A tile tagged "null", because no stored URL existed, therefore
		// always loads the new image.
		case CACHE_ID_SESSION:
			Log.v(TAG,"processHttpResponse 初始界面信息 " + qr.result);
			SessionBean sessionBean = JsonUtils.getSession(this, (String) qr.result);
			if (sessionBean != null) {
				if (!TextUtils.isEmpty(sessionBean.loadingImgUrl)) {
					PreferenceUtil.putString(ActivityListApp.this, "loading_img_url", sessionBean.loadingImgUrl);
				}
				if (!TextUtils.isEmpty(sessionBean.iconUrl)) {
					PreferenceUtil.putString(ActivityListApp.this, "history_topic_img_url", sessionBean.iconUrl);
					historyTopicUrl = sessionBean.iconUrl;
					if (mAdvertImageArray != null && mAdvertImageArray[2] != null
							&& mAdvertImageArray[2].getTag() != null
							&& !mAdvertImageArray[2].getTag().equals(sessionBean.iconUrl)) {
						Log.i("zzw", "sessionBean.iconUrl " + sessionBean.iconUrl);
						getImageByVolleyRequest(mAdvertImageArray[2], sessionBean.iconUrl);
					}
				}
				if (!TextUtils.isEmpty(sessionBean.tyactivityimgUrl)) {
					PreferenceUtil.putString(ActivityListApp.this, "history_tyactivity_img_url", sessionBean.tyactivityimgUrl);
					tyactivityTopicUrl = sessionBean.tyactivityimgUrl;
					if (mAdvertImageArray != null && mAdvertImageArray[1] != null
							&& mAdvertImageArray[1].getTag() != null
							&& !mAdvertImageArray[1].getTag().equals(sessionBean.tyactivityimgUrl)) {
						getImageByVolleyRequest(mAdvertImageArray[1], sessionBean.tyactivityimgUrl);
					}
				}
				if (!TextUtils.isEmpty(sessionBean.ringurl)) {
					PreferenceUtil.putString(ActivityListApp.this, "ring_url", sessionBean.ringurl);
				}
				if (!TextUtils.isEmpty(sessionBean.detailsurl)) {
					PreferenceUtil.putString(ActivityListApp.this, "detail_url", sessionBean.detailsurl);
				}
			}
			break;
		case CACHE_ID_GAME_TOPIC_LIST:
			updateBannerCacheFile(CACHE_ID_GAME_TOPIC_LIST,(String) qr.result);
			Log.v(TAG,"processHttpResponse 游戏页穿插专题列表  " + qr.result);
			objects = JsonUtils.getGameTopicAssetList(ActivityListApp.this,(String) qr.result);
			if (GameTopicAssets != null) {
				GameTopicAssets.clear();
				GameTopicAssets = null;
			}
			if (objects != null && objects.length >= 2) {
				GameTopicAssets = ((ArrayList<Asset>) objects[1]);
			}
			gotGameTopic = true;
			mHttpService.getTYGameShowList(mNextIndexStart, 20, CACHE_ID_SHOW_LIST, mHttpHandler);
			break;
		// Button states 2 and 3 hide the event card. Any other state shows the title, the content
		// and the remaining days and hours computed from the end date.
		case CACHE_ID_ACTIVITY:
			tyactivityItem = JsonUtils.getTYActivityItem(qr.result.toString());
			if (tyactivityItem != null) {
				int key = tyactivityItem.getButtonState();
				if (key != 2 && key != 3) {
					layout_tyactivityItem.setVisibility(View.VISIBLE);
					Log.i(TAG, "tyactivityItem != null "
							+ tyactivityItem.getTYActivityId());
					tv_title.setText(tyactivityItem.getTitle());
					tv_content.setText(tyactivityItem.getContent());
					long[] time = TimeUtil.lastDayAndHourInLong(tyactivityItem
							.getEndDate());
					tv_date_day.setText(time[0] + "");
					tv_date_hour.setText(time[1] + "");
				} else {
					layout_tyactivityItem.setVisibility(View.GONE);
				}

			} else {
				layout_tyactivityItem.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only installed assets with no markUrl are touched. On the feature list they are flagged with
	 * trimState 1 so crossApp moves them, and on other lists they are checked for incremental
	 * updates.
	 */
	private void appTrim(ArrayList<Asset> assets) {
		if (assets != null) {
			Log.i("cccccc", "all " + assets.size());
			Iterator<Asset> iter = assets.iterator();
			while (iter.hasNext()) {
				Asset asset = iter.next();
				if (TextUtils.isEmpty(asset.markUrl)
						&& PackageInfoUtil.isInstalled(this, asset.pkgName)) {
					if (mListType.equals("feature")) {
						asset.trimState = 1;
						continue;
					} else {
						IncrementUpdateUtils.checkIUAsset(asset, this);
					}
				}
			}
		}
	}

	/**
	 * Each topic's topicNextIndex is its gap after the previous insertion. The first topic counts
	 * from 0, and each later one adds 1 for the slot the inserted topic takes. Example with gaps
	 * 3, 4, 5 and 10 assets: inserts at 3, then at 8, then 14 exceeds 12. The third topic's gap
	 * becomes 2, so the next page inserts it at index 2.
	 */
	private ArrayList<Asset> InsertInnerTopic(ArrayList<Asset> topicAssets,
			ArrayList<Asset> cacheList) {
		try {
			if (cacheList != null && !cacheList.isEmpty() && topicAssets != null) {
				int size = topicAssets.size();
				Log.i("tttttt", "真正合并 " + size);
				int index = 0;
				int i = 0;
				int count = 0;
				while (i < size) {
					Asset topicAsset = topicAssets.get(i);
					if (i == 0) {
						index += topicAsset.topicNextIndex;
					} else {
						index += topicAsset.topicNextIndex + 1;
					}
					Log.i("tttttt", "真正合并 index " + index);
					int listSize = cacheList.size();
					Log.i("tttttt", "真正合并 " + listSize);
					if (index > listSize) {
						topicAssets.get(i).topicNextIndex = index - listSize;
						break;
					} else {
						Log.i("tttttt", "真正合并 " + topicAsset.topicName);
						cacheList.add(index, topicAsset);
						count++;
					}
					i++;
				}
				// Insertion goes in list order, so the inserted topics are exactly the first count
				// entries. Removing them from the highest index down keeps the lower indices
				// valid.
				for (i = count - 1; i >= 0; i--) {
					topicAssets.remove(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cacheList;
	}

	/**
	 * Only the first page (startIndex 0) is cached, as the raw reply body. The file chosen per
	 * list type is the one initData reads back. The latest category page is cached only for
	 * category 1 with ranking "time", and rank lists only for the app/week and game/week pairs.
	 */
	private void updateCacheFile(String result) {
		if (startIndex == 0 && !TextUtils.isEmpty(result)) {
			if (mListType.equals("feature")) {
				SyncCacheService.createCacheFile(
						MarketConstants.CACHE_FILE_EDITOR, result);
			} else if (mListType.equals("app.list.game")) {
				SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_RECOMMAND_GAME, result);
			} else if (mListType.equals("app.list.category")) {
				if(mCategoryId == 1 && mRankingType.equals("time")){
				SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_LATEST, result);
				}
			} else if (mListType.equals("app.list.fast")) {
				SyncCacheService.createCacheFile(
						MarketConstants.CACHE_FILE_FAST, result);
			} else if (mListType.equals("app.list.rank")) {
				if (mRankingType.equals("app") && mPeriodType.equals("week")) {
					SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_CAT_APP, result);
				} else if (mRankingType.equals("game")
						&& mPeriodType.equals("week")) {
					SyncCacheService.createCacheFile(
							MarketConstants.CACHE_FILE_CAT_GAME, result);
				}
			} else if (mListType.equals("app.list.category.ty")) {// 如果是TY分类列表，则不做程序列表数据缓存
			}
		}

	}

	private void updateBannerCacheFile(int BannerType, String result) {
		if (!TextUtils.isEmpty(result)) {
			if (BannerType == CACHE_ID_TOP_BANNER_LIST) {
				SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_BANNER, result);
			} else if (BannerType == CACHE_ID_TOP_BANNER_TOPIC_LIST) {
				SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_NEWS, result);
			} else if (BannerType == CACHE_ID_GAME_BANNER_LIST) {
				SyncCacheService.createCacheFile(MarketConstants.CACHE_GAME_BANNER, result);
			} else if (BannerType == CACHE_ID_INNER_TOPIC_LIST) {
				SyncCacheService.createCacheFile(MarketConstants.CACHE_INNER_TOPIC, result);
			} else if (BannerType == CACHE_ID_GAME_TOPIC_LIST) {
				SyncCacheService.createCacheFile(MarketConstants.CACHE_GAME_TOPIC, result);
			}
		}
	}

	/**
	 * Downloaded banner bitmaps are kept by response id in a map that is created on the first
	 * image.
	 */
	protected void processImageResponse(Message msg) {
		if (msg.obj != null) {
			if (mBannerDrawables == null) {
				mBannerDrawables = new ConcurrentHashMap<Integer, BitmapDrawable>();
			}
			ImageDownloader.ImageResponse response = (ImageDownloader.ImageResponse) msg.obj;
			if (response.bitmap != null) {
				mBannerDrawables.put(response.id, new BitmapDrawable(response.bitmap));
			}
		}

	}

	/**
	 * Rebuilds one indicator dot per flipper child. An empty banner list hides the whole banner
	 * and a single banner hides the dots. The first call picks the starting slide as the current
	 * second modulo the slide count, for example second 37 with 5 slides gives slide 2. If the
	 * list has already loaded, the spinner gives way to the list here.
	 */
	private void processBannerHandler() {
		views = new ImageView[mBannerComponent.getChildCount()];
		d_normal = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.ty_round));
		d_selected = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.ty_round1));
		mImgIndicator = (LinearLayout) mHeadArea.findViewById(R.id.ty_image_nav);
		if (mBannerList.bannerList.size() < 1) {
			mBannerLayout.setVisibility(View.GONE);
		} else if (mBannerList.bannerList.size() == 1) {
			mImgIndicator.setVisibility(View.GONE);
		} else {
			mImgIndicator.setVisibility(View.VISIBLE);
		}

		mImgIndicator.removeAllViews();
		for (int i = 0; i < mBannerComponent.getChildCount(); i++) {
			ImageView view = new ImageView(this);
			view.setBackgroundResource(R.drawable.ty_round);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			params.rightMargin = 5;
			mImgIndicator.addView(view, params);
			views[i] = view;
		}
		updateImageIndex(mBannerComponent.getDisplayedChild());

		if (mBannerComponent != null) {
			mBannerComponent.setVisibility(View.VISIBLE);

			if (mBannerComponent.getChildCount() >= 1) {

				if (bannerProcess == -1) {
					Time now = new Time();
					now.setToNow();
					int index = now.second % mBannerComponent.getChildCount();
					Log.i("zzw", "now.second:" + now.second + " index:" + index
							+ " bannerProcess " + bannerProcess);
					mBannerComponent.clearAnimation();
					mBannerComponent.setInAnimation(ActivityListApp.this,
							R.anim.ty_banner_first_in);
					bannerProcess = index;
					mBannerComponent.setDisplayedChild(index);
				}
				mBannerComponent.setOnTouchListener(new BannerOnTouchListener());
				restartBannerFlipping();
			}
		}
		if (loadedList) {
			mProgressIndicator.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the size filter and broadcasts the reset so the filter controls can update.
	 */
	private void resetSearchFilter() {
		sizeFilterType = 0;
		Intent intent = new Intent("action_search_filter_reset");
		sendBroadcast(intent);
	}

	private ArrayList<Asset> cacheList = new ArrayList<Asset>();
	/**
	 * Merges one page. appTrim runs first, and a first page (startIndex 0) clears all accumulated
	 * rows and carry-over. Feature pages then go through crossApp, and feature and game pages get
	 * topic rows inserted. assetsRealSize is taken before those changes, so startIndex follows the
	 * server's item count, not the displayed rows.
	 */
	private void processAppListHandler(ArrayList<Asset> assets) {
		int assetsRealSize = assets == null ? 0 : assets.size();
		appTrim(assets);
		Log.i("tttttt", "processAppListHandler startIndex " + startIndex
				+ "mAssetList == null" + (mAssetList == null));
		if (startIndex == 0 && mAssetList != null) {
			mAssetList.clear();
			cacheList.clear();
		}
		if (mListType.equals("feature")) {
			crossApp(assets);
		}

		if (mListType.equals("feature")) {
			assets = InsertInnerTopic(InnerTopicAssets, assets);
		} else if (mListType.equals("app.list.game")) {
			assets = InsertInnerTopic(GameTopicAssets, assets);
		}

		if (mAssetList == null) {
			if (assets != null) {
				mAssetList = new ArrayList<Asset>(assets);
			} else {
				mAssetList = new ArrayList<Asset>();
			}
		} else {
			if (assets != null) {
				mAssetList.addAll(assets);
			}
		}
		mAssetList.trimToSize();

		try {
			if (columnStyle == 2) {
				if (mListItems == null) {
					mListItems = new ArrayList<TYItemInfo>();
				}
				// Two-column rows hold two assets each. Example: a first page of 20 creates 10
				// rows and puts asset i at row i/2, side i%2. A second page of 7 makes 27 assets,
				// or 14 rows, so 4 new rows hold assets 20 to 26. The try covers a null page.
				int needNewSize = 0;
				int qq2 = (mAssetList.size() / 2) + mAssetList.size() % 2;
				if (assets.size() == mAssetList.size()) {
					needNewSize = (assets.size() / 2) + assets.size() % 2;
				} else if (assets.size() < mAssetList.size()) {
					needNewSize = qq2 - mAlreadyCreatedSize;
				}
				for (int i = 0, count = needNewSize; i < count; i++) {
					mListItems.add(new TYItemInfo());
				}
				mAlreadyCreatedSize += needNewSize;
				for (int i = mAllSize; i < (mAllSize + assets.size()); i++) {
					int X = i / 2;
					int Y = i % 2;
					mListItems.get(X).addAssetInfo(Y, mAssetList.get(i));
				}
				mAllSize += assets.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mAppListAdapter == null) {
			if (columnStyle == 1) {
				mAppListAdapter = new AdapterListApp(this, mAssetList, mListType, getActivityType());
			} else if (columnStyle == 2) {
				mAppListAdapter = new AdapterTwoColumnListApp(this, mListItems);
			}
			if (mListType.equals("app.list.search")&&filterView==null&&assetsRealSize>0) {
			}
			mListView.setAdapter(mAppListAdapter);
		} else {
			// For an existing single-column adapter, setItems is given the two-column rows, which
			// may be null. The adapter already holds mAssetList, so notifyDataSetChanged shows the
			// new rows.
			if (columnStyle == 1) {
				mAppListAdapter.setItems(mListItems);
			}
			mAppListAdapter.notifyDataSetChanged();
		}
		if (mAppListAdapter != null) {
			if (mFromPage != null && mFromPage.equals("Category")) {
				mAppListAdapter.setIsHideCategory(true);
			} else {
				mAppListAdapter.setIsHideCategory(false);
			}
			mAppListAdapter.setSearchType(searchType);
		}
		/**
		 * 分类“精品推荐”初始化20，不支持上拉加载。 其它页均支持上拉加载
		 */
		if (assetsRealSize < 20 && (!isInSearchActivity
			 && startIndex != 0 || isInSearchActivity)){
			mReachEnd = true;
			mFooterLoadingView.setVisibility(View.GONE);
		}		
		// This offset also drives paging for lists that request by startIndex, such as category,
		// fast and rank.
		startIndex = startIndex + assetsRealSize;

		// A search with results fills the screen. An empty search shrinks the list to its content
		// height and shows the search empty view. Other empty lists show the plain empty view.
		if (!mAssetList.isEmpty()) {
			if (isInSearchActivity) {
				mListView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
			}
		} else {
			if (isInSearchActivity) {
				mRetryView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.GONE);
				mListView
						.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
				mEmptyIsSexView.setVisibility(View.VISIBLE);
			} else {
				mRetryView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyIsSexView.setVisibility(View.GONE);
			}
		}

		if (mShowTopApp) {
			loadedList = true;
			if (loadedBanner == 2) {
				try {
					mListView.removeHeaderView(mHeadArea);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		mProgressIndicator.setVisibility(View.GONE);
		mRetryView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	// 已安装的应用（trimState == 1）与其后同类型未安装的应用交换位置，前20条之外的留到下一页
	private void crossApp(ArrayList<Asset> assets) {
		try {
			cacheList.addAll(assets);
			ArrayList<Asset> tempArrayList = new ArrayList<Asset>();
			for (int i = 0; i < cacheList.size(); i++) {
				Asset asset = cacheList.get(i);
				if (asset.trimState == 1) {
					int j = i + 1;
					while (j < cacheList.size()) {
						Asset temp = cacheList.get(j);
						if (asset.appType != temp.appType || temp.trimState != 0) {
							j++;
							continue;
						}
						cacheList.set(i, temp);
						Asset newAsset = new Asset();
						newAsset.trimState = 1;
						newAsset.appType = temp.appType;
						cacheList.set(j, newAsset);
						break;
					}
					if (j >= cacheList.size() && !TextUtils.isEmpty(asset.name)) {
						Asset newAsset = new Asset();
						newAsset.trimState = 1;
						newAsset.appType = asset.appType;
						cacheList.set(i, newAsset);
					}
				}
			}
			tempArrayList.clear();
			assets.clear();
			tempArrayList.addAll(cacheList);
			cacheList.clear();
			for (int i = 0; i < tempArrayList.size(); i++) {
				Asset asset = tempArrayList.get(i);
				if (TextUtils.isEmpty(asset.name)) {
					if (i >= 20) {
						cacheList.add(asset);
					}
				} else if (i < 20) {
					assets.add(asset);
				} else {
					cacheList.add(asset);
				}
			}
			if (mReachEnd) {
				for (int i = 0; i < cacheList.size(); i++) {
					Asset asset = cacheList.get(i);
					if (!TextUtils.isEmpty(asset.name)) {
						assets.add(asset);
					}
				}
				cacheList.clear();
			}
			tempArrayList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A failure during the full-screen load keeps the request for the retry button and shows the
	 * retry view. A later page failure of requestType 1 shows a toast and turns the footer into
	 * its retry row. Either way, inflatingAppList is released so another request can be sent.
	 */
	protected void processHttpError(Message msg) {
		inflatingAppList = false;
		if (mProgressIndicator.getVisibility() == View.VISIBLE) {
			failedHttpRequest = (HttpManager.QueuedRequest) msg.obj;
			mProgressIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
			networkFailedBefore = true;
		} else {
			HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
			if (qr.requestType == 1) {
				GlobalUtil.shortToast(this, R.string.low_speed);
				mRetryText.setText(R.string.offline_hint);
				if (mFooterLoadingView.getVisibility() == View.VISIBLE) {
					mFooterLoadingView.setVisibility(View.GONE);
					mFooterRetryView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private int mAlreadyCreatedSize;
	private int mAllSize;
	private boolean hasAddFootAdvert = false;
	/**
	 * At the end, the footer is hidden and given a negative top padding equal to its loading row's
	 * height, so it takes no space. Otherwise a page loads once the last visible position is
	 * within two of the item count. For example, 40 items with position 38 visible gives 2, which
	 * is not over 2, so it loads. Nothing loads while the footer retry row is showing.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (mAssetList != null) {
				if (mReachEnd) {
					mFooterView.setPadding(0,
							-1 * mFooterLoadingView.getHeight(), 0, 0);
					mFooterView.setVisibility(View.GONE);
					if (mShowTopApp && !hasAddFootAdvert) {
						mFooterAdvertView.setVisibility(View.GONE);
						hasAddFootAdvert = true;
					} else if (!mShowTopApp && hasAddFootAdvert) {
						mListView.removeFooterView(mFooterAdvertView);
					}
				} else {
					boolean scrollEnd = false;
					int itemCount = 0;
					if (columnStyle == 1) {
						itemCount = mAssetList.size();
					} else if (columnStyle == 2) {
						itemCount = mListItems.size() / 2;
					}
					scrollEnd = (itemCount - view.getLastVisiblePosition() > 2) ? false
							: true;
					if (scrollEnd
							&& mFooterRetryView.getVisibility() != View.VISIBLE) {
						inflateAppList();
					}
				}
			}
		}
	};

	/**
	 * Only single-column rows are handled. On the feature list, rows with a positive topicId open
	 * that topic. Every other row opens app details, marked as having a gift bag when it has a
	 * markUrl or is on a rank list. searchType 2 uses its own detail screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Asset item = null;
			if (columnStyle == 1) {
				item = (Asset) parent.getItemAtPosition(position);
			}
			if (item != null) {
				if (item.topicId > 0) {
					if (mListType.equals("feature")) {
						Log.i("tttttt", "onItemClick 1 item.topicId " + item.topicId);
						startTopicActivity(this, item.topicId, item.topicName, 251, getActivityType());
						HashMap<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("topic_id", "" + item.topicId);
						paramMap.put("topic_name", item.topicName);
						CountUtils.onEvent(this, "KEY_TOPIC_CLICK", paramMap);
					}
				} else {
					Log.i("tttttt", "onItemClick 2 item.topicId " + item.topicId);
					if (TextUtils.isEmpty(item.markUrl) && !mListType.equals("app.list.rank")) {
						item.hasGiftBag = false;
					} else {
						item.hasGiftBag = true;
					}
					if (searchType == 2) {
						GlobalUtil.startAnzhiDetailActivity(this, item, searchType,
								Page.getPageItem(mPage, position).getPage(), getActivityType());
					} else {
						Log.i("zzw", "onItemClick 2 searchType " + searchType);
						GlobalUtil.startDetailActivity(this, item,
								Page.getPageItem(mPage, position).getPage(), getActivityType());
					}
					ClientLogger.addActionListClickLog(getApplicationContext(), getPage(), "", position, item.id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getFromPage() {
		return mFromPage;
	}

	/**
	 * Cached banners and topics appear at once, using the stored session image URLs for the two
	 * fixed tiles. When online, it then requests banners, topics, the session and the event card.
	 * The event request uses mAccount, which onResume assigns; initData gets here from the delayed
	 * message posted in onCreate.
	 */
	private void initTopFourApp() {
		mBannerList = mHttpService
				.getBannerListCache(MarketConstants.CACHE_FILE_BANNER);
		if (mBannerList != null && mBannerList.listSize > 0) {

			BannerAdapter adapter = new BannerAdapter(mBannerList.bannerList);
			if (mBannerComponent != null) {
				mBannerComponent.removeAllViews();
			}
			for (int i = 0; i < adapter.getCount(); i++) {
				mBannerComponent.addView(adapter.getView(i, null, null), i);
			}
			if (mBannerList != null && mBannerList.bannerList != null) {
				processBannerHandler();
			}
		}

		TYTopicList tyTopicList = mHttpService.getNewsListCache(MarketConstants.CACHE_FILE_NEWS);
		historyTopicUrl = PreferenceUtil.getString(ActivityListApp.this,
				"history_topic_img_url", "");
		tyactivityTopicUrl = PreferenceUtil.getString(ActivityListApp.this,
				"history_tyactivity_img_url", "");
		processAppTopic(tyTopicList);
		if (NetworkUtil.isNetworkAvailable(this)) {
			mHttpService.getTYTopicBanner(mHttpHandler,
					CACHE_ID_TOP_BANNER_LIST, 0, 5);
			mHttpService.getTYTopicList(CACHE_ID_TOP_BANNER_TOPIC_LIST,
					mHttpHandler);
			mHttpService.getCreateTYSession(CACHE_ID_SESSION, mHttpHandler);
			mHttpService.getTYActivityInfo(CACHE_ID_ACTIVITY, mHttpHandler,
					mAccount.getUID());
		}

	}
	
	/**
	 * Needs more than three topics, otherwise all four tiles are hidden. During the first four app
	 * starts, slots 0 to 2 take topics 0 to 2, and later starts take topics 1 to 3. Slots 3 to 5
	 * always take topics 1 to 3. The two fixed tiles show a stored image when a URL exists and a
	 * drawable otherwise, and their tag records which one for the session comparison.
	 */
	private void processAppTopic(TYTopicList tyTopicList) {
		if (tyTopicList != null && tyTopicList.total > 0) {
			MarketConstants.ESSENTIAL_APPS_TOPIC_ID = tyTopicList.cushotAppsId;
			List<TYTopic> topicList = tyTopicList.topicList;
			int totalCounts = tyTopicList.total;
			if (totalCounts > 3) {
				if (totalCounts > 1 && mAppStartNumber < 5) {
					for (int i = 0; i < 6; i++) {
						if (i < 3) {
							mTopicIdArray[i] = topicList.get(i).id;
							mTopicNameArray[i] = topicList.get(i).name;
							mTopicImageUrlArray[i] = topicList.get(i).newimgiconUrl;
						} else {
							mTopicIdArray[i] = topicList.get(i - 2).id;
							mTopicNameArray[i] = topicList.get(i - 2).name;
							mTopicImageUrlArray[i] = topicList.get(i - 2).newimgiconUrl;
						}
					}
				} else {
					for (int i = 0; i < 6; i++) {
						if (i < 3) {
							mTopicIdArray[i] = topicList.get(i + 1).id;
							mTopicNameArray[i] = topicList.get(i + 1).name;
							mTopicImageUrlArray[i] = topicList.get(i + 1).newimgiconUrl;
						} else {
							mTopicIdArray[i] = topicList.get(i - 2).id;
							mTopicNameArray[i] = topicList.get(i - 2).name;
							mTopicImageUrlArray[i] = topicList.get(i - 2).newimgiconUrl;
						}
					}
				}
				mAdvertTextViewArray[0].setText(mTopicNameArray[1]);
				mAdvertTextViewArray[1].setText(getResources().getString(R.string.topic_tyactivity));
				mAdvertTextViewArray[2].setText(getResources().getString(R.string.topic_recommend));
				mAdvertTextViewArray[3].setText(mTopicNameArray[0]);
				
				getImageByVolleyRequest(mAdvertImageArray[0],mTopicImageUrlArray[1]);
				if (!TextUtils.isEmpty(tyactivityTopicUrl)) {
					getImageByVolleyRequest(mAdvertImageArray[1],tyactivityTopicUrl);
					mAdvertImageArray[1].setTag(tyactivityTopicUrl);
				} else {
					mAdvertImageArray[1].setBackgroundResource(R.drawable.ic_tyactivity);
					mAdvertImageArray[1].setTag("null");
				}
				if (!TextUtils.isEmpty(historyTopicUrl)) {
					getImageByVolleyRequest(mAdvertImageArray[2],historyTopicUrl);
					mAdvertImageArray[2].setTag(historyTopicUrl);
				} else {
					mAdvertImageArray[2].setBackgroundResource(R.drawable.topic);
					mAdvertImageArray[2].setTag("null");
				}
				getImageByVolleyRequest(mAdvertImageArray[3],mTopicImageUrlArray[0]);
			} else {
				for (int i = 0; i < 4; i++) {
					mAdvertImageArray[i].setVisibility(View.GONE);
					mAdvertTextViewArray[i].setVisibility(View.GONE);
				}
			}
			tyTopicList.topicList.clear();
		}
	}

	// 初始化横幅数据 游戏页
	private void initTopFourGame() {
		mBannerList = mHttpService
				.getBannerListCache(MarketConstants.CACHE_GAME_BANNER);
		if (mBannerList != null && mBannerList.listSize > 0) {
			BannerAdapter adapter = new BannerAdapter(mBannerList.bannerList);
			if (mBannerComponent != null) {
				mBannerComponent.removeAllViews();
			}
			for (int i = 0; i < adapter.getCount(); i++) {
				mBannerComponent.addView(adapter.getView(i, null, null), i);
			}
			if (mBannerList != null && mBannerList.bannerList != null) {
				processBannerHandler();
			}
		}
		mHttpService.getTYGameBanner(mHttpHandler, CACHE_ID_GAME_BANNER_LIST, 0, 4);
	}

	private boolean isTopic(TYBanner tyBanner) {
		return tyBanner.type == 0;
	}

	/**
	 * Builds a minimal Asset from the banner fields that the detail screen needs, passing an empty
	 * page name.
	 */
	private void startDetailActivity(Context context, TYBanner tyBanner,
			String parentType) {
		Asset asset = new Asset();
		asset.id = tyBanner.id;
		asset.name = tyBanner.name;
		asset.pkgName = tyBanner.pkgeName;
		asset.hasGiftBag = tyBanner.hasGiftBag;
		asset.apkUrl = tyBanner.apkUrl;
		GlobalUtil.startDetailActivity(context, asset, "", parentType);
	}

	/**
	 * Type 255 opens the event list with no extras. Every other type opens the topic screen with
	 * id, name, type and parent type.
	 */
	private void startTopicActivity(Context context, int id, String name,
                                    int topicType, String parentType) {
		Intent intent = new Intent();
		if (topicType == 255) {
			intent.setClass(getApplicationContext(),ActivityListTyactivity.class);
		} else {
			intent.putExtra("topic_id", id);
			intent.putExtra("topic_name", name);
			intent.putExtra("topic_type", topicType);
			intent.putExtra("parent_type", parentType);
			intent.setClass(getApplicationContext(), ActivityAdvert.class);	//专题详情
		}
		startActivity(intent);
	}

	/**
	 * Only redraws the indicator. A swipe posts this as message 150, 150 ms after the finger
	 * lifts, so the dot matches the slide that is then displayed.
	 */
	public void restartBannerFlipping() {
		updateImageIndex(mBannerComponent.getDisplayedChild());
	}

	/**
	 * A press stops flipping and keeps the parent from taking the touch. A mostly vertical move,
	 * over 30 px vertically and under 30 px horizontally, hands the gesture back so the list can
	 * scroll. On release, a drag of more than 60 px changes slide: for example, down at x 200 and
	 * up at x 120 gives 80, so the next slide shows. A move under 20 px both ways counts as a tap
	 * on the shown banner.
	 */
	private class BannerOnTouchListener implements OnTouchListener {
		float e1X;
		float e2X;
		float e1Y;
		float e2Y;

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				try {
					mBannerComponent.stopFlipping();
					e1X = event.getX();
					e1Y = event.getY();
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				try {
					e2Y = event.getY();
					e2X = event.getX();
					if (Math.abs(e2Y - e1Y) > 30.0F && Math.abs(e2X - e1X) < 30.0F) {
						v.getParent().requestDisallowInterceptTouchEvent(false);
						return false;
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MotionEvent.ACTION_UP:
				try {
					e2X = event.getX();
					e2Y = event.getY();
					if (e1X - e2X < -60.0F) { // 动画 从左到右
						mBannerComponent
								.setInAnimation(AnimationUtils
										.loadAnimation(ActivityListApp.this,
												R.anim.ty_banner_right_in));
						mBannerComponent
								.setOutAnimation(AnimationUtils
										.loadAnimation(ActivityListApp.this,
												R.anim.ty_banner_right_out));
						mBannerComponent.showPrevious();
						updateImageIndex(mBannerComponent.getDisplayedChild());
					} else if (e1X - e2X > 60.0F) { // 动画 从右到左
						mBannerComponent.setInAnimation(AnimationUtils
								.loadAnimation(ActivityListApp.this,
										R.anim.ty_banner_in_anim));
						mBannerComponent.setOutAnimation(AnimationUtils
								.loadAnimation(ActivityListApp.this,
										R.anim.ty_banner_out_anim));
						mBannerComponent.showNext();
						updateImageIndex(mBannerComponent.getDisplayedChild());
					} else if (Math.abs(e2Y - e1Y) < 20.0F
							&& Math.abs(e2X - e1X) < 20.0F) {

						ViewFlipper banner = (ViewFlipper) v;
						View view = banner.getChildAt(banner
								.getDisplayedChild());
						ViewHolder holder = (ViewHolder) view.getTag();
						// Topic banners and app banners both get the activity type with "04"
						// appended. The banner name and package are logged as a KEY_BANNER_CLICK
						// event.
						if (isTopic(holder.tyBanner)) {
							startTopicActivity(ActivityListApp.this, holder.tyBanner.id,holder.tyBanner.name, 251,
									getActivityType() + "04");
						} else {
							startDetailActivity(ActivityListApp.this,holder.tyBanner,getActivityType() + "04");
						}
						HashMap<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("apkName", holder.tyBanner.name);
						paramMap.put("pkgName", holder.tyBanner.pkgeName);
						CountUtils.onEvent(ActivityListApp.this,
								"KEY_BANNER_CLICK", paramMap);
					}
					mHttpHandler.sendEmptyMessageDelayed(150, 150);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			return true;
		}
	}

	/**
	 * Never set on a view. It only builds flipper children: each new ImageView gets a ViewHolder
	 * tag holding its banner, which the refresh code and the tap handler read back. The large icon
	 * is preferred over the normal image.
	 */
	class BannerAdapter extends BaseAdapter {

		ArrayList<TYBanner> banners = null;
		LayoutInflater inflater;

		public BannerAdapter(ArrayList<TYBanner> bannerItems) {
			this.banners = bannerItems;
			inflater = LayoutInflater.from(ActivityListApp.this);
		}

		public int getCount() {
			return banners == null ? 0 : banners.size();
		}

		public Object getItem(int position) {
			return banners == null ? null : banners.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = holder.view = new ImageView(ActivityListApp.this);
				holder.tyBanner = banners.get(position);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			ImageView im = holder.view;
			if (!TextUtils.isEmpty(holder.tyBanner.bigiconUrl)) {
				Log.i(TAG, "bigicon " + holder.tyBanner.name);
				getImageByVolleyRequest(im, holder.tyBanner.bigiconUrl);
			} else {
				Log.i(TAG, "icon " + holder.tyBanner.name);
				getImageByVolleyRequest(im, holder.tyBanner.imgUrl);
			}
			return convertView;
		}

	}

	class ViewHolder {
		ImageView view;
		TYBanner tyBanner;
	}

	public boolean isFeatureList() {
		return mListType.equals("feature");
	}

	public boolean isCategoryList() {
		return mListType.equals("app.list.category") ||
		 mListType.equals("app.list.category.ty");
	}

	public boolean isGameList() {
		return mListType.equals("app.list.game");
	}

	public boolean isRankList() {
		return mListType.equals("app.list.rank");
	}

	public boolean isRankGameList() {
		return mListType.equals("app.list.rank") && mRankingType.equals("game")
				&& mPeriodType.equals("week");
	}

	public boolean isRankAppList() {
		return mListType.equals("app.list.rank") && mRankingType.equals("app")
				&& mPeriodType.equals("week");
	}

	/**
	 * Maps the list type to a fixed display label for feature, category and rank lists, and falls
	 * back to the raw list type.
	 */
	@Override
	public String getActivityName() {
		return mListType.equals("feature") ? "推荐" : mListType
				.equals("app.list.category")
				|| mListType.equals("app.list.category.ty") ? "分类" :
				mListType.equals("app.list.rank") ? "排行" : mListType;
	}

	/**
	 * The parent type gets "01" on the feature list and "12" on the game list, and is used
	 * unchanged otherwise. Clicks and opened screens carry this value.
	 */
	@Override
	public String getActivityType() {
		return mListType.equals("feature") ? parentType + "01" : mListType
				.equals("app.list.game") ? parentType + "12" : parentType;
	}

	/**
	 * All images load through the application's shared downloader, which binds the result to the
	 * given view.
	 */
	public void getImageByVolleyRequest(ImageView im, String imgUrl) {
		volleyImageDownloader.download(im, imgUrl);
	}
}
