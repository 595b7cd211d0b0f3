/*
 * Shows the signed-in user's gift bags in a paged ListView, loading COUNT_PER_TIME items per
 * request from HttpService and appending each page to the rows already shown. inflateAppList sends
 * each request, and the reply comes back on mHttpHandler as what 1 (response) or what 0 (error),
 * reaching processHttpResponse2 or processHttpError. processAppListHandler merges the page and
 * switches between the list, loading, retry, not-logged-in and empty views. startIndex, mReachEnd
 * and inflatingAppList are shared paging state: one request runs at a time, and paging stops once
 * mReachEnd is set.
 */
package com.evnelia.market.activity.gift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.evnelia.market.activity.account.TYActivityLogin;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.GiftBagItemBean;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NetworkUtil;

import java.util.ArrayList;

/**
 * Implements ICountInfo; getActivityType() is also passed to each GiftBagAdapter it builds.
 */
public class FragementMyGiftbag extends Fragment implements ICountInfo {
	private final String TAG = "FragementMyGiftbags";
	/**
	 * Request id sent with getMyGiftBags and matched in processHttpResponse2 to route the reply.
	 */
	private static final int MY_GIFTBAGS_LIST = 110;
	/**
	 * Page size: each request asks for this many items, and mNextIndexStart advances by it on each
	 * response.
	 */
	private static final int COUNT_PER_TIME = 15;
	private ListView mListView;
	private ArrayList<GiftBagItemBean> mAssetList;
	private GiftBagAdapter mAppListAdapter;
	/**
	 * True while a request is outstanding. inflateAppList sets it, and a response or an error
	 * clears it, so a new request cannot overlap one in flight.
	 */
	private boolean inflatingAppList;
	private View mFooterView;
	private Context mContext;
	private Activity activity;
	private Handler mHttpHandler;
	private Handler mProgressHandler;
	private HttpService mHttpService;
	private View mLoagdingIndicator;
	private View mRetryView;
	private LinearLayout layoutUnLogin;
	private ImageView ivEmpty;
	private TextView tvEmpty;
	private LinearLayout layEmpty;
	private TextView btnLogin;

	private View mFooterLoadingView;
	/** start index of loading */
	private int startIndex;
	/** total loading count */
	private int total;
	/**
	 * Count of items requested so far, compared with total to decide when paging ends.
	 */
	private int mNextIndexStart = 0;

	private Button mRetryButton;
	private TextView mRetryText;
	private View mFooterRetryView;
	/**
	 * Once set, inflateAppList sends no more requests and the scroll listener removes the footer.
	 */
	private boolean mReachEnd;
	/**
	 * These two flags record that a load stopped for lack of login or network, so onResume reloads
	 * once that condition clears.
	 */
	private boolean loginFailedBefore = false;
	private boolean networkFailedBefore = false;
	private String parentType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MyGiftBagDetail; any other activity makes this cast throw
		// ClassCastException.
		activity = (MyGiftBagDetail)getActivity();
		mContext = activity;
		mHttpService = HttpService.getInstance(mContext);
		// Created in onCreate, so it handles messages on the main thread's looper, where view
		// updates are allowed.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: // http error
					processHttpError(msg);
					break;
				case 1: // http response
					processHttpResponse2(msg);
					break;
				default:
					break;
				}
			}
		};

		// Each download progress message only redraws the list, so rows can refresh their state.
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

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume ");
		boolean isNetWorkAvailable = NetworkUtil.isNetworkAvailable(mContext);
		if (isNetWorkAvailable) {// 有网络时，刷新按钮点击时，有网络，加载啊
			// After an earlier network failure, retry only when no page has loaded yet (startIndex
			// 0).
			if (networkFailedBefore && startIndex == 0) {
				mRetryText.setText(R.string.connecting);
				initData();
				networkFailedBefore = false;
			} else if (loginFailedBefore && Account.getInstance(mContext).isAccountLogin()) {
				layoutUnLogin.setVisibility(View.GONE);
				mLoagdingIndicator.setVisibility(View.VISIBLE);
				initData();
				loginFailedBefore = false;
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
		} else if (mListView.getAdapter() != null && !mListView.getAdapter().isEmpty()) {
			networkFailedBefore = true;
		} else {
			mLoagdingIndicator.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mRetryText.setText(R.string.offline_hint);
			mRetryView.setVisibility(View.VISIBLE);
			networkFailedBefore = true;
		}
		if (mAppListAdapter != null) {
			mAppListAdapter.notifyDataSetChanged();
		}
		// Paired with the unregister in onPause, so progress messages redraw only while the
		// fragment is resumed.
		NormalDownloadHandler.registerContentDownloadObserver(mContext, mProgressHandler);

	}

	@Override
	public void onPause() {
		super.onPause();
		NormalDownloadHandler.unregisterContentDownloadObserver(mContext, mProgressHandler);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView ");
		if (inflater == null) {
			inflater = LayoutInflater.from(mContext); 
		}
		return inflater.inflate(R.layout.ty_mygiftbag_list, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated ");
		
		initView(view);
		// Login state is checked only when online; onResume, which runs after this, handles the
		// offline case.
		if (NetworkUtil.isNetworkAvailable(mContext)) {
			if (Account.getInstance(mContext).isAccountLogin()) {
				layoutUnLogin.setVisibility(View.GONE);
				loginFailedBefore = false;
			} else {
				loginFailedBefore = true;
				layoutUnLogin.setVisibility(View.VISIBLE);
			}
		}
	}
	

	protected void initView(View view) {
		layoutUnLogin = (LinearLayout) view.findViewById(R.id.unlogin_layout);
		btnLogin = (TextView) layoutUnLogin.findViewById(R.id.mygiftbag_no_login_btn);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.setClass(mContext, TYActivityLogin.class);
				mContext.startActivity(mIntent);
			}
		});
		Log.i(TAG, "initView ");
		mLoagdingIndicator = view.findViewById(R.id.mygiftbag_loading_indicator);
		mLoagdingIndicator.setVisibility(View.VISIBLE);
		// The footer holds a loading spinner and a retry view for later pages.
		mFooterView = LayoutInflater.from(mContext).inflate(
				R.layout.asset_list_footer, null);
		mFooterLoadingView = mFooterView.findViewById(R.id.loading_layout);
		mFooterLoadingView.setVisibility(View.GONE);
		mFooterRetryView = mFooterView.findViewById(R.id.footer_retry_view);
		// Tapping the footer retry swaps it back to the spinner and asks for the same page again,
		// since startIndex did not advance on failure.
		mFooterRetryView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFooterRetryView.setVisibility(View.GONE);
				mFooterLoadingView.setVisibility(View.VISIBLE);
				inflateAppList();
			}
		});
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
		mListView = (ListView) view.findViewById(R.id.my_giftbag_lv);
		// The footer is added before setAdapter, which older ListView versions require.
		mListView.addFooterView(mFooterView);
		mListView.setOnScrollListener(scrollListener);
		// An adapter over the still-empty list is set first, then the field is cleared, so the
		// first processAppListHandler call builds and sets a new adapter over the loaded list.
		if (mAppListAdapter == null) {
			mAppListAdapter = new GiftBagAdapter(mAssetList, mContext, activity, getActivityType());
		}
		mListView.setAdapter(mAppListAdapter);
		mAppListAdapter = null;
	}

	protected void initData() {
		Log.i(TAG, "initData ");
		ArrayList<GiftBagItemBean> cacheList = null ;
		if (cacheList != null && cacheList.size() > 0) {
			mNextIndexStart += COUNT_PER_TIME;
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
		// Does nothing when paging has ended or a request is already in flight.
		if (!mReachEnd && !inflatingAppList) {
			if (Account.getInstance(mContext).isAccountLogin()) {
				layoutUnLogin.setVisibility(View.GONE);
				loginFailedBefore = false;
				// The footer spinner appears only for later pages; the first page uses the
				// full-screen indicator.
				if (mAssetList != null && mAssetList.size() != 0) {
					if (mFooterLoadingView.getVisibility() != View.VISIBLE) {
						mFooterLoadingView.setVisibility(View.VISIBLE);
					}
				}
				inflatingAppList = true;
				Log.i(TAG, "inflateAppList login");
				// Asks for COUNT_PER_TIME items from startIndex; the reply is posted to
				// mHttpHandler tagged MY_GIFTBAGS_LIST.
				mHttpService
						.getMyGiftBags(Account.getInstance(mContext), startIndex,
								COUNT_PER_TIME, MY_GIFTBAGS_LIST, mHttpHandler, false);
			} else {
				loginFailedBefore = true;
				layoutUnLogin.setVisibility(View.VISIBLE);
			}

		}
	}

	protected void processHttpResponse2(Message msg) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		Log.v(TAG, "processHttpResponse " + (String) qr.result + "requestedId "
				+ qr.requestId);
		Object[] objects = null;
		switch (qr.requestId) {
		case MY_GIFTBAGS_LIST:
			try {
				objects = JsonUtils.getGiftBagsList(mContext, (String) qr.result);
				if (objects != null ) {
					// A false third element makes the code show an account error, log out, return
					// result 11 to the host and close it.
					if (!(Boolean) objects[2]) {
						GlobalUtil.shortToast(mContext, R.string.account_error_giftbag);
						Account.getInstance(mContext).logout();
						activity.setResult(11);
						activity.finish();
						return;
					}
				}
				ArrayList<GiftBagItemBean> assets = null;
				if (objects != null && objects.length >= 2) {
					assets = (ArrayList<GiftBagItemBean>) objects[1];
					// Element 3 of the parsed result holds the server's total item count.
					total = (Integer) objects[3];
				}
				// mNextIndexStart grows by one page per response, for example with total 40: 15,
				// 30, then 45, and 45 >= 40 ends paging.
				mNextIndexStart += COUNT_PER_TIME;
				// Paging ends when one page already holds total or more items, or when the pages
				// requested cover total.
				if ((assets != null && !assets.isEmpty() && assets.size() >= total)
						|| mNextIndexStart >= total) {
					mReachEnd = true;
				}
				if (mFooterRetryView.getVisibility() == View.VISIBLE) {
					mFooterRetryView.setVisibility(View.GONE);
				}
				processAppListHandler(assets);
				// Exceptions thrown above skip this line and go to processHttpError, which also
				// clears the flag.
				inflatingAppList = false;
				if (assets != null) {
					// The rows were already copied or added into mAssetList, so clearing the
					// parsed list leaves the shown rows intact.
					assets.clear();
				}
			} catch (Exception e) {
				e.printStackTrace();
				processHttpError(msg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Appends a page and advances startIndex by its real size, so the next request starts after
	 * it: a first page of 15 gives startIndex 15.
	 */
	private void processAppListHandler(ArrayList<GiftBagItemBean> assets) {
		Log.i(TAG, "processAppListHandler ");
		// A null page counts as zero items, leaving startIndex unchanged.
		int assetsRealSize = assets == null ? 0 : assets.size();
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
		startIndex += assetsRealSize;
		mLoagdingIndicator.setVisibility(View.GONE);
		mRetryView.setVisibility(View.GONE);
		layoutUnLogin.setVisibility(View.GONE);
		// An empty list after merging shows the empty hint instead of the ListView.
		if (mAssetList.isEmpty()) {
			setUpEmptyView();
		} else {
			mListView.setVisibility(View.VISIBLE);
		}
	}

	protected void setUpEmptyView() {
		Log.i(TAG, "setUpEmptyView ");
		mListView.setVisibility(View.GONE);
		layEmpty.setVisibility(View.VISIBLE);
		ivEmpty.setVisibility(View.VISIBLE);
		tvEmpty.setVisibility(View.VISIBLE);
		tvEmpty.setText(R.string.my_giftbag_list_empty);
		ivEmpty.setImageResource(R.drawable.gift);
	}

	protected void processHttpError(Message msg) {
		Log.i(TAG, "processHttpError ");
		inflatingAppList = false;
		// A visible full-screen indicator means the first page failed, so the full retry view
		// replaces it. Otherwise a later page failed, and the footer switches from spinner to
		// retry.
		if (mLoagdingIndicator.getVisibility() == View.VISIBLE) {
			mLoagdingIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
			networkFailedBefore = true;
		} else {
			mRetryText.setText(R.string.offline_hint);
			if (mFooterLoadingView.getVisibility() == View.VISIBLE) {
				mFooterLoadingView.setVisibility(View.GONE);
				mFooterRetryView.setVisibility(View.VISIBLE);
			}
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// No paging until the first page has produced rows.
			if (mAssetList == null || mAssetList.size() == 0) {
				return;
			}
			if (mReachEnd) {
				mFooterView.setVisibility(View.GONE);
				// Removing the footer stops both the spinner and the retry view from showing past
				// the last row.
				mListView.removeFooterView(mFooterView);
			} else {
				boolean isBottom = false;
				int itemCount = mAssetList.size();
				// With 15 rows and last visible position 13, 15 - 13 = 2, so the next page is
				// requested before the user reaches the bottom.
				if (itemCount - view.getLastVisiblePosition() <= 2) {
					isBottom = true;
				}
				// Not while the footer retry view is showing, so a failed page waits for a tap
				// instead of retrying on every scroll.
				if (isBottom && mFooterRetryView.getVisibility() != View.VISIBLE) {
					inflateAppList();
				}
			}
		}
	};

	/**
	 * 更新mListView
	 */
	public void update() {
		Log.i(TAG, "update ");
		boolean isNetWorkAvailable = NetworkUtil.isNetworkAvailable(mContext);
		if (isNetWorkAvailable) {

				// Resets paging and empties the list in place, even if a request is running, then
				// reloads page one through initData.
				mReachEnd = false;
				inflatingAppList = false;
				startIndex = 0;
				mNextIndexStart = 0;
				if (mAssetList != null) {
					mAssetList.clear();
				}
				if (mAppListAdapter != null) {
					mAppListAdapter = null;
				}
				initData();
		} else {
			mLoagdingIndicator.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mRetryText.setText(R.string.offline_hint);
			mRetryView.setVisibility(View.VISIBLE);
			networkFailedBefore = true;
		}
		if (mAppListAdapter != null) {
			mAppListAdapter.notifyDataSetChanged();
		}
	}
	
	public void setParentType(String activityType) {
		// getActivityType reads this value each time an adapter is created.
		this.parentType = activityType;
	}


	@Override
	public String getActivityName() {
		return null;
	}

	@Override
	public String getActivityType() {
		// Appends "10" to parentType: "5" gives "510", and with no parentType set the result is
		// "null10".
		return parentType + "10";
	}
}
