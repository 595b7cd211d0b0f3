/*
 * Runs the launch splash screen. onCreate checks the network and, on CTA builds, shows a data-flow
 * warning first; otherwise it starts an Umeng update check unless
 * UpdateUtil.canNotifyUpdateAvailableToday refuses it. The update result comes back by two routes:
 * mSplashHandler messages keyed by small integers, and a broadcast receiver registered on the
 * application context. Both routes end in showUpdateDialog or toActivityMain. toActivityMain sends
 * users whose stored guide version is below GUIDEVERSION to the guide; everyone else goes through
 * launchActivityMain, which reads the launching intent for push modes or a detail link. Child
 * screens report back through onActivityResult, which either restarts the update check or opens
 * the main screen.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.feature.ActivityAdvert;
import com.evnelia.market.activity.feature.ActivityAppDetail;
import com.evnelia.market.activity.warning.ActivityWarningDataFlow;
import com.evnelia.market.activity.warning.UmengUpdateDlg;
import com.evnelia.market.model.PushTask;
import com.evnelia.market.service.TYPushIntentService;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.UpdateTrigerUtil;
import com.evnelia.market.util.UpdateUtil;
import com.evnelia.market.widget.DialogHandler;

import java.io.File;
import java.util.HashMap;

public class ActivitySplash extends Activity  {
	private static final String TAG = "ActivitySplash";
	/**
	 * Values stored under the OEM_ACTION_TYPE preference; initOemView only tells
	 * OEM_ACTION_DEFAULT apart from the rest and hides the button bar for it.
	 */
	public static final int OEM_ACTION_DEFAULT = 0;
	public static final int OEM_ACTION_APP = 1;
	public static final int OEM_ACTION_NEWS = 2;
	public static final int OEM_ACTION_ZHUANQU = 3;
	public static final int OEM_ACTION_WEB = 4;
	/**
	 * Guide version of this build. toActivityMain shows ActivityGuide while the stored
	 * "guideVersion" preference is lower, and message 8 passes this value to the guide as an
	 * extra.
	 */
	private static final int GUIDEVERSION = 5;
	public static boolean haveShowedActivityLead = false;
	/**
	 * Preference keys that initOemView reads for the OEM splash button's type, target value and
	 * label.
	 */
	public static String OEM_ACTION_TYPE = "oemActionType";
	public static String OEM_ACTION_VALUE = "oemActionValue";
	public static String OEM_ACTION_BUTTON = "oemActionButton";
	public static String OEM_TITLE = "oemAppTitle";
	public static String OEM_PACKAGE_NAME = "oemPakcageName";
	
	public static boolean mFirstTimeAfterInstalled = false;
	/**
	 * Static flag shared across instances; while it is true, message 5 is dropped, so no update
	 * dialog appears and the flow does not move on from that message.
	 */
	public static boolean mTimerEnd = false;
	public static boolean hasShowedDialog = false;
	
	private String mFromPage;
	private int mPushId;

	private final int shortProgressInterval = 100;
	private final int longProgressInterval = 1000;

	/**
	 * Request code for the detail and topic screens opened from a push or link. When they return
	 * without RESULT_OK, onActivityResult uses it to open the main screen instead of just
	 * finishing.
	 */
	private final int PUSH_BACK_MSG = 110;

	private int mCurrentProgress = 0;
	private boolean to_link = false;
	private boolean isToBrowser;
	
	/**
	 * Changed to 666 only when an OEM action type is configured; otherwise it keeps
	 * longProgressInterval.
	 */
	private int mProgressInterval = longProgressInterval;
	private UmengUpdateDlg mUmengUpdateDlg;
	
	public boolean mDialogShowing = false;
	
	/**
	 * Cleared by message 4 once the flow heads to the main screen.
	 */
	private boolean mAllowDialogPop = true;
	
	private MarketApplication mApplication = null;
	private long splashStartTime = 0L;
	private int mGuideVersion = 0;
	
	
	/**
	 * Handles the update-check broadcast. Status 0 with a non-null UpdateResponse is the only case
	 * that shows the dialog; any other status, or no response, goes straight on to toActivityMain.
	 */
	private BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    try {
                String action = intent.getAction();
                Log.d(TAG, "onReceive action=" + action);
                if(TextUtils.equals(action, "umeng_update_check_msg_action")) { //检查更新成功
                    UpdateResponse updateInfo = UpdateUtil.getUpdateInfo();
                    if(updateInfo != null) {
                        int status = UpdateUtil.getUpdateStatus();
                        Log.d(TAG, "onReceive status=" + status);
                        if(status == 0) {
                            showUpdateDialog(updateInfo);
                        } else {
                            toActivityMain();
                        }
                    } else {
                        Log.d(TAG, "onReceive updateInfo null");
                        toActivityMain();
                    }
                }
            } catch (Exception e) {
            }
		}
	};
	
	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("umeng_update_check_msg_action");
		// Registered on the application context, so it has to be removed from that same context;
		// unRegisterReceiver does this from onDestroy.
		getApplicationContext().registerReceiver(mApplicationsReceiver, filter);
	}

	private void unRegisterReceiver() {
        try {
            if(mApplicationsReceiver != null) {
                getApplicationContext().unregisterReceiver(mApplicationsReceiver);
                // Nulling the field makes a second call skip the unregister instead of throwing.
                mApplicationsReceiver = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Message codes: 1 runs the update check, 3 checks the network, 4 goes to the main screen, 5
	 * shows an update result carried in obj, 7 opens ActivityLead, 8 opens the guide, and 9 runs
	 * the data-flow warning check.
	 */
	private Handler mSplashHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
                Log.d(TAG, "handleMessage MSG_INIT mFirstTimeAfterInstalled:" + mFirstTimeAfterInstalled);
                // If the update prompt is not allowed now, the handler posts message 4 and skips
                // the check entirely.
                if(!UpdateUtil.canNotifyUpdateAvailableToday(ActivitySplash.this, "ty_dumb_update_umeng")){
                    mSplashHandler.sendEmptyMessage(4);
                    return;
                }
                UpdateUtil.umengUpdate(getApplicationContext(), mSplashHandler);
				break;
			case 5:
				Log.d(TAG, "MSG_POP_UPGRADE"+" mAllowDialogPop"+mAllowDialogPop);
				// A null obj means there is no update to offer, so the flow continues to the main
				// screen.
				if (!mTimerEnd) {
					if (msg.obj != null) {
						UpdateResponse updateInfo = (UpdateResponse) msg.obj;
						showUpdateDialog(updateInfo);
					} else {
						toActivityMain();
					}
				}
				break;
			case 3:
				Log.d(TAG, "handleMessage MSG_NETWORK:");
				// Message 3 chains onward: offline posts 4 (main screen), online posts 9, and 9
				// leads either to the warning screen or to message 1.
				if (!NetworkUtil.isNetworkAvailable(ActivitySplash.this)) {
					GlobalUtil.shortToast(ActivitySplash.this, R.string.offline_mode);
					mSplashHandler.sendEmptyMessage(4);
				} else {
					mSplashHandler.sendEmptyMessage(9);
				}
				break;
			case 4:
				mAllowDialogPop = false;
				Log.d(TAG, "handleMessage MSG_GOTO_MAIN");
				toActivityMain();
				break;
			case 7:
				Log.d(TAG, "MSG_SHOW_LEAD");
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClass(ActivitySplash.this, ActivityLead.class);
				startActivity(intent);		
				break;
			case 8:
				Log.d(TAG, "MSG_SHOW_GUIDE");
				Intent tempIntent = new Intent(ActivitySplash.this, ActivityGuide.class);
				tempIntent.putExtra("guideVersion",GUIDEVERSION);
				startActivity(tempIntent);
				// The splash finishes here, so the guide screen takes over the rest of the
				// start-up.
				finish();
				break;
			case 9:
				// data flow warning check
			    boolean isCta = getApplicationContext().getResources().getBoolean(R.bool.IS_CTA);
                boolean showTip = PreferenceUtil.getBoolean(getApplicationContext(), "ty_usingdataflowtip_ifshow", false);
                // Same rule as in onCreate: a CTA build shows the data-flow warning until the tip
                // preference is true. The result comes back with request code 0 to
                // onActivityResult, where RESULT_OK posts message 1.
                if(!showTip && isCta) {
                    Intent dataFlowIntent = new Intent(getApplicationContext(), ActivityWarningDataFlow.class);
                    startActivityForResult(dataFlowIntent, 0);
                } else {
                    mSplashHandler.sendEmptyMessage(1);
                }
				break;
			default:
				break;
			}
		}
	};
	
	private void initYoumeng() {
	    // Umeng setup runs in the AsyncTask's background work, so onCreate carries on without
	    // waiting for it.
	    new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "initYoumeng start");
                initYoumengDetail();
                Log.d(TAG, "initYoumeng end");
                return null;
            }
	    }.execute();
    }
	
	private void initYoumengDetail() {
	    // 启动更新策略
        MobclickAgent.updateOnlineConfig(this);
        // 启动友盟推送服务
        PushAgent mPushAgent = PushAgent.getInstance(this);
        // Push is enabled only when it is off; onAppStart and the intent service class are then
        // set on every start.
        if (!mPushAgent.isEnabled()) {
            mPushAgent.enable();
        }
        mPushAgent.onAppStart();
        mPushAgent.setPushIntentServiceClass(TYPushIntentService.class);
        String device_token = UmengRegistrar.getRegistrationId(this);
        // Logs only whether a registration token exists, not the token itself.
        Log.d("splashdbg", "token registered=" + !TextUtils.isEmpty(device_token));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("app store",  "channel_name：" + getString(R.string.channel_name));
		Log.d("ActivitySplash", "onCreate");
		super.onCreate(savedInstanceState);
		
		GlobalUtil.setStartFromActivity();
		
		// The receiver and Umeng init start before the external-intent check, so they run even
		// when the activity finishes at once; onDestroy still unregisters the receiver.
		registerIntentReceivers();
		initYoumeng();
		
		// When GlobalUtil handles the launch intent, the splash closes before any layout is set.
		if(GlobalUtil.handleExternalIntent(this, getIntent())) {
			finish();
			return;
		}
		
		// Window features have to be requested before setContentView, so this order must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);

        // Resets the per-launch dialog counter to 0 on every splash start.
        PreferenceUtil.putInt(this, "dialog_times_this_time", 0);
        // The stored version code tells the first start after an install or an update.
        mFirstTimeAfterInstalled = PackageInfoUtil.checkIsSelfFirstStart(this);
		// Reads from_page and push_id from the launch intent and records the push click.
		handleIntent(getIntent());
		mApplication = (MarketApplication) getApplication();
		mDialogHandler = new DialogHandler(this);
		GlobalUtil.initAppServiceAndData(this);
		splashStartTime = System.currentTimeMillis();
		// Offline start skips both the warning and the update check; after the toast,
		// toActivityMain picks the guide or the main screen.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			GlobalUtil.shortToast(this, R.string.offline_mode);
			toActivityMain();
		} else {
		    boolean isCta = getApplicationContext().getResources().getBoolean(R.bool.IS_CTA);
            boolean showTip = PreferenceUtil.getBoolean(getApplicationContext(), "ty_usingdataflowtip_ifshow", false);
            if(!showTip && isCta) {
                Intent intent = new Intent(getApplicationContext(), ActivityWarningDataFlow.class);
                startActivityForResult(intent, 0);
            } else {
                // Same gate as message 1: when no prompt is allowed, the update check is skipped
                // and the main screen opens.
                if(!UpdateUtil.canNotifyUpdateAvailableToday(ActivitySplash.this, "ty_dumb_update_umeng")){
                    toActivityMain();
                    return;

                }
                UpdateUtil.umengUpdate(getApplicationContext(), mSplashHandler);
            }
		}
	}

	/**
	 * A VIEW intent supplies from_page and push_id as URI query parameters. Any other intent
	 * supplies only a from_page extra, and mPushId keeps its previous value, which is 0 on a fresh
	 * start. Returns false, without recording, only for a VIEW intent with no data.
	 */
	private boolean handleIntent(Intent intent) {
		String queryAction = intent.getAction();
		Log.d(TAG, "handleIntent queryAction = " + queryAction);
		if (Intent.ACTION_VIEW.equals(queryAction)) {
			Uri queryUri = intent.getData();
			if(queryUri == null) {
				return false;
			}
			mFromPage = queryUri.getQueryParameter("from_page");
			mPushId = NumberUtil.toInt(queryUri.getQueryParameter("push_id"));
		} else {
			mFromPage = intent.getStringExtra("from_page");
		}
		GlobalUtil.recordPushClick(this, mFromPage, mPushId, "pushMessage");
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CountUtils.onResume(this);
		UpdateTrigerUtil.saveStartTime(this);
		if(isToBrowser) {
			Log.d("splashdbg", "onResume");
			toActivityMain();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mUmengUpdateDlg != null) {
			mUmengUpdateDlg.dismiss();
			mUmengUpdateDlg.cancel();
			mUmengUpdateDlg = null;
		}
		unRegisterReceiver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed with no effect until mCurrentProgress passes 12; after that it sets
			// the exit signal, stops services and finishes.
			if (mCurrentProgress > 12) {
				mApplication.setExitSignal();
				GlobalUtil.stopServices(getApplicationContext());
				finish();
				ret = true;
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;

	}
	
	private DialogHandler mDialogHandler;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (mDialogHandler != null) {
			dialog = mDialogHandler.createDialog(id);
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (mDialogHandler != null) {
			mDialogHandler.prepareDialog(id, dialog);
		}
	}
	
	private int type;
	private String value;
	
	/**
	 * With no OEM type, or with an empty stored value, the button bar stays hidden and to_link is
	 * false. Otherwise the link and skip buttons are sized from the screen width, and a stored
	 * label that is empty falls back to splash_text_right.
	 */
	private void initOemView() {
		View btn_area = findViewById(R.id.splash_btn_area);
		type = PreferenceUtil.getInt(getApplicationContext(),OEM_ACTION_TYPE ,OEM_ACTION_DEFAULT);
		if(type == OEM_ACTION_DEFAULT) {
			btn_area.setVisibility(View.GONE);
			to_link = false;
		} else {
			mProgressInterval = 666;
			String btn_text = PreferenceUtil.getString(this, OEM_ACTION_BUTTON, getString(R.string.splash_text_right));
			value = PreferenceUtil.getString(this, OEM_ACTION_VALUE, null);
			
			if(TextUtils.isEmpty(value)) {
				btn_area.setVisibility(View.GONE);
				to_link = false;
			} else {
				if(TextUtils.isEmpty(btn_text)) {
					btn_text = getString(R.string.splash_text_right);
				}
				// Example for a 720 px wide screen: skip width 213 (720*0.297 = 213.84,
				// truncated), link width 331, link right margin 117, skip left margin 14, skip
				// right margin 21.
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int width_l = (int)(width *0.297);
				int width_r = (int)(width *0.46);
				
				TextView link_area = (TextView)findViewById(R.id.link_area);
				TextView skip_area = (TextView)findViewById(R.id.skip_area);
				btn_area.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams layout_r = new LinearLayout.LayoutParams(width_r,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout_r.rightMargin = (int)(width * 0.1625);
				link_area.setLayoutParams(layout_r);
				link_area.setText(btn_text);
				
				LinearLayout.LayoutParams layout_l = new LinearLayout.LayoutParams(width_l,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout_l.leftMargin = (int)(width *0.02);
				layout_l.rightMargin = (int)(width * 0.03);
				skip_area.setLayoutParams(layout_l);
				
				// Shared by both buttons. Only the link button sets to_link; both buttons hide the
				// two labels and fade the bar out over 500 ms, keeping the faded state afterwards.
				View.OnClickListener listener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.link_area) {
							to_link = true;
						}
						link_area.setVisibility(View.GONE);
						skip_area.setVisibility(View.GONE);
						AlphaAnimation alphaOutAnim = new AlphaAnimation(
								1.0f, 0.0f);
						alphaOutAnim.setDuration(500);
						alphaOutAnim.setFillAfter(true);
						btn_area.setAnimation(alphaOutAnim);
					}
				};
				link_area.setOnClickListener(listener);
				skip_area.setOnClickListener(listener);
			}
		}
	}
	
	private void toBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	
	/**
	 * The main-screen intent is started only when the launch intent is neither the splash URI nor
	 * a "page=detail" link. Exceptions are caught and printed, so a failure here leaves the splash
	 * on screen.
	 */
	private void launchActivityMain() {
		try {
			Log.d(TAG, "ActivitySplash launchActivityMain");
			
			Intent launchIntent = new Intent();
			launchIntent.setClass(this, ActivityMainV2.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			boolean tagBoolean = false;
			int mode = -1;
			if(getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
				Intent getIntent = getIntent();
				Uri httpR = getIntent.getData();
				Log.d(TAG,"httpR="+httpR);
				if(httpR != null && "tycushotapps://splash".equals(httpR.toString())) {
					tagBoolean = true;
					if(getIntent.hasExtra("msg.notification.mode")) {
						mode = getIntent.getIntExtra("msg.notification.mode", 0);
						Log.d(TAG,"mode="+mode);
						if(mode == 0) {
							pushDetailLaunch(getIntent, true);
						}else if(mode == 1) {
							pushAdvertLaunch(getIntent);
						}else {
							startActivity(launchIntent);
							PushTask.dealPush(mode, this, getIntent);
						}
					}
				}else if(httpR != null) {
					// Any other VIEW URI opens app detail only when its "page" parameter is
					// "detail"; it first logs a click event with the title and source page.
					String page = httpR.getQueryParameter("page");
					if("detail".equals(page)) {
						tagBoolean = true;
						
						String title = httpR.getQueryParameter("asset_title");
						String pkgName = httpR.getQueryParameter("package_name");
						String fromPage = httpR.getQueryParameter("from_page");
						
						HashMap<String,String> paramMap = new HashMap<String,String>();
						paramMap.put("title", title);
						paramMap.put("fromPage", fromPage);
						CountUtils.onEvent(this, "WEB_APPSTORE_DETAIL_CLICK",paramMap);
						
						goDetailLaunch(pkgName,title,fromPage);
					} 
				}
			}
			if(!tagBoolean) {
				startActivity(launchIntent);
			}
			
			// Modes 0 and 1 keep the splash alive, so onActivityResult can open the main screen
			// when the pushed screen returns; in every other case the splash finishes now.
			if(mode != 0 && mode != 1) {
				finish();
			}
		} catch(Exception e) {
	        e.printStackTrace();
	    }
	}
	
	private void toActivityMain() {
		// Example: with no stored "guideVersion" the value read is 0; since 5 > 0, message 8 shows
		// the guide and launchActivityMain is not called.
		mGuideVersion = PreferenceUtil.getInt(this, "guideVersion", 0);
		if(GUIDEVERSION > mGuideVersion) {
			mSplashHandler.sendEmptyMessageDelayed(8, 0);
			return;
		}
		launchActivityMain();
	}
	
	 /**
     * 跳转到具体应用详情
     */
    private void pushDetailLaunch(Intent arguIntent,boolean isUmengPush) {
        // Opens app detail for a push, copying the package name, title and any push-track extra.
        // parent_type "13" marks the push source, and search_type 6 is added only for Umeng
        // pushes.
        try {
            Intent intent = new Intent();
            intent.setClassName(this, ActivityAppDetail.class.getName());
            intent.putExtra("package_name", arguIntent.getStringExtra("package_name"));
            intent.putExtra("asset_title", arguIntent.getStringExtra("asset_title"));
            intent.putExtra("parent_type", "13");
            if(arguIntent.hasExtra("msg.push.track")) {
                intent.putExtra("msg.push.track", arguIntent.getStringExtra("msg.push.track"));
            }
            if(isUmengPush) {
            	intent.putExtra("search_type", 6);
            }
            startActivityForResult(intent, PUSH_BACK_MSG);
        } catch (Exception e) {}
    }
    

    /**
     * 跳转到具体应用详情
     */
    private void goDetailLaunch(String pkgName,String title,String fromPage) {
            // Opens app detail for a web link, using parent_type "24" instead of the push value
            // "13".
            Intent intent = new Intent();
            intent.setClassName(this, ActivityAppDetail.class.getName());
            intent.putExtra("package_name", pkgName);
            intent.putExtra("asset_title", title);
            intent.putExtra("parent_type", "24");
            startActivityForResult(intent, PUSH_BACK_MSG);
    }
    
    
    /**
     * 跳转到专区界
     */
    private void pushAdvertLaunch(Intent arguIntent) {
        // Opens the topic screen for a push; topic_id defaults to 0 when the extra is missing.
        try {
            Intent intent = new Intent();
            intent.setClassName(this, ActivityAdvert.class.getName());
            int topicId = arguIntent.getIntExtra("topic_id", 0);
            String topicName = arguIntent.getStringExtra("topic_name");
            Log.i(TAG, "pushAdvertLaunch topicId=" + topicId + " topicName=" + topicName);
            intent.putExtra("topic_id", topicId);
            intent.putExtra("topic_name", topicName);
            intent.putExtra("topic_type", 251);
            intent.putExtra("parent_type", "13");
            if(arguIntent.hasExtra("msg.push.track")) {
                Log.i(TAG, "pushAdvertLaunch has MSG_PUSH_TRACK");
                intent.putExtra("msg.push.track", arguIntent.getStringExtra("msg.push.track"));
            }
            startActivityForResult(intent,PUSH_BACK_MSG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("splashdbg", "splash onActivityResult resultCode=" + resultCode + " " + requestCode );
        // RESULT_OK from any child, including the data-flow warning, restarts the flow at message
        // 1 (the update check). Any other result finishes the splash; for PUSH_BACK_MSG it first
        // opens the main screen.
        if(resultCode == RESULT_OK) {
            mSplashHandler.sendEmptyMessage(1);
        } else {
            Log.d("splashdbg", "splash onActivityResult finish");
            if(requestCode == PUSH_BACK_MSG) {
                // The main screen is started 50 ms later on mSplashHandler rather than directly
                // inside the callback.
                mSplashHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent launchIntent = new Intent();
                        launchIntent.setClass(ActivitySplash.this, ActivityMainV2.class);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                        finish();
                    }
                }, 50);
            } else {
                finish();
            }

        }

    }
	
    /**
     * Only one dialog is built per activity and it is reused. It is told whether a downloaded APK
     * file exists, and show is skipped while it is already showing. onDestroy dismisses it and
     * clears the field.
     */
    private void showUpdateDialog(UpdateResponse updateInfo) {
        // An ignored version shows no dialog and goes straight to the main flow.
        if (!UmengUpdateAgent.isIgnore(this, updateInfo)) {
            File file = UmengUpdateAgent.downloadedFile(this, updateInfo);
            boolean downLoadGoodApk = (file != null && file.exists());
            if (mUmengUpdateDlg == null) {
                mUmengUpdateDlg = new UmengUpdateDlg(this, mSplashHandler, updateInfo, downLoadGoodApk, file);
            }
            if (!mUmengUpdateDlg.isShowing()) {
                mUmengUpdateDlg.show();
            }
        } else {
            toActivityMain();
        }
    }
}
