/*
 * Shows one app's detail page: a screenshot gallery, a short or full description with update
 * notes, a permission list, gift bag codes, and like/dislike requests. The host activity passes an
 * Asset through setAsset; updateViews fills the views only once, and only after onViewCreated has
 * run. Server replies and screenshot downloads all arrive on mHttpHandler and are sorted by
 * msg.what. 0 means an error, 1 means a response, and 99–103 carry a screenshot index.
 * mScreenShorts holds downloaded screenshots that ScreenImageAdapter reads. The gift bag section
 * keeps parallel view lists that must be cleared together with the table rows before each rebuild.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.account.TYActivityLogin;
import com.evnelia.market.activity.comment.CommentContant;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.GiftBagBean;
import com.evnelia.market.model.GiftBagItemBean;
import com.evnelia.market.model.TYCommentItem;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.DensityUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.widget.AppSecurityPermissions;
import com.evnelia.market.widget.DialogWarning;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host must be an ActivityAppDetail, because onCreate casts getActivity() to it and later code
 * reads its isNeedSetupButton flag and getPage().
 */
public class FragmentAppDetail extends Fragment
{
	private static final String TAG = FragmentAppDetail.class.getSimpleName();
	/**
	 * These two strings are stored as view tags on the expand icons. "expand" marks a section that
	 * is collapsed now and will open on the next click; "collapse" marks an open section.
	 */
	private static final String TAG_COLLAPSE = "collapse";
	private static final String TAG_EXPANDABLE = "expand";
	private static final int REQUEST_ID_GETCOMMENLIST = 109;
	/**
	 * Request ids travel with each HttpService call and come back in QueuedRequest.requestId.
	 * processHttpResponse and processHttpError switch on them.
	 */
	private final int CACHE_ID_CHECK_LIKE_STATE = 105;
	private final int CACHE_ID_REQUEST_LIKE = 106;
	private final int CACHE_ID_REQUEST_DISLIKE = 107;
	/**
	 * onActivityResult matches this code to replay a like or dislike after login.
	 */
	private final int REQ_CODE_FOR_LOGIN = 110;
	private static final int STATUS_LIKE = 0;
	private static final int STATUS_DISLIKE = 1;
	/**
	 * reqLike maps ACTION_TYPE_LIKE to CACHE_ID_REQUEST_LIKE. Any other action type maps to
	 * CACHE_ID_REQUEST_DISLIKE.
	 */
	private static final int ACTION_TYPE_LIKE = 1;
	private static final int ACTION_TYPE_DISLIKE = 0;
	private ActivityAppDetail activity;
	private Context mContext;
	private Asset mAsset;
	private MarketApplication mMarketApplication;
	private LayoutInflater inflater;
	private ImageDownloader mImageDownloader;
	private ScreenImageAdapter mScreenAdapter;
	private HttpService mHttpService;
	private LinearLayout mGalleryLayout;
	public GridView mScreenGallery;
	private View emptyView;
	public HorizontalScrollView mGallyView;
	private View mGalleryLoadingIndicator;
	private LinearLayout permissionContainer;
	private View permissionView;
	private ImageView expandPermissions;
	/**
	 * Set when a like or dislike request is sent, and cleared when its response or error arrives.
	 * reqLike returns early while it is set, so at most one such request is in flight.
	 */
	private boolean requestingFlag = false;
	private int currentLikeStatus = -1;
	private String parentType;
	/**
	 * Both flags gate updateViews. The views are filled only when the view exists and setup has
	 * not yet run.
	 */
	private boolean hasCreatedView = false;
	private boolean hasSetupView = false;
	private Handler mHttpHandler;

	/**
	 * Number of screenshot columns actually shown, capped at 5 by retrieveScreenShort.
	 */
	private int mImageCounts;
	/**
	 * Screenshot index maps to drawable. Downloads store under msg.what minus 99 (0–4), and
	 * initSnapshot adds placeholders under -1 and -2. It becomes null when the asset has no
	 * screenshots, which makes ScreenImageAdapter.getCount return 0.
	 */
	private ConcurrentHashMap<Integer, Drawable> mScreenShorts;
	private ImageView iv_descriptionTag;
	private TextView tv_description;
	private TextView tv_descVersion;
	private TextView tv_descLastDate;
	private TextView tv_descDownloadCount;
	private TextView tv_descCategory;
	private LinearLayout layout_description_Container;
	private RelativeLayout layout_description_Tail;

	private View permissionsLay;
	private ScrollView scrollView;

	private TextView tv_description_all;
	private TextView tv_description_update;

	private TextView tv_more;
	private TextView tv_update_title;

	/**
	 * Inflated once and reused by later onCreateView calls. onDestroyView detaches it from its
	 * parent so it can be attached again.
	 */
	private View freagmentView;
	/***************setup gift bag **/
	private GiftBagItemBean myGiftBags;
	private TableLayout tablelayout_giftbag ;
	/**
	 * Entry i in each of these lists belongs to row i of tablelayout_giftbag. The second loop of
	 * processGiftBagsHandler relies on that index alignment.
	 */
	private ArrayList<LinearLayout> layout_giftbag_hasdraw;
	private ArrayList<TextView> tv_endtimes;
	private ArrayList<TextView> tv_codes;
	private ArrayList<TextView> tv_descs;
	private ArrayList<TextView> tv_durations;
	private ArrayList<TextView> tv_nums;
	private ArrayList<TextView> btn_draws;
	private TextView tv_giftbag_title;	
	private ImageView iv_giftbag_line;
	/**
	 * Request id for a draw-gift-bag call. It is passed to drawGiftBagRequst and handled in
	 * processHttpResponse.
	 */
	protected static final int DRAW_GIFTBAG = 251;
	private static final int PACKAGE_STRATEGY_LIST = 111;
	private static final int PACKAGE_GIFTBAGS_LIST  = 108;
	
	private View.OnClickListener descriptionClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			v.getId();
			ClientLogger.addActionDetailMoreDescriptionLog(activity, activity.getPage());
		}
	};
		
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getActivity() is already attached here, so the cast and the lookups of the application,
		// image downloader and HttpService can be done once for the fragment's life.
		activity = (ActivityAppDetail) getActivity();
		mContext = activity;
		mMarketApplication = (MarketApplication) activity.getApplication();
		mImageDownloader = mMarketApplication.getImageDownloader();
		inflater = LayoutInflater.from(mContext);
		mHttpService = HttpService.getInstance(activity);
		// An initial capacity of 5 matches the most screenshots retrieveScreenShort will download.
		mScreenShorts = new ConcurrentHashMap<Integer, Drawable>(5);
		
		// The no-argument Handler binds to the Looper of the thread running onCreate. That is the
		// main thread, so every handler below may touch views directly.
		mHttpHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 0:
					processHttpError(msg);
					break;
				case 1:
					processHttpResponse(msg);
					break;
				// screenshot downloads use 99 + index as message id
				case 99:
				case 100:
				case 101:
				case 102:
				case 103:
				{
					processImageResponse(msg);
					break;
				}
				default:
					break;
				}
			}

		};
		
		// An empty bean so myGiftBags is not null before any list arrives. updateViews resets it
		// to null before it requests a new list.
		myGiftBags =new GiftBagItemBean();
		Log.i("FragmentAppDetail", "onCreate --- giftBags");
			
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflating and wiring views only on the first call keeps listeners and view references
		// stable across view re-creation.
		if (freagmentView == null)
		{
			freagmentView = inflater.inflate(R.layout.fragment_app_detail2, container, false);
			setupViews(freagmentView);
		}
		
		return freagmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{

		// The flag is set before updateViews runs. updateViews ignored any asset passed through
		// setAsset before the view existed, so this call applies it now.
		hasCreatedView = true;
		updateViews(mAsset);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Only clears the host activity's flag; nothing else is rebuilt on resume.
		if (activity.isNeedSetupButton)
		{
			activity.isNeedSetupButton = false;
		}
		
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void  onDestroyView(){
		super.onDestroyView();
		// The cached view is removed from its old parent because onCreateView returns the same
		// instance, and a view cannot have two parents.
		if(freagmentView != null){
			((ViewGroup)freagmentView.getParent()).removeView(freagmentView);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
			
		if (mScreenShorts != null)
			mScreenShorts.clear();
	}

	/**
	 * 服务器应答错误
	 * 
	 * @param msg
	 */
	protected void processHttpError(Message msg)
	{
		// Only like and dislike failures need handling here: clearing requestingFlag lets the user
		// try again. Other request errors are dropped.
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;

		switch (qr.requestId)
		{
		case CACHE_ID_REQUEST_LIKE:
		case CACHE_ID_REQUEST_DISLIKE:
			requestingFlag = false;
			break;

		default:
			break;
		}
	}

	/**
	 * 服务器应答成功
	 * 
	 * @param msg
	 */
	protected void processHttpResponse(Message msg)
	{
		HttpManager.QueuedRequest qr = null;
		Object[] objects;
		int result;
		String message;

		qr = (HttpManager.QueuedRequest) msg.obj;

		switch (qr.requestId)
		{
		case CACHE_ID_REQUEST_LIKE:
		{
			requestingFlag = false;
			// getReqLikeResult gives the result code at index 0 and a message at index 1. A code
			// other than 1 that matches either expiry constant broadcasts the logout action. The
			// message is toasted whether or not the request succeeded.
			objects = JsonUtils.getReqLikeResult((String) qr.result);
			if (objects != null && objects[0] != null && objects[1] != null)
			{
				result = (Integer) objects[0];
				message = (String) objects[1];
				if (result != 1)
				{
					if (result == CommentContant.WEIBO_TOKEN_EXPIRED || result == CommentContant.YYH_TICKET_EXPIRED)
					{
						Intent intent = new Intent();
						intent.setAction("com.evnelia.market.ACTION_LOGOUT");
						mContext.sendBroadcast(intent);
					}
				}
				GlobalUtil.shortToast(mContext, message);
			}
		}
			break;
			
		case CACHE_ID_REQUEST_DISLIKE:
		{
			requestingFlag = false;
			objects = JsonUtils.getReqLikeResult((String) qr.result);
			if (objects != null && objects[0] != null && objects[1] != null)
			{
				result = (Integer) objects[0];
				message = (String) objects[1];
				if (result != 1)
				{
					if (result == CommentContant.WEIBO_TOKEN_EXPIRED || result == CommentContant.YYH_TICKET_EXPIRED)
					{
						Intent intent = new Intent();
						intent.setAction("com.evnelia.market.ACTION_LOGOUT");
						mContext.sendBroadcast(intent);
					}
				}
				GlobalUtil.shortToast(mContext, message);
			}
		}
			break;
		case PACKAGE_GIFTBAGS_LIST:
		{	
			Log.v("FragmentAppDetail", "processHttpResponse " + (String) qr.result + " requestedId " + qr.requestId);
			GiftBagItemBean giftBagItemBean = null;
			// getGiftBag returns the bean at index 1 and a Boolean at index 2. A false Boolean
			// logs the account out. The bean still replaces myGiftBags and is rendered; a null
			// bean leaves the section hidden.
			objects = JsonUtils.getGiftBag(mContext,(String) qr.result);
			if(objects!=null)
			{
				if (!((Boolean) objects[2]))
				{
					Account.getInstance(mContext).logout();
				}
			}

			if(objects != null && objects.length >= 1)
			{
				giftBagItemBean = (GiftBagItemBean) objects[1];
				myGiftBags = giftBagItemBean;
			}
			processGiftBagsHandler(giftBagItemBean);
			break;
		}

		case DRAW_GIFTBAG:
		{
			// These defaults apply when drawGiftBag returns null. isSuccess false and a non-null
			// empty myCode send the call into the already-drawn branch with gift id "-1", which
			// matches no entry.
			Boolean isSuccess=false;
			String myCode = "";
			String errors="";
			int giftId=-1;
			String packageName="";
			objects = JsonUtils.drawGiftBag(mContext,(String) qr.result);
			
			// The parsed array is laid out as index 1 success flag, 2 code, 3 error text, 4
			// package name, 5 gift id.
			if(objects!= null && objects.length >= 2 )
			{
				isSuccess = ((Boolean) objects[1]);
				myCode = (String) objects[2];
				errors = (String) objects[3];
				packageName = (String) objects[4];
				giftId =   (Integer) objects[5];
			}
			// The gift id is turned into text because GiftBagBean.id is compared with equals
			// against strings.
			String strGiftId = String.valueOf(giftId);
			processDrawGiftBagHandler(isSuccess, myCode, packageName,
					strGiftId, errors);
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Success stores the code on the entry whose id matches and redraws, so that row shows its
	 * code. A failure that still carries a code stores it the same way and toasts the server's
	 * error text. A failure with a null code logs the account out and shows the gift bag login
	 * error.
	 */
	private void processDrawGiftBagHandler(Boolean isSuccess,String myCode, String packageName, String giftId,String errors)
	{		
		if(isSuccess)
		{	/*领取成功*/
			Log.i(TAG, "领取成功，显示返回码");
			int size = myGiftBags.listdata.size();
			for(int i = 0 ;i <size ;i++)
			{
				if(myGiftBags.listdata.get(i).id.equals(giftId))
				{
					myGiftBags.listdata.get(i).code = myCode;
				}
			}
			// processGiftBagsHandler only appends rows and list entries. Without this clearing,
			// index i would point at rows from the previous render and the table would hold
			// duplicate rows.
			layout_giftbag_hasdraw.clear();
			tv_endtimes.clear();
			tv_codes.clear();
			tv_descs.clear();
			tv_durations.clear();
			tv_nums.clear();
			btn_draws.clear();
			tablelayout_giftbag.removeAllViews();
			processGiftBagsHandler(myGiftBags);
			return;
		}else 
		{
			/*领取失败*/
			if(myCode!= null)
			{	
				Log.i(TAG, "领取失败，原因是用户已领取，显示返回码");
				Toast.makeText(mContext, errors, Toast.LENGTH_SHORT).show();
				/*显示错误*/
				int size = myGiftBags.listdata.size();
				for(int i = 0 ;i <size ;i++)
				{
					if(myGiftBags.listdata.get(i).id.equals(giftId))
					{
						myGiftBags.listdata.get(i).code = myCode;
					}
				}	
				layout_giftbag_hasdraw.clear();
				tv_endtimes.clear();
				tv_codes.clear();
				tv_descs.clear();
				tv_durations.clear();
				tv_nums.clear();
				btn_draws.clear();
				tablelayout_giftbag.removeAllViews();	
				processGiftBagsHandler(myGiftBags);
			}else
			{
				/*显示登陆失败*/
				Log.i(TAG, "领取失败，显示失败原因");
				Account.getInstance(mContext).logout();
				Toast.makeText(mContext, R.string.account_error_giftbag, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * Renders in two passes. The first inflates one TableRow per gift bag and collects its
	 * subviews into the parallel lists. The second fills each row by index: a row with no code
	 * shows the remaining count and a draw button, and a row with a code shows its end time, the
	 * code and a copy button.
	 */
	private void processGiftBagsHandler(GiftBagItemBean giftBags)
	{
		if(giftBags!=null )
		{
			if(giftBags.listdata.size() > 0)
			{
				iv_giftbag_line.setVisibility(View.VISIBLE);
				tv_giftbag_title.setVisibility(View.VISIBLE);
				
				ArrayList<GiftBagBean> giftbagList = new ArrayList<GiftBagBean>();
				giftbagList = giftBags.listdata;
				final int num =giftbagList.size();
				Log.i("dev", "processGiftBagsHandler " + num);
				for (int i = 0; i < num; i++) {					
					tablelayout_giftbag.setVisibility(View.VISIBLE);
					TableRow tr = new TableRow(mContext);
					// Each inflated item carries its own title. That title is hidden because the
					// section shows tv_giftbag_title once above all rows.
					tr.addView(inflater.inflate(R.layout.asset_detail_giftbag_item, null),new TableRow.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					tr.setGravity(Gravity.CENTER_VERTICAL);					
					layout_giftbag_hasdraw.add((LinearLayout)tr.findViewById(R.id.giftbag_hasdraw_layout));				
					tr.findViewById(R.id.tv_giftbag_title).setVisibility(View.GONE);
					tv_descs.add((TextView)tr.findViewById(R.id.giftbag_description));
					tv_durations.add((TextView)tr.findViewById(R.id.duration));
					tv_nums.add((TextView)tr.findViewById(R.id.giftbagnum));
					btn_draws.add((TextView)tr.findViewById(R.id.btn_draw_giftbag));								
					tablelayout_giftbag.addView(tr,new TableLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));									
				}
				
				for(int i=0;i<num;i++)
				{
					tablelayout_giftbag.getChildAt(i).setVisibility(View.VISIBLE);
					final LinearLayout layout = layout_giftbag_hasdraw.get(i);
					final TextView tv_drawGiftbagCode=(TextView) layout.findViewById(R.id.giftbag_giftcode_tv);
					final TextView tv_drawGiftbagEndtime =(TextView) layout.findViewById(R.id.giftbag_endtime_tv);	
					final int drawstate = giftbagList.get(i).drawstate;
					final String mCode = giftbagList.get(i).code;
					// A final copy of i lets the click handler disable the button of its own row.
					final int k = i; 
					
					tv_descs.get(i).setText(giftbagList.get(i).desc);
					tv_durations.get(i).setText(giftbagList.get(i).duration);
					
					// The button is reset here because every render builds fresh rows, and a row
					// must not keep the disabled "drawing" state of an earlier request.
					btn_draws.get(i).setEnabled(true);							
					btn_draws.get(i).setText(R.string.btn_draw);
					if(mCode == null || mCode.equals("") )
					{	
						/**
						 * 未领取
						 */
						layout.setVisibility(View.GONE);
						final String giftId = giftbagList.get(i).id;
						final String packageName = giftBags.mAsset.pkgName;
												
						// The label reads "剩余N份" (N remaining), with N taken from the entry's num.
						tv_nums.get(i).setText("剩余"+giftbagList.get(i).num+"份");	
						
						btn_draws.get(i).setEnabled(true);
						btn_draws.get(i).setOnClickListener(new View.OnClickListener() 																							
						{
							
							@Override
							public void onClick(View v)
							{
							
								/**
								 * 判断登录
								 */
								if(NetworkUtil.isNetworkAvailable(mContext))
								{
									if(Account.getInstance(mContext).isAccountLogin())
									{
										// Disabling the button and showing the drawing text blocks
										// repeated draws until the response rebuilds the rows.
										btn_draws.get(k).setEnabled(false);
										btn_draws.get(k).setText(R.string.btn_drawing);
										mHttpService.drawGiftBagRequst(Account.getInstance(mContext), giftId,
												packageName,  DRAW_GIFTBAG, mHttpHandler,
												false);
												
									}else
									{   
							            DialogWarning dialog = new DialogWarning(mContext);
							            dialog.setTitle(mContext.getString(R.string.giftbag_title));
							            dialog.setCanceledOnTouchOutside(true);
							            dialog.setMessage(mContext.getString(R.string.giftbag_content)); 
						                dialog.setOnOkListener(R.string.btn_login, new DialogWarning.OnOkListener() {
			            	                  
									                @Override
									                public void onOk(DialogWarning dialog) {     
									                	
									                   Intent intent = new Intent();  
									                   intent.setClass(mContext, TYActivityLogin.class);
									                   mContext.startActivity(intent); 
									                }					
									              });
						                dialog.setOnCancelListener(R.string.cancel, null);
						                dialog.show();
									}
								}else
								{
									Toast.makeText(mContext, R.string.network_error_giftbag, Toast.LENGTH_SHORT).show();
								}
							}
						});		
					}else
					{	
						/**
						 * 已领取，显示领取离开信息
						 * 
						 */
						layout.setVisibility(View.VISIBLE);
						tv_drawGiftbagEndtime.setText(giftbagList.get(i).endtime);
						tv_drawGiftbagCode.setText(giftbagList.get(i).code);
						tv_nums.get(i).setVisibility(View.GONE);
						btn_draws.get(i).setVisibility(View.GONE);
						layout.findViewById(R.id.giftbag_copy_btn).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The code shown in the row is copied trimmed, then the code
								// itself is toasted as confirmation.
								copyCode(tv_drawGiftbagCode.getText().toString(),mContext);
								Toast.makeText(mContext, tv_drawGiftbagCode.getText(), Toast.LENGTH_SHORT).show();
							}
						});
					}					
				}				
			}
		}	
	}
	
	
	
	/** 
	  * 复制内容到剪贴板  
	  * @param content  
	  * @param context  
	  */ 
	@SuppressWarnings("deprecation")
	public void copyCode(String content,Context context)
	{   	
		Log.i(TAG,  content + "SDK版本:"
						+ Build.VERSION.SDK + ",系统版本:"
						+ Build.VERSION.RELEASE + "");
			
		if(Build.VERSION.SDK_INT > 11){
			ClipboardManager c = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);  
			c.setText(content.trim()); 
		}else{
			android.text.ClipboardManager c = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);  
			c.setText(content.trim()); 
		} 
	} 
	
	
	
	/**
	 * Only a successful return from the login request is handled. It refreshes the like state and,
	 * when the result carries an "actionType" extra of 0 or more, sends that like or dislike
	 * again. The default of -1 means no action is pending.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == REQ_CODE_FOR_LOGIN)
			{
				checkLikeState();

				int actionType = data.getIntExtra("actionType", -1);
				if (actionType >= 0)
				{				
					reqLike(actionType);
				}
			}
		}
	}

	/**
	 * The message id minus 99 gives the screenshot index; for example, what 101 stores under index
	 * 2. A bitmap is kept only when the response's id equals the current asset's id, so downloads
	 * started for another asset are dropped. The adapter is refreshed on every bitmap response.
	 */
	protected void processImageResponse(Message msg)
	{
		if (msg.obj != null)
		{
			ImageDownloader.ImageResponse response = (ImageDownloader.ImageResponse) msg.obj;
			if (response.bitmap != null)
			{
				BitmapDrawable icon = new BitmapDrawable(response.bitmap);
				
				if (response.id == mAsset.id)
				{
					mScreenShorts.put(msg.what - 99, icon);
				}
			
				if (mImageDownloader.isAllowImage())
				{
					mGalleryLoadingIndicator.setVisibility(View.GONE);
					mGallyView.setVisibility(View.VISIBLE);
				}

				mScreenAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Lookup order matters: scrollView, mGallyView, mGalleryLayout and mScreenGallery must be
	 * found before initSnapshot, which uses all of them. The gift bag lists are also created here,
	 * and updateViews clears them only after hasCreatedView is set.
	 */
	private void setupViews(View v)
	{
		scrollView = (ScrollView) v.findViewById(R.id.asset_info_gallery);
		/*GallyView*/
		mGallyView= (HorizontalScrollView) v.findViewById(R.id.galleryScroll);
		mGalleryLoadingIndicator = v.findViewById(R.id.gallery_loading_indicator);
		mGalleryLayout = (LinearLayout) v.findViewById(R.id.layout_wd);
		mScreenGallery = (GridView) v.findViewById(R.id.gallery);
		emptyView = v.findViewById(R.id.gallery_empty);
		initSnapshot();
		
		/*giftbag*/
		tablelayout_giftbag = (TableLayout) v.findViewById(R.id.giftbag_tablelayout);
		iv_giftbag_line = (ImageView) v.findViewById(R.id.giftbab_line);
		tv_giftbag_title = (TextView) v.findViewById(R.id.giftbag_titile);
		layout_giftbag_hasdraw = new ArrayList<LinearLayout>();
		tv_endtimes = new ArrayList<TextView>();
		tv_codes = new ArrayList<TextView>();
		tv_descs = new ArrayList<TextView>();
		tv_durations = new ArrayList<TextView>();
		tv_nums = new ArrayList<TextView>();
		btn_draws = new ArrayList<TextView>();
		
		
		// 介绍 最近更新
		iv_descriptionTag = (ImageView) v.findViewById(R.id.iv_expandTag);
		tv_description = (TextView) v.findViewById(R.id.et_description);
		tv_descVersion = (TextView) v.findViewById(R.id.tv_descVersionValue);
		tv_descLastDate = (TextView) v.findViewById(R.id.tv_lastDateValue);
		tv_descDownloadCount = (TextView) v.findViewById(R.id.tv_downloadCountValue);
		tv_descCategory = (TextView) v.findViewById(R.id.tv_categoryValue);
		layout_description_Container = (LinearLayout) v.findViewById(R.id.description_container);
		layout_description_Tail = (RelativeLayout) v.findViewById(R.id.layout_descriptionTail);

		
		// The description starts collapsed, which matches setupDescriptionView hiding
		// layout_description_Container.
		iv_descriptionTag.setTag(TAG_EXPANDABLE);
		layout_description_Tail.setOnClickListener(descriptionViewOnClickListener);
		
		
		
		tv_more = (TextView) v.findViewById(R.id.tv_more);
		
		layout_description_Container.setOnClickListener(descriptionViewOnClickListener);
		tv_description.setOnClickListener(descriptionViewOnClickListener);

		tv_description_all = (TextView) v.findViewById(R.id.tv_description_all);
		tv_description_update = (TextView) v.findViewById(R.id.tv_description_update);
		tv_update_title = (TextView)v.findViewById(R.id.tv_update_title);
		tv_description_all.setOnClickListener(descriptionViewOnClickListener);
		tv_description_update.setOnClickListener(descriptionViewOnClickListener);
		tv_update_title.setOnClickListener(descriptionViewOnClickListener);
		
		// 权限
		permissionContainer = (LinearLayout) v.findViewById(R.id.permissions_container);
		expandPermissions = (ImageView) v.findViewById(R.id.expand_permissions);
		permissionsLay = v.findViewById(R.id.permissions_lay);
		// The permission list also starts collapsed; setupPermissionView adds its view as GONE to
		// match.
		expandPermissions.setTag(TAG_EXPANDABLE);
		permissionsLay.setOnClickListener(permisstionViewOnClickListener);
		permissionContainer.setOnClickListener(permisstionViewOnClickListener);
	
	}
	
	

	/**
	 * Toggles between the two tags and icons and shows or hides permissionView. On expand, the
	 * scroll is posted so it runs after the next layout pass, when the newly visible list has its
	 * size. The scroll then brings permissionsLay to the top.
	 */
	private View.OnClickListener permisstionViewOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			String tag = (String) expandPermissions.getTag();
			if (tag.equals(TAG_EXPANDABLE))
			{
				expandPermissions.setTag(TAG_COLLAPSE);
				expandPermissions.setImageResource(R.drawable.navigation_collapse);
				if (permissionView != null)
					permissionView.setVisibility(View.VISIBLE);
				
				scrollView.post(new Runnable() {
				    @Override
				    public void run() {
				    	scrollView.scrollTo(0, permissionsLay.getTop()); 
				    }
				});
			}
			else if (tag.equals(TAG_COLLAPSE))
			{
				expandPermissions.setTag(TAG_EXPANDABLE);
				expandPermissions.setImageResource(R.drawable.navigation_expandable);
				if (permissionView != null)
					permissionView.setVisibility(View.GONE);
			}
		}
		
	};

	/**
	 * When expanded, the short tv_description is hidden and the container with the full text and
	 * update notes is shown, with "收起" (collapse) as the label. Collapsing reverses this and sets
	 * the label to "全部" (all). Every description view shares this listener, so a click on any of
	 * them toggles the same state.
	 */
	private View.OnClickListener descriptionViewOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			String tag = (String) iv_descriptionTag.getTag();
			if (tag.equals(TAG_EXPANDABLE))
			{
				iv_descriptionTag.setTag(TAG_COLLAPSE);
				iv_descriptionTag.setImageResource(R.drawable.navigation_collapse);
				tv_more.setText("收起");
				tv_description.setVisibility(View.GONE);
				if (layout_description_Container != null)
					layout_description_Container.setVisibility(View.VISIBLE);
			}
			else if (tag.equals(TAG_COLLAPSE))
			{
				iv_descriptionTag.setTag(TAG_EXPANDABLE);
				iv_descriptionTag.setImageResource(R.drawable.navigation_expandable);
				tv_description.setVisibility(View.VISIBLE);
				tv_more.setText("全部");
				if (layout_description_Container != null)
					layout_description_Container.setVisibility(View.GONE);
			}
		}
	};


	/**
	 * Runs once per fragment instance because updateViews checks hasSetupView. That once-only rule
	 * matters here: setupPermissionView adds a new child to permissionContainer on each call.
	 */
	private void setupAppInfo(Asset mAsset)
	{
		retrieveScreenShort();//下载应用截图
		setGiftBagInfo(mAsset);
		setupDescriptionView();
		checkLikeState();
		setupPermissionView();
		hasSetupView = true;
	}

	private void setCommentInfo(Asset mAsset){
		getComments(mAsset);
	}
	private void getComments(Asset myAsset){
		if(myAsset.pkgName != null){
			if (myAsset.pkgName == ""){
				return;
			}			
		}

	}

	/**
	 * Both tv_description and tv_description_all receive the same trimmed description or the
	 * no-description text. The update title and body are shown only when getAssetUpdateInfoMsg
	 * returns non-empty text.
	 */
	private void setupDescriptionView()
	{
		tv_descVersion.setText(getAssetVersionLabel());
		tv_descLastDate.setText(getAssetLastUpdateLabel());
		tv_descDownloadCount.setText(getAssetDownloadsInfo(mAsset.downloadCountMin , mAsset.downloadCountMax));
		tv_descCategory.setText(mAsset.categoryName);
		
		tv_description_all.setText(getAssetDescription());
		layout_description_Container.setVisibility(View.GONE);
		
		String updateinfo = getAssetUpdateInfoMsg();
		if(!TextUtils.isEmpty(updateinfo)){
			tv_update_title.setVisibility(View.VISIBLE);
			tv_description_update.setVisibility(View.VISIBLE);
			tv_description_update.setText(updateinfo);
		}else{
			tv_update_title.setVisibility(View.GONE);
			tv_description_update.setVisibility(View.GONE);
		}		
		tv_description.setText(getAssetDescription());
	}
	
	/**
	 * A gift bag request goes out only for assets flagged hasGiftBag; otherwise the section keeps
	 * its layout visibility.
	 */
	private void setGiftBagInfo(Asset mAsset)
	{
		Log.i("FragmentAppDetail", "setGiftBagInfo   giftBag");
		if(mAsset.hasGiftBag)
		{
			
			Log.i(TAG, "setGiftBagInfo has= true");
			getGiftBags(mAsset);
		}
				
	}
	/**
	 * A null or empty package name sends no request. A logged-in account is passed so the server
	 * can match the user's own codes; otherwise null is passed. The reply arrives on mHttpHandler
	 * as PACKAGE_GIFTBAGS_LIST.
	 */
	private void getGiftBags(Asset myAsset)
	{
		if (myAsset.pkgName == null || myAsset.pkgName.equals(""))
		{
			return;
		}
		new GiftBagItemBean();
		{
			Account account = Account.getInstance(mContext);
			boolean islongin = account.isAccountLogin();
			if(islongin)
			{
				
				mHttpService.getGiftBagsByAccountAndPackageName(Account.getInstance(mContext),
					 myAsset, PACKAGE_GIFTBAGS_LIST, mHttpHandler,false);
				
			}else
			{
				mHttpService.getGiftBagsByAccountAndPackageName(null,
						 myAsset, PACKAGE_GIFTBAGS_LIST, mHttpHandler,false);
			}		
		}		
		
	}


	/**
	 * Text that is empty after StringUtil.makeSafe hides the view. Otherwise the text is
	 * substituted into the format string resource and the view is shown.
	 */
	private void setupGameExtraViews(TextView view, String text, int formatStringRes)
	{
		String str = StringUtil.makeSafe(text);
		if (TextUtils.isEmpty(str))
		{
			view.setVisibility(View.GONE);
		}
		else
		{
			view.setVisibility(View.VISIBLE);
			view.setText(String.format(getString(formatStringRes), str));
		}
	}

	/**
	 * Sends the request only for a logged-in account, using its ticket and account type, with
	 * CACHE_ID_CHECK_LIKE_STATE as the reply id.
	 */
	private void checkLikeState()
	{
		Account account = Account.getInstance(mContext);
		if (account.isAccountLogin())
		{
			String ticket = account.getTicket();
			String accountType = account.getAccountType();
			mHttpService.checkLikeState(ticket, mAsset.pkgName, CACHE_ID_CHECK_LIKE_STATE, mHttpHandler, accountType);
		}
	}

	/**
	 * Rate limit per app id: when more than 60 seconds have passed since the stored timestamp, the
	 * count resets to 0 and the timestamp restarts. Each sent request increments the count, and
	 * reaching 3 records a forbidden-operation start time. Example: taps at 0 s, 10 s and 20 s
	 * save counts 1, 2 and 3, and the third stores the start time. While
	 * isInDurationForbiddenOperate is true, requests are refused with a toast.
	 */
	private void reqLike(int actionType)
	{
		Account account = Account.getInstance(mContext);
		if (account.isAccountLogin())
		{
			if (requestingFlag)
				return;

			if (!PreferenceUtil.isInDurationForbiddenOperate(mContext, mAsset.id))
			{
				long timeStamp = PreferenceUtil.getTimeStampByAppId(mContext, mAsset.id);
				boolean overOneMinute = (System.currentTimeMillis() - timeStamp) > 60 * 1000;
				if (overOneMinute)
				{
					PreferenceUtil.saveOperationCountByAppId(mContext, mAsset.id, 0);
					PreferenceUtil.saveTimeStampByAppId(mContext, mAsset.id, System.currentTimeMillis());
				}

				requestingFlag = true;
				String ticket = account.getTicket();
				String accounttype = account.getAccountType();
				int requestId = actionType == ACTION_TYPE_LIKE ? CACHE_ID_REQUEST_LIKE : CACHE_ID_REQUEST_DISLIKE;
				mHttpService.requestLike(ticket, mAsset.pkgName, actionType, requestId, mHttpHandler, accounttype);

				int currentCount = PreferenceUtil.getOperationCountByAppId(mContext, mAsset.id);
				// The pre-increment means the saved value and the value compared with 3 below are
				// the same.
				PreferenceUtil.saveOperationCountByAppId(mContext, mAsset.id, ++currentCount);

				if (currentCount == 3)
				{
					PreferenceUtil.saveForbiddenOperationStartTime(mContext, mAsset.id,
							System.currentTimeMillis());
				}
			}
			else
			{
				GlobalUtil.shortToast(mContext, R.string.msg_forbidden_request_like);
			}
		}
		else
		{
			// A user who is not logged in gets a dialog instead of a request; the action type is
			// kept for its OK button.
			showLoginNoticeDialog(actionType);
		}
	}

	private void goLoginForLike(int actionType)
	{
	}

	/**
	 * Cancel only closes the dialog. OK passes the pending action type to goLoginForLike.
	 */
	private void showLoginNoticeDialog(final int actionType)
	{
		DialogWarning dialog = new DialogWarning(activity);
		dialog.setTitle(R.string.login_dialog_title);
		dialog.setMessage(getString(R.string.login_dialog_message_for_comment));
		dialog.setOnCancelListener(R.string.login_dialog_canclebtn_text, new DialogWarning.OnCancelListener() {
            
			@Override
			public void onCancel(DialogWarning dialog) {               
            }
        });
		dialog.setOnOkListener(R.string.login_dialog_okbtn_text, new DialogWarning.OnOkListener() {
              
            @Override
            public void onOk(DialogWarning dialog) {               
            	goLoginForLike(actionType);
            }
        });
        dialog.show();
	}
	
	/**
	 * Nothing happens for a null asset, a null package name or an empty description. Setup also
	 * waits until the view is created and runs only once. Example: setAsset before onCreateView
	 * stores mAsset and returns; onViewCreated then calls this again and setup runs. After setup,
	 * later calls leave the views showing the first asset.
	 */
	public void updateViews(Asset asset)
	{
		Log.i("FragmentAppDetail", "updateViews --- setupAppInfo");
		if (asset != null)
		{
			if (asset.pkgName == null)
				return;

			if ( !TextUtils.isEmpty(asset.description) )
			{
				if (!hasSetupView && hasCreatedView)
				{
					mAsset = asset;
					// Old gift bag data and rows are discarded before setupAppInfo requests a
					// fresh list.
					myGiftBags = null;
					layout_giftbag_hasdraw.clear();
					tv_endtimes.clear();
					tv_codes.clear();
					tv_descs.clear();
					tv_durations.clear();
					tv_nums.clear();
					btn_draws.clear();
					tablelayout_giftbag.removeAllViews();
					setupAppInfo(mAsset);
				}
			}
		}
	}

	private String getAssetVersionLabel()
	{
		return mAsset != null ? mAsset.version : "";
	}

	private String getAssetLastUpdateLabel()
	{
		return mAsset != null ? DataFormats(mAsset.lastUpdate) : "";
	}
	/**
	 * Parses with yyyy-MM-dd and formats with the same pattern. SimpleDateFormat.parse(String) may
	 * stop before the end of the text, so a value with a trailing time part comes back as only its
	 * date part.
	 */
	public String DataFormats( String strData ){
	  	SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
	  	DateFormat df = null;     
	  	
	  	Date d = null;  
	     try {   
	         d = sdf.parse( strData );   
	         df = new SimpleDateFormat( "yyyy-MM-dd" );   
	     } catch (ParseException e) {   
	 		e.printStackTrace();   
	     }

	     // unparsable dates are shown as received
	     return df != null ? df.format(d) : strData;
	 }
	
	private String getAssetSizeLabel()
	{
		return mAsset != null ? mAsset.sizeStr : "";
	}
	/**
	 * Values above 9999 are shown as value / 10000 (integer division) plus the ten-thousand
	 * suffix. When min is above 0 and max is 0, the "more than" prefix is used with min; otherwise
	 * max is shown. Examples: min 15000, max 0 gives more-than + "1" + suffix + end; min 0, max
	 * 25000 gives "2" + suffix + end. The result is empty whenever mAsset is null, even for
	 * another asset's counts.
	 */
	private String getAssetDownloadsInfo(int min , int max)
	{
		String msgEnd = "";
		String newdownloads="";
			if(mAsset != null)
			{
				msgEnd = activity.getResources().getString(R.string.downlods_end);
				String msgmin=min>9999?min/10000+activity.getResources().getString(R.string.downlods_tenthousand):String.valueOf(min);
				String msgmax=max>9999?max/10000+activity.getResources().getString(R.string.downlods_tenthousand):String.valueOf(max);
				newdownloads=min>0&&max==0?activity.getResources().getString(R.string.downlods_morethan)+msgmin:msgmax;
				newdownloads=newdownloads+msgEnd;
			}			
      return newdownloads;       	
	}

	/**
	 * Builds the permission view from the asset's permission list and adds it hidden, to match the
	 * collapsed tag set in setupViews.
	 */
	private void setupPermissionView()
	{
		AppSecurityPermissions permissions = new AppSecurityPermissions(mContext, mAsset.permissions, null);
		permissionView = permissions.getPermissionsView();
		permissionContainer.addView(permissionView);
		permissionView.setVisibility(View.GONE);
	}
	
	private void retrieveScreenShort() 
	{

		
		// Each column is 200 dp wide, so the container is count × 200 dp; three screenshots give
		// 600 dp converted to pixels.
		if (mAsset.snapshotUrls != null&&mAsset.snapshotUrls.length>0)
		{
			/* 最多5张截图，每张一列 */
			int count = mAsset.snapshotUrls.length > 5 ? 5 : mAsset.snapshotUrls.length;
			mImageCounts = count;
			mScreenAdapter.setCount(count);
			mScreenGallery.setNumColumns(mImageCounts);
			int width = mImageCounts * DensityUtil.dip2px(mContext,200.0f);
			mGalleryLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));
			for (int i = 0; i < count; i++)
			{
				// The message id 99 + i tells processImageResponse which index to fill. The asset
				// id lets it drop responses for another asset.
				mImageDownloader.download(mAsset.snapshotUrls[i], mHttpHandler, 99 + i, mAsset.id);
			}
		}
		else
		{			
			// A null map makes the adapter report zero items. The empty view replaces the gallery
			// only when images are allowed.
			mScreenShorts = null;
			if(mImageDownloader.isAllowImage())
			{
				mGalleryLoadingIndicator.setVisibility(View.GONE);
				mGallyView.setVisibility(View.GONE);
			    emptyView.setVisibility(View.VISIBLE);
			}		
			mScreenAdapter.notifyDataSetChanged();
		}
	}

	private void updateIndiViewStatus(int current)
	{

	}

	/**
	 * A description that is null or only whitespace falls back to the no_description string; other
	 * text is returned trimmed.
	 */
	private String getAssetDescription()
	{
		return (mAsset != null && mAsset.description != null && mAsset.description.trim().length() > 0) 
				? mAsset.description.trim() : activity.getResources().getString(R.string.no_description);
	}
	/**
	 * Returns null rather than an empty string when there is no update text.
	 * setupDescriptionView's TextUtils.isEmpty check then hides the update section.
	 */
	private String getAssetUpdateInfoMsg()
	{
		return  (mAsset != null && mAsset.updateInfoMsg != null && mAsset.updateInfoMsg.trim().length() > 0) 
				? mAsset.updateInfoMsg.trim() : null;
	}

	private String getAssetRatingsInfo()
	{
		String msgEnd  = "";
		if(mAsset != null)
		{
			msgEnd = activity.getResources().getString(R.string.rating_count);
		}			
      // The rating count is joined directly to the rating_count suffix; with no asset the result
      // is an empty string.
      return mAsset != null ? (mAsset.ratingCount + msgEnd) : "";
		
	}


	private void sendMail()
	{
		// Only an author value containing '@' is treated as a mail address. Any other value shows
		// the invalid-address toast.
		if (mAsset.author != null && mAsset.author.length() != 0 && mAsset.author.indexOf("@") != -1)
		{
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mAsset.author });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mAsset.name); // 设置主题
			intent.putExtra(android.content.Intent.EXTRA_TEXT, ""); // 设置邮件内容
			intent.setType("message/rfc882"); // 设置邮件格式
			try
			{
				startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.send_mail_title)));
			}
			catch (ActivityNotFoundException ex)
			{
				// A device with no app to handle the send intent only logs the exception.
				ex.printStackTrace();
			}
		}
		else
		{
			GlobalUtil.longToast(activity, R.string.mail_address_invalid);
		}
	}
	
	private void reportApp()
	{
		GlobalUtil.startReportActivity(mContext, mAsset);
	}
	/**
	 * Inflates one related-app row. Clicking it opens that app's detail page with the parent type
	 * and logs the click with the row index.
	 */
	private RelativeLayout getRelativeAppView(final Asset asset, final int index)
	{
		RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.relative_app_item_view, null);

		itemView.setOnClickListener(new View.OnClickListener()
		{
			private Page mPage;
			{
				// The instance initializer builds the Page when the listener is created, so its
				// assetId comes from mAsset at that moment.
				mPage = setPage();
			}
			@Override
			public void onClick(View v)
			{
				GlobalUtil.startDetailActivity(mContext, asset, getPageItem(index).getPage(), parentType);
				
				ClientLogger.addActionListClickLog(mContext.getApplicationContext(), getPage(), "", index, asset.id);
			}
			
			private Page setPage(){
				return new Page("Relative").putExtra("assetId", mAsset.id);
			}
			private Page getPage(){
				return mPage;
			}
			private Page getPageItem(int clickIndex){
				return mPage.putExtra("index", clickIndex);
			}
		});
		
		TextView app_name = (TextView) itemView.findViewById(R.id.app_name);
		app_name.setText(asset.name);
		TextView app_count = (TextView)itemView.findViewById(R.id.app_count);
		app_count.setText(getAssetDownloadsInfo(asset.downloadCountMin,asset.downloadCountMax));
		// The icon is downloaded straight into the row's ImageView as an icon-type image.
		mImageDownloader.download(asset.iconUrl, (ImageView) itemView.findViewById(R.id.app_icon), ImageDownloader.IMAGE_TYPE_ICON);
		return itemView;
	}

	/**
	 * Sets up a two-column gallery before any screenshots are known, so the area has a size while
	 * loading. The placeholders sit under -1 and -2 so they cannot clash with screenshot indices
	 * 0–4.
	 */
	private void initSnapshot()
	{
		Drawable drawable = mContext.getResources().getDrawable(R.drawable.snapshot_def_bg);
		int columnCount = 2;

		mScreenShorts.put(-1, drawable);
		mScreenShorts.put(-2, drawable);
		mScreenAdapter = new ScreenImageAdapter(mContext);
		mScreenAdapter.setCount(columnCount);
		mScreenGallery.setAdapter(mScreenAdapter);
		// The page starts scrolled to the top.
		scrollView.smoothScrollTo(0, 0);
		mScreenGallery.setNumColumns(columnCount);
		int width = columnCount * DensityUtil.dip2px(mContext,200.0f);
		mGalleryLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

		mScreenGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{	
				if (mAsset != null && mAsset.snapshotUrls != null)
				{
						Intent intent = new Intent(mContext, ActivityDetailScreenshot.class);
						// The adapter repeats its cells, so the position is reduced modulo the
						// real count; with 3 screenshots, position 7 becomes index 1.
						intent.putExtra("position", position % mScreenAdapter.getTrueCount());
						intent.putExtra("app_id", mAsset.id);
						intent.putExtra("count", mScreenAdapter.getTrueCount());
						intent.putExtra("snapshot_urls", mAsset.snapshotUrls);
						startActivity(intent);
						
						ClientLogger.addActionDetailScreenshotLog(activity.getApplicationContext(), activity.getPage());
				}
			}
		});

	}

	/**
	 * @brief 设置当前要显示的Asset对象，更新界面显示。
	 */
	public void setAsset(Asset listAsset)
	{
		mAsset = listAsset;
		updateViews(mAsset);
	}

	public void setParentType(String parentType)
	{
		this.parentType = parentType;
	}
	

	/**
	 * getCount returns Integer.MAX_VALUE so the grid can cycle endlessly, and getView maps each
	 * position to a screenshot with position % mCount. Each cell is a 192×320 dp ImageView
	 * stretched with FIT_XY.
	 */
	private class ScreenImageAdapter extends BaseAdapter
	{
		private LayoutInflater mInflator;
		private float mHeight;
		private float mWidth;
		private int mCount;

		public ScreenImageAdapter(Context c)
		{
			mInflator = LayoutInflater.from(c);
		}

		/**
		 * Both callers pass at least 1 (2 from initSnapshot, 1–5 from retrieveScreenShort), which
		 * keeps the modulo in getView and in the click handler defined.
		 */
		public void setCount(int count)
		{
			mCount = count;
		}

		@Override
		public int getCount()
		{
			/** 需要循环轮播，所以需要个很大的数 **/
			return mScreenShorts == null ? 0 : Integer.MAX_VALUE;
		}

		public int getTrueCount()
		{
			return mCount;
		}
		
		@Override
		public Object getItem(int position)
		{

			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			ImageView imageView;
			if (convertView != null)
			{
				imageView = (ImageView) convertView;
			}
			else
			{
				imageView = (ImageView) mInflator.inflate(R.layout.asset_gallery_item, null);
			}
			// The default image is set first because recycled ImageViews may still show another
			// cell's picture.
			imageView.setImageResource(R.drawable.snapshot_def_bg);

			// Only the first cell gets an 8 dp left inset.
			if (position == 0)
			{
				imageView.setPadding(DensityUtil.dip2px(FragmentAppDetail.this.mContext,8.0f), 0, 0, 0);
			}
			Drawable drawable = mScreenShorts.get(position % mCount);
			if (drawable != null)
			{
				// A picture wider than it is tall is rotated 90 degrees into a new bitmap so every
				// cell is portrait. A 1280×720 picture becomes 720×1280 before FIT_XY scales it
				// into the cell. The rotation is repeated on each getView call.
				if(drawable.getIntrinsicWidth()>drawable.getIntrinsicHeight()){
					Matrix m=new Matrix();   
					m.setRotate(90);
					BitmapDrawable   bd=(BitmapDrawable)drawable;
					Bitmap bm=bd.getBitmap();   
					Bitmap bm2=Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),m,true);
					drawable = new BitmapDrawable(bm2);
				}
				imageView.setImageDrawable(drawable);
				mHeight=DensityUtil.dip2px(FragmentAppDetail.this.mContext, 320.0f);
				mWidth=DensityUtil.dip2px(FragmentAppDetail.this.mContext, 192.0f);
				
				imageView.setLayoutParams(new GridView.LayoutParams((int) mWidth, (int) mHeight));
				
				Log.d(TAG, "getView mWidth=" + mWidth + " mHeight=" + mHeight);
				// While the grid has not been laid out, the first loaded image reserves the full
				// cell height as its minimum.
				if (mScreenGallery.getHeight() == 0)
					mScreenGallery.setMinimumHeight((int) mHeight);
			}
			else
			{
				// A missing drawable still gets the same cell size, so placeholder cells line up
				// with loaded ones.
				mHeight=DensityUtil.dip2px(FragmentAppDetail.this.mContext, 320.0f);
				mWidth=DensityUtil.dip2px(FragmentAppDetail.this.mContext, 192.0f);
				imageView.setLayoutParams(new GridView.LayoutParams((int) mWidth, (int) mHeight));
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
			return imageView;
		}
	}
	
	/**
	 * List adapter over TYCommentItem entries. A null list counts as empty. Rows reuse a
	 * CommentViewHolder stored as the view's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	class CommentAdapter extends BaseAdapter
	{
		LayoutInflater sInflater;
		ArrayList<TYCommentItem> sDatas;
        public CommentAdapter(ArrayList<TYCommentItem> list){
        	sDatas = list;
        	sInflater = LayoutInflater.from(mContext);
        }
		@Override
		public int getCount()
		{
			return sDatas == null ? 0 : sDatas.size();
		}

		@Override
		public Object getItem(int position)
		{
			return sDatas == null ? null : sDatas.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CommentViewHolder rowView = null;
			if(convertView == null)
			{
				rowView = new CommentViewHolder();
				convertView = sInflater.inflate(R.layout.ty_comment_small_item, null);
				rowView.commnetItem = (LinearLayout)convertView.findViewById(R.id.layout_comment_item);
				rowView.sDeviceName = (TextView)convertView.findViewById(R.id.ty_devicename);
				rowView.sContent = (TextView)convertView.findViewById(R.id.ty_commentcontent);
				rowView.sTime = (TextView)convertView.findViewById(R.id.ty_comment_time);
			  convertView.setTag(rowView);
			}else
			  {
					rowView = (CommentViewHolder)convertView.getTag();
				}
			
			TYCommentItem item = sDatas.get(position);
			rowView.commnetItem.setBackgroundResource(R.drawable.ty_bg);
			rowView.sDeviceName.setText(item.deviceName);
			rowView.sContent.setText(item.commentcontent);
			// The comment time is formatted as year-month-day with android.text.format.DateFormat.
			rowView.sTime.setText(android.text.format.DateFormat.format("yyyy-MM-dd", item.time));
			return convertView;
		}
		
	}
	
	/**
	 * Caches one comment row's subviews so that recycled rows skip the view lookups.
	 */
	class CommentViewHolder
	{
		LinearLayout commnetItem;
		TextView sDeviceName;
		TextView sContent;
		TextView sTime;
	}
	
}
