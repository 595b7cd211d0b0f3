/*
 * Shows the threads in which someone replied to the current user, fetched ten at a time through
 * HttpService, with results delivered back on mHttpHandler. onCreate builds two handlers, wires
 * the views, then asks for the first page. processHttpResponse appends each page to
 * MyCommentAdapter, advances startIndex and stops paging once a page comes back short. Scrolling
 * near the bottom, or a delayed check when the list is too short to scroll, asks for the next
 * page, and nextPage holds back further scroll requests until a response or error clears it.
 * Tapping a reply opens CommentReplyAddView, whose send result comes back through the same
 * handler.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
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
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.Pair;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.widget.CommentReplyAddView;

import java.net.URLDecoder;
import java.util.ArrayList;

@TargetApi(5)
public class ActivityReplyMe extends Activity {

    /**
     * Shown through showDialog when the reply view asks for it, and dismissed with removeDialog
     * once the send result arrives in processHttpResponse.
     */
    private final static int DLG_ID_SENDING_REPLY = 19;
    /**
     * Given to CommentReplyAddView through setHandler, so processHttpResponse can tell a
     * reply-send result apart from a list page by its requestId.
     */
    private static final int HANDLER_CODE_ADD_REPLY = 1110;
    private final String TAG = ActivityReplyMe.class.getSimpleName();

    /**
     * requestId attached to every reply-me page request, and matched in processHttpResponse.
     */
    private final int CACHE_ID_REPLYT_ME_LIST = 101;
    /**
     * Codes for mFooterHandler: re-show the loading footer after a slow-network error, or check
     * whether the list is too short to be scrolled.
     */
    private final int MSG_ENABLE_FOOTER = 0;
    private final int MSG_CHECK_LARGE_SCREEN = 1;

    /**
     * The latest reply the user tapped. It is kept so the reply screen can be opened for it after
     * a login round trip.
     */
    private BaseCommentV1 myNewCommentItem;
    /**
     * my comment list page size
     */
    private final int COUNT_PER_TIME = 10;
    /**
     * the start index for request next page comment
     */
    private int startIndex = 0;
    /**
     * Set when a page comes back short. While it is set, inflateCommentList returns without
     * sending a request; only a successful reply result clears it.
     */
    private boolean mReachEnd = false;
    /**
     * True when a scroll-triggered page request may be sent. It is cleared when one is sent, and
     * set again by every response and by a slow-network error.
     */
    private boolean nextPage = true;
    /**
     * Last http request that need to retry
     */
    private HttpManager.QueuedRequest failedHttpRequest = null;

    private HttpService mHttpService;
    /**
     * whether the user is scrolling list
     */
    private boolean mBusy;
    private ListView mListView;
    private View mLoadingIndicator;
    private View mRetryView;
    private Button mRetryButton;
    private View emptyView;
    private MyCommentAdapter mListAdapter;
    private Handler mHttpHandler;
    private Handler mFooterHandler;
    private Page mPage = null;
    private String mFromPage;
    private RelativeLayout backBtn;
    private TextView pageTitle;

    private CommentReplyAddView replyAddView;

    int count = 0;

    /**
     * The handlers are created before setupViews because replyAddView.setHandler needs
     * mHttpHandler, and the first page is only requested after the views it fills exist.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHttpService = HttpService.getInstance(this);
        // what 0 is handled as a failed request and 1 as a completed one; the third case lets the
        // reply view ask for the sending dialog.
        mHttpHandler = new Handler() {
            public void handleMessage(Message msg) {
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
                        // The footer comes back after a slow-network error only if more pages
                        // remain.
                        if (!mReachEnd)
                            mListAdapter.enableFooter();
                        break;
                    case MSG_CHECK_LARGE_SCREEN:
                        // Runs one second after each page arrives. If the last visible row is
                        // within two of the last item, the list cannot be scrolled far enough to
                        // trigger paging, so the next page is requested here. For example, with 10
                        // items and last visible position 8, 8 >= 8 sends a request.
                        if (nextPage && mListView.getLastVisiblePosition() >= mListAdapter.getCountWithoutFooter() - 2) {
                            inflateCommentList();
                            nextPage = false;
                        }
                        break;
                }
            }

        };

        // Must come before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reply_me);

        // re-generate page
        mPage = setPage();
        Intent intent = getIntent();
        if (intent != null) {
            // Null when the screen is started through launch, which adds no extras; it is passed
            // to GlobalUtil.backToMain on the way out.
            mFromPage = intent.getStringExtra("from_page");
        }
        // initial ui elements
        setupViews();
        initData();
    }

    public void initData() {
        // load the reply-me comment list
        inflateCommentList();
    }

    @Override
    protected void onResume() {
        // The orientation is applied before super.onResume so the screen resumes in it.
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

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open reply panel, and only leaves the screen when the panel is
        // already hidden.
        if (replyAddView.getVisibility() == View.VISIBLE) {
            replyAddView.setVisibility(View.GONE);
        } else {
            GlobalUtil.backToMain(this, mFromPage, 0, "pushMessage");
            super.onBackPressed();
        }

    }

    /**
     * Starts the screen without a from_page extra.
     */
    public static void launch(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ActivityReplyMe.class);
        context.startActivity(intent);
    }

    /**
     * Setup the views
     */
    private void setupViews() {
        pageTitle = (TextView) findViewById(R.id.header_title_tv);
        backBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
        backBtn.setVisibility(View.VISIBLE);
        pageTitle.setText(R.string.reply_me);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GlobalUtil.backToMain(ActivityReplyMe.this, mFromPage, 0, "pushMessage");
                finish();
            }
        });
        // The list uses the platform id android.R.id.list from the layout.
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setDivider(getResources().getDrawable(R.drawable.divider));
        mListView.setDividerHeight(2);
        mListView.setHeaderDividersEnabled(false);
        mListView.setSelector(android.R.color.transparent);
        mListView.setOnScrollListener(scrollListener);
        mLoadingIndicator = findViewById(R.id.replay_me_fullscreen_loading_indicator);
        mRetryView = findViewById(R.id.retry_layout);
        mRetryButton = (Button) findViewById(R.id.retry_button);
        // Re-sends the request that processHttpError saved. The loading indicator is shown again
        // first, so a second failure takes the retry path again instead of the toast path.
        mRetryButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.retry_button:
                        mLoadingIndicator.setVisibility(View.VISIBLE);
                        mRetryView.setVisibility(View.GONE);
                        mHttpService.retryRequest(failedHttpRequest);
                        break;

                }
            }

        });
        emptyView = findViewById(R.id.reply_me_empty);

        replyAddView = (CommentReplyAddView) findViewById(R.id.reply_add_view);
        replyAddView.setHandler(mHttpHandler, HANDLER_CODE_ADD_REPLY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CommentContant.REQUEST_CODE_REPLY_COMMENT:
                //非成功状态不处理
                if (resultCode == RESULT_OK) {
                    if (mReachEnd) {
                        mReachEnd = false;
                    }
                    mListAdapter = null;
                    startIndex = 0;
                    inflateCommentList();
                }
                break;
            case CommentContant.REQUEST_CODE_LOGIN:
                //登录返回后转向评论回复页面
                if (resultCode == RESULT_OK && myNewCommentItem != null) {
                    jumpToActivityCommentsReply(myNewCommentItem);
                }
                break;

        }
    }

    /**
     * Handles both list pages and reply-send results. Both end by setting nextPage so scrolling
     * can ask for more.
     */
    protected void processHttpResponse(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;

        if (qr.requestId == CACHE_ID_REPLYT_ME_LIST) {
            mLoadingIndicator.setVisibility(View.GONE);
            // objects[0] is the item count the server reports and objects[1] is the list of
            // comments; a null result returns with the indicator already hidden, and the next
            // scroll may ask again.
            Object[] objects = JsonUtils.getReplyMeComments((String) qr.result);
            if (objects == null) {
                nextPage = true;
                return;
            }
            ArrayList<MyComment> comments = (ArrayList<MyComment>) objects[1];
            int reqSize = (Integer) objects[0];
            // The first page wraps the returned list itself in a new adapter. Later pages are
            // appended to the existing adapter one by one and then redrawn once.
            if (mListAdapter == null) {
                mListAdapter = new MyCommentAdapter(this, comments);
                mListView.setAdapter(mListAdapter);
            } else if (comments != null) {
                Log.i("request", "start:" + startIndex);
                for (int i = 0, size = comments.size(); i < size; i++) {
                    mListAdapter.add(comments.get(i));
                }
                mListAdapter.notifyDataSetChanged();
            }
            // if reach the end?
            startIndex += COUNT_PER_TIME;
            if (comments == null || reqSize != COUNT_PER_TIME) {
                mReachEnd = true;
                mListAdapter.disableFooter();
            }

            mListView.setVisibility(View.VISIBLE);
            mFooterHandler.sendEmptyMessageDelayed(MSG_CHECK_LARGE_SCREEN, 1000);
            // isEmpty counts the footer row, so the empty view appears only after paging has ended
            // with no items at all.
            if (mListView.getAdapter().isEmpty()) {
                mListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

        } else if (qr.requestId == HANDLER_CODE_ADD_REPLY) {
            // The sending dialog and the panel are removed before the outcome toast, whatever the
            // outcome.
            removeDialog(DLG_ID_SENDING_REPLY);
            replyAddView.setVisibility(View.GONE);

            if (qr.requestId == HANDLER_CODE_ADD_REPLY) {
                Pair<Integer, String> addCommentResult = JsonUtils.getCommonReqResult((String) qr.result);
                if (addCommentResult != null) {
                    // A positive result code is shown as success. Otherwise the server message is
                    // shown, and the two expired-login codes also broadcast a logout action.
                    if (addCommentResult.first > 0) {
                        GlobalUtil.longToast(this, addCommentResult.second);
                    } else {
                        GlobalUtil.longToast(this,
                                addCommentResult.second);
                        if (addCommentResult.first == CommentContant.YYH_TICKET_EXPIRED
                                || addCommentResult.first == CommentContant.WEIBO_TOKEN_EXPIRED) {
                            Intent intent = new Intent();
                            intent.setAction("com.evnelia.market.ACTION_LOGOUT");
                            sendBroadcast(intent);
                        }
                    }
                } else {
                    // Shown when the send result cannot be parsed.
                    GlobalUtil.longToast(this, R.string.add_comment_failed);
                }
            }

        }
        nextPage = true;
    }

    /**
     * While the full-screen indicator is up, as on the first load or a retry, the failed request
     * is saved for the retry button. Otherwise a failed request of type 1 shows a slow-network
     * toast and hides the footer for a second before MSG_ENABLE_FOOTER brings it back. A failure
     * of any other type changes nothing.
     */
    protected void processHttpError(Message msg) {
        if (mLoadingIndicator.getVisibility() == View.VISIBLE) {
            failedHttpRequest = (HttpManager.QueuedRequest) msg.obj;
            mLoadingIndicator.setVisibility(View.GONE);
            mRetryView.setVisibility(View.VISIBLE);
        } else {
            HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
            if (qr.requestType == 1) {
                GlobalUtil.shortToast(this, R.string.low_speed);
                if (mListAdapter != null) {
                    mListAdapter.disableFooter();
                    mFooterHandler.sendEmptyMessageDelayed(MSG_ENABLE_FOOTER, 1000);
                }
                nextPage = true;
            }
        }
    }

    /**
     * On idle or fling, the next page is requested when the visible rows reach within two of
     * getCount, which includes the footer. For example, with count 11, first visible 3 and 6 child
     * views, 9 >= 9 sends a request.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    mBusy = false;
                    int first = view.getFirstVisiblePosition();
                    int count = view.getChildCount();
                    if (mListAdapter != null && (first + count) >= (mListAdapter.getCount() - 2)) {
                        if (nextPage) {
                            inflateCommentList();
                            nextPage = false;
                        }
                    }
                    break;
                // Touch scrolling only records mBusy; paging is decided when scrolling settles.
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    if (!mBusy) {

                        mBusy = true;
                    }
                    break;
            }}};

    /**
     * Adapter for the reply-me comment list
     */
    public class MyCommentAdapter extends ArrayAdapter<MyComment> {

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        ImageDownloader imageDownloader;
        private boolean mFooterEnabled = true;

        /**
         * This is the same list handed to ArrayAdapter, which keeps and mutates the list it is
         * given, so add() grows mItems and getCount sees the new rows.
         */
        private ArrayList<MyComment> mItems;

        public MyCommentAdapter(Context context, ArrayList<MyComment> items) {
            // Resource 0 is passed because getView inflates its own layouts.
            super(context, 0, items);
            mContext = context;
            imageDownloader = ((MarketApplication) mContext.getApplicationContext())
                    .getImageDownloader();
            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mItems = items;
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
            // The footer position has no item, so getItem returns null there.
            if (mFooterEnabled && position == mItems.size()) {
                return null;
            } else {
                return mItems.get(position);
            }
        }

        @Override
        public int getCount() {
            // For example, 10 items with the footer on gives 11.
            return mItems == null ? 0 : mItems.size() + (mFooterEnabled ? 1 : 0);
        }

        public int getCountWithoutFooter() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (mFooterEnabled && position == mItems.size()) { // the footer
                // The footer is inflated fresh each time and tagged null, so it is never taken as
                // a reusable item row.
                convertView = mLayoutInflater.inflate(R.layout.asset_list_footer, null);
                convertView.setTag(null);
                return convertView;
            } else {

                // Element 0 of the comment list is shown as the quoted comment. The second-to-last
                // element is shown as the reply to the user.
                Asset asset = getItem(position).mAsset;
                ArrayList<BaseCommentV1> comments = getItem(position).comments;
                int commentSize = comments.size();

                ViewHolder holder;
                // Only recycled views tagged with a ViewHolder are reused; a recycled footer gets
                // a new row inflated.
                if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                    holder = ((ViewHolder) convertView.getTag());
                } else {
                    // layout replace view
                    convertView = mLayoutInflater.inflate(R.layout.reply_me_list_item, parent,
                            false);
                    holder = new ViewHolder();
                    holder.commentItemLayout = (LinearLayout) convertView
                            .findViewById(R.id.comment_item);
                    holder.commentDetailLayout = (LinearLayout) convertView
                            .findViewById(R.id.reply_me_comment_detail_layout);
                    holder.userIcon = (ImageView) convertView
                            .findViewById(R.id.reply_me_item_someone_portrait);
                    holder.f1CommentContent = (TextView) convertView
                            .findViewById(R.id.comment_f1_account);
                    holder.fmAuthor = (TextView) convertView
                            .findViewById(R.id.comment_fm_author);
                    holder.fmTime = (TextView) convertView
                            .findViewById(R.id.comment_fm_time);
                    holder.fmCommentContent = (TextView) convertView
                            .findViewById(R.id.comment_fm_content);
                    holder.fmDevice = (TextView) convertView
                            .findViewById(R.id.comment_fm_device);
                    holder.appIcon = (ImageView) convertView
                            .findViewById(R.id.reply_me_item_app_ic);
                    holder.appName = (TextView) convertView
                            .findViewById(R.id.reply_me_item_app_name);
                    convertView.setTag(holder);
                }

                final BaseCommentV1 f1Comment = comments.get(0);
                // Tapping the item opens the thread by building a stub comment that holds only the
                // root id.
                holder.commentItemLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        //跳转到最顶的评论
                        BaseCommentV1 rootComent = new BaseCommentV1();
                        rootComent.commentId = f1Comment.rootId;
                        ActivityListReplay.launchAsAppComment(ActivityReplyMe.this, rootComent);
                    }
                });
                imageDownloader.download(f1Comment.portraitUrl, holder.userIcon,
                        ImageDownloader.IMAGE_TYPE_PORTRAIT);

                holder.f1CommentContent.setText(String.format(getResources().getString(R.string.comment_reference_formate), f1Comment.content.trim()));

                final BaseCommentV1 latestComment = comments.get(commentSize - 2);
                String latestAuthor;
                if (TextUtils.isEmpty(latestComment.nickname)) {
                    latestAuthor = getString(R.string.anonymous);
                } else {
                    latestAuthor = latestComment.nickname;
                }
                // The span colours the last three characters minus the final one. For example,
                // "Ann回复我" has length 6, so characters 3 to 4 are coloured.
                String replymeTitle = latestAuthor + "回复我";
                SpannableString replymeTitleSpannableString = new SpannableString(replymeTitle);
                replymeTitleSpannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.comment_v1_black_color)), (replymeTitle.length() - 3), (replymeTitle.length() - 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.fmAuthor.setText(replymeTitleSpannableString);
                holder.fmDevice.setText(latestComment.device);
                holder.fmCommentContent.setText(latestComment.content.trim());
                String replyTime = BaseCommentV1.getCommentTimeStr(mContext, latestComment.time);
                holder.fmTime.setText(replyTime);
                // Tapping the reply remembers it and opens the reply panel aimed at its comment
                // and app ids.
                holder.commentDetailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myNewCommentItem = latestComment;
                        replyAddView.setVisibility(View.VISIBLE);
                        replyAddView.setReplyedCommentInfo(ActivityReplyMe.this,myNewCommentItem.commentId,myNewCommentItem.appId,myNewCommentItem);
                    }
                });

                imageDownloader.download(asset.iconUrl, holder.appIcon, ImageDownloader.IMAGE_TYPE_ICON);
                holder.appName.setText(asset.name);
                // The app icon and name both open the app detail screen for the quoted comment's
                // app id.
                holder.appIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //跳转到某个应用
                        jumpToActivityAppDetail(mContext, f1Comment);
                    }
                });
                holder.appName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToActivityAppDetail(mContext, f1Comment);
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * The view holder for reply-me list item view
     */
    static class ViewHolder {
        LinearLayout commentItemLayout;
        LinearLayout commentDetailLayout;
        ImageView userIcon;
        TextView f1CommentContent;
        TextView fmAuthor;
        TextView fmTime;
        TextView fmCommentContent;
        TextView fmDevice;
        ImageView appIcon;
        TextView appName;

    }

    /**
     * Requests the ten items starting at startIndex, using the current account's ticket and type.
     * The result arrives on mHttpHandler tagged CACHE_ID_REPLYT_ME_LIST. After the last page has
     * arrived, nothing is sent.
     */
    private void inflateCommentList() {
        if (mReachEnd)
            return;

        Account account = Account.getInstance(this);
        String accountType = account.getAccountType();
        String ticket = account.getTicket();
        mHttpService.requestReplyMe(ticket, accountType, startIndex, COUNT_PER_TIME,
                CACHE_ID_REPLYT_ME_LIST, mHttpHandler);

    }

    /**
     * Id 200 builds a cancelable, indeterminate "deleting" progress dialog; every other id is left
     * to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 200: {
                ProgressDialog dialog = new ProgressDialog(this);
                dlg = dialog;
                dialog.setTitle(null);
                dialog.setMessage(getString(R.string.deleting));
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(null);
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }
        return dlg;
    }

    /**
     * URL-decodes a comment, returning an empty string for null. If decoding throws, the raw text
     * is passed through StringUtil.makeSafe instead.
     */
    private String getComment(String comment) {
        try {
            return comment == null ? "" : URLDecoder.decode(comment);
        } catch (Exception e) {
            return StringUtil.makeSafe(comment);
        }
    }

    /**
     * @param newCommentItem the comment to reply to
     * @category 页面跳转
     */
    private void jumpToActivityCommentsReply(BaseCommentV1 newCommentItem) {
        Intent replyCommentIntent = new Intent(this, ActivityCommentsReply.class);
        replyCommentIntent.putExtra(CommentContant.EXTRA_COMMENT_ITEM, newCommentItem);
        startActivityForResult(replyCommentIntent, CommentContant.REQUEST_CODE_REPLY_COMMENT);
        ClientLogger.addActionAddReplyLog(getApplicationContext(), newCommentItem.commentId, newCommentItem.appId);
    }

    private void addReplyButtonAction() {
    }

    /**
     * Generate Page object
     *
     * @return a Page object which describe the current page
     */
    private Page setPage() {
        Page page = new Page("ReplyMe");
        return page;
    }

    public Page getPage() {
        return mPage;
    }

    /**
     * The Asset carries only the app id taken from the comment.
     */
    private void jumpToActivityAppDetail(Context context, BaseCommentV1 comment) {
        Asset asset = new Asset();
        asset.id = comment.appId;
        ActivityAppDetail.launch(context, asset, mPage.getPage(), "");

    }


}
