/*
 * Installs APK files one at a time through an external silent-install service and reports the
 * results back to the market. onStartCommand queues each new path and binds to that service when
 * the queue was empty. onServiceConnected then hands the head path to installPackageByPath along
 * with the shared observer. The observer's intalled callback records failures in the package
 * provider and shows a storage toast or a signature-conflict dialog where needed. It then unbinds,
 * drops the head entry and binds again for the next one. The queue and mContext are shared between
 * the main thread and the observer's binder thread.
 */
package com.evnelia.market.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.weldarix.silentinstall.ISilentInstallManager;
import cn.weldarix.silentinstall.ISilentInstallObserver;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownloadBtnInfoCache;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.util.UpdateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Queues APK paths and installs them one at a time through the system silent install service.
 */
public class SilentInstallService extends Service {
	private static final String TAG = "SilentInstallService";
	private static final int FIRST = 0;
	private Context mContext = null;
	
	/**
	 * Queue entry for one install request. Equality compares only mApkPath, so two starts with the
	 * same path but different titles count as the same entry.
	 */
	private class InstallingApkObject{
		private String mTitle;
		private String mApkPath;
		public boolean equals(Object o){
			if((o instanceof InstallingApkObject)){
				InstallingApkObject object = (InstallingApkObject)o;
				return mApkPath.equals(object.mApkPath);
			}
			return false;
		}
	}
	
	/**
	 * First-in, first-out queue. The entry at index FIRST is the one being installed, and it stays
	 * there until the observer callback removes it. Every callback below reads the head to know
	 * which APK a result belongs to.
	 */
	private List<InstallingApkObject> mInstallingApkObjects;
	
	private Intent mSilentInstallIntent = null;
	
	/**
	 * Created as a field on the main thread, so it posts to the main looper; the observer runs on
	 * a binder thread and routes its Toasts through here. Only INSTALL_NO_ENOUGH_STORAGE shows
	 * anything. Any other what value, including the success code 1, falls to default.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage default install sucessuful toast"+" what="+msg.what);
			switch(msg.what){
			case PackageInfoUtil.INSTALL_NO_ENOUGH_STORAGE: // insufficient storage
				// The title of the failed APK arrives in msg.obj and is placed inside the message
				// text.
				String content = "\u65e0\u6cd5\u5b89\u88c5\u201d" + msg.obj
						+ "\u201c,\u8bf7\u91ca\u653e\u4e00\u4e9b\u5b58\u50a8\u7a7a\u95f4\u5e76\u91cd\u8bd5.";
				Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		mInstallingApkObjects = new ArrayList<InstallingApkObject>();
		mSilentInstallIntent = new Intent("cn.weldarix.silentinstall.SILENT_INSTALL");
		mSilentInstallIntent.setPackage("cn.weldarix.silentinstall"); // API 21+ binds explicit intents only
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent){
			// Saved here because the observer, the connection and the dialog code all use
			// mContext. It is only set once a non-null intent arrives.
			mContext = getApplicationContext();
			InstallingApkObject object = new InstallingApkObject();
			try {
				object.mApkPath = intent.getStringExtra("installing_apk_path");
				if(intent.hasExtra("installing_apk_title")){
					object.mTitle = intent.getStringExtra("installing_apk_title");
				}
				Log.d(TAG, "onStartCommand name="+object.mTitle+" path="+object.mApkPath);
				// The duplicate check goes through equals on the path, so re-sending an APK that
				// is already queued or installing is ignored.
				if(!mInstallingApkObjects.contains(object)){
					Log.d(TAG, "onStartCommand not contains");
					if(null != object.mApkPath){
						mInstallingApkObjects.add(object);
						Log.d(TAG, "intstallApk size="+mInstallingApkObjects.size());
						// A size of 1 means the queue was empty, so no binding is active. Later
						// entries wait here and are bound for one at a time from the observer
						// after each result.
						if(mInstallingApkObjects.size() == 1){
							mContext.bindService(mSilentInstallIntent, connection, Context.BIND_AUTO_CREATE);
						}
					}
				}else{
					Log.d(TAG, "onStartCommand contains");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}else{
			Log.d(TAG, "onStartCommand intent null");
		}
	
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.d(TAG, "onRebind");
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}
	
	private ISilentInstallObserver observer = new ISilentInstallObserver.Stub(){

		// Called by the remote installer with the result for the head entry. Failures are handled
		// first; only then is the head removed and a fresh bind made for the next entry. The order
		// matters because dealInstallFailed and the signature dialog still read the head entry.
		@Override
		public void intalled(String packageName, int resultCode)
				throws RemoteException { 
			try {
				Log.d(TAG, "intalled resultCode="+resultCode+"/name="+mInstallingApkObjects.get(FIRST).mTitle);
				// 1 means the install succeeded
				if (resultCode != 1) {
					Log.d(TAG, "failed packageName="+packageName);
					if (null != packageName) {
						dealInstallFailed(packageName, resultCode);
					} else {
						// With no package name from the installer, the name is parsed from the APK
						// file itself. If that also gives null, the failure is not recorded.
						if(mInstallingApkObjects.get(FIRST).mApkPath != null){
							String pkgFromPath = getPkgFromPath(mInstallingApkObjects.get(FIRST).mApkPath);
							Log.d(TAG, "failed pkgFromPath="+pkgFromPath);
							if(pkgFromPath != null){
								dealInstallFailed(pkgFromPath, resultCode);
							}
						}
					}
				} else {
						// Success path: the head's title goes to the handler with what set to 1,
						// which handleMessage does not act on. Untitled entries send nothing.
						Message msg = new Message();
						msg.what = resultCode;
						if (null != mHandler) {
							Log.d(TAG, "intalled mHandler sendMessage");
							if (mInstallingApkObjects.get(FIRST).mTitle != null) {
								msg.obj = mInstallingApkObjects.get(FIRST).mTitle;
								mHandler.sendMessage(msg);	
							}
						}else{
							Log.d(TAG, "intalled mHandler null");
						}
				}
			} catch (Exception e) {
			}

			try {
				// Unbinding after every result and binding again for the next entry gives each
				// install its own connection, so onServiceConnected always picks up the new head.
				mContext.unbindService(connection);
				Log.d(TAG, "intalled size="+mInstallingApkObjects.size());
				if (mInstallingApkObjects != null && mInstallingApkObjects.size() > 0) {
					Log.d(TAG, "remove="+mInstallingApkObjects.get(FIRST));
					mInstallingApkObjects.remove(FIRST);
					if (mInstallingApkObjects.size() > 0) {
						Log.d(TAG, "new need install name:"+mInstallingApkObjects.get(FIRST).mTitle+"/path:"+mInstallingApkObjects.get(FIRST).mApkPath);
						mContext.bindService(mSilentInstallIntent, connection, Context.BIND_AUTO_CREATE);
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "unbindService e:"+e.getMessage());
			}
		}
	};
	
	
	/**
	 * When a bind completes, onServiceConnected installs whatever is at the head of the queue,
	 * passing the shared observer to receive the result.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected");
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				Log.d(TAG, "onServiceConnected");
				ISilentInstallManager siManager = ISilentInstallManager.Stub
						.asInterface(service);
				InstallingApkObject object = mInstallingApkObjects.get(FIRST);
				String path = object.mApkPath;
				if (path != null) {
					siManager.installPackageByPath(path, observer); 
				}
			} catch (RemoteException e1) {

				e1.printStackTrace();
			}
		}
	};
	

	
		/**
		 * Records a failed install for packageName. If a provider row exists, it is set to
		 * INSTALL_FAILED and its cached button state is dropped. In WLAN leisure download mode
		 * with the leisure notification preference on, the update row is deleted and the leisure
		 * batch is told of the failure. Otherwise a status-change broadcast goes out and the
		 * result code picks the follow-up. Exceptions are swallowed, so the caller still moves on
		 * to the next queue entry.
		 */
		private void dealInstallFailed(String packageName, int resultCode){
			try{
				PackageInfos packageInfos = PackageInfos.getPackageInfo(mContext.getContentResolver(), packageName);
				if ( null != packageInfos ) {
					Log.d(TAG, "packageInfos != null");
					NormalDownloadBtnInfoCache.getInstance().remove(packageName);
					packageInfos.setState(PackageState.INSTALL_FAILED);
					packageInfos.commitChange(mContext.getContentResolver());
				} 
				if( UpdateUtil.isInWlanLeisureDownloadMode(mContext) ){
					if (PreferenceUtil.getBoolean(mContext, "wlan_leisure_notification", false)) {
						String where = "pkgname = ?";
						String[] whereArg = new String[] { packageName};
						UpdateUtil.delete(mContext.getContentResolver(), where, whereArg);
						UpdateUtil.checkWlanLeisureDownloadsSucessful(mContext, packageName, false);
					}
				}else {
					Intent intent = new Intent("com.evnelia.market.PACKAGE_STATUS_CHANGED");
					mContext.sendBroadcast(intent);

					// -104: inconsistent certificates, -4: insufficient storage
					if(resultCode == PackageInfoUtil.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES){
							doSignatureConfilct(packageName);
					}else if (resultCode == PackageInfoUtil.INSTALL_NO_ENOUGH_STORAGE) {
						Message msg = new Message();
						msg.what = resultCode;
						if (null != mHandler) {
							Log.d(TAG, "intalled failed mHandler sendMessage INSTALL_NO_ENOUGH_STORAGE");
							// The title comes from the head entry, which intalled has not removed
							// yet at this point.
							if (mInstallingApkObjects.get(FIRST).mTitle != null) {
							msg.obj = mInstallingApkObjects.get(FIRST).mTitle;
							mHandler.sendMessage(msg);
							}
						}else{
							Log.d(TAG, "intalled mHandler null");
						}
					}
				}
			}catch(Exception e){

			}
		}
		
		/**
		 * Shows the conflict dialog only when GlobalUtil reports the app was started from an
		 * activity; otherwise the failure is only recorded.
		 */
		private void doSignatureConfilct(String packageName){
			try{
				Log.d(TAG, "doSignatureConfilct isStartFromActivity="+GlobalUtil.isStartFromActivity());
				if(GlobalUtil.isStartFromActivity()){
					String title = mInstallingApkObjects.get(FIRST).mTitle;
					String path = mInstallingApkObjects.get(FIRST).mApkPath;
					showSignatureConfilctDlg(packageName, title,path);
				}
			}catch(Exception e){
				
			}
		}	
		
		
		/**
		 * Reads the package name from an APK on disk through PackageManager.getPackageArchiveInfo.
		 * Returns null when the file can't be parsed or any call throws. The label lookup only
		 * feeds the log.
		 */
		private String getPkgFromPath(String archiveFilePath){
			String packageName = null;
			try{
				PackageManager pm = getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
				if(info != null){
					ApplicationInfo appInfo = info.applicationInfo;
					String appName = pm.getApplicationLabel(appInfo).toString();
					packageName = appInfo.packageName;
					Log.d(TAG, "getPkgFromPath packageName="+packageName +" appName="+appName);
				}
			}catch(Exception e){
				
			}
			return packageName;
		}

	/**
	 * Returns null so clients can't bind. Work arrives only through startService, with the
	 * installing_apk_path extra and an optional installing_apk_title.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return null;
	}
	
	/**
	 * Reached from the observer's binder thread. The AsyncTask does nothing in the background; it
	 * exists so that onPostExecute builds the dialog on the main thread.
	 */
	private void showSignatureConfilctDlg(final String packageName, 
			final String name, final String path) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				signatureConfilctDlg(packageName, name, path);
			}
		}.execute();
	}
	
	/**
	 * Builds a warning dialog from the application context. With no activity window to attach to,
	 * it is shown with the system alert window type.
	 */
	private void signatureConfilctDlg(final String packageName, 
			final String name, final String path) {
		
		try {
			Log.d(TAG, "showSignatureConfilctDlg");
			final Dialog dialog = new AlertDialog.Builder(mContext).create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			// show() runs before setContentView so the custom layout replaces the default
			// AlertDialog content, which is installed when the dialog is first shown. The view
			// lookups below depend on that layout.
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_warning);

			TextView mTitleView = (TextView) window.findViewById(R.id.dlg_title);
			mTitleView.setText(mContext.getString(R.string.update_warning));


			Button ok = (Button) window.findViewById(R.id.dlg_btn_2);
			ok.setText(mContext.getResources().getString(R.string.ok));

			TextView msg = (TextView) window.findViewById(R.id.dlg_msg);
			msg.setText(mContext.getString(R.string.dlg_msg_signature,name));
			
			final HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("apkName", name);
			
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						CountUtils.onEvent(mContext,"KEY_SIGNATURE_OK_CLICK",paramMap);
						// The failed APK path is stored on the installed app's Asset, and the
						// Asset is handed to MarketApplication before the uninstall screen opens.
						// When no Asset exists for packageName, only the uninstall screen starts.
						Asset asset = PackageInfoUtil.getAssetFromPackageName(mContext, packageName);
						
						if(asset != null){
							asset.apkFilePath = path;
							((MarketApplication)mContext.getApplicationContext()).addSignatureUninstallApp(asset);
						}
						
						GlobalUtil.startUninstallActivity(mContext, name, packageName);
						dialog.dismiss();
					}catch(Exception e){
						e.printStackTrace();
						
					}
				}
			});

			Button cancel = (Button) window.findViewById(R.id.dlg_btn_1);
			cancel.setText(mContext.getResources().getString(R.string.cancel));
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						CountUtils.onEvent(mContext,"KEY_SIGNATURE_CANCEL_CLICK",paramMap);
					}catch(Exception e){
						e.printStackTrace();
						
					}
					dialog.cancel();
				}
			});
			// The back key and outside touches can't close the dialog; only the two buttons do.
			dialog.setCancelable(false);
		} catch (Exception e) {
			Log.d(TAG, "showSignatureConfilctDlg e="+e.getMessage());
		}
	
	}
}
