/*
 * Shows a paged list of comment entries, either the signed-in account's own comments or
 * recommendations, or those of another user given by id, fetched COUNT_PER_TIME at a time over
 * HTTP. onCreate reads the mode from the intent or saved state and sets up two handlers and the
 * views, then initData sends the first request through inflateCommentList. Replies arrive on
 * mHttpHandler and go to processHttpResponse or processHttpError. The first successful response
 * creates MyCommentAdapter and later ones append to it, while startIndex, mReachEnd and nextPage
 * decide when the scroll listener or a delayed screen-fill check may ask for the next page.
 */
package com.evnelia.market.activity.comment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.feature.ActivityAppDetail;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.BaseCommentV1;
import com.evnelia.market.model.MyComment;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpManager.QueuedRequest;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;

import java.util.ArrayList;

/**
 * 我的评论 — 我评论的应用 / 我推荐的应用 / 其他人对我的应用评论/推荐的回复
 *
 */
public class ActivityMyCommentsList extends Activity implements OnClickListener {

	private final String TAG = ActivityMyCommentsList.class.getSimpleName();
	/**
	 * Request id attached to every list request; processHttpResponse only parses responses
	 * carrying this id, though it resets nextPage for any response.
	 */
	private final int CACHE_ID_MYCOMMENTS_LIST = 951;
	/**
	 * Message codes for mFooterHandler: re-show the loading footer after an error, or fill a
	 * screen that the loaded rows do not cover.
	 */
	private final int MSG_ENABLE_FOOTER = 0;
	private final int MSG_CHECK_LARGE_SCREEN = 1;
	/**
	 * Page size sent with each request; it also marks the last page, since any response whose
	 * reported size is not exactly this value ends paging.
	 */
	private final int COUNT_PER_TIME = 15;
	/**
	 * Offset for the next request; it advances by COUNT_PER_TIME after each parsed response and
	 * returns to 0 when a posted reply forces a reload.
	 */
	private int startIndex = 0;
	/**
	 * Once true, inflateCommentList sends nothing, so no further pages are requested until a reply
	 * result clears it.
	 */
	private boolean mReachEnd = false;
	/**
	 * Allows one scroll-triggered load at a time: the scroll listener sets it false when it
	 * requests, and a response or a type-1 load error sets it true again.
	 */
	private boolean nextPage = true;

	private RelativeLayout backBtn;
	private TextView pageTitle;
	private ListView mListView;
	private View mLoadingIndicator;
	private HttpService mHttpService;
	private Handler mHttpHandler;
	private Handler mFooterHandler;
	/**
	 * Request that failed while the full-screen loader was showing; the retry button resubmits it
	 * unchanged.
	 */
	private HttpManager.QueuedRequest failedHttpRequest = null;
	private MyCommentAdapter mListAdapter;
	private View mHeaderView;
	private Page mPage = null;
	private boolean mBusy;
	private View mRetryView;
	private Button mRetryButton;
	/**
	 * Comment whose app icon was last tapped; after a successful login result it is opened in the
	 * reply screen.
	 */
	private BaseCommentV1 myNewCommentItem;
	/**
	 * Extra and bundle keys shared by the launch helpers, onCreate and onSaveInstanceState, so the
	 * key strings must match across all three.
	 */
	private static final String ACCOUNTTYPE = "acocuntType";
	private static final String USER_ID = "userId";
	private static final String NICKNAME = "nickName";
	private static final String COMMENT_TYPE = "commentType";// 评论、推荐类型
	/**
	 * -1 when the intent has no type; setupViews picks the my_comment title for -1, and a value of
	 * 1 selects the recommend wording for an empty list.
	 */
	private int commentType = -1;					// 评论、推荐类型
	/**
	 * -1 means the signed-in account's own list; any other id switches the request, and the row
	 * titles use nickName instead of the first-person wording.
	 */
	private long userId = -1L;						// 用户id
	private String nickName = "";									// 用户昵称
	private String userAccountType = "";							// 登录类型

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh start reads the launch extras; after recreation the bundle written by
		// onSaveInstanceState is used instead.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			commentType = intent.getIntExtra(COMMENT_TYPE,
					-1); // default is comment
			userId = intent.getLongExtra(USER_ID, -1L);
			nickName = intent.getStringExtra(NICKNAME);
			userAccountType = intent.getStringExtra(ACCOUNTTYPE);
		} else {
			commentType = savedInstanceState.getInt(COMMENT_TYPE);
			userId = savedInstanceState.getLong(USER_ID);
			nickName = savedInstanceState.getString(NICKNAME);
			userAccountType = savedInstanceState.getString(ACCOUNTTYPE);

		}
		mHttpService = HttpService.getInstance(this);
		// HttpService reports success with what 1 and failure with what 0; the message object is
		// the QueuedRequest in both cases.
		mHttpHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					processHttpResponse(msg);
					break;
				case 0:
					processHttpError(msg);
					break;
				default:
					break;
				}
			}

		};

		mFooterHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_ENABLE_FOOTER:
					// Shows the footer again after an error, but not once the last page has been
					// reached.
					if (!mReachEnd) {
						mListAdapter.enableFooter();
					}
					break;
				case MSG_CHECK_LARGE_SCREEN:
					// Screen-fill check: if the last visible row is within two of the loaded item
					// count, the list cannot scroll far enough to trigger a load, so the next page
					// is requested directly. With 15 items loaded and last visible position 14, 14
					// >= 13 and a request is sent.
					if (mListView.getLastVisiblePosition() >= mListAdapter
							.getCountWithoutFooter() - 2) {
						inflateCommentList(commentType);
					}
					break;
				default:
					break;
				}
			}

		};

		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mycomments_list);
		// Views must exist before initData, because the response handlers use mListView and
		// mLoadingIndicator.
		setupViews();
		mPage = setPage();
		initData();
	}

	public void initData() {
		inflateCommentList(commentType);
	}

	@Override
	protected void onResume() {
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
		MarketApplication.setCurrentContext(this);
		CountUtils.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		CountUtils.onPause(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Returning false keeps the search key from opening search on this screen.
	 */
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the mode lets onCreate restore the same list after the activity is recreated.
		outState.putInt(COMMENT_TYPE, commentType);
		outState.putLong(USER_ID, userId);
		outState.putString(NICKNAME, nickName);
		outState.putString(ACCOUNTTYPE, userAccountType);
		super.onSaveInstanceState(outState);
	}

	private void setupViews() {
		// Headed view
		pageTitle = (TextView) findViewById(R.id.header_title_tv);
		backBtn = (RelativeLayout) this.findViewById(R.id.header_left_btn);
		backBtn.setVisibility(View.VISIBLE);
		// set title
		if (this.commentType == -1) {
			pageTitle.setText(R.string.my_comment);
		} else {
			pageTitle.setText(R.string.my_recommend_comment);
		}
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The list uses the platform id android.R.id.list from the layout.
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setDivider(getResources().getDrawable(R.drawable.divider));
		mListView.setDividerHeight(2);
		mListView.setHeaderDividersEnabled(false);
		mListView.setSelector(android.R.color.transparent);
		mHeaderView = LayoutInflater.from(this).inflate(
				R.layout.comment_review_header, null);
		mHeaderView.setEnabled(true);
		// The header is added here, before processHttpResponse calls setAdapter, because older
		// platform versions reject addHeaderView after an adapter is set.
		mListView.addHeaderView(mHeaderView);

		mLoadingIndicator = findViewById(R.id.comments_activity_fullscreen_loading_indicator);
		mListView.setOnScrollListener(scrollListener);

		// retry view
		mRetryView = findViewById(R.id.retry_layout);
		mRetryButton = (Button) findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.retry_button:
					mLoadingIndicator.setVisibility(View.VISIBLE);
					mRetryView.setVisibility(View.GONE);
					// The resubmitted request reports back through mHttpHandler, so success and
					// failure follow the usual paths.
					mHttpService.retryRequest(failedHttpRequest);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// After a reply is posted, paging restarts from offset 0. Dropping the adapter makes the
		// next response take the creation branch and replace the whole list.
		case CommentContant.REQUEST_CODE_REPLY_COMMENT:
			if (resultCode == RESULT_OK) {
				Log.e("ActivityListNewComments ",
						"onActivityResult result ok");

				if (mReachEnd) {
					mReachEnd = false;
				}
				mListAdapter = null;
				startIndex = 0;
				inflateCommentList(commentType);
			}
			break;
		// After login succeeds, the jump to the reply screen for the comment stored in
		// myNewCommentItem continues.
		case CommentContant.REQUEST_CODE_LOGIN:
			if (resultCode == RESULT_OK) {
				if (myNewCommentItem!=null) {
					jumpToActivityCommentsReply(myNewCommentItem);			
				}
			}
			break;
		default:
			break;
		}
	}

	protected void processHttpResponse(Message msg) {

		QueuedRequest qr = (QueuedRequest) msg.obj;
		if (qr.requestId == CACHE_ID_MYCOMMENTS_LIST) {
			// Only the first page uses the full-screen loader; later pages show the footer row
			// instead.
			if (startIndex == 0) {
				mLoadingIndicator.setVisibility(View.GONE);
			}

			// The parsed array holds the reported item count at index 1 and the list at index 2;
			// null means the body could not be parsed.
			Object[] objects = JsonUtils.getMyComments((String) qr.result);
			// On a parse failure the footer is hidden but mReachEnd stays false, so a later scroll
			// can try again.
			if (objects == null) {
				if (mListAdapter != null) {
					mListAdapter.disableFooter();
				}
				nextPage = true;
				return;
			}
			@SuppressWarnings("unchecked")
			ArrayList<MyComment> commentItemDatas = (ArrayList<MyComment>) objects[2];
			int reqSize = (Integer) objects[1];
			// The first page creates the adapter. An empty or null list shows the no-data panel,
			// with recommend texts when commentType is 1.
			if (mListAdapter == null) {
				mListAdapter = new MyCommentAdapter(this, commentItemDatas);
				mListView.setAdapter(mListAdapter);
				if (commentItemDatas == null || commentItemDatas.size() == 0) {
					findViewById(R.id.comment_no_data).setVisibility(
							View.VISIBLE);
					if (commentType == 1) {
						((TextView)findViewById(R.id.comment_no_data_title)).setText(R.string.comment_list_no_data_title_recommend);
						((TextView)findViewById(R.id.comment_no_data_content)).setText(R.string.comment_list_no_data_content_recommend);
					}
				} else {
					findViewById(R.id.comment_no_data).setVisibility(View.GONE);
				}
			} else {
				// Later pages are appended to the adapter's backing list, the same list object the
				// adapter also keeps as mItems.
				if (commentItemDatas != null) {
					Log.i("request", "start:" + startIndex);
					int size = commentItemDatas.size();
					for (int i = 0; i < size; i++) {
						mListAdapter.add(commentItemDatas.get(i));
					}
					mListAdapter.notifyDataSetChanged();
				}
			}
			// The offset grows by the page size whatever the response held: 0, then 15, then 30.
			startIndex = startIndex + COUNT_PER_TIME;
			// The list ends when the response has no list or reqSize differs from 15. For example,
			// reqSize 7 ends paging and hides the footer, while reqSize 15 keeps it open.
			if (commentItemDatas == null || reqSize < COUNT_PER_TIME
					|| reqSize > COUNT_PER_TIME) {
				mReachEnd = true;
				mListAdapter.disableFooter();
			}
			// 设置list
			mListView.setVisibility(View.VISIBLE);
			// One second later, checks whether the rows fill the screen and loads more if they do
			// not.
			mFooterHandler.sendEmptyMessageDelayed(MSG_CHECK_LARGE_SCREEN, 1000);
		}
		nextPage = true;

	}

	protected void processHttpError(Message msg) {

		// A visible full-screen loader means the first page, or its retry, failed, so the retry
		// panel replaces it and the request is kept for resubmission.
		if (mLoadingIndicator.getVisibility() == View.VISIBLE) {
			failedHttpRequest = (QueuedRequest) msg.obj;
			mLoadingIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
		} else {
			QueuedRequest qr = (QueuedRequest) msg.obj;
			// For a failed later page of request type 1: show a toast, hide the footer, bring it
			// back after a second, and reopen scroll loading.
			if (qr.requestType == 1) {
				Activity context = this;
				GlobalUtil.shortToast(context, R.string.low_speed);
				if (mListAdapter != null) {
					mListAdapter.disableFooter();
					mFooterHandler.sendEmptyMessageDelayed(MSG_ENABLE_FOOTER, 1000);
				}
				nextPage = true; // 网络错误抛出异常，用户点击加载，功能继续
			}

		}
	}

	/**
	 * The parameter shadows the field of the same name; every caller passes the field. Nothing is
	 * sent once mReachEnd is true.
	 */
	private void inflateCommentList(int commentType) {
		if (!mReachEnd) {
			Account account = Account.getInstance(this);
			String ticket = account.getTicket();
			String accountType = account.getAccountType();
			Log.i("request", "start:" + startIndex);
			// Another user's list is requested with the account type passed at launch; the
			// signed-in account's ticket and type are only used for the own list.
			if (userId != -1L) { // 某个用户
				mHttpService.requestComments(userAccountType, userId,
						startIndex, COUNT_PER_TIME, CACHE_ID_MYCOMMENTS_LIST,
						mHttpHandler);
			} else { // 我的评论／推荐
				mHttpService.requestMyComments(commentType, ticket,
						accountType, startIndex, COUNT_PER_TIME,
						CACHE_ID_MYCOMMENTS_LIST, mHttpHandler);
			}
		}
	}

	/**
	 * onCreateDialog builds an indeterminate, cancelable progress dialog for this id.
	 */
	private static final int DIALOG_PROGRESS_DELETING = 200;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_PROGRESS_DELETING:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setTitle(null);
			pd.setMessage(getString(R.string.deleting));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setOnCancelListener(null);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;

		}
	}

	/**
	 * jump to activity replycommetns
	 */
	private void jumpToActivityCommentsReply(BaseCommentV1 newCommentItem) {
		// Starting the reply screen for a result means a posted reply reaches onActivityResult and
		// reloads the list; the reply action is logged with the comment and app ids.
		Intent replyCommentIntent = new Intent(this,	ActivityCommentsReply.class);
		replyCommentIntent.putExtra("comment_item", newCommentItem);
		startActivityForResult(replyCommentIntent,		CommentContant.REQUEST_CODE_REPLY_COMMENT);
		ClientLogger.addActionAddReplyLog(getApplicationContext(),	newCommentItem.commentId, newCommentItem.appId);
	}

	private void addReplyButtonAction() {

	}

	private void jumpToActivityAppDetail(Context context, BaseCommentV1 comment) {
		// The app detail screen gets an Asset with only its id set, plus this screen's page name
		// as the source.
		Asset asset = new Asset();
		asset.id = comment.appId;
		ActivityAppDetail.launch(context, asset, mPage.getPage(), "");
	}

	/**
	 * Rows are either one comment on an app or a reply paired with the comment it answers. While
	 * the footer is enabled, an extra loading row is added after the items.
	 */
	public class MyCommentAdapter extends ArrayAdapter<MyComment> {
		private boolean mFooterEnabled = true;
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private ArrayList<MyComment> mItems;
		private ImageDownloader imageDownloader;

		public MyCommentAdapter(Context context, ArrayList<MyComment> items) {
			super(context, 0, items);
			mContext = context;
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItems = items;
			imageDownloader = ((MarketApplication) context
					.getApplicationContext()).getImageDownloader();
		}

		public void enableFooter() {
			mFooterEnabled = true;
			notifyDataSetChanged();
		}

		public void disableFooter() {
			mFooterEnabled = false;
			notifyDataSetChanged();
		}

		@Override
		public MyComment getItem(int position) {
			// The footer position has no item, so it returns null instead of reading past the
			// list.
			return mFooterEnabled && position == mItems.size() ? null : mItems
					.get(position);
		}

		@Override
		public int getCount() {
			// The count includes the footer row: 15 items with the footer enabled gives 16.
			if (mItems != null)
				return mItems.size() + (mFooterEnabled ? 1 : 0);
			else
				return 0;
		}

		/**
		 * Item count without the footer, used by the screen-fill check.
		 */
		public int getCountWithoutFooter() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View contentView;

			// The footer row is inflated fresh each time and its tag is cleared, so it is never
			// reused as a comment row.
			if (mFooterEnabled && position == mItems.size()) {
				convertView = mLayoutInflater.inflate(
						R.layout.asset_list_footer, null);
				contentView = convertView;
				convertView.setTag(null);
			} else {
				final MyComment commentItemData = getItem(position);
				final ArrayList<BaseCommentV1> comment = commentItemData.comments;
				final Asset detail = commentItemData.mAsset;
				int commentSize = comment.size();
				ViewHolder holder;

				// Only views that carry a ViewHolder are reused, which excludes footer rows.
				if (convertView != null
						&& convertView.getTag() instanceof ViewHolder) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					convertView = mLayoutInflater.inflate(
							R.layout.mycomment_list_item, parent, false);

					holder = new ViewHolder();
					holder.commentItemLayout = (LinearLayout) convertView
							.findViewById(R.id.comment_item);
					// 别人回复我，我的评论／推荐
					holder.myReplyToSomeoneLayout = (LinearLayout) convertView
							.findViewById(R.id.my_comment_to_someone);
					holder.myReplyToSomeoneDetailLayout = (LinearLayout) convertView
							.findViewById(R.id.my_comment_to_someone_detail_layout);
					holder.myReplyAppIcon = (ImageView) convertView
							.findViewById(R.id.my_comment_to_someone_app_ic);
					holder.myReplyAppName = (TextView) convertView
							.findViewById(R.id.my_comment_to_someone_app_name);
					holder.myReplyToAuthor = (TextView) convertView
							.findViewById(R.id.my_comment_to_someone_target_nickname);
					holder.myReplyToContent = (TextView) convertView
							.findViewById(R.id.my_comment_to_someone_target_content);
					holder.myReplyContent = (TextView) convertView
							.findViewById(R.id.my_comment_to_someone_my_reply);
					holder.myReplyDevice = (TextView) convertView
							.findViewById(R.id.my_comment_to_someone_my_device);
					holder.myReplyPortrait = (ImageView) convertView
							.findViewById(R.id.my_comment_to_someone_my_portrait);
					holder.myReplyTime = (TextView) convertView
							.findViewById(R.id.my_comment_to_someone_my_reply_time);
					// 我评论／推荐给应用
					holder.myCommentToAppLayout = (LinearLayout) convertView
							.findViewById(R.id.my_comment_to_app);
					holder.myCommentAppIcon = (ImageView) convertView
							.findViewById(R.id.my_comment_to_app_app_ic);
					holder.myCommentAppName = (TextView) convertView
							.findViewById(R.id.my_comment_to_app_app_name);
					holder.myCommentPortrait = (ImageView) convertView
							.findViewById(R.id.my_comment_to_app_my_portrait);
					holder.myCommentTitle = (TextView) convertView
							.findViewById(R.id.my_comment_to_app_title);

					holder.myCommentTime = (TextView) convertView
							.findViewById(R.id.my_comment_to_app_time);
					holder.myCommentAppVersionName = (TextView) convertView
							.findViewById(R.id.my_comment_to_app_version);
					holder.myCommentLikeNum = (TextView) convertView
							.findViewById(R.id.my_comment_to_app_like);
					holder.myCommentUnlikeNum = (TextView) convertView
							.findViewById(R.id.my_comment_to_app_unlike);
					holder.myCommentReplyNum = (TextView) convertView
							.findViewById(R.id.my_comment_to_app_reply_num);
					holder.myCommentContent = (TextView) convertView
							.findViewById(R.id.my_comment_to_app_content);
					convertView.setTag(holder);
				}
				contentView = convertView;

				// Both layouts are hidden first because a reused row may still show the other
				// kind.
				holder.myReplyToSomeoneLayout.setVisibility(View.GONE);
				holder.myCommentToAppLayout.setVisibility(View.GONE);
				// 分析：评论中的数据只有： 1：只有我评论/推荐过的应用 2：别人回复我的评论/推荐
				if (commentSize == 1) {
					final BaseCommentV1 f1Comment = comment.get(commentSize - 1);
					holder.myCommentToAppLayout.setVisibility(View.VISIBLE);
					holder.myCommentToAppLayout
							.setOnClickListener(new OnClickListener() {
								public void onClick(View arg0) {
									// Opens the reply list for the thread, identified only by the
									// root id of this comment.
									BaseCommentV1 rootComent = new BaseCommentV1();
									rootComent.commentId = f1Comment.rootId;
									ActivityListReplay.launchAsAppComment(
											ActivityMyCommentsList.this,	rootComent);
								}
							});

					imageDownloader.download(detail.iconUrl,
							holder.myCommentAppIcon, ImageDownloader.IMAGE_TYPE_ICON);
					holder.myCommentAppIcon
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// 跳转到应用详情页面
									myNewCommentItem = f1Comment;
									jumpToActivityAppDetail(mContext,
											myNewCommentItem);
								}
							});

					imageDownloader.download(f1Comment.portraitUrl,	holder.myCommentPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
					holder.myCommentAppName.setText(detail.name);

					// The title is nickname plus a two-character verb plus the app name, and only
					// the verb is greyed. For nickName "abc", the span covers characters 3 to 5.
					// In the first-person branch, "我评论" greys characters 1 to 3.
					if (userId != -1L) {
						String myCommentTitle = nickName + "评论"	+ detail.name;
						SpannableString commentTitleSpannableString = new SpannableString(myCommentTitle);
						commentTitleSpannableString.setSpan(
								new ForegroundColorSpan(
										getResources().getColor(	R.color.silver_grey)), nickName.length(),
								nickName.length() + 2,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.myCommentTitle
								.setText(commentTitleSpannableString);
					} else {
						String myCommentTitle = "我评论" + detail.name;
						SpannableString commentTitleSpannableString = new SpannableString(myCommentTitle);
						commentTitleSpannableString.setSpan(
								new ForegroundColorSpan(getResources().getColor(
										R.color.silver_grey)), 1,
								3,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.myCommentTitle
								.setText(commentTitleSpannableString);
					}
					String replyTime = BaseCommentV1.getCommentTimeStr(mContext,	f1Comment.time);
					holder.myCommentTime.setText(replyTime);
					holder.myCommentAppVersionName.setText(detail.version);
					// Like, dislike and reply counts appear only when positive; zero shows empty
					// text.
					holder.myCommentLikeNum.setText(f1Comment.likeCount > 0 ? ""	+ f1Comment.likeCount: "");
					holder.myCommentUnlikeNum
							.setText(f1Comment.hateCount > 0 ? ""	+ f1Comment.hateCount : "");
					holder.myCommentReplyNum.setText(f1Comment.replyCount > 0 ? ""	+ f1Comment.replyCount : "");
					holder.myCommentContent.setText(f1Comment.content);

				} else if (commentSize == 2) {
					// In a reply pair, f1Comment is the comment being answered and fmComment is
					// the reply.
					final BaseCommentV1 f1Comment = comment.get(commentSize - 1);
					final BaseCommentV1 fmComment = comment.get(commentSize - 2);
					holder.myReplyToSomeoneLayout.setVisibility(View.VISIBLE);
					holder.myReplyToSomeoneLayout
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// 跳转到评论回复列表
									BaseCommentV1 rootComent = new BaseCommentV1();
									rootComent.commentId = f1Comment.rootId;
									ActivityListReplay
											.launchAsAppComment(
													ActivityMyCommentsList.this,
													rootComent);
								}
							});
					// 第一条评论
					imageDownloader.download(detail.iconUrl,	holder.myReplyAppIcon, ImageDownloader.IMAGE_TYPE_ICON);
					holder.myReplyAppIcon.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// 跳转到应用详情页面
									myNewCommentItem = f1Comment;
									jumpToActivityAppDetail(mContext,	myNewCommentItem);
								}
							});
					holder.myReplyAppName.setText(detail.name);
					if (userId != -1L) {
						// The reply title uses the same span scheme, with the two-character reply
						// verb coloured black.
						String myReplyTitle = nickName + "回复" + f1Comment.nickname;
						SpannableString replyTitleSpannableString = new SpannableString(
								myReplyTitle);
						replyTitleSpannableString.setSpan(
								new ForegroundColorSpan(getResources().getColor(
										R.color.comment_v1_black_color)), nickName.length(),
								nickName.length() + 2,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.myReplyToAuthor.setText(replyTitleSpannableString);
					} else {
						String myReplyTitle = "我回复" + f1Comment.nickname;
						SpannableString replyTitleSpannableString = new SpannableString(
								myReplyTitle);
						replyTitleSpannableString.setSpan(
								new ForegroundColorSpan(getResources().getColor(
										R.color.comment_v1_black_color)), 1,
										3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.myReplyToAuthor.setText(replyTitleSpannableString);
					}
					// The answered comment is shown, trimmed, through the quoted-reference format
					// string.
					holder.myReplyToContent.setText((String.format(	getResources().getString(
							R.string.comment_reference_formate),	f1Comment.content.trim())));
					holder.myReplyContent.setText(fmComment.content);
					holder.myReplyDevice.setText(fmComment.device);
					// The portrait comes from the answered comment's author, while the device and
					// time come from the reply.
					imageDownloader.download(f1Comment.portraitUrl,	holder.myReplyPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
					String replyTime = BaseCommentV1.getCommentTimeStr(	mContext, fmComment.time);
					holder.myReplyTime.setText(replyTime);
				}
			}
			return contentView;
		}

	}

	/**
	 * Caches a row's subviews in its tag so reused rows skip the findViewById lookups.
	 */
	static class ViewHolder {

		LinearLayout commentItemLayout;
		// 别人回复我,我的评论／推荐
		LinearLayout myReplyToSomeoneLayout; // 别人回复我的评论／推荐 父布局
		LinearLayout myReplyToSomeoneDetailLayout; // 别人回复我的评论／推荐 详细布局
		ImageView myReplyAppIcon; // 应用图标
		TextView myReplyAppName; // 应用名称
		TextView myReplyToAuthor; // 回复给谁
		TextView myReplyToContent; // 回复的内容
		TextView myReplyContent; // 回复内容
		TextView myReplyDevice; // 回复设备
		ImageView myReplyPortrait; // 回复头像
		TextView myReplyTime; // 回复时间
		// 我评论/推荐给应用
		LinearLayout myCommentToAppLayout;
		ImageView myCommentAppIcon; // app图标
		TextView myCommentAppName; // app名字
		ImageView myCommentPortrait; // 头像
		TextView myCommentTitle; // 昵称＋应用名称
		TextView myCommentTime; // 评论时间
		TextView myCommentAppVersionName; // 应用版本
		TextView myCommentLikeNum; // 赞数量
		TextView myCommentUnlikeNum; // 踩数量
		TextView myCommentReplyNum; //回复数量
		TextView myCommentContent; // 评论内容
	}

	/**
	 * The page name "MyComment" is passed as the source when app detail is opened.
	 */
	private Page setPage() {
		Page page = new Page("MyComment");

		return page;
	}

	public Page getPage() {
		return mPage;
	}

	/**
	 * When scrolling stops or flings, a new page is requested once the visible rows reach within
	 * two of the adapter count, footer included. For example, first 5 plus 9 children equals 14,
	 * which meets 16 minus 2, so a load starts.
	 */
	private OnScrollListener scrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if (!mBusy) {
					mBusy = true;
				}
				break;

			case OnScrollListener.SCROLL_STATE_IDLE:
			case OnScrollListener.SCROLL_STATE_FLING:
				mBusy = false;
				int first = view.getFirstVisiblePosition();
				int count = view.getChildCount();
				if (mListAdapter != null
						&& (first + count) >= mListAdapter.getCount() - 2
						&& nextPage) {
					inflateCommentList(commentType);
					nextPage = false;
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	int count = 0;

	/**
	 * @param context
	 *            : must be a Activity
	 */
	public static void launch(Context context, int commentType) {
		Intent intent = new Intent(context, ActivityMyCommentsList.class);
		intent.putExtra(COMMENT_TYPE, commentType);
		context.startActivity(intent);
	}

	/**
	 * @param context
	 *            : must be a Activity
	 */
	public static void launchByUuserId(Context context, long uid,
			String nickName, String accountType) {
		Intent intent = new Intent(context, ActivityMyCommentsList.class);
		intent.putExtra(USER_ID, uid);
		intent.putExtra(NICKNAME, nickName);
		intent.putExtra(ACCOUNTTYPE, accountType);
		context.startActivity(intent);
	}

}
