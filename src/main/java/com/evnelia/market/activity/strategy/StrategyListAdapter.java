/*
 * Adapts a list of guide items to list rows. Each row layout is inflated only when no recycled
 * view is supplied, its subviews are cached in a ViewHolder stored as the view's tag, and
 * buildView then fills that holder from the item at the given position.
 */
package com.evnelia.market.activity.strategy;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendalia.data.content.raw.strategy.HjStrategyListItem;
import com.weldarix.tycushotapps.R;

import java.util.List;

public class StrategyListAdapter extends BaseAdapter {

	/**
	 * Caches row subviews so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		  private TextView title, ctime, author, keywords, vcount;
		  private LinearLayout layout_content;
		  private RelativeLayout layout_time;
		  }

	private Context mContext;

	/**
	 * Kept by reference, not copied, so getCount always reflects the caller's latest additions.
	 */
	public List<HjStrategyListItem> mList;
	private LayoutInflater mInflater;

	public StrategyListAdapter(Context context, List<HjStrategyListItem> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are not stable once items change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated with a null parent, then tagged with its holder; recycled views already carry a
		// holder and only need buildView.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();

			mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.asset_list_strategy_item,
					null);
			holder.title = (TextView) convertView
					.findViewById(R.id.strategy_title);
			holder.ctime = (TextView) convertView
					.findViewById(R.id.strategy_time);

			holder.author = (TextView) convertView
					.findViewById(R.id.strategy_author);
			holder.keywords = (TextView) convertView
					.findViewById(R.id.strategy_keywords);
			holder.vcount = (TextView) convertView
					.findViewById(R.id.strategy_count);
			holder.layout_content = (LinearLayout) convertView
					.findViewById(R.id.layout_content);
			holder.layout_time = (RelativeLayout) convertView
					.findViewById(R.id.layout_time);
			convertView.setTag(holder);
		}

		buildView(position, convertView);
		return convertView;
	}

	private void buildView(int position, View convertView) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		HjStrategyListItem item = mList.get(position);
		// Every row hides the content block and shows the time block.
		holder.layout_content.setVisibility(View.GONE);
		holder.layout_time.setVisibility(View.VISIBLE);
		
		holder.title.setText(item.title);
		String time = (String) DateFormat.format("yyyy-MM-dd", item.ctime);
		holder.ctime.setText(time);
		String athor = item.author;
		// Author and keywords are hidden when empty, so a recycled row never keeps text from the
		// item it showed before.
		if(!TextUtils.isEmpty(athor)){
			holder.author.setText("来源："+item.author);
			holder.author.setVisibility(View.VISIBLE);
		}else{
			holder.author.setVisibility(View.GONE);
		}
		String key_words = item.keywords;
		if(!TextUtils.isEmpty(key_words)){
			holder.keywords.setText("关键词："+item.keywords);
			holder.keywords.setVisibility(View.VISIBLE);
		}else{
			holder.keywords.setVisibility(View.GONE);
		}
		int v_cnt = item.vcount;
		// Counts below 300 are shown raised by 200, for example 50 is displayed as 250; counts of
		// 300 or more are shown unchanged.
		if(v_cnt<300){
			v_cnt+=200;
		}
		holder.vcount = (TextView) convertView.findViewById(R.id.strategy_count);
		holder.vcount.setText("浏览次数："+v_cnt);
		
	}

	
}
