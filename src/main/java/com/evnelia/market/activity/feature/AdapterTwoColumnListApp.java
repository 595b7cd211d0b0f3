/*
 * Lays out assets two per row, one TYItemInfo per row, with asset index 0 filling the left cell
 * and index 1 the right. Each cell shows an icon, a name, a size or increment-update label, a
 * rounded star score, the download button state and an optional mark image. Clicks on a cell or
 * thumbnail read the row position from the view tag and open a detail screen. Clicks on an
 * operation button parse a "position-action" String tag and pass the chosen asset to
 * NormalDownBtnHandler. The item list, getSearchType and mDownloadStatusHandler come from
 * TYBaseAdapter.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.TYItemInfo;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;

public class AdapterTwoColumnListApp extends TYBaseAdapter {

    private static final String TAG = "AdapterTwoColumnListApp";

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ImageDownloader mImageDownloader;
    
    /**
     * A scratch array that each initStar call refills; it is not tied to any row.
     */
    private ImageView[] mStarView = new ImageView[5];
    
    /**
     * init must run before the items are stored. The list is kept by reference, and a null list is
     * allowed and counts as zero rows in getCount.
     */
    public AdapterTwoColumnListApp(Context context, List<TYItemInfo> items) {
        init(context);
        mTwoCulumnItems = items;
    }
    
    private void init(Context context) {
        mContext = context;
        mLayoutInflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the application-wide downloader, so the application context must be a
        // MarketApplication or this cast throws ClassCastException.
        mImageDownloader = ((MarketApplication) context.getApplicationContext()).getImageDownloader();
     }
    
    public Object getItem(int position) {
        
        return mTwoCulumnItems.get(position);
    }

    public long getItemId(int position) {
        
        return position;
    }

    public int getCount() {
        int size = 0;
        if (mTwoCulumnItems != null) {
            size = mTwoCulumnItems.size();
        }
        
        return size;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Listeners are attached only when a row is inflated, because they do not depend on
        // position; they find the row through view tags instead.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ty_list_two_column_content, parent,
                    false);
            viewHolder = new ViewHolder();
            
            viewHolder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.id_layout_left);
            viewHolder.leftThumbnail = (ImageView) convertView.findViewById(R.id.id_thumbnail_left);
            viewHolder.leftIsGiftBag = (ImageView) convertView.findViewById(R.id.isGiftBag_left);
            viewHolder.leftTitle = (TextView) convertView.findViewById(R.id.id_title_left);
            viewHolder.leftStarLayout = (LinearLayout) convertView.findViewById(R.id.star_left_layout);
            viewHolder.leftSize = (TextView) convertView.findViewById(R.id.id_size_left);
            viewHolder.leftOperation = (LinearLayout) convertView.findViewById(R.id.layout_operation_left);
            viewHolder.leftOperation.setOnClickListener(operationListener);
            viewHolder.leftThumbnail.setOnClickListener(detaiClickListener);
            viewHolder.leftLayout.setOnClickListener(detaiClickListener);
            
            viewHolder.rightThumbnail = (ImageView) convertView.findViewById(R.id.id_thumbnail_right);
            viewHolder.rightIsGiftBag = (ImageView) convertView.findViewById(R.id.isGiftBag_right);
            viewHolder.rightTitle = (TextView) convertView.findViewById(R.id.id_title_right);
            viewHolder.rightStarLayout = (LinearLayout) convertView.findViewById(R.id.star_right_layout);
            viewHolder.rightSize = (TextView) convertView.findViewById(R.id.id_size_right);
            viewHolder.rightOperation = (LinearLayout) convertView.findViewById(R.id.layout_operation_right);
            viewHolder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.id_layout_right);
            viewHolder.rightThumbnail.setOnClickListener(detaiClickListener);
            viewHolder.rightLayout.setOnClickListener(detaiClickListener);
            viewHolder.rightOperation.setOnClickListener(operationListener);
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Tags are refreshed on every bind because a recycled view may still carry the position of
        // another row, and detaiClickListener reads these tags.
        viewHolder.leftLayout.setTag(position);
        viewHolder.leftThumbnail.setTag(position);
        viewHolder.rightLayout.setTag(position);
        viewHolder.rightThumbnail.setTag(position);
        try {
            ArrayList<Asset> products = 
                    mTwoCulumnItems.get(position).getAssetInfos();
            
            int size = 0;
            if (products != null) {
                size = products.size();
            }
            
            // Even indexes bind the left cell and odd ones the right; the click listeners below
            // read indexes 0 and 1 for left and right.
            for (int i = 0; i < size; i++) {
                Asset tmpProduct = products.get(i);
                if (i % 2 == 0) {
                    Log.d(TAG, "left name="+tmpProduct.name+" position="+position);
                    setViewContent(position, tmpProduct, viewHolder.leftTitle, 
                            viewHolder.leftStarLayout, viewHolder.leftSize, 
                            viewHolder.leftOperation, viewHolder.leftThumbnail,
                            viewHolder.leftIsGiftBag);
                    viewHolder.leftLayout.setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "right name="+tmpProduct.name+" position="+position);
                    if (tmpProduct != null) {
                        viewHolder.rightLayout.setVisibility(View.VISIBLE);
                        setViewContent(position, tmpProduct, viewHolder.rightTitle, 
                                viewHolder.rightStarLayout, viewHolder.rightSize, 
                                viewHolder.rightOperation, viewHolder.rightThumbnail,
                                viewHolder.rightIsGiftBag);
                    }
                }
            }
            // Only the last row hides its right cell when it has at most one asset. For example,
            // seven assets in rows of two leave a single asset in the fourth row.
            if (size <= 1 && position == mTwoCulumnItems.size() - 1) {
                viewHolder.rightLayout.setVisibility(View.GONE);
                Log.e(TAG, "getView productSize="+size+" position="+position+
                        " size="+mTwoCulumnItems.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return convertView;
    }
    


    /**
     * Fills one cell. A positive incrementUpdateSize shows the increment label followed by the
     * formatted size, as white text on the tag background; otherwise sizeStr is shown in
     * asset_info_color.
     */
    private void setViewContent(final int position, Asset asset, TextView title, LinearLayout startLayout,
            TextView size, LinearLayout operation, ImageView thumbnail, ImageView isGiftBag) {
        mImageDownloader.download(asset.iconUrl, thumbnail, ImageDownloader.IMAGE_TYPE_ICON);
        title.setText(asset.name);
        
        if (asset.incrementUpdateSize > 0) {
            size.setText(new StringBuilder().append(mContext.getString(R.string.increment_update_tag))
                    .append(Formatter.formatFileSize(mContext, asset.incrementUpdateSize)).toString());
            size.setBackgroundResource(R.drawable.increment_update_tag);
            size.setTextColor(Color.WHITE);
        }else{
            size.setText(asset.sizeStr);
            size.setTextColor(mContext.getResources().getColor(R.color.asset_info_color));
        }
                
        // The star layout is cleared here because initStar only adds views. Math.round rounds half
        // up, so a score of 3.5 lights four stars and 2.4 lights two.
        startLayout.removeAllViews();
        initStar(startLayout, Math.round(asset.score));
        
        NormalDownBtnHandler.setupDownloadBtnStatus(mContext, position, asset, operation);
        
        // A null or empty markUrl hides the mark image and sets hasGiftBag false on the Asset.
        // Otherwise the image is shown and downloaded, and the flag is set true, so each bind
        // rewrites the flag.
        if (asset.markUrl == null || asset.markUrl.equals("")) {
            asset.hasGiftBag = false;
            isGiftBag.setVisibility(View.GONE);
        } else {
            isGiftBag.setVisibility(View.VISIBLE);
            asset.hasGiftBag = true;
            mImageDownloader.download(asset.markUrl, isGiftBag, ImageDownloader.IMAGE_TYPE_OTHER);
        }
    }
    
    /**
     * Opens the detail screen for the clicked cell. The row position comes from the tag set in
     * getView, and the view id picks asset 0 for the left cell or asset 1 for the right.
     */
    View.OnClickListener detaiClickListener = new View.OnClickListener() {
        
        public void onClick(View v) {
            int resId =  v.getId();
            int position = (Integer) v.getTag();
            ArrayList<Asset> products = 
                mTwoCulumnItems.get(position).getAssetInfos();
            Asset applictionInfo = null;
            int size = products.size();
            Log.d(TAG, "onClick id=" + resId +" pos="+position+" size="+size);
            // Rows without assets ignore clicks. A right-cell click on a one-asset row also leaves
            // applictionInfo null and does nothing.
            if (size < 1) {
                return;
            }
            switch (resId) {
            case R.id.id_layout_left:
            case R.id.id_thumbnail_left:
                applictionInfo = products.get(0);
                break;
            case R.id.id_layout_right:
            case R.id.id_thumbnail_right:
                if (size > 1) {
                    applictionInfo = products.get(1);
                }
                break;
            default:
                break;
            }

            if (applictionInfo != null) {
                int recType = getSearchType();
                // Search type 2 opens the screen through startAnzhiDetailActivity and passes the
                // type; any other value uses startDetailActivity. Both pass the "Featured" page
                // item at this row position.
                if (recType == 2) {
                    GlobalUtil.startAnzhiDetailActivity(mContext, applictionInfo, recType,
                            Page.getPageItem(new Page("Featured"), position).getPage(), "");
                } else {
                    GlobalUtil.startDetailActivity(mContext, applictionInfo,
                            Page.getPageItem(new Page("Featured"), position).getPage(), "");
                }
            }
        }
    };
    
    /**
     * Takes the page from the hosting ActivityListApp when there is one; any other context gets a
     * fresh Page.
     */
    private Page getPage() {
        return mContext instanceof ActivityListApp ? ((ActivityListApp) mContext).getPage() : new Page();
    }

    /**
     * Hands a download-button click to NormalDownBtnHandler. The row position and the action come
     * from the button's String tag, and the view id picks the left or right asset.
     */
    private View.OnClickListener operationListener = new View.OnClickListener() {
        
        public void onClick(View v) {
            String tag = (String)v.getTag();
            // A null, empty or dash-free tag is ignored. A tag such as "3-abc" yields position 3
            // and action "abc"; NumberUtil.toInt converts the first part.
            if (TextUtils.isEmpty(tag) || tag.indexOf("-") == -1) {
                return;
            }

            String[] opeInfos = tag.split("-");
            int position = NumberUtil.toInt(opeInfos[0]);
            String action = opeInfos[1];
            Log.d(TAG, "onClick position="+position+" action="+action);

            Asset applictionInfo = null;
            ArrayList<Asset> products = 
                    mTwoCulumnItems.get(position).getAssetInfos();
            
            int resId = v.getId();
            switch (resId) {
            case R.id.layout_operation_left:
                applictionInfo = products.get(0);
                break;
            case R.id.layout_operation_right:
                applictionInfo = products.get(1);
                break;
            default:
                break;
            }
            
            if (applictionInfo == null) {
                Log.d(TAG, "asset == null");
                return;
            }
            // When the activity sits inside a parent activity, the parent is passed as the
            // context. mContext must be an Activity for these casts to succeed.
            NormalDownBtnHandler.handleListItemBtnClick(((Activity)mContext).getParent() == null
                    ? mContext
                    : ((Activity)mContext).getParent(), mDownloadStatusHandler, applictionInfo,
                    action, position, getPage(), "");
        }
    };
    
    static class ViewHolder {
        
        RelativeLayout leftLayout;
        ImageView leftThumbnail;
        ImageView leftIsGiftBag;
        TextView  leftTitle;
        LinearLayout leftStarLayout;
        TextView leftSize;
        LinearLayout leftOperation;
        
        RelativeLayout rightLayout;
        ImageView rightThumbnail;
        ImageView rightIsGiftBag;
        TextView  rightTitle;
        LinearLayout rightStarLayout;
        TextView rightSize;
        LinearLayout rightOperation;
    }
    
    /**
     * Appends five stars, with the first score lit and the rest dimmed, each with a 2dp right
     * margin. The caller must clear the layout first, as setViewContent does, or the stars pile up
     * across binds.
     */
    private void initStar(LinearLayout starLayout, int score) {
        for (int i = 0; i < 5; i++) {
            mStarView[i] = new ImageView(mContext);
            if (i < score) {
                mStarView[i].setBackgroundResource(R.drawable.recommend_star_normal);
            } else {
                mStarView[i].setBackgroundResource(R.drawable.recommend_star_disable);
            }
            float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F,
                    mContext.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = (int)widthPx;
            starLayout.addView(mStarView[i], params);
        }
    }
}
