/*
 * Shows a list of stored messages in one of two modes: mode 1 gathers message types 1 and 3 under
 * an inbox title, and mode 2 shows type 2 messages and needs a logged-in account. onCreate reads
 * the host fields and mode from saved state or the launch intent, builds the views, then calls
 * query. query loads a MessageContent through MessageUtil and hands it to setupView, which picks
 * the list, the empty view, or a logout. PersonalMageAdapter draws rows from the MessageContent it
 * is given, and tapping a row opens ActivityMessageDetail. A broadcast receiver reloads on message
 * updates and closes the screen on login success, as does any return from the login screen.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.activity.comment.ActivityMyCommentsList;
import com.evnelia.market.activity.feature.ActivityListNews;
import com.evnelia.market.iu.util.MessageUtil;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.MessageContent;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.TimeUtil;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;
import com.evnelia.market.widget.DialogWarning;

import java.util.ArrayList;

public class TYActivityAccountCenterVisiter extends Activity{
	
	/**
	 * launch, onCreate and onSaveInstanceState all use these keys, so a value written under one
	 * key is read back under the same key after a restart.
	 */
	private static final String HOST_USER_ID = "account_user_id";
	private static final String HOST_USER_ACCOUNT_TYPE = "account_user_type";
	private static final String HOST_NICKNAME = "account_host_nick_name";
	private static final String HOST_AVATARURL = "account_host_avatar_url";
	
	/**
	 * onCreate overwrites this with the intent extra, which defaults to -1, or with the saved
	 * value, which defaults to 0.
	 */
	private long hostUserId = 0;
	private String hostAccountType;
	private String hostNickName;
	private String hostAvatarUrl;
	
	private ListView mListView;
	private RelativeLayout headerTitleBackButton;
	private TextView headerTitleTextView;
	private TextView mMyFavoriteAppsNumTextView;
	private TextView mMyAppsAlbumNumTextView;
	private Account mLocalAccount;
	/**
	 * These three flags gate the comment, album and favorite branches of viewClickListener; each
	 * starts false.
	 */
	private boolean bMyCommentsNumClickbale = false;
	private boolean bMyAppsAlbumNumClickbale = false;
	private boolean bMyFavoriteAppsNumClickbale = false;
	private View mEmptyView;//无消息时显示内容
	private View mLoadingView;//加载中的视图
	/**
	 * The adapter keeps its own MessageContent reference, set only in inflateViews, so a new query
	 * reaches the list only when inflateViews runs.
	 */
	private PersonalMageAdapter mPersonalMageAdapter;
	private MessageContent mMessageContent;
	/**
	 * Mode 1 is the inbox and mode 2 is personal messages; -1 is the default when no mode was
	 * passed, and onCreate then runs no query.
	 */
	private int mMode;//初始化以判断状态
	private LinearLayout layoutUnLogin;
	private TextView btnLogin;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only reacts while this activity
	 * exists.
	 */
	private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("CDY", "onReceive ---action="+action);
			// A login success closes this screen; the nickname and logout actions are registered
			// but do nothing here.
			if (action.equals("com.evnelia.market." + "ACTION_LOGIN_SUCCESS")) {
				finish();
			}else if (action.equals("com.evnelia.market." + "ACTION_CHANGE_NICKNAME_SUCCESS")) {
			} else if (action.equals("com.evnelia.market." + "ACTION_LOGOUT")) {
			} else if(action.equals("action_update_message")) {
				// query runs synchronously and calls setupView itself, so the checks below repeat
				// its outcome. If setupView took the logout branch, total is 0 and the list is
				// non-empty, so neither branch below runs.
				mLoadingView.setVisibility(View.VISIBLE);
				query(mMode);
				if(mMessageContent.total == 0){					
					if(mMessageContent.sucessful || mMessageContent.getSubNewsList().size() == 0)
					{
						setUpEmptyView();
					}	
				}else{
					mPersonalMageAdapter.notifyDataSetChanged();
                    mLoadingView.setVisibility(View.GONE);
				}
			}
		}		
	};
	
    private ManagementImageButton mib ;	
	private  SearchImageButton sim ;
	 
	private void registerReceiver() {
		// The filter lists the four actions the receiver branches on.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evnelia.market." + "ACTION_LOGIN_SUCCESS");
		filter.addAction("com.evnelia.market." + "ACTION_LOGOUT");
		filter.addAction("com.evnelia.market." + "ACTION_CHANGE_NICKNAME_SUCCESS");
		filter.addAction("action_update_message");
		registerReceiver(loginSuccessReceiver, filter);
	}

	private void unregisterReceiver() {
		unregisterReceiver(loginSuccessReceiver);
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             // The list position goes straight to showContentView, which uses it as an index into
             // the sub news list.
             showContentView(position);
        }
        
    }
	
	
	/**
	 * Feeds the ListView rows from a MessageContent that must be set through
	 * setInboxMessageContent before any rows can be drawn.
	 */
	private class PersonalMageAdapter extends BaseAdapter{

        private MessageContent mMessageContent;
		private LayoutInflater mInflater;
		
		public PersonalMageAdapter() {
			super();
			this.mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public void setInboxMessageContent(MessageContent inboxMessageContent) {
            this.mMessageContent = inboxMessageContent;
        }
		@Override
		public int getCount() {
			// The count is the list size when the list has entries, otherwise total if positive,
			// otherwise 0. For example, with an empty list and total 5 the count is 5, and getView
			// then finds no list entries and returns those rows unfilled.
			int count = 0;
			if (mMessageContent != null) {
                if(mMessageContent.getSubNewsList() != null && mMessageContent.getSubNewsList().size() > 0){
                    count = mMessageContent.getSubNewsList().size();
                }else if (mMessageContent.total > 0) {
                    count = mMessageContent.total;
                } 
            }
            return count;
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up by position in getView and showContentView, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder ;
			// Inflates and tags a holder only for a new row; a recycled row reuses the holder
			// stored in its tag, so the lookups are done once per row view.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.ty_account_personal_message_adapter, parent, false);
				viewHolder.title = (TextView) convertView.findViewById(R.id.id_title);
				viewHolder.time = (TextView) convertView.findViewById(R.id.id_time);
				viewHolder.content = (TextView) convertView.findViewById(R.id.id_gift_content);
			    viewHolder.redIv= (ImageView) convertView.findViewById(R.id.id_wanning_badge_view);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			try {	
				ArrayList<MessageContent.SubInboxMessageContent> InboxMessageList = mMessageContent.getSubNewsList();
				if (InboxMessageList != null && InboxMessageList.size()>0) {
				    MessageContent.SubInboxMessageContent subContent = InboxMessageList.get(position);
				    viewHolder.title.setText(subContent.title);
				    viewHolder.content.setClickable(false);
				    // Message details appear under the title only in mode 2; other modes hide that
				    // text view.
				    if(mMode == 2){
				        viewHolder.content.setVisibility(View.VISIBLE);
				        viewHolder.content.setText(subContent.details);
				    }else {
				        viewHolder.content.setVisibility(View.GONE);
                    }
				    Log.i("CDY", "getView size-"+InboxMessageList.size()+" /"+subContent.isSeen);
				    // The badge shows only for messages not yet seen.
				    if(subContent.isSeen ){ 
	                   viewHolder.redIv.setVisibility(View.GONE);
	                 }else {
	                   viewHolder.redIv.setVisibility(View.VISIBLE);
	                }
				    viewHolder.time.setText(TimeUtil.format(subContent.start));
				}
			} catch (IndexOutOfBoundsException e) {
			    e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
			
			return convertView;
		}
		
	}
	
	class ViewHolder{
		public TextView title;
		public TextView time;
		public TextView content;
		public ImageView redIv;
		
	}
  
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ty_activity_account_center_visiter);
        sim = (SearchImageButton) findViewById(R.id.banner_start_search);
        sim.setVisibility(View.GONE);
        mib= (ManagementImageButton) findViewById(R.id.download_tips);
        mib.setVisibility(View.GONE);
        // This registration is undone in onDestroy.
        registerReceiver();
    	// The host fields and mMode come back from saved state.
    	if(savedInstanceState!=null){
    		hostUserId = savedInstanceState.getLong(HOST_USER_ID);
    		mMode = savedInstanceState.getInt("mode", -1);
    		hostAccountType = savedInstanceState.getString(HOST_USER_ACCOUNT_TYPE);
    		hostNickName = savedInstanceState.getString(HOST_NICKNAME);
    		hostAvatarUrl = savedInstanceState.getString(HOST_AVATARURL);
    	}else{
    		Intent intent = getIntent();
    		// Missing extras leave hostUserId at -1 and mMode at -1.
    		hostUserId = intent.getLongExtra(HOST_USER_ID, -1);
    		hostAccountType = intent.getStringExtra(HOST_USER_ACCOUNT_TYPE);
    		hostNickName = intent.getStringExtra(HOST_NICKNAME);
    		hostAvatarUrl = intent.getStringExtra(HOST_AVATARURL);
    		mMode = intent.getIntExtra("mode", -1);
    	}
    	// mLocalAccount must be set before initView, which checks login state in every mode except
    	// 1.
    	mLocalAccount  = Account.getInstance(getApplicationContext());
	    // initView creates the views and adapter that setupView and the receiver use, so it must
	    // run before any query.
	    initView();
	    // Mode 2 without a login runs no query, because initView has already shown the login
	    // prompt instead of the list.
	    if(mMode == 1){
	        query(mMode);
	    }else if (mMode == 2) {
            if(mLocalAccount.isAccountLogin()){
                query(mMode);
            }
        }

    }

	/**
	 * Builds a selection on the message type column, loads the matching messages and lays out the
	 * screen for the result.
	 */
	private void query(int mode) {
	        Log.i("CDY", "queryMessageContent type="+mode);
	        String selection = "type=? ";
	        String[] selectionArgs = new String[] { String.valueOf(mode) };
	        // For mode 1 this gives "type=? or type =? " with args {"1", "3"}; for mode 2 it gives
	        // "type=? " with {"2"}.
	        if(1 == mode){//收件箱同时查询类型 3 的消息
	            selection = "type=? or type =? ";
	            selectionArgs = new String[] { String.valueOf(mode), String.valueOf(3) };
	        }
	        // This replaces the activity's copy only; the adapter receives it when setupView
	        // reaches inflateViews.
	        mMessageContent = MessageUtil.queryMessageContent(this, selection, selectionArgs);
	        setupView();
    }
	
	private void inflateViews() {
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mPersonalMageAdapter.setInboxMessageContent(mMessageContent);
        mPersonalMageAdapter.notifyDataSetChanged();
    }
	   
	/**
	 * With total 0, a successful load or an empty list shows the empty view. A failed load that
	 * still has list entries logs the account out and closes the screen. Any nonzero total shows
	 * the list.
	 */
	private void setupView() {
        if(mMessageContent.total == 0 ){
            if(mMessageContent.sucessful || mMessageContent.getSubNewsList().size() == 0)
            {
                setUpEmptyView();
            }else {
                mLocalAccount.logout();
                // Result code 11 tells the caller this screen closed after a logout.
                setResult(11);
                finish();
            }
        }else{
            inflateViews();
        }
    }

	
	@Override
	protected void onResume() {
		super.onResume();
		CountUtils.onResume(this);	
		Log.d("CDY", "onResume[[]]");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The same keys and the "mode" key are read back in onCreate, so these names must stay in
		// step.
		outState.putLong(HOST_USER_ID, hostUserId);
		outState.putString(HOST_USER_ACCOUNT_TYPE, hostAccountType);
		outState.putString(HOST_NICKNAME, hostNickName);
		outState.putString(HOST_AVATARURL, hostAvatarUrl);
		outState.putInt("mode", mMode);
		super.onSaveInstanceState(outState);
	}
	
	private void initView() {
		
		headerTitleTextView = (TextView)findViewById(R.id.header_title_tv);
		headerTitleBackButton = (RelativeLayout)findViewById(R.id.header_left_btn);
		headerTitleBackButton.setVisibility(View.VISIBLE);
		headerTitleBackButton.setOnClickListener(viewClickListener);
		mLoadingView = findViewById(R.id.id_loading_view);
		// The loading view stays visible until setupView, setUpEmptyView or initUnloginView hides
		// it. With mode -1 and a logged-in account, none of them runs.
		mLoadingView.setVisibility(View.VISIBLE);
		findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
		mEmptyView = findViewById(R.id.retry_layout);
        mListView = (ListView) findViewById(android.R.id.list);

        mPersonalMageAdapter = new PersonalMageAdapter();
        mListView.setAdapter(mPersonalMageAdapter);
        
        mListView.setOnItemClickListener(new ItemClickListener());
        // Mode 1 gets the inbox title; every other mode gets the personal message title and the
        // login prompt when no account is logged in.
        if(mMode == 1){
            headerTitleTextView.setText("收件箱");
        }else {
            headerTitleTextView.setText(getString(R.string.personal_message));
            if(!mLocalAccount.isAccountLogin()){
                initUnloginView();
            }
        }
	}
	
    /**
     * Swaps the list and loading view for a login prompt whose button starts the login screen.
     */
    private void initUnloginView() {
		layoutUnLogin = (LinearLayout) this.findViewById(R.id.unlogin_layout);
		layoutUnLogin.setVisibility(View.VISIBLE);
		TextView noLoginWarnTv = ((TextView) layoutUnLogin
				.findViewById(R.id.mygiftbag_no_login_tv));
		noLoginWarnTv.setText("登录后可以查看个人消息");
		((ImageView) layoutUnLogin.findViewById(R.id.no_login_iv)).setBackgroundResource(R.drawable.ic_blank_mms);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		btnLogin = ((TextView) layoutUnLogin
				.findViewById(R.id.mygiftbag_no_login_btn));
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToLoginActivity();
			}
		});
    }

	/**
	 * Only the back button gets this listener in initView; the other cases act on the header's
	 * portrait, comment, album and favorite layouts when their ids are clicked.
	 */
	View.OnClickListener viewClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch(view.getId()){
			case R.id.header_left_btn:
				finish();
				break;
			case R.id.account_center_portrait:
				if(!TextUtils.isEmpty(hostAvatarUrl)){
					String avatarUrl = hostAvatarUrl;
					// A small avatar URL such as ".../img_s/a.jpg" becomes ".../img_l/a.jpg" for
					// the large picture; a URL without "img_s" is passed unchanged as both.
					String largePicUrl = hostAvatarUrl.replace("img_s", "img_l");
					if(!TextUtils.isEmpty(largePicUrl)){
						ActivityShowPortrait.launch(TYActivityAccountCenterVisiter.this, avatarUrl, largePicUrl);
					}
				}
				break;
			case R.id.account_visiter_comment_lay:
				if(bMyCommentsNumClickbale){
					if(mLocalAccount.isAccountLogin()){
					ActivityMyCommentsList.launchByUuserId(TYActivityAccountCenterVisiter.this, hostUserId, hostNickName, hostAccountType);
					ClientLogger.addActionAccountItemClickLog(TYActivityAccountCenterVisiter.this, 
							"visitorComments");
					}else{
						showLoginNoticeDialog();
					}
					}
				break;
			case R.id.account_visiter_apps_album_lay:
				if(bMyAppsAlbumNumClickbale){
					if(mLocalAccount.isAccountLogin()){
						// The album count text decides the target: any text other than "0" opens
						// the user's news list, and "0" opens the empty page type 1.
						if(!mMyAppsAlbumNumTextView.getText().equals("0")){
							ActivityListNews.launch(TYActivityAccountCenterVisiter.this, "news.get.news.byuserid", Long.toString(hostUserId),hostNickName);
						}else{
							ActivityEmptyPage.launch(TYActivityAccountCenterVisiter.this, 1,hostNickName);
						}
					}else{
						showLoginNoticeDialog();
					}
				}
				break;
			case R.id.account_visiter_favorite_apps_lay:
				if(bMyFavoriteAppsNumClickbale){
					if(mLocalAccount.isAccountLogin()){
						// The favorites case acts only when the count is "0", opening empty page
						// type 3; other counts do nothing.
						if(mMyFavoriteAppsNumTextView.getText().equals("0")){
							ActivityEmptyPage.launch(TYActivityAccountCenterVisiter.this, 3, null);
						}
					}else{
						showLoginNoticeDialog();
					}
				}
				break;
			default:
				break;
			}
		}
	};
 

	/**
	 * Request code 10; onActivityResult closes this screen on any return, whatever the request or
	 * result.
	 */
	private void goToLoginActivity() {
		Intent intent = new Intent();
		intent.setClass(this, TYActivityLogin.class);
		startActivityForResult(intent, 10);
	}

	/**
	 * Chooses the hint by mode and hides both the loading view and the list, so only the empty
	 * layout remains.
	 */
	private void setUpEmptyView() {
		mEmptyView.setVisibility(View.VISIBLE);
		TextView emptyHint = (TextView) this.findViewById(R.id.offline_hint);
		Button emptyLogo = (Button)this.findViewById(R.id.retry_button);
		if(mMode == 1){
			emptyHint.setText(R.string.feedback_mail1);
		}else {
			emptyHint.setText("个人消息为空");
		}
		emptyLogo.setBackgroundResource(R.drawable.ic_blank_mms);
	    mLoadingView.setVisibility(View.GONE);
	    mListView.setVisibility(View.GONE);
            	 
	}
	
	/**
	 * Passes mode, type, id and title of the tapped message to ActivityMessageDetail. Any
	 * exception, such as a position past the list end, is swallowed and nothing opens.
	 */
	private void showContentView(int position) {
	    try {	
    	    Intent intent = new Intent();
            intent.setClass(TYActivityAccountCenterVisiter.this, ActivityMessageDetail.class); 
            intent.putExtra("mode",mMode);
            String title = mMessageContent.getSubNewsList().get(position).title;
            String detail = mMessageContent.getSubNewsList().get(position).details;
            int id = mMessageContent.getSubNewsList().get(position).id;
            int type = mMessageContent.getSubNewsList().get(position).type;
            intent.putExtra("type", type);
            // An empty title is left out of the intent rather than sent as an empty extra.
            if(!TextUtils.isEmpty(title)){
                intent.putExtra("title", title);
            }
            if(!TextUtils.isEmpty(detail)){
            }
            intent.putExtra("id", id);
            startActivity(intent);
         } catch (Exception e) {        
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("CDY", "onActivityResult cdy visit request="+requestCode+" /result="+resultCode);
		// Finishing here means a return from login always closes this screen, matching the
		// receiver's login-success branch.
		finish();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver();
	}
	
	/**
	 * The close button only dismisses the dialog; the login button starts the login screen with
	 * request code 10.
	 */
	private void showLoginNoticeDialog(){
		DialogWarning dialogWarning = new DialogWarning(this);
		dialogWarning.setTitle("阅读TA的信息请先登录帐号");
		dialogWarning.setMessage("阅读后，查看TA的喜好，应用汇可对比您和TA的共同之处呦!");
		dialogWarning.setOnCancelListener("关闭", new DialogWarning.OnCancelListener() {
			
			@Override
			public void onCancel(DialogWarning dialog) {
				
			}
		});
		dialogWarning.setOnOkListener("登录帐号", new DialogWarning.OnOkListener() {
			@Override
			public void onOk(DialogWarning dialog) {
				jumpToActivityNewLogin();
			}
		});
		dialogWarning.show();
	}

	public void jumpToActivityNewLogin() {
		goToLoginActivity();
	}
	
	/**
	 * Starts this screen for the given host. The extras written here are the ones onCreate reads
	 * when there is no saved state.
	 */
	public static void launch(Activity activity, long hostUid, String hostAccountType, int launchMode, String hostNickName, String hostAvatarUrl){
		// The "mode" extra carries launchMode, which onCreate reads into mMode.
		Intent intent = new Intent(activity, TYActivityAccountCenterVisiter.class);
		intent.putExtra("mode", launchMode);
		intent.putExtra(HOST_USER_ID, hostUid);
		intent.putExtra(HOST_USER_ACCOUNT_TYPE, hostAccountType);
		intent.putExtra(HOST_NICKNAME, hostNickName);
		intent.putExtra(HOST_AVATARURL, hostAvatarUrl);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

}
