/*
 * Shows a paged list of comments on one news item and lets the user like or hate them, add a
 * comment, or open a comment's replies. onCreate reads the news id and builds the views, then asks
 * HttpService for pages of COUNT_PER_TIME comments. Each reply comes back on mHttpHandler and is
 * routed by its request id: list pages are appended to ReviewAdapter and advance startIndex, while
 * attitude results only raise a toast. The scroll listener asks for the next page near the bottom,
 * and nextPage keeps only one such request open at a time. Like/hate taps bump the count on screen
 * and record the comment id in a queue held by MarketApplication, then send the request.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.account.TYActivityLogin;
import com.evnelia.market.activity.comment.ActivityCommentsAdd;
import com.evnelia.market.activity.comment.ActivityListReplay;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.BaseCommentV1;
import com.evnelia.market.model.CommentReply;
import com.evnelia.market.model.CommentV1Item;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.widget.CommentAttitudeButton;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ActivityCommentNews extends Activity implements OnClickListener {
	private static final String TAG = ActivityCommentNews.class.getSimpleName();
	/**
	 * Passed to HttpService with each list request and read back from QueuedRequest.requestId, so
	 * processHttpResponse can tell list pages from attitude results.
	 */
	private static final int CACHE_ID_NEWS_COMMENTS_LIST = 20001; // 头条评论列表id
	private static final int CACHE_ID_NEWS_ATTITUDE = 20002; // 顶踩id

	/**
	 * Request codes sent with startActivityForResult and matched in onActivityResult to decide
	 * whether to continue to the add screen or reload the list.
	 */
	private static final int REQUEST_CODE_ADD_COMMENT = 10001; // 添加评论的请求码
	private static final int REQUEST_CODE_REPLY_COMMENT = 10002; // 添加回复的请求码
	private static final int REQUEST_CODE_ADD_COMMENT_TO_LOGIN = 10003; // 登录后添加评论的请求码
	private static final int REQUEST_CONDE_VISIT_ACCOUNT_CENTER = 10004; // 用户中心的请求码
	private View mHeaderView;
	private ListView mListView;
	private ReviewAdapter mListAdapter;
	private Handler mHttpHandler;
	private Handler mFooterHandler;
	private HttpService mHttpService;
	/**
	 * Set on a touch scroll and cleared on idle or fling.
	 */
	private boolean mBusy;

	private int mNewsId;
	/**
	 * Offset of the next page to request, advanced by the size of each page received and reset to
	 * 0 by refreshCommentList; a value of 0 also means the full-screen indicator is shown while
	 * loading.
	 */
	private int startIndex = 0;
	/**
	 * Set once a page comes back null or shorter than COUNT_PER_TIME; after that
	 * inflateCommentList sends nothing and the footer row stays hidden.
	 */
	private boolean mReachEnd = false;

	private View mLoadingIndicator;
	private View mRetryView;
	private Button mRetryButton;
	private View mCommentSVersionErrorView;

	private String tempUid;

	@SuppressWarnings("unused")
	private String tempAvatarUrl;
	@SuppressWarnings("unused")
	private String tempNickName;

	/**
	 * Gate for scroll-driven paging: cleared when the scroll listener sends a request, set again
	 * when a list page arrives or a requestType 1 error is handled, so a fling cannot queue
	 * duplicate requests.
	 */
	private boolean nextPage = true;
	/**
	 * Held only when the first, full-screen load fails; the retry button hands it back to
	 * HttpService.retryRequest.
	 */
	private HttpManager.QueuedRequest failedHttpRequest = null;
	/**
	 * Page size; e.g. pages of 5, 5 and 3 leave startIndex at 13 and set mReachEnd because 3 < 5.
	 */
	private final int COUNT_PER_TIME = 5;
	private View safaView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service and handlers are set up before handleIntent, so they exist before any
		// request can be sent.
		mHttpService = HttpService.getInstance(this);
		initHandler();
		// An intent that yields no usable id finishes the activity before any layout is set, so
		// none of the view fields are assigned on that path.
		if (!handleIntent(getIntent())) {
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_news_comments);
			setupViews();
			// Loads the voted-id queue before the first request, because getView reads it for
			// every row it binds.
			initAttitudedList();
			inflateCommentList();
		}
	}

	private void initAttitudedList() {
		mAttitudedNewsCommentIds = ((MarketApplication) getApplicationContext())
				.getAttitudedNewsCommentIds();
	}

	/**
	 * The full-screen indicator is only used for the first page; later pages rely on the adapter's
	 * footer row as the loading marker.
	 */
	private void inflateCommentList() {
		if (!mReachEnd) {
			if (startIndex == 0) {
				mLoadingIndicator.setVisibility(View.VISIBLE);
			}
			mHttpService.getNewsCommentsList(mNewsId, startIndex,
					COUNT_PER_TIME, CACHE_ID_NEWS_COMMENTS_LIST, mHttpHandler);
		}
	}

	/**
	 * Dropping the adapter makes the next list response build a new ReviewAdapter and call
	 * setAdapter, so the old rows are replaced rather than appended to.
	 */
	public void refreshCommentList() {
		if (mReachEnd) {
			mReachEnd = false;
		}
		mListAdapter = null;
		startIndex = 0;
		inflateCommentList();
	}

	/**
	 * For ACTION_VIEW the data URI must exist and have a non-blank encoded query, else false is
	 * returned and onCreate finishes; the id comes from the "news_url" query parameter through
	 * NumberUtil.toInt. Any other action reads the int extra "news_url", defaulting to 0, which is
	 * the path launch() uses.
	 */
	private boolean handleIntent(Intent intent) {
		final String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			final Uri data = intent.getData();
			if (data == null) {
				return false;
			}
			final String dataStr = data.getEncodedQuery();
			if (dataStr == null || dataStr.trim().length() == 0) {
				return false;
			}
			mNewsId = NumberUtil.toInt(data.getQueryParameter("news_url"));
		} else {
			mNewsId = intent.getIntExtra("news_url", 0);
		}
		return true;
	}

	private void setupViews() {
		View mHeader = findViewById(R.id.header_layout);
		mHeader.setVisibility(View.VISIBLE);
		TextView headerTitle = ((TextView) mHeader
				.findViewById(R.id.header_title_tv));
		headerTitle.setText(R.string.app_comment);
		RelativeLayout backBtn = (RelativeLayout) mHeader
				.findViewById(R.id.header_left_btn);
		backBtn.setOnClickListener(this);

		ImageButton addCommentBtn = ((ImageButton) mHeader
				.findViewById(R.id.header_right_btn));
		addCommentBtn.setOnClickListener(this);
		addCommentBtn.setImageResource(R.drawable.add_comment_normal);
		addCommentBtn.setVisibility(View.VISIBLE);
		mListView = ((ListView) findViewById(android.R.id.list));
		mListView.setDivider(getResources().getDrawable(R.drawable.divider));
		mListView.setDividerHeight(2);
		mListView.setHeaderDividersEnabled(false);
		mListView.setSelector(android.R.color.transparent);
		// The header is inflated without a parent and added before any adapter is set, which older
		// ListView versions require for header views; it also takes list position 0, which the
		// scroll check counts.
		mHeaderView = LayoutInflater.from(this).inflate(
				R.layout.comment_review_header, null);
		mHeaderView.setEnabled(true);
		mListView.addHeaderView(mHeaderView);
		mListView.setOnScrollListener(scrollListener);

		mLoadingIndicator = findViewById(R.id.comments_activity_fullscreen_loading_indicator);
		mRetryView = findViewById(R.id.retry_layout);
		mRetryButton = (Button) findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(this);
		mCommentSVersionErrorView = findViewById(R.id.comments_version_error);

		// Empty-state view, shown only when the first page comes back empty.
		safaView = findViewById(R.id.shafa);
		TextView tv = (TextView) safaView.findViewById(R.id.shafa_text);
		tv.setText(R.string.label_news_comment_safa);
	}

	private void initHandler() {
		// Built on the main thread with the no-argument constructor, so it is bound to the main
		// looper and its messages run on the UI thread, where views may be touched.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 1: 请求成功, 0: 请求失败
				switch (msg.what) {
				case 1:
					processHttpResponse(msg);
					break;
				case 0:
					processHttpError(msg);
					break;
				}
			}
		};
		// Receives the delayed message from processHttpError and shows the footer again, unless
		// the end of the list was reached in the meantime.
		mFooterHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!mReachEnd) {
					mListAdapter.enableFooter();
				}
			}
		};
	}

	protected void processHttpResponse(Message msg) {
		// msg.obj carries the QueuedRequest whose requestId and result identify and hold the
		// server response.
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		int id = qr.requestId;
		if (id == CACHE_ID_NEWS_COMMENTS_LIST) {
			// The parsed array holds the comment format version at index 1 and the list of
			// comments at index 2.
			Object[] objects = JsonUtils.getComments((String) qr.result);
			if (objects != null) {
				@SuppressWarnings("unused")
				Integer first = (Integer) objects[0];
				int versionCode = (Integer) objects[1];
				// 服务端评论版本高于本地支持的版本
				if ((1 < versionCode)) {
					// Returns before the list view is shown, leaving only the version error view
					// visible.
					mLoadingIndicator.setVisibility(View.GONE);
					mCommentSVersionErrorView.setVisibility(View.VISIBLE);
					return;
				}
				ArrayList<CommentV1Item> commentList = (ArrayList<CommentV1Item>) objects[2];

				// A null adapter means this is the first page, either on start or after
				// refreshCommentList.
				if (mListAdapter == null) {
					mListAdapter = new ReviewAdapter(this, commentList);
					mListView.setAdapter(mListAdapter);
					if (commentList == null || commentList.size() == 0) {
						safaView.setVisibility(View.VISIBLE);
					} else {
						safaView.setVisibility(View.GONE);
					}
				} else {
					// Later pages are appended one by one through ArrayAdapter.add, which writes
					// into the same list ReviewAdapter counts from.
					if (commentList != null) {
						int size = commentList.size();
						for (int i = 0; i < size; i++) {
							mListAdapter.add(commentList.get(i));
						}
						mListAdapter.notifyDataSetChanged();
					}
				}
				if (commentList != null) {
					startIndex += commentList.size();
				}
				// A short page ends paging: with COUNT_PER_TIME 5, a page of 3 sets mReachEnd and
				// hides the footer row.
				if (commentList == null
						|| commentList.size() < COUNT_PER_TIME) {
					mReachEnd = true;
					mListAdapter.disableFooter();
				}
			}
			// Runs even when parsing returned null, so the indicator never stays up after a reply,
			// and nextPage is re-armed for the next scroll.
			mLoadingIndicator.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			nextPage = true;
		} else if (id == CACHE_ID_NEWS_ATTITUDE) {
			// The result array carries an attitude code at index 0 and a message at index 1, which
			// is toasted when present; the counts on screen were already raised before the request
			// was sent.
			Object[] objects = JsonUtils.getAttitudeResult((String) qr.result);
			if (objects != null) {
				if (objects[0] != null) {
					@SuppressWarnings("unused")
					int attitude = (Integer) objects[0];
					if (objects[1] != null) {
						String attitudeStr = (String) objects[1];
						GlobalUtil.shortToast(this, attitudeStr);
					}
				}
			} else {
				GlobalUtil.shortToast(this, "顶/踩 失败");
			}
		}

	}

	protected void processHttpError(Message msg) {
		// A visible full-screen indicator means the first page was loading, so the failure is kept
		// for the retry button instead of being toasted.
		if (mLoadingIndicator.getVisibility() == View.VISIBLE) {
			failedHttpRequest = ((HttpManager.QueuedRequest) msg.obj);
			mLoadingIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
		} else {
			HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
			// Only requestType 1 is handled here: the footer is hidden, a message to
			// mFooterHandler shows it again after 1000 ms, and nextPage is re-armed so a later
			// scroll sends the request again.
			if (qr.requestType == 1) {
				GlobalUtil.shortToast(this, R.string.low_speed);
				if (mListAdapter != null) {
					mListAdapter.disableFooter();
				}
				mFooterHandler.sendEmptyMessageDelayed(0, 1000L);
				nextPage = true;
			}
		}
	}

	protected void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}

	protected void onResume() {
		// Orientation is applied before super.onResume, so the screen resumes in the orientation
		// GlobalUtil sets.
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
		CountUtils.onResume(this);
		MarketApplication.setCurrentContext(this);
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// Idle and fling are treated alike: paging is checked once the user lifts their
			// finger.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mBusy = false;
				int first = view.getFirstVisiblePosition();
				int count = view.getChildCount();
				if (mListAdapter != null) {
					// first and count include the header row, so loading starts about two rows
					// before the end; e.g. 5 comments plus footer give a count of 6, and first 0
					// with 4 visible children gives 4 >= 4, which triggers a request.
					if ( (first + count >= mListAdapter.getCount() - 2)&& nextPage) {
						inflateCommentList();
						nextPage = false;
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if (!mBusy) {
					mBusy = true;
				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_right_btn:
			addCommentbuttonAction();
			break;
		case R.id.header_left_btn:
			finish();
			break;
		// The indicator is shown again before retrying, so a second failure takes the retry-view
		// branch of processHttpError once more.
		case R.id.retry_button:
			mLoadingIndicator.setVisibility(View.VISIBLE);
			mRetryView.setVisibility(View.GONE);
			mHttpService.retryRequest(failedHttpRequest);
			break;
		}
	}

	/**
	 * tempUid is parsed as an int first and as a long if that fails, so an id beyond int range
	 * still parses; a null or non-numeric value leaves uid at -1.
	 */
	public void onActionPortraitClicked() {
		long uid = -1;
		try {
			uid = Integer.parseInt(tempUid);
		} catch (Exception e) {
		}
		if (uid == -1) {
			try {
				uid = Long.parseLong(tempUid);
			} catch (Exception e) {
			}
		}

		Account accountInstance = Account.getInstance(this);
		@SuppressWarnings("unused")
		String ticket = accountInstance.getTicket();
	}

	/**
	 * Adapter over the comment list plus an optional trailing footer row shown while more pages
	 * may load; mItems is the same list given to ArrayAdapter, so add() grows what getCount and
	 * getItem read.
	 */
	public class ReviewAdapter extends ArrayAdapter<CommentV1Item> {
		private LayoutInflater mLayoutInflater;
		private boolean mFooterEnabled = true;
		private ArrayList<CommentV1Item> mItems;
		private ImageDownloader imageDownloader;

		public ReviewAdapter(Context context, ArrayList<CommentV1Item> items) {
			super(context, 0, items);
			this.mLayoutInflater = ((LayoutInflater) context
					.getSystemService("layout_inflater"));
			this.mItems = items;
			MarketApplication application = ((MarketApplication) context
					.getApplicationContext());
			imageDownloader = application.getImageDownloader();
		}

		public void enableFooter() {
			this.mFooterEnabled = true;
			notifyDataSetChanged();
		}

		public void disableFooter() {
			this.mFooterEnabled = false;
			notifyDataSetChanged();
		}

		/**
		 * Positions here exclude the list header; with 5 comments and the footer enabled, position
		 * 5 is the footer and yields null.
		 */
		public CommentV1Item getItem(int position) {
			if (mFooterEnabled && position == this.mItems.size()) {
				return null;
			}
			return this.mItems.get(position);
		}

		/**
		 * Adds one row for the footer when it is enabled: 5 comments become 6 rows, and a null
		 * list gives 0.
		 */
		public int getCount() {
			if (this.mItems != null) {
				return this.mItems.size() + (mFooterEnabled ? 1 : 0);
			}
			return 0;
		}

		public int getCountWithoutFooter() {
			if (mItems == null) {
				return 0;
			}
			return mItems.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The footer is inflated fresh with a null tag, so the instanceof check below never
			// reuses it as a comment row.
			if (mFooterEnabled && (position == this.mItems.size())) {
				convertView = mLayoutInflater.inflate(
						R.layout.asset_list_footer, null);
				convertView.setTag(null);
			} else {
				final CommentV1Item comment = getItem(position);
				final ViewHolder holder;
				if (convertView != null
						&& convertView.getTag() instanceof ViewHolder) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					convertView = this.mLayoutInflater.inflate(
							R.layout.comment_v1_list_item, parent, false);
					holder = new ViewHolder();
					holder.commentV1Layout = (LinearLayout) convertView
							.findViewById(R.id.comment_v1_layout);
					holder.f1Author = (TextView) convertView
							.findViewById(R.id.comment_v1_f1_username);
					holder.f1CommentContent = (TextView) convertView
							.findViewById(R.id.comment_v1_f1_content);
					holder.f1Time = (TextView) convertView
							.findViewById(R.id.comment_v1_f1_time);
					holder.f1Device = (TextView) convertView
							.findViewById(R.id.comment_v1_f1_device);
					holder.f1LikeButton = (CommentAttitudeButton) convertView
							.findViewById(R.id.comment_v1_f1_like_button);
					holder.f1HateButton = (CommentAttitudeButton) convertView
							.findViewById(R.id.comment_v1_f1_hate_button);
					holder.f1ReplyCount = (CommentAttitudeButton) convertView
							.findViewById(R.id.comment_v1_f1_reply_button);
					holder.f1HateAnimView = (TextView) convertView
							.findViewById(R.id.comment_v1_f1_hate_anim_view);
					holder.f1LikeAnimView = (TextView) convertView
							.findViewById(R.id.comment_v1_f1_like_anim_view);
					holder.f1Portrait = (ImageView) convertView
							.findViewById(R.id.comment_v1_f1_portrait);
					// Rating bar and version fields in the shared layout do not apply to news
					// comments and are hidden once when the row is created.
					convertView.findViewById(R.id.comment_v1_f1_ratingbar)
							.setVisibility(View.GONE);
					convertView.findViewById(R.id.comment_v1_f1_version)
							.setVisibility(View.GONE);
					holder.latestReplysView = (LinearLayout) convertView
							.findViewById(R.id.latest_replys_layout);
					holder.replyF1Layout = (RelativeLayout) convertView
							.findViewById(R.id.comment_v1_reply_f1_layout);
					holder.replyF1LeftLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f1_left_layout);
					holder.replyF1RightLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f1_right_layout);
					holder.replyF1LeftContentLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f1_left_content_layout);
					holder.replyF1RightContentLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f1_right_content_layout);
					holder.replyF1LeftContent = (TextView) convertView
							.findViewById(R.id.reply_f1_left_content);
					holder.replyF1RightContent = (TextView) convertView
							.findViewById(R.id.reply_f1_right_content);
					holder.replyF1LeftAuthor = (TextView) convertView
							.findViewById(R.id.reply_f1_left_username);
					holder.replyF1RightAuthor = (TextView) convertView
							.findViewById(R.id.reply_f1_right_username);
					holder.replyF1LeftPortrait = (ImageView) convertView
							.findViewById(R.id.reply_f1_left_portrait);
					holder.replyF1RightPortrait = (ImageView) convertView
							.findViewById(R.id.reply_f1_right_portrait);
					holder.replyF1LeftTime = (TextView) convertView
							.findViewById(R.id.reply_f1_left_time);
					holder.replyF1RightTime = (TextView) convertView
							.findViewById(R.id.reply_f1_right_time);

					holder.replyF2Layout = (RelativeLayout) convertView
							.findViewById(R.id.comment_v1_reply_f2_layout);
					holder.replyF2LeftLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f2_left_layout);
					holder.replyF2RightLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f2_right_layout);
					holder.replyF2LeftContentLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f2_left_content_layout);
					holder.replyF2RightContentLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f2_right_content_layout);
					holder.replyF2LeftContent = (TextView) convertView
							.findViewById(R.id.reply_f2_left_content);
					holder.replyF2RightContent = (TextView) convertView
							.findViewById(R.id.reply_f2_right_content);
					holder.replyF2LeftAuthor = (TextView) convertView
							.findViewById(R.id.reply_f2_left_username);
					holder.replyF2RightAuthor = (TextView) convertView
							.findViewById(R.id.reply_f2_right_username);
					holder.replyF2LeftPortrait = (ImageView) convertView
							.findViewById(R.id.reply_f2_left_portrait);
					holder.replyF2RightPortrait = (ImageView) convertView
							.findViewById(R.id.reply_f2_right_portrait);
					holder.replyF2LeftTime = (TextView) convertView
							.findViewById(R.id.reply_f2_left_time);
					holder.replyF2RightTime = (TextView) convertView
							.findViewById(R.id.reply_f2_right_time);
					convertView.setTag(holder);
				}
				String anonymous = getString(R.string.anonymous);
				// An empty nickname or the literal text "null" from the server is shown as the
				// anonymous label.
				if (TextUtils.isEmpty(comment.nickname)
						|| comment.nickname.equals("null")) {
					holder.f1Author.setText(anonymous);
				} else {
					holder.f1Author.setText(comment.nickname);
				}
				holder.f1CommentContent.setText(StringUtil.makeSafe(
						comment.content).trim());

				holder.f1Time.setText(BaseCommentV1.getCommentTimeStr(
						ActivityCommentNews.this, (int) comment.time));
				// comment.device must be non-null here; the literal text "null" is shown as the
				// unknown-device label.
				if (!comment.device.equals("null")) {
					holder.f1Device.setText(StringUtil
							.makeSafe(comment.device));
				} else {
					holder.f1Device.setText(R.string.unknow_device);
				}
				// A zero count shows as two spaces so the button keeps its width without printing
				// 0.
				holder.f1LikeButton
						.setText(comment.likeCount == 0 ? "  " : String
								.valueOf(comment.likeCount));
				holder.f1HateButton
						.setText(comment.hateCount == 0 ? "  " : String
								.valueOf(comment.hateCount));
				holder.f1ReplyCount
						.setText(comment.replyCount == 0 ? "  " : String
								.valueOf(comment.replyCount));
				// The reply-count button is always shown in its disabled grey look; tapping the
				// row opens the replies instead.
				holder.f1ReplyCount.setEnabledState(ActivityCommentNews.this,
						false, R.drawable.comment_gray);
				imageDownloader.download(comment.portraitUrl,
						holder.f1Portrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
				// Comments whose id is already in the voted-id queue get the disabled look, so a
				// reused row never keeps the look of the comment it showed before.
				if (mAttitudedNewsCommentIds.contains(comment.commentId)) {
					setAttitudeViewEnableState(holder.f1LikeButton,
							holder.f1HateButton, false);
				} else {
					setAttitudeViewEnableState(holder.f1LikeButton,
							holder.f1HateButton, true);
				}
				// Built on every bind so it closes over this row's current comment and holder; a
				// click on the portrait matches none of the cases and does nothing.
				OnClickListener onClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.comment_v1_layout:
							jumpToActivityReplyList(comment);
							break;
						case R.id.comment_v1_f1_like_button:
							sendRootCommentAttitude(comment, holder, 1);
							break;
						case R.id.comment_v1_f1_hate_button:
							sendRootCommentAttitude(comment, holder, -1);
							break;
						}
					}
				};
				holder.commentV1Layout.setOnClickListener(onClickListener);
				holder.f1LikeButton.setOnClickListener(onClickListener);
				holder.f1HateButton.setOnClickListener(onClickListener);
				holder.f1Portrait.setOnClickListener(onClickListener);
				ArrayList<CommentReply> latestReplys = comment.latestReplys;
				int latestReplysSize = latestReplys == null ? 0 : latestReplys
						.size();
				// At most the two newest replies are shown: F2 is the last entry and F1 the one
				// before it, so with 3 replies F2 is index 2, F1 is index 1 and index 0 is not
				// shown.
				if (latestReplysSize >= 1) {
					holder.latestReplysView.setVisibility(View.VISIBLE);
					holder.replyF2Layout.setVisibility(View.VISIBLE);
					CommentReply replyF2 = latestReplys
							.get(latestReplysSize - 1);
					String replyF2AuthorStr = TextUtils.isEmpty(replyF2.nickname) ? anonymous
							: replyF2.nickname;
					OnClickListener f2PortraitClickListener = new OnClickListener() {
						public void onClick(View v) {

						}
					};
					holder.replyF2LeftPortrait
							.setOnClickListener(f2PortraitClickListener);
					holder.replyF2RightPortrait
							.setOnClickListener(f2PortraitClickListener);

					// A reply written by the current user or by the comment's own author goes in
					// the right-hand bubble; all others go on the left, and the unused side is
					// hidden.
					if (replyF2.isReplyedByMyselfByUserid(
							ActivityCommentNews.this, replyF2.uid)
							|| replyF2.isReplyedByHost(comment.uid,
									comment.guid)) {
						holder.replyF2LeftLayout.setVisibility(View.GONE);
						holder.replyF2RightLayout.setVisibility(View.VISIBLE);
						holder.replyF2LeftContentLayout
								.setVisibility(View.GONE);
						holder.replyF2RightContentLayout
								.setVisibility(View.VISIBLE);
						holder.replyF2RightContentLayout
								.setBackgroundResource(R.drawable.comment_reply_right_bg_normal);
						holder.replyF2RightTime.setText(BaseCommentV1
								.getCommentTimeStr(ActivityCommentNews.this,
										(int) replyF2.time));
						holder.replyF2RightAuthor.setText(replyF2AuthorStr);
						holder.replyF2RightContent.setText(replyF2.content);
						imageDownloader.download(replyF2.portraitUrl,
								holder.replyF2RightPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
					} else {
						holder.replyF2LeftLayout.setVisibility(View.VISIBLE);
						holder.replyF2RightLayout.setVisibility(View.GONE);
						holder.replyF2LeftContentLayout
								.setVisibility(View.VISIBLE);
						holder.replyF2RightContentLayout
								.setVisibility(View.GONE);
						holder.replyF2LeftContentLayout
								.setBackgroundResource(R.drawable.comment_reply_left_bg_normal);
						holder.replyF2LeftTime.setText(BaseCommentV1
								.getCommentTimeStr(ActivityCommentNews.this,
										(int) replyF2.time));
						holder.replyF2LeftAuthor.setText(replyF2AuthorStr);
						holder.replyF2LeftContent.setText(replyF2.content);
						imageDownloader.download(replyF2.portraitUrl,
								holder.replyF2LeftPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
					}
					// The F1 slot needs at least two replies; with only one, it is hidden so a
					// reused row does not show an older reply.
					if (latestReplysSize > 1) {
						holder.replyF1Layout.setVisibility(View.VISIBLE);
						CommentReply replyF1 = latestReplys
								.get(latestReplysSize - 2);
						String replyF1AuthorStr = TextUtils
								.isEmpty(replyF1.nickname) ? anonymous
								: replyF1.nickname;
						OnClickListener f1PortraitClickListener = new OnClickListener() {
							public void onClick(View v) {

							}
						};
						holder.replyF1LeftPortrait
								.setOnClickListener(f1PortraitClickListener);
						holder.replyF1RightPortrait
								.setOnClickListener(f1PortraitClickListener);

						if (replyF1.isReplyedByMyselfByUserid(
								ActivityCommentNews.this, replyF1.uid)
								|| replyF1.isReplyedByHost(comment.uid,
										comment.guid)) {
							holder.replyF1LeftLayout.setVisibility(View.GONE);
							holder.replyF1RightLayout
									.setVisibility(View.VISIBLE);
							holder.replyF1LeftContentLayout
									.setVisibility(View.GONE);
							holder.replyF1RightContentLayout
									.setVisibility(View.VISIBLE);
							holder.replyF1RightContentLayout
									.setBackgroundResource(R.drawable.comment_reply_right_bg_normal);
							holder.replyF1RightTime.setText(BaseCommentV1
									.getCommentTimeStr(
											ActivityCommentNews.this,
											(int) replyF1.time));
							holder.replyF1RightAuthor.setText(replyF1AuthorStr);

							holder.replyF1RightContent
									.setText(replyF1.content);
							imageDownloader.download(replyF1.portraitUrl,
									holder.replyF1RightPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
						} else {
							holder.replyF1LeftLayout
									.setVisibility(View.VISIBLE);
							holder.replyF1RightLayout.setVisibility(View.GONE);
							holder.replyF1LeftContentLayout
									.setVisibility(View.VISIBLE);
							holder.replyF1RightContentLayout
									.setVisibility(View.GONE);
							holder.replyF1LeftContentLayout
									.setBackgroundResource(R.drawable.comment_reply_left_bg_normal);
							holder.replyF1LeftTime.setText(BaseCommentV1
									.getCommentTimeStr(
											ActivityCommentNews.this,
											(int) replyF1.time));
							holder.replyF1LeftAuthor.setText(replyF1AuthorStr);
							holder.replyF1LeftContent.setText(replyF1.content);

							imageDownloader.download(replyF1.portraitUrl,
									holder.replyF1LeftPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
						}
					} else {
						holder.replyF1Layout.setVisibility(View.GONE);
					}
				} else {
					// Hides the whole reply block so a reused row that showed replies shows none
					// for a comment without them.
					holder.latestReplysView.setVisibility(View.GONE);
				}

			}
			return convertView;
		}
	}

	/**
	 * Caches every view lookup of a comment row and is stored as the row's tag; each reply slot
	 * has a left and a right variant, and each bind shows only one of them.
	 */
	static class ViewHolder {
		LinearLayout commentV1Layout;
		TextView f1Author;
		TextView f1CommentContent;
		TextView f1Time;
		TextView f1Device;
		CommentAttitudeButton f1LikeButton;
		CommentAttitudeButton f1HateButton;
		CommentAttitudeButton f1ReplyCount;
		TextView f1LikeAnimView;
		TextView f1HateAnimView;
		ImageView f1Portrait;

		LinearLayout latestReplysView;
		RelativeLayout replyF1Layout;
		LinearLayout replyF1LeftLayout;
		LinearLayout replyF1RightLayout;
		LinearLayout replyF1LeftContentLayout;
		LinearLayout replyF1RightContentLayout;
		TextView replyF1LeftContent;
		TextView replyF1RightContent;
		TextView replyF1LeftAuthor;
		TextView replyF1RightAuthor;
		ImageView replyF1LeftPortrait;
		ImageView replyF1RightPortrait;
		TextView replyF1LeftTime;
		TextView replyF1RightTime;

		RelativeLayout replyF2Layout;
		LinearLayout replyF2LeftLayout;
		LinearLayout replyF2RightLayout;
		LinearLayout replyF2LeftContentLayout;
		LinearLayout replyF2RightContentLayout;
		TextView replyF2LeftContent;
		TextView replyF2RightContent;
		TextView replyF2LeftAuthor;
		TextView replyF2RightAuthor;
		ImageView replyF2LeftPortrait;
		ImageView replyF2RightPortrait;
		TextView replyF2LeftTime;
		TextView replyF2RightTime;
	}

	/**
	 * The result comes back to onActivityResult under REQUEST_CODE_ADD_COMMENT and reloads the
	 * list.
	 */
	public void jumpToActivityCommentsAdd() {
		ActivityCommentsAdd.launchForResultNews(this, REQUEST_CODE_ADD_COMMENT,
				mNewsId);
	}

	public void jumpToActivityReplyList(BaseCommentV1 rootComment) {
		ActivityListReplay.launchAsNewsComment(this, rootComment, mNewsId,
				REQUEST_CODE_REPLY_COMMENT);
	}

	/**
	 * The given request code decides what onActivityResult does once login succeeds.
	 */
	public void jumpToActivityNewLogin(int id) {
		startActivityForResult(new Intent(this, TYActivityLogin.class), id);
	}

	/**
	 * A user who is not logged in goes to login first, and onActivityResult goes on to the add
	 * screen only if login returns RESULT_OK.
	 */
	private void addCommentbuttonAction() {
		Account account = Account.getInstance(ActivityCommentNews.this);
		if (account.isAccountLogin() == false) {
			jumpToActivityNewLogin(REQUEST_CODE_ADD_COMMENT_TO_LOGIN);
		} else {
			jumpToActivityCommentsAdd();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled login or add, leaves the list
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ADD_COMMENT_TO_LOGIN:
				jumpToActivityCommentsAdd();
				break;
			case REQUEST_CODE_ADD_COMMENT:
			case REQUEST_CODE_REPLY_COMMENT:
				refreshCommentList();
				break;
			}
		}
	}

	/**
	 * Comment ids the user has already voted on, fetched from MarketApplication in
	 * initAttitudedList rather than created by this activity; checked on every bind and on every
	 * vote tap.
	 */
	private ConcurrentLinkedQueue<Integer> mAttitudedNewsCommentIds;

	/**
	 * enable picks the like drawable, or its grey variant when disabled.
	 */
	private void setAttitudeViewEnableState(CommentAttitudeButton like,
			CommentAttitudeButton hate, boolean enable) {
		like.setEnabledState(this, enable,
				enable ? R.drawable.like : R.drawable.like_gray);
	}

	/**
	 * action is 1 for like or -1 for hate, and the response is routed by CACHE_ID_NEWS_ATTITUDE to
	 * the attitude branch of processHttpResponse.
	 */
	private void sendAttitude(BaseCommentV1 comment, int action) {
		if (comment != null) {
			mHttpService.getCommentAttitude(comment.commentId, action,
					CACHE_ID_NEWS_ATTITUDE, mHttpHandler,
					"news.accountcomment.attitude");
		}
	}

	// 对根评论的顶踩
	private void sendRootCommentAttitude(final CommentV1Item comment,
			final ViewHolder holder, final int action) {
		// Without a network the tap only shows a toast, and the comment is not marked as voted, so
		// it can be tried again later.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			GlobalUtil.shortToast(this, R.string.network_unavailable);
			return;
		}
		// Only one vote per comment id is allowed; any later tap on like or hate is ignored.
		if (mAttitudedNewsCommentIds.contains(comment.commentId)) {
			return;
		} else {
			if (holder != null) {
				// The id is recorded before the request is sent, so repeated taps cannot send
				// again, and the adapter refresh rebinds rows with the disabled look.
				this.mAttitudedNewsCommentIds.add(comment.commentId);
				mListAdapter.notifyDataSetChanged();
				// The new count is shown at once: a likeCount of 4 becomes 5 on the button along
				// with the "+1" animation.
				if (action == 1) {
					startPlusAnimation(holder.f1LikeAnimView);
					comment.likeCount++;
					holder.f1LikeButton.setText(String
							.valueOf(comment.likeCount));
				} else {
					startPlusAnimation(holder.f1HateAnimView);
					comment.hateCount++;
					holder.f1HateButton.setText(String
							.valueOf(comment.hateCount));
				}
			}
			sendAttitude(comment, action);
		}
	}

	/**
	 * Shows a floating "+1" over the tapped button with the comment_attitude_anim animation.
	 */
	private void startPlusAnimation(TextView tv) {
		tv.setText("+1");
		tv.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.comment_attitude_anim);
		tv.startAnimation(animation);
	}

	/**
	 * Puts the id in the "news_url" extra without an action, so handleIntent takes its extra
	 * branch.
	 */
	public static void launch(Activity activity, int news_id) {
		Intent intent = new Intent();
		intent.setClassName(activity, ActivityCommentNews.class.getName());
		intent.putExtra("news_url", news_id);
		activity.startActivity(intent);
	}
}
