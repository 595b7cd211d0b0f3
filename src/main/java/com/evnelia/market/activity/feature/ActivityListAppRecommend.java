/*
 * Shows a paged list of apps for one category id, fetched 20 at a time through HttpService, with a
 * footer row while more pages may exist. onCreate reads the id from a VIEW URI, from extras or
 * from saved state, builds the views and sends the first request. Replies arrive on mHttpHandler,
 * which appends assets to the adapter and advances startIndex. Scrolling near the end, and a check
 * one second after each reply, call inflateAppList for the next page until a short page sets
 * mReachEnd. A first-load error shows a retry button that resends the failed request, while a
 * later-page error hides the footer for a second.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.activity.ActivityTab4Search;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.online.HttpManager.QueuedRequest;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NumberUtil;

import java.util.ArrayList;

public class ActivityListAppRecommend extends Activity implements OnItemClickListener {
	/**
	 * Request id for the list request; processHttpResponse acts only on replies carrying this id.
	 */
	private final int CACHE_ID_APP_LIST   			= 100; // 应用列表缓存

	/**
	 * What values for mFooterHandler: 0 turns the footer back on, 1 runs the delayed check for
	 * whether the list reaches the bottom of the screen.
	 */
	private final int MSG_ENABLE_FOOTER   			= 0; /** 延迟激活列表底部条目 */
	private final int MSG_CHECK_LARGE_SCREEN   	= 1; /** 延迟激检查分辨率是否过大 */
	
	private ImageDownloader     mImageDownloader;
	private HttpService         mHttpService;
	private Handler             mHttpHandler;
	private Handler             mFooterHandler;
	/**
	 * mFromPage and mPushId are passed to back navigation and to push-click recording.
	 */
	private String							mFromPage   	  = null;  //which page the display come from
	private int   									mPushId					= 0; // push id
	private View                mProgressIndicator;
	private ListView            mListView;
	private View						    mRetryView;
	private Button              mRetryButton;
	private String              mCategoryLabel;
	private PreinstallAppListAdapter mListAdapter;
	private int mCategoryId;
	
	private Page mPage      = null;
	/**
	 * Number of assets received so far, and so the offset of the next request; it only grows, in
	 * processHttpResponse.
	 */
	private int  startIndex = 0;
	/**
	 * Offset of the last request sent; -1 lets the same offset be requested again.
	 */
	private int  oldStartIndex = -1;
	
	/**
	 * Set once a reply holds fewer than 20 assets or no list; after that no request is sent and
	 * the footer stays off.
	 */
	private boolean mReachEnd = false;
	/**
	 * Stored only when the first load fails, so the retry button has a request to resend.
	 */
	private QueuedRequest failedHttpRequest = null;
	/** 监听程序安装与卸载消息 */
	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any package added, removed or changed redraws the rows, rebuilding each row's
			// button.
			if(mListAdapter != null) mListAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 记录首次启动应用的Activity页面名称
		GlobalUtil.setStartFromActivity();
		
		mHttpService = HttpService.getInstance(this);
		// what 0 is an HTTP error and 1 a reply; for 106 any other queued 106 messages are dropped
		// first, so a burst of them gives one redraw.
		mHttpHandler = new  Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						processHttpError(msg);
						break;
						
					case 1:
						processHttpResponse(msg);
						break;
						
					case 106:
						mHttpHandler.removeMessages(106);
						if(mListAdapter != null) mListAdapter.notifyDataSetChanged();
						break;
				}
			}
		};
		
		mFooterHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_ENABLE_FOOTER:
						// 若服务端还有数据，则继续激活
						if(mReachEnd == false) {
							mListAdapter.enableFooter();
						}
						break;
						
					case MSG_CHECK_LARGE_SCREEN:
						// The last visible position is compared with the asset count less 3: with
						// 20 assets and the last visible row at 17, 17 >= 17 and the next page is
						// requested. This covers screens tall enough that the rows never scroll.
						int firstPos = mListView.getLastVisiblePosition();
						if (firstPos >= mListAdapter.getCountWithoutFooter() - 3) {
							inflateAppList();
						}
						break;
				}
			}
		};
		
		mImageDownloader = ((MarketApplication)getApplication()).getImageDownloader();
		
		Window window = this.getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list_app_recommend); 
		
		// 挂接应用程序安装、卸载广播消息接收器
		registerIntentReceivers();
		
		//初始化列表id,和列表名称
		if(savedInstanceState == null){			
			// A VIEW intent without a URI or query string ends the activity before any view is
			// built or request sent.
			if (!handleIntent(getIntent())) {				
				finish();
				return;
			}
		} else {
			// Only id and label are restored; mFromPage and mPushId keep their defaults and the
			// list is fetched again from offset 0.
			mCategoryId = savedInstanceState.getInt("list_id");
			mCategoryLabel = savedInstanceState.getString("list_name");
		}
		setupViews();
		
		mPage = setPage();
	}
	
	@SuppressWarnings("deprecation")
	private boolean handleIntent(final Intent intent) {
		boolean checkResult = false;
		final String action = intent.getAction();
		// A VIEW URI supplies list_id, from_page and push_id from its query; it gives no label, so
		// the title comes from the reply.
		if(Intent.ACTION_VIEW.equals(action)){
			final Uri data  = intent.getData();
			if (data == null) {
				return checkResult;
			}
			String queryStr = data.getEncodedQuery();
			if (queryStr == null || queryStr.trim().length() == 0) {
				return checkResult;
			}
			mCategoryId = NumberUtil.toInt(data.getQueryParameter("list_id"));
			mFromPage = data.getQueryParameter("from_page");
			mPushId = NumberUtil.toInt(data.getQueryParameter("push_id"));
		} 
		else 
		{
			Bundle extras = this.getIntent().getExtras();
			// Without extras the id is -1 and label and source page are empty strings.
			mCategoryId = (extras != null) ? extras.getInt("list_id", 0) : -1;
			mCategoryLabel = (extras != null) ? extras.getString("list_name") : "";
			mFromPage = (extras != null) ? extras.getString("from_page") : "";
		}
		
		// Runs for both intent kinds, with mPushId left at 0 when the intent came through extras.
		GlobalUtil.recordPushClick(this, mFromPage, mPushId, "pushMessage");
		return (checkResult = true);
	}
	
	@Override
	public void onResume() {
		// Orientation is set before super.onResume so the resumed screen starts in it.
		GlobalUtil.setScreenOrientation(this);
		
		super.onResume();
		CountUtils.onResume(this);  //for anaytics
		
		// 重新加载当前界面，确保下载安装正常
		if (mListAdapter != null) mListAdapter.notifyDataSetChanged();
		
		// 将上下文环境设置为当前activity
		MarketApplication.setCurrentContext(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CountUtils.onPause(this);  //for anaytics
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// 卸载应用程序安装、卸载广播消息接收器
		unregisterIntentReceivers();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 截获搜索菜单，不返回搜索页面
	 */
	@Override
	public boolean onSearchRequested () {
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only id and label survive recreation; loaded assets and paging state do not.
		outState.putInt("list_id", mCategoryId);
		outState.putString("list_name", mCategoryLabel);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					// 进入应用主界面
					GlobalUtil.backToMain(this, mFromPage, mPushId, "pushMessage");
					break;
				// Search opens the search screen and consumes the key, so the default search is
				// never reached.
				case KeyEvent.KEYCODE_SEARCH: {
					final Intent searchIntent = new Intent();
					searchIntent.setClass(this, ActivityTab4Search.class);
					startActivity(searchIntent);
					
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	private Page setPage() {
		// Built once in onCreate after mCategoryId is known; click and display logs and detail
		// pages all use this Page.
		return new Page("Recommend").putExtra("categoryId", mCategoryId);
	}

	private Page getPage() {
		return mPage;
	}
	/**
	 * 挂接应用程序安装、卸载广播消息接收器
	 */
	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);
	}

	/**
	 * 卸载应用程序安装、卸载广播消息接收器
	 */
	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
	}

	/**
	 * 初始化界面View
	 */
	private void setupViews() {
		//返回主界面
		View backToMain = findViewById(R.id.header_left_btn);
		backToMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header button also calls finish itself, unlike the hardware back key, which
				// leaves that to the framework.
				GlobalUtil.backToMain(ActivityListAppRecommend.this, mFromPage, mPushId, "pushMessage");
				ActivityListAppRecommend.this.finish();
			}
		});
		
		setupTitle();
		
		mProgressIndicator = findViewById(R.id.asset_list_fullscreen_loading_indicator);
		
		mListView = (ListView)findViewById(android.R.id.list); 
		mListView.setOnScrollListener(scrollListener);
		mListView.setOnItemClickListener(this);
		mListView.setSelector(android.R.color.transparent);
		mRetryView = findViewById(R.id.retry_layout);
		mRetryButton = (Button)findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.retry_button:
						// Showing the progress view again makes processHttpError treat another
						// failure as a first-load error and offer retry again.
						mProgressIndicator.setVisibility(View.VISIBLE);
						mRetryView.setVisibility(View.GONE);
						mHttpService.retryRequest(failedHttpRequest);
						break;
				}
			}
		});
		// First request, at offset 0; the list stays hidden behind the progress view until a reply
		// comes.
		inflateAppList(); // 加载应用列表
	}

	// 设置Title
	private void setupTitle(){
		TextView labelView = (TextView)findViewById(R.id.header_title_tv);
		labelView.setText(mCategoryLabel);
	}
	
	/**
	 * 列表项点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Asset assetSnippet = (Asset)parent.getItemAtPosition(position);
		if(assetSnippet != null) {
			// The detail page receives a page item derived from mPage and the row position.
			GlobalUtil.startDetailActivity(this, assetSnippet, Page.getPageItem(mPage, position).getPage(), "");
			
			// 记录应用列表点击日志
			ClientLogger.addActionListClickLog(getApplicationContext(),getPage(), "", position, assetSnippet.id);
		}
	}
	
	protected void processHttpResponse(Message msg) {
		QueuedRequest qr = (QueuedRequest)msg.obj;
		switch(qr.requestId) {
			case CACHE_ID_APP_LIST: {
				ArrayList<Asset> assetList = null;
				// The parser returns the list title at index 0 and the asset list at index 1; the
				// server title replaces any label from the intent.
				Object[] retValue = JsonUtils.getAssetList(this, (String)qr.result);
				if(retValue != null && retValue.length >= 2) {
					mCategoryLabel = (String)retValue[0];
					assetList = (ArrayList<Asset>)retValue[1];
				}
				
				setupTitle();
				
				// The first reply creates the adapter even when no list was parsed; later replies
				// append to it.
				if(mListAdapter == null) {
					mListAdapter = new PreinstallAppListAdapter(this, assetList);
					mListView.setAdapter(mListAdapter);
				} else {
					if(assetList != null) {
						int count = assetList.size();
						for(int i = 0; i < count; i++) {
							mListAdapter.add(assetList.get(i));
						}
						mListAdapter.notifyDataSetChanged();
					}
				}
				
				if(assetList != null) {
					// E.g. a second full page moves startIndex from 20 to 40.
					startIndex += assetList.size();
				}
				
				// A page shorter than the page size of 20 means the server has no more: 13 assets
				// end paging.
				if(assetList == null || assetList.size() < 20) {
					mReachEnd = true;
					mListAdapter.disableFooter();
				}
				
				mProgressIndicator.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				
				// Re-checks in a second whether the rows fill the screen, since with few rows no
				// scroll would load more.
				mFooterHandler.sendEmptyMessageDelayed(MSG_CHECK_LARGE_SCREEN, 1000);
				
				// 记录应用列表展示日志
				if(assetList != null) {
					int appSize = assetList.size();
					// Offset of the page just shown: after the second page startIndex is 40,
					// appSize 20, so 20.
					int appStartIndex = startIndex - appSize;
					ClientLogger.addDisplayListPreinstallLog(getApplicationContext(),getPage(), appStartIndex, appSize, assetList);
				}
			} break;
		}
	}

	/**
	 * 处理http错误返回
	 * @param msg
	 */
	protected void processHttpError(Message msg) {
		/* 首次加载页面发生错误 */
		if(mProgressIndicator.getVisibility() == View.VISIBLE) {
			failedHttpRequest = (QueuedRequest)msg.obj;
			
			mProgressIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
		} else { /* 非首次加载页面接发生错误 */						
			QueuedRequest qr = (QueuedRequest)msg.obj;
			// Clearing the guard lets scrolling send the same offset again, as startIndex did not
			// move.
			oldStartIndex = -1;
			// Only requestType 1 shows the slow-network toast and hides the footer, which comes
			// back after a second unless the end was reached.
			if(qr.requestType == 1) {
				GlobalUtil.shortToast(this, R.string.low_speed);
				mListAdapter.disableFooter();
				mFooterHandler.sendEmptyMessageDelayed(MSG_ENABLE_FOOTER, 1000);
			}
		}
	}
	
	private void inflateAppList() {
		// A request for a given offset is sent only once: scrolling and the delayed size check can
		// both call this for the same offset. startIndex moves only after a successful response;
		// after a failed later page the guard is reset, so scrolling requests that page again.
		if( mReachEnd == false && oldStartIndex != startIndex) {	
			oldStartIndex = startIndex;
			// 请求应用列表
			mHttpService.getSubjectList(mCategoryId, startIndex, 20, CACHE_ID_APP_LIST, mHttpHandler);
		}
	}
	
	private OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {  
            case OnScrollListener.SCROLL_STATE_IDLE:    //表示滚动停止  
            case SCROLL_STATE_FLING: //表示手指离开后惯性滑动
            	// First visible position plus child count is one past the last visible row; within
            	// 3 rows of the last asset the next page is requested.
            	int lastPos = view.getFirstVisiblePosition() + view.getChildCount();
    			if (lastPos >= mListAdapter.getCountWithoutFooter() - 3) {
					inflateAppList();
				}
                break;  
            default :  
                break;  
            }
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	
	static class ViewHolder {
		RelativeLayout snippet;
		ImageView thumbnail;
		TextView title;
		TextView sizeStr;
		TextView description;
		TextView operation;
	}
	
	public class PreinstallAppListAdapter extends ArrayAdapter<Asset> implements OnClickListener {	
		private LayoutInflater mLayoutInflater;
		private ArrayList<Asset> mItems;
		private boolean mFooterEnabled = true;
		private Context mContext;	
		
		public PreinstallAppListAdapter(Context context, ArrayList<Asset> items) {
			// ArrayAdapter keeps this same list, so add in processHttpResponse also grows mItems.
			super(context, 0, items);
			
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext        = context;
			mItems          = items;
		}
		
		public void enableFooter() {
			mFooterEnabled = true;
			notifyDataSetChanged();
		}
		
		public void disableFooter() {
			mFooterEnabled = false;
			notifyDataSetChanged();
		}
		
		public Asset getItem(int position) {
			// The footer row has no asset, so it yields null; onItemClick and onClick skip null.
			return (mFooterEnabled && position == mItems.size()) ? null : mItems.get(position);
		}
		
		public long getItemId(int position) {
			// Asset rows use the asset id, the footer its position.
			return getItem(position) != null ? getItem(position).id : position;
		}
		
		public int getCount() {
			// One extra row is counted for the footer while it is on.
			return mItems == null ? 0 : (mItems.size() + ((mFooterEnabled) ? 1 : 0));
		}
		
		public int getCountWithoutFooter() {
			return mItems == null ? 0 : mItems.size();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if(mFooterEnabled && position == mItems.size()) {
				// The footer is inflated anew each time with a null tag, so it is never reused as
				// an asset row; the instanceof check below relies on this.
				convertView = mLayoutInflater.inflate(R.layout.asset_list_footer, null);
				convertView.setTag(null);
				return convertView;
			} else {
				ViewHolder viewHolder;
			    if (convertView == null || !(convertView.getTag() instanceof ViewHolder)){
			    	convertView = mLayoutInflater.inflate(R.layout.asset_list_snippet_preinstall, parent, false);
					viewHolder = new ViewHolder();
					
					viewHolder.snippet = (RelativeLayout) convertView.findViewById(R.id.asset_snippet_preinstall_layout);
	            	viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
	                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
	                viewHolder.operation = (TextView) convertView.findViewById(R.id.operation);
	                // The adapter handles every row's button, reading the row from the button's
	                // tag in onClick.
	                viewHolder.operation.setOnClickListener(this);
	                viewHolder.sizeStr = (TextView) convertView.findViewById(R.id.asset_size);
					viewHolder.description = (TextView) convertView.findViewById(R.id.asset_description);
					convertView.setTag(viewHolder);
				} else {
			    	viewHolder = (ViewHolder) convertView.getTag();
			    }
			    
			    viewHolder.snippet.setBackgroundResource(R.drawable.list_selector_white);
				
	            Asset listItem = getItem(position);			            
	            
	            // 图标
	            mImageDownloader.download(listItem.iconUrl, viewHolder.thumbnail, ImageDownloader.IMAGE_TYPE_ICON);
	            viewHolder.title.setText(listItem.name);
	            viewHolder.sizeStr.setText(listItem.sizeStr);
	            if(listItem.shortDescription != null) {	 
					viewHolder.description.setText(listItem.shortDescription);
				}
	            
	            //设置下载按钮
	    		NormalDownBtnHandler.setupDownloadBtnStatus(mContext, position, listItem, viewHolder.operation);
			}
			return convertView;
		}
		
		/**
		 * 下载/安装/启动按钮点击事件
		 */
		public void onClick(View v) {
			String tag = (String)v.getTag();
			if(!TextUtils.isEmpty(tag) && tag.indexOf("-") != -1) {
				// A tag such as "4-x" gives position 4 and action "x"; a tag without "-" is
				// ignored.
				String[] params = tag.split("-");
				int position = NumberUtil.toInt(params[0]);
				String action = params[1];
				Asset mAsset = getItem(position);
				if(mAsset != null) {
					// The activity's mHttpHandler and Page go with the asset and action, so
					// replies return to this screen.
					NormalDownBtnHandler.handleListItemBtnClick(mContext, mHttpHandler, mAsset, action, position, getPage(),"");
				}
			}
		}
	}
}
