/*
 * Shows a paged list of apps an account has liked, fetched 20 at a time through HttpService and
 * opened with launch. Replies come back on mHttpHandler, and processHttpResponse appends each page
 * to mFavouriteApps, the list the adapter is built on, then advances mStartIndex. The scroll
 * listener asks for the next page once the last visible row reaches mStartIndex. isReachEnd marks
 * a request in flight and loadContinue stops loading after a short or empty page. onResume resets
 * both and reloads from offset 0 each time the screen comes back.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.feature.ActivityAppDetail;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.FavorateApp;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.view.FullScreenLoadingView;

import java.util.ArrayList;

public class ActivityFavouriteAppsList extends Activity {

	/**
	 * When non-empty, rows show the like icon and like date; it is also what the ticket-based
	 * request sends when either uid is missing.
	 */
	private String mTicket;

	/**
	 * -1 means the extra was absent; if this or mHostUid is -1, inflateViews uses the ticket
	 * request instead of the uid pair.
	 */
	private long mVisiterUid = -1;

	private long mHostUid = -1;

	/**
	 * Account type sent only with the uid-based request; the ticket request takes the type from
	 * the logged-in Account.
	 */
	private String mHostAccountType;

	// intent extra key
	private final static String TICKET = "ticket";
	/**
	 * These keys are shared by launch, the intent reads in onCreate and onSaveInstanceState, so a
	 * recreated activity finds the same values under the same names.
	 */
	private final static String VISITER_UID = "visiterUid";
	private final static String HOST_UID = "hostUid";
	private final static String HOST_ACCOUNT_TYPE = "hostAccountType";

	// handler request code
	/**
	 * 请求我喜欢的APP列表
	 */
	private final static int HANDLER_CODE_REQUEST_FAVORAATE_APPS = 102;
	/**
	 * 取消我喜欢的列表中的应用
	 */
	private final static int HANDLER_CODE_REQUEST_CANCLE_FAVORATE = 103;
	// http service objects
	private HttpService mHttpService;
	/**
	 * Created in onCreate on the main thread, so replies are handled there and may touch views
	 * directly.
	 */
	private Handler mHttpHandler;

	// failed http request object
	private HttpManager.QueuedRequest mFailedHttpRequest = null;

	// layout components
	private TextView headerTitleTextView;
	private RelativeLayout headerTitleBackButton;
	/**
	 * The full-screen loading and network error views are only toggled for the first page
	 * (mStartIndex 0); later pages load without them.
	 */
	private View mFullScreenLoadingView;
	private View mNetworkErrorView;
	private ListView mListView;
	private FavorateAppsListAdapter mListAdapter;
	private Button mRetryButton;
	private TextView mRetryText;
	private View mIsEmptyView;

	// 喜欢列表数组
	private ArrayList<FavorateApp> mFavouriteApps = null;
	private ImageDownloader mImageDownloader;

	/**
	 * Offset of the next page, advanced by the number of rows received, e.g. 0, then 20 after one
	 * full page, then 40.
	 */
	private int mStartIndex = 0;

	/**
	 * Set false by a page shorter than 20 or an empty reply, which stops scroll loading until
	 * onResume resets it.
	 */
	private boolean loadContinue = true;
	/**
	 * True while a request is outstanding, so repeated scroll callbacks send only one request;
	 * cleared by a non-empty reply or an error.
	 */
	private boolean isReachEnd = false;

	// 互相喜欢的总数
	@SuppressWarnings("unused")
	private int bothLikeNum = 0;

	private Page mPage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载布局文件
		setContentView(R.layout.activity_favourite_apps_list);

		// A saved state wins over the intent, so values kept by onSaveInstanceState survive
		// recreation.
		if (savedInstanceState == null) {
			// 获取传递过来的参数
			Intent intent = getIntent();
			mTicket = intent.getStringExtra(TICKET);
			mVisiterUid = intent.getLongExtra(VISITER_UID, -1);
			mHostUid = intent.getLongExtra(HOST_UID, -1);
			mHostAccountType = intent.getStringExtra(HOST_ACCOUNT_TYPE);
		} else {
			mTicket = savedInstanceState.getString(TICKET);
			mVisiterUid = savedInstanceState.getLong(VISITER_UID, -1);
			mHostUid = savedInstanceState.getLong(HOST_UID, -1);
			mHostAccountType = savedInstanceState.getString(HOST_ACCOUNT_TYPE);

		}

		// get http service
		mHttpService = HttpService.getInstance(this);
		mImageDownloader = ((MarketApplication) getApplicationContext())
				.getImageDownloader();
		// init handler: what 0 is an http error, 1 a successful response
		mHttpHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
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

		// The page name is used by each row's click handler when opening the app detail screen.
		this.mPage = setPage();
		// 初始化各个组件
		initViews();
	}

	/**
	 * 重置分页并重新加载列表
	 */
	@Override
	protected void onResume() {
		// ArrayAdapter.clear empties the list it was built on, mFavouriteApps, so the reload
		// starts from an empty list and offset 0.
		mStartIndex = 0;
		loadContinue = true;
		isReachEnd = false;
		if (mListAdapter != null) {
			mListAdapter.clear();
			mListAdapter.notifyDataSetChanged();
		}
		inflateViews();
		super.onResume();
	}

	/**
	 * save instance state
	 */
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the four launch values so a recreated activity takes the savedInstanceState branch
		// in onCreate.
		outState.putString(TICKET, mTicket);
		outState.putLong(VISITER_UID, mVisiterUid);
		outState.putLong(HOST_UID, mHostUid);
		outState.putString(HOST_ACCOUNT_TYPE, mHostAccountType);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 与初始化界面的相关控件相对应的初始化方法
	 */
	private void initViews() {
		headerTitleTextView = (TextView) findViewById(R.id.header_title_tv);
		headerTitleTextView.setText("喜欢的应用");
		headerTitleBackButton = (RelativeLayout) findViewById(R.id.header_left_btn);
		headerTitleBackButton.setVisibility(View.VISIBLE);
		headerTitleBackButton.setOnClickListener(clickListener);
		mFullScreenLoadingView = (FullScreenLoadingView) findViewById(R.id.favourite_apps_fullscreen_loading_indicator);
		mNetworkErrorView = findViewById(R.id.network_retry);
		mRetryText = (TextView) findViewById(R.id.offline_hint);
		mRetryButton = (Button) findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(clickListener);
		mListView = (ListView) findViewById(R.id.favourite_apps_listview);
		// 滚动到底部时加载更多
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// No scroll loading until a first non-empty page has created the list.
				if (mFavouriteApps == null) {
					return;
				}
				if (!loadContinue) {
					return;
				}
				boolean loadMore = false;
				// After a first full page mStartIndex is 20, so loading fires when the last
				// visible position is 19 or 20; the mStartIndex > 0 test keeps it from firing
				// before any page arrives.
				if (mStartIndex > 0 && (mStartIndex - 1 == view.getLastVisiblePosition()
						|| mStartIndex == view.getLastVisiblePosition())) {
					loadMore = true;
				}

				if (loadMore && loadContinue) { // 是否已经载入完毕
					inflateViews();
				}
			}
		});
		mIsEmptyView = findViewById(R.id.favoruite_no_data);
	}

	/**
	 * 加载错误重试点击
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_left_btn:
				finish();
				break;
			// With a stored failed request, that request is run again; otherwise the list is
			// requested anew through inflateViews, which still needs isReachEnd false.
			case R.id.retry_button:
				if (NetworkUtil.isNetworkAvailable(ActivityFavouriteAppsList.this)) { // is network available
					if (mFailedHttpRequest != null) { // reexceute
						mFullScreenLoadingView.setVisibility(View.VISIBLE);
						mNetworkErrorView.setVisibility(View.GONE);
						mHttpService.retryRequest(mFailedHttpRequest);
					} else {
						mRetryText.setText(R.string.connecting);
						inflateViews();
					}
				} else { // network error
					GlobalUtil.shortToast(ActivityFavouriteAppsList.this,
							R.string.retry_failed);
				}
				break;
			}
		}
	};

	/**
	 * 加载界面
	 */
	private void inflateViews() {
		// Skips the call while a request is in flight; the flag is cleared again in
		// processHttpResponse or processHttpError.
		if (!isReachEnd) {
			isReachEnd = true;
			if (mStartIndex == 0) {
				// show loading indicator
				mFullScreenLoadingView.setVisibility(View.VISIBLE);
				mNetworkErrorView.setVisibility(View.GONE);
			}
			if (mVisiterUid == -1 || mHostUid == -1) {
				// Page size 20 matches the short-page test in processHttpResponse.
				mHttpService.getFavoriteAppsList(mTicket, mStartIndex,
						20,
						HANDLER_CODE_REQUEST_FAVORAATE_APPS, mHttpHandler,
						Account.getInstance(this).getAccountType());
			} else {
				mHttpService.getFavoriteAppsList(mVisiterUid, mHostUid,
						mStartIndex, 20,
						HANDLER_CODE_REQUEST_FAVORAATE_APPS, mHttpHandler,
						mHostAccountType);
			}

		}
	}

	/**
	 * 处理Http响应数据
	 * 
	 * @param msg
	 *            消息message
	 */
	private void processHttpResponse(Message msg) {
		// msg.obj carries the request id given in inflateViews and the raw JSON string as result.
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		switch (qr.requestId) {
		case HANDLER_CODE_REQUEST_FAVORAATE_APPS:
			// objects[0] holds the page of apps and objects[1] an Integer count; a null parse
			// result changes nothing.
			Object[] objects = JsonUtils.getFavorateAppsList((String) qr.result);
			if (objects != null) {
				ArrayList<FavorateApp> favorateApps = (ArrayList<FavorateApp>) objects[0];
				bothLikeNum = (Integer) objects[1];
				if (mStartIndex == 0) {
					// 隐藏加载提示
					mFullScreenLoadingView.setVisibility(View.GONE);
					if (mVisiterUid != -1) {
					}

				}
				if (favorateApps != null && favorateApps.size() != 0) {
					// The backing list is only created on the first non-empty page, which also
					// hides the no-data view.
					if (mFavouriteApps == null) {
						mFavouriteApps = new ArrayList<FavorateApp>();
						findViewById(R.id.favoruite_no_data).setVisibility(
								View.GONE);
					}
					mStartIndex += favorateApps.size();
					mFavouriteApps.addAll(favorateApps);
					mListView.setVisibility(View.VISIBLE);
					mIsEmptyView.setVisibility(View.GONE);
					// The adapter is built once on mFavouriteApps; later pages only need
					// notifyDataSetChanged because they were added to that same list.
					if (mListAdapter == null) {
						mListAdapter = new FavorateAppsListAdapter(this,
								mFavouriteApps);

						mListView.setAdapter(mListAdapter);
					} else {
						mListAdapter.notifyDataSetChanged();
					}

					// A page with fewer than 20 rows is taken as the last one, e.g. 20 then 7 rows
					// stops loading at 27.
					if (favorateApps.size() < 20) {
						loadContinue = false;
					}
					// Safe to clear because addAll already copied the rows into mFavouriteApps.
					favorateApps.clear();
					isReachEnd = false;
				} else {
					// An empty reply shows the empty view only when nothing is listed yet; an
					// empty later page just stops further loading.
					if (mListAdapter == null || mListAdapter.isEmpty()) {
						mFullScreenLoadingView.setVisibility(View.GONE);
						mListView.setVisibility(View.GONE);
						mIsEmptyView.setVisibility(View.VISIBLE);
					}
					loadContinue = false;
				}

			}
			break;

		}
	}

	/**
	 * handle http error .
	 * 
	 * @param msg
	 */
	private void processHttpError(Message msg) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		if (qr.requestId == HANDLER_CODE_REQUEST_FAVORAATE_APPS) {
			// Clearing the flag lets retry or scrolling request again; the error view replaces the
			// list only when the first page failed.
			isReachEnd = false;
			if (mStartIndex == 0) {
				mFullScreenLoadingView.setVisibility(View.GONE);
				mNetworkErrorView.setVisibility(View.VISIBLE);
			}
		} else if (qr.requestId == HANDLER_CODE_REQUEST_CANCLE_FAVORATE) {
			GlobalUtil.shortToast(ActivityFavouriteAppsList.this, "网络错误，取消失败");
		}
	}

	/**
	 * listview适配类
	 */
	public class FavorateAppsListAdapter extends ArrayAdapter<FavorateApp> {
		/**
		 * 上下文
		 */
		private Context mContext;
		/**
		 * 布局扩展
		 */
		private LayoutInflater layoutInflater;

		public FavorateAppsListAdapter(Context context,
				ArrayList<FavorateApp> items) {
			// Resource id 0 because getView inflates its own row layout instead of using the
			// default one.
			super(context, 0, items);
			mContext = context;
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 降低FindView 的开销
			ViewHolder holder;
			// Only views tagged with a ViewHolder are reused; any other view is inflated fresh.
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				// 加载子item 布局文件
				convertView = layoutInflater.inflate(
						R.layout.list_item_favourite_app, parent, false);
				// 提供新建对象获取视图对象的方式 降低内存开销
				holder = new ViewHolder();
				holder.favorateAppItemLayout = (RelativeLayout) convertView
						.findViewById(R.id.favourite_app_item_layout);
				holder.favouriteAppItemAppIcon = (ImageView) convertView
						.findViewById(R.id.favourite_app_item_app_icon);
				holder.favouriteAppItemTitle = (TextView) convertView
						.findViewById(R.id.favourite_app_item_app_name);
				holder.favouriteAppItemSize = (TextView) convertView
						.findViewById(R.id.favourite_app_item_app_size);
				holder.favouriteAppItemCategotry = (TextView) convertView
						.findViewById(R.id.favourite_app_item_app_category);

				holder.favouriAppItemActionImg = (ImageView) convertView
						.findViewById(R.id.favourite_app_item_action_img);
				// Keeps the layout's original action image so a recycled row can restore it after
				// another row replaced it.
				holder.favouriAppItemActionDefault = holder.favouriAppItemActionImg
						.getDrawable();
				holder.favouriteAppItemTime = (TextView) convertView
						.findViewById(R.id.favourite_app_item_app_time);
				convertView.setTag(holder);
			}
			// 加载每个子item的信息
			final FavorateApp favorateApp = getItem(position);
			mImageDownloader.download(favorateApp.appIconUrl,
					holder.favouriteAppItemAppIcon, ImageDownloader.IMAGE_TYPE_ICON);
			holder.favouriteAppItemTitle.setText(favorateApp.appName);
			holder.favouriteAppItemSize.setText(Formatter.formatFileSize(
					ActivityFavouriteAppsList.this, favorateApp.apkSize));
			holder.favouriteAppItemCategotry.setText(favorateApp.appCategory);

			// With a ticket each row shows the like icon and the first 10 characters of likeTime;
			// without one the action image is blank unless the app is liked both ways.
			if (!StringUtil.isEmpty(mTicket)) {
				holder.favouriAppItemActionImg
						.setImageResource(R.drawable.ic_like_in_favourite_list);
				holder.favouriteAppItemTime.setVisibility(View.VISIBLE);
				holder.favouriteAppItemTime.setText(favorateApp.likeTime
						.substring(0, 10));
			} else {
				if (!favorateApp.bothLike) {
					holder.favouriAppItemActionImg
							.setImageResource(R.drawable.transparent_background);
				} else {
					holder.favouriAppItemActionImg
							.setImageDrawable(holder.favouriAppItemActionDefault);
				}

			}
			// A new listener per bind captures this row's app; clicks on the action image do
			// nothing.
			View.OnClickListener listener = new View.OnClickListener() {

				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.favourite_app_item_layout:
						// The detail screen gets an Asset carrying only the app id.
						Asset asset = new Asset();
						asset.id = favorateApp.appId;
						ActivityAppDetail.launch(
								ActivityFavouriteAppsList.this, asset,
								mPage.getPage(), "");
						break;
					case R.id.favourite_app_item_action_img:
						break;
					}
				}

			};
			holder.favorateAppItemLayout.setOnClickListener(listener);
			holder.favouriAppItemActionImg.setOnClickListener(listener);
			return convertView;
		}

	}

	/**
	 * 优化FindView的类
	 */
	static class ViewHolder {
		RelativeLayout favorateAppItemLayout;
		ImageView favouriteAppItemAppIcon;
		TextView favouriteAppItemTitle;
		TextView favouriteAppItemSize;
		TextView favouriteAppItemCategotry;
		ImageView favouriAppItemActionImg;
		Drawable favouriAppItemActionDefault;
		TextView favouriteAppItemTime;
	}

	/**
	 * 设置Page
	 * 
	 * @return
	 */
	private Page setPage() {
		Page page = new Page("FavouriteAppList");
		return page;
	}

	public Page getPage() {
		return mPage;
	}

	/**
	 * Starts this screen; pass -1 for either uid to make it load by ticket instead.
	 */
	public static void launch(Activity activity, String ticket, long visiterUid,
			long hostUid, String accountType) {
		Intent intent = new Intent(activity, ActivityFavouriteAppsList.class);
		intent.putExtra(TICKET, ticket);
		intent.putExtra(VISITER_UID, visiterUid);
		intent.putExtra(HOST_UID, hostUid);
		intent.putExtra(HOST_ACCOUNT_TYPE, accountType);
		activity.startActivity(intent);
	}

}
