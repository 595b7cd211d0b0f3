/*
 * Shows a network-loaded list of apps 20 at a time, with a full-screen loader for the first page
 * and a list footer for later pages. onCreate sends the first request, and later ones come from
 * scrolling or the retry controls, mostly through inflateAppList. Each reply reaches mHttpHandler,
 * which parses it, appends the page to mAssetList and refreshes the adapter, or switches to a
 * retry view on failure. The shared fields startIndex, mNextIndexStart, mReachEnd and
 * inflatingAppList decide when to send a request and when paging stops at the server's total.
 * Package broadcasts and download-progress notifications also refresh the list.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownloadHandler;
import com.evnelia.market.activity.feature.AdapterListApp;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.TYItemInfo;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class TYHotFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "TYHotFragment";

    private Context mContext;
    private HttpService mHttpService;

    private MarketApplication mMarketApplication;

    private View mProgressIndicator;
    private View mFooterView;
    private TextView mRetryText;
    private ListView mListView;
    private View mFooterLoadingView;
    private View mFooterRetryView;
    private Button mRetryButton;
    private View freagmentView;
    private View mRetryView;

    /**
     * Grows by 20 on each parsed reply and is compared with total to decide mReachEnd; it plays no
     * part in the offset sent in requests.
     */
    private int mNextIndexStart = 0;
    /**
     * Set once the server total is reached; after that, scrolling removes the footer and
     * inflateAppList sends nothing, and no code here clears it again.
     */
    private boolean mReachEnd;
    /**
     * True while a page request from inflateAppList is pending; the response and error paths both
     * clear it, so a failed page can be requested again.
     */
    private boolean inflatingAppList;
    private AdapterListApp mAppListAdapter;
    /**
     * Offset sent with every list request; it starts at 0 and only grows in processAppListHandler,
     * so a retry after a failure asks for the same offset again.
     */
    private int startIndex;

    private ImageDownloader mImageDownloader;
    private ArrayList<Asset> mAssetList; // 小应用列表
    private int mAllSize;
    private int mAlreadyCreatedSize;

    /**
     * Cache id passed with every list request this fragment sends.
     */
    private final int CACHE_ID_SHOW_LIST = 111;

    private TYHotActivity activity;

    private String mIndexTag;

    private List<TYItemInfo> mListItems = null;
    private Handler mProgressHandler;

    /**
     * Tag sent with every list request; it must be set before onCreate for the first request to
     * carry it.
     */
    public void setIndexTag(String mTag) {
        this.mIndexTag = mTag;
    }

    // what: 0 = request failed, 1 = response received
    private Handler mHttpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    processHttpError(msg);
                    break;
                }
                case 1: {
                    processHttpResponse(msg);
                    break;
                }
            }
        }
    };

    /**
     * A visible full-screen loader means no page has arrived yet, so the whole screen switches to
     * the retry view. Otherwise a later page failed, and for requestType 1 the footer swaps its
     * spinner for the retry row, which also keeps onScroll from retrying on its own.
     * inflatingAppList is cleared first so the next tap can send a new request.
     */
    protected void processHttpError(Message msg) {
        inflatingAppList = false;
        Log.d(TAG, "processHttpError");
        if (mProgressIndicator.getVisibility() == View.VISIBLE) {
            mProgressIndicator.setVisibility(View.GONE);
            mRetryView.setVisibility(View.VISIBLE);
        } else {
            HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
            if (qr.requestType == 1) {
                GlobalUtil.shortToast(mContext, R.string.low_speed);
                mRetryText.setText(R.string.offline_hint);
                if (mFooterLoadingView.getVisibility() == View.VISIBLE) {
                    mFooterLoadingView.setVisibility(View.GONE);
                    mFooterRetryView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Refreshes the list when an application is installed, removed or changed.
     */
    private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAppListAdapter != null) {
                mAppListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * JsonUtils.getAssetShowList returns an array whose index 1 holds the page's assets and index
     * 3 the server total; a null array or one with fewer than four entries is treated as a failed
     * request.
     */
    private void processHttpResponse(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        Log.v("liushan", " processHttpResponse requestId=" + qr.requestId + " " + (String) qr.result);
        Object result[] = JsonUtils.getAssetShowList(mContext, (String) qr.result);
        if (result != null && result.length >= 4) {

            ArrayList<Asset> assets = (ArrayList<Asset>) result[1];
            total = (Integer) result[3];
            mNextIndexStart += 20;
            // Page count, used only in the log: total 45 gives 45 / 20 + 1 = 3.
            int totalCount = total / 20 + 1;
            Log.i(TAG, " processHttpResponse totalCount=" + totalCount + " total=" + total + " size="
                    + assets.size() + " mNextIndexStart=" + mNextIndexStart);

            // Paging stops once the offset reaches the total. With total 45, the offsets after each
            // page are 20, 40 and 60, and only 60 >= 45 ends it.
            if ((assets != null && assets.size() >= total) || mNextIndexStart >= total) {
                Log.i(TAG, "mReachEnd OOO");
                mReachEnd = true;
            }
            // Clears a retry row left by an earlier failure, so onScroll can load pages again.
            if (mFooterRetryView.getVisibility() == View.VISIBLE) {
                mFooterRetryView.setVisibility(View.GONE);
            }
            // inflatingAppList stays true until the list is updated, so a scroll callback that
            // fires while the adapter changes still sees a request in flight and sends none.
            processAppListHandler(assets);
            inflatingAppList = false;
        } else {
            processHttpError(msg);
        }
    }

    /**
     * Item count the server reported in the most recent reply.
     */
    private int total;

    /**
     * Appends the page to mAssetList, creating the list on the first page (empty if assets is
     * null). It then either builds the adapter over mAssetList and attaches it, or refreshes the
     * existing one. Last, it shows the list and hides the loader and retry views. startIndex
     * advances by 20 even when assets is null.
     */
    private void processAppListHandler(ArrayList<Asset> assets) {
        int assetsRealSize;
        assetsRealSize = assets == null ? 0 : assets.size();
        Log.d(TAG, "TYHotFragment processAppListHandler assetsRealSize=" + assetsRealSize);

        if (mAssetList == null) {
            if (assets != null) {
                mAssetList = new ArrayList<Asset>(assets);
            } else {
                mAssetList = new ArrayList<Asset>();
            }
        } else {
            if (assets != null) {
                mAssetList.addAll(assets);
            }
        }
        mAssetList.trimToSize();

        // Offset for the next request: after the first page it is 20, so the next call asks for
        // the 20 items that start there.
        startIndex += 20;

        //如果mAppListAdapter未初始化过
        if (mAppListAdapter == null) {
            mAppListAdapter = new AdapterListApp(mContext, mAssetList, "", "");
            mListView.setAdapter(mAppListAdapter);
        } else {
            Log.d("chendy", "n=====");
            mAppListAdapter.setItems(mListItems);
            mAppListAdapter.notifyDataSetChanged();
        }

        mListView.setVisibility(View.VISIBLE);
        mListView.setOnItemClickListener(this);
        mProgressIndicator.setVisibility(View.GONE);
        mRetryView.setVisibility(View.GONE);
    }

    /**
     * Casts the host to TYHotActivity, so this fragment works only inside that activity. The first
     * page is requested here with startIndex still 0, before any view exists. mProgressHandler
     * refreshes the list whenever a download-progress notification arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        activity = (TYHotActivity) getActivity();
        mContext = activity;
        mMarketApplication = (MarketApplication) activity.getApplication();
        registerIntentReceivers();

        mHttpService = HttpService.getInstance(mContext);

        mImageDownloader = mMarketApplication.getImageDownloader();

        // 直接发送网络请求
        mHttpService.getNewTYHotAppShowList("rank", 11007, 1, startIndex, 20, CACHE_ID_SHOW_LIST, mHttpHandler, false,
                mIndexTag);

        mProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mAppListAdapter != null) {
                    mAppListAdapter.notifyDataSetChanged();
                }
            }
        };

        NormalDownloadHandler.registerContentDownloadObserver(mContext, mProgressHandler);
    }

    /**
     * Loads the next page when the last visible row is within two of the end of mAssetList. With
     * 20 items, a last visible position of 18 gives 20 - 18 = 2 and triggers a load, while 17
     * gives 3 and does not. The footer sits at position 20, so lp can exceed itemCount. Nothing
     * loads while the footer retry row shows, so after a failure only a tap retries.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mAssetList == null) {
                Log.d("TYHotFragment", "onScroll return");
                return;
            }

            // Once the end is reached, the footer is hidden and removed; this repeats on every
            // later scroll event.
            if (mReachEnd) {
                mFooterView.setVisibility(View.GONE);
                mListView.removeFooterView(mFooterView);
                Log.d("TYHotFragment", "onScroll mReachEnd=" + mReachEnd);
            } else {
                boolean scrollEnd = false;
                final int itemCount = mAssetList.size();
                final int lp = view.getLastVisiblePosition();
                Log.d("TYHotFragment", "onScroll itemCount=" + itemCount + " lp=" + lp);
                if ((itemCount - view.getLastVisiblePosition()) <= 2) {
                    Log.d("TYHotFragment", "onScroll scrollEnd");
                    scrollEnd = true;
                }
                if (scrollEnd && mFooterRetryView.getVisibility() != View.VISIBLE) {
                    Log.d("TYHotFragment", "onScroll scrollEnd this");
                    inflateAppList();
                }
            }
        }

    };

    /**
     * Relies on mContext, which onCreate sets before this runs. The footer is added before any
     * adapter is set, which older ListView versions require, and the list stays hidden until the
     * first page arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "TYHotFragment onCreateView");

        freagmentView = inflater.inflate(R.layout.activity_common_apps_list, container, false);

        mListView = (ListView) freagmentView.findViewById(android.R.id.list);
        mFooterView = LayoutInflater.from(mContext).inflate(R.layout.asset_list_footer, null);
        mFooterLoadingView = mFooterView.findViewById(R.id.loading_layout);
        mFooterRetryView = mFooterView.findViewById(R.id.footer_retry_view);
        // Tapping the footer retry row brings the spinner back and requests the same offset
        // through inflateAppList.
        mFooterRetryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFooterRetryView.setVisibility(View.GONE);
                mFooterLoadingView.setVisibility(View.VISIBLE);
                inflateAppList();
            }
        });

        mRetryView = freagmentView.findViewById(R.id.retry_layout);
        mRetryText = (TextView) freagmentView.findViewById(R.id.offline_hint);
        mRetryButton = (Button) freagmentView.findViewById(R.id.retry_button);
        // Resends the page at startIndex without setting inflatingAppList; the retry view stays up
        // until a reply succeeds and processAppListHandler hides it.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.isNetworkAvailable(mContext)) {
                    GlobalUtil.shortToast(mContext, R.string.retry_failed);
                } else {
                    mRetryText.setText(R.string.connecting);
                    mHttpService.getNewTYHotAppShowList("rank", 11007, 1, startIndex, 20, CACHE_ID_SHOW_LIST,
                            mHttpHandler, false, mIndexTag);
                }
            }
        });
        mProgressIndicator = freagmentView.findViewById(R.id.asset_list_fullscreen_loading_indicator);
        mListView.addFooterView(mFooterView);
        mListView.setVisibility(View.GONE);
        mListView.setOnScrollListener(scrollListener);
        return freagmentView;
    }

    /**
     * Package broadcasts carry package: data URIs, so the first filter needs that scheme to match
     * them. The same receiver is registered under two filters, and the single unregisterReceiver
     * in onDestroy removes both.
     */
    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mApplicationsReceiver, filter);

        filter = new IntentFilter("com.evnelia.market.PACKAGE_STATUS_CHANGED");
        mContext.registerReceiver(mApplicationsReceiver, filter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        Log.d(TAG, "onInflate");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /**
     * Undoes the receiver and observer registrations made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(mApplicationsReceiver);
        NormalDownloadHandler.unregisterContentDownloadObserver(mContext, mProgressHandler);
    }

    /**
     * Sends nothing at the end of the list or while a request is pending. Otherwise it shows the
     * footer spinner and marks a request in flight before asking for the page at startIndex.
     */
    private void inflateAppList() {
        Log.d(TAG, "inflateAppList mReachEnd=" + mReachEnd);
        if (!mReachEnd) {
            Log.d(TAG, "inflateAppList inflatingAppList=" + inflatingAppList);
            if (!inflatingAppList) {
                if (mFooterLoadingView.getVisibility() != View.VISIBLE) {
                    mFooterLoadingView.setVisibility(View.VISIBLE);
                }
                inflatingAppList = true;
                mHttpService.getNewTYHotAppShowList("rank", 11007, 1, startIndex, 20, CACHE_ID_SHOW_LIST, mHttpHandler,
                        false, mIndexTag);
            }
        }
    }

    /**
     * The footer was added without a data object, so its position yields null and the tap is
     * ignored. hasGiftBag is set from whether markUrl is non-empty before the detail screen opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
        Asset asset = (Asset) parent.getItemAtPosition(position);
        if (null != asset) {
            if (asset.markUrl != null && !asset.markUrl.equals("")) {
                asset.hasGiftBag = true;
            } else {
                asset.hasGiftBag = false;
            }
            GlobalUtil.startDetailActivity(mContext, asset, new Page().getPage(), "");
        }
    }
}
