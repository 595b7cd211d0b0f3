/*
 * Binds MessageContent rows to list items for both message fragments. A fragment hands it a
 * MessageContent through setInboxMessageContent and then calls notifyDataSetChanged. getCount
 * sizes the list from that object, and getView fills each row from the element at the same index,
 * reusing row views through a ViewHolder kept in the view tag. The mode given at construction
 * decides whether the details text is shown.
 */
package com.evnelia.market.activity.account;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.model.account.MessageContent;
import com.evnelia.market.util.TimeUtil;

import java.util.ArrayList;

/**
 * 个人消息adapter
 * 
 */
public class PersonalMageAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private MessageContent mMessageContent;
	/**
	 * Value 2 shows the details line in each row; any other value hides it.
	 */
	private int mMode ;

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public PersonalMageAdapter(Context context, int mode) {
		this.mContext = context;
		this.mMode = mode;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 设置MessageContent
	 * 
	 * @param messageContent
	 */
	public void setInboxMessageContent(MessageContent messageContent) {
		mMessageContent = messageContent;
	}

	/**
	 * 获得大小
	 */
	@Override
	public int getCount() {
		int count = 0;
		if(mMessageContent != null){
			// List size wins when the list has rows; otherwise a positive total is used. For
			// example, an empty list with total 5 gives 5 rows, which getView leaves unbound
			// because it fills rows only from a non-empty list. With no content set, the count is
			// 0.
			if(mMessageContent.getSubNewsList() != null && mMessageContent.getSubNewsList().size() > 0){
				count = mMessageContent.getSubNewsList().size();
			}else if(mMessageContent.total > 0){
				count = mMessageContent.total;
			}
		}
		return count;
	}

	/**
	 * Always returns null; items are not exposed through the adapter.
	 * 
	 * @param position
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Get the row id associated with the specified position in the list.
	 * 
	 * @param position
	 */
	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so an id names a slot, not a particular message.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated and its four child views are looked up once and cached in the tag.
		// A recycled row takes its holder back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.ty_account_personal_message_adapter, parent, false);
			viewHolder.title = (TextView) convertView.findViewById(R.id.id_title);
			viewHolder.time = (TextView) convertView.findViewById(R.id.id_time);
			viewHolder.content = (TextView) convertView.findViewById(R.id.id_gift_content);
			viewHolder.redIv = (ImageView) convertView.findViewById(R.id.id_wanning_badge_view);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			ArrayList<MessageContent.SubInboxMessageContent> InboxMessageList = mMessageContent.getSubNewsList();
			if (InboxMessageList != null && InboxMessageList.size() > 0) {
				MessageContent.SubInboxMessageContent subContent = InboxMessageList.get(position);
				viewHolder.title.setText(subContent.title);
				viewHolder.content.setClickable(false);
				// Visibility is set in both branches because a recycled row may carry either
				// state.
				if (mMode == 2) {
					viewHolder.content.setVisibility(View.VISIBLE);
					viewHolder.content.setText(subContent.details);
				}else{
					viewHolder.content.setVisibility(View.GONE);
				}
				Log.i("zzw", "getView size-" + InboxMessageList.size() +" /" + subContent.isSeen);
				// Unseen messages show the red badge. Both branches set visibility, since recycled
				// rows keep their previous badge state.
				if(subContent.isSeen){
					viewHolder.redIv.setVisibility(View.GONE);
				}else{
					viewHolder.redIv.setVisibility(View.VISIBLE);
				}
				viewHolder.time.setText(TimeUtil.format(subContent.start));

			}

		} catch (IndexOutOfBoundsException e) {
			// Any exception during binding is printed, and the row is returned showing whatever it
			// already held.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class ViewHolder {
		public TextView content,time,title;
		public ImageView redIv;
	}
}
