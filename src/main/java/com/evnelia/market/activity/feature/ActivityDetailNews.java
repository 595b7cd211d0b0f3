/*
 * Shows one news article as a list: fetches its content over HTTP and builds a header plus one row
 * per sub-item, each row linked to an app whose details are fetched per row and cached. Every
 * request goes through mHttpService with mHttpHandler, and replies come back as Messages routed to
 * processHttpResponse or processHttpError, which tell requests apart by the CACHE_ID_* constants.
 * A logged-in user can subscribe or unsubscribe. The button icon and isSubscribe flip at once and
 * are put back if the server reports a failure. Horizontal flings open the neighbouring article in
 * a new instance and finish this one, and the static reachBottom flag decides whether a forward
 * fling first asks by broadcast for more news.
 */
package com.evnelia.market.activity.feature;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.BitmapCache;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.activity.ActivityTab4Search;
import com.evnelia.market.activity.account.TYActivityLogin;
import com.evnelia.market.activity.comment.CommentContant;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.NewsContent;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.widget.DialogWarning;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements OnClickListener for the two header buttons and OnGestureListener so that
 * mGestureDetector, fed from dispatchTouchEvent, reports flings back to this activity.
 */
public class ActivityDetailNews extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	/**
	 * Used as the intent extra key and as the query parameter name in VIEW URIs. Its value is
	 * passed to Integer.parseInt for subscription calls, so it must be a decimal integer there.
	 */
	public static final String EXTRA_NEWS_URL = "news_url";

	/**
	 * Static, so one value is shared by every instance. When true, goToNext broadcasts
	 * request_more_news_list instead of opening the next URL.
	 */
	private static boolean reachBottom = false;
	/**
	 * Mirrors the subscribe icon: addActionSubscribe sets it before the reply arrives, and the
	 * subscribe, unsubscribe and check replies overwrite it.
	 */
	private boolean isSubscribe;
	private String mFromPage;
	private GestureDetector mGestureDetector;
	private Handler mHttpHandler;
	private HttpService mHttpService;
	private ImageDownloader mImageDownloader;
	private NewsAdapter mListAdapter;
	private ListView mListView;
	private View mProgressIndicator;
	/**
	 * Set only from a VIEW URI's push_id. Otherwise it keeps its default 0, so handleIntent logs
	 * the URL instead of a push id.
	 */
	private int mPushId;
	private Button mRetryButton;
	private View mRetryView;
	private String news_description;
	ImageButton subscribeBtn;

	public static boolean isBoom() {
		return reachBottom;
	}

	/**
	 * Each outgoing request carries one of these ids, and processHttpResponse switches on
	 * qr.requestId to pick the parser and UI update for the reply.
	 */
	private final int CACHE_ID_NEWS_CONTENT = 700;
	private final int CACHE_ID_NEWS_APP_INFO = 701;
	private final int CACHE_ID_NEWS_IS_SUBSCRIBE = 702;
	private final int CACHE_ID_NEWS_SUBSCRIBE = 703;
	private final int CACHE_ID_NEWS_UNSUBSCRIBE = 704;
	private final int REQUEST_CODE_TO_LOGIN = 111;
	/**
	 * Maps package_id to the fetched app details. The APP_INFO reply writes it, and getView and
	 * row clicks read it.
	 */
	private HashMap<Integer, Asset> mAssetDetailMap = null;

	private Page mPage = null;

	/**
	 * Zero means no tap has been accepted yet, so the first subscribe tap is never throttled.
	 */
	private long lastSubscribeTime = 0;

	private long DURATION = 5000; // 频率限制:5秒

	private String mNewsURL = null;
	/**
	 * Given to NormalDownBtnHandler from each row's download button. Only message code 106 rebinds
	 * the list, and any other code is ignored.
	 */
	private Handler mDownloadStatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 106:
				if (mListAdapter != null) {
					mListAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Holds the last failed content request so the retry button can resubmit it unchanged.
	 */
	private HttpManager.QueuedRequest failedHttpRequest = null;

	public static void setBottom(boolean boom) {
		ActivityDetailNews.reachBottom = boom;
	}

	/**
	 * Order matters here: the HTTP handler must exist before inflateNewsContent or
	 * requestSubscribeInfo send requests, and setContentView must run before setupViews looks up
	 * views.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GlobalUtil.setStartFromActivity();

		Log.i("detailNews", "onCreate...");
		this.mHttpService = HttpService.getInstance(this);
		this.mHttpHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case 1: // 请求成功
					processHttpResponse(msg);
					break;
				case 0: // 请求失败
					processHttpError(msg);
					break;
				default:
					break;
				}
			}
		};
		this.mGestureDetector = new GestureDetector(this);
		this.mAssetDetailMap = new HashMap<Integer, Asset>();
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_news);

		// Registers before the possible early return below, so the unregister in onDestroy always
		// has a matching registration even when the intent is rejected.
		registerIntentReceivers();

		// On recreation the intent is not parsed again and mPushId is not restored, so it falls
		// back to 0.
		if (savedInstanceState == null) {
			if (!handleIntent(this.getIntent())) {
				this.finish();
				return;
			}
		} else {
			this.mNewsURL = savedInstanceState.getString("news_url");
			this.mFromPage = savedInstanceState.getString("from_page");
		}

		this.mImageDownloader = ((MarketApplication) getApplication())
				.getImageDownloader();
		setupViews();
		inflateNewsContent();

		final Account account = Account.getInstance(this);
		// Subscription state is asked for only with a logged-in account and a non-null ticket.
		// Otherwise the button keeps the subscribe_normal icon set in setupViews.
		if (account.isAccountLogin()) {
			final String accountType = account.getAccountType();
			final String ticket = account.getTicket();
			if (ticket != null) {
				requestSubscribeInfo(accountType, ticket);
			}
		}

		// Built after mNewsURL is settled, so the page carries the newsURL extra whenever one was
		// found.
		this.mPage = setPage();

	}

	/**
	 * Returns false only for a VIEW intent with no URI or a blank query, and onCreate then
	 * finishes. Any other intent returns true even if the news_url extra is null. For example, the
	 * query news_url=12&from_page=Notification&push_id=5 sets mNewsURL to 12, mFromPage to
	 * Notification and mPushId to 5.
	 */
	private boolean handleIntent(final Intent intent) {
		final String queryAction = intent.getAction();
		if (Intent.ACTION_VIEW.equals(queryAction)) {
			final Uri queryUri = intent.getData();
			if (queryUri == null) {
				return false;
			} else {
				final String queryContent = queryUri.getEncodedQuery();
				if (queryContent == null || queryContent.trim().length() == 0) {
					return false;
				}
				this.mNewsURL = queryUri.getQueryParameter(EXTRA_NEWS_URL);
				this.mFromPage = queryUri.getQueryParameter("from_page");
				this.mPushId = NumberUtil.toInt(queryUri
						.getQueryParameter("push_id"));
			}
		} else {
			this.mNewsURL = intent.getStringExtra(EXTRA_NEWS_URL);
			this.mFromPage = intent.getStringExtra("from_page");
		}

		// Notification launches store and log the push id when it is positive (5 in the example
		// above). Otherwise they log the news URL.
		if (StringUtil.equals(this.mFromPage, "Notification")) {
			if (this.mPushId > 0) {
				PreferenceUtil.putInt(this, "last_push_id",
						this.mPushId);
				ClientLogger
						.addActionNotificationClickLog(this, "latestNews", String
								.valueOf(this.mPushId));
			} else {
				ClientLogger
						.addActionNotificationClickLog(this, "latestNews", this.mNewsURL);
			}
		}

		return true;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("news_url", this.mNewsURL);
		outState.putString("from_page", this.mFromPage);
	}

	@Override
	protected void onResume() {
		// Rebinds the visible rows when the activity comes back to the foreground.
		if (mListAdapter != null) {
			this.mListAdapter.notifyDataSetChanged();
		}
		super.onResume();
		CountUtils.onResume(this);
		MarketApplication.setCurrentContext(this);

	}

	public void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterIntentReceivers();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSearchRequested() {
		// Search key is handled in dispatchKeyEvent
		return false;
	}

	@Override
	public void onBackPressed() {
		GlobalUtil.backToMain(this, this.mFromPage, this.mPushId,
				"pushMessage");
		finish();
		final BitmapCache bitmapCache = BitmapCache.getInstance(this);
		bitmapCache.purgeNow();
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Only key-down events are checked. Search opens the search tab and consumes the event.
		// Back calls backToMain and still passes the event to super, so the framework's normal
		// back handling follows.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_SEARCH: {
				final Intent intent = new Intent();
				intent.setClass(this, ActivityTab4Search.class);
				startActivity(intent);
				return true;
			}
			case KeyEvent.KEYCODE_BACK:
				GlobalUtil.backToMain(this, this.mFromPage,
						this.mPushId, "latestNews");
				break;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// 设置页面
	private Page setPage() {
		// Adds the newsURL extra only when a URL is known. Otherwise the page is a plain "News"
		// page.
		return this.mNewsURL == null ? new Page("News") : new Page("News")
				.putExtra("newsURL", this.mNewsURL);
	}

	// 获取页面
	private Page getPage() {
		return this.mPage;
	}

	private void registerIntentReceivers() {
		// The first action lets goToNext resume after more news has loaded. The second action
		// rebinds rows when an app package changes state.
		final IntentFilter filter = new IntentFilter();
		filter.addAction("request_news_list_complete");
		filter.addAction("com.evnelia.market.PACKAGE_STATUS_CHANGED");
		registerReceiver(this.mApplicationsReceiver, filter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(this.mApplicationsReceiver);
	}

	private void setupViews() {
		// Header
		final TextView main_title = (TextView) findViewById(R.id.header_title_tv);
		main_title.setText(R.string.news);

		final RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		backBtn.setOnClickListener(this);
		this.subscribeBtn = (ImageButton) findViewById(R.id.header_right_btn);
		this.subscribeBtn.setOnClickListener(this);
		this.subscribeBtn
				.setImageResource(R.drawable.subscribe_normal);
		// Shown whether or not the user is logged in. The login check happens in onClick.
		this.subscribeBtn.setVisibility(View.VISIBLE);

		this.mListView = (ListView) findViewById(android.R.id.list);
		this.mListView.setDivider(null);
		this.mListView.setSelector(android.R.color.transparent);
		this.mListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(final AbsListView view,
							final int firstVisibleItem,
							final int visibleItemCount,
							final int totalItemCount) {
					}

					@Override
					public void onScrollStateChanged(final AbsListView view,
							final int scrollState) {
					}
				});
		this.mProgressIndicator = findViewById(R.id.news_content_fullscreen_loading_indicator);
		// Visible until the first content reply. processHttpError treats its visibility as the
		// sign that the initial load is still pending.
		this.mProgressIndicator.setVisibility(View.VISIBLE);

		this.mRetryView = findViewById(R.id.retry_layout);
		this.mRetryButton = (Button) findViewById(R.id.retry_button);
		// Puts the screen back into the loading state and resubmits failedHttpRequest. The reply
		// then takes the normal processHttpResponse path.
		this.mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				switch (v.getId()) {
				case R.id.retry_button:
					ActivityDetailNews.this.mProgressIndicator
							.setVisibility(View.VISIBLE);
					ActivityDetailNews.this.mRetryView.setVisibility(View.GONE);
					ActivityDetailNews.this.mHttpService
							.retryRequest(ActivityDetailNews.this.failedHttpRequest);
				}
			}
		});
	}

	/**
	 * Builds the list header from the article header and keeps its description in
	 * news_description. A description that is null or the literal string "null" hides the
	 * description view.
	 */
	private View newsTitle(final NewsContent.NewsHeader mHeader) {
		final View titleView = LayoutInflater.from(this).inflate(
				R.layout.news_title, null);

		final TextView title = (TextView) titleView
				.findViewById(R.id.news_title);
		title.setText(mHeader.title);
		final ImageView news_banner = (ImageView) titleView
				.findViewById(R.id.news_banner);
		this.mImageDownloader.download(mHeader.big_img_url, news_banner, ImageDownloader.IMAGE_TYPE_NEWS);

		final TextView author = (TextView) titleView
				.findViewById(R.id.news_author);
		author.setText(mHeader.author);

		final TextView date = (TextView) titleView.findViewById(R.id.news_date);
		date.setText(mHeader.date);

		final TextView visit = (TextView) titleView
				.findViewById(R.id.news_visit);
		visit.setText(getResources().getString(R.string.news_title_visit,
				mHeader.visit));

		this.news_description = mHeader.description;
		final TextView description = (TextView) titleView
				.findViewById(R.id.news_infomation);
		if (this.news_description != null
				&& !this.news_description.equals("null")) {
			description.setText(this.news_description);
			description.setVisibility(View.VISIBLE);
		} else {
			description.setVisibility(View.GONE);
		}
		return titleView;
	}

	/**
	 * Fills a row's app block with version, category, date, size and the xpk flag. The download
	 * button's tag is position plus "-download", so position 3 gives "3-download" and split yields
	 * the action "download" for NormalDownBtnHandler.
	 */
	private void setSubAppDownload(final View v, final Asset mDetail,
			final int position) {
		v.setVisibility(View.VISIBLE);
		final TextView version_name = (TextView) v
				.findViewById(R.id.app_version_name);
		version_name.setText(mDetail.version);
		final TextView category = (TextView) v
				.findViewById(R.id.app_category);
		category.setText(mDetail.categoryName);
		final TextView date = (TextView) v.findViewById(R.id.update_date);
		date.setText(mDetail.lastUpdate);
		final TextView download = (TextView) v
				.findViewById(R.id.news_download);
		final ImageView Xpk_flag = (ImageView) v.findViewById(R.id.xpk_flag);
		if (mDetail.isXpk == true) {
			Xpk_flag.setVisibility(View.VISIBLE);
		} else {
			Xpk_flag.setVisibility(View.GONE);
		}
		download.setClickable(true);
		download.setTag(position + "-download");
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String tagVal = (String) v.getTag();
				if (!TextUtils.isEmpty(tagVal) && tagVal.indexOf("-") != -1) {
					final String action = tagVal.split("-")[1];
					NormalDownBtnHandler.handleListItemBtnClick(ActivityDetailNews.this, ActivityDetailNews.this.mDownloadStatusHandler, mDetail, action, position,
									getPage(), "");
				}
			}
		});
		final TextView size = (TextView) v.findViewById(R.id.news_app_size);
		size.setText(getAssetSizeLabel(mDetail.size));
	}

	/**
	 * Sizes over 1048576 bytes show megabytes with up to two decimals, so 2621440 gives 2.5M.
	 * Smaller sizes use integer division by 1024, so 1536 gives 1K and exactly 1048576 gives 1024K
	 * with locale grouping.
	 */
	private String getAssetSizeLabel(final int mSize) {
		String sizeStr = "";
		final NumberFormat instance = NumberFormat.getInstance();
		if (mSize > 1048576) {
			instance.setMaximumFractionDigits(2);
			sizeStr = instance.format(mSize / (1024 * 1024f)) + "M";
		} else {
			instance.setMaximumFractionDigits(0);
			sizeStr = instance.format(mSize / 1024) + "K";
		}
		return sizeStr;
	}

	/**
	 * Dispatches on the request id. The first non-empty content reply creates the header and
	 * adapter, and later ones append to the existing adapter.
	 */
	protected void processHttpResponse(final Message msg) {
		final HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		switch (qr.requestId) {
		// 获取新闻内容
		case CACHE_ID_NEWS_CONTENT:
			final NewsContent content = JsonUtils
					.getNewsContent((String) qr.result);
			if (content != null && content.getSubNewsList() != null
					&& content.getSubNewsList().size() > 0) {
				if (this.mListAdapter != null) {
					final ArrayList<NewsContent.SubNews> news = content.getSubNewsList();
					final int size = news.size();
					for (int i = 0; i < size; i++) {
						this.mListAdapter.add(news.get(i));
					}
					this.mListAdapter.notifyDataSetChanged();
				} else {
					final NewsContent.NewsHeader header = content.getHeader();
					if (header != null) {
						// The header is added before setAdapter, which older ListView versions
						// require.
						this.mListView.addHeaderView(newsTitle(header));
					}
					this.mListAdapter = new NewsAdapter(this,
							content.getSubNewsList());
					this.mListView.setAdapter(this.mListAdapter);
				}
				showGuideView();

				ClientLogger
						.addDisplayListNewsLog(
								                getApplicationContext(),
								                this.getPage(),
								                0,
								                0,
								                content.getSubNewsList());
			} else {
				// Reaching this branch means the content was empty, so the activity closes only
				// when nothing has been shown yet. An empty reply after rows exist leaves the list
				// as it is.
				if (this.mListAdapter == null
						&& (content == null || content.getSubNewsList() == null || content
								.getSubNewsList().size() <= 0)) {
					finish();
				}
			}
			// Runs for both outcomes, so the indicator never stays on after a content reply.
			this.mProgressIndicator.setVisibility(View.GONE);
			this.mListView.setVisibility(View.VISIBLE);
			break;

		// 获取资源详情
		case CACHE_ID_NEWS_APP_INFO:
			final Asset detail = JsonUtils.getDetailedAsset(this,
					(String) qr.result, "");
			if (detail != null) {
				// mListAdapter is non-null here because app-info requests are only sent from
				// getView. Rebinding lets rows waiting on this package show their app block.
				this.mAssetDetailMap.put(qr.applicationId, detail);
				this.mListAdapter.notifyDataSetChanged();
			}
			break;

		case CACHE_ID_NEWS_IS_SUBSCRIBE:
			final Object[] objects = JsonUtils
					.getCheckIsSubscribeResult((String) qr.result);
			// Index 1 holds the subscribed flag. A null or false value shows the unsubscribed
			// icon.
			if (objects != null && objects.length > 0) {
				if (objects[1] != null && (Boolean) objects[1]) {
					this.subscribeBtn
							.setImageResource(R.drawable.subscribed);
					this.isSubscribe = true;
				} else {
					this.subscribeBtn
							.setImageResource(R.drawable.subscribe_normal);
					this.isSubscribe = false;
				}
			}

			break;

		case CACHE_ID_NEWS_SUBSCRIBE:
			final Object[] sub_result = JsonUtils
					.getSubscribeAndUnsubscribeActionResult((String) qr.result);
			// The reply is a pair of code and message, and code 0 keeps the state already set in
			// addActionSubscribe. A nonzero code puts back the unsubscribed state and shows the
			// message, and the two expired-credential codes also broadcast a logout. An
			// unparseable reply only shows a toast and leaves the icon as set.
			if (sub_result == null || sub_result.length != 2) {
				GlobalUtil.shortToast(this, "关注失败");
			} else {
				if ((Integer) sub_result[0] != 0) {
					// 关注失败
					this.subscribeBtn
							.setImageResource(R.drawable.subscribe_normal);
					this.isSubscribe = false;
					GlobalUtil.longToast(this, (String) sub_result[1]);
					if ((Integer) sub_result[0] == CommentContant.WEIBO_TOKEN_EXPIRED
							|| (Integer) sub_result[0] == CommentContant.YYH_TICKET_EXPIRED) {
						// 这里可能是账号的session已经被失效，直接退回登录
						Intent intent = new Intent();
						intent.setAction("com.evnelia.market.ACTION_LOGOUT");
						this.sendBroadcast(intent);
					}
				}
			}
			break;
		// Mirrors the subscribe case: a failure code puts the subscribed icon and flag back, and
		// expired credentials trigger the logout broadcast.
		case CACHE_ID_NEWS_UNSUBSCRIBE:
			final Object[] unsub_result = JsonUtils
					.getSubscribeAndUnsubscribeActionResult((String) qr.result);
			if (unsub_result == null || unsub_result.length != 2) {
				GlobalUtil.shortToast(this, "退订失败");
			} else {
				if ((Integer) unsub_result[0] != 0) {
					// 退订失败
					this.subscribeBtn.setImageResource(R.drawable.subscribed);
					this.isSubscribe = true;
					GlobalUtil.longToast(this, (String) unsub_result[1]);
					if ((Integer) unsub_result[0] == CommentContant.WEIBO_TOKEN_EXPIRED
							|| (Integer) unsub_result[0] == CommentContant.YYH_TICKET_EXPIRED) {
						// 这里可能是账号的session已经被失效，直接退回登录
						Intent intent = new Intent();
						intent.setAction("com.evnelia.market.ACTION_LOGOUT");
						this.sendBroadcast(intent);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	private void showGuideView() {

		if (StringUtil.equals(this.mFromPage, "Notification")) {

		}
	}

	/**
	 * Only a requestType 1 failure that arrives while the loading indicator is visible switches to
	 * the retry view. Every other failure is ignored.
	 */
	protected void processHttpError(final Message msg) {
		final HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		if (qr.requestType == 1
				&& this.mProgressIndicator.getVisibility() == View.VISIBLE) {
			this.failedHttpRequest = (HttpManager.QueuedRequest) msg.obj;
			this.mProgressIndicator.setVisibility(View.GONE);
			this.mRetryView.setVisibility(View.VISIBLE);
			return;
		}
	}

	private void inflateNewsContent() {
		this.mHttpService.getNewsContent(this.mNewsURL,
				CACHE_ID_NEWS_CONTENT, this.mHttpHandler);
	}

	private void addAppInfoRequest(final int package_id) {
		this.mHttpService.getAppDetails(package_id, null,
				CACHE_ID_NEWS_APP_INFO, this.mHttpHandler);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.header_left_btn:
			GlobalUtil.backToMain(this, this.mFromPage,
					this.mPushId, "latestNews");
			finish();
			break;
		case R.id.header_right_btn:
			final long now = System.currentTimeMillis();
			if (this.lastSubscribeTime != 0
					&& now - this.lastSubscribeTime < this.DURATION) {
				GlobalUtil.shortToast(this,
						getString(R.string.msg_forbidden_request_like));
				return;
			}
			this.lastSubscribeTime = now;
			final Account account = Account.getInstance(this);
			// Passes the current isSubscribe so the call toggles it. A logged-out user is offered
			// the login screen, and onActivityResult reopens this article after a successful
			// login.
			if (account.isAccountLogin()) {
				final String accountType = account.getAccountType();
				final String ticket = account.getTicket();
				addActionSubscribe(this.isSubscribe, accountType, ticket, "");
			} else {
				final DialogWarning dialog = new DialogWarning(
						this);
				dialog.setTitle(getString(R.string.news_subscribe_login_title));
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMessage(getString(R.string.news_subscribe_login_msg));
				dialog.setOnOkListener(R.string.ok,
						new DialogWarning.OnOkListener() {
							@Override
							public void onOk(final DialogWarning dialog) {
								jumpToActivityNewLogin();
							}
						});
				dialog.setOnCancelListener(R.string.cancel, null);
				dialog.show();
			}
			break;
		}
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView newsTitle;
		View newsTitleArea;
		LinearLayout app_info;
		TextView news_content;
		View news_description;
		ImageView news_image;
	}

	/**
	 * Inner class so each row can reach mImageDownloader, mAssetDetailMap and the page logging of
	 * the enclosing activity.
	 */
	public class NewsAdapter extends ArrayAdapter<NewsContent.SubNews> {
		private LayoutInflater mLayoutInflater;

		public NewsAdapter(final Context context,
				final ArrayList<NewsContent.SubNews> items) {
			// Resource id 0 is enough because getView inflates news_content_item itself.
			// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
			super(context, 0, items);
			this.mLayoutInflater = ((LayoutInflater) context
					.getSystemService("layout_inflater"));
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			final NewsContent.SubNews item = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.mLayoutInflater.inflate(
						R.layout.news_content_item, parent, false);
				holder.newsTitleArea = convertView
						.findViewById(R.id.news_title_area);
				holder.newsTitle = (TextView) convertView
						.findViewById(R.id.news_title);
				holder.news_description = convertView
						.findViewById(R.id.news_content_area);
				holder.news_image = (ImageView) convertView
						.findViewById(R.id.news_detail_image);
				holder.news_content = (TextView) convertView
						.findViewById(R.id.news_content);
				holder.app_info = (LinearLayout) convertView
						.findViewById(R.id.app_info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Text and image widths are capped at 68 percent of the display width, so a 720 px
			// display gives (int) 489.6 = 489 px. The left margin of 28 is in raw pixels.
			final int width = getWindowManager().getDefaultDisplay().getWidth();
			final RelativeLayout.LayoutParams layout_title = new RelativeLayout.LayoutParams(
					// 控制宽度为屏幕宽度的0.68
					(int) (width * 0.68), RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout_title.leftMargin = 28;
			// Each visibility is set on every bind because a recycled convertView may still carry
			// the previous row's state.
			if (item.title == null || item.title.equals("null")) {
				holder.newsTitleArea.setVisibility(View.GONE);
			} else {
				holder.newsTitleArea.setVisibility(View.VISIBLE);
				holder.newsTitle.setLayoutParams(layout_title);
				holder.newsTitle.setText(item.title);
			}

			holder.news_description.setVisibility(View.VISIBLE);
			final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
//	        控制内容宽度为屏幕的0.68

			if (item.content == null || item.content.equals("null")) {
				holder.news_content.setVisibility(View.GONE);
			} else {
				holder.news_content.setLayoutParams(layout);
				holder.news_content.setMaxWidth((int) (width * 0.68));
				holder.news_content.setPadding(0, 17, 0, 0); // 设置段间距
				holder.news_content.setText(item.content);
				holder.news_content.setVisibility(View.VISIBLE);
			}

			if (item.img_url == null || item.img_url.equals("null")) {
				holder.news_image.setVisibility(View.GONE);
			} else {
				holder.news_image.setLayoutParams(layout);
				holder.news_image.setMaxWidth((int) (width * 0.68));
//				控制图片大小为屏幕大小的0.68
				holder.news_image.setAdjustViewBounds(true);
	            holder.news_image.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.news_image.setVisibility(View.VISIBLE);
				ActivityDetailNews.this.mImageDownloader.download(item.img_url,
						holder.news_image, ImageDownloader.IMAGE_TYPE_OTHER);
			}

			// With cached details, the row shows the app block and its icon, and the title becomes
			// the app name. Without them, the block is hidden and a details request is sent, once
			// per bind until a reply fills the map.
			final Asset detail = ActivityDetailNews.this.mAssetDetailMap
					.get(item.package_id);
			if (detail != null) {
				holder.app_info.setTag("app" + item.package_id);
				setSubAppDownload(holder.app_info, detail, position);
				holder.newsTitle.setText(detail.name);
				holder.newsTitleArea.setVisibility(View.VISIBLE);
				ActivityDetailNews.this.mImageDownloader.download(
						detail.iconUrl,
						(ImageView) holder.app_info
								.findViewById(R.id.app_icon), ImageDownloader.IMAGE_TYPE_ICON);
			} else {
				holder.app_info.setVisibility(View.GONE);
				ActivityDetailNews.this.addAppInfoRequest(item.package_id);
			}
			
			// Looks up the details at click time, so a tap before the app-info reply arrives does
			// nothing.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					final Asset detail = ActivityDetailNews.this.mAssetDetailMap
							.get(item.package_id);
					if (detail != null) {
						GlobalUtil.startDetailActivity((Activity) getContext(), detail,
								Page.getPageItem(ActivityDetailNews.this.mPage, position).getPage(), "");
						ClientLogger
								.addActionListClickLog(
										                getApplicationContext(),
										                ActivityDetailNews.this.getPage(),
										                "",
										                position,
										                detail.id);
					}
				}

			});
			return convertView;
		}
	}

	@Override
	public boolean onDown(final MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		// A fling counts only when it moves more than 160 px horizontally and its
		// vertical-to-horizontal ratio is below 0.2. For example, from x=500 to x=300 with 20 px
		// vertical drift gives 200 and 0.1, and this positive distancex calls goToLast.
		final float distancex = e1.getX() - e2.getX();
		final float distancey = e1.getY() - e2.getY();
		if (Math.abs(distancex) > 160
				&& Math.abs(distancey / distancex) < 0.2) {
			if (distancex > 0) {
				goToLast();
			} else if (distancex < 0) {
				goToNext();
			}

		}

		return true;
	}

	@Override
	public void onLongPress(final MotionEvent e) {

	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
			final float distanceX, final float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(final MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// The detector sees every touch first, but its result is ignored, so list scrolling and
		// clicks still get the event.
		this.mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@TargetApi(5)
	private void goToLast() {
		final String news_url = ActivityListNews.getLastURL(this.mNewsURL);
		if (news_url == null) {
			GlobalUtil.shortToast(this, R.string.msg_head_news);
		} else {
			launch(this, news_url);
			if (DeviceUtil.getSDKVersionInt() >= 5) {
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}

			finish();
			ClientLogger.addActionNewsGuidLog(getApplicationContext(),
											  this.getPage(), "backward");
		}
	}

	@TargetApi(5)
	private void goToNext() {
		final String news_url = ActivityListNews.getNextURL(this.mNewsURL);
		if (isBoom()) {
			final Intent intent = new Intent("request_more_news_list");
			sendBroadcast(intent);
		} else {
			if (news_url == null) {
				GlobalUtil.shortToast(this, R.string.msg_end_news);
			} else {
				launch(this, news_url);
				if (DeviceUtil.getSDKVersionInt() >= 5) {
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				}

				finish();
				ClientLogger.addActionNewsGuidLog(getApplicationContext(),
												  this.getPage(), "forward");
			}
		}
	}

	/**
	 * Requires mNewsURL to parse as an int. Otherwise Integer.parseInt throws
	 * NumberFormatException.
	 */
	private void requestSubscribeInfo(final String accountType,
			final String ticket) {
		this.mHttpService.getNewsIsSubscribe(accountType, ticket,
				Integer.parseInt(this.mNewsURL), CACHE_ID_NEWS_IS_SUBSCRIBE,
				this.mHttpHandler);

	}

	/**
	 * isSub true sends news.unsubscribe, and false sends news.subscribe. The icon and flag change
	 * right away, and the matching reply case puts them back on a failure code.
	 */
	private void addActionSubscribe(final boolean isSub,
			final String accountType, final String ticket,
			final String clientId) {
		if (isSub) {
			// 退订
			this.mHttpService.getNewsSubscribeAndUnsubscribe(
					"news.unsubscribe", accountType, ticket,
					Integer.parseInt(this.mNewsURL), false,
					CACHE_ID_NEWS_UNSUBSCRIBE, this.mHttpHandler, clientId);
			this.subscribeBtn.setImageResource(R.drawable.subscribe_normal);
			this.isSubscribe = false;
		} else {
			// 关注
			this.mHttpService.getNewsSubscribeAndUnsubscribe("news.subscribe",
					accountType, ticket, Integer.parseInt(this.mNewsURL),
					false, CACHE_ID_NEWS_SUBSCRIBE, this.mHttpHandler, clientId);
			this.subscribeBtn.setImageResource(R.drawable.subscribed);
			this.isSubscribe = true;
		}
	}

	public void jumpToActivityNewLogin() {
		startActivityForResult(new Intent(this, TYActivityLogin.class), REQUEST_CODE_TO_LOGIN);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful login, this article reopens in a fresh instance so its onCreate asks
		// for the subscription state with the new account.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_TO_LOGIN) {
			launch(this, this.mNewsURL);
			this.finish();
		}
	}

	private BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// The filter admits only two actions, so the action string is one of them.
			if (action.equals("request_news_list_complete")) {
				goToNext();
			} else if (action
					.equals("com.evnelia.market.PACKAGE_STATUS_CHANGED")) {
				if (ActivityDetailNews.this.mListAdapter != null) {
					ActivityDetailNews.this.mListAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Sends only the news_url extra. The new instance therefore has a null mFromPage, takes the
	 * non-notification path in handleIntent, and reads no push id.
	 */
	public static void launch(final Activity activity, final String news_url) {
		final Intent intent = new Intent();
		intent.setClassName(activity, ActivityDetailNews.class.getName());
		intent.putExtra(ActivityDetailNews.EXTRA_NEWS_URL, news_url);
		activity.startActivity(intent);
	}
}
