/*
 * Shows a list of categories for a given type and id, loaded from a local cache first and
 * otherwise from a network request. onCreate takes the type, id and source page from the launching
 * intent (a VIEW URI or extras) or from saved state, builds the views, and loads data only if the
 * network is up. The Handler sends request results to processHttpResponse (what 1) or
 * processHttpError (what 0). Both parse the raw text, fill the list through
 * processCategoryListHandler, and write that text to a cache file when the id is 8, 30 or 40. The
 * retry button and onResume reload after connectivity returns, sharing networkFailedBefore and
 * failedHttpRequest.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Category;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.service.SyncCacheService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.StringUtil;

import java.util.ArrayList;

/**
 * Data reaches the list only through processCategoryListHandler, which both the cache path and the
 * two Handler callbacks use.
 */
public class ActivityListCategory extends Activity {

    // 请求ID
    private final int CACHE_ID_CATEGORY_LIST = 996;
    // 列表页页头高度
    private final int CATEGORY_HEADER_HEIGHT = 90;

    /**
     * The value "category" (any case) makes initData read the app cache file; any other value
     * reads the subject cache. The value is also passed to getCategory.
     */
    private String mCategoryType;
    /**
     * Picks the header title (30, 40), the cache file written after a request (8 versus 30/40) and
     * the row click target (8). It is 0 when a VIEW URI has no list_id, and -1 when a non-VIEW
     * intent has no extras.
     */
    private int mCategoryId;
    private HttpService mHttpService;
    private Handler mHttpHandler;
    private CategoryAdapter mAdapter;
    private ListView mListView;
    /**
     * Set only on the VIEW path; otherwise it keeps the int default of 0.
     */
    private int mPushId;
    /**
     * "Banner" or "Notification" makes the header visible; also passed to the back-navigation and
     * push-click helpers.
     */
    private String mFromPage;
    private View mProgressIndicator;
    private View mHeaderView;
    private TextView categoryIsEmpty;
    private Page mPage;
    private Button mRetryButton;
    private View mRetryView;
    private TextView mRetryText;
    /**
     * Kept by the error path when nothing could be parsed, so the retry button can re-send this
     * request instead of starting a fresh load.
     */
    private HttpManager.QueuedRequest failedHttpRequest = null;
    /**
     * Set when a resume happens offline, so the next online resume reloads even if stale rows are
     * still shown.
     */
    private boolean networkFailedBefore = false;

    /**
     * Assigned in the CategoryAdapter constructor, so it is only usable once an adapter exists.
     */
    private ImageDownloader mImageDownloader;

    /**
     * Holds the child views of one row and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    static class ViewHolder {
        public TextView title;
        public ImageView icon;
        public RelativeLayout asset_category;
        public ImageView arrow_right;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUtil.setStartFromActivity();
        mHttpService = HttpService.getInstance(this);
        // what 0 means error and 1 means success. Any other code is ignored.
        mHttpHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        processHttpError(msg);
                        break;
                    case 1:
                        processHttpResponse(msg);
                        break;
                }
            }
        };
        if (savedInstanceState == null) {
            boolean shouldInit = handleIntent(getIntent());
            // handleIntent returns false for a VIEW intent without a URI or with an empty query,
            // and the activity closes before any layout is set.
            if (!shouldInit) {
                finish();
                return;
            }
        } else {
            // On recreation only the three saved fields come back, so mPushId stays 0.
            mCategoryType = savedInstanceState.getString("list_type");
            mCategoryId = savedInstanceState.getInt("list_id");
            mFromPage = savedInstanceState.getString("from_page");

        }
        if (mAdapter != null) {
            mAdapter.clear();
        }
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_list_category);
        // setupHeader inside initViews reads mFromPage, so the intent or saved state must be read
        // first.
        initViews();
        mPage = setPage();

        // When offline nothing loads here; the onResume that follows shows the offline hint and
        // sets networkFailedBefore.
        if (NetworkUtil.isNetworkAvailable(this)) {
            initData();
        }
    }

    private boolean handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) {
                return false;
            }
            // For example, a URI with no "?" part returns false, and onCreate then finishes.
            String query = uri.getEncodedQuery();
            if (query == null || query.trim().length() == 0) {
                return false;
            }
            String typeString = uri.getQueryParameter("list_type");
            mCategoryType = typeString == null ? "" : typeString;
            String listIdString = uri.getQueryParameter("list_id");
            mCategoryId = listIdString == null ? 0 : NumberUtil.toInt(listIdString);
            mFromPage = uri.getQueryParameter("from_page");
            mPushId = NumberUtil.toInt(uri.getQueryParameter("push_id"));
        } else {
            Bundle bundleData = intent.getExtras();
            // With no extras the defaults are type "", id -1 and source page "".
            mCategoryType = bundleData != null ? bundleData.getString("list_type") : "";
            mCategoryId = bundleData != null ? bundleData.getInt("list_id") : -1;
            mFromPage = bundleData != null ? bundleData.getString("from_page") : "";
        }
        // Runs on both intent paths, with whatever push id was found (0 unless the URI carried
        // one).
        GlobalUtil.recordPushClick(this, mFromPage, mPushId, "pushMessage");
        return true;
    }

    /**
     * Runs after onCreate and on each return to the screen, so it handles both the first offline
     * start and connectivity coming back.
     */
    protected void onResume() {
        GlobalUtil.setScreenOrientation(this);
        super.onResume();

        if (NetworkUtil.isNetworkAvailable(this)) {
            // 恢复联网。如果之前断网过，则刷新列表
            if (networkFailedBefore) {
                mRetryText.setText(R.string.connecting);
                initData();
                networkFailedBefore = false;
            }
        } else {
            // 断网，ListView可能有数据，可能没有数据
            if (mListView.getAdapter() == null || mListView.getAdapter().isEmpty()) {
                // 没有数据，显示错误信息
                mProgressIndicator.setVisibility(View.GONE);
                mRetryText.setText(R.string.offline_hint);
                mRetryView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                // 有数据，保持不变，但是下次联网时刷新
            }

            // Set whether or not rows are shown, so the next online resume refreshes them.
            networkFailedBefore = true;
        }
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * mPushId is not saved, so it is lost across recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("list_type", mCategoryType);
        outState.putInt("list_id", mCategoryId);
        outState.putString("from_page", mFromPage);
        super.onSaveInstanceState(outState);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Checking ACTION_DOWN makes backToMain run once per press; super still handles the key,
        // so normal back handling follows.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    GlobalUtil.backToMain(this, mFromPage, mPushId, "pushMessage");
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void initViews() {
        mListView = (ListView) findViewById(android.R.id.list);
        mProgressIndicator = findViewById(R.id.category_grid_fullscreen_loading_indicator);
        categoryIsEmpty = (TextView) findViewById(R.id.category_gridview_empty);
        mRetryView = findViewById(R.id.retry_layout);
        mRetryText = (TextView) findViewById(R.id.offline_hint);
        mRetryButton = (Button) findViewById(R.id.retry_button);
        // Re-sends a kept failed request if there is one; otherwise it starts a full initData,
        // which may be served from cache.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.retry_button:
                        if (NetworkUtil.isNetworkAvailable(ActivityListCategory.this)) {
                            if (failedHttpRequest != null) {
                                mProgressIndicator.setVisibility(View.VISIBLE);
                                mRetryView.setVisibility(View.GONE);
                                mHttpService.retryRequest(failedHttpRequest);
                                networkFailedBefore = false;
                            } else {
                                mRetryText.setText(R.string.connecting);
                                initData();
                                networkFailedBefore = false;
                            }
                        } else {
                            // Offline taps only show a toast and leave the views as they are.
                            GlobalUtil.shortToast(ActivityListCategory.this, R.string.retry_failed);
                        }
                        break;
                }
            }
        });

        // 设置“来自系统通知”时的页头
        setupHeader();
    }

    private void setupHeader() {
        // The header and its back button exist only for these two sources; for others mHeaderView
        // stays null and setupTitle does nothing.
        if (StringUtil.equals(mFromPage, "Banner") || StringUtil.equals(mFromPage, "Notification")) {
            mHeaderView = findViewById(R.id.header_layout);
            mHeaderView.setVisibility(View.VISIBLE);

            mHeaderView.findViewById(R.id.header_left_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalUtil.backToMain(ActivityListCategory.this, mFromPage, mPushId,
                            "pushMessage");
                    // finish is called here, while the back key in dispatchKeyEvent leaves
                    // finishing to the default back handling.
                    finish();
                }
            });

            setupTitle();
        }
    }

    private void setupTitle() {
        if (mHeaderView != null) {
            TextView titleTv = (TextView) mHeaderView.findViewById(R.id.header_title_tv);

            // 30 gives the app title, 40 the game title, and any other id (for example 8 or -1)
            // the preinstall label.
            if (mCategoryId == 30) {
                // 应用
                titleTv.setText(R.string.app);

            } else if (mCategoryId == 40) {
                // 游戏
                titleTv.setText(R.string.game);

            } else {// 专题
                titleTv.setText(R.string.preinstall_label);

            }
        }
    }

    /**
     * A non-empty cache is shown at once and no request is sent. Otherwise the request is sent,
     * and its result returns through mHttpHandler tagged with CACHE_ID_CATEGORY_LIST.
     */
    public void initData() {
        ArrayList<Category> mCategories;
        // The cache file read is chosen by type, while the file written after a request is chosen
        // by id. For example, type "category" with id 30 reads and writes the app file.
        if (mCategoryType.equalsIgnoreCase("category")) {
            mCategories = mHttpService.getCategoryListCache(MarketConstants.CACHE_FILE_CAT_APP, mCategoryId);
        } else {
            mCategories = mHttpService.getCategoryListCache(MarketConstants.CACHE_FILE_CAT_SUBJECT, mCategoryId);
        }

        if (mCategories != null && mCategories.size() > 0) {
            processCategoryListHandler(mCategories);
        } else {
            mHttpService.getCategory(mCategoryType, CACHE_ID_CATEGORY_LIST, mHttpHandler, false);
        }
    }

    protected void processHttpResponse(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        // Responses for any other request id are ignored.
        if (qr.requestId == CACHE_ID_CATEGORY_LIST) {
            ArrayList<Category> mCategories = JsonUtils.getCategory((String) qr.result, mCategoryId);
            processCategoryListHandler(mCategories);
            // Only non-empty text is cached: id 8 writes the subject file, 30 or 40 the app file,
            // and other ids write nothing.
            if(!TextUtils.isEmpty((String) qr.result)){
	            switch (mCategoryId) {
					case 8:
						SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_CAT_SUBJECT, (String) qr.result);
						break;
					case 30:
					case 40:
						SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_CAT_APP, (String) qr.result);
						break;
					default:
						break;
				}
            }
        }
    }

    /**
     * The error path does the same work as the success path. It parses whatever result the request
     * holds; an empty result keeps the request for retry and shows the retry view.
     */
    protected void processHttpError(Message msg) {
        HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        if(qr.requestId == CACHE_ID_CATEGORY_LIST){
        	ArrayList<Category> mCategories = JsonUtils.getCategory((String)qr.result, mCategoryId);
        	processCategoryListHandler(mCategories);
        	// processCategoryListHandler has just shown the empty label; this block replaces it
        	// with the retry view when nothing was parsed.
        	if (mCategories == null || mCategories.size() == 0) {
        		failedHttpRequest = qr;
        		categoryIsEmpty.setVisibility(View.GONE);
        		mRetryText.setText(R.string.offline_hint);
        		mRetryView.setVisibility(View.VISIBLE);
        		mListView.setVisibility(View.GONE);
        	}
        	// Same caching rule as the success path, so even text delivered with an error is kept
        	// if it is not empty.
        	if(!TextUtils.isEmpty((String) qr.result)){
        		switch (mCategoryId) {
				case 8:
					SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_CAT_SUBJECT, (String) qr.result);
					break;
				case 30:
				case 40:
					SyncCacheService.createCacheFile(MarketConstants.CACHE_FILE_CAT_APP, (String) qr.result);
					break;
				default:
					break;
				}
        	}
        }
    }

    /**
     * A non-empty list gets a new adapter on each call and becomes the only visible state. An
     * empty or null list hides the progress and retry views and shows the empty label.
     */
    private void processCategoryListHandler(ArrayList<Category> categories) {
        if (categories != null && categories.size() > 0) {
            mAdapter = new CategoryAdapter(ActivityListCategory.this, categories);
            mListView.setAdapter(mAdapter);
            mProgressIndicator.setVisibility(View.GONE);
            categoryIsEmpty.setVisibility(View.GONE);
            mRetryView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

        } else {
            mProgressIndicator.setVisibility(View.GONE);
            mRetryView.setVisibility(View.GONE);
            categoryIsEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built once in onCreate from mFromPage and later passed to the click logger for every row
     * tap.
     */
    private Page setPage() {
        return new Page(mFromPage);
    }

    private Page getPage() {
        return mPage;
    }

    class CategoryAdapter extends ArrayAdapter<Category> {

        LayoutInflater layoutInflater;
        ArrayList<Category> items;

        public CategoryAdapter(Context context, ArrayList<Category> items) {
            // The resource id is 0 because getView inflates its own row layout.
            super(context, 0, items);
            this.items = items;
            layoutInflater = LayoutInflater.from(context);
            mImageDownloader = ((MarketApplication) getApplication()).getImageDownloader();
        }

        /**
         * Returning false makes the ListView treat every row as disabled; taps reach the item only
         * through the listener set on asset_category in getView.
         */
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            // A null list counts as 0 rows, though getItem would fail on it.
            return items == null ? 0 : items.size();
        }

        @Override
        public Category getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the category's own id rather than its position.
            return getItem(position).id;
        }

        @Override
        public View getView(final int itemPosition, View convertView, ViewGroup parent) {
            final Category cat = getItem(itemPosition);

            ViewHolder holder;
            // A null convertView means a new row must be inflated and its holder attached. A
            // recycled row reuses the holder from its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.category_list_item, parent, false);
                holder = new ViewHolder();
                holder.asset_category = (RelativeLayout) convertView.findViewById(R.id.category_asset_item);
                holder.icon = (ImageView) convertView.findViewById(R.id.category_listitem_icon);
                holder.title = (TextView) convertView.findViewById(R.id.category_listitem_title);
                holder.arrow_right = (ImageView) convertView.findViewById(R.id.category_listitem_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A new listener is set on each bind, capturing this bind's cat and itemPosition, so a
            // recycled row opens its current category and not the old one.
            holder.asset_category.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String name = cat.name;
                    int id = cat.id;
                    // Under parent id 8, row id 830 opens ActivityMmZone (logged as "MmZone") and
                    // other rows open ActivityListAppRecommend; both get the row's id and name.
                    if (mCategoryId == 8) {
                        Intent intent = new Intent();
                        if (id == 830) {

                            intent.setClassName(ActivityListCategory.this, ActivityMmZone.class.getName());
                            ClientLogger.addActionListClickLog(getApplicationContext(), getPage(), "MmZone", itemPosition, id);

                        }
                        else{//主题
                            intent.setClassName(ActivityListCategory.this, ActivityListAppRecommend.class.getName());
                            ClientLogger.addActionListClickLog(getApplicationContext(), getPage(), "", itemPosition, id);

                        }
                        intent.putExtra("list_id", id);
                        intent.putExtra("list_name", name);
                        startActivity(intent);
                    }else {
                        // Under any other parent id the row opens ActivityListCategoryInner with
                        // only the row's id.
                        Intent intent = new Intent();
                        intent.setClassName(ActivityListCategory.this, ActivityListCategoryInner.class.getName());
                        intent.putExtra("list_id", id);
                        startActivity(intent);
                        ClientLogger.addActionListClickLog(getApplicationContext(), getPage(), "", itemPosition, id);

                    }
                }

            });
            convertView.setBackgroundResource(R.drawable.list_selector_white);

            // The icon is requested on every bind, because a recycled row still holds the previous
            // row's image view.
            mImageDownloader.download(cat.iconUrl, holder.icon, ImageDownloader.IMAGE_TYPE_ICON);
            holder.title.setText(cat.name);

            return convertView;
        }

    }



}
