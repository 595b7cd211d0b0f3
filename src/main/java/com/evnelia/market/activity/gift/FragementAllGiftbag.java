/*
 * Shows a paged list of gift bags fetched from the server through HttpService, fifteen items per
 * request. Requests are started by onResume, the two retry buttons and scrolling near the list
 * end, and each one goes through inflateAppList. Replies come back on mHttpHandler: successes go
 * to processHttpResponse2, which parses the page and hands it to processAppListHandler to append
 * and show it, and failures go to processHttpError. The fields startIndex, mNextIndexStart,
 * mReachEnd and inflatingAppList carry the paging state shared by these methods, and
 * inflatingAppList keeps at most one request in flight. While the fragment is resumed,
 * mProgressHandler is registered for download progress and redraws the rows.
 */
package com.evnelia.market.activity.gift;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.NormalDownloadHandler;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.GiftBagItemBean;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NetworkUtil;

import java.util.ArrayList;

/**
 * 全部礼包
 */
public class FragementAllGiftbag extends Fragment implements ICountInfo {

	private final String TAG = "FragementAllGiftbags";
	private ListView mListView;
	/**
	 * Request id passed to getAllGiftBags and matched again in processHttpResponse2 to pick out
	 * this list's replies.
	 */
	private static final int ALL_GIFTBAGS_LIST = 118;
	private View mFooterView;
	private View mFooterLoadingView;
	private View mLoagdingIndicator;
	private View mRetryView;
	private View mFooterRetryView;
	private Button mRetryButton;
	private TextView mRetryText;
	private Context mContext;
	private HttpService mHttpService;
	private Handler mHttpHandler;
	private Handler mProgressHandler;

	private ArrayList<GiftBagItemBean> mAssetList;
	private GiftBagAdapter mAppListAdapter;
	/**
	 * Grows by COUNT_PER_TIME for each reply and is compared with total to decide when paging
	 * ends.
	 */
	private int mNextIndexStart = 0;
	/**
	 * Set when a page was requested without a logged-in account, so that onResume reloads from
	 * scratch after a login.
	 */
	private boolean loginFailedBefore = false;
	private boolean networkFailedBefore = false;
	private static final int COUNT_PER_TIME = 15;
	/**
	 * True from sending a request until its reply or error arrives, and blocks inflateAppList
	 * meanwhile.
	 */
	private boolean inflatingAppList;
	/**
	 * Number of items received so far, used as the offset of the next request.
	 */
	private int startIndex;
	private Activity activity;
	private ImageView ivEmpty;
	private TextView tvEmpty;
	private LinearLayout layEmpty;
	/**
	 * Item count reported by the server in the last reply; zero when the reply's flag is false.
	 */
	private int total;
	private boolean mReachEnd;
	private String parentType;
	private boolean userState;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The host must be a MyGiftBagDetail; any other activity makes this cast throw
		// ClassCastException.
		activity = (MyGiftBagDetail) getActivity();
		mContext = activity;
		mHttpService = HttpService.getInstance(mContext);
		// Created in onCreate, so it runs on the main thread and may touch views directly.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 0: request failed, 1: response received
				switch (msg.what) {
				case 0:
					processHttpError(msg);
					break;
				case 1:
					processHttpResponse2(msg);
					break;
				}
			}
		};

		// Any message, whatever its what, only redraws the current rows.
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mAppListAdapter != null) {
					mAppListAdapter.notifyDataSetChanged();
				}
			}
		};
		mAssetList = new ArrayList<GiftBagItemBean>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume ");
		if (NetworkUtil.isNetworkAvailable(mContext)) {
			// A plain retry is used only if no page was ever loaded. The other branches drop the
			// list and adapter and restart paging from offset 0; while a page is still loading,
			// its reply fills the list instead.
			if (networkFailedBefore && startIndex == 0) {
				mRetryText.setText(R.string.connecting);
				initData();
				networkFailedBefore = false;
			} else if (loginFailedBefore && Account.getInstance(mContext).isAccountLogin()) {
				mLoagdingIndicator.setVisibility(View.VISIBLE);
				loginFailedBefore = false;
				mReachEnd = false;
				inflatingAppList = false;
				startIndex = 0;
				mNextIndexStart = 0;
				if (mAssetList != null) {
					mAssetList = null;
				}

				if (mAppListAdapter != null) {
					mAppListAdapter = null;
				}
				initData();
			} else if (!inflatingAppList) {
				mLoagdingIndicator.setVisibility(View.VISIBLE);
				mReachEnd = false;
				inflatingAppList = false;
				startIndex = 0;
				mNextIndexStart = 0;
				if (mAssetList != null) {
					mAssetList = null;
				}
				if (mAppListAdapter != null) {
					mAppListAdapter = null;
				}
				initData();
			}
		} else {
			// Offline with nothing shown switches to the full-screen retry view; offline with rows
			// shown keeps them and only sets the flag.
			if (mListView.getAdapter() == null || mListView.getAdapter().isEmpty()) {
				mLoagdingIndicator.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mRetryText.setText(R.string.offline_hint);
				mRetryView.setVisibility(View.VISIBLE);
				networkFailedBefore = true;
			} else {
				networkFailedBefore = true;
			}
		}
		// Redraws rows whose download state may have changed while paused.
		if (mAppListAdapter != null) {
			mAppListAdapter.notifyDataSetChanged();
		}

		// Paired with the unregister in onPause, so progress messages reach the adapter only while
		// resumed.
		NormalDownloadHandler.registerContentDownloadObserver(mContext, mProgressHandler);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		NormalDownloadHandler.unregisterContentDownloadObserver(mContext, mProgressHandler);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		if (inflater == null) {
			inflater = LayoutInflater.from(mContext);
		}
		return inflater.inflate(R.layout.ty_allgiftbag_list, container, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		initView(view);
		// Offline, loginFailedBefore is left as it was and the offline branch of onResume handles
		// the state.
		if (NetworkUtil.isNetworkAvailable(mContext)) {
			if (Account.getInstance(mContext).isAccountLogin()) {
				loginFailedBefore = false;
			} else {
				loginFailedBefore = true;
			}
		}
	}

	protected void initView(View view) {
		mLoagdingIndicator = view.findViewById(R.id.allgiftbag_loading_indicator);
		mLoagdingIndicator.setVisibility(View.VISIBLE);

		// Inflated without a parent because ListView attaches it as a footer.
		mFooterView = LayoutInflater.from(mContext).inflate(R.layout.asset_list_footer, null);
		mFooterLoadingView = mFooterView.findViewById(R.id.loading_layout);
		mFooterLoadingView.setVisibility(View.GONE);
		mFooterRetryView = mFooterView.findViewById(R.id.footer_retry_view);
		// Hides the footer retry view so that onScroll may trigger loading again, then retries the
		// same page.
		mFooterRetryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFooterRetryView.setVisibility(View.GONE);
				mFooterLoadingView.setVisibility(View.VISIBLE);
				inflateAppList();
			}
		});

		Log.i(TAG, "initView");
		mRetryView = view.findViewById(R.id.retry_layout);
		mRetryText = (TextView) view.findViewById(R.id.offline_hint);
		mRetryButton = (Button) view.findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (NetworkUtil.isNetworkAvailable(mContext)) {
					mRetryText.setText(R.string.connecting);
					initData();
					networkFailedBefore = false;
				} else {
					Toast.makeText(mContext, R.string.retry_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});

		ivEmpty = (ImageView) view.findViewById(R.id.iv_empty_imgview);
		tvEmpty = (TextView) view.findViewById(R.id.tv_empty_hint);
		layEmpty = (LinearLayout) view.findViewById(R.id.empty_lay);

		mListView = (ListView) view.findViewById(R.id.all_giftbag_lv);
		mListView.addFooterView(mFooterView);
		mListView.setOnScrollListener(scrollListener);
		if (mAppListAdapter == null) {
			mAppListAdapter = new GiftBagAdapter(mAssetList, mContext, activity, getActivityType());
		}
		mListView.setAdapter(mAppListAdapter);
		// The field is cleared after attaching, so the first reply makes processAppListHandler
		// build a new adapter over mAssetList and attach it.
		mAppListAdapter = null;
	}

	protected void initData() {
		Log.i(TAG, "initData");
		ArrayList<GiftBagItemBean> cacheList = null;

		if (cacheList != null && cacheList.size() > 0) {
			mNextIndexStart += COUNT_PER_TIME;
			// 有了缓存以后，要保证用户可以看到缓存的所有数据
			if (mNextIndexStart + 1 >= total) {
				mReachEnd = true;
			}

			processAppListHandler(cacheList);
			cacheList.clear();
		} else {
			inflateAppList();
		}
	}

	private void inflateAppList() {
		Log.i(TAG, "inflateAppList");
		// Skips the call while a request is pending or the last page has arrived, so repeated
		// onScroll calls send one request.
		if (!mReachEnd && !inflatingAppList) {
			// Without a login, a null account is sent and the flag is set so onResume reloads
			// after the user logs in.
			if (Account.getInstance(mContext).isAccountLogin()) {
				loginFailedBefore = false;
				mHttpService.getAllGiftBags(Account.getInstance(mContext), startIndex, COUNT_PER_TIME, ALL_GIFTBAGS_LIST, mHttpHandler, false);
			} else {
				loginFailedBefore = true;
				mHttpService.getAllGiftBags(null, startIndex, COUNT_PER_TIME, ALL_GIFTBAGS_LIST, mHttpHandler, false);
			}
			if (mFooterLoadingView.getVisibility() != View.VISIBLE) {
				mFooterLoadingView.setVisibility(View.VISIBLE);
			}
			inflatingAppList = true;
		}
	}

	protected void processHttpResponse2(Message msg) {
		@SuppressWarnings("unchecked")
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		Log.v(TAG, "processHttpResponse " + (String) qr.result + " requestedId " + qr.requestId);
		switch (qr.requestId) {

		case ALL_GIFTBAGS_LIST:
			try {
				ArrayList<GiftBagItemBean> assets = null;
				Object[] objects = JsonUtils.getGiftBagsList(mContext, (String) qr.result);
				// The parsed array holds the item list at index 1, a success flag at index 2 and
				// the total at index 3; a null array leaves assets null and total unchanged.
				if (objects == null || ((Boolean) objects[2]).booleanValue()) {
					if (objects != null && objects.length >= 2) {
						assets = (ArrayList<GiftBagItemBean>) objects[1];
						total = (Integer) objects[3];
					}
				} else {
					total = 0;
				}
				mNextIndexStart += COUNT_PER_TIME;
				// mNextIndexStart counts pages of COUNT_PER_TIME, not items. For example, with
				// total 40, the first page gives 15 < 40 and loading goes on, but the third gives
				// 45 >= 40 and stops. A page holding at least total items ends paging at once.
				if (assets == null || assets.isEmpty() || assets.size() < total) {
					if (mNextIndexStart < total) {
						//内容还没有结束
					} else {
						mReachEnd = true;
					}
				} else {
					mReachEnd = true;
				}

				// A successful reply clears any earlier footer error.
				if (mFooterRetryView.getVisibility() == View.VISIBLE) {
					mFooterRetryView.setVisibility(View.GONE);
				}
				processAppListHandler(assets);
				inflatingAppList = false;
				// The items were already copied into mAssetList by addAll or the copy constructor,
				// so clearing the parsed list leaves the shown list intact.
				if (assets != null) {
					assets.clear();
				}
			} catch (Exception e) {
				// Parse or cast failures are handled like a failed request: inflatingAppList is
				// reset and a retry view is shown.
				e.printStackTrace();
				processHttpError(msg);
			}
			break;
		}
	}

	private void processAppListHandler(ArrayList<GiftBagItemBean> assets) {
		int assetsRealSize = 0;
		if (assets == null) {
			assetsRealSize = 0;
		} else {
			assetsRealSize = assets.size();
		}
		Log.i(TAG, "processAppListHandler");
		if (mAssetList == null) {
			if (assets != null) {
				mAssetList = new ArrayList<GiftBagItemBean>(assets);
			} else {
				mAssetList = new ArrayList<GiftBagItemBean>();
			}
		} else {
			if (assets != null) {
				mAssetList.addAll(assets);
			}
		}
		mAssetList.trimToSize();
		if (mAppListAdapter == null) {
			mAppListAdapter = new GiftBagAdapter(mAssetList, mContext, activity, getActivityType());
			mListView.setAdapter(mAppListAdapter);
		} else {
			mAppListAdapter.notifyDataSetChanged();
		}
		// Advances by the real count, not the page size. For example, pages of 15, 15 and 7 items
		// leave startIndex at 37.
		startIndex += assetsRealSize;
		if (mAssetList.isEmpty()) {
			mRetryView.setVisibility(View.GONE);
		}
		mLoagdingIndicator.setVisibility(View.GONE);
		mRetryView.setVisibility(View.GONE);

		// An empty result after merging shows the gift placeholder instead of the list.
		if (mAssetList.isEmpty()) {
			setUpEmptyView();
		} else {
			mListView.setVisibility(View.VISIBLE);
		}
	}

	protected void setUpEmptyView() {
		Log.i(TAG, "setUpEmptyView");
		mListView.setVisibility(View.GONE);
		layEmpty.setVisibility(View.VISIBLE);
		ivEmpty.setVisibility(View.VISIBLE);
		tvEmpty.setVisibility(View.VISIBLE);
		tvEmpty.setText(R.string.all_giftbag_list_empty);
		ivEmpty.setImageResource(R.drawable.gift);
	}

	protected void processHttpError(Message msg) {
		Log.i(TAG, "processHttpError");
		// Cleared first so that a later retry or scroll can send the request again.
		inflatingAppList = false;
		// A visible full-screen indicator means no page has been shown yet, so the whole screen
		// switches to retry and onResume will retry on return.
		if (mLoagdingIndicator.getVisibility() == View.VISIBLE) {
			mLoagdingIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
			networkFailedBefore = true;
		} else {
			// With rows already shown, only the footer changes from spinner to retry, which also
			// stops onScroll from loading.
			mRetryText.setText(R.string.offline_hint);
			if (mFooterLoadingView.getVisibility() == View.VISIBLE) {
				mFooterLoadingView.setVisibility(View.GONE);
				mFooterRetryView.setVisibility(View.VISIBLE);
			}
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Nothing is loaded from scrolling until the first page has arrived.
			if (mAssetList == null || mAssetList.size() == 0) {
				return;
			}
			// Once the last page is in, the footer is removed so no spinner remains below the
			// final row.
			if (mReachEnd) {
				mFooterView.setVisibility(View.GONE);
				mListView.removeFooterView(mFooterView);
				return;
			} else {
				// load the next page when the list is scrolled near its end
				boolean needLoad = false;
				int rightCount = mAssetList.size();
				// Loads when the last visible position is within two of the item count. For
				// example, with 15 items and position 13 visible, 15 − 13 = 2 and loading starts.
				if (rightCount - view.getLastVisiblePosition() <= 2) {
					needLoad = true;
				}
				// While the footer shows a retry, loading waits for that button instead of firing
				// on every scroll.
				if (needLoad && mFooterRetryView.getVisibility() != View.VISIBLE) {
					inflateAppList();
				}
			}

		}

	};

	@Override
	public String getActivityName() {
		return null;
	}

	public void setParentType(String activityType) {
		this.parentType = activityType;
	}

	@Override
	public String getActivityType() {
		// Used when building the adapter in initView and processAppListHandler; if setParentType
		// was not called first, string concatenation yields "null11".
		return this.parentType + "11";
	}
}
