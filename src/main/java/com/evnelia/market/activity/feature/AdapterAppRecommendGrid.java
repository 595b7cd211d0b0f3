/*
 * An adapter that feeds a grid with app entries from a list of Asset items. The constructor keeps
 * an even number of entries and fetches the application's shared image downloader. getView
 * inflates a row or reuses a recycled one, using a ViewHolder kept in the view's tag to skip
 * repeated lookups. It then fills the icon, name and size, and sets a click that opens the detail
 * screen with the page item for that position.
 */
package com.evnelia.market.activity.feature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.util.GlobalUtil;

import java.util.List;

public class AdapterAppRecommendGrid extends BaseAdapter {

	private Context mContext;
	private List<Asset> mAssets;
	private LayoutInflater inflater;
	private ImageDownloader imageDownloader;
	private Page mPage;

	public AdapterAppRecommendGrid(Context context, List<Asset> assets,
			Page page) {
		// 判断是否过滤掉最后一个元素
		int size = (assets != null) ? assets.size() : 0;
		// An odd count drops the last entry: 5 assets become subList(0, 4), so 4 are shown, and
		// that view shares the caller's list.
		if (assets != null && size % 2 != 0) {
			mAssets = assets.subList(0, size - 1);
		} else {
			mAssets = assets;
		}

		mContext = context;
		mPage = page;
		inflater = LayoutInflater.from(context);
		// The cast requires the application context to be a MarketApplication, or it throws
		// ClassCastException.
		MarketApplication application = (MarketApplication) context
				.getApplicationContext();
		imageDownloader = application.getImageDownloader();
	}

	@Override
	public int getCount() {
		return (mAssets != null) ? mAssets.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mAssets == null) ? null : mAssets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled view whose tag is not a ViewHolder is not reused; a fresh one is inflated
		// instead.
		if (null == convertView || !(convertView.getTag() instanceof ViewHolder)) {
			viewHolder = new ViewHolder();
			convertView = inflater
					.inflate(R.layout.app_recommend_grid_item, null);
			initViewHolder(viewHolder, convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// This relies on mAssets being non-null, which holds whenever getCount is above zero.
		final Asset item = mAssets.get(position);
		if (item != null) {
			imageDownloader.download(item.iconUrl, viewHolder.thumbnail, ImageDownloader.IMAGE_TYPE_ICON);
			viewHolder.title.setText(item.name);
			viewHolder.size.setText(item.sizeStr);

			// The listener is set again on each bind, so a recycled view opens the item and
			// position it now shows.
			viewHolder.gridItemLay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GlobalUtil.startDetailActivity(mContext, item,
							Page.getPageItem(mPage, position).getPage(), "");
				}
			});
		}

		return convertView;
	}

	private void initViewHolder(ViewHolder holder, View convertView) {
		holder.gridItemLay = (RelativeLayout) convertView
				.findViewById(R.id.app_recommend_grid_item_lay);
		holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.size = (TextView) convertView.findViewById(R.id.size);
	}

	private static class ViewHolder {
		RelativeLayout gridItemLay;
		ImageView thumbnail;
		TextView title;
		TextView size;
	}

}
