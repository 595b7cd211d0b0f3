/*
 * Shows two grids of categories built from a JSON string that must be passed in with setJson
 * before the view is created. onCreate takes the host activity, context and shared image
 * downloader. onCreateView inflates the layout, finds both grids and then parses the JSON twice:
 * with argument 1 for the first grid and 0 for the second. Each non-null list gets its own
 * CategoryDataAdapter. Each cell loads its icon through the downloader, and a tap opens
 * ActivityListApp with that category's id and name.
 */
package com.evnelia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.feature.ActivityListApp;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Category;

import java.util.ArrayList;

public class TYCategoryFragment extends Fragment {



	private TYCategoryActivity activity;
	private View freagmentView;
	private GridView mListViewApps;

	private MarketApplication mMarketApplication;
	private Context mContext;
	private ImageDownloader mImageDownloader;

	private int mTagIndex = 0;

	private CategoryDataAdapter mAppAdapter;
	private CategoryDataAdapter mGameAdapter;
	private String mJson;
	
	private GridView mListViewGames;

	public TYCategoryFragment() {

	}

	public void setTagIndex(int index) {
		mTagIndex = index;
	}

	public void setJson(String iJson) {
		mJson = iJson;
	}
	
	public String getJson(){
		return mJson;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a TYCategoryActivity; any other host makes this cast throw
		// ClassCastException.
		activity = (TYCategoryActivity) getActivity();
		mContext = activity;
		mMarketApplication = (MarketApplication) activity.getApplication();
		// One downloader serves the icons of every row in both grids.
		mImageDownloader = mMarketApplication.getImageDownloader();
	}

	private void initDatas() {
		handleJson(mJson);
	}

	

	public void updateView(Context context, ArrayList<Category> iDatas) {
		mContext = context;
		// Uses the context-taking constructor, so the inflater comes from the given context and
		// stays null if that context is null. Before onCreateView the grid is null and the adapter
		// is kept but not attached.
		mAppAdapter = new CategoryDataAdapter(context, iDatas);
		if (mListViewApps != null)
			mListViewApps.setAdapter(mAppAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		freagmentView = inflater.inflate(R.layout.ty_sub_category_layout2, container, false);

		mListViewApps = (GridView) freagmentView.findViewById(R.id.ty_sub_category_listview_app);
		mListViewApps.setFocusable(false);
		
		mListViewGames = (GridView) freagmentView.findViewById(R.id.ty_sub_category_listview_game);
		mListViewGames.setFocusable(false);

		// Runs after both grids are found, because handleJson sets adapters on them directly.
		initDatas();
		return freagmentView;
	}

	

	private void handleJson(String json) {

		// Null or empty JSON leaves both grids with no adapter, so they show nothing.
		if (!TextUtils.isEmpty(json)) {
			ArrayList<Category> mAppDatas = JsonUtils.getTYCategoryList(json, 1);
			ArrayList<Category> mGameDatas = JsonUtils.getTYCategoryList(json, 0);
			
			if (mAppDatas != null) {
				// Only non-null lists reach an adapter, because getCount reads the list's size.
				mAppAdapter = new CategoryDataAdapter(mAppDatas);
				mListViewApps.setAdapter(mAppAdapter);
			}
			
			if (mGameDatas != null) {
				
				mGameAdapter = new CategoryDataAdapter(mGameDatas);
				mListViewGames.setAdapter(mGameAdapter);
			}

		}

	}

	public class CategoryDataAdapter extends BaseAdapter {
		ArrayList<Category> categorys;
		LayoutInflater inflater;

		public CategoryDataAdapter(ArrayList<Category> datas) {
			categorys = datas;
			// Reads the fragment's mContext, which is set in onCreate, so this constructor only
			// works after onCreate.
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public CategoryDataAdapter(Context context, ArrayList<Category> datas) {
			categorys = datas;
			if (context != null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			// Every row reports id 0, so ids do not tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new cell is inflated once and its child views are cached in a ViewHolder tag.
			// Recycled cells reuse that holder and skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.ty_category_list_item, parent, false);
				holder.asset_category = (RelativeLayout) convertView.findViewById(R.id.category_asset_item);
				holder.icon = (ImageView) convertView.findViewById(R.id.category_listitem_icon);
				holder.title = (TextView) convertView.findViewById(R.id.category_listitem_title);
				holder.arrow_right = (ImageView) convertView.findViewById(R.id.category_listitem_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Category category = categorys.get(position);
			// Runs on every bind, recycled cells included, so a reused ImageView is handed this
			// row's URL.
			mImageDownloader.download(category.iconUrl, holder.icon, ImageDownloader.IMAGE_TYPE_ICON_BIG);
			holder.title.setText(category.name);
			// The listener is replaced on each bind so that it captures this position's category,
			// not the one the recycled cell showed before.
			holder.asset_category.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity().getApplicationContext(), ActivityListApp.class);
					// 接收的类型
					intent.putExtra("list_type", "app.list.category.ty");
					// The extras carry a fixed list type string plus this category's id and name.
					intent.putExtra("ty_category_id", category.id);
					intent.putExtra("ty_title", category.name);
					startActivity(intent);
				}
			});

			return convertView;
		}
	}

	/**
	 * Holds a cell's four child views so lookups happen once per inflated cell.
	 */
	class ViewHolder {
		RelativeLayout asset_category;
		ImageView icon;
		TextView title;
		ImageView arrow_right;
	}
}
