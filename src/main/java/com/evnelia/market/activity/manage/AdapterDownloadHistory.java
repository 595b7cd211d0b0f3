/*
 * Feeds a list view for a download-management screen, with rows for assets still downloading and
 * rows for recent ones, each group under a header row whose button pauses or resumes all
 * downloads. getInfo sorts the asset list into a mode and a downloading count kept in mInfo, and
 * getCount, getItemViewType and getView all map list positions to header or asset rows from that
 * mode. getView binds rows and tags their views with asset indexes, which OperateClickListener
 * reads back to open details, pass the download button to NormalDownBtnHandler, cancel a download,
 * delete a downloaded file or start an uninstall. Deletions end in deleteUpdateView, which removes
 * the last clicked asset (mAsset) and rebuilds mInfo, or sends message 105 to the handler once the
 * list is empty. The context given to the constructor must be an Activity.
 */
package com.evnelia.market.activity.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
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
import com.evnelia.downloads.DownloadManager;
import com.evnelia.imageloader.BitmapCache;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.NormalDownloadBtnInfoCache;
import com.evnelia.market.activity.warning.ActivityWarning3GTip;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.ViewHolder;
import com.evnelia.market.provider.DownloadedPkgInfo;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.widget.DialogWarning;

import java.io.File;
import java.util.ArrayList;

public class AdapterDownloadHistory extends BaseAdapter {
    private static final String TAG = "AdapterDownloadHistory";
    /**
     * The two row types must be 0 and 1, because getViewTypeCount returns 2 and a list view only
     * accepts types from zero up to that count.
     */
    private final int ITEM_TYPE_LIST = 0;
    private final int ITEM_TYPE_TXT = 1;

    private ArrayList<Asset> mAssetsList;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private OperateClickListener mClickListener;
    /**
     * Static, so one one-second click guard is shared by header clicks, row clicks and every
     * instance of this adapter.
     */
    private static long mClickTime = 0L;
    private ImageDownloader mImageDownloader;
    /**
     * Last asset resolved by a row click; deleteUpdateView removes exactly this object, so it must
     * be set before any deletion path reaches that method.
     */
    private Asset mAsset;
    private Handler mHandler;
    private String activityType;
    /**
     * Label of the header's pause/resume button; set from asset states in the constructor and from
     * the download manager's count by setAllDownloadTitle.
     */
    private String mAllTextContent;
    /**
     * Modes chosen by getInfo; a null or empty list gets mode 0, which matches none of these
     * three.
     */
    private int MODE_ONLY_DOWNLOADING = 1; // 下载管理
    private int MODE_ONLY_RECENT_DOWNLOAD = 2; // 最近下载
    private int MODE_ALL = 3; // 都有则显示全部
    private Info mInfo = new Info();
    /**
     * Display width in pixels, read once at construction; getView uses it to tighten margins on
     * screens 480 wide or less.
     */
    private float width;
    private float height;

    /**
     * The list is kept by reference, not copied, and deleteUpdateView removes items from it. The
     * context is cast to Activity to read the display size, so any other kind of context throws
     * ClassCastException here.
     */
    public AdapterDownloadHistory(Context context, ArrayList<Asset> iAssets, Handler iHandler, String activityType) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        OperateClickListener mClickListener = new OperateClickListener();
        mImageDownloader = ((MarketApplication) context.getApplicationContext()).getImageDownloader();
        this.mClickListener = mClickListener;
        mHandler = iHandler;
        this.activityType = activityType;
        mInfo = getInfo(iAssets);
        mAssetsList = iAssets;
        mAllTextContent = getAllViewContent(iAssets);
        WindowManager wm = ((Activity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
    }

    /**
     * Counts assets of type "downloadingList" and treats every other type, "downloadedList"
     * included, as recent. Both kinds present gives MODE_ALL, only recent gives
     * MODE_ONLY_RECENT_DOWNLOAD, only downloading gives MODE_ONLY_DOWNLOADING, and a null or empty
     * list leaves mode 0. For example, types [downloading, downloading, recentInstalled] give mode
     * 3 with a count of 2.
     */
    private Info getInfo(ArrayList<Asset> pAssetList) {
        int result = 0;
        boolean isDownloadingExist = false;
        boolean isRecentInsatlledExist = false;
        Info pInfo = new Info();
        if (pAssetList != null && pAssetList.size() > 0) {
            for (int i = 0; i < pAssetList.size(); i++) {
                if (pAssetList.get(i).type.equals("downloadingList")) {
                    isDownloadingExist = true;
                    pInfo.mDownloadingCount = pInfo.mDownloadingCount + 1;
                } else {
                    isRecentInsatlledExist = true;
                }
            }
            if (isRecentInsatlledExist) {
                if (isDownloadingExist) {
                    result = MODE_ALL;
                } else {
                    result = MODE_ONLY_RECENT_DOWNLOAD;
                }
            } else {
                if (isDownloadingExist) {
                    result = MODE_ONLY_DOWNLOADING;
                }
            }
        }
        // Overwrites the MODE_ONLY_DOWNLOADING default from the Info constructor, so an empty list
        // really ends with mode 0.
        pInfo.mMode = result;
        Log.d("AdapterDownloadHistory", "getInfo result=" + result + " mDownloadingCount=" + pInfo.mDownloadingCount);
        return pInfo;
    }

    /**
     * Recomputes the mode together with the new list so the row mapping matches the new data; the
     * list must be non-null, since its size is logged. The header label is not derived from these
     * assets; refresh rebuilds it from the download manager.
     */
    public void setData(ArrayList<Asset> iAssets) {
        mInfo = getInfo(iAssets);
        mAssetsList = iAssets;
        Log.d("AdapterDownloadHistory", "setData size=" + iAssets.size());
        refresh();
    }

    /**
     * Re-derives the header label without acting (click false), then redraws every row.
     */
    public void refresh() {
        Log.d("AdapterDownloadHistory", "refresh");
        setAllDownloadTitle(false);
        notifyDataSetChanged();
    }

    /**
     * With click false it only sets the label: R.string.inner_result while the download manager
     * reports downloads in its list, R.string.linked_result when it reports none. With click true
     * it acts first, pausing everything when some are listed and resuming everything otherwise,
     * then sets the label that fits the new state. It never calls notifyDataSetChanged, so the
     * header shows new text only when it is next bound.
     */
    private void setAllDownloadTitle(boolean click) {
        int count = GlobalUtil.getDownloadingListCount(mContext);
        Log.d("AdapterDownloadHistory", "setAllDownloadTitle count=" + count);
        if (count > 0) {
            if (click) {
                DownloadManager.getInstance(mContext).pauseAllDownloads(true);
                mAllTextContent = mContext.getString(R.string.linked_result);
            } else {
                mAllTextContent = mContext.getString(R.string.inner_result);
            }
        } else {
            if (click) {
                // On mobile data without wifi, and with the wifi-only preference on (default
                // true), the warning activity opens instead; nothing resumes and the label keeps
                // its old text.
                if (NetworkUtil.isWifiDisconnectedAndMobileConnect(mContext)) {
                    boolean isRemindNetwork = PreferenceUtil
                            .getBoolean(mContext, "checkbox_download_only_wifi", true);
                    if (isRemindNetwork) {
                        Intent intentResume = new Intent(mContext, ActivityWarning3GTip.class);
                        // The new-task flag lets the launch work from whatever context the adapter
                        // holds.
                        intentResume.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentResume.putExtra("mode", ActivityWarning3GTip.WLAN_STOP_MODE);
                        mContext.startActivity(intentResume);
                        return;
                    }
                }
                DownloadManager.getInstance(mContext).resumeAllDownloads(true);
                mAllTextContent = mContext.getString(R.string.inner_result);
            } else {
                mAllTextContent = mContext.getString(R.string.linked_result);
            }
        }
    }

    /**
     * Holder for header rows; it is a separate class from ViewHolder so getView can tell a
     * recycled header from a recycled asset row by the class of the tag.
     */
    class TitleViewHolder {
        public TextView title;
        public TextView updateAll;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Headers sit at position 0 and, in MODE_ALL, right after the downloading block at
     * mDownloadingCount + 1; all other positions are asset rows. With 2 downloading and 3 recent
     * assets, the headers are at 0 and 3. This layout assumes the list holds every downloading
     * asset before the others.
     */
    @Override
    public int getItemViewType(int position) {
        int result = ITEM_TYPE_LIST;
        if (mInfo.mMode == MODE_ALL) {
            if (position == 0 || position == mInfo.mDownloadingCount + 1) {
                result = ITEM_TYPE_TXT;
            }
        } else {
            if (position == 0) {
                result = ITEM_TYPE_TXT;
            }
        }
        return result;
    }

    /**
     * Adds one row for the single header, or two in MODE_ALL; the 5-asset example gives 7 rows. An
     * empty list in mode 0 still gives one header row, which gets no title; a null list gives 0.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (mAssetsList != null) {
            if (mInfo.mMode == MODE_ALL)
                count = mAssetsList.size() + 2;
            else
                count = mAssetsList.size() + 1;
        }
        return count;
    }

    /**
     * Rows are not looked up through getItem or getItemId; click handlers take the asset index
     * from view tags instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        TitleViewHolder mTitleViewHolder = null;
        final int type = getItemViewType(position);
        Log.v("AdapterDownloadHistory", "getView type=" + type + " position=" + position);
        if (convertView == null) {
            switch (type) {
                case ITEM_TYPE_LIST:
                    convertView = mLayoutInflater.inflate(R.layout.asset_list_snippet_manager, parent, false);
                    holder = ViewHolder.createViewHolder(convertView, this);// 把所有要绑定的控件都找出来
                    // On displays 480 pixels wide or less, the arrow, operation block and progress
                    // bar lose their margins and the pause tip keeps only 6 on the right. This
                    // runs only when a row is inflated in this branch, and the view keeps the
                    // margins when it is recycled.
                    if (width <= 480) {
                        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) holder.arrowImageView.getLayoutParams();
                        llp.setMargins(0, 0, 0, 0);
                        holder.arrowImageView.setLayoutParams(llp);
                        LinearLayout ly_op = (LinearLayout) convertView.findViewById(R.id.id_operation_layout);
                        if (ly_op.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) ly_op.getLayoutParams();
                            m.setMargins(0, 0, 0, 0);
                            ly_op.requestLayout();
                        }
                        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) holder.pbProgress.getLayoutParams();
                        flp.setMargins(0, 0, 0, 0);
                        holder.pbProgress.setLayoutParams(flp);
                        LinearLayout ly_pauseTip = (LinearLayout) convertView.findViewById(R.id.id_middle_right_layout);
                        if (ly_pauseTip.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) ly_pauseTip.getLayoutParams();
                            m.setMargins(0, 0, 6, 0);
                            ly_pauseTip.requestLayout();
                        }
                    }
                    convertView.setTag(holder);
                    break;
                case ITEM_TYPE_TXT:
                    convertView = mLayoutInflater.inflate(R.layout.ty_update_header_layout, parent, false);
                    mTitleViewHolder = new TitleViewHolder();
                    mTitleViewHolder.title = (TextView) convertView.findViewById(R.id.header_title_tv);
                    mTitleViewHolder.updateAll = (TextView) convertView.findViewById(R.id.id_update_all_btn);
                    // The header layout's content text is hidden; only the title and the button
                    // are used.
                    convertView.findViewById(R.id.header_content_tv).setVisibility(View.GONE);
                    convertView.setTag(mTitleViewHolder);
                    break;
            }
        } else {
            switch (type) {
                case ITEM_TYPE_LIST:
                    // The tag check keeps a view built for the other row type from being cast to
                    // the wrong holder.
                    if (convertView.getTag() instanceof ViewHolder) {
                        holder = (ViewHolder) convertView.getTag();
                    } else {
                        convertView = mLayoutInflater.inflate(R.layout.asset_list_snippet_manager, parent, false);
                        holder = ViewHolder.createViewHolder(convertView, this);// 把所有要绑定的控件都找出来
                        convertView.setTag(holder);
                    }
                    break;
                case ITEM_TYPE_TXT:
                    if (convertView.getTag() instanceof TitleViewHolder) {
                        mTitleViewHolder = (TitleViewHolder) convertView.getTag();
                    } else {
                        convertView = mLayoutInflater.inflate(R.layout.ty_update_header_layout, parent, false);
                        mTitleViewHolder = new TitleViewHolder();
                        mTitleViewHolder.title = (TextView) convertView.findViewById(R.id.header_title_tv);
                        mTitleViewHolder.updateAll = (TextView) convertView.findViewById(R.id.id_update_all_btn);
                        convertView.findViewById(R.id.header_content_tv).setVisibility(View.GONE);
                        convertView.setTag(mTitleViewHolder);
                    }
                    break;
            }
        }
        switch (type) {
            case ITEM_TYPE_LIST:
                try {
                    // Map the list position to an index in mAssetsList, skipping header rows
                    int pPosition = -1;
                    // With 2 downloading and 3 recent assets, positions 1 and 2 map to indexes 0
                    // and 1, the header at 3 is skipped, and positions 4 to 6 map to 2 to 4.
                    // Outside MODE_ALL only the header at 0 is skipped.
                    if (this.mInfo.mMode == MODE_ALL) {
                        if (position >= mInfo.mDownloadingCount + 2) {
                            pPosition = position - 2;
                        } else {
                            pPosition = position - 1;
                        }
                    } else {
                        pPosition = position - 1;
                    }
                    mAssetsList.size();
                    // Every asset row hides the left operation and shows the arrow, clearing
                    // whatever a recycled view last displayed.
                    holder.leftOperation.setVisibility(View.GONE);
                    holder.arrowImageView.setVisibility(View.VISIBLE);
                    // These Integer tags are the list indexes OperateClickListener reads back; the
                    // operation view is not tagged here, and the listener expects its tag to be a
                    // "position-action" string.
                    holder.detailOperation.setTag(pPosition);
                    holder.uninstallOperation.setTag(pPosition);
                    holder.thumbnail.setTag(pPosition);
                    holder.thumbnail.setOnClickListener(mClickListener);
                    holder.operation.setOnClickListener(mClickListener);
                    holder.detailOperation.setOnClickListener(mClickListener);
                    holder.uninstallOperation.setOnClickListener(mClickListener);
                    convertView.setBackgroundResource(R.drawable.list_selector_white);
                    Asset item = mAssetsList.get(pPosition);
                    Log.v("AdapterDownloadHistory", "getView " + item.name + " pos=" + pPosition + " /" + item.type + " /" + item.apkUrl);

                    holder.collapse(holder, item.pkgName + "-" + item.version);
                    holder.title.setText(item.name);
                    // The default icon is set first so a recycled row doesn't show the previous
                    // asset's icon while the loader works.
                    holder.thumbnail.setImageBitmap(BitmapCache.sDefaultIcon);
                    // Installed rows load their icon by package name and show size and version
                    // with no progress bar. Downloading rows use the icon URL when one is given,
                    // else the package name, and show bytes done over total with a progress bar.
                    // Other types, such as "downloadedList", go through neither branch.
                    if (item.type.equals("recentInstalledList")) {
                        holder.uninstallOperation.setText(R.string.uninstall);
                        holder.listType = "recentInstalledList";
                        mImageDownloader.load(item.pkgName, holder.thumbnail);
                        holder.pbProgress.setVisibility(View.GONE);
                        holder.descripTV.setText(item.sizeStr);
                        holder.version.setText(mContext.getResources().getString(R.string.version) + " V" + item.version);
                        holder.count.setVisibility(View.GONE);
                    } else if (item.type.equals("downloadingList")) {
                        holder.uninstallOperation.setText(R.string.delete);
                        holder.listType = "downloadingList";
                        if (TextUtils.isEmpty(item.iconUrl)) {
                            mImageDownloader.load(item.pkgName, holder.thumbnail);
                        } else {
                            mImageDownloader.download(item.iconUrl, holder.thumbnail, ImageDownloader.IMAGE_TYPE_ICON);
                        }
                        holder.pbProgress.setVisibility(View.VISIBLE);
                        holder.title.setText(item.name);
                        holder.size.setText(Formatter.formatFileSize(mContext, item.downCurrentBytes) + "/"
                                + Formatter.formatFileSize(mContext, item.size));
                        // 100L forces long arithmetic so large byte counts don't overflow, and a
                        // size of zero or less shows 0. For 3,000,000 of 12,000,000 bytes:
                        // 300,000,000 / 12,000,000 = 25.
                        int percent = item.size <= 0 ? 0 : (int) (100L * item.downCurrentBytes / item.size);
                        holder.pbProgress.setProgress(percent);
                    }
                    // The button state is set up from the list index, not the row position.
                    NormalDownBtnHandler.setupDownloadBtnStatus(mContext, pPosition, item, holder);
                } catch (Exception e) {
                }

                break;
            case ITEM_TYPE_TXT:
                try {
                    if (mTitleViewHolder != null) {
                        // Each bind sets a new listener, replacing the one from the view's earlier
                        // use.
                        mTitleViewHolder.updateAll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // A press within one second of the last header or row click
                                    // only shows a toast and does not move mClickTime forward.
                                    if (System.currentTimeMillis() - mClickTime < 1000) {
                                        GlobalUtil.shortToast(mContext, R.string.click_too_much_toast);
                                    } else {
                                        mClickTime = System.currentTimeMillis();
                                        // Pausing or resuming needs mounted external storage and a
                                        // network; if either is missing, a toast shows and nothing
                                        // changes.
                                        if (!Environment.getExternalStorageState().equals(
                                                Environment.MEDIA_MOUNTED)) {
                                            GlobalUtil.longToast(mContext, mContext.getString(R.string.u_mode_tip));
                                            Log.d("AdapterDownloadHistory", "u mode");
                                        } else if (!NetworkUtil.isNetworkAvailable(mContext)) {
                                            GlobalUtil.shortToast(mContext, R.string.update_network_error);
                                        } else {
                                            // As a row's click does, drop the rows' cached button
                                            // states, so each row shows what this changes.
                                            for (Asset asset : mAssetsList) {
                                                NormalDownloadBtnInfoCache.getInstance().remove(asset.pkgName);
                                            }
                                            setAllDownloadTitle(true);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                        // The label comes from mAllTextContent, which the constructor, refresh or
                        // the last header click set.
                        mTitleViewHolder.updateAll.setText(mAllTextContent);
                        if (mAssetsList != null) {
                            // In MODE_ALL the top header shows the downloading count with the
                            // button, and the second shows the remaining assets without it; with 2
                            // downloading among 5, the second reads 3. In a single-group mode only
                            // position 0 is a header and it shows that group's count, with the
                            // button only over downloading assets. Mode 0 sets no title.
                            if (mInfo.mMode == MODE_ALL) {
                                Log.v("AdapterDownloadHistory", "txt position=" + (mInfo.mDownloadingCount + 2));
                                if (position == 0) {
                                    mTitleViewHolder.title.setText("正在下载(" + mInfo.mDownloadingCount + ")");
                                    mTitleViewHolder.updateAll.setVisibility(View.VISIBLE);
                                } else if (position == mInfo.mDownloadingCount + 1) {
                                    mTitleViewHolder.title.setText("最近更新(" + (mAssetsList.size() - mInfo.mDownloadingCount)
                                            + ")");
                                    mTitleViewHolder.updateAll.setVisibility(View.GONE);
                                }
                            } else {
                                if (position == 0) {
                                    if (mInfo.mMode == MODE_ONLY_DOWNLOADING) {
                                        mTitleViewHolder.title.setText("正在下载(" + mInfo.mDownloadingCount + ")");
                                        mTitleViewHolder.updateAll.setVisibility(View.VISIBLE);
                                    } else if (mInfo.mMode == MODE_ONLY_RECENT_DOWNLOAD) {
                                        mTitleViewHolder.title.setText("最近更新(" + (mAssetsList.size() - mInfo.mDownloadingCount)
                                                + ")");
                                        mTitleViewHolder.updateAll.setVisibility(View.GONE);
                                    }
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                }
                break;
        }

        return convertView;
    }

    /**
     * Resolves the clicked asset from the view's tag, applies the shared one-second click guard,
     * then acts by view id. Any exception is caught and ends the click with only a log line.
     */
    private class OperateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.d("AdapterDownloadHistory", "onClick ");
            try {
                final Context context = v.getContext();
                String action = null;
                final int position;
                if (v.getId() == R.id.operation) {
                    // The part before the first dash is the list index and the part after it is
                    // the action; an empty tag or one without a dash ends the click.
                    String tagVal = (String) v.getTag();// tagVal =position-action
                    Log.v("AdapterDownloadHistory", "tagVal =" + tagVal);
                    if (TextUtils.isEmpty(tagVal) || tagVal.indexOf("-") == -1)
                        return;
                    String[] vals = tagVal.split("-");
                    position = NumberUtil.toInt(vals[0]);
                    action = vals[1];
                } else {
                    // Thumbnail, detail and uninstall views carry the Integer index set in
                    // getView.
                    Integer positionInt = (Integer) v.getTag();
                    position = positionInt.intValue();
                }
                // The tag already holds a list index, so no header offset is subtracted here; the
                // asset is kept in mAsset for deleteUpdateView.
                mAsset = mAssetsList.get(position);

                if (mAsset == null) {
                    return;
                }
                Log.d("AdapterDownloadHistory", "asset downState: " + mAsset.downState + " asset control: " + mAsset.control);
                // The guard comes after the asset lookup, so a click with a bad index fails before
                // it can touch mClickTime.
                if (System.currentTimeMillis() - mClickTime < 1000) {
                    GlobalUtil.shortToast(context, R.string.click_too_much_toast);
                    return;
                }
                mClickTime = System.currentTimeMillis();

                switch (v.getId()) {
                    case R.id.thumbnail:
                    case R.id.id_detail:
                        Log.v("AdapterDownloadHistory", "detail");
                        // Details open only with a network connection; without one, a retry toast
                        // is shown.
                        if (NetworkUtil.isNetworkAvailable(mContext)) {
                            GlobalUtil.startDetailActivity(context, mAsset, "InstalledManage", activityType);
                            break;
                        } else {
                            GlobalUtil.shortToast(mContext, R.string.retry_failed);
                        }
                        break;
                    case R.id.operation:
                        final Page pageWrapper = new Page();
                        // The action text after the dash goes to NormalDownBtnHandler together
                        // with the handler and the list index.
                        NormalDownBtnHandler.handleListItemBtnClick(context, mHandler, mAsset, action, position,
                                pageWrapper, activityType);
                        break;
                    case R.id.id_uninstall:
                        Log.d("AdapterDownloadHistory", "onClick id_cancel");
                        final int pos = position;
                        // Deletion depends on the asset type: a downloaded file is removed after
                        // an optional confirmation, a running download is cancelled and its row
                        // dropped at once, and an installed app gets the system uninstall screen,
                        // whose outcome this adapter does not follow.
                        if (mAsset.type.equals("downloadedList")) {
                            // The confirmation shows unless the preference
                            // "show_delete_apk_dialog" is false; its default is true.
                            boolean warning = PreferenceUtil.getBoolean(context,
                                    "show_delete_apk_dialog", true);
                            if (warning) {
                                final DialogWarning dialog = new DialogWarning(context);
                                dialog.setTitle(context.getString(R.string.warning));
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setMessage(String.format(context.getString(R.string.delete_apk_file_notice_msg),
                                        mAsset.name));
                                dialog.setOnOkListener(R.string.ok, new DialogWarning.OnOkListener() {
                                    @Override
                                    public void onOk(DialogWarning dialog) {
                                        try {
                                            NormalDownloadBtnInfoCache.getInstance().remove(mAsset.pkgName);
                                            deleteApkFile(context, mAsset, pos);
                                        } catch (Exception e) {
                                            Log.d("AdapterDownloadHistory", "onClick eee=" + e.getMessage());
                                        }
                                    }
                                });
                                dialog.setOnCancelListener(R.string.cancel, null);
                                dialog.show();
                            } else {
                                NormalDownloadBtnInfoCache.getInstance().remove(mAsset.pkgName);
                                deleteApkFile(context, mAsset, pos);
                            }
                        } else if (mAsset.type.equals("downloadingList")) {
                            try {
                                NormalDownloadBtnInfoCache.getInstance().remove(mAsset.pkgName);
                                DownloadManager.getInstance(context).cancel(mAsset.pkgName);
                                GlobalUtil.shortToast(
                                        context,
                                        context.getString(R.string.toast_delete_success, mAsset.name));
                                deleteUpdateView();
                            } catch (Exception e) {
                                Log.d("AdapterDownloadHistory", "onClick ee=" + e.getMessage());
                            }
                        } else if (mAsset.type.equals("recentInstalledList")) {
                            // A "package:" URI with ACTION_DELETE asks the system to uninstall
                            // that package; if no activity handles it, the click does nothing.
                            Uri uri = Uri.fromParts("package", mAsset.pkgName, null);
                            Intent it = new Intent(Intent.ACTION_DELETE, uri);
                            try {
                                mContext.startActivity(it);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                Log.d("AdapterDownloadHistory", "onClick e=" + e.getMessage());
            }
        }
    }

    /**
     * Shows a progress dialog, deletes the APK file on a background thread, then on the main
     * thread removes any provider record for that path, tells the download manager to drop the
     * package, shows a toast and removes the row. These follow-up steps run whatever File.delete
     * returned. The parameter shadows the field, but deleteUpdateView removes the field's asset,
     * which the click path set to this same object.
     */
    private void deleteApkFile(final Context context, final Asset mAsset, final int position) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.waiting));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progress.show();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                File apkFile = new File(mAsset.apkFilePath);
                apkFile.delete();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progress.dismiss();
                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    // The record is deleted only when the lookup finds it.
                    boolean isExists = DownloadedPkgInfo.isDownloadAssetExists(contentResolver, mAsset.apkFilePath);
                    if (isExists) {
                        DownloadedPkgInfo.deleteDownloadAsset(contentResolver, mAsset.apkFilePath);
                    }
                    DownloadManager.getInstance(context).deletePackage(mAsset.pkgName);
                    GlobalUtil.shortToast(context, context.getString(R.string.success_msg_delete_apk));
                    deleteUpdateView();
                } catch (Exception e) {
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Removes mAsset from the shared list; contains and remove compare with equals. If that
     * empties the list, message 105 goes to the handler and nothing is redrawn here. Otherwise
     * mode and counts are recomputed: removing one of 2 downloading assets beside 3 recent keeps
     * mode 3 and moves the second header to position 2. A null list also sends 105, and an asset
     * not in the list changes nothing. The header label is not recomputed.
     */
    public void deleteUpdateView() {
        if (mAssetsList != null) {
            if (mAssetsList.contains(mAsset)) {
                mAssetsList.remove(mAsset);
                if (mAssetsList.size() <= 0) {
                    mHandler.sendEmptyMessage(105);
                } else {
                    mInfo = getInfo(mAssetsList);
                    notifyDataSetChanged();
                }
            }
        } else {
            mHandler.sendEmptyMessage(105);
        }
    }

    /**
     * Snapshot of getInfo's result; it is a non-static inner class, so its constructor can read
     * the instance field MODE_ONLY_DOWNLOADING.
     */
    public class Info {
        private int mDownloadingCount;

        private int mMode;

        public Info() {
            mDownloadingCount = 0;
            mMode = MODE_ONLY_DOWNLOADING;
        }
    }

    /**
     * Counts downloading assets in one of the three listed states and returns the first fixed
     * label when there is at least one, else the second. Only the constructor calls this; later
     * labels come from the string resources in setAllDownloadTitle.
     */
    private String getAllViewContent(ArrayList<Asset> pAssetList) {
        String result = "";
        int realDownloadingCount = 0;
        if (pAssetList != null && pAssetList.size() > 0) {
            for (int i = 0; i < pAssetList.size(); i++) {
                if (pAssetList.get(i).type.equals("downloadingList")) {
                    Log.d("AdapterDownloadHistory", "getInfo downState=" + pAssetList.get(i).downState);
                    // Download states that count as actively downloading
                    if (pAssetList.get(i).downState == 192
                            || pAssetList.get(i).downState == 191
                            || pAssetList.get(i).downState == 198) {
                        realDownloadingCount = realDownloadingCount + 1;
                    }
                }
            }
        }
        if (realDownloadingCount > 0) {
            result = "全部暂停";
        } else {
            result = "全部开始";
        }
        return result;
    }
}
