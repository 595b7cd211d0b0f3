/*
 * Shows search results for the "keyword" extra from a fixed mobile site in a WebView, and turns
 * its app links into downloads. Downloading needs two clicks in order. A "/wap/download/" link is
 * parsed into mAsset from its path and then loaded. A later apk-resource link reuses that mAsset,
 * with apkUrl set to the clicked link, to install or schedule a download. Other links go through
 * loadUrl, which shows the loading view that mHandler hides at full progress.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.activity.ActivityTab4Search;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.view.FullScreenLoadingView;

import java.net.URLDecoder;

public class ActivityQiuQiu extends Activity {
	/**
	 * getQiuQiuUrl appends "?word=" and the keyword to this base.
	 */
	private static final String QIUQIU_URL = "http://m.qiuqiu.so/wap/list_for_client/showResultlistForClient";
	
	/**
	 * Set by the most recent "/wap/download/" link and read by the next apk link. It is null until
	 * the first such link.
	 */
	private Asset mAsset;
	private WebView mWebView;
	private FullScreenLoadingView mLoadingView;

	private String mKeyWord;
	private Page mPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.activity_qiuqiu);
		
		setPage();
        
		init();
	}
    
	private void init() {
		mWebView = (WebView) findViewById(R.id.mm_zone);
		mLoadingView = (FullScreenLoadingView) findViewById(R.id.fullscreen_loading_indicator);
		
		mKeyWord = getIntent().getStringExtra("keyword");
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		NetworkUtil.isWapNetwork(this);
		
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if(newProgress == 100){
					mHandler.sendEmptyMessage(109);
				}
				super.onProgressChanged(view, newProgress);
			}    	
	    });
		
		mWebView.setWebViewClient(new WebViewClient() {	        
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// An apk link must both have this host and contain the apk path. Otherwise it
				// falls through to the other cases.
				if("res.qiuqiu.so".equals(Uri.parse(url).getHost()) && url.contains("res.qiuqiu.so/s/apk/")) {
					// With no parsed asset, a zero id or no package name, only an error toast
					// shows.
					if (mAsset == null || mAsset.id == 0 || mAsset.pkgName == null) {
						GlobalUtil.shortToast(ActivityQiuQiu.this, "包信息有错！");
					} else {
						mAsset.apkUrl = url;
						// The suffix is added only when it is absent, so repeat clicks don't stack
						// it. For example, "com.a" becomes "com.a_from_qiuqiu".
						if (!mAsset.pkgName.endsWith("_from_qiuqiu")) {
							mAsset.pkgName = mAsset.pkgName + "_from_qiuqiu";
						}
						boolean isWaitInstall = PackageInfoUtil.checkPackageInfos(ActivityQiuQiu.this, mAsset.pkgName);
		        		if (isWaitInstall) {
		        			GlobalUtil.startInstall(ActivityQiuQiu.this, mAsset.pkgName);
		        			GlobalUtil.shortToast(ActivityQiuQiu.this, "开始安装！");
		        		} else {
		        			mAsset.downloadPage = Page.getDownloadPage(getPage(), 0);
		        			DownloadManager.getInstance(ActivityQiuQiu.this).scheduleDownload(mAsset);
		        			GlobalUtil.shortToast(ActivityQiuQiu.this, "开始下载！");
		        		}
					}
				} else if (url.contains("/wap/download/")) {
					// This page loads through view.loadUrl directly, so the loading view isn't
					// shown for it.
					mAsset  = parseDownloadUrl(url);
					view.loadUrl(url);
				} else {
		            loadUrl(view, url);
				}    
				return true;
			}
		});
        
        // With no keyword extra, StringBuffer appends the text "null" after "word=".
        mWebView.loadUrl(getQiuQiuUrl(QIUQIU_URL, mKeyWord));
        
	}
	
    /**
     * At the first page, tab 0 is selected only when the parent activity is an ActivityTab4Search.
     * Otherwise nothing happens.
     */
    public void goBack() {
    	if (mWebView.canGoBack()) { 
    		mWebView.goBack();
		} else { 
		    Activity searchActivity = getParent();  
		    if (searchActivity != null && searchActivity instanceof ActivityTab4Search) {
		        ((ActivityTab4Search) searchActivity).switchActivity(0);
		    }
		}
    }
    
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 108:
	            mLoadingView.setVisibility(View.VISIBLE);
			    break;
			case 109:
				// The view is hidden only when it is currently shown.
				if (mLoadingView.isShown()) {
					mLoadingView.setVisibility(View.GONE);	
				} 
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void setPage() {
		mPage = new Page("LinkedQiuqiuResult");
	}
	
	private Page getPage() {
		return mPage;
	}
	
	
    /**
     * For example, keyword "abc" gives QIUQIU_URL + "?word=abc".
     */
    private String getQiuQiuUrl(String baseUrl, String keyWord){
    	StringBuffer url = new StringBuffer(baseUrl);
    	url.append("?").append("word=").append(keyWord);
    	return url.toString();
    }
    
    private void loadUrl(WebView view, String url) {
    	mHandler.sendEmptyMessage(108);
    	view.loadUrl(url);
    }
    
    
	@Override
	protected void onPause() {
		super.onPause();
		NetworkUtil.isWapNetwork(this);
	}
	
	@Override
	protected void onResume() {
		GlobalUtil.setScreenOrientation(this);
		super.onResume();	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
            // The search key opens ActivityTab4Search, but the event still goes on to super.
            case KeyEvent.KEYCODE_SEARCH: {
                Intent intent = new Intent(this, ActivityTab4Search.class);
                startActivity(intent);
            }
            }
        }
        return super.dispatchKeyEvent(event);
	}

	/**
	 * 从下载地址的路径段中解析应用id、包名、名称和大小
	 */
	public Asset parseDownloadUrl(String downloadUrl){
		Asset asset = null;
		try {
			String[] temps = downloadUrl.split("/");
			String iid = temps[5];
			asset = new Asset();
			asset.id = Integer.valueOf(iid == null ? "0" : iid);
			asset.pkgName = temps[6];
			String name = temps[7];
			if (name != null) {
				name = URLDecoder.decode(name, "UTF-8");
				asset.name = name;
			}
			asset.size = Integer.valueOf(temps[8]);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return  asset;
	}
}
