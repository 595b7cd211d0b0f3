/*
 * Shows a category screen with three grids (apps, games and an entertainment group), all filled
 * from one category request. onCreate builds the views and calls initDatas. initDatas either shows
 * the retry area when there is no network or asks HttpService for the category JSON, with
 * mHttpHandler as the reply target. The handler passes a finished reply through
 * processHttpResponse to handleJson, which splits the JSON into three lists and gives each grid
 * its own CategoryDataAdapter. Tapping a cell opens a filtered app list, or, for type 2
 * categories, a screen chosen by the category id.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.account.TYActivityGiftAddress;
import com.evnelia.market.activity.feature.ActivityAppDetail;
import com.evnelia.market.activity.feature.ActivityListApp;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Category;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.view.CornerImageView;
import com.evnelia.market.view.FullScreenLoadingView;

import java.util.ArrayList;

public class ActivityTab3Category extends Activity implements ICountInfo{
	private final String TAG=ActivityTab3Category.class.getSimpleName();
	private ImageDownloader mImageDownloader;
	private HttpService mHttpService;
	/**
	 * Set when a load is skipped because there is no network, and cleared when the retry button
	 * starts a new load.
	 */
	private boolean networkFailedBefore = false;
	private LinearLayout mRetryArea;
	private GridView mListViewApps, mListViewGames;
	private FullScreenLoadingView mLoading;
	private TextView mRetryTips;
	private Button mRetryBtn;
	private CategoryDataAdapter mAppAdapter, mGameAdapter;
	/**
	 * Request id sent with the category request; processHttpResponse matches replies on it and
	 * ignores any other id.
	 */
	private final int HTTP_REQUEST_ID_GETCATEGORY = 1001;
	/**
	 * Category ids that get special handling for type 2 categories in the cell click listener;
	 * tapping any other type 2 id does nothing.
	 */
	private final int ID_XUNFEI_RING = 31;
	private final int ID_CHINA_BOOK = 32;
	/**
	 * Prefix for getActivityType; onCreate sets it to an empty string, so the type reported is
	 * "15".
	 */
	private String parentType;

	/**
	 * Entertainment section: a grid plus the header text and divider lines around it, all hidden
	 * together when its list is empty.
	 */
	private GridView entertainmentGridView;
	private CategoryDataAdapter mEntertainmentAdapter;
	private View entertainmentLineUpView;
	private TextView entertainmentTxt;
	private View entertainmentLineDownView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Shared image loader from the application object, used by the adapter to fill each cell's
		// icon.
		mImageDownloader = ((MarketApplication) getApplication()).getImageDownloader();
		mHttpService = HttpService.getInstance(this);
		setContentView(R.layout.ty_sub_category_layout2);
		parentType = "";
		// Views must be looked up before initDatas, because initDatas touches the retry area and
		// the loading view.
		initView();
		initDatas();
	}
	
	private void initView(){
		Log.i(TAG, "initView");
		mListViewApps = (GridView) findViewById(R.id.ty_sub_category_listview_app);
		mListViewApps.setFocusable(false);
		mListViewGames = (GridView) findViewById(R.id.ty_sub_category_listview_game);
		mListViewGames.setFocusable(false);
		
		mRetryArea = (LinearLayout) findViewById(R.id.retry_layout);
		mRetryTips = (TextView) findViewById(R.id.offline_hint);
		mRetryBtn = (Button) findViewById(R.id.retry_button);
		mRetryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads only when the network is back; the hint switches to a connecting text,
				// and the retry area stays until handleJson hides it.
				if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
					mRetryTips.setText(R.string.connecting);
					initDatas();
					networkFailedBefore = false;
				} else {
					Toast.makeText(getApplicationContext(), R.string.retry_failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		mLoading = (FullScreenLoadingView) findViewById(R.id.category_http_loading);
		// The loading cover is visible from the start. It is hidden when no network is found, when
		// the request fails, or once handleJson processes a non-empty reply.
		mLoading.setVisibility(View.VISIBLE);

		entertainmentGridView = (GridView) findViewById(R.id.id_category_entertainment);
		entertainmentGridView.setFocusable(false);
		entertainmentLineUpView = findViewById(R.id.id_entertainment_line_up);
		entertainmentTxt = (TextView) findViewById(R.id.id_entertainment_txt);
		entertainmentLineDownView = findViewById(R.id.id_entertainment_line_down);
	}
	
	private void initDatas(){
		Log.i(TAG, "initDatas");
		if (!NetworkUtil.isNetworkAvailable(this)) {
			// show the retry area if it is hidden, otherwise leave it as it is
			mRetryArea.setVisibility(mRetryArea.getVisibility() == View.GONE ? View.VISIBLE
					: mRetryArea.getVisibility());
			mLoading.setVisibility(View.GONE);
			networkFailedBefore = true;
		} else {
			// The reply arrives later on mHttpHandler as a QueuedRequest tagged with this id.
			mHttpService.requestTYCategory(mHttpHandler, HTTP_REQUEST_ID_GETCATEGORY);
		}
	}

	/**
	 * Builds all three grids from one JSON string, using selector 1 for apps, 0 for games and 2
	 * for entertainment. An empty or null string changes nothing, so the loading view stays up.
	 * Each list sets the retry area in turn, so later lists decide: empty apps but non-empty games
	 * ends with the area hidden. Any exception is printed, and the remaining steps are skipped.
	 */
	private void handleJson(String json){
		try{
			if (!TextUtils.isEmpty(json)) {
				Log.i(TAG, "handleJson");
				ArrayList<Category> mAppDatas = JsonUtils.getTYCategoryList(json, 1);
				ArrayList<Category> mGameDatas = JsonUtils.getTYCategoryList(json, 0);
				if(null!=mAppDatas && mAppDatas.size()>0){
					mAppAdapter = new CategoryDataAdapter(getApplicationContext(), mAppDatas);
					mListViewApps.setAdapter(mAppAdapter);
					mRetryArea.setVisibility(View.GONE);
				}else{
					mRetryArea.setVisibility(View.VISIBLE);
					mRetryTips = (TextView) findViewById(R.id.offline_hint);
				}
				if(null!= mGameDatas && mGameDatas.size()>0){
					mGameAdapter = new CategoryDataAdapter(getApplicationContext(), mGameDatas);
					mListViewGames.setAdapter(mGameAdapter);
					mRetryArea.setVisibility(View.GONE);
				}else{
					mRetryArea.setVisibility(View.VISIBLE);
					mRetryTips = (TextView) findViewById(R.id.offline_hint);
				}
				ArrayList<Category> mEntertainmentDatas = JsonUtils.getTYCategoryList(json, 2);
				if (null != mEntertainmentDatas && mEntertainmentDatas.size() > 0) {
					for (int i = 0; i < mEntertainmentDatas.size(); i++) {
						Category category = mEntertainmentDatas.get(i);
						Log.i(TAG, "name=" + category.name + "/" + category.id);
					}
				}
				if (null != mEntertainmentDatas && mEntertainmentDatas.size() > 0) {
					Log.i(TAG, "size=" + mEntertainmentDatas.size());
					mEntertainmentAdapter = new CategoryDataAdapter(getApplicationContext(), mEntertainmentDatas);
					entertainmentGridView.setAdapter(mEntertainmentAdapter);
					mRetryArea.setVisibility(View.GONE);
				}else {
					// An empty entertainment list hides the whole section, header and dividers
					// included, instead of leaving an empty grid.
					entertainmentLineUpView.setVisibility(View.GONE);
					entertainmentTxt.setVisibility(View.GONE);
					entertainmentLineDownView.setVisibility(View.GONE);
					entertainmentGridView.setVisibility(View.GONE);
				}
				// Reached only for non-empty JSON whose parsing did not throw.
				mLoading.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * what 0 means the request failed: a fixed error toast shows and the retry area replaces the
	 * loading view. what 1 with a non-null obj carries the finished QueuedRequest.
	 */
	private Handler mHttpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				GlobalUtil.shortToast(ActivityTab3Category.this, "网络错误");
				mLoading.setVisibility(View.GONE);
				mRetryArea.setVisibility(View.VISIBLE);
			}
			if (msg.what == 1 && msg.obj != null) {
				HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
				processHttpResponse(qr);
			}
		}
	};
	private void processHttpResponse(HttpManager.QueuedRequest qr) {
		switch (qr.requestId) {
		case HTTP_REQUEST_ID_GETCATEGORY:
			// The result is cast to a String, and a null result passes to handleJson, which
			// ignores it.
			String mJson = (String) qr.result;
			Log.i(TAG, "processHttpResponse " + mJson);
			handleJson(mJson);
			break;
		}
	}

	@Override
	public String getActivityName() {
		return null;
	}

	@Override
	public String getActivityType() {
		// Sent as the parent_type extra to the screens opened from the grid.
		return parentType + "15";
	}
	
	/**
	 * Grid adapter over one category list. Each cell shows the category's icon and name, opens a
	 * screen on tap, and picks divider lines as for a two-column layout.
	 */
	public class CategoryDataAdapter extends BaseAdapter {
		ArrayList<Category> categorys;
		LayoutInflater inflater;

		public CategoryDataAdapter(Context context, ArrayList<Category> datas) {
			categorys = datas;
			// getView needs this inflater to create new cells, so a non-null context is required.
			if (context != null) {
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}

		@Override
		public int getCount() {
			return categorys.size();
		}

		@Override
		public Object getItem(int position) {
			return categorys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled cell carries its ViewHolder in the tag, so child views are looked up only
			// once per cell.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.ty_category_list_item2,
						parent, false);
				holder.asset_category = (RelativeLayout)convertView.findViewById(R.id.category_asset_item);
				holder.icon = (CornerImageView) convertView
						.findViewById(R.id.category_listitem_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.category_listitem_title);
				holder.reghtLine = convertView.findViewById(R.id.right_line);
				holder.bottomLine = convertView.findViewById(R.id.bottom_line);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Category g = categorys.get(position);
			mImageDownloader.download(g.iconUrl, holder.icon, ImageDownloader.IMAGE_TYPE_ICON_BIG);
			
			holder.title.setText(g.name);
			// The listener is set again on every bind so it captures this position's category, not
			// the one the recycled cell showed before.
			holder.asset_category.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Type 2 categories open a dedicated screen by id. The ring id goes to
					// TYActivityGiftAddress with a title. The book id starts the installed reader
					// app directly, or opens its detail page in this market when it is not
					// installed. All other types open ActivityListApp filtered by the category id.
					if(g.type == 2 ){
						Log.d("CDY",""+g.name);
						String ring = getApplicationContext().getResources()
								.getString(R.string.ring);
						if(g.id == ID_XUNFEI_RING){
							Intent intent = new Intent(getApplicationContext(),TYActivityGiftAddress.class);
							intent.putExtra("asset_title", ring);
							startActivity(intent);
						}else if(g.id ==ID_CHINA_BOOK){
							if (PackageInfoUtil.isInstalled(getApplicationContext(), "com.chineseall.tianyu.singlebook")) {
								Intent intent = new Intent();  
								// An explicit component with the MAIN action starts the external
								// app at a fixed activity.
								ComponentName comp =new ComponentName("com.chineseall.tianyu.singlebook", "com.chineseall.reader.ui.FlashActivity");  
				                intent.setComponent(comp);  
				                intent.setAction("android.intent.action.MAIN");  
				                startActivity(intent);
								}else {
									Intent intent = new Intent();
									 intent.setClassName(getApplicationContext(),ActivityAppDetail.class.getName());
									 intent.putExtra("package_name", "com.chineseall.tianyu.singlebook");
									 intent.putExtra("asset_title", getResources().getString(R.string.ebook));
									 intent.putExtra("parent_type", getActivityType());
									 startActivity(intent);
							}
						}
					}else{
						Intent intent = new Intent(getApplicationContext(), ActivityListApp.class);
						intent.putExtra("list_type", "app.list.category.ty");
						intent.putExtra("ty_category_id", g.id);
						intent.putExtra("ty_title", g.name);
						intent.putExtra("parent_type", getActivityType());
						startActivity(intent);
					}
				}
			});
			
			try {
				// Odd positions are right-hand cells: they lose the right divider and use the
				// right-side bottom divider. Even positions use the left one.
				if(position%2 !=0){
					holder.reghtLine.setVisibility(View.GONE);
					holder.bottomLine.setBackgroundResource(R.drawable.divider_grid_right);
				}else{
					holder.bottomLine.setBackgroundResource(R.drawable.divider_grid_left);
				}
				
				// Hides the bottom divider on the last row. With an even count, the last row's
				// left cell is at size-2, so for 6 items positions 4 and 5 lose it. With 5 items
				// only position 4, alone on its row, does.
				if(categorys.size() % 2 == 0 && position+1 == categorys.size() -1){
					holder.bottomLine.setVisibility(View.GONE);
				}
				if(position+1 == categorys.size()){
					holder.bottomLine.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	};
	
	
	/**
	 * Child views of one grid cell, stored as that cell's tag.
	 */
	class ViewHolder {
		RelativeLayout asset_category;
		CornerImageView icon;
		TextView title;
		View reghtLine;
		View bottomLine;
		
	}
}
