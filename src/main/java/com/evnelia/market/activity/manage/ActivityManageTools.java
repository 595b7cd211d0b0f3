/*
 * Shows the management menu: a fixed list of section headers and entries, a count of available
 * updates and a manual check for a newer version of this app through the Umeng update agent.
 * onCreate registers a content observer on the ignored-packages URI and builds the list. onResume
 * and the step callback given to AbsActivityTabs call initData. initData counts matching provider
 * rows on a background thread, then posts a delayed message whose handler rebuilds the rows and
 * refreshes the adapter on the main thread. mUpdateCount is shared by the counting code, which
 * writes it, and the row-building code, which reads it. The observer is registered in onCreate and
 * removed in onDestroy.
 */
package com.evnelia.market.activity.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.evnelia.market.activity.AbsActivityTabs;
import com.evnelia.market.activity.UserRebckAcctivity;
import com.evnelia.market.activity.feature.ActivityNewEventDetail;
import com.evnelia.market.activity.warning.UmengUpdateDlg;
import com.evnelia.market.provider.IgnoredPkgsInfo;
import com.evnelia.market.service.ClearUpdateTipService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.SQLUtil;
import com.evnelia.market.util.UpdateUtil;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements ICountInfo so that getActivityType can supply the code passed to child screens as the
 * parent_type extra.
 */
public class ActivityManageTools extends Activity implements ICountInfo {    
    
    /**
     * 父界面标识
     */
    private String parentType;
    
    private final String TAG = ActivityManageTools.class.getSimpleName();    
    
    /**自定义更新对话框*/
    private UmengUpdateDlg mUmengUpdateDlg;
    /**联网检查更新中*/
    private UmengUpdateProgressDialog mUmengUpdateDialog;
    
    private TextView mManagerTitle;
    private RelativeLayout mBackImgBtn;    
    private ListView mListView;    
    
    /**
     * Row kinds. getView shows one of three sub-layouts from the same inflated row: a header for
     * TYPE_TAG, a divider area for TYPE_NONE, and a clickable entry for everything else.
     */
    private static final String TYPE_TAG = "type_manage_tag"; 
    private static final String TYPE_CONTENT = "type_manage_item";
    private static final String TYPE_NONE = "type_manage_divider";
    
    /**
     * Values for the list_type extra read by the child list screens. The click handler passes
     * string literals with the same text.
     */
    public static final String MANAGE_TYPE_UPDATE = "updateList";
    public static final String MANAGE_TYPE_RECENT_INSTALLED = "recentInstalledList";

    protected static final String MANAGE_TYPE_INSTALLED = "installedList";
    public static final String MANAGE_TYPE_APK = "downloadedList";
    public static final String MANAGE_TYPE_DOWNLOADING = "downloadingList";

    /**
     * The same list object is handed to the adapter. initMgrToolItem clears and refills it in
     * place, so the adapter shows the new rows after notifyDataSetChanged.
     */
    private ArrayList<ManageToolItem> mgrItems = new ArrayList<ManageToolItem>();

    /**
     * Set to true at the end of onCreate. Nothing in this class clears it.
     */
    static boolean INITED = false;

    private ManageToolAdapter mAdapter;
    
    /**
     * Written by getUpdateAvailableCount from the AsyncTask worker thread or from the observer
     * callback. Read on the main thread by initMgrToolItem and getView.
     */
    private int mUpdateCount = 0;
    private int mDownloadCount; 
    
    /**
     * Created while the activity is constructed on the main thread. The observer's onChange, and
     * the provider query inside it, therefore run on the main thread.
     */
    private Handler handler = new Handler();
    private MyContentObserver updateObserver = new MyContentObserver(handler);
    private final static int MSG_COUNT_UPDATE = 100;
    /**
     * Receives the delayed rebuild requests from initData and the observer, so that list changes
     * happen on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage msg=" + msg.what);
            switch (msg.what) {               
            //更新列表
            case MSG_COUNT_UPDATE:
                // Messages can arrive before initView has created the adapter, because the
                // observer is registered before initView runs. The null check skips the rebuild in
                // that window.
                if (mAdapter != null) {
                    // Rebuilding the rows copies the current mUpdateCount into the update row's
                    // count string before the views are rebound.
                    initMgrToolItem();
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置启动Activity类型：非主界面
        GlobalUtil.setStartFromActivity();
        // Registered before the layout is set. Any change under the ignored-packages URI,
        // including descendant URIs, triggers a recount. It is unregistered in onDestroy.
        registContentObservers();
        setContentView(R.layout.activity_tools);
        FullScreenTheme.initBar(this);
       
        Log.i(TAG, "onCreate");
        // With an empty parent code, getActivityType returns just "07".
        parentType = "";
        
        initView();
        
        // Gives the tab host a callback it can use to make this screen recount updates through
        // initData.
        AbsActivityTabs.setStep(getStep());

        INITED = true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        //模式状态统一
        GlobalUtil.setScreenOrientation(this);
        Log.i(TAG, "onResume");
        // Recounts on every resume, so the badge reflects changes made in the child screens opened
        // from this menu.
        initData();
        // Starts ClearUpdateTipService on each resume, not only the first.
        Intent clearUpdateTipIntent = new Intent(this, ClearUpdateTipService.class);
        startService(clearUpdateTipIntent);
    }
    
    /**
     * Builds a new callback on each call. The callback only runs initData, which does the query
     * off the main thread.
     */
    UpdateNumStep getStep() {
        return new UpdateNumStep() {
            @Override
            public void update() {
                // 更新数字
                initData();

            }
        };
    }
    
    @Override
    public boolean onSearchRequested() {
        // Returning false ignores the search key on this screen.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    static void updateNum(){
    }

    public interface UpdateNumStep {
        void update();
    }

	/**
	 * The provider query runs on the AsyncTask worker. The UI refresh is posted to mHandler.
	 * Removing pending messages before the 100 ms delayed send merges bursts: a resume and an
	 * observer change 50 ms apart produce one rebuild.
	 */
	private void initData() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getUpdateAvailableCount();
				mHandler.removeMessages(MSG_COUNT_UPDATE);
	            mHandler.sendEmptyMessageDelayed(MSG_COUNT_UPDATE, 100);
				return null;
			}

		}.execute();
	}

    /**
     * Rows are built before the adapter exists, so the first layout already has all eight entries.
     * The shared header hides its search and download-tip buttons, and the left header button
     * closes this screen.
     */
    private void initView(){
    	initMgrToolItem();
    	SearchImageButton sim = (SearchImageButton)findViewById(R.id.banner_start_search);
        sim.setVisibility(View.GONE);
        ManagementImageButton mib = (ManagementImageButton)findViewById(R.id.download_tips);
        mib.setVisibility(View.GONE);
        mManagerTitle = (TextView)findViewById(R.id.header_title_tv);
        mManagerTitle.setText(R.string.tab_indicator_manage);
        
        mBackImgBtn = (RelativeLayout)findViewById(R.id.header_left_btn);        
        mBackImgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});

        mListView = (ListView)findViewById(R.id.manage_list);

        mAdapter = new ManageToolAdapter(this, mgrItems);
        // The divider height is given in pixels, so it is one pixel on any density.
        mListView.setDivider(getResources().getDrawable(R.drawable.divider_normal));
        mListView.setDividerHeight(1);
        mListView.setAdapter(mAdapter);
    }
    
    /**
     * Builds eight rows in order: a header, four entries (updates, downloaded APKs, uninstall,
     * resources), a second header, and two entries (settings, check for a new version). Passing
     * null as the third argument selects the (type, titleResId, countStr) constructor, because
     * null cannot bind to an int. The headers therefore get a title and no content icon.
     */
    private void initMgrToolItem(){
    	mgrItems.clear();
    	ManageToolItem item = new ManageToolItem(TYPE_TAG, R.string.tab_indicator_manage, null);
    	mgrItems.add(item);
    	ManageToolItem updateItem = new ManageToolItem(TYPE_CONTENT, R.string.item_update_avaiable, Integer.toString(this.mUpdateCount),R.drawable.ic_update);
    	mgrItems.add(updateItem);
    	ManageToolItem apkItem = new ManageToolItem(TYPE_CONTENT, R.string.manage_apk_file, Integer.toString(this.mDownloadCount),R.drawable.ic_download);
    	mgrItems.add(apkItem);
    	ManageToolItem uninstallItem = new ManageToolItem(TYPE_CONTENT, R.string.item_uninstall_available, null,R.drawable.ico_app_management);
    	mgrItems.add(uninstallItem);
    	ManageToolItem resourceItem = new ManageToolItem(TYPE_CONTENT, R.string.resource_manager, null,R.drawable.ico_app_resourse);
    	mgrItems.add(resourceItem);
    	ManageToolItem otherItem = new ManageToolItem(TYPE_TAG, R.string.other, null);
    	mgrItems.add(otherItem);
    	ManageToolItem settingItem = new ManageToolItem(TYPE_CONTENT, R.string.menu_setting, null,R.drawable.ic_setting);
    	mgrItems.add(settingItem);
    	ManageToolItem checkUpdateItem = new ManageToolItem(TYPE_CONTENT, R.string.update_or_not_dlg_title, null,R.drawable.ic_check_update);
    	mgrItems.add(checkUpdateItem);    	
    }
    
    /**
     * Caches the child views of one inflated row. Every row kind uses the same layout, so a
     * recycled view can be rebound as a header or as an entry.
     */
    static class ViewHolder {
        RelativeLayout manageToolTagLayout;
        RelativeLayout manageToolContentLayout;
        RelativeLayout manageToolNoneLayout;
        TextView tagName;
        TextView manageItemName;
        TextView manageItemNotifyCount;
        ImageView tagIcon;
        ImageView mContentIcon;
        TextView versionTxt;

    }
    /**
     * Holds a reference to the activity's mgrItems, not a copy. It reads the outer activity's
     * mUpdateCount and strings while binding.
     */
    class ManageToolAdapter extends BaseAdapter{
        private ArrayList<ManageToolItem> mItems;
        private LayoutInflater inflater;

        public ManageToolAdapter(Context context, ArrayList<ManageToolItem> items) {
            this.mItems = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // An absent list is treated as empty rather than throwing.
            return (mItems != null)?mItems.size():0;
        }
        
        @Override
        public boolean isEnabled(int position) {
            // Every row, including the headers, reports itself enabled. Only content rows get a
            // click listener in getView.
            return true;
        }        

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each call toggles sub-layout visibility by row type. For content rows, it sets the
         * badge, the version text and a fresh click listener. Every property set for one row kind
         * must also be set for the others when a view is recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ManageToolItem item = mItems.get(position);
            ViewHolder holder;
            
            // A recycled view is reused only if its tag is a ViewHolder. Otherwise a new row is
            // inflated and its tag is set.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                // Inflating with a null parent means the row root's own layout parameters are not
                // applied by the parent ListView.
                convertView = inflater.inflate(R.layout.manage_tool_item_layout, null);
                holder.manageToolTagLayout = (RelativeLayout) convertView.findViewById(R.id.manage_tag_layout);
                holder.manageToolContentLayout = (RelativeLayout) convertView.findViewById(R.id.manage_content_layout);
                holder.manageToolNoneLayout = (RelativeLayout) convertView.findViewById(R.id.manage_tag_none);
                holder.tagIcon = (ImageView) convertView.findViewById(R.id.manage_tag_icon);
                holder.tagName = (TextView) convertView.findViewById(R.id.manage_tag_name);
                holder.manageItemName = (TextView) convertView.findViewById(R.id.manage_item_title);
                holder.manageItemNotifyCount = (TextView) convertView.findViewById(R.id.manage_item_count);
                holder.mContentIcon = (ImageView)convertView.findViewById(R.id.manage_content_item_icon);
                holder.versionTxt = (TextView)convertView.findViewById(R.id.manage_item_version);
                
                convertView.setTag(holder);
            }
            
            // Both text views get the title because the row kind has not been applied yet. A title
            // id of -1 blanks them. Any exception from the lookup, such as an unknown resource id,
            // is swallowed and the old text stays.
            try{
                if (item.titleResId == -1) {
                    holder.tagName.setText("");
                    holder.manageItemName.setText("");
                } else {
                    holder.tagName.setText(item.titleResId);
                    holder.manageItemName.setText(item.titleResId);
                }                
            }catch(Exception e){
            }            
        
            if(item.type.equals(TYPE_TAG)) {
                holder.manageToolTagLayout.setVisibility(View.VISIBLE);
                holder.tagIcon.setVisibility(View.GONE);
            	holder.manageToolContentLayout.setVisibility(View.GONE);
            	holder.manageToolNoneLayout.setVisibility(View.GONE);
            } else if(item.type.equals(TYPE_NONE)) {
                holder.manageToolTagLayout.setVisibility(View.GONE);
                holder.manageToolContentLayout.setVisibility(View.GONE);
                holder.manageToolNoneLayout.setVisibility(View.VISIBLE);
            } else {
                holder.manageToolTagLayout.setVisibility(View.GONE);
                holder.manageToolContentLayout.setVisibility(View.VISIBLE);
                holder.manageToolNoneLayout.setVisibility(View.GONE);
                // The content icon is only set when a real drawable id was given. Rows built with
                // -1 leave the icon as it was.
                if (item.contentIconResId != -1) {
                    holder.mContentIcon.setVisibility(View.VISIBLE);
                    holder.mContentIcon.setImageResource(item.contentIconResId);
                }
            }
            
            
            // Only content rows get the pressed-state background, the count badge and a click
            // listener.
            if (item.type.equals(TYPE_CONTENT)) {
                holder.manageToolContentLayout.
                setBackgroundResource(R.drawable.list_selector_white);

                // Entries are identified by their displayed text rather than by a field, so every
                // entry in the menu needs a distinct string.
                final String title = getString(item.titleResId);
                if(title.equals(getString(R.string.item_update_avaiable))){
                	// The badge is recomputed from mUpdateCount at bind time, overriding the
                	// string stored when the rows were built. For example, a count of 3 shows "3",
                	// while 0 makes the badge INVISIBLE, which keeps its space in the layout.
                	item.notifyCount = Integer.toString(mUpdateCount); 
                	Log.i(TAG, "getView item.notifyCount=" + item.notifyCount);
                	if (!TextUtils.isEmpty(item.notifyCount)) {
                		if (!item.notifyCount.trim().equals("0")) {
                    		holder.manageItemNotifyCount.setVisibility(View.VISIBLE);
                    		holder.manageItemNotifyCount.setText(item.notifyCount);
                    	} else {
                    		holder.manageItemNotifyCount.setVisibility(View.INVISIBLE);
                    	}
					}else {
						holder.manageItemNotifyCount.setVisibility(View.INVISIBLE);
					}
                	
                }else{
                    // Every other content row hides the badge, which also clears a badge left on a
                    // recycled view.
                    holder.manageItemNotifyCount.setVisibility(View.INVISIBLE);
                }

                // The check-for-update row shows this app's current version name, formatted into
                // the summary string.
                if (title.equals(getString(R.string.update_or_not_dlg_title))) {
                    holder.versionTxt.setVisibility(View.VISIBLE);
                    holder.versionTxt.setText(getString(R.string.manul_check_upgrade_summary, PackageInfoUtil.getSelfVersionName(ActivityManageTools.this)));
                }
                // A new listener is attached on every bind, replacing the one on a recycled view.
                // It captures this row's resolved title.
                holder.manageToolContentLayout
                .setOnClickListener(new View.OnClickListener() {
                    
					@Override
					public void onClick(View v) {
                	   // Each list screen receives list_type, which selects its content, and
                	   // parent_type, taken from getActivityType.
                	   if (title.equals(getString(R.string.item_update_avaiable))) {
					    	Intent intent = new Intent(ActivityManageTools.this, ActivityListAppManage.class);
							intent.putExtra("list_type", "updateList");
							intent.putExtra("parent_type", getActivityType());
							startActivity(intent);
							
						} else if(title.equals(getString(R.string.item_uninstall_available))) {
						   Intent intent = new Intent(ActivityManageTools.this, TYActivityInstalled.class);
						   intent.putExtra("list_type", "installedList");
						   intent.putExtra("parent_type", getActivityType());
						   startActivity(intent);
                		} else if(title.equals(getString(R.string.manage_apk_file))) {
                		   
                		   Intent intent = new Intent(ActivityManageTools.this, ActivityDownloadHistory.class);
						   intent.putExtra("list_type", "downloadedList");
						   intent.putExtra("parent_type", getActivityType());
						   startActivity(intent);
                		} else if (title.equals(getString(R.string.menu_setting))) {
                			Intent s = new Intent();
                            s.setClass(ActivityManageTools.this, TYActivitySettings.class);
                            startActivity(s);
						}  else if (title.equals(getString(R.string.user_reback))) {
							Intent i = new Intent(ActivityManageTools.this,UserRebckAcctivity.class);
							startActivity(i);
						} else if (title.equals(getString(R.string.update_or_not_dlg_title))){
							// Without a network, only a toast is shown. With a network, the
							// progress dialog is stored in a field so the update listener can
							// cancel it when the check returns.
							if(NetworkUtil.isNetworkAvailable(ActivityManageTools.this)){
								mUmengUpdateDialog = new UmengUpdateProgressDialog(ActivityManageTools.this);
								mUmengUpdateDialog.show();
								umengUpdate(ActivityManageTools.this);
							} else{ 
								GlobalUtil.shortToast(ActivityManageTools.this, R.string.account_network_error);
							}
                		} else if (title.equals(getString(R.string.menu_weibo))) {
                		     ActivityNewEventDetail.launch(ActivityManageTools.this,0,getResources().getString(R.string.menu_weibo), "http://social.example/u/1000000000");
                		} else if (title.equals(getString(R.string.resource_manager))) {
                			Intent intent = new Intent(ActivityManageTools.this, ActivityRing.class);
	    				    startActivity(intent);                		    
                		}             		
                     
                    }
                });
            }
    
            return convertView;
        }
    }
    
    /**
     * Synchronized because the AsyncTask worker and the observer on the main thread can both call
     * it. This keeps two queries from writing mUpdateCount at once. The count is the number of
     * rows selected by SQLUtil.getSelectionAnd over columns flg and xpk, with both arguments "0".
     * If the cursor is null or the query throws, the previous count is kept.
     */
    private synchronized void getUpdateAvailableCount() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, null,
					SQLUtil.getSelectionAnd(new String[]{"flg", "xpk"}), new String[]{"0", "0"}, null);

			if (cursor != null) {
				this.mUpdateCount = cursor.getCount();
				// The cursor is closed and nulled here so the finally block does not close it
				// twice. The finally block still closes it if getCount throws.
				cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			Log.i(TAG, "getUpdateAvailableCount mUpdateCount=" + this.mUpdateCount);
		}
	}

    /**
     * A value of -1 in any id field means no resource. getView checks titleResId and
     * contentIconResId for -1 before using them.
     */
    class ManageToolItem {
        int titleResId = -1;
        int iconResId = -1;
        int contentIconResId = -1;
        String notifyCount;
        String type;
        
        public ManageToolItem(String type) {
            this.type = type;
        }
        
        /**
         * The header-icon id comes before the title id in this constructor's parameters, unlike
         * the others.
         */
        public ManageToolItem(String type, int tagIconRes, int titleResId) {
            this.type = type;
            this.iconResId = tagIconRes;
            this.titleResId = titleResId;
        }
        
        public ManageToolItem(String type,int titleResId,String countStr,int contentIconResId){
            this.type = type;
            this.titleResId = titleResId;
            notifyCount = countStr;
            this.contentIconResId = contentIconResId;
        }
        
        /**
         * Delegates with -1, so rows built this way show no content icon.
         */
        public ManageToolItem(String type,int titleResId,String countStr){
            this(type,titleResId,countStr,-1);
        }
    }

    private class MyContentObserver extends ContentObserver {

        public MyContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Does the same recount-then-schedule as initData, but the query runs directly on the
         * thread that delivers the change.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i(TAG, "MyContentObserver onChange observer is in");
            getUpdateAvailableCount();
            mHandler.removeMessages(MSG_COUNT_UPDATE);
            mHandler.sendEmptyMessageDelayed(MSG_COUNT_UPDATE, 100);
        }

    }

    /**
     * Unregistering here pairs with the registration in onCreate. After this, the provider no
     * longer holds this activity's observer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregistContentObservers();
    }

    private void registContentObservers() {
        getContentResolver().registerContentObserver(
                IgnoredPkgsInfo.IgnoredPkgsInfoColumns.CONTENT_URI, true, updateObserver);
    }
    
    private void unregistContentObservers() {
        getContentResolver().unregisterContentObserver(updateObserver);
    }
    
    /**
     * Allows the check on any network and turns off the agent's own popup, so this screen's
     * listener decides what to show. The result listener is set before update is called, so the
     * check's result reaches it.
     */
    private void umengUpdate(final Context context) {
            UmengUpdateAgent.setUpdateOnlyWifi(false);
            UmengUpdateAgent.setUpdateAutoPopup(false);
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                @Override
                public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                    Log.d(TAG, " onUpdateReturned [[[updateStatus=" + updateStatus);
                    if (updateInfo != null) {
                        Log.d(TAG, " onUpdateReturned size="
                                + updateInfo.size + " " + updateInfo.version + " "
                                + updateInfo.hasUpdate + " "
                                + updateInfo.origin + updateInfo.updateLog
                                + updateInfo.target_size + updateInfo.delta
                                + "  isIgnore=" + UmengUpdateAgent.isIgnore(context, updateInfo));
                    }                    
                    // Maps the agent's status codes to actions, following the inline notes: 0
                    // stores the result and opens the update dialog, 1 to 3 show a toast, and
                    // other codes do nothing.
                    switch (updateStatus) {
                    case 0: // has update
                        //手动请求检查更新
                        UpdateUtil.setUpdateStatus(updateStatus);
                        UpdateUtil.setUpdateInfo(updateInfo);                                                                
                        mAdapter.notifyDataSetChanged();
                        showUpdateDialog(updateInfo);                        
                        
                        break;
                    case 1: // has no update
                        GlobalUtil.shortToast(context, R.string.no_upgrade);
                        break;
                    case 2: // none wifi
                        GlobalUtil.shortToast(context, R.string.account_network_error);
                        break;
                    case 3: // time out
                        GlobalUtil.shortToast(context, R.string.umeng_time_out);
                        break;
                    default:
                        break;
                    }
                    // The progress dialog is cancelled after every status, including unknown ones.
                    if (mUmengUpdateDialog != null) {
                        mUmengUpdateDialog.cancel();
                    }
                }
            });
            UmengUpdateAgent.update(context);

            /**
             *
             * 注册下载状态监听器
             */

            UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
                @Override
                public void OnDownloadStart() {
                    Log.d(TAG, "OnDownloadStart");                    
                }

                @Override
                public void OnDownloadUpdate(int progress) {
                    Log.d(TAG, "OnDownloadUpdate progress=" + progress);
                    
                }

                // Result 0 shows a failure toast. Result 1 checks that the reported file exists
                // and that the package manager can parse it as an APK. A file that cannot be
                // parsed is deleted and a parse-error toast is shown. A null path or a missing
                // file ends the callback silently.
                @Override
                public void OnDownloadEnd(int result, String filePath) {
                    Log.d(TAG, "OnDownloadEnd result=" + result + " filePath=" + filePath);
                    try {
                        if (result == 0) { // 下载失败
                            GlobalUtil.shortToast(context, R.string.update_fail);
                        } else if (result == 1) { // 下载成功
                            
                            if(filePath != null) {
                                File apkFile = new File(filePath); 
                                if(apkFile == null || !apkFile.exists()){
                                    //下载失败
                                    return;
                                }
                                
                                PackageManager packageManager = context.getPackageManager(); 
                                // Flags of 0 ask only for the basic package fields. A null return
                                // is what marks the archive as unparseable.
                                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);                   
                                
                                if(packageInfo == null) {
                                    //删除无法解析的APK
                                    apkFile.delete();
                                    GlobalUtil.shortToast(context, R.string.umeng_apk_parser_error);
                                    Log.d(TAG, "INSTALL_FAILED_APK_PARSER_ERROR");
                                } else {
                                    Log.d(TAG, "[[KO//");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        
    }
    
    /**
     * Replaces the progress dialog's default content with a custom layout when the dialog is first
     * created. The given context is kept in a field.
     */
    class UmengUpdateProgressDialog extends ProgressDialog {
        Context context;
        public UmengUpdateProgressDialog(Context context) {
            super(context);
            this.context = context;
        }

        public UmengUpdateProgressDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ty_umeng_update_progress_ialog);
        }

    }
    
    /**
     * Checks whether the agent already has the new version's APK downloaded. That flag and the
     * file are passed to UmengUpdateDlg, which can then offer the local file.
     */
    private void showUpdateDialog(UpdateResponse updateInfo) {
        boolean apkExist = false;
        final File apkfile = UmengUpdateAgent.downloadedFile(this, updateInfo);
        if (apkfile != null && apkfile.exists()) {
            apkExist = true;
        }        
        
        mUmengUpdateDlg = new UmengUpdateDlg(this, null, updateInfo, apkExist, apkfile);
        mUmengUpdateDlg.show();
    }
    
    /**
     * Returns null, so this screen supplies no activity name to ICountInfo callers.
     */
    @Override
    public String getActivityName()
    {
      return null;
    }

    /**
     * Appends "07" to the parent code. With the empty code set in onCreate, the result is "07",
     * which the click handler passes as parent_type.
     */
    @Override
    public String getActivityType()
    {
        //应用商店_应用管理
        return parentType + "07";
    }
}
