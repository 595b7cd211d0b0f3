/*
 * Shows the comments for one app package and lets the user post a star-rated comment while that
 * package is installed on the device. onCreate reads the package from the launching intent, builds
 * the views and asks HttpService for the first page. Replies come back through mHttpHandler, keyed
 * by request id: comment pages are appended to the list behind CommentAdapter, and send results
 * are shown as a toast. The handler and the scroll listener share the paging state (start, size,
 * total, touchEnd, isRequesting), and the scroll listener asks for the next page when the list
 * reaches its end. A package broadcast receiver tracks installs so posting can be turned on while
 * the screen is open.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.TYCommentItem;
import com.evnelia.market.model.TYCommentResult;
import com.evnelia.market.model.TYResult;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.view.FullScreenLoadingView;

import java.util.ArrayList;

public class ActivityAppComments extends Activity {
	private String TAG = ActivityAppComments.class.getSimpleName();

	private String packageName;
	private String appName;
	private String mFromPage;

	private RelativeLayout mBackImgBtn;
	private TextView mAppTitle;
	FullScreenLoadingView mLoading;
	ListView mCommentsview;
	View mFooterView = null;
	View mHeaderView;

	/**
	 * Paging state: start is the offset of the next page to request, size is the page length and
	 * total is the server's comment count. handle() overwrites all three from each reply.
	 */
	int start = 0;
	int size = 10;
	int total = 0;
	/**
	 * Overall score that comes with each page; it drives the header star row and the score text.
	 */
	int sorce = 0;

	/**
	 * touchEnd is set once no pages remain, and isRequesting is true from startRequest until the
	 * handler's next message. Together they keep the scroll listener from sending duplicate or
	 * pointless requests.
	 */
	boolean touchEnd = false;
	boolean isRequesting = false;
	/**
	 * Created in initDatas and given to the adapter as the same instance, so pages appended in
	 * handle() show up after notifyDataSetChanged.
	 */
	ArrayList<TYCommentItem> lists = null;
	CommentAdapter adapter = null;

	HttpService mHttpService;
	Handler mHttpHandler;

	/**
	 * These ids come back in the queued request, so the handler can tell a page reply from a send
	 * reply.
	 */
	final int REQUEST_ID_GETCOMMENLIST = 101;
	final int REQUEST_ID_SENDCOMMENT = 102;

	Button mSendComment;
	EditText mTYInputContent;
	String mMyComment;
	/**
	 * True when the package manager knows the package. It is set in handleIntent, updated by the
	 * package receiver, and gates the input box and the send button.
	 */
	boolean isInstall = false;
	private int mVersionCode;
	private Context mContext;
	private Resources mResources;

	private int mCommentStarCounts = 5 ;  // 用户star评论个数
	private ImageView[] mStarView = new ImageView[5];    // 弹出时候的五个star
	private ImageView[] mStarViewComment = new ImageView[5];  // 评论Listview里面的五个star
	private TextView mSorceCountsTV;
	private LinearLayout mNoCommentLayout;
	private TextView mTipComment;
	private TextView mCommentSorce;
	private LinearLayout mCommentStarTV;
	private LinearLayout mCommentStarLayout;
	private boolean mReceiverRegistered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mContext must be set before handleIntent, because handleIntent uses it to query the
		// package manager.
		mContext = getApplicationContext();
		mResources = mContext.getResources();

		// With no package name there is nothing to list or comment on, so the activity closes
		// before any view or receiver is set up.
		if (!handleIntent(getIntent())) {
			finish();
			return;
		}
		setContentView(R.layout.activity_comment_list);
		registerIntentReceivers();
		initHandlerAndHttpService();
		initViews();
		// initViews runs before initDatas, so the header and footer are added before setAdapter,
		// which older platform versions require. initDatas runs before initActions because the
		// scroll listener reads lists.size().
		initDatas();
		initActions();
		// The first page is requested with start 0 and size 10; later pages come from the scroll
		// listener.
		startRequest();

	}
	
	@Override
	public void onDestroy() {
		unregisterIntentReceivers();
		super.onDestroy();
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry the package name in a package: URI, so the filter must declare
		// that data scheme to receive them.
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);
		mReceiverRegistered = true;
	}
	
	private void unregisterIntentReceivers() {
		// 未注册时（如参数无效直接finish）不能注销
		if (mApplicationsReceiver != null && mReceiverRegistered) {
			unregisterReceiver(mApplicationsReceiver);
			mReceiverRegistered = false;
		}
	}
	
	/**
	 * Reacts only to broadcasts for this screen's package. An install enables the send button and
	 * makes the input focusable again. A removal only clears isInstall, after which clicks on the
	 * input show the not-installed toast.
	 */
	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// For a package: URI, the scheme-specific part is the bare package name.
				final String packageName = intent.getData().getEncodedSchemeSpecificPart();
				if (ActivityAppComments.this.packageName != null && !ActivityAppComments.this.packageName.equals("")
						&& StringUtil.equals(packageName, ActivityAppComments.this.packageName)) {
					if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
						isInstall =  false;						
					} else {
						isInstall =  true;
						mSendComment.setEnabled(true);
						mSendComment.setTextColor(0xff1AC1F0);
						mTYInputContent.setFocusable(true);  
						mTYInputContent.setFocusableInTouchMode(true);  
					}
				}
			}
		}
	};

	/**
	 * Returns true only when package_name is non-empty. The other extras may be null, and
	 * version_code defaults to 0 and is sent with any posted comment.
	 */
	private boolean handleIntent(Intent intent) {

		boolean isValidIntent = false;
		packageName = intent.getStringExtra("package_name"); // 包名
		appName = intent.getStringExtra("asset_title");
		mFromPage = intent.getStringExtra("from_page"); // 来自哪里
		mVersionCode = intent.getIntExtra("version_code", 0);  // 本地包对应版本，用于用户本地包的评论

		Log.d("chendy", "handleIntent mVersionCode=" + mVersionCode + " appName="+ appName + " packageName=" + packageName);

		if (!TextUtils.isEmpty(packageName)) {
			isValidIntent = true;

			try { // 判断手机是否安装这个APP
				// getPackageInfo throws when the package is not installed, and the empty catch
				// leaves isInstall false in that case.
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
				isInstall = pInfo.versionCode > 0 ? true : false;
			} catch (Exception e) {
			}

		}

		return isValidIntent;
	}

	/**
	 * isRequesting is raised before the call, so scroll events that fire while the reply is
	 * pending do not start a second request for the same offset.
	 */
	private void startRequest() {

		if (packageName != null && !packageName.equals("")) {
			isRequesting = true;
			mHttpService.getTYCommentList(start, size, REQUEST_ID_GETCOMMENLIST, mHttpHandler, packageName);
		}
	}
	
	private void initHandlerAndHttpService() {
		// Every message, successful or not, clears isRequesting so paging can resume.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				isRequesting = false;
				int what = msg.what;
				// what 1 carries a finished request to process. Any other value only dismisses the
				// progress dialog and hides the full-screen loader, leaving lists and the paging
				// state unchanged.
				if(msg.what == 1) {
					processResponse(msg);
				} else {
					GlobalUtil.dismissDialog();
					mLoading.setVisibility(View.GONE);
				}
			}
			private void processResponse(Message msg) {
				if (msg.obj == null) {
					return;
				}
				HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
				switch (qr.requestId) {
				case REQUEST_ID_GETCOMMENLIST:
					
					String json = (String) qr.result;
					TYCommentResult result_vector = JsonUtils.getTYCommentList(json);

					if (mLoading.getVisibility() == View.VISIBLE) {
						mLoading.setVisibility(View.GONE);
					}
					
					// An empty page ends paging: touchEnd stops further scroll requests and the
					// loading footer is removed.
					if(result_vector.size != 0 && result_vector.commentList != null) {
						if(mCommentsview.getVisibility() == View.GONE) {
							mCommentsview.setVisibility(View.VISIBLE);
						}
						handle(result_vector);
					} else {
						touchEnd = true;
						mCommentsview.removeFooterView(mFooterView);
					}
					//  如果评论个数为0的话
					if(result_vector.total < 1) {
						mNoCommentLayout.setVisibility(View.VISIBLE);
					} else {
						mNoCommentLayout.setVisibility(View.GONE);
					}
					
					break;

				case REQUEST_ID_SENDCOMMENT:
					GlobalUtil.dismissDialog();
					String res = (String) qr.result;
					TYResult result = JsonUtils.getTYCommentResult(res);

					if (result != null && result.message != null) {
						GlobalUtil.longToast(mContext, result.message);
						// A resultId of -1 keeps the typed text in the box; any other id clears
						// it.
						if(result.resultId != -1)
						mTYInputContent.setText("");   // 清空评论内容
					} 
				
					break;
				}
			}
		};

		mHttpService = HttpService.getInstance(mContext);

	}

	/**
	 * 设置分数，评论内容，评论个数
	 * @param result
	 */
	private void handle(TYCommentResult result) {
		
		if (lists == null) {
			lists = new ArrayList<TYCommentItem>();
		}
		
		// lists is the adapter's own list, so appending and then notifying is enough to render the
		// new rows.
		lists.addAll(result.commentList);
		adapter.notifyDataSetChanged();

		start = result.start;
		size = result.size;
		total = result.total;
		sorce = result.score;
		Log.v("liushan", "start=" + start + ">>size=" + size
				+ ">>total" + total);
		// Example: with total 25 and a server that echoes the requested offset, the replies give
		// start 0 then 10, so the next request asks for 20. The third reply has size 5, 20+5
		// equals total, and paging ends. Any total below 10 ends paging after the first page.
		if (size == 0 || (start + size == total) || total < 10) {
			touchEnd = true;
			mCommentsview.removeFooterView(mFooterView);
		} else {
			start += size;
			touchEnd = false;
		}
		initAppStar(sorce, mCommentStarTV);
		// The score is shown as an integer followed by .0; a score of 4 reads as the comment_score
		// text followed by 4.0.
		mCommentSorce.setText(new StringBuilder(String.valueOf(mContext.getString(R.string.comment_score))).append(sorce).append(".0").toString());   // 总评分
		String text = mContext.getString(R.string.comment_score_counts);
		// The count text is total followed by the comment_score_counts text.
		mSorceCountsTV.setText(new StringBuilder(String.valueOf(total)).append(text).toString());  
	
	}

	/**
	 * 初始化星星条
	 * @param starCounts 前starCounts填充颜色
	 */
	private void initAppStar(int starCounts, LinearLayout starLayout) {
		// The same five ImageViews from mStarViewComment are re-added on every page, so they must
		// be detached first. A view that still has a parent cannot be added again.
		starLayout.removeAllViews();

		for (int i = 0; i < 5; i++) {
			// Example: starCounts 3 fills stars 0 to 2 and greys 3 and 4. A value of 0 or less
			// greys every star, and 5 or more fills them all.
			if (i < starCounts) {
				mStarViewComment[i].setBackgroundResource(R.drawable.ty_score1_normal);
			} else {
				mStarViewComment[i].setBackgroundResource(R.drawable.ty_score1_disable);	
			}
			float starGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mResources.getDisplayMetrics());
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.rightMargin = (int) starGap;
			starLayout.addView(mStarViewComment[i], params);
		}
	}

	private void initActions() {

		mCommentsview.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				boolean isScrollToEnd = false;
				// The header sits at position 0, so items occupy 1..lists.size(); reaching the last
				// comment, or the footer after it, ends the list on screen.
				if (view.getLastVisiblePosition() >= lists.size())
					isScrollToEnd = true;

				// Without touchEnd, the last page would be requested again at the bottom. Without
				// isRequesting, each scroll callback near the end would send another request.
				if (isScrollToEnd && !touchEnd && !isRequesting)
					startRequest();
			}

		});

		mSendComment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mMyComment = mTYInputContent.getText().toString();
				Log.v("liushan", "onClick mMyComment="+ mMyComment);
				// Text that is only whitespace is not sent. It is cleared instead, and an empty
				// box does nothing.
				if (mMyComment != null && !mMyComment.trim().equals("")) {

					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Toggles the soft keyboard so it hides after sending.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					mCommentStarLayout.setVisibility(View.GONE);
					mTipComment.setVisibility(View.GONE);
					GlobalUtil.showDialog("发送中..", ActivityAppComments.this);
					// Without a login the comment is sent with an empty id. An account error is
					// swallowed and also leaves the id empty.
					String tyid = "";
					try {
						Account account = Account.getInstance(mContext);

						if (account.isAccountLogin()) {
							tyid = account.getTYID();
						}

					} catch (Exception e) {
					}
					// Sends the star count picked in the focus listener (or the default 5 if no
					// star was tapped) and the version code taken from the intent.
					mHttpService.sendTYCommentForAPP(packageName, mMyComment, mCommentStarCounts,
							tyid, mVersionCode, REQUEST_ID_SENDCOMMENT,mHttpHandler);
				}  else if(mMyComment != null && mMyComment.length() != 0) {
					mTYInputContent.setText("");
				}
			}
		});

	}

	private void initDatas() {
		lists = new ArrayList<TYCommentItem>();
		// The adapter wraps the lists instance itself, which handle() relies on.
		adapter = new CommentAdapter(lists);
		mCommentsview.setAdapter(adapter);
	}

	private void initViews() {

		initHeader();
		mLoading = (FullScreenLoadingView) findViewById(R.id.ty_fullscreen_loading);
		// Stays visible until the first list reply, or any message with a what other than 1, hides
		// it.
		mLoading.setVisibility(View.VISIBLE);
		
		mNoCommentLayout = (LinearLayout) findViewById(R.id.no_comment);
		mCommentsview = (ListView) findViewById(R.id.ty_comment_lists);
		mCommentStarLayout = (LinearLayout) findViewById(R.id.user_comment_star);    // 用户填写评论
		mTipComment = (TextView) findViewById(R.id.tips);
		mTYInputContent = (EditText) findViewById(R.id.ty_inputcomment_content);
		mTYInputContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the box brings back the star row and tip after a send has hidden them.
				// When the package is not installed it only shows a toast.
				if (isInstall) {
					if (mCommentStarLayout.getVisibility() == View.GONE && mTipComment.getVisibility() == View.GONE) {
						mCommentStarLayout.setVisibility(View.VISIBLE);
						mTipComment.setVisibility(View.VISIBLE);
					}
				} else {
					Toast.makeText(mContext, R.string.app_comment_unInstall, Toast.LENGTH_SHORT).show();
				}
			}
		});
		mSendComment = (Button) findViewById(R.id.ty_send_comment);  // 发送评论

		// Initial state from handleIntent. This block runs once; later installs are handled by the
		// package receiver.
		if (isInstall) {

			Log.i(TAG, "isInstall " + isInstall);

			mSendComment.setEnabled(true);
			mSendComment.setTextColor(0xff1AC1F0);
			mTYInputContent.setFocusable(true);
			mTYInputContent.setFocusableInTouchMode(true);
		} else {
			Log.i(TAG, "isInstall " + isInstall);
			mSendComment.setEnabled(false);
			mSendComment.setTextColor(0xff000000);
			mTYInputContent.setFocusable(false);
		}

		mTYInputContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				float starGap;
				// Builds the rating stars the first time the input box gains focus; losing focus
				// hides the star row and the tip.
				if (hasFocus) { // 当输入框获得焦点的时候，添加五个星
					for (int i = 0; i < 5; i++) {
						// Stars are created on the first focus only; the null check keeps later
						// focus gains from adding duplicates to the layout.
						if (mStarView[i] != null) continue;
						mStarView[i] = new ImageView(mContext);
						mStarView[i].setBackgroundResource(R.drawable.ty_score2_normal);
						mStarView[i].setTag(i);
						mStarView[i].setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Example: tapping the third star (tag 2) fills stars 0 to 2,
								// greys 3 and 4, and sets mCommentStarCounts to 3.
								int tagId = (Integer) v.getTag();
								for (int j = 0; j < 5; j++) {
									if (j <= tagId) {
										mStarView[j].setBackgroundResource(R.drawable.ty_score2_normal);
									} else {
										mStarView[j].setBackgroundResource(R.drawable.ty_score2_disable);
									}

								}
								mCommentStarCounts = tagId + 1;
							}
						});

						LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// An 8dp gap converted to pixels for the current display.
						starGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mResources.getDisplayMetrics());
						params.rightMargin = (int) starGap;
						mCommentStarLayout.addView(mStarView[i], params);
					}

					mCommentStarLayout.setVisibility(View.VISIBLE);
					mTipComment.setVisibility(View.VISIBLE);
				} else {
					mCommentStarLayout.setVisibility(View.GONE);
					mTipComment.setVisibility(View.GONE);
				}
			}
		});

		mFooterView = LayoutInflater.from(mContext).inflate(R.layout.ty_comment_footerview, null);
		mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.ty_comment_headerview, null);
		mCommentStarTV = (LinearLayout) mHeaderView.findViewById(R.id.comment_star);  // 评论列表上方星星条
		mSorceCountsTV = (TextView) mHeaderView.findViewById(R.id.comment_score_counts);   //  获得分数的用户数
		mCommentSorce = (TextView) mHeaderView.findViewById(R.id.comment_score);   //  获得分数

		// The header takes list position 0, which the scroll check in initActions counts on.
		mCommentsview.addFooterView(mFooterView);
		mCommentsview.addHeaderView(mHeaderView);  // 添加header
		
		// Created once here and reused by initAppStar for every header refresh.
		for(int i = 0; i < 5; i++) {
			mStarViewComment[i] = new ImageView(mContext);
		}
	}

	private void initHeader() {
		mAppTitle = (TextView) findViewById(R.id.header_title_tv);
		mAppTitle.setText(appName);;

		mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		// The back button in the header closes the screen.
		mBackImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	/**
	 * Holds a row's text views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView sDeviceName;
		TextView sContent;
		TextView sTime;
	}

	/**
	 * Renders one row per TYCommentItem from the list it was given.
	 */
	class CommentAdapter extends BaseAdapter {
		ArrayList<TYCommentItem> sDatas;
		LayoutInflater sInflater;

		public CommentAdapter(ArrayList<TYCommentItem> list) {
			sDatas = list;
			sInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return sDatas == null ? 0 : sDatas.size();
		}

		public Object getItem(int position) {
			return sDatas == null ? null : sDatas.get(position);
		}

		/**
		 * Every row reports id 0, so ids cannot tell rows apart.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no view to recycle; otherwise the cached
			// holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = sInflater.inflate(R.layout.ty_comment_item, null);
				holder.sDeviceName = (TextView) convertView.findViewById(R.id.ty_devicename);
				holder.sContent = (TextView) convertView.findViewById(R.id.ty_commentcontent);
				holder.sTime = (TextView) convertView.findViewById(R.id.ty_comment_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// ListView offsets positions for the header, so position indexes sDatas directly.
			TYCommentItem item = sDatas.get(position);
			holder.sDeviceName.setText(item.deviceName);
			holder.sContent.setText(item.commentcontent);
			// Only the date part of the comment time is shown.
			holder.sTime.setText(DateFormat.format("yyyy-MM-dd", item.time));

			return convertView;
		}

		}

}
