/*
 * Shows one comment with the paged list of replies under it, and lets the user like, dislike or
 * reply to that comment. onCreate reads the comment and a list type from the launching intent,
 * builds a header view for the root comment and a footer for paging, then asks for the first page;
 * each HTTP result comes back through mHttpHandler, which routes it by request id to
 * processHttpResponse or processHttpError. The field start counts the replies loaded so far and
 * serves both as the next request offset and as the switch between first-page full-screen states
 * and later-page footer states. loadingFlag keeps reply requests from overlapping, and
 * loadContinue stops scroll-driven paging once a page comes back short. The list type,
 * "news.accountcomment" or "accountcomment", picks the request method name, the time format and
 * the reply target throughout.
 */
package com.evnelia.market.activity.comment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.account.TYActivityLogin;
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
import com.evnelia.market.util.Pair;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.view.FullScreenLoadingView;
import com.evnelia.market.widget.CommentAttitudeButton;
import com.evnelia.market.widget.CommentReplyAddView;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Started through launchAsAppComment or launchAsNewsComment, which fill the extras that
 * handleIntent reads; with no extras at all, onCreate finishes at once.
 */
@TargetApi(5)
public class ActivityListReplay extends Activity implements OnClickListener {
	/**
	 * Request code for the login screen; onActivityResult matches it to replay a portrait tap
	 * after a successful login.
	 */
	private static final int REQUEST_CONDE_VISIT_ACCOUNT_CENTER = 101;
	/**
	 * Intent key for the Serializable BaseCommentV1 the list is opened for.
	 */
	public static final String EXTRA_COMMENT_ITEM = "comment_item";
	/**
	 * Full root comment parsed from a first-page response; it stays null until such a response
	 * arrives.
	 */
	private CommentV1Item rootComment;
	/**
	 * Comment passed in the intent; its commentId keys every reply request and its uid and guid
	 * decide which replies count as the host's.
	 */
	private BaseCommentV1 extraRootComment;
	private RelativeLayout headerTitleBackButton;
	private TextView headerTitleTextView;
	private FullScreenLoadingView fullLoadingView;
	private View networkErrorView;
	private Button retryButton;
	private ListView mListView;
	private ArrayList<CommentReply> replyList;
	private ReplayListAdapter replyListAdapter;
	private View headerView;
	private View footerView;
	private View footLoadingView;
	private View footRetryView;
	private TextView commentAuthor;
	private ImageView snsIcon;
	private TextView commentTime;
	private TextView device;
	private TextView appVersion;
	private TextView commentContent;
	private CommentAttitudeButton likeButton;
	private CommentAttitudeButton hateButton;
	private CommentAttitudeButton replyButton;
	private ImageView rootCommentPortrait;
	private RatingBar ratings;
	private TextView likeAnimView;
	private TextView hateAnimView;
	/**
	 * News id, read only for the "news.accountcomment" list type and 0 otherwise; a value above 0
	 * hides the rating bar and app version in initUi.
	 */
	private int mNewsId;

	private ImageDownloader imageDownloader;
	private HttpService httpService;
	private Handler mHttpHandler;

	private static final int HANDLER_CODE_REQUEST_REPLYS = 102;
	private static final int HANDLER_CODE_REQUEST_ATTITUDE = 103;
	/**
	 * True while a reply-page request is in flight; cleared only when that request succeeds or
	 * fails.
	 */
	private boolean loadingFlag;
	/**
	 * Number of replies loaded so far, used as the offset of the next page request.
	 */
	private int start = 0;
	private String mListType;
	/**
	 * Cleared when a page holds fewer than REQ_PER_COUNT replies or none; set again after a reply
	 * is posted so the new one can be fetched.
	 */
	private boolean loadContinue = true;
	/**
	 * Page size; a page shorter than this is taken as the last one.
	 */
	private static final int REQ_PER_COUNT = 10;
	/**
	 * Request id that replyAddView uses when it posts a new reply through mHttpHandler.
	 */
	private static final int HANDLER_CODE_ADD_REPLY = 1110;
	private static final int DLG_ID_SENDING_REPLY = 19;
	/**
	 * Application-wide queue of comment ids already liked or disliked, shared with other screens,
	 * so the one-vote rule holds across activities.
	 */
	private ConcurrentLinkedQueue<Integer> mAttitudedCommentIds;
	/**
	 * Set after a reply is posted so the next later-page response raises the reply count shown on
	 * the header button.
	 */
	private boolean replyAddFlag;

	private CommentReplyAddView replyAddView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_reply);
		// Returns before the handler and views are built, so nothing else in onCreate runs for an
		// intent without extras.
		if (!handleIntent(getIntent())) {
			finish();
			return;
		}

		httpService = HttpService.getInstance(this);
		imageDownloader = ((MarketApplication) getApplicationContext())
				.getImageDownloader();
		// Created on the UI thread, so these callbacks may touch views. A what of 0 is a failure
		// and 1 a success, both carrying an HttpManager.QueuedRequest in obj; the reply view's
		// show-dialog notice brings up the sending progress dialog.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					processHttpError(msg);
					break;
				case 1:
					processHttpResponse(msg);
					break;
				case CommentReplyAddView.NOTIFY_ID_SHOW_DIALOG:
					showDialog(DLG_ID_SENDING_REPLY);
					break;
				}
			}
		};
		// Must run before any response arrives, since populateRootCommentView and the vote path
		// both read the shared id queue.
		initAttitudeRes();
		initUi();
	}

	private boolean handleIntent(Intent intent) {
		boolean loadSuccess = false;
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			extraRootComment = (BaseCommentV1) bundle
					.getSerializable(EXTRA_COMMENT_ITEM);
			mListType = bundle.getString("list_type");
			loadSuccess = true;
			// The news id travels under the "news_url" key and defaults to 0 when absent.
			if (mListType.equals("news.accountcomment")) {
				mNewsId = bundle.getInt("news_url", 0);
			}
		}
		return loadSuccess;
	}

	private void initAttitudeRes() {
		mAttitudedCommentIds = ((MarketApplication) getApplicationContext())
				.getAttitudedCommentIds();
	}

	@Override
	protected void onResume() {
		// Orientation is applied before super.onResume so the activity resumes with it in place.
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
		CountUtils.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}

	// HttpService return values retrieved here.
	private void processHttpResponse(Message msg) {
		// For reply pages, getCommentV1Replys yields the root comment at index 0 and the reply
		// list at index 1, either of which may be null.
		Object[] objects;
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		if (qr.requestId == HANDLER_CODE_REQUEST_REPLYS) {
			objects = JsonUtils.getCommentV1Replys((String) qr.result);
			Log.i("replay", (String) qr.result);
			// The first page fills the header. Later pages touch the header only after a posted
			// reply: with 10 replies loaded, start is 10, posting asks for offset 10, the page
			// with the new reply arrives here and the button shows replyCount plus one. If no
			// replies were ever loaded, start is still 0 and the header is refilled from the
			// server's count instead.
			if (start == 0) {
				fullLoadingView.setVisibility(View.GONE);
				if (objects[0] != null) {
					rootComment = (CommentV1Item) objects[0];
					populateRootCommentView(rootComment);
				}
			} else {
				if (replyAddFlag) {
					replyButton.setText(String.valueOf(++rootComment.replyCount));
					replyAddFlag = false;
				}
			}

			ArrayList<CommentReply> replys = null;

			if (objects[1] != null) {
				replys = (ArrayList<CommentReply>) objects[1];
			}
			if (replyList == null) {
				replyList = new ArrayList<CommentReply>();
			}
			if (replys != null) {
				// Offsets grow by page size: pages of 10, 10 and 4 give start 10, 20 and 24, and
				// the short last page ends paging.
				start += replys.size();
				replyList.addAll(replys);
				if (replys.size() < REQ_PER_COUNT) {
					loadContinue = false;
				}
				// The replies are already copied into replyList, so clearing the parsed list
				// leaves the shown data untouched.
				replys.clear();
			} else {
				loadContinue = false;
			}

			// The adapter is made once and bound to replyList; later pages grow that same list and
			// only notify. On the first response the header is added before setAdapter, the order
			// older ListView versions require.
			if (replyListAdapter == null) {
				replyListAdapter = new ReplayListAdapter(this, replyList);
				mListView.setAdapter(replyListAdapter);
			} else {
				replyListAdapter.notifyDataSetChanged();
			}
			loadingFlag = false;
		} else if (qr.requestId == HANDLER_CODE_REQUEST_ATTITUDE) {
			Object[] attitudeResults = JsonUtils
					.getAttitudeResult((String) qr.result);
			// The vote was already counted locally in sendRootCommentAttitude; the server answer
			// only produces a toast from index 1 and changes no count.
			if (attitudeResults != null && attitudeResults[0] != null
					&& attitudeResults[1] != null) {
				String message = (String) attitudeResults[1];
				GlobalUtil.shortToast(this, message);
			}
		} else if (qr.requestId == HANDLER_CODE_ADD_REPLY) {
			// The sending dialog and input view are closed and reset before the result is read,
			// whatever it is.
			removeDialog(DLG_ID_SENDING_REPLY);
			replyAddView.setVisibility(View.GONE);
			replyAddView.resetCommentInfo(this);
			Pair<Integer, String> addCommentResult = JsonUtils
					.getCommonReqResult(((String) qr.result));
			if (addCommentResult != null) {
				// A positive code means the reply was saved. Paging is re-enabled and the retry
				// row hidden so the request from the current offset is not blocked, and that
				// request brings in the new reply.
				if (addCommentResult.first > 0) {
					GlobalUtil.longToast(this, addCommentResult.second);
					replyAddFlag = true;
					loadContinue = true;
					if (footRetryView.getVisibility() == View.VISIBLE) {
						footRetryView.setVisibility(View.GONE);
					}
					requestCommentV1Replys();
				} else {
					GlobalUtil.longToast(this, addCommentResult.second);
					// Expired-login codes broadcast a logout action after the failure toast.
					if (addCommentResult.first == CommentContant.YYH_TICKET_EXPIRED
							|| addCommentResult.first == CommentContant.WEIBO_TOKEN_EXPIRED) {
						Intent intent = new Intent();
						intent.setAction("com.evnelia.market.ACTION_LOGOUT");
						sendBroadcast(intent);
					}
				}
			} else {
				// A response that cannot be parsed gets the generic failure toast.
				GlobalUtil.longToast(this,
						R.string.add_comment_failed);
			}
		}
	}

	private void processHttpError(Message msg) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		// A failed first page swaps the full-screen loader for the network error view with its
		// retry button; a later page swaps the footer spinner for the retry row, which also halts
		// automatic paging in onScroll until it is tapped.
		if (qr.requestId == HANDLER_CODE_REQUEST_REPLYS) {
			loadingFlag = false;
			if (start == 0) {
				fullLoadingView.setVisibility(View.GONE);
				networkErrorView.setVisibility(View.VISIBLE);
			} else {
				footLoadingView.setVisibility(View.GONE);
				footRetryView.setVisibility(View.VISIBLE);
			}
		} else if (qr.requestId == HANDLER_CODE_REQUEST_ATTITUDE) {
			// The local vote count and the id already added to the shared queue stay as they are
			// after a failed vote.
			GlobalUtil.shortToast(this, "网络错误，顶/踩 失败");
		} else if (qr.requestId == HANDLER_CODE_ADD_REPLY) {
			// The input view is left as it is, and replyAddFlag is cleared so a later page does
			// not raise the reply count.
			replyAddFlag = false;
			removeDialog(DLG_ID_SENDING_REPLY);
		}
	}

	/**
	 * Builds a ProgressDialog for any id; only DLG_ID_SENDING_REPLY gets a message. removeDialog
	 * discards it, so each showDialog builds a fresh one.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog pd = new ProgressDialog(this);
		switch (id) {
		case DLG_ID_SENDING_REPLY:
			pd.setMessage(getString(R.string.sending));
			break;
		}
		return pd;
	}

	// Populate root comment(CommentV1Item) to the listview's headerView.
	private void populateRootCommentView(CommentV1Item rootComment) {
		// Missing nicknames fall back to the anonymous label.
		commentAuthor
				.setText(TextUtils.isEmpty(rootComment.nickname) ? getString(R.string.anonymous)
						: rootComment.nickname);
		imageDownloader.download(rootComment.portraitUrl, rootCommentPortrait,
				ImageDownloader.IMAGE_TYPE_PORTRAIT);
		commentContent.setText(rootComment.content.trim());
		if (mListType.equals("news.accountcomment")) {
			// News comments format the time through the int overload, other lists through the
			// overload for the field's own type.
			commentTime.setText(BaseCommentV1
					.getCommentTimeStr(this, (int) rootComment.time));
		} else {
			commentTime.setText(BaseCommentV1.getCommentTimeStr(this,
					rootComment.time));
		}
		// The device text "null" from the server is shown as the unknown-device label.
		if (!rootComment.device.equals("null")) {
			device.setText(rootComment.device);
		} else {
			device.setText(R.string.unknow_device);
		}
		appVersion
				.setText(String.format(
						getString(R.string.comment_appversion_format),
						rootComment.appVersion));

		// Counts of zero show as two spaces instead of "0".
		likeButton.setText(rootComment.likeCount == 0 ? "  "
				: String.valueOf(rootComment.likeCount));
		hateButton.setText(rootComment.hateCount == 0 ? "  "
				: String.valueOf(rootComment.hateCount));
		replyButton.setText(rootComment.replyCount == 0 ? "  "
				: String.valueOf(rootComment.replyCount));
		replyButton.setEnabledState(this, true, R.drawable.comment);
		// A comment whose id is already in the shared queue shows its vote buttons disabled.
		if (mAttitudedCommentIds.contains(rootComment.commentId)) {
			setAttitudeViewEnableState(false);
		} else {
			setAttitudeViewEnableState(true);
		}
		likeButton.setTag(rootComment);
		hateButton.setTag(rootComment);
		rootCommentPortrait.setTag(rootComment);

		// An empty listener makes the header clickable, so taps on it are handled here instead of
		// reaching the list.
		headerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// This can run more than once, since start stays 0 when the first page had no replies; the
		// count check keeps a single header.
		if (mListView.getHeaderViewsCount() == 0) {
			mListView.addHeaderView(headerView);
		}
		if (mListType.equals("news.accountcomment")) {
			appVersion.setVisibility(View.GONE);
		}
		BaseCommentV1.setAccountTypeIcon(snsIcon, rootComment.accountType);
	}

	/**
	 * Looks up the screen and header views, wires clicks to this activity and the reply view to
	 * mHttpHandler, then starts the first request. The header and footer are inflated with no
	 * parent and later attached to the list.
	 */
	private void initUi() {
		headerTitleTextView = (TextView) findViewById(R.id.header_title_tv);
		headerTitleTextView.setText(getResources().getText(
				R.string.reply_list_activity_title));
		headerTitleBackButton = (RelativeLayout) findViewById(R.id.header_left_btn);
		headerTitleBackButton.setVisibility(View.VISIBLE);
		headerTitleBackButton.setOnClickListener(this);

		fullLoadingView = (FullScreenLoadingView) findViewById(R.id.replys_activity_fullscreen_loading_indicator);
		networkErrorView = findViewById(R.id.network_retry);
		retryButton = (Button) findViewById(R.id.retry_button);
		retryButton.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.replay_list_listview);
		mListView.setDivider(null);
		replyAddView = (CommentReplyAddView) findViewById(R.id.reply_add_view);
		replyAddView
				.setHandler(mHttpHandler, HANDLER_CODE_ADD_REPLY);

		LayoutInflater inflater = LayoutInflater.from(this);

		headerView = inflater.inflate(R.layout.comment_replys_header_layout,
				null);
		headerView.setBackgroundColor(getResources().getColor(
				R.color.comment_list_background));
		rootCommentPortrait = (ImageView) headerView
				.findViewById(R.id.comment_v1_f1_portrait);
		commentAuthor = (TextView) headerView
				.findViewById(R.id.comment_v1_f1_username);
		ratings = (RatingBar) headerView
				.findViewById(R.id.comment_v1_f1_ratingbar);
		commentContent = (TextView) headerView
				.findViewById(R.id.comment_v1_f1_content);
		commentTime = (TextView) headerView
				.findViewById(R.id.comment_v1_f1_time);
		device = (TextView) headerView.findViewById(R.id.comment_v1_f1_device);
		appVersion = (TextView) headerView
				.findViewById(R.id.comment_v1_f1_version);
		likeButton = (CommentAttitudeButton) headerView
				.findViewById(R.id.comment_v1_f1_like_button);
		hateButton = (CommentAttitudeButton) headerView
				.findViewById(R.id.comment_v1_f1_hate_button);
		replyButton = (CommentAttitudeButton) headerView
				.findViewById(R.id.comment_v1_f1_reply_button);
		likeAnimView = (TextView) headerView
				.findViewById(R.id.comment_v1_f1_like_anim_view);
		hateAnimView = (TextView) headerView
				.findViewById(R.id.comment_v1_f1_hate_anim_view);
		snsIcon = (ImageView) headerView
				.findViewById(R.id.comment_v1_f1_sns_icon);
		rootCommentPortrait.setOnClickListener(this);
		likeButton.setOnClickListener(this);
		hateButton.setOnClickListener(this);
		replyButton.setOnClickListener(this);

		footerView = inflater
				.inflate(R.layout.asset_list_footer, null);
		footLoadingView = footerView
				.findViewById(R.id.loading_layout);
		footRetryView = footerView
				.findViewById(R.id.footer_retry_view);
		footRetryView.setOnClickListener(this);
		// The footer is attached here, before any adapter is set.
		mListView.addFooterView(footerView);
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Runs on every scroll callback, including those from layout passes, so a single
				// page request is made when the end comes into view and loadingFlag holds back the
				// rest.
				if (replyList != null) {
					if (!loadContinue) {
						footerView.setVisibility(View.GONE);
					} else {
						// Fires when the last visible row's position reaches the number of replies
						// loaded so far. With the header at position 0, ten loaded replies sit at
						// positions 1 to 10 and the footer at 11, so the next page is requested
						// when row 10 or the footer is the last one on screen.
						boolean isScrollEnd = (view.getLastVisiblePosition() >= start) ? true
								: false;
						// A visible retry row means the last page failed; paging waits for a tap
						// on it instead of retrying on each scroll.
						boolean isFooterInvisible = (footRetryView
								.getVisibility() != View.VISIBLE) ? true
								: false;
						if (isScrollEnd && isFooterInvisible) {
							requestCommentV1Replys();
						}
					}
				}
			}
		});
		// mNewsId is only set for news comments, so this hides rating and version for them.
		if (mNewsId > 0) {
			ratings.setVisibility(View.GONE);
			appVersion.setVisibility(View.GONE);
		}
		// start is 0 here, so this request shows the full-screen loader.
		requestCommentV1Replys();
	}

	private void requestCommentV1Replys() {
		// Calls made while a request is pending are dropped, not queued.
		if (!loadingFlag) {
			loadingFlag = true;
			// Only the first page uses the full-screen loader; it also hides an earlier network
			// error view when retrying.
			if (start == 0) {
				fullLoadingView.setVisibility(View.VISIBLE);
				networkErrorView.setVisibility(View.GONE);
			}
			if (mListType.equals("news.accountcomment")) {
				httpService.getCommentV1Replys(extraRootComment.commentId,
						start, REQ_PER_COUNT, HANDLER_CODE_REQUEST_REPLYS,
						mHttpHandler, mListType);
			} else if (mListType.equals("accountcomment")) {
				httpService.getCommentV1Replys(extraRootComment.commentId,
						start, REQ_PER_COUNT, HANDLER_CODE_REQUEST_REPLYS,
						mHttpHandler, mListType);
			}
		}
	}

	// Do attitude requests.
	private void sendCommentAttitude(BaseCommentV1 comment, int attitude) {
		// Both list types call the same service method; the list type is passed on as the request
		// kind.
		if (comment == null) {
			return;
		}
		if (mListType.equals("news.accountcomment")) {
			// The request kind is the list type plus ".attitude"; attitude is 1 for like and -1
			// for dislike, as chosen in onClick.
			httpService.getCommentAttitude(comment.commentId, attitude,
					HANDLER_CODE_REQUEST_ATTITUDE, mHttpHandler,
					"news.accountcomment.attitude");
		} else if (mListType.equals("accountcomment")) {
			httpService.getCommentAttitude(comment.commentId, attitude,
					HANDLER_CODE_REQUEST_ATTITUDE, mHttpHandler,
					"accountcomment.attitude");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CONDE_VISIT_ACCOUNT_CENTER:
			if (resultCode == RESULT_OK) {
				onActionPortraitClicked(tempUid, tempAccountType,
						tempNickName, tempAvatarUrl);
			}
			break;
		}
	}

	/**
	 * Opens the login screen for a result under REQUEST_CONDE_VISIT_ACCOUNT_CENTER.
	 */
	private void addReplyButtonAction() {
		startActivityForResult(new Intent(this, TYActivityLogin.class), REQUEST_CONDE_VISIT_ACCOUNT_CENTER);
	}

	/**
	 * Returns false when an account is logged in, so callers go on; otherwise it opens login and
	 * returns true, and callers stop.
	 */
	private boolean processLoginAction(Context context) {
		if (Account.getInstance(context).isAccountLogin()) {
			return false;
		} else {
			addReplyButtonAction();
		}
		return true;
	}

	/**
	 * Arguments of the last allowed portrait tap, kept for replay from onActivityResult; written
	 * only when the visiting preference is on.
	 */
	private String tempUid;
	private String tempAccountType;
	private String tempNickName;
	private String tempAvatarUrl;

	/**
	 * Acts only when the "allow_visit_other_user" preference is true. It saves the arguments and
	 * parses hostUid, trying int first and long second, so "3000000000", which overflows int,
	 * still parses; a value that parses as neither leaves uid at -1.
	 */
	private void onActionPortraitClicked(final String hostUid,
			final String accountType, final String nickName,
			final String avatarUrl) {
		if (PreferenceUtil.getBoolean(this, "allow_visit_other_user", false)) {
			tempUid = hostUid;
			tempNickName = nickName;
			tempAvatarUrl = avatarUrl;
			tempAccountType = accountType;
			long uid = -1;
			try {
				uid = Integer.parseInt(hostUid);
			} catch (Exception e) {
			}
			if (uid == -1) {
				try {
					uid = Long.parseLong(hostUid);
				} catch (Exception e) {
				}
			}
			Account.getInstance(getApplicationContext());
		}
	}

	@Override
	public void onClick(View v) {
		// Routes taps from the title bar, footer, error view and header; dislike sends -1 and like
		// sends 1.
		switch (v.getId()) {
		case R.id.header_left_btn:
			finish();
			break;
		case R.id.footer_retry_view:
			// The footer is switched back to its spinner before the retried request.
			footRetryView.setVisibility(View.GONE);
			footLoadingView.setVisibility(View.VISIBLE);
			requestCommentV1Replys();
			break;
		case R.id.comment_v1_f1_portrait:
			onActionPortraitClicked(rootComment.uid,
					rootComment.accountType, rootComment.nickname,
					rootComment.portraitUrl);
			break;
		case R.id.comment_v1_f1_hate_button:
			sendRootCommentAttitude(rootComment, -1);
			break;
		case R.id.comment_v1_f1_like_button:
			sendRootCommentAttitude(rootComment, 1);
			break;
		case R.id.comment_v1_f1_reply_button:
			// A reply to the root comment passes null as the replied item. News comments are tied
			// to mNewsId, other comments to the root comment's appId.
			if (!processLoginAction(this)) {
				replyAddView.setVisibility(View.VISIBLE);
				if (mListType.equals("news.accountcomment")) {
					replyAddView.setReplyedNewsCommentInfo(this,
							rootComment.commentId, mNewsId, null);
				} else {
					replyAddView.setReplyedCommentInfo(this,
							rootComment.commentId, rootComment.appId, null);
				}
			}
			break;
		case R.id.retry_button:
			requestCommentV1Replys();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (replyAddView.getVisibility() == View.VISIBLE) {
			replyAddView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	// Start plus one animation.
	private void startPlusAnimation(TextView view) {
		// The view is made visible and animated each time; nothing here hides it afterwards.
		view.setText("+1");
		view.setVisibility(View.VISIBLE);
		Animation amin = AnimationUtils.loadAnimation(this,
				R.anim.comment_attitude_anim);
		view.startAnimation(amin);
	}

	// Make sure that all requests are valid.
	private void sendRootCommentAttitude(BaseCommentV1 rootComment,
			int attitude) {
		// No network means no local change at all: neither count nor shared queue is touched.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			GlobalUtil.shortToast(this,
					R.string.network_unavailable);
			return;
		}

		// The id is queued and the buttons disabled before the request goes out, so a second tap
		// returns here. Only one vote per comment id is ever sent, like or dislike.
		if (!mAttitudedCommentIds.contains(rootComment.commentId)) {
			mAttitudedCommentIds.add(rootComment.commentId);
			setAttitudeViewEnableState(false);
		} else {
			return;
		}

		// The count is raised on screen at once, ahead of the server's answer.
		if (attitude == 1) {
			startPlusAnimation(likeAnimView);
			rootComment.likeCount++;
			likeButton.setText(String.valueOf(rootComment.likeCount));
		} else {
			startPlusAnimation(hateAnimView);
			rootComment.hateCount++;
			hateButton.setText(String.valueOf(rootComment.hateCount));
		}
		sendCommentAttitude(rootComment, attitude);
	}

	/**
	 * Only the like button changes drawable, between normal and gray; the dislike button only
	 * changes clickability.
	 */
	private void setAttitudeViewEnableState(boolean state) {
		int resId = state ? R.drawable.like : R.drawable.like_gray;
		likeButton.setEnabledState(this, state, resId);
		likeButton.setClickable(state);
		hateButton.setClickable(state);
	}

	/**
	 * Opens the reply list for an app comment; no news id is passed, so mNewsId stays 0.
	 */
	public static void launchAsAppComment(Activity activity, BaseCommentV1 item) {
		Intent replyCommentIntent = new Intent(activity,
				ActivityListReplay.class);
		replyCommentIntent.putExtra("list_type", "accountcomment");
		replyCommentIntent.putExtra(EXTRA_COMMENT_ITEM, item);
		activity.startActivity(replyCommentIntent);
	}

	/**
	 * Opens the reply list for a news comment with the caller's request code, passing the news id
	 * under "news_url".
	 */
	public static void launchAsNewsComment(Activity activity,
			BaseCommentV1 item, int news_id, int requestCode) {
		Intent replyCommentIntent = new Intent(activity,
				ActivityListReplay.class);
		replyCommentIntent.putExtra("list_type", "news.accountcomment");
		replyCommentIntent.putExtra(EXTRA_COMMENT_ITEM, item);
		replyCommentIntent.putExtra("news_url", news_id);
		activity.startActivityForResult(replyCommentIntent, requestCode);
	}

	/**
	 * Inner, not static, so rows read the activity's list type, root comments and reply view, and
	 * can call its portrait and login actions. Each reply is drawn as a bubble on the right or the
	 * left side of the row.
	 */
	public class ReplayListAdapter extends ArrayAdapter<CommentReply> {
		private LayoutInflater layoutInflater;

		private Context mContext;

		public ReplayListAdapter(Context context, ArrayList<CommentReply> items) {
			super(context, 0, items);
			mContext = context;
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses a recycled row only when its tag is a ViewHolder; otherwise a fresh row is
			// inflated and its views looked up once.
			if ((convertView != null)
					&& (convertView.getTag() instanceof ViewHolder)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = layoutInflater.inflate(
						R.layout.comment_reply_item, parent, false);
				holder = new ViewHolder();
				holder.rightPortraitLayout = (LinearLayout) convertView
						.findViewById(R.id.reply_right_portrait_layout);
				holder.rightContentLayout = (RelativeLayout) convertView
						.findViewById(R.id.reply_right_content_layout);
				holder.rightReplyInfoLayout = (RelativeLayout) convertView
						.findViewById(R.id.right_reply_info_layout);
				holder.leftPortraitLayout = (LinearLayout) convertView
						.findViewById(R.id.reply_left_portrait_layout);
				holder.leftContentLayout = (RelativeLayout) convertView
						.findViewById(R.id.reply_left_content_layout);
				holder.leftReplyInfoLayout = (RelativeLayout) convertView
						.findViewById(R.id.left_reply_info_layout);

				holder.rightPortraitView = (ImageView) convertView
						.findViewById(R.id.reply_right_portrait);
				holder.rightReplyTime = (TextView) convertView
						.findViewById(R.id.reply_right_time);
				holder.rightReplyAuthor = (TextView) convertView
						.findViewById(R.id.reply_right_username);
				holder.rightReferenceContent = (TextView) convertView
						.findViewById(R.id.reply_right_reference);
				holder.rightReplyContent = (TextView) convertView
						.findViewById(R.id.reply_right_content);
				holder.rightDevice = (TextView) convertView
						.findViewById(R.id.reply_right_device);
				holder.rightAddReplyView = (ImageView) convertView
						.findViewById(R.id.reply_right_add_reply);

				holder.leftPortraitView = (ImageView) convertView
						.findViewById(R.id.reply_left_portrait);
				holder.leftReplyTime = (TextView) convertView
						.findViewById(R.id.reply_left_time);
				holder.leftReplyAuthor = (TextView) convertView
						.findViewById(R.id.reply_left_username);
				holder.leftReferenceContent = (TextView) convertView
						.findViewById(R.id.reply_left_reference);
				holder.leftReplyContent = (TextView) convertView
						.findViewById(R.id.reply_left_content);
				holder.leftDevice = (TextView) convertView
						.findViewById(R.id.reply_left_device);
				holder.leftAddReplyView = (ImageView) convertView
						.findViewById(R.id.reply_left_add_reply);

				convertView.setTag(holder);
			}
			final CommentReply replyItem = getItem(position);
			if (replyItem != null) {
				String replyUser = TextUtils.isEmpty(replyItem.nickname) ? getString(R.string.anonymous)
						: replyItem.nickname;
				String replyReference = String.format(
						getString(R.string.reply_reference_format),
						replyItem.replyReference);
				// Same time-format choice as the header: an int cast for news comments.
				String replyTime = mListType.equals("news.accountcomment") ? BaseCommentV1
						.getCommentTimeStr(mContext, (int) replyItem.time)
						: BaseCommentV1.getCommentTimeStr(mContext,
								replyItem.time);
				// 回复楼主的评论不显示引用内容
				boolean isReplyingToRootFloor = replyItem
						.isReplyToHost(rootComment.commentId);
				SpannableStringBuilder replyAuthor = CommentReply
						.getReplyAuthorSpannableStringBuilder(mContext,
								replyUser, replyItem.receiverNickname,
								isReplyingToRootFloor);
				// 当前客户端用户或楼主的回复显示在右边
				if (replyItem.isReplyedByMyselfByUserid(mContext, replyItem.uid)
						|| replyItem.isReplyedByHost(extraRootComment.uid,
								extraRootComment.guid)) {
					// Each branch sets both sides: it shows one info layout, hides the other,
					// clears the other side's background and portrait, because a recycled row may
					// still carry the opposite side's state.
					holder.leftReplyInfoLayout.setVisibility(View.GONE);
					holder.rightReplyInfoLayout.setVisibility(View.VISIBLE);
					holder.rightContentLayout
							.setBackgroundResource(R.drawable.comment_reply_right_bg);
					holder.leftContentLayout.setBackgroundDrawable(null);

					holder.rightReplyTime.setText(replyTime);
					if (!replyItem.device.equals("null")) {
						holder.rightDevice.setText(replyItem.device);
					} else {
						holder.rightDevice.setText(R.string.unknow_device);
					}
					holder.rightReplyAuthor.setText(replyAuthor);
					holder.rightReplyContent.setText(replyItem.content);
					holder.rightAddReplyView
							.setImageResource(R.drawable.add_reply);
					if (isReplyingToRootFloor) {
						holder.rightReferenceContent.setVisibility(View.GONE);
					} else {
						holder.rightReferenceContent
								.setVisibility(View.VISIBLE);
						holder.rightReferenceContent.setText(replyReference);
					}
					imageDownloader
							.download(replyItem.portraitUrl,
									holder.rightPortraitView,
									ImageDownloader.IMAGE_TYPE_PORTRAIT);
					holder.leftPortraitView.setImageBitmap(null);

				} else {
					holder.leftReplyInfoLayout.setVisibility(View.VISIBLE);
					holder.rightReplyInfoLayout.setVisibility(View.GONE);
					holder.leftContentLayout
							.setBackgroundResource(R.drawable.comment_reply_left_bg);
					holder.rightContentLayout.setBackgroundDrawable(null);

					holder.leftReplyTime.setText(replyTime);
					if (!replyItem.device.equals("null")) {
						holder.leftDevice.setText(replyItem.device);
					} else {
						holder.leftDevice.setText(R.string.unknow_device);
					}
					holder.leftReplyAuthor.setText(replyAuthor);
					holder.leftReplyContent.setText(replyItem.content);
					holder.leftAddReplyView
							.setImageResource(R.drawable.add_reply);
					if (isReplyingToRootFloor) {
						holder.leftReferenceContent.setVisibility(View.GONE);
					} else {
						holder.leftReferenceContent.setVisibility(View.VISIBLE);
						holder.leftReferenceContent.setText(replyReference);
					}
					imageDownloader
							.download(replyItem.portraitUrl,
									holder.leftPortraitView,
									ImageDownloader.IMAGE_TYPE_PORTRAIT);
					holder.rightPortraitView.setImageBitmap(null);
				}

				// A new listener per bind, so it captures this row's reply. Portrait taps go to
				// the portrait action; content taps open the reply input aimed at this reply,
				// after the login check. A tap on the row itself matches no case.
				OnClickListener replyListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.reply_right_portrait:
						case R.id.reply_left_portrait:
							onActionPortraitClicked(replyItem.uid,
									replyItem.accountType, replyItem.nickname,
									replyItem.portraitUrl);
							break;
						case R.id.reply_right_content_layout:
						case R.id.reply_left_content_layout:
							if (!processLoginAction(ActivityListReplay.this)) {
								replyAddView.setVisibility(View.VISIBLE);
								if (mListType
										.equals("news.accountcomment")) {
									replyAddView.setReplyedNewsCommentInfo(
											ActivityListReplay.this,
											rootComment.commentId, mNewsId,
											replyItem);
								} else {
									replyAddView.setReplyedCommentInfo(
											ActivityListReplay.this,
											rootComment.commentId,
											rootComment.appId, replyItem);
								}
							}
							break;
						}
					}
				};
				convertView.setOnClickListener(replyListener);
				holder.leftPortraitView.setOnClickListener(replyListener);
				holder.rightPortraitView.setOnClickListener(replyListener);
				holder.leftContentLayout.setOnClickListener(replyListener);
				holder.rightContentLayout.setOnClickListener(replyListener);
			}

			return convertView;
		}
	}

	/**
	 * Static holder for one row's views on both sides, kept in the row's tag so getView can reuse
	 * them without further lookups.
	 */
	static class ViewHolder {
		LinearLayout leftPortraitLayout;
		ImageView leftPortraitView;
		RelativeLayout leftContentLayout;
		RelativeLayout leftReplyInfoLayout;
		TextView leftReplyTime;
		TextView leftReplyAuthor;
		TextView leftReferenceContent;
		TextView leftReplyContent;
		TextView leftDevice;
		ImageView leftAddReplyView;

		LinearLayout rightPortraitLayout;
		ImageView rightPortraitView;
		RelativeLayout rightContentLayout;
		RelativeLayout rightReplyInfoLayout;
		TextView rightReplyTime;
		TextView rightReplyAuthor;
		TextView rightReferenceContent;
		TextView rightReplyContent;
		TextView rightDevice;
		ImageView rightAddReplyView;
	}
}
