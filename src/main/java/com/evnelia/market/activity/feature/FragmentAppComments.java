/*
 * Shows the paged comment list for one app in a fragment hosted by ActivityAppDetail, and lets the
 * user vote on comments and open reply lists. Pages of 10 are requested through HttpService with
 * request id 900. Replies come back on mHttpHandler, where a message with what 0 is an error and 1
 * is a response. ReviewAdapter appends each page and keeps a footer row while more pages may
 * follow. startIndex, mReachEnd and nextPage decide when the next page is fetched. Like/hate votes
 * use request id 910 and an application-wide set of voted comment ids. Pull-to-refresh, or a
 * broadcast that the app's package was added or removed, resets paging and reloads from the first
 * comment.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.comment.ActivityCommentsAdd;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.BaseCommentV1;
import com.evnelia.market.model.CommentReply;
import com.evnelia.market.model.CommentV1Item;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.widget.CommentAttitudeButton;
import com.evnelia.market.widget.ElasticListView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FragmentAppComments extends Fragment implements View.OnClickListener {
	private static final String TAG = FragmentAppComments.class.getSimpleName();
	public static BaseCommentV1 myNewCommentItem;
	/**
	 * Page size sent with every list request. A response with fewer items than this marks the end
	 * of the list.
	 */
	private static final int COUNT_PER_TIME = 10;
	private View safaView;
	private ElasticListView mListView;
	private View mLoadingIndicator;
	private ReviewAdapter mListAdapter;
	private Asset mAsset;
	private Context mContext;
	private HttpService mHttpService;
	/**
	 * Offset of the next page to request. It grows by the size of each page received and is set
	 * back to 0 on refresh or on a package change. While it is 0, inflateCommentList may show the
	 * full-screen loading indicator.
	 */
	private int startIndex = 0;
	/**
	 * Set once a short page arrives. While it is true, inflateCommentList sends nothing and the
	 * footer stays off.
	 */
	private boolean mReachEnd = false;
	/**
	 * Lets a settled scroll send only one page request. A response or a page-load error sets it
	 * back to true.
	 */
	private boolean nextPage = true;
	private Button mRetryButton;
	private View mCommentSVersionErrorView;
	private View mRetryView;
	private Handler mHttpHandler;
	private ActivityAppDetail activity;
	private Handler mFooterHandler;
	/**
	 * Request ids that processHttpResponse and processHttpError use to tell list responses from
	 * vote responses.
	 */
	private final int CACHE_ID_COMMENTS_LIST = 900;
	private final int CACHE_ID_COMMENT_ATTITUDE = 910;

	/**
	 * Filled by the gated portrait click and read again by the no-argument
	 * onActionPortraitClicked.
	 */
	private String tempUid;
	private String tempNickName;
	private String tempAvatarUrl;
	private String tempAccountType;
	/**
	 * Kept only when an error arrives while the full-screen indicator is showing. The retry button
	 * sends this request again.
	 */
	private HttpManager.QueuedRequest failedHttpRequest = null;
	private boolean isReLoading = false;
	/**
	 * Taken from the application object, so it outlives this fragment. Any comment id in it shows
	 * that row's vote buttons as disabled and blocks another vote.
	 */
	private ConcurrentLinkedQueue<Integer> mAttitudedCommentIds;
	/**
	 * True while the user drags the list, and false once scrolling is idle or flinging.
	 */
	private boolean mBusy;
	int count;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an ActivityAppDetail, or this cast throws. Setting it here in onCreate
		// lets onCreateView register receivers on it.
		activity = (ActivityAppDetail) getActivity();
		mHttpService = HttpService.getInstance(activity);
		// Created with no looper argument, so it binds to the thread running onCreate, which is
		// the main thread. Both branches can therefore touch views. msg.obj always carries the
		// HttpManager.QueuedRequest.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					processHttpError(msg);
					break;
				case 1:
					processHttpResponse(msg);
					break;
				default:
					break;
				}
			}
		};
		// Fires one second after a page-load error hid the footer, and shows the footer again
		// unless the end has been reached.
		mFooterHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mReachEnd == false)
					mListAdapter.enableFooter();
			}
		};
		// Must run after activity is set, because it reads the application from it.
		initAttitudeRes();
	}

	private void initAttitudeRes() {
		MarketApplication application = (MarketApplication) activity
				.getApplicationContext();
		mAttitudedCommentIds = application.getAttitudedCommentIds();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_app_comments, container,
				false);
		setupViews(v);
		// Registered on the activity here and undone in onDestroy.
		registerIntentReceivers();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		unregisterIntentReceivers();
		super.onDestroy();
	}

	/**
	 * Entry point used by the host activity. The view must already exist, because the first load
	 * may show mLoadingIndicator. Paging state is not reset here, so a second call fetches from
	 * the current startIndex.
	 */
	public void updateCommentList(Asset asset) {
		mAsset = asset;
		initData(mAsset);
	}

	/**
	 * The parameter shadows the field but holds the same object. The installed status is refreshed
	 * before the first page is requested.
	 */
	private void initData(Asset mAsset) {
		if (activity == null)
			activity = (ActivityAppDetail) getActivity();
		mAsset.installed = PackageInfoUtil.getPackageInstalledStatus(activity,
				mAsset.pkgName, mAsset.versionCode, mAsset.id);
		inflateCommentList(false);
	}

	/**
	 * Listens for this app's package being installed or removed, so the installed flag and the
	 * list stay current.
	 */
	private void registerIntentReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry package: URIs, so without this scheme the filter would match
		// none of them.
		intentFilter.addDataScheme("package");
		activity.registerReceiver(mApplicationsReceiver, intentFilter);
	}

	private void unregisterIntentReceivers() {
		if (mApplicationsReceiver != null)
			activity.unregisterReceiver(mApplicationsReceiver);
	}

	private void setupViews(View v) {
		// Divider, header divider and transparent selector give the list its look. The scroll
		// listener drives paging and the refresh listener drives pull-to-refresh.
		mListView = (ElasticListView) v.findViewById(R.id.app_comments_listView);
		mListView.setDivider(getResources().getDrawable(R.drawable.divider));
		mListView.setDividerHeight(1);
		mListView.setHeaderDividersEnabled(false);
		mListView.setSelector(android.R.color.transparent);
		mLoadingIndicator = v
				.findViewById(R.id.comments_activity_fullscreen_loading_indicator);
		mListView.setOnScrollListener(scrollListener);
		mListView.setonRefreshListener(new ElasticListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// true keeps the full-screen indicator hidden during a pull-to-refresh reload.
				refreshCommentList(true);
			}
		});
		mRetryView = v.findViewById(R.id.retry_layout);
		mRetryButton = (Button) v.findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(this);
		mCommentSVersionErrorView = v.findViewById(R.id.comments_version_error);
		safaView = v.findViewById(R.id.shafa);

	}

	/**
	 * Routes a successful reply by request id. For a list reply, JsonUtils.getComments yields the
	 * total count at index 0, a version code at index 1 and the page of comments at index 2.
	 */
	protected void processHttpResponse(Message msg) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		int id = qr.requestId;
		if (id == CACHE_ID_COMMENTS_LIST) {
			// Ends the pull-to-refresh state on every list reply, whether or not the list is then
			// shown.
			mListView.onRefreshComplete();
			Object[] objects = JsonUtils.getComments((String) qr.result);
			int versionCode = 0;
			Integer totalCount = (Integer) objects[0];
			versionCode = (Integer) objects[1];
			// A version code above 1 hides the loader and shows the version error view in place of
			// the list.
			if (1 < versionCode) {
				mLoadingIndicator.setVisibility(View.GONE);
				mCommentSVersionErrorView.setVisibility(View.VISIBLE);
			} else {

				// The comment tab shows the server's total, or 0 when none was sent.
				activity.updateCommentTabNum(totalCount == null ? 0
						: totalCount);
				ArrayList<CommentV1Item> commentList = (ArrayList<CommentV1Item>) objects[2];
				// A null adapter means this is the first page after a reset. A new adapter wraps
				// the returned list, and an empty first page shows the empty view and turns
				// pull-to-refresh off.
				if (mListAdapter == null) {
					mListAdapter = new ReviewAdapter(activity, commentList);
					mListView.setAdapter(mListAdapter);
					if (commentList == null || commentList.size() == 0) {
						safaView.setVisibility(View.VISIBLE);
						mListView.setRefreshable(false);
					} else {
						safaView.setVisibility(View.GONE);
						mListView.setRefreshable(true);
					}
				} else {
					// Later pages go through ArrayAdapter.add, which inserts into the same list
					// the adapter holds as mItems, so getCount sees the new rows.
					if (commentList != null) {
						int size = commentList.size();
						for (int i = 0; i < size; i++) {
							mListAdapter.add(commentList.get(i));
						}
						mListAdapter.notifyDataSetChanged();
					}
				}
				// Example: a first page of 10 sets startIndex to 10 for the next request. A
				// following page of 4 moves it to 14 and also ends paging below.
				if (commentList != null)
					startIndex = startIndex + commentList.size();
				// A null or short page means the server has no more comments, so the footer row
				// goes away for good.
				if (commentList == null || commentList.size() < COUNT_PER_TIME) {
					mReachEnd = true;
					mListAdapter.disableFooter();
				}
				mLoadingIndicator.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				// Re-arms the scroll trigger now that this request has finished.
				nextPage = true;
				// Loads the next page at once when the visible rows already reach within 3 of the
				// last comment, for example when a short screen's worth fits. With 10 comments and
				// last visible position 7, 7 >= 7 triggers a load. After the end,
				// inflateCommentList does nothing.
				if (mListView.getLastVisiblePosition() >= mListAdapter
						.getCountWithoutFooter() - 3) {
					inflateCommentList(false);
				}
			}
		} else if (id == CACHE_ID_COMMENT_ATTITUDE) {
			// For a vote reply, a non-null result with a message at index 1 toasts that message. A
			// null result shows a failure toast. The count was already raised locally when the
			// user tapped.
			Object[] objects = JsonUtils.getAttitudeResult((String) qr.result);
			if (objects != null) {
				if (objects[0] != null) {
					Integer attitude = (Integer) objects[0];
					if (objects[1] != null) {
						String title = (String) objects[1];
						GlobalUtil.shortToast(activity, title);
					}
				}
			} else {
				GlobalUtil.shortToast(activity, "顶/踩 失败");
			}
		}
	}

	/**
	 * If the full-screen indicator is up, so that a first page or a retry failed, the request is
	 * kept and the retry view replaces the indicator. Otherwise a failed vote toasts an error. A
	 * failed request with requestType 1 toasts low speed, hides the footer, schedules it back
	 * after 1000 ms and re-arms nextPage so the next settled scroll asks again.
	 */
	protected void processHttpError(Message msg) {
		if (mLoadingIndicator.getVisibility() == View.VISIBLE) {
			failedHttpRequest = (HttpManager.QueuedRequest) msg.obj;
			mLoadingIndicator.setVisibility(View.GONE);
			mRetryView.setVisibility(View.VISIBLE);
		} else {
			HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
			if (qr.requestId == CACHE_ID_COMMENT_ATTITUDE) {
				GlobalUtil.shortToast(activity, "网络错误，顶/踩 失败");
			} else if (qr.requestType == 1) {
				GlobalUtil.shortToast(activity, R.string.low_speed);
				if (mListAdapter != null) {
					mListAdapter.disableFooter();
				}
				mFooterHandler.sendEmptyMessageDelayed(0, 1000);
				nextPage = true;
			}
		}
	}

	/**
	 * Binds comments to rows and adds one extra footer row at position mItems.size() while
	 * mFooterEnabled is true.
	 */
	public class ReviewAdapter extends ArrayAdapter<CommentV1Item> {
		private LayoutInflater mLayoutInflater;
		private ArrayList<CommentV1Item> mItems;
		/**
		 * Starts true so a loading footer follows the first page until a short page or an error
		 * turns it off.
		 */
		private boolean mFooterEnabled = true;
		private ImageDownloader imageDownloader;

		public ReviewAdapter(Context context, ArrayList<CommentV1Item> items) {
			super(context, 0, items);

			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItems = items;
			MarketApplication application = (MarketApplication) context
					.getApplicationContext();
			imageDownloader = application.getImageDownloader();
		}

		/**
		 * Both toggles call notifyDataSetChanged, because getCount changes by one.
		 */
		public void enableFooter() {
			mFooterEnabled = true;
			notifyDataSetChanged();
		}

		public void disableFooter() {
			mFooterEnabled = false;
			notifyDataSetChanged();
		}

		@Override
		public CommentV1Item getItem(int position) {
			// The footer position has no comment and yields null. Example: with 10 comments and
			// the footer on, positions 0 to 9 return comments and 10 returns null.
			return (mFooterEnabled && position == mItems.size()) ? null
					: mItems.get(position);
		}

		@Override
		public int getCount() {
			// 10 comments with the footer on gives 11. A null list gives 0.
			return (mItems == null) ? 0 : (mItems.size() + (mFooterEnabled ? 1
					: 0));
		}

		/**
		 * Used by processHttpResponse for its near-end check, which must not count the footer.
		 */
		public int getCountWithoutFooter() {
			return (mItems == null) ? 0 : mItems.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The footer is inflated fresh each time and its tag is left null. The instanceof
			// check below then never reuses it as a comment row.
			if (mFooterEnabled && position == mItems.size()) {
				convertView = mLayoutInflater.inflate(
						R.layout.asset_list_footer, null);
				convertView.setTag(null);
			} else {
				final CommentV1Item comment = getItem(position);
				final ViewHolder holder;
				// A recycled view is reused only if it carries a ViewHolder, so a recycled footer
				// view is replaced.
				if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
					convertView = mLayoutInflater.inflate(
							R.layout.comment_v1_list_item, parent, false);
					holder = new ViewHolder();
					holder.commentV1Layout = (LinearLayout) convertView
							.findViewById(R.id.comment_v1_layout);
					holder.f1Author = (TextView) convertView
							.findViewById(R.id.comment_v1_f1_username);
					holder.f1RatingBar = (RatingBar) convertView
							.findViewById(R.id.comment_v1_f1_ratingbar);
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
					holder.f1AppVersion = (TextView) convertView
							.findViewById(R.id.comment_v1_f1_version);
					holder.f1Portrait = (ImageView) convertView
							.findViewById(R.id.comment_v1_f1_portrait);
					holder.f1SnsIcon = (ImageView) convertView
							.findViewById(R.id.comment_v1_f1_sns_icon);
					holder.latestReplysView = (LinearLayout) convertView
							.findViewById(R.id.latest_replys_layout);
					holder.replyF1Layout = (RelativeLayout) convertView
							.findViewById(R.id.comment_v1_reply_f1_layout);
					holder.replyF1LeftLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f1_left_layout);
					holder.replyF1RightLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f1_right_layout);
					holder.replyF1LeftContentLayout = (RelativeLayout) convertView
							.findViewById(R.id.reply_f1_left_content_layout);
					holder.replyF1RightContentLayout = (RelativeLayout) convertView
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
					holder.replyF1LeftSnsIcon = (ImageView) convertView
							.findViewById(R.id.reply_f1_left_sns_icon);
					holder.replyF1RightSnsIcon = (ImageView) convertView
							.findViewById(R.id.reply_f1_right_sns_icon);
					holder.replyF2Layout = (RelativeLayout) convertView
							.findViewById(R.id.comment_v1_reply_f2_layout);
					holder.replyF2LeftLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f2_left_layout);
					holder.replyF2RightLayout = (LinearLayout) convertView
							.findViewById(R.id.reply_f2_right_layout);
					holder.replyF2LeftContentLayout = (RelativeLayout) convertView
							.findViewById(R.id.reply_f2_left_content_layout);
					holder.replyF2RightContentLayout = (RelativeLayout) convertView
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
					holder.replyF2LeftSnsIcon = (ImageView) convertView
							.findViewById(R.id.reply_f2_left_sns_icon);
					holder.replyF2RightSnsIcon = (ImageView) convertView
							.findViewById(R.id.reply_f2_right_sns_icon);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Used for the comment author and for both reply authors whenever their nickname
				// is empty.
				final String anonymous = getString(R.string.anonymous);
				if (!TextUtils.isEmpty(comment.nickname)) {
					holder.f1Author.setText(comment.nickname);
				} else {
					holder.f1Author.setText(anonymous);
				}
				holder.f1CommentContent.setText(StringUtil.makeSafe(
						comment.content).trim());
				holder.f1Time.setText(BaseCommentV1.getCommentTimeStr(activity,
						comment.time));
				holder.f1Device.setText(StringUtil.makeSafe(comment.device));
				holder.f1AppVersion.setText(String.format(getString(R.string.comment_appversion_format), StringUtil.makeSafe(comment.appVersion)));

				// A zero count shows two blanks instead of 0.
				holder.f1LikeButton
						.setText(comment.likeCount == 0 ? "  " : String
								.valueOf(comment.likeCount));
				holder.f1HateButton
						.setText(comment.hateCount == 0 ? "  " : String
								.valueOf(comment.hateCount));
				holder.f1ReplyCount.setText(comment.replyCount == 0 ? "  "
						: String.valueOf(comment.replyCount));
				// The reply-count button is always shown disabled with the gray icon.
				holder.f1ReplyCount.setEnabledState(activity, false,
						R.drawable.comment_gray);
				BaseCommentV1.setAccountTypeIcon(holder.f1SnsIcon,
						comment.accountType);
				imageDownloader.download(comment.portraitUrl,
						holder.f1Portrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);

				// Rows are recycled, so the vote state must be set on every bind, both enabled and
				// disabled.
				if (mAttitudedCommentIds.contains(comment.commentId)) {
					setAttitudeViewEnableState(holder.f1LikeButton,
							holder.f1HateButton, false);
				} else {
					setAttitudeViewEnableState(holder.f1LikeButton,
							holder.f1HateButton, true);
				}

				final ViewHolder holder1 = holder;
				// One listener serves the row, both vote buttons and the portrait, and tells them
				// apart by view id. Like sends 1, hate sends -1, and a tap on the row opens the
				// reply list.
				View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.comment_v1_f1_like_button:
							sendRootCommentAttitude(comment, holder1, 1);
							break;
						case R.id.comment_v1_f1_hate_button:
							sendRootCommentAttitude(comment, holder1, -1);
							break;
						case R.id.comment_v1_f1_portrait:
							onActionPortraitClicked(comment.uid,
									comment.accountType, comment.nickname,
									comment.portraitUrl);
							break;
						case R.id.comment_v1_layout:
							jumpToActivityListReply(comment);
							break;
						default:
							break;
						}
					}

				};
				holder.commentV1Layout.setOnClickListener(onClickListener);
				holder.f1LikeButton.setOnClickListener(onClickListener);
				holder.f1HateButton.setOnClickListener(onClickListener);
				holder.f1Portrait.setOnClickListener(onClickListener);
				// Up to two of the latest replies are shown. The last goes in slot F2 and the one
				// before it in slot F1. Example: replies [a, b, c] show c in F2 and b in F1, and a
				// is not shown.
				final ArrayList<CommentReply> latestReplys = comment.latestReplys;

				int latestReplysSize = 0;
				if (latestReplys == null)
					latestReplysSize = 0;
				else
					latestReplysSize = latestReplys.size();

				if (latestReplysSize >= 1) {
					holder.latestReplysView.setVisibility(View.VISIBLE);
					holder.replyF2Layout.setVisibility(View.VISIBLE);
					final CommentReply replyF2 = latestReplys
							.get(latestReplysSize - 1);
					final String replyF2AuthorStr = TextUtils
							.isEmpty(replyF2.nickname) ? anonymous
							: replyF2.nickname;
					// Both the left and right portraits get the listener, because which side is
					// visible depends on who wrote the reply.
					View.OnClickListener f2PortraitClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							onActionPortraitClicked(replyF2.uid,
									replyF2.accountType, replyF2.nickname,
									replyF2.portraitUrl);
						}
					};
					holder.replyF2LeftPortrait
							.setOnClickListener(f2PortraitClickListener);
					holder.replyF2RightPortrait
							.setOnClickListener(f2PortraitClickListener);
					// Replies written by the current user or by the comment's author use the
					// right-hand bubble, and all others use the left-hand one.
					if (replyF2
							.isReplyedByMyself(activity, replyF2.username)
							|| replyF2.isReplyedByHost(comment.uid,
									comment.guid)) {
						holder.replyF2LeftLayout.setVisibility(View.GONE);
						holder.replyF2RightLayout
								.setVisibility(View.VISIBLE);
						holder.replyF2LeftContentLayout.setVisibility(View.GONE);
						holder.replyF2RightContentLayout
								.setVisibility(View.VISIBLE);
						holder.replyF2RightContentLayout
								.setBackgroundResource(R.drawable.comment_reply_right_bg_normal);
						holder.replyF2RightTime
								.setText(BaseCommentV1.getCommentTimeStr(
										activity, replyF2.time));
						holder.replyF2RightAuthor.setText(replyF2AuthorStr);
						holder.replyF2RightContent
								.setText(replyF2.content);
						BaseCommentV1
								.setAccountTypeIcon(
										holder.replyF2RightSnsIcon,
										replyF2.accountType);
						imageDownloader.download(replyF2.portraitUrl, holder.replyF2RightPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
						// Clears the hidden side's portrait so a recycled row does not keep an old
						// picture.
						holder.replyF2LeftPortrait.setImageBitmap(null);
					} else {
						holder.replyF2LeftLayout
								.setVisibility(View.VISIBLE);
						holder.replyF2RightLayout.setVisibility(View.GONE);
						holder.replyF2LeftContentLayout.setVisibility(View.VISIBLE);
						holder.replyF2RightContentLayout.setVisibility(View.GONE);
						holder.replyF2LeftContentLayout
								.setBackgroundResource(R.drawable.comment_reply_left_bg_normal);
						holder.replyF2LeftTime
								.setText(BaseCommentV1.getCommentTimeStr(
										activity, replyF2.time));
						holder.replyF2LeftAuthor.setText(replyF2AuthorStr);
						holder.replyF2LeftContent
								.setText(replyF2.content);
						BaseCommentV1
								.setAccountTypeIcon(
										holder.replyF2LeftSnsIcon,
										replyF2.accountType);
						imageDownloader.download(replyF2.portraitUrl, holder.replyF2LeftPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
						holder.replyF2RightPortrait.setImageBitmap(null);
					}
					// With exactly one reply, only F2 is filled and F1 is hidden in the else
					// branch.
					if (latestReplysSize > 1) {
						holder.replyF1Layout.setVisibility(View.VISIBLE);
						final CommentReply replyF1 = latestReplys
								.get(latestReplysSize - 2);
						final String replyF1AuthorStr = TextUtils
								.isEmpty(replyF1.nickname) ? anonymous
								: replyF1.nickname;
						View.OnClickListener f1PortraitClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								onActionPortraitClicked(replyF1.uid,
										replyF1.accountType, replyF1.nickname,
										replyF1.portraitUrl);
							}
						};
						holder.replyF1LeftPortrait
								.setOnClickListener(f1PortraitClickListener);
						holder.replyF1RightPortrait
								.setOnClickListener(f1PortraitClickListener);
						if (replyF1.isReplyedByMyself(activity,
								replyF1.username)
								|| replyF1.isReplyedByHost(comment.uid,
										comment.guid)) {
							holder.replyF1LeftLayout.setVisibility(View.GONE);
							holder.replyF1RightLayout.setVisibility(View.VISIBLE);
							holder.replyF1LeftContentLayout.setVisibility(View.GONE);
							holder.replyF1RightContentLayout
									.setVisibility(View.VISIBLE);
							holder.replyF1RightContentLayout
									.setBackgroundResource(R.drawable.comment_reply_right_bg_normal);
							holder.replyF1RightTime
									.setText(BaseCommentV1.getCommentTimeStr(
											activity, replyF1.time));
							holder.replyF1RightAuthor.setText(replyF1AuthorStr);
							holder.replyF1RightContent
									.setText(replyF1.content);
							BaseCommentV1.setAccountTypeIcon(
									holder.replyF1RightSnsIcon,
									replyF1.accountType);
							imageDownloader.download(replyF1.portraitUrl, holder.replyF1RightPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
							holder.replyF1LeftPortrait.setImageBitmap(null);
						} else {
							holder.replyF1LeftLayout
									.setVisibility(View.VISIBLE);
							holder.replyF1RightLayout
									.setVisibility(View.GONE);
							holder.replyF1LeftContentLayout.setVisibility(View.VISIBLE);
							holder.replyF1RightContentLayout
									.setVisibility(View.GONE);
							holder.replyF1LeftContentLayout
									.setBackgroundResource(R.drawable.comment_reply_left_bg_normal);
							holder.replyF1LeftTime
									.setText(BaseCommentV1.getCommentTimeStr(
											activity, replyF1.time));
							holder.replyF1LeftAuthor.setText(replyF1AuthorStr);
							holder.replyF1LeftContent
									.setText(replyF1.content);
							BaseCommentV1.setAccountTypeIcon(
									holder.replyF1LeftSnsIcon,
									replyF1.accountType);
							imageDownloader.download(replyF1.portraitUrl, holder.replyF1LeftPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
							holder.replyF1RightPortrait.setImageBitmap(null);
						}
					} else {
						holder.replyF1Layout.setVisibility(View.GONE);
					}
				} else {
					// No replies hides the whole reply block, including both slots.
					holder.latestReplysView.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views, so findViewById runs only when a row is first inflated. It is
	 * stored as the row's tag.
	 */
	static class ViewHolder {
		LinearLayout commentV1Layout;
		TextView f1Author;
		RatingBar f1RatingBar;
		TextView f1CommentContent;
		TextView f1Time;
		TextView f1Device;
		CommentAttitudeButton f1LikeButton;
		CommentAttitudeButton f1HateButton;
		CommentAttitudeButton f1ReplyCount;
		TextView f1HateAnimView;
		TextView f1LikeAnimView;
		TextView f1AppVersion;
		ImageView f1Portrait;
		ImageView f1SnsIcon;
		LinearLayout latestReplysView;
		RelativeLayout replyF1Layout;
		LinearLayout replyF1LeftLayout;
		LinearLayout replyF1RightLayout;
		RelativeLayout replyF1LeftContentLayout;
		RelativeLayout replyF1RightContentLayout;
		TextView replyF1LeftAuthor;
		TextView replyF1RightAuthor;
		TextView replyF1LeftContent;
		TextView replyF1LeftTime;
		TextView replyF1RightTime;
		TextView replyF1RightContent;
		ImageView replyF1LeftPortrait;
		ImageView replyF1RightPortrait;
		ImageView replyF1LeftSnsIcon;
		ImageView replyF1RightSnsIcon;
		RelativeLayout replyF2Layout;
		LinearLayout replyF2LeftLayout;
		LinearLayout replyF2RightLayout;
		RelativeLayout replyF2LeftContentLayout;
		RelativeLayout replyF2RightContentLayout;
		TextView replyF2LeftAuthor;
		TextView replyF2RightAuthor;
		TextView replyF2LeftContent;
		TextView replyF2LeftTime;
		TextView replyF2RightTime;
		TextView replyF2RightContent;
		ImageView replyF2LeftPortrait;
		ImageView replyF2RightPortrait;
		ImageView replyF2LeftSnsIcon;
		ImageView replyF2RightSnsIcon;
	}

	/**
	 * Chooses the normal or gray like icon for the enabled or disabled state and applies it to
	 * likeView.
	 */
	private void setAttitudeViewEnableState(CommentAttitudeButton likeView,
			CommentAttitudeButton hateView, boolean enableState) {
		int resId = R.drawable.like;
		if (enableState) {
			resId = R.drawable.like;
		} else {
			resId = R.drawable.like_gray;
		}
		likeView.setEnabledState(activity, enableState, resId);
	}

	@Override
	public void onClick(View view) {
		// The retry button shows the indicator again before resending. If the resend fails too,
		// processHttpError takes its retry branch once more.
		switch (view.getId()) {
		case R.id.retry_button:
			mLoadingIndicator.setVisibility(View.VISIBLE);
			mRetryView.setVisibility(View.GONE);
			mHttpService.retryRequest(failedHttpRequest);
		default:
			break;
		}
	}

	/**
	 * Vote replies come back on mHttpHandler tagged with the vote request id.
	 */
	private void sendAttitude(BaseCommentV1 comment, int attitude) {
		if (comment == null)
			return;
		mHttpService.getCommentAttitude(comment.commentId, attitude,
				CACHE_ID_COMMENT_ATTITUDE, mHttpHandler,
				"accountcomment.attitude");
	}

	/**
	 * 发送顶/踩请求
	 * 
	 * @param comment
	 *            被顶或踩的评论
	 * @param holder
	 *            该评论所在行的 ViewHolder
	 * @param clickId
	 *            顶为 1，踩为 -1
	 */
	private void sendRootCommentAttitude(CommentV1Item comment,
			ViewHolder holder, int clickId) {
		// When offline, only a toast is shown. Nothing is recorded or sent.
		if (!NetworkUtil.isNetworkAvailable(activity)) {
			GlobalUtil.shortToast(activity, R.string.network_unavailable);
		} else {
			// The id is recorded before the request goes out, so a second tap is ignored even
			// before the server answers. notifyDataSetChanged then rebinds the rows, which greys
			// the vote buttons.
			if (!mAttitudedCommentIds.contains(comment.commentId)) {
				if (holder != null) {
					mAttitudedCommentIds.add(comment.commentId);
					mListAdapter.notifyDataSetChanged();
					if (clickId == 1) {
						startPlusAnimation(holder.f1LikeAnimView);
						// The count is raised locally and shown right away, next to a +1
						// animation. With a null holder, the request is sent with no local change.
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
				sendAttitude(comment, clickId);
			}
		}
	}

	private void jumpToActivityListReply(BaseCommentV1 comment) {
		activity.jumpToActivityReplyList(comment);
	}

	/**
	 * The view is made visible before the animation starts, so the +1 can be seen while it plays.
	 */
	private void startPlusAnimation(final TextView animView) {
		animView.setText("+1");
		animView.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(activity,
				R.anim.comment_attitude_anim);
		animView.startAnimation(anim);
	}

	/**
	 * 当列表到达最顶端的时候从新初始化并从新加载
	 * @param isReloading true 时不显示全屏加载指示
	 */
	public void refreshCommentList(boolean isReloading) {
		// Clearing mReachEnd is needed because inflateCommentList sends nothing while it is true.
		// Dropping the adapter makes the next reply build a new one that replaces the old rows.
		if(mReachEnd)
			mReachEnd = false;
		mListAdapter=null;
		startIndex = 0;
		inflateCommentList(isReloading);
	}

	/**
	 * 
	 * @param isReloading true 时不显示全屏加载指示
	 */
	private void inflateCommentList(boolean isReloading) {
		// Nothing is requested after the end. The full-screen indicator appears only for a first
		// page that is not a pull-to-refresh reload.
		if (mReachEnd == false) {
			if (startIndex == 0 && !isReloading) {
				mLoadingIndicator.setVisibility(View.VISIBLE);
			}
			mHttpService.getAppCommentsList(mAsset.id, startIndex,
					COUNT_PER_TIME, CACHE_ID_COMMENTS_LIST, mHttpHandler);
		}
	}

	/**
	 * 
	 * 评论按钮点击事件
	 */
	private void addCommentbuttonAction() {
		// A logged-out user is sent to login with a request code that tells the activity to return
		// to adding a comment. A logged-in user opens the add-comment screen with this app's id,
		// version code, version and package name.
		if (!isLogin()) {
			this.activity.jumpToActivityNewLogin(ActivityAppDetail.REQUEST_CODE_ADD_COMMENT_TO_LOGIN);
		} else {
			ActivityCommentsAdd.launchForResultApp(this.activity,
					ActivityAppDetail.REQUEST_CODE_ADD_COMMENT, mAsset.id, mAsset.versionCode,
					mAsset.version,mAsset.pkgName);
		}
	}

	/**
	 * 评论中的回复按钮点击事件
	 * @param comment
	 *            当前评论对象
	 */
	private void addReplyButtonAction(BaseCommentV1 comment) {
		// Login uses the reply request code, so the activity can continue to the reply screen
		// afterwards.
		if (!isLogin()) {
			this.activity.jumpToActivityNewLogin(ActivityAppDetail.REQUEST_CODE_REPLY_TO_LOGIN);
		} else {
			this.activity.jumpToActivityAddCommentReply(comment);
		}
	}

	/**
	 * 是否登录
	 */
	private boolean isLogin() {
		Account account = Account.getInstance(this.activity);
		return account.isAccountLogin();
	}

	/**
	 * 用户头像点击事件，记录该用户信息
	 * @param uid 用戶ID
	 * @param accountType 用戶类型
	 * @param userName 用戶姓名
	 * @param userPortraitUrl 用戶頭像URL
	 */
	private void onActionPortraitClicked(String uid, String accountType,
			String userName, String userPortraitUrl) {
		// Runs only when the allow_visit_other_user preference is true, and it is false by
		// default. The user's details are saved for the no-argument onActionPortraitClicked.
		if (PreferenceUtil.getBoolean(this.activity, "allow_visit_other_user", false)) {
			this.tempUid = uid;
			this.tempNickName = userName;
			this.tempAvatarUrl = userPortraitUrl;
			this.tempAccountType = accountType;
			
			
			// The uid is parsed as an int first, then as a long if the value is still -1. Example:
			// "5000000000" overflows int, that exception is swallowed, and Long.parseLong gives
			// 5000000000. Text that is not a number leaves -1.
			long accountUid = -1;
			try {
				accountUid = Integer.parseInt(uid);
			} catch (Exception e) {
			}
			if (accountUid == -1) {
				try {
					accountUid = Long.parseLong(uid);
				} catch (Exception e) {
				}
			}
			Account account = Account.getInstance(this.activity);
			if(account.isAccountLogin()){
				account.getTicket();
			}

		}
	}

	/**
	 * Reuses the uid saved by the last gated portrait click. If none was saved, tempUid is null,
	 * both parses throw, and the value stays -1.
	 */
	public void onActionPortraitClicked() {
		long accountUid = -1;
		try {
			accountUid = Integer.parseInt(this.tempUid);
		} catch (Exception e) {
		}
		if (accountUid == -1) {
			try {
				accountUid = Long.parseLong(this.tempUid);
			} catch (Exception e) {
			}
		}
		Account account = Account.getInstance(this.activity);
		account.isAccountLogin();
	}
	/**
	 * Triggers the next page when scrolling settles near the bottom.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Fetches the next page when the visible rows reach within 2 of the adapter count,
			// footer included. Example: count 11 (10 comments plus footer), first visible 3 and 7
			// children gives 10 >= 9, so a request is sent once and nextPage blocks repeats.
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mBusy = false;
				int first = view.getFirstVisiblePosition();
				int count = view.getChildCount();
				if (mListAdapter != null
						&& first + count >= mListAdapter.getCount() - 2) {
					if (nextPage) {
						inflateCommentList(false);
						nextPage = false;
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mBusy = true;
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

	/**
	 * Reacts to this app's own package being installed or removed by updating the installed flag
	 * and reloading the comment list.
	 */
	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// The scheme-specific part of a package: URI is the package name.
				String packageName = intent.getData()
						.getEncodedSchemeSpecificPart();
				// Broadcasts for other packages are ignored. An asset that is not yet set, or one
				// with an empty package name, matches nothing.
				if (mAsset != null && !StringUtil.isEmpty(mAsset.pkgName)
						&& StringUtil.equals(packageName, mAsset.pkgName)) {
					// A removal sets installed to 0, and an addition sets it to 1.
					if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
						mAsset.installed = 0;
					else
						mAsset.installed = 1;
					// Performs the same reset as refreshCommentList(false), so the reload shows
					// the full-screen indicator.
					if (mReachEnd == true)
						mReachEnd = false;
					mListAdapter = null;
					startIndex = 0;
					inflateCommentList(false);
				}
			}
		}
	};
}
