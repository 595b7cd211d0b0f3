/*
 * Shows one level below the category list: the parent screen's JSON, a row index and a title
 * arrive as intent extras, the JSON is parsed into Category rows for that index, and each row
 * opens an app list for its category. onCreate must run handleIntent before initViews, since the
 * header reads mTitle, and initViews before handleJson, since the parsed list is bound to
 * mListView. A missing intent or an empty JSON string shows a short toast and finishes the screen.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.feature.ActivityListApp;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Category;
import com.evnelia.market.util.GlobalUtil;

import java.util.ArrayList;

public class ActivitySubCategory extends Activity {

	ListView mListView;
	ArrayList<Category> mDatas;
	CategoryDataAdapter mAdapter;
	ImageDownloader mImageDownloader;
	/**
	 * Whole category JSON handed over by ActivityTYCategory; this screen parses it and fetches
	 * nothing itself.
	 */
	String mJson;
	/**
	 * Row position tapped in ActivityTYCategory; defaults to 1 when the extra is absent.
	 */
	int index;
	String mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mImageDownloader = ((MarketApplication)getApplicationContext()).getImageDownloader();
		
		handleIntent();
		setContentView(R.layout.ty_sub_category_layout);	
		initViews();
		handleJson(mJson);
	}
	
	private void handleJson(String json){
		
		// Checks the mJson field filled by handleIntent; null and "" both count as empty and close
		// the screen.
		if(TextUtils.isEmpty(mJson)){
			GlobalUtil.shortToast(this, "参数不正确");
			finish();
			return;
		}
		// Parsed with the intent's index, while ActivityTYCategory parses the same string with -1;
		// a null result leaves the list without an adapter.
		mDatas = JsonUtils.getTYCategoryList(mJson, index);
		if(mDatas != null){
			mAdapter = new CategoryDataAdapter(mDatas);
			mListView.setAdapter(mAdapter);
		}
	}
	
	private void initViews() {
		initHeader();
		mListView = (ListView)findViewById(R.id.ty_sub_category_listview);

	}

	private void initHeader() {
		RelativeLayout left = (RelativeLayout)findViewById(R.id.header_left_btn);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView title = (TextView)findViewById(R.id.header_title_tv);
		// A missing title extra shows an empty header rather than passing null to setText.
		title.setText(mTitle == null? "":mTitle);
	}

	private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
        	mJson = intent.getStringExtra("json");
        	mTitle = intent.getStringExtra("title");
        	index = intent.getIntExtra("index", 1);
        	
        }else{
        	GlobalUtil.shortToast(this, "参数不正确");
        	finish();
        }
    }
	
	class ViewHolder {  
        RelativeLayout 	asset_category;
    	ImageView 		icon;  
        TextView 		title;  
		ImageView 		arrow_right;
    }  
	
	public class CategoryDataAdapter extends BaseAdapter {
		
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
			// the first time, and later calls reuse that tag.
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
			// The listener is rebound on every call so a recycled row opens the category now at
			// this position, not the one it first showed.
			holder.asset_category.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ActivitySubCategory.this, ActivityListApp.class);
	            	// Fixed list type that, together with the category id, tells ActivityListApp
	            	// which app list to load.
	            	intent.putExtra("list_type", "app.list.category.ty");
	            	intent.putExtra("ty_category_id", category.id);
	            	intent.putExtra("ty_title", category.name);
	              	startActivity(intent);      
				}
			});
			convertView.setBackgroundResource(R.drawable.list_selector_white);
			return convertView;
		}
	}
}
