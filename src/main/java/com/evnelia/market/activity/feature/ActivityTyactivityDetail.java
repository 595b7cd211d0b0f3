/*
 * Shows one promotion campaign, identified by the intent's tyactivityId, as a list screen. The
 * list header holds a banner image, collapsible HTML text, a row of stars and an award marquee,
 * and below it are app rows with download buttons. onCreate reads the intent, builds the views,
 * then fires one HTTP request whose reply reaches mHttpHandler and flows through
 * processHttpResponse into inflateData (header) and processListHandler (rows). Later
 * "action_update_star" broadcasts or download-log replies go through handleLogMessage, which
 * lights one more star per newly counted app. When the user leaves, doSetResult reports the
 * caller's list position once the star target is met.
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
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.NormalDownloadHandler;
import com.evnelia.market.activity.ActivityMainV2;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.LogStateBean;
import com.evnelia.market.model.TYActivityItem;
import com.evnelia.market.model.ViewHolder;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.MarqueeTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 推广活动详情
 */
public class ActivityTyactivityDetail extends Activity implements ICountInfo{
    private final String TAG = ActivityTyactivityDetail.class.getSimpleName();
    /**
     * Tag values kept on iv_expand to record the header state. TAG_EXPANDABLE marks the content as
     * currently shown, so a click hides it. TAG_COLLAPSE marks it as hidden, so a click shows it.
     */
    private static final String TAG_COLLAPSE = "collapse";
    private static final String TAG_EXPANDABLE = "expand";

    /**
     * Request id passed to getTYActivityDetail and matched against qr.requestId in
     * processHttpResponse. It is a constant-valued final field, which is why it can serve as a
     * case label there.
     */
    private final int CACHE_ID_ACTIVITY_DETAIL = 251;
    private Context mContext;
    private TextView mTitleTV;
    private RelativeLayout mBackIB;
    private ListView mListView;
    private View mListHead;
    private MyAdapter mAppListAdapter;
    private ImageDownloader mImageDownloader;
    private HttpService mHttpService;
    private Handler mHttpHandler;
    private MarketApplication mMarketApplication;
    private Account mAccount;
    private View mProgressIndicator;
    private View mRetryView;
    private TextView mRetryText;
    private Button mRetryButton;
    /**
     * List position from the caller's "position" extra, or -1 when the extra is absent. With -1,
     * doSetResult returns no result at all.
     */
    private int itemPosition;
    private int tyactivityId;
    private String tyactivityName;
    private TYActivityItem mTYActivityItem;
    /**
     * Set to true once the success count reaches the star target, and never set back to false.
     * doSetResult uses it to decide whether to report a state change.
     */
    private boolean hasChangeState = false;
    private LayoutInflater inflater;
    /**
     * Backing data for MyAdapter. It stays null until the first detail reply reaches
     * processListHandler, and handleLogMessage ignores broadcasts until then.
     */
    private ArrayList<Asset> mAllAppasset;
    private String parentType;
    private String logActivityType;
    private FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        inflater = LayoutInflater.from(getApplicationContext());
        mContext = this;
        parentType="";
        // handleIntent returns false when the intent has no tyactivityId extra.
        if (!handleIntent()) {
            finish();
        }
        // Read after handleIntent so the parent_type prefix is already set. For example,
        // parentType "3" gives "325", and a missing extra gives "25".
        logActivityType = getActivityType();
        mImageDownloader = (((MarketApplication) getApplicationContext()).getImageDownloader());
        mHttpService = HttpService.getInstance(this);
        mMarketApplication = (MarketApplication) getApplication();
        mAccount = mMarketApplication.getAccount();
        // Handler created on the main thread, so every case runs on the UI thread. what 1 carries
        // a finished request and what 0 a failed one. The download-progress id is posted by the
        // observer registered in onResume, and it only redraws the rows.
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
                    case NormalDownloadHandler.MESSAGE_ID_PROGRESS_CHANGED:
                        if (mAppListAdapter != null) {
                            mAppListAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // The layout must be set before initView, because every findViewById there depends on it.
        setContentView(R.layout.activity_tyactivity_detail);
        FullScreenTheme.initBar(this);
        // One receiver is registered under two filters here and removed in onDestroy. A single
        // unregisterReceiver call drops both registrations.
        registerIntentReceivers();
        initView();
        initData();
    }

    /**
     * Reads every extra the screen uses. Only tyactivityId decides validity: -1, meaning absent,
     * makes the result false. A null parent_type becomes "" so that getActivityType never adds the
     * text "null".
     */
    private boolean handleIntent() {
        boolean valid = false;
        try {
            Intent intent = getIntent();
            itemPosition = intent.getIntExtra("position", -1);
            parentType = intent.getStringExtra("parent_type");
            tyactivityId = intent.getIntExtra("tyactivityId", -1);
            tyactivityName = intent.getStringExtra("tyactivityName");
            if (parentType == null) {
                parentType = "";
            }
            if (tyactivityId != -1) {
                Log.i(TAG, "tyactivityId " + tyactivityId);
                valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter("action_update_star");
        registerReceiver(mReceiver, filter);
        IntentFilter packageFilter = new IntentFilter("com.evnelia.market.PACKAGE_STATUS_CHANGED");
        registerReceiver(mReceiver, packageFilter);
    }

    private void unregisterIntentReceivers() {
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume() {
        // Rows are redrawn on return because download or install states may have changed while the
        // screen was hidden.
        if (mAppListAdapter != null) {
            mAppListAdapter.notifyDataSetChanged();
        }
        CountUtils.onResume(this);
        // Paired with the unregister call in onPause, so download progress messages reach
        // mHttpHandler only while the screen is in the foreground.
        NormalDownloadHandler.registerContentDownloadObserver(this, mHttpHandler);
        super.onResume();
    }

    @Override
    protected void onPause() {
        CountUtils.onPause(this);
        NormalDownloadHandler.unregisterContentDownloadObserver(this, mHttpHandler);
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterIntentReceivers();
    }


    /**
     * Builds the static views. The campaign's HTML goes into a WebView created here and placed
     * inside the header's content area. Retry and progress views are toggled later by the response
     * and error paths.
     */
    private void initView() {
        mBackIB = (RelativeLayout) this.findViewById(R.id.header_left_btn);
        mBackIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSetResult();
                finish();
            }
        });
        mTitleTV = (TextView) this.findViewById(R.id.header_title_tv);
        mTitleTV.setText(tyactivityName);
        RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        searchLayout.setVisibility(View.GONE);

        frameLayout = (FrameLayout) this.findViewById(R.id.parent_layout);
        mListView = (ListView) this.findViewById(android.R.id.list);
        mListHead = inflater.inflate(R.layout.asset_tyactivity_detail_listhead, null);
        // The header is added here, before processListHandler calls setAdapter. Older Android
        // releases require this order.
        mListView.addHeaderView(mListHead);
        //内容
        contentView = (LinearLayout) mListHead.findViewById(R.id.layout_content);
        contentView.setVisibility(View.VISIBLE);
        // Both the content area and the arrow share expandListener, so tapping either one toggles
        // the text.
        contentView.setOnClickListener(expandListener);
        imageView = (ImageView) mListHead.findViewById(R.id.advert_view);
        webContent = new WebView(this);
        contentView.addView(webContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        initWebView(webContent);
        iv_expand = (ImageView) mListHead.findViewById(R.id.iv_expaned);
        // The content starts out visible, so the arrow starts in the "currently expanded" state.
        iv_expand.setTag(TAG_EXPANDABLE);

        iv_expand.setOnClickListener(expandListener);


        awardView = (LinearLayout) mListHead.findViewById(R.id.award_list);
        awardResult = (MarqueeTextView) mListHead.findViewById(R.id.award_result);

        mDownloadCount = (LinearLayout) this.findViewById(R.id.download_count_layout);
        // Stays hidden until processListHandler shows it after data arrives.
        mDownloadCount.setVisibility(View.GONE);
        mStarLayout = (LinearLayout) this.findViewById(R.id.star_layout);
        mProgressIndicator = this.findViewById(R.id.asset_list_fullscreen_loading_indicator);
        mRetryView = this.findViewById(R.id.retry_layout);
        mRetryText = (TextView) mRetryView.findViewById(R.id.offline_hint);
        mRetryButton = (Button) mRetryView.findViewById(R.id.retry_button);
        // Retry is only reachable after processHttpError. It swaps the retry view for the spinner
        // and sends the same detail request again.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRetryView.setVisibility(View.GONE);
                mProgressIndicator.setVisibility(View.VISIBLE);
                initData();
            }
        });

    }

    /**
     * Builds one ImageView per target and lights the first effectNum of them. For example, target
     * 5 and effect 2 give two on icons and three off icons, each with a 10 dp right margin. The
     * array is kept so setStar can recolor the stars later without rebuilding them. A target of 0
     * gives no stars, and since effect >= 0 it marks the goal as already met.
     */
    private void initStar() {
        int target = mTYActivityItem.getTargetNum();
        int effect = mTYActivityItem.getEffectNum();
        if (effect >= target) {
            hasChangeState = true;
        }

        if (target >= 0) {
            mStarView = new ImageView[target];
            for (int i = 0; i < target; i++) {
                mStarView[i] = new ImageView(mContext);
                if (i < effect) {
                    mStarView[i].setBackgroundResource(R.drawable.ic_down_on);
                } else {
                    mStarView[i].setBackgroundResource(R.drawable.ic_down_off);
                }
                float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.rightMargin = (int) widthPx;
                mStarLayout.addView(mStarView[i], params);
            }
        }

    }

    /**
     * Counts one app install or launch toward the campaign. The log must carry the entry "1" in
     * effects at the same index where mkids equals this tyactivityId. For example, mkids
     * ["12","40"] with effects ["0","1"] and id 40 passes, so effects must be at least as long as
     * mkids. The matching asset must then have a non-empty uid and a state equal to the campaign's
     * effect type.
     */
    private void handleLogMessage(LogStateBean logState) {
        if (mAllAppasset != null && mTYActivityItem != null) {
            Log.i(TAG, "handleLogMessage ");
            String[] mkids = logState.getMkid();
            String[] effects = logState.getEffect();
            boolean isEffect = false;
            // Compares against the id as text, because mkids holds strings.
            for (int i = 0; i < mkids.length; i++) {
                if (mkids[i].equals(tyactivityId + "")) {
                    Log.i(TAG, "handleLogMessage " + mkids[i] + " " + effects[i] + " " + logState.getPackageName() + " " + logState.getState());
                    if (effects[i].equals("1")) {
                        isEffect = true;
                    }
                }
            }

            if (isEffect) {
                Asset asset = null;
                List<Asset> list_asset = mAllAppasset;
                Asset tempAsset;
                for (int i = 0, size = list_asset.size(); i < size; i++) {
                    tempAsset = list_asset.get(i);
                    if (tempAsset.pkgName.equals(logState.getPackageName())) {
                        asset = tempAsset;
                        break;
                    }
                }
                if (asset != null && (!TextUtils.isEmpty(logState.getUid()))) {
                    if (logState.getState() == mTYActivityItem.getEffectType()) {
                        // isEffect works as a once-only latch: a repeated broadcast for the same
                        // package cannot increase the count twice.
                        if (asset.isEffect == 0) {
                            asset.isEffect = 1;
                            mTYActivityItem.setEffectNum(mTYActivityItem.getEffectNum() + 1);
                            setStar();
                            Log.i(TAG, "" + mTYActivityItem.getEffectNum());
                            if (mAppListAdapter != null) {
                                mAppListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Header views, assigned in initView and filled by inflateData once the detail arrives.
     */
    private WebView webContent;
    private LinearLayout contentView;
    private ImageView imageView;
    private LinearLayout awardView;
    private MarqueeTextView awardResult;

    /**
     * Scripts are enabled for the campaign HTML. SINGLE_COLUMN layout makes the content fit the
     * header's width instead of scrolling sideways.
     */
    private void initWebView(WebView webview) {
        WebSettings setting = webview.getSettings();
        setting.setJavaScriptEnabled(true);// 设置启用js
        setting.setPluginState(WebSettings.PluginState.ON);
        setting.setDefaultTextEncodingName("UTF-8");
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    private void initData() {
        Log.i(TAG, "initData ");
        // The result comes back asynchronously to mHttpHandler as what 1 or 0. The account's UID
        // is sent so the server can return per-user progress. mAccount is dereferenced here
        // without a null check.
        mHttpService.getTYActivityDetail(CACHE_ID_ACTIVITY_DETAIL, tyactivityId, mHttpHandler, mAccount.getUID());
    }

    /**
     * Reports back only when the star goal was reached and the caller supplied a position. The
     * result goes to the parent activity when this screen runs embedded in one, because that
     * parent receives the result.
     */
    private void doSetResult() {
        if (hasChangeState&&itemPosition!=-1) {
            Intent data = new Intent();
            data.putExtra("position", itemPosition);
            data.putExtra("state", 1);
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, data);
            } else {
                getParent().setResult(Activity.RESULT_OK, data);
            }
        }

    }

    /**
     * Swaps the spinner for the retry view. Existing list data, if any, is left as it is.
     */
    protected void processHttpError(Message msg) {
        mRetryView.setVisibility(View.VISIBLE);
        mProgressIndicator.setVisibility(View.GONE);
    }

    /**
     * msg.obj is the finished QueuedRequest. JsonUtils returns the campaign item at index 0 and
     * the asset list at index 1, and anything shorter is ignored. mTYActivityItem is assigned
     * before the list is built, because MyAdapter.getView reads it for every row. Parse errors are
     * only printed, so the spinner stays on screen.
     */
    protected void processHttpResponse(Message msg) {
        try {
            HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
            Log.v(TAG, "processHttpResponse " + qr.result);
            switch (qr.requestId) {
                case CACHE_ID_ACTIVITY_DETAIL:
                    try {
                        Object[] objects = JsonUtils.getTYActivityDetail(mContext, qr.result.toString());
                        if (objects != null && objects.length >= 2) {
                            mTYActivityItem = (TYActivityItem) objects[0];
                            Log.i(TAG, "getButtonState" + mTYActivityItem.getButtonState() +
                                    "getEffectNum" + mTYActivityItem.getEffectNum() +
                                    "getEffectType" + mTYActivityItem.getEffectType() +
                                    "getNum" + mTYActivityItem.getNum() +
                                    "getTargetNum" + mTYActivityItem.getTargetNum() +
                                    "getTyactivityState" + mTYActivityItem.getTyactivityState() +
                                    "getTYActivityType" + mTYActivityItem.getTYActivityType() +
                                    "getImageUrl "+mTYActivityItem.getImageUrl()

                            );
                            inflateData();
                            ArrayList<Asset> assets = (ArrayList<Asset>) objects[1];
                            // In state 2, the same state in which inflateData shows the award
                            // list, the app list is dropped and the list ends up empty.
                            if (mTYActivityItem.getTyactivityState() == 2) {
                                assets.clear();
                                assets = null;
                            }
                            processListHandler(assets);
                            // The list can be cleared safely here, because processListHandler has
                            // already copied its elements into mAllAppasset.
                            if (assets != null) {
                                assets.clear();
                                assets = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from mTYActivityItem. The HTML is loaded with an empty base URL and UTF-8
     * encoding. The award marquee is shown only in state 2 and is selected so that it scrolls.
     */
    private void inflateData() {
       mImageDownloader.download(imageView, mTYActivityItem.getImageUrl());
        webContent.loadDataWithBaseURL("", mTYActivityItem.getHtml(), "text/html", "utf-8", null);
        initStar();
        if (mTYActivityItem.getTyactivityState() == 2) {
            awardView.setVisibility(View.VISIBLE);
            awardResult.setText(mTYActivityItem.getAwardList());
            awardResult.setSelected(true);
        } else {
            awardView.setVisibility(View.GONE);
        }
    }

    /**
     * The first call copies the parsed list, or starts an empty one when the list is null. Later
     * calls append. The adapter is created once and only refreshed afterwards. The final
     * visibility changes replace the spinner or retry view with the list.
     */
    private void processListHandler(ArrayList<Asset> assets) {
        Log.i(TAG, "processAppListHandler ");
        if (mAllAppasset == null) {
            if (assets != null) {
                mAllAppasset = new ArrayList<Asset>(assets);
            } else {
                mAllAppasset = new ArrayList<Asset>();
            }

        } else {
            if (assets != null) {
                mAllAppasset.addAll(assets);
            }
        }
        mAllAppasset.trimToSize();
        if (mAppListAdapter == null) {
            mAppListAdapter = new MyAdapter(this);
            mListView.setAdapter(mAppListAdapter);
        } else {
            mAppListAdapter.notifyDataSetChanged();
        }


        mProgressIndicator.setVisibility(View.GONE);
        mDownloadCount.setVisibility(View.VISIBLE);
        mRetryView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    private ImageView mStarView[];
    private LinearLayout mStarLayout;
    private LinearLayout mDownloadCount;

    /**
     * Recolors the stars built by initStar after effectNum changes, so mStarView must already hold
     * targetNum entries. For example, target 3 and effect 3 light all three stars and set
     * hasChangeState.
     */
    private void setStar() {
        //mTYActivityItem.getTargetNum() 星星数
        int target = mTYActivityItem.getTargetNum();
        //mTYActivityItem.getEffectNum() 成功数
        int effect = mTYActivityItem.getEffectNum();
        Log.i(TAG, "setStar " + effect);
        if (effect >= target) {
            hasChangeState = true;
        }
        for (int i = 0; i < target; i++) {
            if (i < effect) {
                mStarView[i].setBackgroundResource(R.drawable.ic_down_on);
            } else {
                mStarView[i].setBackgroundResource(R.drawable.ic_down_off);
            }
        }
    }

    /**
     * "action_update_star" carries a serialized LogStateBean under "logstate". A package status
     * change only redraws the rows so their buttons reflect the new install state.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_update_star")) {
                LogStateBean logState = (LogStateBean) intent.getExtras().getSerializable("logstate");
                handleLogMessage(logState);
            } else if (intent.getAction().equals("com.evnelia.market.PACKAGE_STATUS_CHANGED")) {
                if (mAppListAdapter != null) {
                    mAppListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Opens the main screen in a new task and closes this one. It is used for the row action
     * "gofind".
     */
    private void goHome() {
        Intent launchIntent = new Intent();
        launchIntent.setClass(this, ActivityMainV2.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
        finish();
    }

    /**
     * Goes through doSetResult first, so the system back key reports the same result as the
     * header's back button.
     */
    @Override
    public void onBackPressed() {
        doSetResult();
        finish();
    }

    /**
     * Flips between showing and hiding the header's HTML area based on the arrow's tag. The
     * arrow's icon and tag change with it. The delayed invalidate asks the surrounding frame to
     * redraw 5 ms later, once the new visibility is in effect.
     */
    private View.OnClickListener expandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.i(TAG, "onClick");
            if (iv_expand != null) {
                if (iv_expand.getTag().equals(TAG_COLLAPSE)) {
                    contentView.setVisibility(View.VISIBLE);
                    iv_expand.setImageResource(R.drawable.navigation_collapse);
                    iv_expand.setTag(TAG_EXPANDABLE);

                } else if (iv_expand.getTag().equals(TAG_EXPANDABLE)) {
                    contentView.setVisibility(View.GONE);
                    iv_expand.setImageResource(R.drawable.navigation_expandable);
                    iv_expand.setTag(TAG_COLLAPSE);
                }
            }
            frameLayout.postInvalidateDelayed(5);

        }
    };
    private ImageView iv_expand;

    /**
     * Reads the outer mAllAppasset and mTYActivityItem directly instead of owning its own data.
     * processListHandler creates it only after both are set, so getCount never sees a null list.
     */
    class MyAdapter extends BaseAdapter {


        private Context context;

        public MyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mAllAppasset.size();
        }

        @Override
        public Object getItem(int position) {
            return mAllAppasset.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Before each bind, the campaign's activity type and effect type are copied onto the
            // asset that NormalDownBtnHandler receives.
            Asset item = mAllAppasset.get(position);
            item.activityType = mTYActivityItem.getTYActivityType();
            item.effectType = mTYActivityItem.getEffectType();
            ViewHolder holder;
            // A recycled row is reused only when its tag is a ViewHolder. Otherwise a new row is
            // inflated, and its click listener is attached once at that point.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.asset_list_snippet, parent, false);
                holder = ViewHolder.createViewHolder(convertView);
                holder.listType = "app.list.tyactivity";
                holder.operation.setOnClickListener(listener);
                convertView.setTag(holder);
            }

            convertView.setBackgroundResource(R.drawable.list_selector_white);

            mImageDownloader.download(item.iconUrl, holder.thumbnail, ImageDownloader.IMAGE_TYPE_ICON);
            holder.title.setText(item.name);
            holder.size.setVisibility(View.GONE);
            holder.descripTV.setVisibility(View.VISIBLE);
            holder.descripTV.setText(item.shortDescription);

            // Sets the download button's label and tag for this position. The click listener
            // parses that tag.
            NormalDownBtnHandler.setupDownloadBtnStatus(mContext, position, item, holder);


            return convertView;
        }

        /**
         * Passed to NormalDownBtnHandler with each button click. Case 4 has no break, so after
         * redrawing it continues into case 1 and reads msg.obj as a QueuedRequest. Request 888 is
         * a download-log reply that can count toward the stars. For case 106, other pending 106
         * messages are removed before the redraw, so a burst produces one refresh.
         */
        protected Handler mDownloadStatusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "msg.what " + msg.what);
                switch (msg.what) {
                    case 4:
                        notifyDataSetChanged();
                    case 1:
                        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
                        int requestId = qr.requestId;
                        switch (requestId) {
                            case 888:
                                try {
                                    Log.i(TAG, "MSG_LOG_SUCCESS " + qr.result);
                                    LogStateBean logState = JsonUtils.getLogState(qr.result.toString());
                                    // Only logs that report an effect and name a package reach
                                    // handleLogMessage, because handleLogMessage looks up the
                                    // asset by package name.
                                    if (logState != null && logState.hasEffect()) {
                                        if (!TextUtils.isEmpty(logState.getPackageName())) {
                                            handleLogMessage(logState);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 106:
                        mDownloadStatusHandler.removeMessages(106);
                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Button tags have the form "<position>-<action>". For example, "3-download" gives
         * position 3 and action "download". An empty tag, or one without a dash, is ignored.
         */
        private View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick-----");
                Asset mAsset = null;
                String tagVal = (String) v.getTag();
                Log.v(TAG, "tagVal =" + tagVal);
                if (TextUtils.isEmpty(tagVal)) {
                    return;
                }
                if (tagVal.indexOf("-") == -1) {
                    return;
                }
                // tag format: "<position>-<action>"
                String[] vals = tagVal.split("-");
                int position = NumberUtil.toInt(vals[0]);
                String action = vals[1];
                if (action.equals("gofind")) {
                    goHome();
                } else {
                    mAsset = (Asset) getItem(position);
                    if (mAsset != null) {
                        // When the screen is embedded, the parent activity is passed as the
                        // context. Otherwise this activity is passed.
                        NormalDownBtnHandler.handleListItemBtnClick(
                                ((Activity) mContext).getParent() == null ? mContext : ((Activity) mContext).getParent(),
                                mDownloadStatusHandler, mAsset, action, position, new Page(), logActivityType);
                    }
                }

            }

        };

    }

    /**
     * Part of ICountInfo. This screen supplies no name and always returns null.
     */
    @Override
    public String getActivityName() {

        return null;
    }

    /**
     * The screen's type code: the parent_type prefix followed by "25". It is also used as
     * logActivityType for row clicks.
     */
    @Override
    public String getActivityType() {

        return parentType+"25";
    }
}
