/*
 * Shows a paged list of activity entries fetched from the server, 15 at a time, and loads the next
 * page as the user scrolls near the bottom. onCreate builds a Handler that routes HTTP callbacks
 * to processHttpError or processHttpResponse. processHttpResponse parses the JSON, decides whether
 * the end of the list is reached and passes the items to processListHandler, which appends them to
 * mAllAppasset and refreshes MyAdapter. initData is the only place that sends a request, and the
 * mReachEnd and inflatingAppList flags keep at most one page request in flight. Tapping a row or
 * its button opens the detail screen for a result, and onActivityResult writes the returned button
 * state back into the matching list item.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.TYActivityItem;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.TimeUtil;
import com.evnelia.market.view.FullScreenTheme;

import java.util.ArrayList;

/**
 * Activity zone list
 */
public class ActivityListTyactivity extends Activity  {
	
	/**
	 * TAG 
	 */
	private final String TAG = ActivityListTyactivity.class.getSimpleName();
	
	/**
	 * Request id passed to getTYActivityAll and matched against qr.requestId in
	 * processHttpResponse to recognise the list reply.
	 */
	private final int CACHE_ID_ACTIVITY_ALL_LIST = 251;
	
	/**
	 * Page size, sent as the count of every request and added to mNextIndexStart after every
	 * reply.
	 */
	private static final int COUNT_PER_TIME = 15;
	/**
	 * Built from the application context in onCreate and used by MyAdapter.getView to inflate
	 * rows.
	 */
	private LayoutInflater inflater;
	
	/**
	 * 上下文 
	 */
	private Context mContext;
	/** MarketApplication State */
	private MarketApplication mMarketApplication;
	/** Account info */
	private Account mAccount;
	
	/************************* view *******************************/
	private TextView mTitleTV;  
	private RelativeLayout 	mBackIB; 
	
	private ListView mListView;
	
	private View mProgressIndicator;
	private View mRetryView;
	private Button mRetryButton;
	private TextView mRetryText;
	/** for list foot progress view */
	private View mFooterView;
	/** for list foot retry view */
	private View mFooterRetryView;
	/** list foot progress view for loading list data*/
	private View mFooterLoadingView;
	
	/**************************** data ***************************/
	
	private static final int REQUEST_CODE_TYACTIVITY = 0X000B;
	/**
	 * total asset info object
	 */
	private ArrayList<TYActivityItem> mAllAppasset;
	/**
	 * list data adapter
	 */
	private MyAdapter mAppListAdapter;
	/**
	 * 上次提交给服务器的页索引
	 */
	private int startIndex = 0;
	
	/************************* state info *******************************/

	/** HTTP Service */
	private HttpService mHttpService;
	/** Callback handler for HTTP Service */
	private Handler mHttpHandler;
	/** 是否到达列表的尾部*/
	private boolean mReachEnd;
	/** 是否正在加载应用列表 */
	private boolean inflatingAppList = false;
	/** 当前请求开始下标 */
	private int mNextIndexStart = 0;
	/**
	 * total items
	 */
	private int  total;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(getApplicationContext());
		
		mContext = this;
		
		mMarketApplication = (MarketApplication)getApplication();
		mAccount = mMarketApplication.getAccount();
		
		mHttpService = HttpService.getInstance(this);
		
		// Set callback handler
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.i(TAG, "handleMessage" + msg.what);
				// HttpService reports a failed request with what 0 and a completed one with what
				// 1; any other value is ignored.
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
		// The layout must be set before initView looks up its views, and initView must run before
		// initData because the HTTP callbacks touch the footer and retry views that initView
		// finds.
		setContentView(R.layout.activity_advert_list);
		
		FullScreenTheme.initBar(this);

		initView();
		
		initData();
		
	}
	
	@Override
	protected void onResume() {
		
		CountUtils.onResume(this);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CountUtils.onPause(this);		
	}
	
	private void initView(){
		// 返回按钮
		mBackIB = (RelativeLayout ) findViewById(R.id.header_left_btn);
		mBackIB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mListView = (ListView) findViewById(android.R.id.list);
		// 标题 
		mTitleTV = (TextView) findViewById(R.id.header_title_tv);
		mTitleTV.setText("活动专区");
		RelativeLayout search_layout = (RelativeLayout) findViewById(R.id.search_layout);
		search_layout.setVisibility(View.GONE);
		////////////////////////////// loading //////////////////////////////////////////
		mProgressIndicator = findViewById(R.id.asset_list_fullscreen_loading_indicator);
		
		////////////////////////////////// retry view ///////////////////////////
		mRetryView = findViewById(R.id.retry_layout);
		
		mRetryText = (TextView) findViewById(R.id.offline_hint);
		
		mRetryButton = (Button) findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				
				}
			}
		});
		//////////////////////////////in the bottom retry foot view for list////////////////////////////  
		mFooterView = LayoutInflater.from(mContext).inflate(R.layout.asset_list_footer, null);
		// The footer is added here, before processListHandler sets the adapter, so it always sits
		// after the last item row.
		mListView.addFooterView(mFooterView);
		
		mFooterLoadingView = mFooterView.findViewById(R.id.loading_layout);
		// Hidden at first because the full-screen indicator covers the first load; initData shows
		// the footer spinner only once items exist.
		mFooterLoadingView.setVisibility(View.GONE);
		
		mFooterRetryView = mFooterView.findViewById(R.id.footer_retry_view);
		// The footer retry hides itself, shows the spinner and re-sends the request from the
		// unchanged startIndex.
		mFooterRetryView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				mFooterRetryView.setVisibility(View.GONE);
				
				mFooterLoadingView.setVisibility(View.VISIBLE);
				
				initData();
			}
		});
		
		// Set scroll listener
		mListView.setOnScrollListener(mScrollListener);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// There is no header view, so a position equals an mAllAppasset index; the footer
				// row has position == size and is rejected here.
				if (position < 0 || position >= mAllAppasset.size()) {
					return;
				}
				TYActivityItem  activityItem = mAllAppasset.get(position);
				// An id of -1 marks an item that cannot be opened.
				if(activityItem!=null && activityItem.getTYActivityId() != -1){
					statrForResule(position,activityItem.getTYActivityId(),activityItem.getTitle());
				}
			}

		});
	}

	private void initData(){
		// Scroll events call this repeatedly, so it sends only when the end is not reached and no
		// request is pending.
		if (!mReachEnd && !inflatingAppList) {
			// On the first load the list is still null or empty, so progress is shown by the
			// full-screen indicator instead of the footer.
			if (mAllAppasset!=null && mAllAppasset.size() != 0
				&& mFooterLoadingView.getVisibility() != View.VISIBLE) {
				mFooterLoadingView.setVisibility(View.VISIBLE);
			}
			Log.i(TAG, "initData ");
			//获取活动列表数据, 在对应的回调函数中去handle更新UI
			inflatingAppList = true;
			// startIndex is the number of items received so far; after two full pages the request
			// starts at 30.
			mHttpService.getTYActivityAll(CACHE_ID_ACTIVITY_ALL_LIST, startIndex, COUNT_PER_TIME, mHttpHandler, mAccount.getUID()); 
			}
	}
	
	/**
	 * Handler for HTTP failed.
	 * 
	 * @param msg
	 */
	protected void processHttpError(Message msg) {
		// Clearing the in-flight flag lets a footer retry or a later scroll send the request
		// again.
		inflatingAppList = false;
		mRetryView.setVisibility(View.VISIBLE);
		mProgressIndicator.setVisibility(View.GONE);
		
		// The footer spinner is visible only while a later page is loading; on failure it becomes
		// the retry view, and onScroll stops auto-loading while that view is visible.
		if (mFooterLoadingView.getVisibility() == View.VISIBLE) {
			mFooterLoadingView.setVisibility(View.GONE);
			mFooterRetryView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Handler for HTTP response.
	 * 
	 * @param msg
	 */
	protected void processHttpResponse(Message msg) {
		try {
			// msg.obj carries the queued request, whose requestId names the request and whose
			// result holds the JSON text.
			HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
			
			Log.v(TAG, "processHttpResponse " + qr.result);
			
			switch (qr.requestId) {
				case CACHE_ID_ACTIVITY_ALL_LIST:{
					try {
						ArrayList<TYActivityItem> assets = new ArrayList<TYActivityItem>();
						Object[] objects = JsonUtils.getTYActivityList((String) qr.result);
						// The parser returns the total count and the item list; if it returns
						// less, assets stays empty and total keeps its earlier value.
						if (objects != null && objects.length >= 2) {
							total = (Integer) objects[0];
							assets = (ArrayList<TYActivityItem>) objects[1];
						}
						// Get next data start index 
						mNextIndexStart += COUNT_PER_TIME;

						// The end is reached when one reply already holds all items or the next
						// start passes total. With total 40, mNextIndexStart becomes 15, 30, then
						// 45 on the third reply, and 46 > 40 sets mReachEnd. With total 0 the
						// first reply gives 16 > 0.
						if ((assets != null  && !assets.isEmpty() && assets.size() >= total)
								|| mNextIndexStart + 1 > total) {
							mReachEnd = true;
						}
						
						if (mFooterRetryView.getVisibility() == View.VISIBLE) {
							mFooterRetryView.setVisibility(View.GONE);
						}
						
						processListHandler(assets);
						
						inflatingAppList = false;
						
						if (assets != null) {
							// processListHandler has copied these elements into mAllAppasset, so
							// clearing this list does not affect the rows shown.
							assets.clear();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends the loaded items to the list and refreshes the adapter.
	 * 
	 * @param assets
	 */
	private void processListHandler(ArrayList<TYActivityItem> assets){
		Log.i(TAG, "processAppListHandler ");
		// Counted before merging; startIndex advances by this number below.
		int assetsRealSize = assets == null ? 0 : assets.size();
		// total asset info object
		if (mAllAppasset == null) {
			if (assets!= null) {
				// The first page is copied into a new list, so the caller clearing assets later
				// leaves it intact.
				mAllAppasset = new ArrayList<TYActivityItem>(assets);
			} else {
				mAllAppasset = new ArrayList<TYActivityItem>();
			}
		} else if( assets!=null){
			mAllAppasset.addAll(assets);
		}
		
		// release list memory
		mAllAppasset.trimToSize();
		
		// MyAdapter reads mAllAppasset directly, so it is created only after that list exists;
		// later replies just notify it.
		if (mAppListAdapter == null) {
			mAppListAdapter = new MyAdapter(this);
			mListView.setAdapter(mAppListAdapter);
		} else {
			mAppListAdapter.notifyDataSetChanged();
		}
		
		// startIndex grows by the items actually received, while mNextIndexStart grows by a full
		// page; a short page of 12 adds 12 here and 15 there.
		startIndex+=assetsRealSize;
		
		mProgressIndicator.setVisibility(View.GONE);
		mRetryView.setVisibility(View.GONE);
		// The list is shown only when it has items.
		if(!mAllAppasset.isEmpty())
			mListView.setVisibility(View.VISIBLE);
	}
	
	//////////////////////////////////// Adapter ///////////////////////////////////
	class ViewHolder{
		/**
		 * Holds a row's child views and is stored as the row's tag, so a recycled row skips the
		 * findViewById calls.
		 */
		TextView tv_title;
		TextView tv_content;
		TextView tv_num;
		TextView tv_date;
		ImageView image;
		Button btn_open;
	}
	/**
	 * List data adapter
	 */
	class MyAdapter extends BaseAdapter {

		private Context context;
		/** Image Downloader (to cache) */
		private ImageDownloader imageDownloader;


		public MyAdapter(Context context) {
			this.context = context;
			// Images come through the downloader held by the application, not through one owned by
			// this adapter.
			imageDownloader = (((MarketApplication)getApplicationContext())).getImageDownloader();
		}

		@Override
		public int getCount() {
			// Counts items only; the ListView adds the footer row itself.
			return mAllAppasset.size();
		}

		@Override
		public Object getItem(int position) {
			return mAllAppasset.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View rowView, ViewGroup parent) {
			
			final TYActivityItem  item = mAllAppasset.get(position);
			ViewHolder viewholder ;
			// A recycled view is reused only if its tag is a ViewHolder; otherwise a fresh row is
			// inflated.
			if(rowView == null || ! (rowView.getTag() instanceof ViewHolder)  )
			{
				viewholder = new ViewHolder();
				rowView = inflater.inflate(R.layout.asset_tyactivity_item, null);
				viewholder.btn_open = (Button) rowView.findViewById(R.id.btn_open);
				viewholder.image = (ImageView) rowView.findViewById(R.id.iv_image);
				viewholder.tv_title = (TextView) rowView.findViewById(R.id.tv_title);
				viewholder.tv_content = (TextView) rowView.findViewById(R.id.tv_content);
				viewholder.tv_num= (TextView) rowView.findViewById(R.id.tv_num);
				viewholder.tv_date = (TextView) rowView.findViewById(R.id.tv_time);
				rowView.setTag(viewholder);
			}else{
				viewholder  = (ViewHolder) rowView.getTag();
			}
			
			imageDownloader.download(item.getImageUrl(), viewholder.image, ImageDownloader.IMAGE_TYPE_ACTIVITY);
			viewholder.tv_title.setText(item.getTitle());
			viewholder.tv_content.setText(item.getContent());
			viewholder.tv_num.setText(item.getNum()+"人参加");
			viewholder.tv_date.setText(TimeUtil.lastDayAndHour(item.getEndDate()));
			// States 0 to 3 choose the label, and state 2 disables the button. Any other value
			// leaves the button as the recycled row last had it.
			if(item.getButtonState() == 0){
				viewholder.btn_open.setEnabled(true);
				viewholder.btn_open.setClickable(true);
				viewholder.btn_open.setText("我要参加");
			}else if(item.getButtonState() == 1){
				viewholder.btn_open.setEnabled(true);
				viewholder.btn_open.setClickable(true);
				viewholder.btn_open.setText("已参加");
			}else if(item.getButtonState() == 2){
				viewholder.btn_open.setEnabled(false);
				viewholder.btn_open.setClickable(false);
				viewholder.btn_open.setText("抽奖中");
			}else if(item.getButtonState() == 3){
				viewholder.btn_open.setEnabled(true);
				viewholder.btn_open.setClickable(true);
				viewholder.btn_open.setText("中奖名单");
			}
			
			// The listener is replaced on every bind, so a recycled row opens the item now at this
			// position.
			viewholder.btn_open.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(item!=null && item.getTYActivityId() != -1){
						statrForResule(position,item.getTYActivityId(),item.getTitle());
					}
				}
			});
			
			
			return rowView;
		}

	}
	
	/**
	 * Updates the button state of the item returned from the detail page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case REQUEST_CODE_TYACTIVITY:
			if(resultCode== RESULT_OK){
				try {
					// The detail screen returns the position it was opened with and a new state; a
					// missing position gives -1 and fails the bounds check.
					int index = data.getIntExtra("position", -1);
					int state = data.getIntExtra("state", -1);
					if(index>=0 && index<mAllAppasset.size() ){
						// Items in state 2 or 3 keep their state; only the other items take the
						// returned one.
						if(mAllAppasset.get(index).getButtonState()!=2 && mAllAppasset.get(index).getButtonState()!=3 )
							mAllAppasset.get(index).setButtonState(state);
						mAppListAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * The row position travels with the request so that onActivityResult can find the item to
	 * update.
	 */
	public void statrForResule(int position,int tyactivityId,String name) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(),ActivityTyactivityDetail.class);
		intent.putExtra("position", position);
		intent.putExtra("tyactivityId",tyactivityId);
		intent.putExtra("tyactivityName", name);
		startActivityForResult(intent, REQUEST_CODE_TYACTIVITY);
	}
	
	/**
	 * List scroll listener
	 */
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		// Recomputed on every onScroll call.
		boolean scrollEnd;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(mAllAppasset!=null){
			if (mReachEnd) {
				// Once the end is reached, the footer is collapsed with a negative top padding and
				// hidden.
				mFooterView.setPadding(0, mFooterLoadingView.getHeight() * -1, 0, 0);
				mFooterView.setVisibility(View.GONE);
			} else {
				scrollEnd = false;
				
				// Get total count in list
				int itemCount = mAllAppasset.size();
				
				// In the last 2 items 
				if (itemCount - view.getLastVisiblePosition() <= 2) {
					// A load starts when the last visible row is within two of the item count;
					// with 15 items and last visible position 13, 15 - 13 = 2 triggers it.
					scrollEnd = true;
				}
				
				// Do load,  按页加载应用列表数据
				if (scrollEnd && mFooterRetryView.getVisibility() != View.VISIBLE) {
					// Not while the retry footer is visible, so a failed page waits for a tap.
					initData();
				}
			}
		  }
		}
		
	};
}
