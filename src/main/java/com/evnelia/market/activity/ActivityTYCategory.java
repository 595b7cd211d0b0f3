/*
 * Shows the top level of a category list, loading its JSON from a cache file when that file holds
 * usable content and otherwise from the server through HttpService. The server reply arrives as a
 * Message on mHttpHandler, is parsed by handleJson into datas and bound to the list by
 * inflateListViews, and only a reply that parsed is written back to the cache file through
 * GlobalUtil.exeSyncTask. With no network a retry area is shown, and its button reruns initDatas.
 * Tapping a row forwards the whole JSON and the row position to ActivitySubCategory and logs a
 * Umeng event.
 */
package com.evnelia.market.activity;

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
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.umeng.analytics.MobclickAgent;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Category;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.view.FullScreenLoadingView;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityTYCategory extends Activity {
	Intent mIntentGame;
    Intent mIntentApp;
    HttpService mHttpService;
    ImageDownloader mImageDownloader;
    String mJson;
    // Http result Handler.
    Handler mHttpHandler;
    LinearLayout mRetryArea;
    TextView mRetryTips;
    // Retry Button
    Button mRetryBtn;
    // http request OnLoading
    FullScreenLoadingView mLoading;
    ListView mListView;
    /**
     * Request path; its hashCode names the cache file, and since String.hashCode is fixed by the
     * Java specification the file name stays the same across runs.
     */
    private String url = "ty/main/category";
    private String filePath = MarketConstants.TY_CATE_FILE_DIR + "/" + Integer.toHexString(url.hashCode());
    /**
     * Last parsed list; null until a parse succeeds or after one fails, and the handler checks it
     * to decide whether to cache the reply.
     */
    ArrayList<Category> datas = null;
    private final int HTTP_REQUEST_ID_GETCATEGORY = 1001;
    /**
     * Shared across clicks and never cleared, so each Umeng event carries every click_index key
     * recorded so far: tapping row 0 then row 2 sends both click_index_0 and click_index_2 with
     * the second event.
     */
    HashMap<String, String> map = new HashMap<String, String>(); // umeng event collect key,value
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("devtag","ActivityTYCategory_onCreate");
		initComponents();
	   	// Still ahead of setContentView, as Android requires; initComponents touches no views, so
	   	// it can run first.
	   	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ty_categorylist_layout);	
		initViews();
		initActions();
		initDatas();
	}
	
	private void initActions() {
		mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry with no network only shows a toast; otherwise initDatas runs again,
                // which checks the cache file before asking the server.
                if (!NetworkUtil.isNetworkAvailable(ActivityTYCategory.this)) {
                    GlobalUtil.shortToast(ActivityTYCategory.this, R.string.retry_failed);
                } else {
                    mRetryTips.setText(R.string.connecting);
                    initDatas();
                }
            }
        });
	}

	private void initViews() {
		mRetryArea = (LinearLayout) findViewById(R.id.retry_layout);
        mRetryTips = (TextView) findViewById(R.id.offline_hint);
        mRetryBtn = (Button) findViewById(R.id.retry_button);
        mLoading = (FullScreenLoadingView)findViewById(R.id.category_http_loading);
	}

	private void initComponents() {
		mHttpService = HttpService.getInstance(this);
    	// Created in onCreate on the UI thread, so handleMessage runs there and can change views
    	// directly.
    	mHttpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 0: request error, 1: request result
                if (msg.what == 0) {
                	GlobalUtil.shortToast(ActivityTYCategory.this, "网络错误");
                	mLoading.setVisibility(View.GONE);
                	mRetryArea.setVisibility(View.VISIBLE);
                }

                // A what of 1 with a null obj is ignored, leaving the loading view as it was.
                if (msg.what == 1 &&
                    msg.obj != null) {
                    final HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
                    processHttpResponse(qr);                    
                }
            }
            
            private void processHttpResponse(final HttpManager.QueuedRequest qr) {
                // Only request id 1001 is handled; replies with any other id are dropped.
                switch (qr.requestId) {
	                case HTTP_REQUEST_ID_GETCATEGORY:{
		                final String json = (String)qr.result;
		                handleJson(json);
		                // The cache write goes to GlobalUtil.exeSyncTask as a Runnable, and only for
		                // a body that parsed into categories. The list is built from the in-memory
		                // string, not from the file.
		                if (datas != null) {
		                GlobalUtil.exeSyncTask(new Runnable() {
						@Override
						public void run() {
							FileUtil.writeJsonToFile(filePath, json);
							}
						});
		                }
		                
	            	break;
	                }
    
                default:
                    break;
                }
            }
        };
        mImageDownloader = ((MarketApplication) getApplicationContext())
        .getImageDownloader();
	}

	/**
	 * Cache first: a cache file with real content is parsed at once and no request is sent.
	 */
	private void initDatas() {
		String json = "";
		boolean requestServer = false;
		
		if(FileUtil.isFileRight(filePath)){
			json = FileUtil.getJsonFromFile(filePath, "{}");
			// Length 0 or 2 counts as no data, for example an empty file or the two characters {}
			// that are also passed as the fallback here; either case sends a server request.
			if(json.length() == 0 || json.length() == 2){
				requestServer = true;
			}
		}else{
			requestServer = true;
		}
		
		if(!requestServer){
			handleJson(json);
		}else{
			if (!NetworkUtil.isNetworkAvailable(ActivityTYCategory.this)) {
				// Only a GONE retry area is made VISIBLE, while INVISIBLE or VISIBLE stays as it
				// is; no request is sent, so the retry button is the way to load.
				mRetryArea.setVisibility(mRetryArea.getVisibility() == View.GONE ? View.VISIBLE : mRetryArea.getVisibility());
            }else{
            	// Same visibility rule for the loading view; the request id matches the case
            	// handled in processHttpResponse.
            	mLoading.setVisibility(mLoading.getVisibility() == View.GONE ? View.VISIBLE : mLoading.getVisibility());
            	mHttpService.requestTYCategory(mHttpHandler, HTTP_REQUEST_ID_GETCATEGORY);
            	
            }
		}
	}
	
	private void handleJson(String json) {
		Log.i("json", json);
		// Kept raw because every row click forwards the whole string, not a single category, to
		// ActivitySubCategory.
		mJson = json;
		// Parsed with -1 here; ActivitySubCategory parses the same string with a row index
		// instead.
		datas = JsonUtils.getTYCategoryList(json, -1);
		if(datas == null){
			GlobalUtil.shortToast(ActivityTYCategory.this,"服务器返回数据出错");
		}else{
		inflateListViews();
		}
	}

	private void inflateListViews() {
		mLoading.setVisibility(View.GONE);
		// Both branches yield GONE, so the retry area is hidden whatever its state.
		mRetryArea.setVisibility(mRetryArea.getVisibility() == View.GONE ? View.GONE : View.GONE);
	    // The list view is looked up here rather than in initViews and is made visible only once
	    // there is data.
	    mListView = (ListView) findViewById(R.id.ty_category_listview);
	    CategoryDataAdapter adapter = new CategoryDataAdapter(datas);
	    mListView.setAdapter(adapter);
	    mListView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
    class ViewHolder {  
        RelativeLayout 	asset_category;
    	ImageView 		icon;  
        TextView 		title;  
		ImageView 		arrow_right;
    }  
    
    public class CategoryDataAdapter extends BaseAdapter{
		
    	ArrayList<Category> categorys;
    	LayoutInflater inflater;
    	
    	public CategoryDataAdapter(ArrayList<Category> datas){
    		this.categorys = datas;
    		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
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
			ViewHolder holder = null;
			// Same recycling as the sub-category adapter: inflate and tag a ViewHolder once, then
			// reuse the tag.
			if(convertView == null){
				 holder = new ViewHolder();
				 convertView = inflater.inflate(R.layout.category_list_item_ty, parent, false);
				 holder.asset_category =(RelativeLayout)convertView.findViewById(R.id.category_asset_item);
				 holder.icon = (ImageView)convertView.findViewById(R.id.category_listitem_icon);
				 holder.title = (TextView)convertView.findViewById(R.id.category_listitem_title);
				 holder.arrow_right = (ImageView)convertView.findViewById(R.id.category_listitem_arrow);
				 convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			final Category category = categorys.get(position);
			mImageDownloader.download(category.iconUrl, holder.icon, ImageDownloader.IMAGE_TYPE_ICON); 
			holder.title.setText(category.name);
			// Rebinding the listener on each call keeps recycled rows pointing at their current
			// position and category.
			holder.asset_category.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ActivityTYCategory.this, ActivitySubCategory.class);
	            	intent.putExtra("json", mJson);
	            	// ActivitySubCategory parses the forwarded JSON with this index to build its
	            	// own list.
	            	intent.putExtra("index", position);
	            	intent.putExtra("title", category.name);
	              	startActivity(intent);    
	              	map.put("click_index_"+position, category.name);
                    // umeng log
                    MobclickAgent.onEvent(ActivityTYCategory.this, "feilei_listview_click", map);
				}
			});
			convertView.setBackgroundResource(R.drawable.list_selector_white);
			return convertView;
		}
    	
    }
    
}
