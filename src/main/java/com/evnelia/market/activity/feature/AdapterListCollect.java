/*
 * Backs a list of collected assets, where each row shows an icon, a name, a five-star score strip
 * and a button that removes the asset. Pressing the button removes the item from the shared list
 * and deletes the matching package_name row at CollectAppInfo.CONTENT_URI. It then refreshes the
 * list and posts message 0 to the caller's Handler when the list is now empty, or 1 otherwise.
 * Each bind rebuilds the star strip from scratch.
 */
package com.evnelia.market.activity.feature;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.model.Asset;
import com.evnelia.market.provider.CollectAppInfo;
import com.evnelia.market.view.CornerImageView;

import java.util.ArrayList;

public class AdapterListCollect extends BaseAdapter {
	private LayoutInflater inflater = null;
	/**
	 * The adapter holds the caller's list itself, so removals made by the click handler also
	 * change the caller's list.
	 */
	private ArrayList<Asset> list = null;
	
	/**
	 * A scratch array that every initStar call refills; afterwards it holds only the stars of the
	 * row bound last.
	 */
	private ImageView[] mStarView = new ImageView[5];

	private ContentResolver contentResolver;
	
	private Context context;
	
	/**
	 * Receives what=0 after the last item is removed and what=1 after any other removal.
	 */
	private Handler mHandler;

	ImageDownloader mImageDownloader;
	MarketApplication mMarketApplication;

	public AdapterListCollect(ArrayList<Asset> list, Context context, Handler mHandler) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		mImageDownloader = new ImageDownloader(context);
		this.mHandler=mHandler;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		final Asset item = (Asset) getItem(position);
		// A row is inflated and its views cached in a ViewHolder only when no recycled view is
		// offered; otherwise the holder cached in the view's tag is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.asset_collect_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.thumbnail = (CornerImageView) convertView.findViewById(R.id.thumbnail);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.star_layout = (LinearLayout) convertView.findViewById(R.id.star_layout);
			viewHolder.collect = (ImageView) convertView.findViewById(R.id.collect_iv);
			viewHolder.packagename=item.pkgName;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		
		// The listener is set again on every bind, so it captures this row's item and position
		// instead of those from an earlier use of the recycled view.
		viewHolder.collect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    contentResolver = context.getContentResolver();
		        Uri uri = CollectAppInfo.CONTENT_URI;
		        String packageName = item.pkgName;
                list.remove(position);
		        contentResolver.delete(uri, "package_name = ?", new String[] {packageName});
		        // The item has already left the list at this point, so the refresh and the isEmpty
		        // check below both see the reduced count.
		        notifyDataSetChanged();
		        if(list.isEmpty()){
		        	mHandler.obtainMessage(0).sendToTarget();
		        }else{
		        	mHandler.obtainMessage(1).sendToTarget();
		        }
		        Toast.makeText(context, item.name+"已取消收藏", Toast.LENGTH_SHORT).show();
			}
		});
		viewHolder.title.setText(item.name);
		viewHolder.collect.setImageResource(R.drawable.ic_list_fvourite);
		
		
		mImageDownloader.download(item.iconUrl, viewHolder.thumbnail, ImageDownloader.IMAGE_TYPE_ICON);

		initStar(viewHolder.star_layout, item.score);
		return convertView;
	}

	/**
	 * Lights the first score stars and dims the rest: score 3 gives three normal and two disabled
	 * stars, 0 or less dims all five, and 5 or more lights all. Each star gets a 2dp right margin,
	 * e.g. 4px at density 2.0.
	 */
	private void initStar(LinearLayout starLayout, int score) {
		starLayout.setVisibility(View.VISIBLE);
		// Old stars are cleared first because a recycled row still holds the five from its
		// previous bind.
		starLayout.removeAllViews();
		for (int i = 0; i < 5; i++) {
			mStarView[i] = new ImageView(context);
			if (i < score) {
				mStarView[i].setBackgroundResource(R.drawable.recommend_star_normal);
			} else {
				mStarView[i].setBackgroundResource(R.drawable.recommend_star_disable);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, this.context.getResources().getDisplayMetrics());
			params.rightMargin = (int) widthPx;
			starLayout.addView(mStarView[i], params);
		}
	}

	static class ViewHolder {
		
		CornerImageView thumbnail;
		TextView title;
		TextView version;
		TextView size;
		TextView descripTV;
		
		LinearLayout star_layout;
		ImageView collect;
		
		String packagename;
	}
}
