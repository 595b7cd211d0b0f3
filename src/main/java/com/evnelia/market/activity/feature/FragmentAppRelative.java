/*
 * Shows, for one app asset, a list of recommended apps and, when the asset's appType is 9, up to
 * two strategy entries. onCreate builds the handlers and HttpService. onViewCreated binds the
 * views and sets hasCreatedView. setAsset supplies the asset. startRequest runs only once the
 * asset has a pkgName, the view exists and hasSetupView is false, so whichever of these arrives
 * last starts the loading. Both requests post their results to mHttpHandler. There, what 1 is sent
 * to processResponse and dispatched by requestId, and what 0 shows the retry view and clears
 * hasSetupView so a retry can request again.
 */
package com.evnelia.market.activity.feature;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendalia.data.HjDataClient;
import com.zendalia.data.content.raw.listener.IHjRequestItemListListener;
import com.zendalia.data.content.raw.strategy.HjStrategyListItem;
import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownloadHandler;
import com.evnelia.market.activity.strategy.ActivityDetailStrategy;
import com.evnelia.market.activity.strategy.ActivityListStrategy;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.TYAppDetailRecommand;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.view.FullScreenLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentAppRelative extends Fragment 
{

	private String TAG = FragmentAppRelative.class.getSimpleName();
	private Context mContext;
	private ActivityAppDetail activity;
	private String parentType;
	/**
	 * hasCreatedView becomes true at the end of initViews, and hasSetupView becomes true when a
	 * request starts. Together they keep startRequest from running before the views exist or
	 * running twice.
	 */
	private boolean hasCreatedView = false;
	private boolean hasSetupView = false;
	private Asset mAsset;
	private String packageName;
	/**
	 * The inflated view is cached and returned again by later onCreateView calls; onDestroyView
	 * detaches it from its old parent so it can be added to a new container.
	 */
	private View mFragmentView;
	private Resources mResources;

	private AdapterListApp recommandAdapter;
	private TYAppDetailRecommand mTYAppDetailRecommand;
	private ImageView iv_strategyOpen;
	private HttpService mHttpService;
	private Handler mHttpHandler;
	private ImageDownloader mImageDownloader;
	

	FullScreenLoadingView mLoading;
	private Button mRetryButton;
	private View mRetryView;
 

	
	

	public TYAppDetailRecommand mRecommandAsset;

	private LinearLayout mRecommandLayout;
	private ListView recommendListView;
	private String mListType;
	private String activityType;
	private LinearLayout layout_strategy;
	private RelativeLayout layout_strategyHead;
	private Handler mProgressHandler;
	
	private View layout_strategyItemOne;
	private TextView tv_strategyTitalOne;
	private TextView tv_strategyAuthorOne;
	private TextView tv_strategyKeywordsOne;
	private TextView tv_strategyTimeOne;
	private TextView tv_strategyCountOne;

	private View layout_strategyItemTwo;
	private TextView tv_strategyTitalTwo;
	private TextView tv_strategyAuthorTwo;
	private TextView tv_strategyKeywordsTwo;
	private TextView tv_strategyTimeTwo;
	private TextView tv_strategyCountTwo;
	private TextView tv_strategyTip;
	/**
	 * Passed as the request id to getTYAppDetailsRecommand and matched in processResponse;
	 * PACKAGE_STRATEGY_LIST plays the same role for strategy results.
	 */
	private final  int TY_CACHE_ID_APP_DETAIILS_RECOMMAND = 104;
	private static final int PACKAGE_STRATEGY_LIST = 111;

	/**
	 * Replaced by each strategy response; strategyItemListener reads entries 0 and 1 from it.
	 */
	private List<HjStrategyListItem> strategyList = new ArrayList<HjStrategyListItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be an ActivityAppDetail; any other host throws
		// ClassCastException here.
		activity = (ActivityAppDetail) getActivity();
		mContext = activity;
		mResources = mContext.getResources();
		mImageDownloader = ((MarketApplication) activity.getApplication())
				.getImageDownloader();

		handleIntent();
		initHandlerAndHttpService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated only on the first call, so view state survives the view being
		// destroyed and recreated.
		if (mFragmentView == null) {
			inflater = (null == inflater) ? LayoutInflater.from(mContext)
					: inflater;
			mFragmentView = inflater.inflate(R.layout.fragment_app_relative,
					container, false);
		}
		
		// Download progress messages go to mProgressHandler, which refreshes the recommendation
		// rows; this is paired with the unregister in onDestroyView.
		NormalDownloadHandler.registerContentDownloadObserver(mContext, mProgressHandler);

		return mFragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initViews(view);
		setupViews();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		NormalDownloadHandler.unregisterContentDownloadObserver(mContext, mProgressHandler);
		if (mFragmentView != null) {
			((ViewGroup) (mFragmentView.getParent())).removeView(mFragmentView);
		}
	}

	
	/**
	 * Called from onViewCreated, setAsset and the retry button, so the request starts as soon as
	 * the asset and the views both exist.
	 */
	public void setupViews(){
		if(mAsset != null && mAsset.pkgName != null && hasCreatedView && !hasSetupView){
			startRequest();
		}
	}

	private void startRequest() {
		// Set before the requests go out so that further setupViews calls do not issue duplicate
		// requests.
		hasSetupView = true;
		
		// Only appType 9 asks for strategies; for other types the strategy section keeps its
		// layout state.
		if(mAsset.appType == 9) {//requestShortStrategyList
			setupStrategyView(mAsset);
		}

        Log.i(TAG,mAsset.pkgName+" "+ mAsset.categoryId);
		mHttpService.getTYAppDetailsRecommand(mAsset.pkgName,mAsset.categoryId,TY_CACHE_ID_APP_DETAIILS_RECOMMAND,mHttpHandler);
	}


	private void setupStrategyView(Asset mAsset) {
		if (null != mAsset.pkgName
				&& mAsset.pkgName != "") {
			// All three callbacks end in sendMessage with what 1 and requestId
			// PACKAGE_STRATEGY_LIST, so a failure or empty answer reaches processResponse as a
			// null result and leaves the strategy views unchanged.
			IHjRequestItemListListener<HjStrategyListItem> mStrategyListener = new IHjRequestItemListListener<HjStrategyListItem>() {

				// Each listener instance owns a single Message and QueuedRequest that its
				// callbacks fill and post.
				Message message = new Message();
				HttpManager.QueuedRequest qr = new HttpManager.QueuedRequest();

				@Override
				public void onSuccess(long totalCount, boolean hasMore,
						List<HjStrategyListItem> list) {
					Log.d(TAG,
							"requestStrategyList::onSuccess~~~~~~totalCount="
									+ totalCount + ";hasMore=" + hasMore);
					qr.result = list;
					sendMessage();
				}

				@Override
				public void onFailed(int httpStatusCode, int errorCode,
						String errorMessage) {
					Log.w(TAG,
							"requestStrategyList-onFailed httpStatusCode = "
									+ httpStatusCode + ";errorCode = "
									+ errorCode + ";errorMessage = "
									+ errorMessage);
					qr.result = null;
					sendMessage();
				}

				@Override
				public void onEmpty() {
					Log.w(TAG, "requestStrategyList::onEmpty~~~~~~");
					qr.result = null;
					sendMessage();
				}

				private void sendMessage() {
					qr.requestId = PACKAGE_STRATEGY_LIST;
					message.obj = qr;
					message.what = 1;
					mHttpHandler.sendMessage(message);
				}
			};

			// Asks for two items, matching the two strategy item views.
			HjDataClient.getInstance(mContext).requestShortStrategyList(mStrategyListener,
					mAsset.pkgName, 2);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	private void handleIntent() {
		// Throws NullPointerException if the fragment was created without an arguments Bundle.
		packageName =  getArguments().getString("packageName");
	}
	

	private void initHandlerAndHttpService() {
		// A Handler built with no Looper binds to the current thread's looper, here the main
		// thread where onCreate runs, so responses update views on the UI thread.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 0: {
					processHttpError(msg);
					break;
				}
				case 1: {
					processResponse(msg);
					break;
				}
				}
			}
		};
		
		
		// Any message triggers a refresh so that download state shown in the rows stays current.
		mProgressHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (recommandAdapter != null){
					recommandAdapter.notifyDataSetChanged();
				}
			}
		};

		mHttpService = HttpService.getInstance(mContext);

	}

	private void initViews(View v) {
		mLoading = (FullScreenLoadingView) v.findViewById(R.id.ty_fullscreen_loading);
		// The spinner is shown only while no request has been started.
		if(!hasSetupView)
			mLoading.setVisibility(View.VISIBLE);
        
		mRetryView = v.findViewById(R.id.retry_layout);
		mRetryButton = (Button) v.findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry shows the spinner and calls setupViews, which requests again because
				// processHttpError cleared hasSetupView.
				switch (v.getId()) {
				case R.id.retry_button:
					mLoading.setVisibility(View.VISIBLE);
					mRetryView.setVisibility(View.GONE);
					setupViews();
					break;
	
				default:
					break;
				}
			}
		});
		
		layout_strategy = (LinearLayout)  v.findViewById(R.id.layout_strategy);
		layout_strategyHead = (RelativeLayout) v.findViewById(R.id.layout_strategyhead);
		iv_strategyOpen = (ImageView) v.findViewById(R.id.iv_strategyOpen);
		iv_strategyOpen.setOnClickListener(strategyOpenListener);
		tv_strategyTip = (TextView) v.findViewById(R.id.tv_strategyTip);
		tv_strategyTip.setOnClickListener(strategyOpenListener);
		
		layout_strategyItemOne = v.findViewById(R.id.strategyOne);
		layout_strategyItemOne.setBackgroundResource(R.drawable.ty_bg);
		layout_strategyItemTwo = v.findViewById(R.id.strategyTwo);
		layout_strategyItemTwo.setBackgroundResource(R.drawable.ty_bg);
		
		// Both items use the same child ids, so each lookup is scoped to its own item container.
		tv_strategyTitalOne = (TextView) layout_strategyItemOne.findViewById(R.id.strategy_title);
		tv_strategyTitalTwo = (TextView) layout_strategyItemTwo.findViewById(R.id.strategy_title);
		
		tv_strategyAuthorOne = (TextView) layout_strategyItemOne.findViewById(R.id.strategy_author);
		tv_strategyAuthorTwo = (TextView) layout_strategyItemTwo.findViewById(R.id.strategy_author);
		
		tv_strategyKeywordsOne = (TextView) layout_strategyItemOne.findViewById(R.id.strategy_keywords);
		tv_strategyKeywordsTwo = (TextView) layout_strategyItemTwo.findViewById(R.id.strategy_keywords);
		
		tv_strategyTimeOne = (TextView) layout_strategyItemOne.findViewById(R.id.strategy_time);
		tv_strategyTimeTwo = (TextView) layout_strategyItemTwo.findViewById(R.id.strategy_time);
		
		tv_strategyCountOne = (TextView) layout_strategyItemOne.findViewById(R.id.strategy_count);
		tv_strategyCountTwo = (TextView) layout_strategyItemTwo.findViewById(R.id.strategy_count);
		
		mRecommandLayout = (LinearLayout) v.findViewById(R.id.recommand_layout);
		recommendListView = (ListView) v.findViewById(R.id.lv_recommands);
		recommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Asset item = (Asset) parent.getItemAtPosition(position);
					if (item != null){
						GlobalUtil.startDetailActivity(mContext, item, "", activityType);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		

		// Both values are handed to the adapter and to detail launches; they must be set before
		// updateRecommandView builds the adapter.
		mListType = "detail.recommend";
		activityType = "21";
		hasCreatedView = true;

	}

	protected void processHttpError(Message msg) {

		// Acts only while the spinner is visible; an error after content is shown is ignored, and
		// hasSetupView stays true.
		if (mLoading.getVisibility() == View.VISIBLE) {   
			mLoading.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
			hasSetupView = false;
		}

	}

	private void processResponse(Message msg) {
		if (msg.obj != null) {
            HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
            switch (qr.requestId) {
            case TY_CACHE_ID_APP_DETAIILS_RECOMMAND:
                { 
                       Log.i(TAG,"qr.result "+qr.result);
                       // The result is a JSON string. Each parsed item then gets the current
                       // asset's appType.
                       mRecommandAsset = JsonUtils.getTYAppDetailRecommand(mContext,(String) qr.result);
                	   int n = mRecommandAsset.list == null ? 0 : mRecommandAsset.list.size();
                	   if (mRecommandAsset.list != null && n > 0)
                	   {
                		   for (int i = 0; i < n ; i++) 
                		   {
                			   mRecommandAsset.list.get(i).appType = mAsset.appType;
                		   }
                	   }
                	   updateRecommandView(mRecommandAsset);
                }
                break;
            case PACKAGE_STRATEGY_LIST:
				strategyList = (List<HjStrategyListItem>) qr.result;
				// Fewer than two entries, including the null from onFailed or onEmpty, leaves the
				// section untouched; for example, a single entry shows nothing.
				if (strategyList != null && strategyList.size() >= 2 ) {
					layout_strategy.setVisibility(View.VISIBLE);
					HjStrategyListItem oneItem = strategyList.get(0);	
					tv_strategyTitalOne.setText(oneItem.title);
					tv_strategyAuthorOne.setText("来源：" + oneItem.author);
					tv_strategyKeywordsOne.setText("关键词：" + oneItem.keywords);
					tv_strategyTimeOne.setText(DateFormat.format("yyyy-MM-dd", oneItem.ctime));
					tv_strategyCountOne.setText("浏览次数：" + oneItem.vcount);

					layout_strategyItemOne.setOnClickListener(strategyItemListener);
					
					HjStrategyListItem twoItem = strategyList.get(1);
					tv_strategyTitalTwo.setText(twoItem.title);
					tv_strategyAuthorTwo .setText("来源：" + twoItem.author);
					tv_strategyKeywordsTwo.setText("关键词：" + twoItem.keywords);
					tv_strategyTimeTwo.setText(DateFormat.format("yyyy-MM-dd", twoItem.ctime));
					tv_strategyCountTwo.setText("浏览次数：" + twoItem.vcount);
					layout_strategyItemTwo.setOnClickListener(strategyItemListener);
				}
				break;
            }
		}

	}

	/**
	 * Opens the full strategy list for this asset and forwards parentType.
	 */
	private View.OnClickListener strategyOpenListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClassName(mContext,
					ActivityListStrategy.class.getName());
			intent.putExtra("ASSET", mAsset);
			intent.putExtra("parent_type", parentType);
			mContext.startActivity(intent);
		
		}
	};
	private View.OnClickListener strategyItemListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Guards the get(0) and get(1) below, because the item views are wired only when two
			// entries exist.
			if (strategyList == null || strategyList.size() < 2 || mAsset == null) {
				return;
			}
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("app_id", String.valueOf(mAsset.id));
			paramMap.put("pkg", String.valueOf(mAsset.pkgName));
			paramMap.put("apkName", mAsset.name);
			
			// Logs a click event with the app id, package and name before the detail screen opens.
			CountUtils.onEvent(mContext, "KEY_STRATEGY_CLICK", paramMap);
			Intent intent = new Intent();
			intent.setClassName(mContext,
					ActivityDetailStrategy.class.getName());
			intent.putExtra("ASSET", mAsset);
			intent.putExtra("parent_type", parentType);

			String strategyId = "";
			// The clicked view's id picks the entry; any other id sends an empty ID.
			switch (v.getId()) {
			case R.id.strategyOne:
				strategyId = strategyList.get(0).id;
				break;
			case R.id.strategyTwo:
				strategyId = strategyList.get(1).id;
				break;
			}
			intent.putExtra("ID", strategyId);
			mContext.startActivity(intent);
		}
	};

	public void updateRecommandView(TYAppDetailRecommand tyAppDetailRecommand) {
		mTYAppDetailRecommand = tyAppDetailRecommand;
		
		// The server's total, not the list size, decides visibility: a total of 0 or a null list
		// hides the section.
		int recommandAppSize = mTYAppDetailRecommand.total;
		Log.i(TAG,"recommandAppSize "+recommandAppSize);		
		if (recommandAppSize == 0 || mTYAppDetailRecommand.list == null )
		{		
			mRecommandLayout.setVisibility(View.GONE);
		} else 
		{
			mRecommandLayout.setVisibility(View.VISIBLE);
			recommendListView.setFocusable(false);
			recommendListView.setFocusableInTouchMode(false);
			// The adapter is created once, from the first list received; later calls only notify
			// it.
			if (recommandAdapter == null) {
				recommandAdapter = new AdapterListApp(mContext, mTYAppDetailRecommand.list,
						mListType, activityType);
				recommendListView.setAdapter(recommandAdapter);		
			} else {
				recommandAdapter.notifyDataSetChanged();
			}
			

			// Sets an explicit height so every row shows without the list scrolling itself. For
			// example, 3 rows of 120px with 2px dividers give 360 + 2×2 = 364.
			int totalHeight = 0;
			recommandAppSize = recommandAdapter.getCount();
			
			for (int i = 0, len = recommandAppSize; i < len; i++) {
				View listItem = recommandAdapter.getView(i, null,
						recommendListView );
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			}
			android.view.ViewGroup.LayoutParams params = recommendListView.getLayoutParams();
			params.height = totalHeight
					+ (recommendListView.getDividerHeight() * (recommandAppSize - 1)); // listView.getDividerHeight()获取子项间分隔符占用的高度 // params.height最后得到整个ListView完整显示需要的高度
			recommendListView.setLayoutParams(params);

		}
		// The spinner is hidden whether or not there are recommendations.
		mLoading.setVisibility(View.GONE);
	}


	/**
	 * May be called before or after the view exists; setupViews starts the request only once both
	 * are ready.
	 */
	public void setAsset(Asset listAsset) {
		mAsset =  listAsset;
		setupViews();

	}
	
	/**
	 * Forwarded as the parent_type extra when strategy screens are launched.
	 */
	public void setParentType(String activityType) {
		this.parentType = activityType;

	}
	
	
}
