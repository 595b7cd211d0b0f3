/*
 * Shows a paged comment list for one package in a ListView, with a score header and a loading
 * footer. onCreate reads the package name and builds the handler and HTTP service, and
 * onCreateView builds the views. onViewCreated then creates the shared list and adapter, attaches
 * the scroll listener and requests the first page. Each response appends its items to the list the
 * adapter reads, moves the start offset forward and redraws the stars and counts. Scrolling to the
 * last row asks for the next page, while touchEnd and isRequesting stop requests past the end or
 * while one is pending.
 */
package com.evnelia.market.activity.feature;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.TYCommentItem;
import com.evnelia.market.model.TYCommentResult;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.view.FullScreenLoadingView;

import java.util.ArrayList;

/**
 * 应用、游戏评论
 */
public class FragmentAppComments3 extends Fragment {
	FullScreenLoadingView mLoading;
	private Context mContext;
	private ActivityAppDetail activity;
	private LinearLayout mNoCommentLayout;
	private String TAG = FragmentAppComments3.class.getSimpleName();
	Handler mHttpHandler;
	HttpService mHttpService;
	final int REQUEST_ID_GETCOMMENLIST = 101;
	private Asset mAsset;
	private ListView mCommentsview;
	private LinearLayout mCommentStarTV;
	View mFooterView = null;
	private TextView mCommentSorce;
	private TextView mSorceCountsTV;
	View mHeaderView;
	private Resources mResources;
	private String packageName;
	/**
	 * Paging cursor holding the offset and page size of the next request. handle overwrites both
	 * from each response.
	 */
	int start = 0;
	int size = 10;
	int total = 0;
	int sorce = 0;
	/**
	 * Set once no further page exists. The footer is removed at the same time, and scrolling stops
	 * requesting.
	 */
	boolean touchEnd = false;
	/**
	 * True from sending a request until the handler gets any message, so repeated onScroll calls
	 * send only one request at a time.
	 */
	boolean isRequesting = false;

	/**
	 * Shared with the adapter by reference. handle appends to it and then notifies the adapter.
	 */
	ArrayList<TYCommentItem> lists = null;
	CommentAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityAppDetail) getActivity();
		mContext = activity;
		mResources = mContext.getResources();
		handleIntent();
		// mHttpService is created here, so startRequest can only work after onCreate has run.
		initHandlerAndHttpService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_comment_list3, container,
				false);
		initViews(v);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The order matters: the list and adapter must exist before the scroll listener reads
		// lists.size() and before a response calls notifyDataSetChanged.
		initDatas();
		initActions();
		startRequest();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void handleIntent() {
		packageName = getArguments().getString("packageName");
	}

	private void startRequest() {
		if (packageName != null && !packageName.equals("")) {
			isRequesting = true;
			mHttpService.getTYCommentList(start, size,
					REQUEST_ID_GETCOMMENLIST, mHttpHandler, packageName);
		}

	}

	private void initHandlerAndHttpService() {
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared for every message, errors included. After a failure the next scroll to
				// the end retries. An error only hides the loading view.
				isRequesting = false;
				int what = msg.what;
				// 1: HTTP response
				if (msg.what == 1) {
					processResponse(msg);
				} else {
					mLoading.setVisibility(View.GONE);
				}
			}

		};
		mHttpService = HttpService.getInstance(mContext);
	}

	private void processResponse(Message msg) {
		if (msg.obj != null) {
			HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
			switch (qr.requestId) {
			case REQUEST_ID_GETCOMMENLIST:
				String json = (String) qr.result;
				TYCommentResult result_vector = JsonUtils
						.getTYCommentList(json);
				// An empty page ends paging and drops the footer. Otherwise the list is made
				// visible and the items are appended.
				if (result_vector.size == 0
						|| result_vector.commentList == null) {
					touchEnd = true;
					mCommentsview.removeFooterView(mFooterView);
				} else {
					if (mCommentsview.getVisibility() == View.GONE) {
						mCommentsview.setVisibility(View.VISIBLE);
					}
					handle(result_vector);
				}
				// This check is separate from the page check above: a total below 1 shows the
				// no-comment layout.
				if (result_vector.total < 1) {
					mNoCommentLayout.setVisibility(View.VISIBLE);
				} else {
					mNoCommentLayout.setVisibility(View.GONE);
				}
				if (mLoading.getVisibility() == View.VISIBLE) {
					mLoading.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}

		}
	}

	private void handle(TYCommentResult result) {
		if (lists == null) {
			lists = new ArrayList<TYCommentItem>();
		}

		lists.addAll(result.commentList);
		adapter.notifyDataSetChanged();

		start = result.start;
		size = result.size;
		total = result.total;
		sorce = result.score;
		Log.v("comment_dev", "start=" + start + ">>size=" + size + ">>total"
				+ total);
		// The server's start and size decide the end. With total 25, start 0 and size 10 move
		// start to 10, then to 20. The page with start 20 and size 5 meets 20 + 5 == 25 and ends
		// paging. A total under 10, such as 7, ends paging after the first page.
		if (size == 0 || start + size == total || total < 10) {
			touchEnd = true;
			mCommentsview.removeFooterView(mFooterView);
		} else {
			start = start + size;
			touchEnd = false;
		}

		initAppStar(sorce, mCommentStarTV);
		// The score is shown as the label, the integer score and ".0"; for example, a score of 4
		// reads 4.0 after the label. The count line is the total followed by its suffix string.
		mCommentSorce.setText(mContext.getString(R.string.comment_score)
				+ sorce + ".0");
		String txtCommentScoreCount = mContext
				.getString(R.string.comment_score_counts);
		mSorceCountsTV.setText(total + txtCommentScoreCount);

	}

	/**
	 * Five star views are created once in initViews and reused on every update.
	 */
	private ImageView[] mStarViewComment = new ImageView[5];

	private void initAppStar(final int starCounts, LinearLayout starlayout) {
		// The reused stars must leave the layout before being added again, because a view that
		// still has a parent cannot be added. A score of 3 lights the first three stars and greys
		// the other two.
		starlayout.removeAllViews();
		for (int i = 0; i < 5; i++) {
			if (i < starCounts) {
				mStarViewComment[i]
						.setBackgroundResource(R.drawable.ty_score1_normal);
			} else {
				mStarViewComment[i]
						.setBackgroundResource(R.drawable.ty_score1_disable);
			}
			float dip = 4;
			// Converts a 4dp right margin to pixels for the screen density, giving 8px at density
			// 2.
			float fPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					dip, mResources.getDisplayMetrics());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = (int) fPx;
			starlayout.addView(mStarViewComment[i], params);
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
				boolean isScrollToEnd = false;
				// The header takes position 0, so data rows are 1 to lists.size(). Reaching that
				// position, or the footer after it, means the last comment row is visible.
				if (view.getLastVisiblePosition() >= lists.size()) {
					isScrollToEnd = true;
				}
				if (isScrollToEnd && !touchEnd && !isRequesting) {
					startRequest();
				}
			}
		});
	}

	private void initDatas() {
		lists = new ArrayList<TYCommentItem>();
		adapter = new CommentAdapter(lists);
		mCommentsview.setAdapter(adapter);
	}

	private void initViews(View v) {
		mLoading = (FullScreenLoadingView) v
				.findViewById(R.id.ty_fullscreen_loading);
		mLoading.setVisibility(View.VISIBLE);
		mNoCommentLayout = (LinearLayout) v.findViewById(R.id.no_comment);
		mCommentsview = (ListView) v.findViewById(R.id.ty_comment_lists);
		mFooterView = LayoutInflater.from(mContext).inflate(
				R.layout.ty_comment_footerview, null);
		mHeaderView = LayoutInflater.from(mContext).inflate(
				R.layout.ty_comment_headerview, null);
		mCommentStarTV = (LinearLayout) mHeaderView
				.findViewById(R.id.comment_star);
		mSorceCountsTV = (TextView) mHeaderView
				.findViewById(R.id.comment_score_counts);
		mCommentSorce = (TextView) mHeaderView
				.findViewById(R.id.comment_score);
		// Both header and footer are added before initDatas calls setAdapter, because on older
		// platform versions a ListView rejects them after an adapter is set.
		mCommentsview.addFooterView(mFooterView);
		mCommentsview.addHeaderView(mHeaderView);
		for (int j = 0; j < 5; j++) {
			mStarViewComment[j] = new ImageView(mContext);
		}
	}

	public void setAsset(Asset asset) {
		this.mAsset = asset;
	}

	/**
	 * Reads the fragment's list directly. ListView passes it positions that already exclude the
	 * header, so position 0 is the first comment.
	 */
	class CommentAdapter extends BaseAdapter {
		ArrayList<TYCommentItem> sDatas;
		LayoutInflater sInflater;

		public CommentAdapter(ArrayList<TYCommentItem> list) {
			this.sDatas = list;
			sInflater = LayoutInflater.from(mContext);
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
			ViewHolder holder = null;
			// Recycled rows carry their ViewHolder in the tag, so the three view lookups happen
			// only when a row is first inflated.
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
			holder.sTime.setText(DateFormat.format("yyyy-MM-dd", item.time));
			return convertView;
		}
	}

	class ViewHolder {
		TextView sDeviceName;
		TextView sContent;
		TextView sTime;
	}

}
