/*
 * Shows a ring web page in a WebView and lets that page's script pick a tone through the KuYinExt
 * bridge, which opens a dialog for choosing the call, alarm and notification slots. On OK, deal
 * either applies a tone whose file is already in the media store, or queues a system
 * DownloadManager download and records the ring in mDownloadRings. mOsDownloadReceiver matches
 * each finished download to a recorded ring by its local file path, and downloadDone then sets the
 * chosen default tones after a short delay. onCreate registers the receiver and onDestroy
 * unregisters it, so its lifetime matches the activity's.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.Downloads;
import com.evnelia.market.iu.util.Util;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TYActivityGiftAddress extends Activity {
	/**
	 * Rings that are waiting for a download. deal adds each one at most once, using contains,
	 * which is identity equality because DownloadRing does not override equals. The receiver finds
	 * entries by mPath, and downloadDone removes them.
	 */
	private List<DownloadRing> mDownloadRings = new ArrayList<DownloadRing>();
	private static final String TAG="TYActivityGiftAddress";
	private static final int TYPE_DOWNLOAD = 3;

	private WebView webview;
	/** Host of the ring site this screen loads; only its pages may ask to set a ring. */
	private String mRingHost;

	private TextView headerTitleTextView;
	private RelativeLayout headerTitleBackButton;
	private View mLoadingView;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;

		// The back key walks back through the WebView history first and closes the screen only
		// when no earlier page exists. Any other key returns false, so the default handling still
		// runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(webview.canGoBack())
				webview.goBack();
			else
				finish();
			consume = true;
		}
		return consume;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(webview!= null){
			webview.destroy();
		}
		// This pairs with the registration made in onCreate, so the receiver is not leaked when
		// the activity goes away.
		unregisterReceiver(mOsDownloadReceiver);
	}

	/**
	 * 注册下载系统广播
	 */
	private void registerReceiver() {
		// Both actions go to the same receiver, which branches on the action of the intent it
		// gets.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(mOsDownloadReceiver, intentFilter);
	}

	/**
	 * 下载完成
	 */
	private void downloadDone(Context context, DownloadRing downloadRing) {
		Log.v(TAG, "downloadDone type: " + downloadRing.mType);
		// The ringtone change is scheduled before the ring is removed from mDownloadRings. Once it
		// is removed, a later completion for the same path no longer matches this ring.
		postDelayedSetActualDefaultRingtoneUri(context,downloadRing);
		Toast.makeText(this, downloadRing.mName + "下载完成", Toast.LENGTH_SHORT).show();
		boolean isRemoved = mDownloadRings.remove(downloadRing);
		Log.i(TAG,"equals remove from downloads isRemoved="+isRemoved);
	}

	private void postDelayedSetActualDefaultRingtoneUri( final Context context,final DownloadRing downloadRing){
		final String path = downloadRing.mPath;
		final int[] type = downloadRing.mType;
		// onReceive runs on the main thread, so this Handler posts to the main looper.
		// Util.getAudioUri runs 1500 ms later, and if it still returns null, nothing is set and no
		// toast appears.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final Uri audioUri = Util.getAudioUri(context, path);
				Log.v(TAG, "audioUri: " + audioUri + " type="+type);
				if(audioUri!=null){
					setActualDefaultRingtoneUri(audioUri,type);
				}
			}
		},1500);
	}

	private void setActualDefaultRingtoneUri(Uri audioUri,int[] type){
		Log.v(TAG, "setActualDefaultRingtoneUri audioUri=" + audioUri);
		// Each slot holds either a RingtoneManager type or -1, and only the non -1 slots are
		// applied. For example, {TYPE_RINGTONE, -1, TYPE_NOTIFICATION} sets the call tone and the
		// notification tone to the same URI.
		for(int i=0;i<type.length;i++){
			if(type[i]!=-1){
				RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type[i], audioUri);
			}
		}

		Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ty_activity_gift_address);

		// registerReceiver runs before the page loads, so completions for downloads started from
		// the page are caught. initView runs before initWebView because the WebViewClient
		// callbacks use mLoadingView.
		FullScreenTheme.initBar(this);

		registerReceiver();
		initView();
		initWebView();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * One request built by setRing. mPath must equal DownloadManager's COLUMN_LOCAL_FILENAME for
	 * both the receiver and isDownloadNotDone to find the ring.
	 */
	private class DownloadRing{
		String mExtension;
		String mHttpUrl;
		String mName;
		String mPath;
		/**
		 * Slot 0 is the call ringtone, slot 1 the alarm and slot 2 the notification. Each slot
		 * stays -1 until it is ticked in the dialog.
		 */
		int[] mType={-1,-1,-1};
	}

	/**
	 * Returns true as soon as any slot is set; {-1,-1,-1} returns false.
	 */
	private boolean OkEnable(DownloadRing downloadRing){
		int[] type = downloadRing.mType;
		for(int i=0;i<type.length;i++){
			if(type[i]!=-1){
				return true;
			}
		}
		return false;
	}
	void showDialog(final DownloadRing downloadRing) {
		// On API 19 and below the dialog gets a warning theme; passing 0 uses the default theme.
		// The set_ring layout is placed on the window after show(), so it replaces the content the
		// AlertDialog built.
		Dialog dialog = new AlertDialog.Builder(this, Build.VERSION.SDK_INT <= 19 ? R.style.Theme_Dialog_Warning : 0).create();
		dialog.show();
		final Dialog dialogFinal = dialog;

		Window window = dialog.getWindow();
		window.setContentView(R.layout.set_ring);
		final Button ok = (Button) window.findViewById(R.id.dlg_btn_2);
		ok.setText(getResources().getString(R.string.ok));
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG,"ok onClick type="+downloadRing.mType);
				deal(downloadRing);
				dialogFinal.cancel();
			}
		});
		// OK starts disabled and grey because a new ring has every slot at -1. The row listeners
		// turn it back on through OkEnable.
		ok.setEnabled(false);
		ok.setTextColor(Color.GRAY);
		Button cancel = (Button) window.findViewById(R.id.dlg_btn_1);
		cancel.setText(getResources().getString(R.string.cancel));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG,"cancel onClick");
				dialogFinal.cancel();
			}
		});

		RelativeLayout call_ring_layout = (RelativeLayout) window.findViewById(R.id.id_call_ring_layout);
		RelativeLayout ring_layout = (RelativeLayout) window.findViewById(R.id.id_ring_layout);
		RelativeLayout notification_layout = (RelativeLayout) window.findViewById(R.id.id_notification_layout);

		final CheckBox call_ring_checkbox = (CheckBox) window.findViewById(R.id.id_call_ring_checkbox);
		final CheckBox ring_checkbox = (CheckBox) window.findViewById(R.id.id_ring_checkbox);
		final CheckBox notification_checkbox = (CheckBox) window.findViewById(R.id.id_notification_checkbox);

		// The checkboxes ignore taps, so the surrounding row gets them. Its listener flips both
		// the box and the matching mType slot, which keeps the two in step.
		call_ring_checkbox.setClickable(false);
		ring_checkbox.setClickable(false);
		notification_checkbox.setClickable(false);

		call_ring_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Log.v(TAG,"call_ring_layout onCheckedChanged call_ring_layout");
				if(call_ring_checkbox.isChecked()){
					call_ring_checkbox.setChecked(false);
					downloadRing.mType[0]= -1;
				}else{
					call_ring_checkbox.setChecked(true);
					downloadRing.mType[0]= RingtoneManager.TYPE_RINGTONE;
				}
				// This check runs after every toggle. Unticking the last box sends OK back to
				// disabled and grey.
				if(OkEnable(downloadRing)) {
					ok.setEnabled(true);
					ok.setTextColor(Color.BLACK);
				}
				else {
					ok.setEnabled(false);
					ok.setTextColor(Color.GRAY);
				}
			}
		});

		// This row maps to TYPE_ALARM in slot 1.
		ring_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				if(ring_checkbox.isChecked()){
					ring_checkbox.setChecked(false);
					downloadRing.mType[1]= -1;
				}else{
					ring_checkbox.setChecked(true);
					downloadRing.mType[1]= RingtoneManager.TYPE_ALARM;
				}
				if(OkEnable(downloadRing)) {
					ok.setEnabled(true);
					ok.setTextColor(Color.BLACK);
				}
				else {
					ok.setEnabled(false);
					ok.setTextColor(Color.GRAY);
				}
			}
		});

		// This row maps to TYPE_NOTIFICATION in slot 2.
		notification_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				if(notification_checkbox.isChecked()){
					notification_checkbox.setChecked(false);
					downloadRing.mType[2]= -1;
				}else{
					notification_checkbox.setChecked(true);
					downloadRing.mType[2]= RingtoneManager.TYPE_NOTIFICATION;
				}
				if(OkEnable(downloadRing)) {
					ok.setEnabled(true);
					ok.setTextColor(Color.BLACK);
				}
				else {
					ok.setEnabled(false);
					ok.setTextColor(Color.GRAY);
				}
			}
		});

	}

	private void initWebView(){
		webview=(WebView) findViewById(R.id.id_address_webview);
		String ringUrl = PreferenceUtil.getString(this, "ring_url", "");
		ringUrl = "http://iring.diyring.cc/friend/YOUR_APP_ID";
		// The host of the loaded URL is kept so setRing can compare it with the page shown at call
		// time.
		mRingHost = Uri.parse(ringUrl).getHost();

		Log.i(TAG,"ringUrl "+ringUrl);
		if(!TextUtils.isEmpty(ringUrl)){
			webview.loadUrl(ringUrl);
		}else{
			webview.loadUrl("http://iring.diyring.cc/friend/YOUR_APP_ID");
		}
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放。
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// JavaScript must be on for the page to reach the KuYinExt bridge added below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDatabaseEnabled(true);
		webview.setWebViewClient(new RingWebViewClient());
		// The bridge is added only on API 14 and above, so on older devices the page cannot call
		// setRing or setTitle.
		if(Build.VERSION.SDK_INT>=14){
			webview.addJavascriptInterface(new KuYinExt(), "KuYinExt");
		}

	}

	/**
	 * There are three cases. If the file exists and has a media URI, the tones are applied at
	 * once. If the file exists without a URI, the ring is tracked, and a running download only
	 * shows a toast while a paused download for the same path is queued again. If the file is
	 * missing, the ring is tracked and downloaded.
	 */
	private void deal(DownloadRing downloadRing){

		File file = new File(downloadRing.mPath);
		if(file!=null&&file.exists()){
			Uri uri = Util.getAudioUri(getApplicationContext(), downloadRing.mPath);
			Log.i(TAG,"deal file exists type:" +downloadRing.mType+" uri="+uri);
			if(uri==null){
				if(!mDownloadRings.contains(downloadRing)) {
					mDownloadRings.add(downloadRing);
				}
				if(isDownloadNotDone(downloadRing,DownloadManager.STATUS_RUNNING)) {
					Toast.makeText(this, "下载中...", Toast.LENGTH_SHORT).show();
				}else if(isDownloadNotDone(downloadRing,DownloadManager.STATUS_PAUSED)){
					download(downloadRing);
				}
			}else{
				setActualDefaultRingtoneUri(uri,downloadRing.mType);
			}
		}else{
			Log.i(TAG,"deal file not exists download type="+downloadRing.mType);
			if(!mDownloadRings.contains(downloadRing)) {
				mDownloadRings.add(downloadRing);
			}
			download(downloadRing);
		}

	}

	private void sendRunningDownloadClickedBroadcast(long id) {
		final Intent intent = new Intent("android.intent.action.DOWNLOAD_LIST");
		intent.setClassName("com.android.providers.downloads", "com.android.providers.downloads.DownloadReceiver");
		intent.setData(ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, id));
		intent.putExtra("multiple", false);
		sendBroadcast(intent);
	}

	/**
	 * Searches all downloads with the given status and returns true when any local filename equals
	 * mPath. A null cursor or an exception gives false, and the cursor is closed in finally.
	 */
	private boolean isDownloadNotDone(DownloadRing downloadRing, int  type){
		boolean isDownloadNotDone = false;
		DownloadManager mDownloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cur = mDownloadManager.query(new DownloadManager.Query().setFilterByStatus(type));
		try {
			if (null != cur){
				if(cur.moveToFirst()){
					do{
						String local_filename = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
						if(local_filename!=null&&local_filename.equals(downloadRing.mPath)){
							Log.i(TAG,"isDownloadNotDone local_filename="+local_filename);
							isDownloadNotDone = true;
							break;
						}
					}while(cur.moveToNext());
				}
			}else{
				Log.i(TAG,"cur null");
			}
		} catch (Exception e) {
		} finally{
			if(null != cur)
				cur.close();
		}

		return isDownloadNotDone;
	}

	/**
	 * The destination folder and file name match the mPath built in setRing, so the completion
	 * broadcast can find the ring again. Any exception is only printed, which leaves the ring in
	 * mDownloadRings with no download.
	 */
	private void download(DownloadRing downloadRing){

		try{
			Toast.makeText(this, "开始下载...", Toast.LENGTH_SHORT).show();
			Uri downloadUri = Uri.parse(downloadRing.mHttpUrl);
			DownloadManager.Request request = new DownloadManager.Request(downloadUri);
			// This is relative to the public external storage root, the same root setRing uses
			// through getExternalStorageDirectory.
			request.setDestinationInExternalPublicDir("/ktouchstore/ring/",downloadRing.mName+"."+downloadRing.mExtension);
			// The type can be null for an unknown extension.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(downloadRing.mExtension);
			request.setMimeType(mimeType);
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			request.setShowRunningNotification(true);
			request.setTitle(downloadRing.mName);
			request.setVisibleInDownloadsUi(true);

			DownloadManager mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			mDownloadManager.enqueue(request);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * The header back button behaves the same way as the hardware back key in onKeyDown.
	 */
	View.OnClickListener viewClickListener =  new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.header_left_btn:

					if(webview.canGoBack()){
						webview.goBack();
					}else{
						finish();
					}
					break;
			}
		}
	};

	private void initView() {
		((SearchImageButton) findViewById(R.id.banner_start_search))
				.setVisibility(View.GONE);
		ManagementImageButton mib=(ManagementImageButton) findViewById(R.id.download_tips);
			mib.setVisibility(View.VISIBLE);
		headerTitleTextView = (TextView) findViewById(R.id.header_title_tv);
		headerTitleTextView.setText("铃声");
		headerTitleBackButton = (RelativeLayout) findViewById(R.id.header_left_btn);
		headerTitleBackButton.setVisibility(View.VISIBLE);
		headerTitleBackButton.setOnClickListener(viewClickListener);
		mLoadingView=findViewById(R.id.id_loading_view);
		findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
		// The loading view stays visible until the first onPageFinished hides it.
		mLoadingView.setVisibility(View.VISIBLE);
	}

	private class RingWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link opens in this WebView rather than another app. Returning true tells
			// WebView that the client handled the load.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mLoadingView.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The page is hidden during each load and shown again in onPageFinished.
			view.setVisibility(View.INVISIBLE);
			mLoadingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Page script calls these methods on a WebView background thread, so any UI work is posted to
	 * the main thread.
	 */
	public class KuYinExt{
		@JavascriptInterface
		public void setRing(String wno,String url,String name){
			try{
				final DownloadRing downloadRing = new DownloadRing();
				downloadRing.mExtension = MimeTypeMap.getFileExtensionFromUrl(url);
				downloadRing.mHttpUrl = url;
				downloadRing.mName = name;
				// For a url ending in ".mp3" and the name "a", mPath becomes <external
				// storage>/ktouchstore/ring/a.mp3.
				downloadRing.mPath = Environment.getExternalStorageDirectory()+"/ktouchstore/ring/"+name+"."+downloadRing.mExtension;
				File ringDir = new File(Environment.getExternalStorageDirectory(), "ktouchstore/ring");
				File ringFile = new File(ringDir, name + "." + downloadRing.mExtension);
				// A name whose resolved file falls outside ringDir, such as one containing "../"
				// segments, is rejected before any dialog opens.
				if(!ringFile.getCanonicalPath().startsWith(ringDir.getCanonicalPath() + File.separator)){
					Log.w(TAG,"setRing invalid name="+name);
					return;
				}
				Log.i(TAG,"path="+downloadRing.mPath+" ringUrl "+url+" name="+name+" extension="+downloadRing.mExtension);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String page = webview.getUrl();
						// getUrl is read on the UI thread, as WebView requires. A call made while
						// the WebView shows a page from another host opens no dialog.
						if (page != null && mRingHost.equals(Uri.parse(page).getHost())) {
							showDialog(downloadRing);
						}
					}
				});
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void setTitle(final String name){
			// A null or empty title leaves the header unchanged.
			if(!TextUtils.isEmpty(name)){
				headerTitleTextView.post(new Runnable() {
					@Override
					public void run() {
						headerTitleTextView.setText(name);
					}
				});
			}
		}

	}

	private BroadcastReceiver mOsDownloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "OsDownloadReceiver onReceive action: " + intent.getAction());
			if (intent.getAction().equals(
					DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
				// Tapping a download notification opens the system downloads list.
				Intent rIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
				startActivity(rIntent);

			}else if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
				// If the extra is missing, the id is 0, and the query then finds no row.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				Log.i(TAG,"downloadId="+downloadId);
					DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
					//通过query查询下载状态，包括已下载数据大小，总大小，下载状态
					Cursor cur = dm.query(new DownloadManager.Query().setFilterById(downloadId));
					try {
						if (null != cur){
							if(cur.moveToFirst()){
								String local_filename = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
								int status=cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
								Log.i(TAG,"local_filename="+local_filename+" status="+status);
								// Only a successful download that has a local file is handled.
								if (local_filename != null 	&& DownloadManager.STATUS_SUCCESSFUL == status) {
									if(mDownloadRings!=null&&mDownloadRings.size()>0) {
										for (int i = 0; i < mDownloadRings.size(); i++) {
											final DownloadRing downloadRing = mDownloadRings.get(i);
											if (downloadRing.mPath != null && downloadRing.mPath.equals(local_filename)) {
												downloadDone(context, downloadRing);
												// downloadDone removes the matched entry from the
												// list, so the loop stops right away instead of
												// carrying on with shifted indexes.
												break;
											}
										}
									}

								}
							}
						}else{
							Log.i(TAG,"cur null");
						}
					} catch (Exception e) {

					} finally{
						if(null != cur)
							cur.close();
					}

			}
		}
	};

}
