/*
 * Shows hot search keywords in up to four rows of up to four tappable labels, taking them from a
 * cache or from a network request. onCreate builds a Handler that sends message 0 to
 * processHttpError and message 1 to processHttpResponse, and only then calls initData, so a
 * request's reply always has somewhere to go. Cached or fetched data fills two lists: rows of
 * words, which setupHotwordsView binds to labels looked up by name, and hint strings, one of which
 * is broadcast. Tapping a word asks the parent tab activity to switch, then broadcasts a search
 * request carrying that word.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.activity.ActivityTab4Search;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.service.SyncCacheService;
import com.evnelia.market.util.DensityUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 搜索热词Activity
 *
 */
public class ActivitySearchSuggestion extends Activity {

    private static final String TAG = ActivitySearchSuggestion.class.getSimpleName();

    /**
     * Holds this activity so the anonymous listeners can pass it where a Context is needed.
     */
    private Context mContext;

    /** 热词列表控件 */
    private LinearLayout mHotwordContainer;
    private TextView tv_hotTitle;

    private View mProgressIndicator;
    private View mRetryView;
    private TextView mRetryText;
    private Button mRetryButton;

    /**
     * Set by processHttpError so the retry button can resend that exact request instead of
     * starting again through initData.
     */
    private HttpManager.QueuedRequest failedHttpRequest = null;

    private HttpService mHttpService;
    private Handler mHttpHandler;

    /**
     * Each entry is one row of keywords; only the first four rows and the first four words of each
     * are shown.
     */
    private ArrayList<String[]> mHotWords;
    private ArrayList<String> mHintList;
    /** 请求热词列表的ID */
    private static final int CACHE_ID_TAG_LIST = 994;

    /**
     * Replaced in onCreate by the package name read at runtime; valueR builds the R$id class name
     * from it.
     */
    private String pkgName = "com.evnelia.market";
    private LinearLayout[] layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUtil.setStartFromActivity();
        mContext = this;
        mHttpService = HttpService.getInstance(this);
        // The Handler is created before initData runs, because initData may start a request that
        // replies through it.
        mHttpHandler = new Handler() {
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
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            pkgName = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalUtil.setScreenOrientation(this);

        // Sets the static sSearchTab field of ActivityTab4Search back to 0 each time this screen
        // returns to the front.
        ActivityTab4Search.sSearchTab = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        setContentView(R.layout.activity_search_hot);
        mHotwordContainer = findViewById(R.id.ty_hotword_container);
        tv_hotTitle = findViewById(R.id.tv_hot_title);

        // Row containers indexed 0 to 3, matching the row index i used in setupHotwordsView.
        layout = new LinearLayout[4];
        layout[0] = findViewById(R.id.layout_search0);
        layout[1] = findViewById(R.id.layout_search1);
        layout[2] = findViewById(R.id.layout_search2);
        layout[3] = findViewById(R.id.layout_search3);

        mProgressIndicator = findViewById(R.id.search_apge_fullscreen_loading_indicator);
        mRetryView = findViewById(R.id.retry_layout);
        mRetryText = findViewById(R.id.offline_hint);
        mRetryButton = (Button) findViewById(R.id.retry_button);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, only a toast appears and the retry view stays up.
                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    // A recorded failed request is resent as is; without one, initData runs again
                    // and may read the cache before going to the network.
                    if (failedHttpRequest != null) {
                        mProgressIndicator.setVisibility(View.VISIBLE);
                        mRetryView.setVisibility(View.GONE);
                        mHttpService.retryRequest(failedHttpRequest);
                    } else {
                        mRetryText.setText(R.string.connecting);
                        initData();
                    }
                } else {
                    GlobalUtil.shortToast(mContext, R.string.retry_failed);
                }
            }
        });
    }

    private void initData() {
        // The cache result needs at least two elements, keyword rows in [0] and hints in [1];
        // anything shorter causes a fresh request for 16 keywords tagged CACHE_ID_TAG_LIST.
        Object[] objects = mHttpService.getTYSearchTagListCache();
        if (objects != null && objects.length >= 2) {
            mHotWords = (ArrayList<String[]>) objects[0];
            mHintList = (ArrayList<String>) objects[1];
            if (mHotWords != null && mHotWords.size() > 0) {
                Log.i(TAG, "cache != null");
                inflateHotWordList();
            } else {
                // A cache that holds an empty row list hides the section and makes no network
                // request.
                processHttpEmpty();
            }
        } else {
            mHttpService.getTYTopKeywords(0, 16, CACHE_ID_TAG_LIST, mHttpHandler);
        }
    }

    /**
     * 处理服务器返回的信息
     *
     * @param msg
     */
    @SuppressWarnings("unchecked")
    protected void processHttpResponse(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        // Replies tagged with any other request ID are ignored.
        if (qr.requestId == CACHE_ID_TAG_LIST) {
            Log.i(TAG, "processHttpResponse " + qr.result);
            // The old lists are cleared first, so if parsing gives nothing the size check below
            // sees an empty list and hides the section.
            if (mHotWords != null) {
                mHotWords.clear();
            }
            if (mHintList != null) {
                mHintList.clear();
            }
            Object[] objects = JsonUtils.getTYKeywordList((String) qr.result);
            if (objects != null && objects.length >= 2) {
                mHotWords = (ArrayList<String[]>) objects[0];
                mHintList = (ArrayList<String>) objects[1];
            }
            if (mHotWords != null && mHotWords.size() > 0) {
                inflateHotWordList();
                // The raw reply is written to the cache file only after it parsed into at least
                // one row, so an empty reply is never cached.
                SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_SEARCH_TAG, (String) qr.result);
            } else {
                processHttpEmpty();
            }
        }
    }

    private void setHint() {
        if (mHintList != null && mHintList.size() > 0) {
            try {
                Intent setHintIntent = new Intent("broadcast_search_hint");
                Time time = new Time();
                time.setToNow();
                // Picks a hint from the current second of the minute: at second 37 with 5 hints,
                // 37 % 5 gives index 2.
                int index = time.second % mHintList.size();
                setHintIntent.putExtra("hint", mHintList.get(index));
                sendBroadcast(setHintIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理错误信息 如果网络连接失败 显示retry
     *
     * @param msg
     */
    protected void processHttpError(Message msg) {
        // An error is recorded only while the loading indicator shows; errors that arrive after
        // content or the empty state is shown change nothing.
        if (mProgressIndicator.getVisibility() == View.VISIBLE) {
            failedHttpRequest = (HttpManager.QueuedRequest) msg.obj;
            mProgressIndicator.setVisibility(View.GONE);
            mRetryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 如果请求结果为空的处理
     */
    private void processHttpEmpty() {
        // Hides the loading, retry and keyword views together, so the screen shows no hot-word
        // section at all.
        mHotwordContainer.setVisibility(View.GONE);
        mProgressIndicator.setVisibility(View.GONE);
        mRetryView.setVisibility(View.GONE);
        tv_hotTitle.setVisibility(View.GONE);
    }

    /**
     * 显示热词列表
     */
    private void inflateHotWordList() {
        Log.i(TAG, "inflateHotWordList ");
        tv_hotTitle.setVisibility(View.VISIBLE);
        mHotwordContainer.setVisibility(View.VISIBLE);
        // The hint broadcast goes out whenever the list is shown, whether it came from the cache
        // or from the network.
        setHint();
        setupHotwordsView(mHotWords);
        mProgressIndicator.setVisibility(View.GONE);
        mRetryView.setVisibility(View.GONE);
    }

    private void setupHotwordsView(ArrayList<String[]> hotWordList) {
        if (hotWordList != null) {
            int rows = hotWordList.size();

            // Rows beyond the data are hidden: with 2 rows of data, layouts 0 and 1 are shown and
            // 2 and 3 are hidden.
            for (int i = 0; i < 4; i++) {
                if (rows > i) {
                    layout[i].setVisibility(View.VISIBLE);

                    final String linearLayoutID = "search_tv_" + i;
                    String[] hotString = hotWordList.get(i);

                    final int hotItems = hotString.length;
                    for (int j = 0; j < 4; j++) {
                        // Label IDs are named search_tv_ plus row and then column, so row 1,
                        // column 3 is search_tv_13.
                        String tvID = linearLayoutID + j;
                        TextView tv = (TextView) findViewById(valueR(tvID));
                        // A label whose name does not resolve is skipped, so a missing ID does not
                        // stop the other labels from being filled.
                        if (tv != null) {
                            if (j < hotItems) {
                                tv.setVisibility(View.VISIBLE);
                                tv.setText(hotString[j]);

                                float textLenth = hotString[j].length();

                                // Width 0 with the text length as weight shares the row in
                                // proportion to word length: words of 3 and 6 characters get one
                                // third and two thirds of the width left after margins.
                                LinearLayout.LayoutParams linearLayoutParamsTitle = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, textLenth);
                                if (j != 0) {
                                    // Every label after the first in a row gets a 10 dp left
                                    // margin, converted to pixels for the device.
                                    linearLayoutParamsTitle.leftMargin = DensityUtil.dip2px(mContext, 10);
                                }
                                tv.setLayoutParams(linearLayoutParamsTitle);

                                initTVAction(tv, hotString[j]);
                            } else {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }

                } else {
                    layout[i].setVisibility(View.GONE);
                }
            }
        }
    }

    private void initTVAction(TextView tv, final String hotword) {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchActivity(hotword);
            }
        });
    }

    private int valueR(String tvID) {
        int value = 0;
        try {
            // Looks the ID up by reflection on the generated R$id class and returns 0 if the class
            // or field can't be read.
            Class<?> clazz = Class.forName(pkgName + ".R$id");
            Field primaryClass = clazz.getField(tvID);
            value = primaryClass.getInt(clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    private void startSearchActivity(String keyWords) {
        Activity parent = getParent();
        // Inside the search tab host, the host is told to switch to its activity 1 before the
        // search request is broadcast.
        if (parent != null && parent instanceof ActivityTab4Search) {
            ((ActivityTab4Search) parent).switchActivity(1);
        }

        Intent i = new Intent("broadcast_search_request");
        i.putExtra("keyword", keyWords);
        getResources().getString(R.string.channel_name);

        Log.i(TAG, "ota TYPE_SEARCH_WELDARIX");
        // The broadcast carries the keyword and a fixed search_type of 5 for whichever receiver
        // handles broadcast_search_request.
        i.putExtra("search_type", 5);
        sendBroadcast(i);
    }
}
