/*
 * Shows a web page in a WebView under a header with a title and a back button. The screen opens
 * either from a VIEW intent whose URI query carries url, from_page and push_id, or from launch()
 * with extras. handleIntent fills the fields, and onCreate then builds the views and loads mUrl.
 * The WebViewClient routes each link the page opens: "share" links go to a share sheet, .apk links
 * become an install or a download, and any other link loads in place. mLoadHandler shows the
 * loading indicator on message 108 and hides it on 109. The back key walks WebView history before
 * it leaves through goToBack.
 */
package com.evnelia.market.activity.feature;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.activity.ActivityTab4Search;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ActivityNewEventDetail extends Activity{
	
	private static final String EXTRA_EVENT_ID = "event_id";
	private static final String EXTRA_EVENT_TITLE = "event_title";
	private static final String EXTRA_EVENT_URL = "event_url";

	private View mProgressIndicator;
	
	private int mPushId;
	private String mFromPage;
	
	
	private String mUrl;
	private int mEventId;
	
	private WebView mDetailWebView;
	
	private String mNewEventTitle;
	
	private Page mPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A false result finishes the screen before any layout is set. This happens for a VIEW
		// intent with no data or an empty query, and for a "browse" host, which is first handed to
		// another app.
		if (!handleIntent(getIntent())) {
			finish();
		} else {
			GlobalUtil.setStartFromActivity();
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_new_event_detail);
			init();
			// init must run first, because it assigns mDetailWebView and mProgressIndicator, which
			// loadUrl and its handler message use.
			loadUrl(mDetailWebView, mUrl);

			// mEventId is set only from extras, so on the VIEW path this Page carries event id 0.
			mPage = setPage();
		}
	}
	
	/**
	 * Returns true when the screen should be shown. On the extras path, mFromPage and mPushId keep
	 * their defaults of null and 0.
	 */
	private boolean handleIntent(Intent intent){
		boolean result = false;
		
		String queryAction = intent.getAction();
		if (Intent.ACTION_VIEW.equals(queryAction)) {
			Uri queryUri = intent.getData();
			if (queryUri == null) {
				return result;
			}
			
			String queryContent = queryUri.getEncodedQuery();
			if (queryContent == null || queryContent.trim().length() == 0) {
				return result;
			}
			
			mUrl = queryUri.getQueryParameter("url");
			mFromPage = queryUri.getQueryParameter("from_page");
			mPushId = NumberUtil.toInt(queryUri.getQueryParameter("push_id"));
			
			// The "browse" host opens mUrl in whichever app handles it, or shows a toast if none
			// does. It then records the click and returns false so this screen closes.
			if (StringUtil.equals(queryUri.getHost(), "browse")) {
				Uri uri   =  Uri.parse(mUrl);   
				  
			    Intent browseIntent = new Intent(Intent.ACTION_VIEW, uri);   
				
			    try {
			    	startActivity(browseIntent);
			    } catch (ActivityNotFoundException e) {
			    	GlobalUtil.shortToast(this, R.string.not_support_uri);
			    }
			    
			    GlobalUtil.recordPushClick(this, mFromPage, mPushId, "pushMessage");
			    
			    return result;
			}
		}else {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mUrl = extras.getString(EXTRA_EVENT_URL);
				mNewEventTitle = extras.getString(EXTRA_EVENT_TITLE);
				mEventId = extras.getInt(EXTRA_EVENT_ID);
			}
		}
		
		// Reached for every intent that leads to a shown screen, so each such opening records one
		// push click.
		GlobalUtil.recordPushClick(this, mFromPage, mPushId, "pushMessage");
		
		return true;
	}

	@Override
	public void onResume() {
		GlobalUtil.setScreenOrientation(this);
		super.onResume();	
		CountUtils.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}
	
	private Page setPage() {
		return new Page("NewEventDetail").putExtra("eventId", mEventId);
	}
	
	private Page getPage() {
		return mPage;
	}
	
	/**
	 * The intent is explicit and has no action, so handleIntent reads its extras rather than a
	 * URI.
	 */
	public static void launch(Context context, int eventId, String eventTitle, String url) {
		Intent intent = new Intent();
		intent.setClassName(context, ActivityNewEventDetail.class.getName());
		intent.putExtra(EXTRA_EVENT_ID, eventId);
		intent.putExtra("from_page", -1);
		intent.putExtra(EXTRA_EVENT_TITLE, eventTitle);
		intent.putExtra(EXTRA_EVENT_URL, url);
	    context.startActivity(intent);
	}
    
	public void init() {
		View back = findViewById(R.id.header_left_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// A VIEW intent never supplies a title, so it always falls back to this string resource.
		if (mNewEventTitle == null) {
			mNewEventTitle = getString(R.string.preinstall_label_new_event_detail);
		}
		
		TextView titleView = (TextView) findViewById(R.id.header_title_tv);
		titleView.setText(mNewEventTitle);
		
		mProgressIndicator = findViewById(R.id.news_event_detail_activity_fullscreen_loading_indicator);
		mDetailWebView = (WebView) findViewById(R.id.events_detail);
		
		
		setWebViewDomSupport(mDetailWebView);
		mDetailWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mDetailWebView.getSettings().setSupportZoom(true);
		
		mDetailWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("share")) {					
					try {
						int begin = url.indexOf("{");
						int end = url.indexOf("}");
						if(begin > 0 && end >begin){
							String content = url.substring(begin+1, end);
							GlobalUtil.startShareForNewEvent(ActivityNewEventDetail.this, URLDecoder.decode(content, "gbk"));
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (url.contains(".apk") && view.getUrl() != null
						&& StringUtil.equals(Uri.parse(mUrl).getHost(), Uri.parse(view.getUrl()).getHost())) {
					// Only a page of the host this screen was opened with may ask for a download.
					String mUrl = url;
					// Strips placeholder wrappers, so "${x}" becomes "x" before the query is
					// parsed.
					mUrl = mUrl.replace("${", "").replace("}", "");
					Asset asset = parseDownloadUrl(mUrl);
					// If the asset lacks a package name or a positive id, the link loads as an
					// ordinary page instead.
					if (asset.pkgName != null && asset.id > 0) {
						// When checkPackageInfos reports the package, installation starts instead
						// of a new download.
						boolean isWaitInstall = PackageInfoUtil.checkPackageInfos(ActivityNewEventDetail.this, asset.pkgName);
						if (isWaitInstall) {
							GlobalUtil.startInstall(ActivityNewEventDetail.this, asset.pkgName);
						} else {
							asset.downloadPage = Page.getDownloadPage(getPage(), 0);
							DownloadManager.getInstance(getApplicationContext()).scheduleDownload(asset);
							ClientLogger.addActionListDLClickLog(getApplicationContext(), getPage(), "", 0, asset.id, PackageInfoUtil.isTypeUpdate(asset.installed));
						}
					} else {
						loadUrl(view, url);
					}
				} else {
					loadUrl(view, url);
				}
				// Returning true keeps the WebView from loading the URL itself, so pages load only
				// through loadUrl, and the indicator shows on each one.
				return true;
			}
		});
		
		mDetailWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if(progress == 100){
					// The indicator hides 300 ms after the page reaches 100 percent.
					mLoadHandler.sendEmptyMessageDelayed(109, 300);
				}
				super.onProgressChanged(view, progress);
			}
		});
	}
	
	/**
	 * apkUrl is the text before the first "?", and appId and size must parse as integers. For
	 * example, "h/a.apk?appId=12&packageName=p&size=300&update=type_update" gives apkUrl
	 * "h/a.apk", id 12 and installed 2. Any other update value gives 0, and without one installed
	 * keeps its default. On an exception the error is logged and the partly filled asset is
	 * returned.
	 */
	public Asset parseDownloadUrl(String url){
		Asset asset = null;
		try {
			Uri uri = Uri.parse(url);
			Log.d("NewEventDetail", "downloadUrl: "+url);
			asset = new Asset();
			asset.apkUrl = url.substring(0, url.indexOf("?"));
			asset.id = Integer.parseInt(uri.getQueryParameter("appId"));
			asset.pkgName = uri.getQueryParameter("packageName");
			asset.name = uri.getQueryParameter("title");
			asset.size = Integer.parseInt(uri.getQueryParameter("size"));
			asset.iconUrl = uri.getQueryParameter("iconUrl");

			String update = uri.getQueryParameter("update");
			if (update != null) {
				asset.installed = update.equals("type_update") ? 2 : 0;
			}
		} catch (Exception e) {
			Log.e("AppChina", e.toString());
		}
		return  asset;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps back through page history, and only on the first page leaves through
		// goToBack. Other keys go to the framework.
		boolean consumed = true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK && mDetailWebView.canGoBack()){
			mDetailWebView.goBack();
		} else if(keyCode == KeyEvent.KEYCODE_BACK){
			goToBack();
		}else{
			consumed = super.onKeyDown(keyCode, event);
		}
		
		return consumed;
	}
	
	/*
     * 显示加载提示并加载页面
     */
    public void loadUrl(WebView view, String url) {
    	mLoadHandler.sendEmptyMessage(108);
    	view.loadUrl(url);
    }
    
	private void goToBack(){
		// Passes the push origin so the return to the main screen can account for how this screen
		// was opened.
		GlobalUtil.backToMain(this, mFromPage, mPushId, "pushMessage");
		finish();
	}
	
	/**
	 * Message 108 shows the loading indicator and 109 hides it. Both come from loadUrl and the
	 * progress callback.
	 */
	private Handler mLoadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 108:
	            mProgressIndicator.setVisibility(View.VISIBLE);
			    break;
			    
			case 109:
				mProgressIndicator.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returning false turns off the default search UI. dispatchKeyEvent handles the search key
	 * itself.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A search key press opens ActivityTab4Search and is consumed. All other events reach the
		// framework.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH: {
                    Intent intent = new Intent();
                    intent.setClass(this, ActivityTab4Search.class);
                    startActivity(intent);
                    return true;
                } 
            }
        }
		return super.dispatchKeyEvent(event);
	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private void setWebViewDomSupport(WebView webView){
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// DOM storage is turned on only when the SDK level is 7 or higher, while JavaScript is
		// enabled on every level.
		if(DeviceUtil.getSDKVersionInt() >= 7){
			settings.setDomStorageEnabled(true);
		}
	}
}
