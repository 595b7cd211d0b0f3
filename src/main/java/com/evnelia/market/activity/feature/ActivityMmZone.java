/*
 * Hosts the MM zone web page in a WebView and turns its download links into downloads or installs
 * in this app. On creation the incoming intent is read for the source page and push id, then a
 * parameter string is built, DES-encrypted to hex and appended with the slot id to the zone URL,
 * which is loaded. Link clicks are intercepted: download links from the zone's own host become an
 * Asset, other links load in place. Handler messages show or hide the full-screen loading view
 * around page loads.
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
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.activity.ActivityTab4Search;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.DateUtil;
import com.evnelia.market.util.Des;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.view.FullScreenLoadingView;

import java.net.URLDecoder;

/**
 * MM中心页面
 * 
 */
public class ActivityMmZone extends Activity {

	/** MM中心url **/
	private final String MM_ZONE_URL = "http://oop.mmarket.com/mm/appchina/index.shtml";

	/** MM中心 des的加密key **/
	private final String MM_DES_KEY = "YOUR_MM_DES_KEY";

	/** MM中心 channel id **/
	private final int MM_CHANNEL_ID = 2000000031;

	/** MM中心 IMSI onDemanod type **/
	private final byte MM_ON_DEMAND_TYPE_IMSI = 5;

	/** MM中心 广告位 id **/
	private final int POS_ID = 10001;

	private WebView mWebView;

	private FullScreenLoadingView mLoadingView;

	// 访问详情的来源页
	private String mFromPage;
	private int mPushId;

	// 统计
	private Page mPage;

	/**
	 * handleIntent runs before any layout work, so a rejected intent finishes the activity without
	 * building views; requestWindowFeature must come before setContentView or Android throws.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!handleIntent(getIntent())) {
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题栏
			setContentView(R.layout.activity_mm_zone);
			setPage();
			init();
		}
	}

	/**
	 * 处理Intent
	 * 
	 * @param intent
	 *            要处理的Intent
	 * @return true OK; false 打开页面失败
	 */
	private boolean handleIntent(Intent intent) {
		// Only ACTION_VIEW intents read the data URI; any other action keeps mFromPage null and
		// mPushId 0, still records the push click and returns true. The method returns false only
		// for a VIEW intent with no data.
		String queryAction = intent.getAction();
		if (Intent.ACTION_VIEW.equals(queryAction)) {
			// 通过其他入口进入页面
			Uri queryUri = intent.getData();
			if (queryUri == null) {
				return false;
			}
			mFromPage = queryUri
					.getQueryParameter("from_page");
			mPushId = NumberUtil.toInt(queryUri
					.getQueryParameter("push_id"));
		}

		GlobalUtil.recordPushClick(this, mFromPage, mPushId,
				"pushMessage");

		return true;
	}

	/**
	 * 初始化页面view
	 */
	private void init() {
		mWebView = (WebView) findViewById(R.id.mm_zone);
		mLoadingView = (FullScreenLoadingView) findViewById(R.id.fullscreen_loading_indicator);

		// 初始化标题状态
		findViewById(R.id.header_left_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityMmZone.this.finish();
					}
				});
		((TextView) findViewById(R.id.header_title_tv))
				.setText(R.string.preinstall_label_mmplatform);

		// mWebView 设置
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// 设置WebView是否支持缩放, 默认是true.
		mWebView.getSettings().setSupportZoom(true);
		// Reaching 100 percent posts LOADEND, which hides the overlay; LOADSTART is posted only by
		// loadUrl below, not for the first page or download.go links.
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				if (newProgress == 100) {
					mHandler.sendEmptyMessage(LOADEND);
				}

				super.onProgressChanged(view, newProgress);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Only a page of the MM zone's own host may ask for a download.
				if (url.contains("downloadAppForOpen") && view.getUrl() != null
						&& Uri.parse(MM_ZONE_URL).getHost().equals(Uri.parse(view.getUrl()).getHost())) {
					// A missing posId gives id 0, which is rejected below along with a missing
					// packageName.
					Asset asset = parseDownloadUrl(url);
					if (asset.id == 0 || asset.pkgName == null) {
						GlobalUtil.shortToast(ActivityMmZone.this, "包信息有错！");
					} else {
						String pkgName = asset.pkgName;
						// The suffixed name is what the installed-package check, the installer and
						// the download manager all receive.
						asset.pkgName = pkgName + "_from_mm";

						// If the package is already waiting to be installed, installation starts
						// instead of a second download.
						boolean isWaitInstall = PackageInfoUtil
								.checkPackageInfos(ActivityMmZone.this,
										asset.pkgName);
						if (isWaitInstall) {
							GlobalUtil
									.startInstall(ActivityMmZone.this, asset.pkgName);
						} else {
							DownloadManager.getInstance(ActivityMmZone.this).scheduleDownload(
									asset);
						}
					}
				} else if (url.contains("download.go")) {
					// These links load directly, without showing the loading overlay.
					view.loadUrl(url);
				} else {
					loadUrl(view, url);
				}

				// Returning true means every URL is handled here, so the WebView never follows a
				// link by itself.
				return true;
			}
		});

		// The IMSI is sent as both msisdn and destisdn; a null value becomes an empty field in
		// initParams.
		String imsi = DeviceUtil.getIMSI(this);
		String desParams = initParams(true, 0, MM_CHANNEL_ID, imsi, imsi,
				MM_ON_DEMAND_TYPE_IMSI);
		// If encryption throws, desEncrypt returns an empty string and the URL carries an empty
		// SecureCode.
		String params = desEncrypt(desParams, MM_DES_KEY);
		mWebView.loadUrl(getMmUrl(MM_ZONE_URL, params));
	}

	/**
	 * back Event
	 */
	private void goBack() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			// 跳转到主页
			GlobalUtil.backToMain(this, mFromPage, mPushId,
					"pushMessage");
			finish();
		}
	}

	/**
	 * 设置Page
	 */
	private void setPage() {
		mPage = new Page("MmZone");
	}

	/**
	 * 获取当前页的Page
	 * 
	 * @return 当前页的Page
	 */
	private Page getPage() {
		return mPage;
	}

	/**
	 * With hex text "A1B2" the result is the zone URL followed by "?SecureCode=A1B2&posId=10001".
	 */
	private String getMmUrl(String host, String params) {
		StringBuffer url = new StringBuffer(host);

		url.append("?").append("SecureCode=").append(params).append("&")
				.append("posId=").append(POS_ID);

		return url.toString();
	}

	private String initParams(boolean toApplist, int appId, int channelId,
			String msisdn, String destisdn, byte onDemandType) {
		StringBuffer sb = new StringBuffer();
		sb.append("appId=");
		// When toApplist is true the appId argument is ignored and twelve zeros are written
		// instead.
		if (toApplist)
			for (int i = 0; i < 12; i++)
				sb.append("0");
		else
			sb.append(appId);

		sb.append("&").append("channelId=").append(channelId).append("&")
				.append("msisdn=").append(msisdn == null ? "" : msisdn)
				.append("&").append("destisdn=")
				.append(destisdn == null ? "" : destisdn).append("&")
				.append("OndemandType=").append(onDemandType).append("&")
				.append("Timestamp=").append(DateUtil.getMMZoneTimestamp());

		return sb.toString();
	}

	/**
	 * DES加密
	 * 
	 * @param content
	 *            加密内容
	 * @param key
	 *            加密KEY
	 * @return 密文
	 */
	private String desEncrypt(String content, String key) {
		// The content is encrypted from the platform default charset bytes and returned as hex
		// text via Des.byteArrToHexStr.
		Des des = new Des();
		String result = "";
		try {
			byte[] input = des.encrypt(content.getBytes(), key);
			result = Des.byteArrToHexStr(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * DES解密
	 * 
	 * @param conent
	 *            解密内容
	 * @param key
	 *            解密KEY
	 * @return 明文
	 */
	private String desDecrypt(String conent, String key) {
		Des des = new Des();
		String result = null;
		byte[] out;
		try {
			out = Des.hexStrToByteArr(conent);
			result = new String(des.decrypt(out, key));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Shows the loading overlay first; the WebChromeClient hides it again once progress reaches
	 * 100.
	 */
	private void loadUrl(WebView view, String url) {
		mHandler.sendEmptyMessage(LOADSTART);
		view.loadUrl(url);
	}

	// Handler
	private static final int LOADSTART = 108;
	private static final int LOADEND = 109;

	/**
	 * Created on the main thread during construction, so the view changes in handleMessage run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADSTART:
				mLoadingView.setVisibility(View.VISIBLE);
				break;

			case LOADEND:
				// Hiding only when shown makes repeated LOADEND messages harmless.
				if (mLoadingView.isShown()) {
					mLoadingView.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the WebView history first and leaves the activity only when there is no
		// earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		NetworkUtil.isWapNetwork(this);
		CountUtils.onPause(this);
	}

	@Override
	protected void onResume() {
		GlobalUtil.setScreenOrientation(this);

		super.onResume();

		CountUtils.onResume(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * 菜单单击
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This runs before onKeyDown, so on every back press backToMain is called before the history
	 * check. Search opens the search screen and consumes the key.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_SEARCH:
				Intent intent = new Intent(this, ActivityTab4Search.class);
				startActivity(intent);
				return true;
			case KeyEvent.KEYCODE_BACK:
				GlobalUtil.backToMain(this, mFromPage, mPushId,
						"pushMessage");
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 将webView处理过的URL转换为Asset
	 */
	public Asset parseDownloadUrl(String downloadUrl) {
		// If a number fails to parse, for example a missing packageSize, the exception is printed
		// and the partly filled asset is returned.
		Asset asset = null;
		try {
			Uri uri = Uri.parse(downloadUrl);
			String idStr = uri.getQueryParameter("posId");
			asset = new Asset();
			asset.apkUrl = downloadUrl;
			// For "...&posId=42&packageSize=1024&packageName=p" this gives id 42 and size 1024;
			// appName, if present, is URL-decoded as UTF-8.
			asset.id = Integer.valueOf(idStr == null ? "0" : idStr);
			asset.size = Integer
					.valueOf(uri.getQueryParameter("packageSize"));
			asset.pkgName = uri.getQueryParameter("packageName");
			asset.name = uri.getQueryParameter("appName");
			if (asset.name != null) {
				asset.name = URLDecoder.decode(asset.name, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return asset;
	}
}
