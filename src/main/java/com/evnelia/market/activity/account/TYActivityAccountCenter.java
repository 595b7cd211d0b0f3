package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.evnelia.imageloader.BitmapCache;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.ActivityCollect;
import com.evnelia.market.activity.UserRebckAcctivity;
import com.evnelia.market.activity.feature.ActivityListTyactivity;
import com.evnelia.market.activity.feature.ActivityTyactivityDetail;
import com.evnelia.market.activity.gift.MyGiftBagDetail;
import com.evnelia.market.iu.util.MessageUtil;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.TYActivityItem;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountInfo;
import com.evnelia.market.model.account.MessageContent;
import com.evnelia.market.model.account.PersonalCenterMsgContent;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.ICountInfo;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.TimeUtil;
import com.evnelia.market.view.CornerImageView;
import com.evnelia.market.view.FullScreenTheme;

import java.util.ArrayList;

public class TYActivityAccountCenter extends Activity implements ICountInfo{

    private static final String TAG = TYActivityAccountCenter.class.getSimpleName();
    private boolean hasInitData = false;
    private TextView nameTxt;
    private TextView weldarixTxt;
    private HttpService httpService;
    private ImageDownloader mImageDownloader;

    private CornerImageView mPhotoImageView;

    private TextView mLoginBtn;

    private TextView mLogoutBtn;

    private TYActivityItem tyactivityItem;

    private static final int CACHE_ID_ACTIVITY = 251;

    private MarketApplication mMarketApplication;

    private Account mAccount;
    private AccountManager mAccountManager;
    
	private String parentType;

    private RelativeLayout layout_message, layout_giftbag, layout_collect, layout_response, layout_tyweibo;
    
    private TextView title0, title1, title3, title4, title5;
    private ImageView thumbIv0, thumbIv1, thumbIv3, thumbIv4, thumbIv5;
    private ImageView redIv0, redIv1, redIv3, redIv4, redIv5;
    private TextView count0, count1, count3, count4, count5;

    private View layout_tyactivity,layout_tyactivityItem;
    private Button btn_open;
    private TextView tv_openAll;
    
    private PersonalCenterMsgContent mPersonalCenterMsgContent;
    private MessageContent mMessageContent;
    
    private ImageView im_image;
    private TextView tv_title,tv_content,tv_num,tv_date;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        
        FullScreenTheme.initBar(this);
        mMarketApplication = ((MarketApplication) this.getApplication());
        mImageDownloader = mMarketApplication.getImageDownloader();

        httpService = HttpService.getInstance(getApplicationContext());
        parentType = "";
        
        registerReceiver();
        initViews();
        mAccountManager = new AccountManager(this, mHandler);

        mPersonalCenterMsgContent = new PersonalCenterMsgContent();;
    }

    private void initBackViews() {
    	View mBackFrame = findViewById(R.id.banner_header_search);
    	ImageButton backBtn = (ImageButton)mBackFrame.findViewById(R.id.id_back_btn);
    	if(Build.VERSION.SDK_INT > 11) {
    		backBtn.setLeft(28);
    	}
    	backBtn.setVisibility(View.VISIBLE);
    	mBackFrame.findViewById(R.id.id_thumbnail_icon).setVisibility(View.GONE);
    	mBackFrame.findViewById(R.id.layout_photo).setBackgroundDrawable(null);
    	TextView title = (TextView)mBackFrame.findViewById(R.id.appli_title);
    	title.setText(R.string.personal_manage);
    	title.setPadding(0, title.getTop(), title.getRight(), title.getBottom());
        RelativeLayout backLayout = (RelativeLayout) mBackFrame.findViewById(R.id.id_back_layout);
        RelativeLayout searchLayout = (RelativeLayout) mBackFrame.findViewById(R.id.search_layout);
        searchLayout.setVisibility(View.GONE);
    	
    	backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TYActivityAccountCenter.this.finish();
			}
		});
    	backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TYActivityAccountCenter.this.finish();
			}
		});
    }

    private void initViews(){
    	initBackViews();
        weldarixTxt = (TextView) findViewById(R.id.id_weldarix_tv);
        nameTxt = (TextView) findViewById(R.id.id_name_title_tv);
        mPhotoImageView = (CornerImageView) this
                .findViewById(R.id.id_profile_thumbnail);
        mPhotoImageView.setOnClickListener(new PhotoClickListener());

        mLoginBtn = (TextView) findViewById(R.id.id_unlogin__btn);
        
        mLoginBtn.setText("立即登录");
        mLoginBtn.setTextColor(Color.WHITE);
        mLoginBtn.setOnClickListener(viewClickListener);

        mLogoutBtn = (TextView) findViewById(R.id.btn_logout);
        mLogoutBtn.setText(R.string.account_logout);
        mLogoutBtn.setOnClickListener(viewClickListener);
        
        // mes0:
        layout_message = (RelativeLayout) findViewById(R.id.layout_message);
        title0 = (TextView)layout_message.findViewById(R.id.id_title);
        thumbIv0 = (ImageView)layout_message.findViewById(R.id.id_thumbnail);
        redIv0 = (ImageView)layout_message.findViewById(R.id.id_wanning_badge_view);
        count0 = (TextView) layout_message.findViewById(R.id.id_wanning_badge_count_view);
        layout_message.setOnClickListener(myClickListener);
        
        // giftbag1:
        layout_giftbag = (RelativeLayout) findViewById(R.id.layout_giftbag);
        title1 = (TextView)layout_giftbag.findViewById(R.id.id_title);
        thumbIv1 = (ImageView)layout_giftbag.findViewById(R.id.id_thumbnail);
        redIv1 = (ImageView)layout_giftbag.findViewById(R.id.id_wanning_badge_view);
        count1 = (TextView) layout_giftbag.findViewById(R.id.id_wanning_badge_count_view);
        layout_giftbag.setOnClickListener(myClickListener);
        
        // collect3:
        layout_collect = (RelativeLayout) findViewById(R.id.layout_collect);
        title3 = (TextView)layout_collect.findViewById(R.id.id_title);
        thumbIv3 = (ImageView)layout_collect.findViewById(R.id.id_thumbnail);
        redIv3 = (ImageView)layout_collect.findViewById(R.id.id_wanning_badge_view);
        count3 = (TextView) layout_collect.findViewById(R.id.id_wanning_badge_count_view);
        layout_collect.setOnClickListener(myClickListener);
        
        // response4:
        layout_response = (RelativeLayout) findViewById(R.id.layout_response);
        title4 = (TextView)layout_response.findViewById(R.id.id_title);
        thumbIv4 = (ImageView)layout_response.findViewById(R.id.id_thumbnail);
        redIv4 = (ImageView)layout_response.findViewById(R.id.id_wanning_badge_view);
        count4 = (TextView) layout_response.findViewById(R.id.id_wanning_badge_count_view);
        layout_response.setOnClickListener(myClickListener);
        
        // tyweibo5:
        layout_tyweibo = (RelativeLayout) findViewById(R.id.layout_tyweibo);
        title5 = (TextView)layout_tyweibo.findViewById(R.id.id_title);
        thumbIv5 = (ImageView)layout_tyweibo.findViewById(R.id.id_thumbnail);
        redIv5 = (ImageView)layout_tyweibo.findViewById(R.id.id_wanning_badge_view);
        count5 = (TextView) layout_tyweibo.findViewById(R.id.id_wanning_badge_count_view);
        layout_tyweibo.setOnClickListener(myClickListener);
        
        tv_openAll = (TextView) findViewById(R.id.openall);      
        tv_openAll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ActivityListTyactivity.class);
				startActivity(intent); 				
			}
		});
        
        
        layout_tyactivity = findViewById(R.id.id_tyactivity);        
        layout_tyactivity.setVisibility(View.GONE);
        
        layout_tyactivityItem = findViewById(R.id.tyactivity_layout);        
        layout_tyactivityItem.setOnClickListener(openListener);
        
        im_image = (ImageView)layout_tyactivityItem.findViewById(R.id.iv_image);
        tv_title = (TextView)layout_tyactivityItem.findViewById(R.id.tv_title);
        tv_content = (TextView)layout_tyactivityItem.findViewById(R.id.tv_content);
        tv_num = (TextView)layout_tyactivityItem.findViewById(R.id.tv_num); 
        tv_date = (TextView)layout_tyactivityItem.findViewById(R.id.tv_time);
        
        btn_open = (Button)layout_tyactivityItem.findViewById(R.id.btn_open);
        
        btn_open.setOnClickListener(openListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CountUtils.onResume(this);
        mAccount = mMarketApplication.getAccount();

        initAccountInfoVeiws();
        if(mAccount.isAccountLogin() || !hasInitData){
            getTyactivityData();       
        }
        Log.d("CDY", "TYActivityAccountCenter onResume ..");
        if(mPhotoImageView != null)
        {
        	mPhotoImageView.postInvalidateDelayed(50);
        }
        QueryRunnable ru = new QueryRunnable(this);
        ru.run();
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}

    private boolean isInflatingtya = false;
    private void getTyactivityData() {
        if (!isInflatingtya) {
            isInflatingtya = true;
            httpService.getTYActivityInfo(CACHE_ID_ACTIVITY,mHandler,mAccount.getUID());
        }
    }

    private void initAccountInfoVeiws() {
        if (mAccount.isAccountLogin()) {

            Log.d("CDY", "TYActivityAccountCenter initAccountInfo is AccountLogin");
            mLoginBtn.setVisibility(View.GONE);
            mLogoutBtn.setVisibility(View.VISIBLE);
            AccountInfo accountInfo = mAccount.getAccountInfo();
            weldarixTxt.setVisibility(View.GONE);
            nameTxt.setVisibility(View.VISIBLE);
            nameTxt.setText(accountInfo.nickName);
            weldarixTxt.setText(DeviceUtil.getDeviceModel());

            Log.d("CDY", "photo=" + accountInfo.avatarUrl);
            if (!TextUtils.isEmpty(accountInfo.avatarUrl))
                mImageDownloader.download(accountInfo.avatarUrl, mPhotoImageView, ImageDownloader.IMAGE_TYPE_PORTRAIT);
        } else {
            Log.d("CDY", "TYActivityAccountCenter initAccountInfo is not AccountLogin");
            mLoginBtn.setVisibility(View.VISIBLE);
            mLogoutBtn.setVisibility(View.GONE);
            
            nameTxt.setVisibility(View.GONE);
            weldarixTxt.setVisibility(View.GONE);

            mPhotoImageView.setImageBitmap(BitmapCache.sDefaultPortrait);
        }
        title0.setText(getString(R.string.all_message));
        thumbIv0.setImageResource(R.drawable.ic_email_small);
        title1.setText(getString(R.string.all_giftbag));
        redIv1.setVisibility(View.GONE);
        thumbIv1.setImageResource(R.drawable.ic_gift);
        title3.setText(getString(R.string.all_collect));
        redIv3.setVisibility(View.GONE);
        thumbIv3.setImageResource(R.drawable.ic_favor);
        title4.setText(getString(R.string.user_reback));
        redIv4.setVisibility(View.GONE);
        thumbIv4.setImageResource(R.drawable.ic_couple_back);
        title5.setText(getString(R.string.add_tyweibo));
        redIv5.setVisibility(View.GONE);
        thumbIv5.setImageResource(R.drawable.sina_icon_small);
        refresh();
    }
    

    public void refresh() {

		if (mPersonalCenterMsgContent != null) {
			if (mPersonalCenterMsgContent.inboxMessageCount > 0
					|| mPersonalCenterMsgContent.youmengFeedbackCount > 0
					|| (mAccount.isAccountLogin() && mPersonalCenterMsgContent.personalMessageCount > 0)) {
				redIv0.setVisibility(View.VISIBLE);
				count0.setVisibility(View.VISIBLE);
			    count0.setText(String.valueOf(mPersonalCenterMsgContent.inboxMessageCount + mPersonalCenterMsgContent.personalMessageCount));
			} else {
				redIv0.setVisibility(View.GONE);
				count0.setVisibility(View.GONE);
			}

		}
	
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evnelia.market.ACTION_LOGIN_SUCCESS");
        filter.addAction("com.evnelia.market.ACTION_LOGOUT");
        filter.addAction("com.evnelia.market.ACTION_CHANGE_NICKNAME_SUCCESS");
        registerReceiver(loginSuccessReceiver, filter);
    }

    private void unregisterReceiver() {
        unregisterReceiver(loginSuccessReceiver);
    }

    private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, "TYActivityAccountCenter onReceive action=" + action);
            if (action.equals("com.evnelia.market.ACTION_LOGIN_SUCCESS")) {
                GlobalUtil.initGexinService(getApplicationContext());
                initAccountInfoVeiws();
            } else if (action.equals("com.evnelia.market.ACTION_CHANGE_NICKNAME_SUCCESS")) {
                // nickname changes need no update here
            } else if (action.equals("com.evnelia.market.ACTION_LOGOUT")) {
                Account
                        .getInstance(TYActivityAccountCenter.this.getApplicationContext())
                        .logout();
                mLogoutBtn.setVisibility(View.GONE);
                weldarixTxt.setVisibility(View.GONE);
                mPhotoImageView.setImageBitmap(BitmapCache.sDefaultPortrait);
                nameTxt.setText("未登录");
                nameTxt.setVisibility(View.GONE);
                mLoginBtn.setVisibility(View.VISIBLE);
                refresh();
                
                String where = "type=2";
		    	MessageUtil.deleteMessage(getContentResolver(), where);

		    	String key = "max_type_2_cursor_id";
				PreferenceUtil.putInt(context, key, 0);
            }
        }
    };

    OnClickListener viewClickListener  = new OnClickListener() {

        @Override
        public void onClick(View v) {
        	switch (v.getId()) {
            case R.id.id_unlogin__btn:
                goToQQWeiboLoginActivity();
                break;
            case R.id.btn_logout:
                logOut();
                break;
            
            default:
                break;
        }
        }};	

    OnClickListener myClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.putExtra("parent_type", getActivityType());
			switch (view.getId()) {
			
			case R.id.layout_message:
				intent.setClass(getApplicationContext(), ActivityMessage.class);
				break;
				
			case R.id.layout_giftbag:
				intent.setClass(getApplicationContext(), MyGiftBagDetail.class);
				break;
				
			case R.id.layout_collect:
				intent.setClass(getApplicationContext(), ActivityCollect.class);
				break;
				
			case R.id.layout_response:
				intent = new Intent(getApplicationContext(), UserRebckAcctivity.class);
				break;
				
			case R.id.layout_tyweibo:
				intent.setClass(getApplicationContext(), TYWBActivity.class);
				break;

			default:
				break;
			}
			
			startActivity(intent);
		}
    };
    

    private void processHttpResponse(Message msg) {
        try {

            HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
            Log.v(TAG, "processHttpResponse " + qr.result);
            switch (qr.requestId) {
            case CACHE_ID_ACTIVITY:
                tyactivityItem = JsonUtils.getTYActivityItem(qr.result.toString());
                if (tyactivityItem != null) {
                    layout_tyactivity.setVisibility(View.VISIBLE);
                    Log.i(TAG, "tyactivityItem != null "+ tyactivityItem.getTYActivityId());
                    if(!hasInitData){
                    	mImageDownloader.download(im_image,tyactivityItem.getImageUrl());
                        tv_title.setText(tyactivityItem.getTitle());
                        tv_content.setText(tyactivityItem.getContent());
                        tv_date.setText(TimeUtil.lastDayAndHour(tyactivityItem.getEndDate()));
                        hasInitData = true;
                        
                    }
                    tv_num.setText(tyactivityItem.getNum()+"人参加");
                    switch (tyactivityItem.getButtonState()) {
                    case 0:
                    	btn_open.setEnabled(true);
                    	btn_open.setClickable(true);
                    	btn_open.setText("我要参加");
                        break;
                    case 1:
                    	btn_open.setEnabled(true);
                    	btn_open.setClickable(true);
                    	btn_open.setText("已参加");
                        break;
                    case 2:
                    	btn_open.setEnabled(false);
                    	btn_open.setClickable(false);
                    	btn_open.setText("抽奖中");
                        break;
                    case 3:
                    	btn_open.setEnabled(true);
                    	btn_open.setClickable(true);
                    	btn_open.setText("中奖名单");
                        break;

                    default:
                        break;
                    }
                }else{
                    layout_tyactivity.setVisibility(View.GONE);
                }
                isInflatingtya = false;
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void processHttpError(Message msg) {
       
            isInflatingtya = false;
            if (!hasInitData && layout_tyactivity!=null) {
            	 layout_tyactivity.setVisibility(View.GONE);
            }
        
    }

    private OnClickListener openListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.i(TAG, "tyactivityId "+tyactivityItem.getTYActivityId());
            if (tyactivityItem != null && tyactivityItem.getTYActivityId() != -1) {
                Intent intent = new Intent();
                intent.putExtra("tyactivityId", tyactivityItem.getTYActivityId());
                intent.putExtra("tyactivityName", tyactivityItem.getTitle());
                intent.setClass(getApplicationContext(), ActivityTyactivityDetail.class);
                startActivity(intent);
            }
        }
        
    };
    

    class QueryRunnable implements Runnable {
        
        Context context;
        
        public QueryRunnable(Context context) {
            this.context = context;
        }
        
        @Override
        public void run() {

            Log.d("CDY", "QueryRunnable run");
            try {
                
                mMessageContent = MessageUtil.queryMessageContent(context, null, null);
                if (mMessageContent != null) {
                    mPersonalCenterMsgContent.inboxMessageCount = 0;
                    mPersonalCenterMsgContent.personalMessageCount = 0;
                    
                    ArrayList<MessageContent.SubInboxMessageContent> pList = mMessageContent.getSubNewsList();
                    if (pList != null && pList.size() > 0) {
                        MessageContent.SubInboxMessageContent subContent;
                        for (int i = 0; i < pList.size(); i++) {
                            subContent = pList.get(i);
                            if (!subContent.isSeen) {

                                // type 2 marks personal messages
                                if (subContent.type == 2) {
                                    mPersonalCenterMsgContent.personalMessageCount++;
                                } else {
                                    mPersonalCenterMsgContent.inboxMessageCount++;
                                }
                            }
                        }
                    }
                }
                mHandler.sendEmptyMessage(QUERY_FINISHED);

            } catch (Exception e) {

            }

        }

    }
    
    private static final int QUERY_FINISHED = 110;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
            case QUERY_FINISHED:
                refresh();
                break;
			case 0: {
				processHttpError(msg);
				break;
			}

			case 1: {
				processHttpResponse(msg);
				break;
			}
				
			default:
				break;
			}
		};
	};

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("CDY", "-------onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    }
    

	private void logOut() {
    	
    	String type = mAccount.getAccountType();
    	Log.d("CDY", "-------logOut type="+type);
    	if(type != null) {
    		SHARE_MEDIA share_media = null;
    		if(type.equals("qq")) {
    			share_media = SHARE_MEDIA.QQ;
    		} else if(type.equals("weibo")) {
    			share_media = SHARE_MEDIA.SINA;
    		}
    		
    		if(share_media != null)
    			mAccountManager.deleteOauth(share_media);
    	}
    	
    	Intent intent = new Intent();
        intent.setAction("com.evnelia.market.ACTION_LOGOUT");
        sendBroadcast(intent);
    }
	

    private void goToQQWeiboLoginActivity() {
    	Intent intent = new Intent();
        intent.setClass(this, TYActivityLogin.class);
        startActivity(intent);
    }
    
    class PhotoClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            if (!mAccount.isAccountLogin()) {
                goToQQWeiboLoginActivity();
            }
        }
    }

	@Override
	public String getActivityName() {
		return null;
	}
	
	@Override
	public String getActivityType() {
		return parentType + "16";
	}
}
