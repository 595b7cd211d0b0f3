/*
 * Shows a paged list of comments for the package named by the "packageName" extra. onCreate reads
 * the extra and creates the handler and HttpService. It then builds the list and adapter before
 * the first request, since both must exist when a reply or scroll event arrives. Each reply is
 * parsed, appended to one shared list and used to advance the start offset. Scrolling to the last
 * row asks for the next page unless a request is pending or the end was reached.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.TYCommentItem;
import com.evnelia.market.model.TYCommentResult;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.view.FullScreenLoadingView;

import java.util.ArrayList;

public class ActivityTyListComments extends Activity {

	ListView mCommentsview;
	HttpService mHttpService;
	Handler mHttpHandler;
	FullScreenLoadingView mLoading;

	String packageName;
	/**
	 * Paging state: start is the offset for the next request, size the page size, and total the
	 * count the server reports. Each reply overwrites all three.
	 */
	int start = 0;
	int size = 10;
	int total = 0;
	/**
	 * touchEnd stops further loads once the last page has arrived; isRequesting blocks
	 * scroll-triggered requests while one is in flight.
	 */
	boolean touchEnd = false;
	boolean isRequesting = false;
	/**
	 * Starts null; handle creates it on the first reply and hands it to the adapter, which reports
	 * zero rows until then.
	 */
	ArrayList<TYCommentItem> lists = null;
	CommentAdapter adapter = null;
	
	final int REQUEST_ID_GETCOMMENLIST = 101;
	View mFooterView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent();
		initHandlerAndHttpService();
		setContentView(R.layout.ty_comment_list);
		initViews();
		initDatas();
		initActions();
		startRequest();
	}

	private void handleIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			packageName = intent.getStringExtra("packageName");
		}
	}

	private void startRequest() {
		// Without a package name no request is sent, so the loading view stays up.
		if (packageName != null && !packageName.equals("")) {
			isRequesting = true;
			mHttpService.getTYCommentList(start, size, REQUEST_ID_GETCOMMENLIST,
					mHttpHandler, packageName);
		}
	}

	private void initHandlerAndHttpService() {
		mHttpHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				// Only successful replies (what 1) are processed; other messages are ignored.
				if (msg.what == 1) {
					processResponse(msg);
				}
			}

			private void processResponse(Message msg) {
				if (msg.obj != null) {
					HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
					switch (qr.requestId) {
					case REQUEST_ID_GETCOMMENLIST:
						// Cleared before parsing, so a later scroll can request again even if this
						// page turns out empty.
						isRequesting = false;
						String json = (String) qr.result;
						TYCommentResult result = JsonUtils.getTYCommentList(json);
						// An empty page (size 0) or a missing list changes nothing on screen.
						// Otherwise the loading view gives way to the list before the rows are
						// appended.
						if (result.size != 0 && result.commentList != null) {
							if (mLoading.getVisibility() == View.VISIBLE) {
								mLoading.setVisibility(View.GONE);
							}
							if (mCommentsview.getVisibility() == View.GONE) {
								mCommentsview.setVisibility(View.VISIBLE);
							}
							handle(result);
						}
						break;
					}
				}
			}

		};
		mHttpService = HttpService.getInstance(this);
	}

	/**
	 * Appends the page and moves the offset. The end is reached when size is 0 or the page's last
	 * index equals total. For start 0, size 10, total 25 the check gives 9, so start becomes 10.
	 * For start 16, size 10, total 25 it gives 25, and touchEnd is set.
	 */
	private void handle(TYCommentResult result) {
		if (lists == null) {
			lists = new ArrayList<TYCommentItem>();
			adapter.sDatas = lists;
		}
		lists.addAll(result.commentList);
		adapter.notifyDataSetChanged();

		this.start = result.start;
		this.size = result.size;
		this.total = result.total;
		if (size == 0 || start + size -1 == total) {
			touchEnd = true;
		} else {
			this.start += size;
		}
	}

	private void initActions() {
		mCommentsview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page only when the last row is visible, no request is
				// pending, and the end has not been reached.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& !touchEnd && !isRequesting) {
					startRequest();
				}

			}
		});
	}

	private void initDatas() {
		// lists is still null here, so the adapter starts empty and handle supplies the list
		// later.
		adapter = new CommentAdapter(lists);
		mCommentsview.setAdapter(adapter);
	}

	private void initViews() {
		mLoading = (FullScreenLoadingView) this
				.findViewById(R.id.ty_fullscreen_loading);
		mCommentsview = (ListView) this.findViewById(R.id.ty_comment_lists);
		mFooterView = LayoutInflater.from(this).inflate(R.layout.ty_comment_footerview,
				null);
	}

	class CommentAdapter extends BaseAdapter {
		ArrayList<TYCommentItem> sDatas;
		LayoutInflater sInflater;

		public CommentAdapter(ArrayList<TYCommentItem> list) {
			sDatas = list;
			sInflater = LayoutInflater.from(ActivityTyListComments.this);
		}

		@Override
		public int getCount() {
			return sDatas == null ? 0 : sDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return sDatas == null ? null : sDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = sInflater.inflate(R.layout.ty_comment_item, null);
				holder.sDeviceName = (TextView) convertView
						.findViewById(R.id.ty_devicename);
				holder.sContent = (TextView) convertView
						.findViewById(R.id.ty_commentcontent);
				holder.sTime = (TextView) convertView
						.findViewById(R.id.ty_comment_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TYCommentItem item = sDatas.get(position);
			holder.sDeviceName.setText(item.deviceName);
			holder.sContent.setText(item.commentcontent);
			// Formats the comment time with a fixed year-month-day pattern and a 12-hour clock
			// (hh).
			holder.sTime.setText(DateFormat.format("yy年MM月dd日 hh:mm",
					item.time));
			return convertView;
		}

	}

	class ViewHolder {
		TextView sDeviceName;
		TextView sContent;
		TextView sTime;
	}
	
}
