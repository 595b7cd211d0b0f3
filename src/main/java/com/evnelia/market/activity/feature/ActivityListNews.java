/*
 * Shows a paged list of news items in one of three modes, chosen by the launching intent's list
 * type: general news, the signed-in user's subscriptions, or another user's subscriptions.
 * onCreate reads the intent and builds the handlers, views and receiver. initData then resets the
 * shared state, and inflateNewsList asks HttpService for a page of COUNT_PER_TIME items. Replies
 * come back on mHttpHandler; processHttpResponse parses them for the current mode, and
 * processNewsListHandler appends each page to NewsAdapter and mNewsURLList and decides whether the
 * end is reached. More pages are requested when a scroll stops near the end, after a one-second
 * check for tall screens, or on a "request_more_news_list" broadcast; the static URL list and end
 * flag let the detail screen step between items. In subscribe mode, arrow taps toggle entries in
 * mSubscribeList, and leaving sends unsubscribe requests for entries set to false before
 * finishing.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.BitmapCache;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.json.JsonParams;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.News;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.service.SyncCacheService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The activity is its own item click listener, so tapping a row opens that item's detail screen
 * and records it as read.
 */
public class ActivityListNews extends ListActivity implements
		AdapterView.OnItemClickListener{

	/**
	 * Request id that tags every page request, whatever the list type; processHttpResponse acts
	 * only on replies carrying it, so replies to unsubscribe requests (tagged 901) are ignored
	 * there.
	 */
	private final static int  CACHE_ID_NEWS_LIST 	 = 900;
	private static final int  CACHE_ID_NEWS_UNSUBSCRIBE = 901;
	/**
	 * Serves both as the request size and as the end test. Example: the first reply has 15 items,
	 * so startIndex becomes 15 and more loading is allowed; the second has 7, so startIndex
	 * becomes 22, mReachEnd is set and the footer is removed.
	 */
	private static final int  COUNT_PER_TIME 	 = 15;
	protected static final int MSG_NEXT_NEWS = 801;
	protected static final int MSG_LAST_NEWS = 802;
	private static final int  MSG_FINISH = 803;
	/**
	 * Read states stored per URL in mNewsReadRecordList. The update state is written when an item
	 * flagged as updated is opened; getView turns it back into the normal state once that item is
	 * drawn without the update flag.
	 */
	private static final String NEWS_STATUS_READED_UPDATE = "readed_update";
	private static final String NEWS_STATUS_NORMAL = "readed_normal";


	/**
	 * Intent extra that handleIntent stores as given; later code calls equals on mListType, so the
	 * launching intent must supply one of the three list type strings below.
	 */
	private final static String LIST_TYPE 		 = "list_type";
	private final static String NEWS_LIST = "news.list";
	/**
	 * Read both as a query parameter of a VIEW data URI and as an intent extra; when the extra is
	 * present, it wins.
	 */
	private final static String FROM_PAGE = "from_page";
	private final static String SUBSCRIBE_LIST = "news.get.subscribe.news";
	private final static String SUBSCRIBEDNEWS_LIST_BY_USERID = "news.get.news.byuserid";


	/**
	 * Message codes for mFooterHandler: re-show the loading footer after a failed page, or check
	 * whether a tall screen already shows every loaded row.
	 */
	private final static int MSG_ENABLE_FOOTER = 0;
	private final static int MSG_CHECK_LARGE_SCREEN = 1;

	// News list adapter.
	private NewsAdapter mNewsAdapter;
	private ImageDownloader mImageDownloader;
	private HttpService mHttpService;

	// Views.
	private ListView mListView;
	private View mProgressIndicator;

	// Error retry.
	private View mRetryView;
	private TextView mRetryText;
	private Button mRetryButton;
	/**
	 * Saved only when the first full-screen load fails, so the retry button can resend that exact
	 * request instead of restarting from offset zero.
	 */
	private HttpManager.QueuedRequest failedHttpRequest = null;

	private Handler mHttpHandler;
	private Handler mFooterHandler;

	/**
	 * URL to "still subscribed" flag, filled as subscription pages arrive and toggled by the row
	 * arrows; entries left false are unsubscribed on exit.
	 */
	private static HashMap<String, Boolean> mSubscribeList;
	/**
	 * URL to read state, loaded from the cache in initData and written back to the cache file on
	 * each item click.
	 */
	private static HashMap<String, String> mNewsReadRecordList;
	/**
	 * URLs in load order; the static getLastURL and getNextURL read it for the detail screen.
	 */
	private static ArrayList<String> mNewsURLList;
	private Page mPage = null;
	private String mListType;
	/**
	 * Offset of the next page, equal to the number of items received so far across all replies.
	 */
	private int startIndex = 0;
	/**
	 * Keeps at most one page request in flight; inflateNewsList sets it, and the response or error
	 * path clears it.
	 */
	private boolean inflatingNewsList = false;
	/**
	 * Set when the network is missing or the first load fails; onResume reloads from the start
	 * once the network is back.
	 */
	private boolean networkFailedBefore = false;
	/**
	 * Static so getNextURL can see it; MSG_FINISH resets it so the next list opened starts fresh.
	 */
	private static boolean mReachEnd = false;
	private String mFromPage;
	private int mPushId;
	private String userid;
	private String user_nickname;
	/**
	 * Count taken from the by-user-id reply and shown in the list header.
	 */
	private int bothLikeCount;

	private View mHeaderView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleIntent returns false only for a VIEW intent without data, and the activity then
		// closes at once.
		GlobalUtil.setStartFromActivity();
		if (!handleIntent(getIntent())) {
			finish();
		}else {
			initHandler();
			registerIntentReceivers();
			mHttpService = HttpService.getInstance(this);
			mImageDownloader = ((MarketApplication) getApplication()).getImageDownloader();
			// Must run before setContentView, because the platform accepts window features only
			// before content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_list_news);
			setupViews();
			// Without a network nothing is requested here; onResume then shows the offline view
			// and sets networkFailedBefore, so a later resume or retry loads the data.
			if(NetworkUtil.isNetworkAvailable(this)){
				initData();
			}

			mPage = setPage();
		}
	}

	private void initHandler() {
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// request succeeded
				case 1:
					processHttpResponse(msg);
					break;
				// request failed
				case 0:
					processHttpError(msg);
					break;
				// list scrolling finished
				case 106:
					// Drops any delayed duplicate, so a single redraw clears the scrolling flag
					// and getView goes back to downloading thumbnails.
					mHttpHandler.removeMessages(106);
					if (mNewsAdapter != null) {
						mNewsAdapter.setScrollStatus(false);
						mNewsAdapter.notifyDataSetChanged();
					} 
					break;
				case MSG_FINISH:
					// Resets the static end flag before leaving, then returns via backToMain with
					// the push origin.
					mReachEnd = false;
					GlobalUtil.backToMain(ActivityListNews.this, mFromPage, mPushId, "pushMessage");
					finish();
					break;
				default:
					break;
				}
			}
		};

		mFooterHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_ENABLE_FOOTER:
					// Sent one second after a failed page request hid the footer; the footer comes
					// back only if more pages remain.
					if (!mReachEnd) {
						mNewsAdapter.enableFooter();
					}
					break;
				case MSG_CHECK_LARGE_SCREEN:
					// If the last visible row is within three of the loaded count, the screen
					// shows nearly everything without scrolling, so the next page is loaded.
					// Example: 15 items and last visible position 12 gives 12 >= 12, so a request
					// is sent.
					if (mListView.getLastVisiblePosition() >= mNewsAdapter
							.getCountWithoutFooter() - 3) {
						inflateNewsList();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private boolean handleIntent(Intent intent) {
		String queryAction = intent.getAction();

		if (Intent.ACTION_VIEW.equals(queryAction)) {
			Uri queryUri = intent.getData();
			if (queryUri == null)
				return false;	
			mFromPage = queryUri.getQueryParameter(FROM_PAGE);
			// push_id comes only from a VIEW URI; other launches keep the int default of 0.
			mPushId = NumberUtil.toInt(queryUri.getQueryParameter("push_id"));
		}
		mListType = intent.getStringExtra(LIST_TYPE);
		if (intent.hasExtra(FROM_PAGE)) {
			mFromPage = intent.getStringExtra(FROM_PAGE);
		}
		userid = intent.getStringExtra("userid");
		user_nickname = intent.getStringExtra("username");
		// Runs on every accepted launch, with whatever mFromPage and mPushId hold at this point.
		GlobalUtil.recordPushClick(this, mFromPage, mPushId, "pushMessage");
		return true;
	}

	@Override
	protected void onResume() {
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
		if (mNewsAdapter != null) {
			// Redraws after returning from a detail screen so the read markers pick up the changes
			// made in onItemClick.
			mNewsAdapter.notifyDataSetChanged();
		}
		if (NetworkUtil.isNetworkAvailable(this)) {
			if (networkFailedBefore) {
				mRetryText.setText(R.string.connecting);
				// initData clears any loaded items and restarts from offset zero, even if rows
				// were already showing.
				initData();
				networkFailedBefore = false;
			}
		} else {
			// The full offline view replaces the list only when nothing is loaded; otherwise
			// loaded rows stay visible and only the reload flag is set.
			if ((mListView.getAdapter() == null)
					|| mListView.getAdapter().isEmpty()) {
				mProgressIndicator.setVisibility(View.GONE);
				mRetryText.setText(R.string.offline_hint);
				mRetryView.setVisibility(View.VISIBLE);
				networkFailedBefore = true;
				mListView.setVisibility(View.GONE);
			} else {
				networkFailedBefore = true;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterIntentReceivers();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// In subscribe mode, pending unsubscribes are sent first and the activity finishes
				// when that task completes; other modes finish through MSG_FINISH. The key event
				// is still passed to super afterwards.
				if(mListType.equals(SUBSCRIBE_LIST)) {
					Account account = Account.getInstance(this);
					submitSubscribeList(account.getAccountType(),account.getTicket());
				}else{
					mHttpHandler.sendEmptyMessage(MSG_FINISH);
				}
				break;

			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("request_more_news_list");
		// Lets the detail screen ask for the next page when it reaches the last loaded item;
		// onDestroy unregisters the receiver.
		registerReceiver(mApplicationsReceiver, filter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
	}

	private Page setPage() {
		return new Page("NewsList");
	}

	private Page getPage() {
		return mPage;
	}

	private void setupViews() {
		mProgressIndicator = findViewById(R.id.asset_list_fullscreen_loading_indicator);

		mListView = getListView();
		// A zero cache hint is transparent, so the list draws over the layout background while
		// scrolling.
		mListView.setCacheColorHint(0);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(scrollListener);

		mRetryView = findViewById(R.id.retry_layout);
		mRetryText = (TextView) findViewById(R.id.offline_hint);
		mRetryButton = (Button) findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.retry_button:
					// With a saved failed request the same request is resent behind the spinner;
					// without one the load restarts from the beginning. Offline, only a toast is
					// shown.
					if (NetworkUtil.isNetworkAvailable(ActivityListNews.this)) {
						if (failedHttpRequest != null) {
							mProgressIndicator.setVisibility(View.VISIBLE);
							mRetryView.setVisibility(View.GONE);
							mHttpService.retryRequest(failedHttpRequest);
							networkFailedBefore = false;
						} else {
							// No failed request to retry, so load the data from the start.
							mRetryText.setText(R.string.connecting);
							initData();
							networkFailedBefore = false;
						}
					} else {
						GlobalUtil.shortToast(ActivityListNews.this,
								R.string.retry_failed);
					}
					break;
				}
			}
		});
		setupHeader();
	}

	private void setupHeader(){
		// The header bar appears only for Banner or Notification launches or in either
		// subscription mode; a plain news list opened from elsewhere has none.
		if(StringUtil.equals(mFromPage, "Banner") ||
				StringUtil.equals(mFromPage, "Notification") ||
				mListType.equals(ActivityListNews.SUBSCRIBE_LIST) ||
				mListType.equals(ActivityListNews.SUBSCRIBEDNEWS_LIST_BY_USERID)){
			mHeaderView = findViewById(R.id.header_layout);
			mHeaderView.setVisibility(View.VISIBLE);
			mHeaderView.findViewById(R.id.header_left_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mListType.equals(SUBSCRIBE_LIST)) {
						Account account = Account.getInstance(ActivityListNews.this);
						submitSubscribeList(account.getAccountType(),account.getTicket());
					}else{
						mHttpHandler.sendEmptyMessage(MSG_FINISH);	
					}
				}
			});
			setupTitle();
		}
	}


	private void setupTitle() {
		if(mHeaderView != null){
			if(mListType.equals(ActivityListNews.NEWS_LIST)){
				TextView newsTitle = (TextView)mHeaderView.findViewById(R.id.header_title_tv);
				newsTitle.setText(R.string.news_list);
			}else if (mListType.equals(ActivityListNews.SUBSCRIBE_LIST)){
				// The subscription title is formatted with the signed-in user's nickname, while
				// the by-user mode uses the nickname passed in the intent.
				String title = getResources().getString(R.string.user_subscribe_news_list);
				String nickName = Account.getInstance(this).getAccountInfo().nickName;
				title = String.format(title, nickName);
				TextView newsTitle = (TextView)mHeaderView.findViewById(R.id.header_title_tv);
				newsTitle.setText(title);
			}else if (mListType.equals(ActivityListNews.SUBSCRIBEDNEWS_LIST_BY_USERID)){
				String title = getResources().getString(R.string.user_subscribe_news_list);
				title = String.format(title, user_nickname);
				TextView newsTitle= (TextView)mHeaderView.findViewById(R.id.header_title_tv);
				newsTitle.setText(title);
			}

		}
	}

	private void initData() {
		// Resets the static end flag and offset so paging restarts at zero; a cached read record
		// is reused, else an empty one is used.
		mReachEnd = false;
		mNewsReadRecordList = mHttpService.getNewsReadRecordListCache();
		if (mNewsReadRecordList == null) {
			mNewsReadRecordList = new HashMap<String, String>();
		}
		mNewsURLList = new ArrayList<String>();
		startIndex = 0;
		if (mNewsAdapter != null) {
			// Existing rows are dropped and the footer re-enabled so the loading row shows while
			// the first page is fetched.
			if (mNewsAdapter.getCountWithoutFooter() > 0) {
				mNewsAdapter.clear();
			}
			mNewsAdapter.enableFooter();
		}
		// Each list type starts its first page here; later pages follow the scroll.
		if(!mListType.equals(NEWS_LIST)){
			if (mListType.equals(SUBSCRIBE_LIST)) {
				// A fresh map, so subscription toggles from an earlier load are discarded on
				// reload.
				mSubscribeList = new HashMap<String, Boolean>();
				inflateNewsList();
			} else if (mListType.equals(SUBSCRIBEDNEWS_LIST_BY_USERID)) {
				inflateNewsList();
			}
		} else {
			inflateNewsList();
		}
	}

	/**
	 * Returns the URL loaded just before the given one, or null. indexOf gives -1 for an unknown
	 * URL, and index > 0 excludes both that and the first item. Example: for [a, b, c], "b" gives
	 * "a" and "a" gives null.
	 */
	public static String getLastURL(String m_url) {
		String s = null;
		if (mNewsURLList != null) {
			int index = mNewsURLList.indexOf(m_url);
			if (index <= mNewsURLList.size() - 1 && index > 0) {
				s = mNewsURLList.get(index - 1);
			}
		}
		return s;
	}

	/**
	 * Returns the URL after the given one. For the last item or an unknown URL it returns null; if
	 * more pages remain, it sets the detail screen's bottom flag, which processNewsListHandler
	 * clears when the next page arrives. Example: for [a, b, c], "b" gives "c" and "c" gives null.
	 */
	public static String getNextURL(String m_url) {
		String s = null;
		if (mNewsURLList != null) {
			int index = mNewsURLList.indexOf(m_url);
			if (index < mNewsURLList.size() - 1 && index >= 0) {
				s = mNewsURLList.get(index + 1);
			} else {
				if (!mReachEnd) {
					ActivityDetailNews.setBottom(true);
				}
			}
		}
		return s;
	}

	protected void processHttpResponse(Message msg) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;

		if (qr.requestId == CACHE_ID_NEWS_LIST) {
			ArrayList<News> newss = null;
			if(mListType.equals(NEWS_LIST)){
				// startIndex is still zero only for the first reply, since processNewsListHandler
				// advances it afterwards, so only the first general page is written to the cache
				// file.
				if (startIndex == 0) {	
					if(!TextUtils.isEmpty((String)qr.result)){
						SyncCacheService.createCacheFile(
								MarketConstants.CACHE_FILE_NEWS, (String) qr.result);
					}	
				}
				newss = JsonUtils.getNewsList((String) qr.result);
			}else if(mListType.equals(SUBSCRIBE_LIST)){
				newss = JsonUtils.getSubScribedNewsList((String)qr.result);
				if(newss != null){
					for(int i = 0;i < newss.size();i++){
						String url = newss.get(i).url;
						// Only unseen URLs are added, marked subscribed, so a toggle the user
						// already made is not overwritten if a later page repeats the URL.
						if(!mSubscribeList.containsKey(url)){
							mSubscribeList.put(url,  true);
						}
					}
				}
			}else if(mListType.equals(SUBSCRIBEDNEWS_LIST_BY_USERID)){
				Object[] objects = JsonUtils.getSubScribedNewsListByUserId((String)qr.result);
				// The reply is parsed into a list and a count; any other shape leaves newss null,
				// which processNewsListHandler treats as the end of the list.
				if(objects != null && objects.length == 2){
					newss = (ArrayList<News>) objects[0];
					bothLikeCount = (Integer) objects[1];
				}

			}
			processNewsListHandler(newss);
		}

	}

	private void processNewsListHandler(ArrayList<News> newss) {
		if (mNewsURLList != null && newss != null) {
			int news_size = newss.size();
			// The offset grows by the full reply size, null entries included, while only non-null
			// items add their URL to mNewsURLList.
			startIndex = startIndex + news_size;
			for (int i = 0; i < news_size; i++) {
				News news_temp = newss.get(i);
				if (news_temp != null) {
					mNewsURLList.add(news_temp.url);
				}
			}
		}
		if (mNewsAdapter == null) {
			if(mListType.equals(SUBSCRIBEDNEWS_LIST_BY_USERID)){
				// The header is added before setAdapter, since ListView on older platform versions
				// rejects headers added after the adapter is set.
				mListView.addHeaderView(addHeader(bothLikeCount));
			}
			// The adapter keeps the reply list itself; ArrayAdapter.add appends to that same list,
			// so mItems and the counts stay in step with later pages.
			mNewsAdapter = new NewsAdapter(ActivityListNews.this, newss);
			mListView.setAdapter(mNewsAdapter);
		} else {
			if (newss != null) {
				int size = newss.size();
				for (int i = 0; i < size; i++) {
					mNewsAdapter.add(newss.get(i));
				}
				mNewsAdapter.notifyDataSetChanged();
			}
		}
		if (newss != null	&& newss.size() > 0 
				&& startIndex == 0
				&& PreferenceUtil.getString(this,
						"current_news_release_date", null) == null) {
			PreferenceUtil.putString(this,
					"current_news_release_date", newss.get(0).url);
		}
		// A missing reply or a short page ends paging; the footer goes away and no further
		// requests are made.
		if (newss == null || newss.size() < COUNT_PER_TIME) {
			mReachEnd = true;
		}
		if (mReachEnd) {
			mNewsAdapter.disableFooter();
		} else {
			/*
			 * Delay inflating items if user is not at the end of list, in order
			 * to make displaying items smoothly for large screen.
			 */
			mFooterHandler.sendEmptyMessageDelayed(MSG_CHECK_LARGE_SCREEN, 1000);
		}
		if(mListView.getAdapter().isEmpty()){
			mRetryView.setVisibility(View.GONE);
		}
		// Whatever the outcome, the spinner and retry view are hidden and the list is shown, and
		// the in-flight guard is released.
		mProgressIndicator.setVisibility(View.GONE);
		mRetryView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		inflatingNewsList = false;
		// If the detail screen was waiting at the last item, the flag is cleared and
		// "request_news_list_complete" is broadcast so it can go on to the new items.
		if(ActivityDetailNews.isBoom()){
			ActivityDetailNews.setBottom(false);
			Intent intent = new Intent("request_news_list_complete");
			sendBroadcast(intent);
		}
	}

	protected void processHttpError(Message msg) {
		inflatingNewsList = false;
		// A visible spinner means the first full-screen load failed: the request is kept for the
		// retry button and the retry view is shown.
		if (mProgressIndicator.getVisibility() == View.VISIBLE) {
			failedHttpRequest = (HttpManager.QueuedRequest) msg.obj;
			mProgressIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
			networkFailedBefore = true;

		} else {
			HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
			// For a failed page request of type 1, a toast is shown and the footer is hidden, then
			// re-enabled after one second through MSG_ENABLE_FOOTER.
			if (qr.requestType == 1) {
				GlobalUtil.shortToast(ActivityListNews.this, R.string.low_speed);
				mRetryText.setText(R.string.offline_hint);
				if (mNewsAdapter != null) {
					mNewsAdapter.disableFooter();
					mFooterHandler.sendEmptyMessageDelayed(MSG_ENABLE_FOOTER,
							1000);
				}
			}
		}

	}

	private void inflateNewsList() {
		// Does nothing once the end is reached or while a request is in flight. Each request asks
		// for the next COUNT_PER_TIME items from startIndex.
		if (!mReachEnd && !inflatingNewsList) {

			inflatingNewsList = true;
			if(mListType.equals(NEWS_LIST))
				mHttpService.getNewsList(startIndex,
						COUNT_PER_TIME, CACHE_ID_NEWS_LIST, mHttpHandler, false);
			else if(mListType.equals(SUBSCRIBE_LIST)) {
				Account account = Account.getInstance(this);
				// Both subscription modes send a request only for a signed-in account; the by-user
				// mode also needs the target userid.
				if(account.isAccountLogin()){
					mHttpService.getSubscribeNewsList(account.getAccountType(), account.getTicket(), 
							startIndex, COUNT_PER_TIME, CACHE_ID_NEWS_LIST, mHttpHandler);
				}
			}else if(mListType.equals(SUBSCRIBEDNEWS_LIST_BY_USERID)){
				Account account = Account.getInstance(this);
				if(account.isAccountLogin() && userid != null){
					// The signed-in uid is turned into a string by concatenation and sent with the
					// viewed user's id.
					String myuserid = account.getAccountInfo().uid +"";
					mHttpService.getSubscribeNewsListByUserId(userid,myuserid, startIndex, COUNT_PER_TIME, 
							CACHE_ID_NEWS_LIST, mHttpHandler);
				}
			}
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Thumbnails come only from the cache while the list moves. Message 106 clears that
			// state at once when the list goes idle, or 1.5 seconds after the last scroll-state
			// change otherwise.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mHttpHandler.removeMessages(106);
				mHttpHandler.sendEmptyMessage(106);
				break;
			default:
				mNewsAdapter.setScrollStatus(true);
				mHttpHandler.removeMessages(106);
				mHttpHandler.sendEmptyMessageDelayed(106,
						1500);
				break;
			}
			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			// Loads the next page when the visible rows reach three short of the loaded count.
			// Example: 15 items, first visible 5 and 8 children gives 13 >= 12, so a request is
			// sent.
			if (mNewsAdapter != null
					&& (first + count >= mNewsAdapter.getCountWithoutFooter() - 3)) {

				inflateNewsList();
			}
		}
	};

	private BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("request_more_news_list")) {
				// The next page of the current list type is requested through the shared path,
				// which continues from startIndex and allows one request at a time.
				inflateNewsList();
			}
		}

	};

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position,
			long id) {
		News news = (News) list.getItemAtPosition(position);
		// The footer row yields a null item, and items whose URL is missing or the text "null" are
		// ignored.
		if (news != null && news.url != null && !news.url.equals("null")) {
			if (news.isUpdate) {
				// Opening an updated item always records the update state, while a plain item
				// keeps any state it already has; the whole record is then rewritten to the cache
				// file.
				mNewsReadRecordList.put(news.url, NEWS_STATUS_READED_UPDATE);
			} else {
				if (!mNewsReadRecordList
						.containsKey(news.url)) {
					mNewsReadRecordList.put(news.url, NEWS_STATUS_NORMAL);
				}
			}
			SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_NEWS_RECORD, JsonParams.getNewReadRecordParams(mNewsReadRecordList));
			ActivityDetailNews.launch(this, news.url);
			ClientLogger.addActionNewsListClickLog(getApplicationContext(), getPage(), "", position,news.url);
		}
	}

	/**
	 * Adds a virtual footer row at position mItems.size() while mFooterEnabled is true; the zero
	 * layout resource is never used because getView inflates its own rows.
	 */
	class NewsAdapter extends ArrayAdapter<News> {
		private boolean mFooterEnabled = true;
		private boolean mIsListScrolling = false;

		public NewsAdapter(Context context, ArrayList<News> items) {
			super(context, 0, items);
			mInflater = LayoutInflater.from(context);
			mItems = items;
		}

		public void enableFooter() {
			mFooterEnabled = true;
			notifyDataSetChanged();
		}

		public void disableFooter() {
			mFooterEnabled = false;
			notifyDataSetChanged();
		}

		public void setScrollStatus(boolean isScrolling) {
			mIsListScrolling = isScrolling;
		}

		@Override
		public News getItem(int position) {
			// The footer position returns null instead of reading past the end of mItems.
			return (mFooterEnabled && position == mItems.size()) ? null
					: mItems.get(position);
		}

		@Override
		public int getCount() {
			// The count includes the footer; for example, 15 items with the footer enabled gives
			// 16.
			return (mItems == null) ? 0 : (mItems.size() + (mFooterEnabled ? 1
					: 0));
		}

		public int getCountWithoutFooter() {
			return (mItems == null) ? 0 : (mItems.size());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mFooterEnabled && position == mItems.size()) {
				// The footer is inflated fresh each time, and its null tag makes a recycled footer
				// fail the ViewHolder check below, so it is never reused as a news row.
				convertView = mInflater.inflate(R.layout.asset_list_footer,
						null);
				convertView.setTag(null);
			} else {
				News news = getItem(position);
				ViewHolder holder;
				if (convertView != null) {
					// A recycled view may be a footer whose tag is not a ViewHolder; a new row is
					// inflated in that case.
					if (convertView.getTag() instanceof ViewHolder) {
						holder = (ViewHolder) convertView.getTag();
					} else {
						convertView = mInflater.inflate(R.layout.news_list_item, parent, false);
										
						holder = new ViewHolder();
						holder.news_abstract = (LinearLayout) convertView
								.findViewById(R.id.news_abstract);
						holder.thumbnail = (ImageView) convertView
								.findViewById(R.id.thumbnail);
						holder.news_title = (TextView) convertView
								.findViewById(R.id.news_title);
						holder.news_visit = (TextView) convertView
								.findViewById(R.id.news_visit);
						holder.news_update = (TextView) convertView
								.findViewById(R.id.news_update);
						holder.spot = (ImageView) convertView
								.findViewById(R.id.pot);
						holder.arrow = (ImageView) convertView
								.findViewById(R.id.right_arrow);
						if(mListType.equals(ActivityListNews.SUBSCRIBE_LIST)){
							// The listener is attached once per inflated row and reads
							// "position-state" from the arrow's tag, which is refreshed on each
							// bind. Example: tag "3-true" sets item 3 unsubscribed, the tag
							// becomes "3-false" and the map gets url → false.
							holder.arrow.setOnClickListener(new View.OnClickListener() {									
								@Override
								public void onClick(View v) {									
									String[] tags = ((String) v.getTag()).split("-");
									int position = Integer.valueOf(tags[0]);
									boolean isChecked = Boolean.valueOf(tags[1]);
									News news = mItems.get(position);
									if(isChecked){
										news.isSubscribe = false;
									}else{
										news.isSubscribe = true;
									}
									v.setTag(position+"-"+news.isSubscribe);
									mSubscribeList.put(news.url,news.isSubscribe );
								}
							});
						}
						convertView
								.setTag(holder);
					}
				} else {
					convertView = mInflater.inflate(R.layout.news_list_item, parent, false);
									
					holder = new ViewHolder();
					holder.news_abstract = (LinearLayout) convertView
							.findViewById(R.id.news_abstract);
					holder.thumbnail = (ImageView) convertView
							.findViewById(R.id.thumbnail);
					holder.news_title = (TextView) convertView
							.findViewById(R.id.news_title);
					holder.news_visit = (TextView) convertView
							.findViewById(R.id.news_visit);
					holder.news_update = (TextView) convertView
							.findViewById(R.id.news_update);
					holder.spot = (ImageView) convertView
							.findViewById(R.id.pot);
					holder.arrow = (ImageView) convertView
							.findViewById(R.id.right_arrow);
					if(mListType.equals(ActivityListNews.SUBSCRIBE_LIST)){
						holder.arrow.setOnClickListener(new View.OnClickListener() {
									
							@Override
							public void onClick(View v) {									
								String[] tags = ((String) v.getTag()).split("-");
								int position = Integer.valueOf(tags[0]);
								boolean isChecked = Boolean.valueOf(tags[1]);
								News news = mItems.get(position);
								if(isChecked){
									news.isSubscribe = false;
								}else{
									news.isSubscribe = true;
								}
								v.setTag(position+"-"+news.isSubscribe);
								mSubscribeList.put(news.url,news.isSubscribe );
							}
						});
					}
					convertView
							.setTag(holder);
				}
				// While scrolling, only cached bitmaps are used and the default icon fills in for
				// misses, so no downloads start mid-fling.
				if (!mIsListScrolling) {
					mImageDownloader.download(news.thumb_url,
							holder.thumbnail, ImageDownloader.IMAGE_TYPE_ICON);
				} else {
					Bitmap bitmap = BitmapCache.getInstance(
							ActivityListNews.this).getBitmap(news.thumb_url);
					if (bitmap != null) {
						holder.thumbnail.setImageBitmap(bitmap);
					} else {
						holder.thumbnail
								.setImageBitmap(BitmapCache.sDefaultIcon);
					}
				}
				holder.news_abstract.setBackgroundResource(R.drawable.list_selector_white);
				holder.news_title.setText(news.title);
				holder.news_visit.setText(getString(
						R.string.news_read_count, news.visits));
				// For updated items: unread shows black text, the normal dot and the update label;
				// read before the update shows grey text, the update dot and the label; read after
				// the update shows grey text, the read dot and no label.
				if (news.isUpdate) {
					if (mNewsReadRecordList.containsKey(news.url)) {
						holder.news_title.setTextColor(getResources().getColor(
								R.color.silver_grey));
						if (mNewsReadRecordList.get(news.url).equals(
								NEWS_STATUS_NORMAL)) {						
							holder.spot.setImageResource(R.drawable.pot_update);
							holder.news_update.setVisibility(View.VISIBLE);
						} else {
							holder.spot.setImageResource(R.drawable.pot_readed);
							holder.news_update.setVisibility(View.GONE);
						}
					} else {
						holder.news_title.setTextColor(getResources().getColor(
								R.color.black));
						holder.spot.setImageResource(R.drawable.pot_normal);
						holder.news_update.setVisibility(View.VISIBLE);						
					}
				} else {
					holder.news_update.setVisibility(View.GONE);
					if (mNewsReadRecordList.containsKey(news.url)) {
						holder.spot.setImageResource(R.drawable.pot_readed);
						holder.news_title.setTextColor(getResources().getColor(
								R.color.silver_grey));
						if (mNewsReadRecordList.get(news.url).equals(
								NEWS_STATUS_READED_UPDATE)) {
							// Downgrades the state once a read item is shown without the update
							// flag, so a later update of it shows the update marker again.
							mNewsReadRecordList.put(news.url, NEWS_STATUS_NORMAL);
						}
					} else {
						holder.news_title.setTextColor(getResources().getColor(
								R.color.black));
						holder.spot.setImageResource(R.drawable.pot_normal);
					}
				}
				if(mListType.equals(ActivityListNews.NEWS_LIST)){
					if(mNewsReadRecordList.containsKey(news.url)){
						holder.arrow.setImageResource(R.drawable.ty_right_arrow);
					}else{
						holder.arrow.setImageResource(R.drawable.ty_right_arrow);
					}
				}else if(mListType.equals(ActivityListNews.SUBSCRIBE_LIST)){
					holder.arrow.setPadding(0, 0, 0, 0);
					// Tag holds "position-isSubscribe" for the arrow's click listener.
					holder.arrow.setTag(position+"-"+news.isSubscribe);
				}else if(mListType.equals(ActivityListNews.SUBSCRIBEDNEWS_LIST_BY_USERID)){
					// The by-user mode ignores the update flag, showing only read or unread, and
					// shows the arrow only for items both users like.
					if(mNewsReadRecordList.containsKey(news.url)){
						holder.spot.setImageResource(R.drawable.pot_readed);
						holder.news_title.setTextColor(getResources().getColor(
								R.color.silver_grey));
					}else{
						holder.news_title.setTextColor(getResources().getColor(
								R.color.black));
						holder.spot.setImageResource(R.drawable.pot_normal);
					}
					holder.news_update.setVisibility(View.GONE);
					if(news.bothLike){
						holder.arrow.setPadding(0, 0, 0, 0);
						holder.arrow.setVisibility(View.VISIBLE);
					}else{
						holder.arrow.setVisibility(View.GONE);
					}

				}
			}
			return convertView;
		}
		public String getThumbURL(int position) {
			News news = getItem(position);
			return news.thumb_url;

		}

		private final LayoutInflater mInflater;
		private ArrayList<News> mItems;
	}

	static class ViewHolder {
		LinearLayout news_abstract;
		ImageView thumbnail;
		TextView news_title;
		TextView news_visit;
		ImageView spot;
		ImageView arrow;
		TextView news_update;
	}

	public static void launch(Activity activity,
			String listType, String userid,String userName) {
		// No FROM_PAGE extra is set, so a list opened this way gets a header only in the
		// subscription modes.
		Intent intent = new Intent(activity, ActivityListNews.class);
		intent.putExtra(ActivityListNews.LIST_TYPE, listType);
		intent.putExtra("userid",userid);
		intent.putExtra("username", userName);
		activity.startActivity(intent);
	}

	private void submitSubscribeList(final String accountType,final String ticket){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// With no map, nothing is sent, and onPostExecute still finishes the activity.
				if (mSubscribeList == null) {
					return null;
				}
				Iterator iter = mSubscribeList.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String url = (String)entry.getKey();
					boolean isCheck = (Boolean)entry.getValue();
					if(!isCheck) {
						// Each entry set to false sends one unsubscribe request, with the map key
						// passed through Integer.parseInt, so in this mode the url field must hold
						// a number. Replies carry id 901 and are ignored by processHttpResponse.
						mHttpService.getNewsSubscribeAndUnsubscribe("news.unsubscribe", 
								accountType,ticket, 
								Integer.parseInt(url), false, CACHE_ID_NEWS_UNSUBSCRIBE, mHttpHandler, "");
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Finishes after the requests are queued, without waiting for their replies.
				mHttpHandler.sendEmptyMessage(MSG_FINISH);
			}
		}.execute();
	}
	
	private View addHeader(int number){
		// The header is built in code and uses AbsListView layout params because it becomes a list
		// header row; its text shows the count from the by-user reply.
		LinearLayout v = new LinearLayout(this);
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		v.setOrientation(LinearLayout.HORIZONTAL);
		v.setBackgroundResource(R.drawable.subscribe_header_bg);
		v.setGravity(Gravity.CENTER);
		
		ImageView icon = new ImageView(this);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.rightMargin = 10;
		layout.gravity = Gravity.CENTER_VERTICAL;
		icon.setLayoutParams(layout);
		v.addView(icon);
		TextView together_subscribe = new TextView(this);
		LinearLayout.LayoutParams layout_text = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_text.gravity = Gravity.CENTER_VERTICAL;
		together_subscribe.setLayoutParams(layout_text);
		together_subscribe.setText(getString(R.string.together_subscribe,number));
		together_subscribe.setTextColor(getResources().getColor( R.color.subscribe_news_list_color_grey));
		together_subscribe.setTextSize(16.f);
		v.addView(together_subscribe);
		
		return v;
	}
}
