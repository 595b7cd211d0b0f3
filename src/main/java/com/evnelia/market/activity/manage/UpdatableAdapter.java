/*
 * Feeds a list view with app update entries, split into assets whose ignoredFlg is "0" and all
 * others, with one header row placed before the ignored group. getInfo scans the list once into an
 * Info holding a mode and the count of non-ignored assets. getCount, getItemViewType, isEnabled
 * and getView all read that Info to place the header and to turn a row position back into a list
 * index, which assumes the non-ignored assets fill the first mUnignoreCount indices. Row buttons
 * carry an "index-action" tag that one shared click listener parses before passing the asset to
 * NormalDownBtnHandler, and at most one row, keyed by its apkUrl, is expanded at a time.
 */
package com.evnelia.market.activity.manage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.BitmapCache;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.ViewHolder;
import com.evnelia.market.util.DensityUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.StringUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class UpdatableAdapter extends BaseAdapter {
    private final String TAG = ActivityListAppManage.class.getSimpleName();
    /**
     * View type ids returned by getItemViewType; asset rows use 0 and the header row uses 1.
     */
    private final int ITEM_TYPE_LIST = 0;
    private final int ITEM_TYPE_TXT = 1;
    /**
     * Mode values stored in Info.mMode; getInfo produces 0 for an empty list, and getCount treats
     * 0 like MODE_ONLY_UNIGNORE.
     */
    private int MODE_ONLY_IGNORE = 1;
    private int MODE_ONLY_UNIGNORE = 2;
    private int MODE_ALL = 3;
    /**
     * Replaced in the constructor by getInfo, and later by whatever Info setData receives.
     */
    private Info mInfo = new Info();
    private Context mContext;
    private ArrayList<Asset> mAssetList;
    private LayoutInflater mLayoutInflater;
    private ImageDownloader mImageDownloader;
    private String activityType;
    private Handler mHandler;
    private MarketApplication application;
    /**
     * Keys are asset apkUrl values marking the expanded row; updateCollapse clears the map before
     * adding, so it holds zero or one key.
     */
    private ConcurrentHashMap<String, Boolean> mSelectedIdsMap;
    /**
     * Applied to the arrow of ignored rows only, giving it an 18dp right margin.
     */
    private LinearLayout.LayoutParams mArrowLayoutParams;
    private float width;
    private float height;

    /**
     * The context must be an Activity, because of the cast below, and its application context must
     * be a MarketApplication.
     */
    public UpdatableAdapter(Context context, ArrayList<Asset> assetList, Handler pHandler, String type) {
        mContext = context;
        mAssetList = assetList;
        mHandler = pHandler;
        activityType = type;

        this.mSelectedIdsMap = new ConcurrentHashMap<String, Boolean>();

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        application = (MarketApplication) context.getApplicationContext();
        mImageDownloader = application.getImageDownloader();

        mArrowLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mArrowLayoutParams.rightMargin = DensityUtil.dip2px(context, 18f);

        // Computed here so that getCount and getItemViewType give correct results before setData
        // is ever called.
        mInfo = getInfo(mAssetList);

        WindowManager wm = ((Activity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        // Width in pixels; getView uses a width of 480 or less to strip margins from newly
        // inflated asset rows.
        width = display.getWidth();
        height = display.getHeight();

        Log.d(TAG, "construct size=" + mAssetList.size() + " mMode=" + mInfo.mMode);
    }

    /**
     * The Info should come from getInfo on this same list; an Info built from another list would
     * misplace the header and shift rows onto the wrong assets.
     */
    public void setData(ArrayList<Asset> pAssetList, Info pInfo) {
        mAssetList = pAssetList;
        mInfo = pInfo;
        Log.d(TAG, "setData size=" + mAssetList.size() + " mMode=" + pInfo.mMode);
        notifyDataSetChanged();
    }

    /**
     * Counts non-ignored assets and picks the mode from which groups exist. Example: flags
     * "0","0","0","1","1" give mUnignoreCount 3 and MODE_ALL; only "1","1" give MODE_ONLY_IGNORE
     * with count 0.
     */
    public Info getInfo(ArrayList<Asset> pAssetList) {
        int result = 0;
        boolean isIgnoreExist = false;
        boolean isUnignoreExist = false;
        Info pInfo = new Info();
        if (pAssetList != null && pAssetList.size() > 0) {
            for (int i = 0; i < pAssetList.size(); i++) {
                // Any flag other than "0" counts as ignored; each asset's ignoredFlg must be
                // non-null, since equals is called on it.
                if (pAssetList.get(i).ignoredFlg.equals("0")) {
                    isUnignoreExist = true;
                    pInfo.mUnignoreCount++;
                } else {
                    isIgnoreExist = true;
                }

            }

            // When the list is empty neither flag is set, so result stays 0.
            if (isUnignoreExist) {
                if (isIgnoreExist) {//未忽略且已忽略
                    result = MODE_ALL;
                } else {//未忽略
                    result = MODE_ONLY_UNIGNORE;
                }
            } else if (isIgnoreExist) {//已忽略
                result = MODE_ONLY_IGNORE;
            }
        }
        pInfo.mMode = result;
        Log.d(TAG, "getShowTypeMode result=" + result + " mUnignoreCount=" + pInfo.mUnignoreCount + " size=" + pAssetList.size());
        return pInfo;
    }

    /**
     * Two types are needed when a header row is present. The list caches this count once, so two
     * are reported in every mode.
     */
    @Override
    public int getViewTypeCount() {
        int result = 2;
        if (mInfo.mMode == MODE_ALL) {
            result = 2;
        } else if (mInfo.mMode == MODE_ONLY_UNIGNORE) {
            result = 2;
        } else if (mInfo.mMode == MODE_ONLY_IGNORE) {
            result = 2;
        }
        Log.d(TAG, "getViewTypeCount result=" + result);
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // In MODE_ALL the header sits right after the non-ignored rows: with mUnignoreCount 3 it
        // is position 3. In MODE_ONLY_IGNORE it is position 0; other modes have no header.
        int result = 0;
        if (mInfo.mMode == MODE_ALL) {
            if (position == mInfo.mUnignoreCount) {
                result = ITEM_TYPE_TXT;
            }
        } else {
            if (position == 0 && mInfo.mMode == MODE_ONLY_IGNORE) {
                result = ITEM_TYPE_TXT;
            }
        }

        Log.d(TAG, "getItemViewType result=" + result + " position=" + position);
        return result;
    }

    /**
     * Supplies the logging page of the hosting screen when the context is an
     * ActivityListAppManage, otherwise a fresh Page.
     */
    private Page getPage() {
        if (mContext instanceof ActivityListAppManage) {
            return ((ActivityListAppManage) mContext).getPage();
        } else {
            return new Page();
        }
    }

    @Override
    public int getCount() {
        // Example: 3 non-ignored plus 2 ignored assets in MODE_ALL give 6 rows; 2 ignored assets
        // alone give 3; a null list gives 0.
        int count = 0;
        if (null != mAssetList) {
            // Only MODE_ALL and MODE_ONLY_IGNORE add one row for the header.
            if (mInfo.mMode == MODE_ONLY_UNIGNORE || mInfo.mMode == 0) {
                count = mAssetList.size();
            } else {
                count = mAssetList.size() + 1;
            }
        }

        Log.d(TAG, "getCount count=" + count);
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only in MODE_ALL is the header row disabled; every other row follows the base adapter.
        if (mInfo.mMode == MODE_ALL && position == mInfo.mUnignoreCount) {//这个Item是分割用的文字
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        TitleViewHolder titleHolder = null;

        final int type = getItemViewType(position);
        Log.v(TAG, "getView type=" + type + " position=" + position + " size=" + mAssetList.size());

        // A new view is inflated for the requested type and its holder stored as the tag for later
        // reuse.
        if (convertView == null) {
            switch (type) {
                case ITEM_TYPE_LIST:
                    convertView = mLayoutInflater.inflate(R.layout.asset_list_snippet_manager, parent, false);
                    holder = ViewHolder.createViewHolder(convertView, this);
                    // On narrow screens the arrow, operation area and progress bar lose their
                    // margins and the pause tip keeps only a 6px right margin, to fit the row.
                    if (width <= 480) {
                        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.arrowImageView.getLayoutParams();
                        llp.setMargins(0, 0, 0, 0);
                        holder.arrowImageView.setLayoutParams(llp);

                        LinearLayout ly_op = (LinearLayout) convertView.findViewById(R.id.id_operation_layout);
                        if (ly_op.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ((ViewGroup.MarginLayoutParams) ly_op.getLayoutParams()).setMargins(0, 0, 0, 0);
                            ly_op.requestLayout();
                        }

                        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) holder.pbProgress.getLayoutParams();
                        flp.setMargins(0, 0, 0, 0);
                        holder.pbProgress.setLayoutParams(flp);

                        LinearLayout ly_pauseTip = (LinearLayout) convertView.findViewById(R.id.id_middle_right_layout);
                        if (ly_pauseTip.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ((ViewGroup.MarginLayoutParams) ly_pauseTip.getLayoutParams()).setMargins(0, 0, 6, 0);
                            ly_pauseTip.requestLayout();
                        }
                    }

                    convertView.setTag(holder);
                    break;
                case ITEM_TYPE_TXT:
                    convertView = mLayoutInflater.inflate(R.layout.ty_update_header_layout, parent, false);

                    titleHolder = new TitleViewHolder();
                    titleHolder.title = (TextView) convertView.findViewById(R.id.header_title_tv);
                    convertView.findViewById(R.id.header_content_tv).setVisibility(View.GONE);
                    convertView.findViewById(R.id.id_update_all_btn).setVisibility(View.GONE);
                    convertView.setTag(titleHolder);
                    break;
            }
        } else {
            switch (type) {
                case ITEM_TYPE_LIST:
                    // A recycled view whose tag holds the other holder type cannot be reused for
                    // this type, so a new view is inflated instead.
                    if (convertView.getTag() instanceof ViewHolder) {
                        holder = (ViewHolder) convertView.getTag();
                    } else {
                        convertView = mLayoutInflater.inflate(R.layout.asset_list_snippet_manager, parent, false);
                        holder = ViewHolder.createViewHolder(convertView, this);
                        convertView.setTag(holder);
                    }
                    break;
                case ITEM_TYPE_TXT:
                    if (convertView.getTag() instanceof TitleViewHolder) {
                        titleHolder = (TitleViewHolder) convertView.getTag();
                    } else {
                        convertView = mLayoutInflater.inflate(R.layout.ty_update_header_layout, parent, false);

                        titleHolder = new TitleViewHolder();
                        titleHolder.title = (TextView) convertView.findViewById(R.id.header_title_tv);
                        convertView.findViewById(R.id.header_content_tv).setVisibility(View.GONE);
                        convertView.findViewById(R.id.id_update_all_btn).setVisibility(View.GONE);
                        convertView.setTag(titleHolder);
                    }
                    break;
            }
        }

        switch (type) {
            case ITEM_TYPE_LIST:
                try {
                    holder.listType = "updateList";
                    holder.thumbnail.setImageBitmap(BitmapCache.sDefaultIcon);
                    holder.arrowImageView.setVisibility(View.VISIBLE);

                    // Shifts the row position to a list index by skipping the header. Example:
                    // MODE_ALL with mUnignoreCount 3 maps positions 4 and 5 to indices 3 and 4;
                    // MODE_ONLY_IGNORE maps position 1 to index 0.
                    if (mInfo.mMode == MODE_ALL) {
                        if (position >= mInfo.mUnignoreCount) {
                            position--;
                        }
                    } else if (mInfo.mMode == MODE_ONLY_IGNORE) {
                        position--;
                    }

                    int size = mAssetList.size();
                    final Asset asset = mAssetList.get(position);
                    final String filePath = asset.apkUrl;

                    // Expanded state is read from the apkUrl key, so it follows the asset rather
                    // than the recycled view.
                    if (this.mSelectedIdsMap.containsKey(filePath)) {
                        holder.bottomLayout.setVisibility(View.VISIBLE);
                        holder.arrowImageView.setImageResource(R.drawable.navigation_collapse);
                    } else {
                        holder.bottomLayout.setVisibility(View.GONE);
                        holder.arrowImageView.setImageResource(R.drawable.navigation_expandable);
                    }

                    // Both the arrow and the middle area toggle the same row through
                    // updateCollapse, which refreshes the whole list.
                    holder.arrowImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.v(TAG, "tag=" + v.getTag() + asset.name);
                            updateCollapse(filePath);
                        }
                    });

                    holder.horizontalMiddleLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            updateCollapse(filePath);

                        }
                    });

                    // Without an icon URL the icon is loaded by package name instead.
                    if (TextUtils.isEmpty(asset.iconUrl)) {
                        mImageDownloader.load(asset.pkgName, holder.thumbnail);
                    } else {
                        mImageDownloader.download(asset.iconUrl, holder.thumbnail, ImageDownloader.IMAGE_TYPE_ICON);
                    }

                    holder.title.setText(asset.name);

                    holder.size.setVisibility(View.VISIBLE);
                    holder.descripTV.setText(asset.sizeStr);

                    // All buttons share one listener; the tags set below tell it which asset and
                    // action were clicked.
                    holder.thumbnail.setOnClickListener(listener);
                    holder.detailOperation.setOnClickListener(listener);

                    holder.uninstallOperation.setOnClickListener(listener);
                    holder.leftOperation.setOnClickListener(listener);
                    holder.cancelIgnoreOperation.setOnClickListener(listener);
                    holder.operation.setOnClickListener(listener);

                    // Tags use the index after the header shift, so the listener can read
                    // mAssetList with it directly.
                    holder.thumbnail.setTag(position + "-" + "detail");
                    holder.detailOperation.setTag(position + "-" + "detail");
                    holder.uninstallOperation.setTag(position + "-" + "uninstall");

                    Log.v(TAG, "getView " + asset.name + " ignoredFlg=" + asset.ignoredFlg);
                    // Non-ignored rows show the install and ignore buttons; ignored rows show only
                    // the unignore button, with the arrow given the extra right margin.
                    if (asset.ignoredFlg.equals("0")) {
                        holder.operation.setVisibility(View.VISIBLE);
                        holder.leftOperation.setVisibility(View.VISIBLE);
                        holder.cancelIgnoreOperation.setVisibility(View.GONE);

                        holder.leftOperation.setTag(position + "-" + "ignore");
                    } else {
                        holder.arrowImageView.setLayoutParams(mArrowLayoutParams);
                        holder.operation.setVisibility(View.GONE);
                        holder.leftOperation.setVisibility(View.GONE);
                        holder.cancelIgnoreOperation.setVisibility(View.VISIBLE);

                        holder.cancelIgnoreOperation.setTag(position + "-" + "unignore");
                    }

                    // Sets the download button state for this asset in the row holder.
                    NormalDownBtnHandler.setupDownloadBtnStatus(mContext, position, asset, holder);

                    convertView.setBackgroundResource(R.drawable.list_selector_white);
                } catch (Exception e) {

                }
                break;
            case ITEM_TYPE_TXT:
                try {
                    // The header shows the number of ignored assets; with 5 assets and
                    // mUnignoreCount 3 it shows 2.
                    if (null != titleHolder && null != titleHolder.title && null != mAssetList) {
                        titleHolder.title.setText("已忽略升级应用(" + (mAssetList.size() - mInfo.mUnignoreCount) + ")");
                    }
                } catch (Exception e) {

                }
                break;
        }

        return convertView;
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                String tagVal = (String) v.getTag();
                Log.v(TAG, "onClick tagVal=" + tagVal);

                // Tags look like "4-ignore": the part before the dash is a list index, the part
                // after is the action passed on to the handler.
                if (!TextUtils.isEmpty(tagVal) && (tagVal.indexOf("-") != -1)) {
                    String[] vals = tagVal.split("-");
                    int position = NumberUtil.toInt(vals[0]);
                    String action = vals[1];
                    Log.v(TAG, "onClick action=" + action);
                    Asset asset = mAssetList.get(position);
                    if (null != asset) {
                        Log.v(TAG, "onClick name=" + asset.name);
                        // Ignoring or unignoring collapses the expanded row, so no row stays open
                        // after the action.
                        if (StringUtil.equals(action, "ignore") || StringUtil.equals(action, "unignore")) {
                            if (mSelectedIdsMap != null) {
                                mSelectedIdsMap.clear();
                            }
                        }

                        // The handler receives the list index, the current page and the activity
                        // type given to the constructor.
                        NormalDownBtnHandler.handleListItemBtnClick(mContext, mHandler, asset, action, position, getPage(), activityType);
                    }
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Holds the header text view so recycled header rows skip repeated view lookups.
     */
    class TitleViewHolder {
        public TextView title;
    }

    /**
     * Toggles one row: clicking the expanded row collapses it, and clicking another collapses the
     * old one and expands the new. Example: with A expanded, clicking B leaves only B expanded.
     */
    private void updateCollapse(String filePath) {
        if (this.mSelectedIdsMap.containsKey(filePath)) {
            this.mSelectedIdsMap.remove(filePath);
        } else {
            this.mSelectedIdsMap.clear();
            this.mSelectedIdsMap.put(filePath, true);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Inner, non-static class, so each Info is created through an adapter instance. Its default
     * mode is MODE_ONLY_UNIGNORE, but getInfo overwrites it, with 0 for an empty list.
     */
    public class Info {
        private int mUnignoreCount = 0;
        private int mMode = MODE_ONLY_UNIGNORE;
    }
}
