/*
 * A custom LinearLayout, shown for an empty result, that offers one random app. Its button asks
 * HttpService for a random app list under request id 101, and the reply comes back through a
 * Handler owned by the view. A message with what 1 is parsed into Asset objects, and the first
 * asset's icon and name are shown, both clickable to open its detail page. A message with what 0
 * restores the initial hint and image. The assets field is the state shared between the parse step
 * and both click listeners. The button stays unclickable from the request until the handler gets
 * either message.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.activity.feature.ActivityAppDetail;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.Log;

import java.util.ArrayList;

public class EmptySuggest extends LinearLayout {

	private  static  final  String TAG = EmptySuggest.class.getSimpleName();
	/** 缓存数据的key */
	private static final int CACHE_ID_RAND_APP = 101;
	private Context mContext;
	private LinearLayout rootLinearLayout;
	private ImageView mAppIconImgView;
	private TextView mGetAppImgBtn;
	private TextView mMessageTextView;
	private HttpService mHttpService;
	private LayoutInflater layoutInflater;
	ArrayList<Asset> assets = null;
	private ImageDownloader mImageDownloader;
	private Handler mHandler;
	Animation mAnimation;
	

	public EmptySuggest(Context context) {
		this(context, null);		
	}

	public EmptySuggest(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mHttpService = HttpService.getInstance(mContext);
		mImageDownloader = ((MarketApplication) context.getApplicationContext()).getImageDownloader();
		// A no-argument Handler binds to the looper of the thread that builds this view, so the
		// replies and the view updates below run on that thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Re-enabled first for every message, including any what value that neither case
				// handles.
				mGetAppImgBtn.setClickable(true);
				switch (msg.what) {
				case 0:
					reset();
					break;
				case 1:
					processHttpResponse(msg);
					break;
				}
			}
		};
		
		mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.alpha_action);
		layoutInflater= LayoutInflater.from(mContext);
		// With attachToRoot set to true, inflate returns this view itself, so rootLinearLayout is
		// this and the layout's children are added to it.
		rootLinearLayout=(LinearLayout) layoutInflater.inflate(R.layout.widget_empty_suggest,this, true);
		mAppIconImgView=(ImageView) rootLinearLayout.findViewById(R.id.empty_rand_app_imgview);
		mAppIconImgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Ignores a click before any successful response, or after reset has cleared the
			    // list.
			    if(assets != null && !assets.isEmpty())
				    ActivityAppDetail.launch(mContext, assets.get(0),"EmptySuggest","");
			}
		});
		mMessageTextView=(TextView) rootLinearLayout.findViewById(R.id.empty_hint);
		mMessageTextView.setText(R.string.found_rand_app);
		
		
		mGetAppImgBtn=(TextView) rootLinearLayout.findViewById(R.id.empty_suggest_btn);
		mGetAppImgBtn.setText(R.string.through_door);
		mGetAppImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled until the handler answers, so repeated taps cannot queue more requests.
				mGetAppImgBtn.setClickable(false);
				// The request is tagged with CACHE_ID_RAND_APP, the id that processHttpResponse
				// switches on.
				mHttpService.getRandAppList(1 , CACHE_ID_RAND_APP , mHandler);
				mMessageTextView.setText(R.string.founding_rand_app);
			}
		});
	}

   public void reset(){
	   // Clearing assets makes both click guards ignore taps until a new response arrives.
	   assets = null;
	   mMessageTextView.setText(R.string.found_rand_app);
	   mAppIconImgView.setImageResource(R.drawable.search_empty_view);
	   mAppIconImgView.setVisibility(View.VISIBLE);
	   mGetAppImgBtn.setClickable(true);
	}
	
	private void processHttpResponse(Message msg) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		int id = qr.requestId;
		switch (id) {
		case CACHE_ID_RAND_APP:
			Log.e(TAG,(String)qr.result);
			Object args[] = JsonUtils.getAssetList(mContext, (String)qr.result);
			// The list is taken from index 1 only when at least two entries came back. A null or
			// shorter result leaves assets as it was, so an earlier pick can be shown again.
			if(args != null && args.length >= 2){
			      assets = (ArrayList) args[1];
			}
			if(assets != null && assets.size() != 0){
				// Only the first asset is used; its icon loads through the application's image
				// downloader.
				mImageDownloader.download(assets.get(0).iconUrl, mAppIconImgView, ImageDownloader.IMAGE_TYPE_ICON);
	        	mAppIconImgView.startAnimation(mAnimation);
				mMessageTextView.setText(assets.get(0).name);
				mMessageTextView.startAnimation(mAnimation);
				// A new listener replaces the previous one on each response. It reads assets at
				// click time, so it follows the latest pick.
				mMessageTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                        if(assets != null && !assets.isEmpty())
                            ActivityAppDetail.launch(mContext, assets.get(0),"EmptySuggest","");
					}
				});
			}
			
		      break;
	   }
	}
}
