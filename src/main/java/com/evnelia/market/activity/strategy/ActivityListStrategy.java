/*
 * Shows a list of guide articles for one app, passed in as a serialized Asset extra, under a
 * header card that shows the app and its download button. Pages are fetched from HjDataClient one
 * at a time. Each listener callback posts a Message to mHttpHandler, which runs on the main thread
 * and calls processHttpError or processHttpResponse. Responses append to dataList, which the list
 * adapter shares, and advance currentPage. Scrolling near the end asks for the next page, guarded
 * by inflatingAppList and mReachEnd. The header button is refreshed by a package-status broadcast
 * receiver, by a download observer registered in onResume and removed in onPause, and by results
 * of button clicks sent to mDownloadStatusHandler.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendalia.data.HjDataClient;
import com.zendalia.data.content.raw.listener.IHjRequestItemListListener;
import com.zendalia.data.content.raw.strategy.HjStrategyListItem;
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
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityListStrategy extends Activity implements ICountInfo{
	private final String TAG = ActivityListStrategy.class.getSimpleName();
	private Context mContext;

	private StrategyListAdapter mListAdapter;
	private ListView mListView;

	/**
	 * Full-screen spinner, visible until the first response or error; processHttpError reads its
	 * visibility to tell a failed first page from a failed later page.
	 */
	private View mLoagdingIndicator;

	/**
	 * Set when the screen is offline or the first load failed; onResume reloads on reconnect only
	 * while currentPage is still 1.
	 */
	private boolean networkFailedBefore = false;
	
	private Button mRetryButton;
	private TextView mRetryText;
	private View mRetryView;
	
	/**
	 * The footer holds a loading row and a retry row, and only one of them is shown at a time; it
	 * is removed from the list once mReachEnd is true.
	 */
	private View mFooterLoadingView;
	private View mFooterRetryView;
	private View mFooterView;

	/**
	 * Set from !hasMore in onSuccess; once true, no further requests are made and the footer is
	 * dropped.
	 */
	private boolean mReachEnd;
	
	/**
	 * Page to request next; it starts at 1 and is incremented after every successful response,
	 * empty ones included, but not after a failure, so a retry asks for the same page.
	 */
	private int currentPage;
	/**
	 * Tag stored in QueuedRequest.requestId so that processHttpResponse can route the result.
	 */
	private static final int PACKAGE_STRATEGY_LIST = 111;
	private static final int PAGE_SIZE = 15;
	
	/**
	 * True from the moment a request is issued until its error or response is handled, so that
	 * repeated scroll events do not start overlapping requests.
	 */
	private boolean inflatingAppList;

	private Handler mHttpHandler;

	private String mAction = "";

	private ImageDownloader mImageDownloader;
	
	/**
	 * The adapter holds this same list object, so items appended here appear after
	 * notifyDataSetChanged.
	 */
	private List<HjStrategyListItem> dataList = new ArrayList<HjStrategyListItem>();	
	
	/**
	 * Holder for the header app card; the broadcast receiver and both handlers use it to redraw
	 * the download button.
	 */
	public ViewHolder vh;
	private RelativeLayout mBackImgBtn;
	private Asset mAsset;

	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refresh the download button of this package
			if (vh != null) {
				try {
					NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(), 0, mAsset, ActivityListStrategy.this.vh);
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
		mContext = this;
		// Message codes are set by the request listener: 0 for failure, 1 for success or empty.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: // request failed
					processHttpError(msg);
					break;
				
				case 1: // request succeeded
					processHttpResponse(msg);
					break;
				}
			}
		};
		
		// Any message, whatever its code, redraws the header download button from the current
		// mAsset state.
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (vh != null) {
					try {
						NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(), 0, mAsset, ActivityListStrategy.this.vh);
						Log.i("zzw", mAsset.mInfos.toString()+"  "+vh.operation.getTag());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} 
		};

		// Without an asset that has a package name there is nothing to show or request. Returning
		// before registerIntentReceivers is why unregisterIntentReceivers must tolerate an
		// unregistered receiver.
		mAsset = (Asset) getIntent().getSerializableExtra("ASSET");
		if(mAsset == null || TextUtils.isEmpty(mAsset.pkgName)){
			finish();
			return;
		}
		try{
			parentType = getIntent().getStringExtra("parent_type");
		}catch(Exception e){
			parentType = "";
			e.printStackTrace();
		}
		mImageDownloader = new ImageDownloader(getApplicationContext());
		currentPage = 1;
		setContentView(R.layout.activity_srtategy_list);
		FullScreenTheme.initBar(this);
		// Order matters: the header needs mAsset and mImageDownloader, and initView must create
		// the footer views before initData, because inflateDataList changes their visibility.
		initHeaderAndTail();
		initView();
		initData();
		
		registerIntentReceivers();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so progress updates only reach this screen
		// while it is in the foreground.
		NormalDownloadHandler.unregisterContentDownloadObserver(mContext, mProgressHandler);
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter("com.evnelia.market.PACKAGE_STATUS_CHANGED");
		registerReceiver(mApplicationsReceiver, filter);
	}

	private void unregisterIntentReceivers() {
		try {
			unregisterReceiver(mApplicationsReceiver);
		} catch (IllegalArgumentException e) {
			// the receiver is not registered when the activity finished early in onCreate
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume ");
		if(NetworkUtil.isNetworkAvailable(mContext)){
			if(networkFailedBefore == true){
				if(currentPage == 1){
					mRetryText.setText(R.string.connecting);
					initData();
					networkFailedBefore = false;
				}
			}
		}else{
			// If items are already shown, keep them and switch only the footer to its retry row;
			// otherwise replace the whole screen with the retry layout.
			if(mListView.getAdapter() != null && !mListView.getAdapter().isEmpty()){
				networkFailedBefore = true;
				mRetryText.setText(R.string.offline_hint);
				if(mFooterLoadingView.getVisibility() == View.VISIBLE){
					mFooterLoadingView.setVisibility(View.GONE);
					mFooterRetryView.setVisibility(View.VISIBLE);
				}
			}else{             
				mLoagdingIndicator.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
				mRetryText.setText(R.string.offline_hint);
				mRetryView.setVisibility(View.VISIBLE);
				networkFailedBefore = true;
			}				
		}
		// After registering, send one message at once so that the button reflects any change made
		// while the screen was paused; the message code is ignored by the handler.
		NormalDownloadHandler.registerContentDownloadObserver(mContext, mProgressHandler);
		if (vh != null) {
			mProgressHandler.sendEmptyMessage(106);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterIntentReceivers();

		super.onDestroy();
	}	
	
	private TextView tv_keyWords;
	private String parentType;
	private void initHeaderAndTail(){
		
		tv_title = (TextView)findViewById(R.id.header_title_tv);
		tv_title.setText(mAsset.name+"攻略");
		mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		mBackImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		SearchImageButton sim = (SearchImageButton) findViewById(R.id.banner_start_search);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sim.setLayoutParams(layoutParams);
		sim.setImageResource(R.drawable.search_btn_selector);
		View view1 = (ManagementImageButton)findViewById(R.id.download_tips);
		view1.setVisibility(View.GONE);
		
		layout_app = (LinearLayout)findViewById(R.id.strategy_app_layout);	
		// vh wraps the static app card in the layout, not a list row, so all button refreshes
		// target this single view.
		vh = ViewHolder.createViewHolder(layout_app);

		vh.listType = "app.list.game";
		mImageDownloader.download(mAsset.iconUrl, vh.thumbnail, ImageDownloader.IMAGE_TYPE_ICON);
		
		
		//title
		vh.title.setText(mAsset.name);
		//size
		vh.size.setVisibility(View.VISIBLE);
		vh.size.setText(mAsset.sizeStr);
		vh.size.setTextColor(getResources().getColor(R.color.asset_info_color));
		//download count
		if(mAsset.downloadCountMax>0){
			String num = getNum(mAsset.downloadCountMax);
			vh.count.setVisibility(View.VISIBLE);
			vh.count.setText(" | "+num+"人在玩");
		}
		//descrip
		vh.descripTV.setVisibility(View.VISIBLE);
		vh.descripTV.setText(mAsset.shortDescription);
		vh.operation.setOnClickListener(listener);
		NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(), 0, mAsset, vh);
	}
	
	/**
	 * Abbreviates with integer division, for example 25000 gives 25000/10000 = 2, so "2万", and
	 * 150000000 gives "1亿". Values below 10000, zero included, are returned as plain digits.
	 */
	private String getNum(int downloadCountMax) {
		if(downloadCountMax < 10000){
			return downloadCountMax+"";
		}else if(downloadCountMax >=10000 && downloadCountMax < 100000000){
			return downloadCountMax/10000+"万";
		}else if(downloadCountMax >=100000000){
			return downloadCountMax/100000000+"亿";
		}
		
		return "0";
	}


	private ImageView[] mStarView = new ImageView[5];
	private TextView tv_title;
	private LinearLayout layout_app;
	
	private void initView() {
		mLoagdingIndicator = findViewById(R.id.asset_list_fullscreen_loading_indicator);				
		mLoagdingIndicator.setVisibility(View.VISIBLE);

		mFooterView = LayoutInflater.from(mContext).inflate(R.layout.asset_list_footer,null);
		mFooterLoadingView = mFooterView.findViewById(R.id.loading_layout);
		mFooterLoadingView.setVisibility(View.GONE);
		
		mFooterRetryView = mFooterView.findViewById(R.id.footer_retry_view);
		// Shows the spinner again and repeats the request for the same page, because currentPage
		// was not advanced on failure.
		mFooterRetryView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFooterRetryView.setVisibility(View.GONE);
				mFooterLoadingView.setVisibility(View.VISIBLE);
				inflateDataList();								
			}
		});
		
		mRetryView = findViewById(R.id.retry_layout);
		mRetryText = (TextView) findViewById(R.id.offline_hint);
		mRetryButton = (Button) findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Retry is attempted only when a network is available; otherwise a toast is shown
				 // and the retry layout stays visible.
				 if(NetworkUtil.isNetworkAvailable(mContext)){
					 mRetryText.setText(R.string.connecting);
					 initData();
					 networkFailedBefore = false;
				 }else{
					 Toast.makeText(mContext, R.string.retry_failed, Toast.LENGTH_SHORT).show();
				 }
			}
		});
		
		
		mListView = (android.widget.ListView)findViewById(android.R.id.list);
		// The footer is added before setAdapter, which older platform versions require.
		mListView.addFooterView(mFooterView);
		mListView.setOnItemClickListener(itemListener);
		mListView.setOnScrollListener(scrollListener);
        if (mListAdapter == null) {
        	mListAdapter = new StrategyListAdapter(mContext, dataList);
        }
        mListView.setAdapter(mListAdapter);
        // With the field cleared, the first response makes a new adapter over the same dataList
        // and sets it; later responses only call notifyDataSetChanged.
        mListAdapter = null;
	}

	private void initData(){
		inflateDataList();
	}
	
	private void inflateDataList() {
		Log.i(TAG, "inflateAppList");

		if(!mReachEnd && !inflatingAppList){
			IHjRequestItemListListener<HjStrategyListItem> listener = new IHjRequestItemListListener<HjStrategyListItem>() {

				// A new listener is built for each request, so this Message and QueuedRequest are
				// used once. Each callback fills them, then sendMessage hands them to
				// mHttpHandler.
				Message message = new Message();
				HttpManager.QueuedRequest qr = new HttpManager.QueuedRequest();
				@Override
				public void onSuccess(long totalCount,
									  boolean hasMore,
									  List<HjStrategyListItem> list) {
					Log.d(TAG, "requestStrategyList::onSuccess~~~~~~totalCount="+totalCount+";hasMore="+hasMore);
					// Set before the message is posted, so processHttpResponse already sees the
					// final state when it decides whether to drop the footer.
					mReachEnd = !hasMore;
	                //转换数据
	                qr.result = list;
	                //发送消息给msg的handler处理
	                message.what = 1;
					sendMessage();
				}

				@Override
				public void onEmpty() {
					 Log.w(TAG, "requestStrategyList::onEmpty~~~~~~");
	                //转换数据
	                qr.result = null;
	                //发送消息给msg的handler处理
	                message.what = 1;
					sendMessage();
				}

				@Override
				public void onFailed(int httpStatusCode, int errorCode,
						String errorMessage) {
					 Log.w(TAG, "requestStrategyList-onFailed httpStatusCode = "+httpStatusCode
			                  +";errorCode = "+errorCode
			                  +";errorMessage = "+errorMessage);
	                //转换数据
	                qr.result = null;
	                //发送消息给msg的handler处理
	                message.what = 0;
					sendMessage();
				}
				
				private void sendMessage()
				{
					qr.requestId = PACKAGE_STRATEGY_LIST;
					message.obj = qr;
					mHttpHandler.sendMessage(message);
				}
				
			};
			// Asks for PAGE_SIZE (15) items of page currentPage for this package.
			HjDataClient.getInstance(mContext).requestStrategyList(listener, mAsset.pkgName, PAGE_SIZE, currentPage);
			if(mFooterLoadingView.getVisibility() != View.VISIBLE)
				mFooterLoadingView.setVisibility(View.VISIBLE);
			inflatingAppList = true;
		}
		
	}
	/**
	 * A failure while the full-screen spinner is up means the first page failed, so the retry
	 * layout is shown. Otherwise the list stays visible and the footer changes to its retry row.
	 */
	protected void processHttpError(Message msg) {
		Log.i(TAG, "processHttpError");
		inflatingAppList = false;
		if(mLoagdingIndicator.getVisibility() == View.VISIBLE){
			mLoagdingIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
			networkFailedBefore = true;
		}else{
			mRetryText.setText(R.string.offline_hint);
			if(mFooterLoadingView.getVisibility() == View.VISIBLE){
				mFooterLoadingView.setVisibility(View.GONE);
				mFooterRetryView.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void processHttpResponse(Message msg) {
		 HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest)msg.obj;
		switch (qr.requestId) {
			case PACKAGE_STRATEGY_LIST:
				try{
					@SuppressWarnings("unchecked")
					ArrayList<HjStrategyListItem> tempList = (ArrayList<HjStrategyListItem>) qr.result;
					if(mFooterRetryView.getVisibility() == View.VISIBLE)
						mFooterRetryView.setVisibility(View.GONE);
					if(mReachEnd){
						Log.d(TAG,"PACKAGE_STRATEGY_LIST "+mReachEnd);
								mFooterView.setVisibility(View.GONE);
								mListView.removeFooterView(mFooterView);
					}
		        	// The received list is cleared only after processListHandler has copied its
		        	// items into dataList with addAll.
		        	processListHandler(tempList);
		        	inflatingAppList = false;
		        	if(tempList != null)
						tempList.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	
				break;
				default:
					break;
		}
	}
	
    private void processListHandler(ArrayList<HjStrategyListItem> tempList)
    {
    	Log.i(TAG, "processAppListHandler");
        // dataList is initialised at declaration, so the copy and create branches only apply if it
        // was set to null.
        if(dataList == null){
        	if(tempList != null){
        		dataList = new ArrayList<HjStrategyListItem>(tempList);
        	}else{
        		dataList = new ArrayList<HjStrategyListItem>();
        	}
        }else{
        	if(tempList != null){
        		dataList.addAll(tempList);
        	}
        }
        if (mListAdapter == null) {
        	mListAdapter = new StrategyListAdapter(mContext, dataList);
            mListView.setAdapter(mListAdapter);
        } else {
            mListAdapter.notifyDataSetChanged();
        } 
        
		// Advances even when the page was empty, for example from 1 to 2 after the first load.
		currentPage++;		
		mLoagdingIndicator.setVisibility(View.GONE);
		mRetryView.setVisibility(View.GONE);

        // With no items at all, neither the list nor the retry layout is shown.
        if (dataList.isEmpty()) {
			mRetryView.setVisibility(View.GONE);
			setUpEmptyView();
		} else {
			mListView.setVisibility(View.VISIBLE);
		}
    }


	protected void setUpEmptyView() {
		Log.i(TAG, "setUpEmptyView");
		mListView.setVisibility(View.GONE);
	}
	
	private String getSizeStr(int mSize){
		NumberFormat instance = NumberFormat.getInstance();
		String sizeStr;
		if(mSize > 1024*1024){
			instance.setMaximumFractionDigits(2);
			sizeStr = instance.format(mSize/1024f/1024f)+"M";
		}
		else{
			instance.setMaximumFractionDigits(0);
			sizeStr = instance.format(mSize/1024)+"K";
		}
		return sizeStr;
	}
	private void initStar(LinearLayout star_layout, int mScore) {

		star_layout.setVisibility(View.VISIBLE);
		star_layout.removeAllViews();
		for (int i = 0; i < 5; i++) {
			mStarView[i] = new ImageView(getApplicationContext());
			if (i < mScore) {
				mStarView[i]
						.setBackgroundResource(R.drawable.recommend_star_normal);
			} else {
				mStarView[i]
						.setBackgroundResource(R.drawable.recommend_star_disable);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			float startMargin = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 2, this
							.getResources().getDisplayMetrics());
			params.rightMargin = (int) startMargin;
			star_layout.addView(mStarView[i], params);
		}

	}
	
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer row sits at position dataList.size(), so taps on it, or on anything past
			// the data, are ignored.
			if (position >= dataList.size())
				return;
			String newsId = dataList.get(position).id;
			Intent intent = new Intent(mContext,
					ActivityDetailStrategy.class);
			intent.putExtra("ID", newsId);
			intent.putExtra("ASSET", mAsset);
			intent.putExtra("parent_type", parentType);
			mContext.startActivity(intent);
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(dataList == null || dataList.size() == 0)
				return;
			// Removes the footer as soon as the end is reached and stops paging.
			if(mReachEnd){
				mFooterView.setVisibility(View.GONE);
				mListView.removeFooterView(mFooterView);	
				return;
			}
			//load more
			boolean loadmore = false;
            
            int size1 = dataList.size();            	
            int lastViewPosition1 = view.getLastVisiblePosition();
            // Loads the next page when the last visible row is within two of the data size. For
            // example, 15 items with the last visible position 13 gives 15 - 13 = 2, which
            // triggers a load; the footer at position 15 gives 0.
            loadmore = (size1 - lastViewPosition1) <= 2;
			
			//retry
			if(loadmore && mFooterRetryView.getVisibility() == View.VISIBLE)
					loadmore = false;
			if(loadmore){
				inflateDataList();
			}			
		}
	};

	private Handler mProgressHandler;

	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is expected to look like "a-b"; the part after the first "-" is the action
			// passed on. Null tags, empty tags and tags without "-" do nothing.
			String tagVal = (String) v.getTag();

			if (TextUtils.isEmpty(tagVal) || tagVal.indexOf("-")==-1) {
				return ;
			} else {
				String action = tagVal.split("-")[1];
				if (mAsset != null) {
					mAction = action;
					// Uses the parent activity as the context when this screen is embedded in one,
					// otherwise the application context.
					NormalDownBtnHandler.handleListItemBtnClick((getParent()==null)?getApplicationContext():getParent(), mDownloadStatusHandler, mAsset, action, 0, new Page(),getActivityType());
				}
			}
		}
	};
	
	/**
	 * Code 1 with request id 888 parses the returned download state and passes it to GlobalUtil.
	 * Codes 4 and 106 redraw the header button, and 106 first drops any queued duplicates.
	 */
	protected Handler mDownloadStatusHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
				int requestId = 0;
				if(qr != null){
					requestId = qr.requestId;
				}
				
				switch (msg.what) {
				case 1:
					// download state log report
					if (qr.requestId == 888) {
						Log.i("zzw","addDownloadStateLogToTY list"+qr.result);
						try {
							LogStateBean bean = JsonUtils
									.getLogState(qr.result.toString());
							GlobalUtil.handleLogState(
									getApplicationContext(), bean);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 4:
					NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(), 0, mAsset, ActivityListStrategy.this.vh);
					break;
				case 106:
					mDownloadStatusHandler.removeMessages(106);
					NormalDownBtnHandler.setupDownloadBtnStatus(getApplicationContext(), 0, mAsset, ActivityListStrategy.this.vh);
					break;
				default:
					break;
				}
		}

	};
	
	@Override
	public String getActivityType(){
		// Appends "20" to the parent type from the launching intent, for example "x" becomes
		// "x20".
		return parentType+"20";
	}
	
	@Override
	public String getActivityName() {
		return null;
	}
}
