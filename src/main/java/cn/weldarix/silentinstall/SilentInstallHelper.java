/*
 * Starts a silent APK install by binding to a service for the action
 * cn.weldarix.silentinstall.SILENT_INSTALL, calling its installPackageByPath, and reacting to the
 * observer callback. The first request binds and sends its path once the connection arrives. Later
 * requests made while connected reuse the cached manager directly. mPending counts outstanding
 * installs under the instance lock, and the binding is released when that count drops to zero. A
 * success status posts a toast through the handler; any other status marks the stored PackageInfos
 * record as INSTALL_FAILED.
 */
package cn.weldarix.silentinstall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.PackageInfos;

public class SilentInstallHelper {
	
	private static final String TAG = SilentInstallHelper.class.getSimpleName();
	private Context mContext;
	/**
	 * A Handler built with no arguments delivers to the thread that created it, so the toast is
	 * shown there and not on the binder thread that runs the observer callback.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Log.d(TAG, "handleMessage default install sucessuful toast what="
					+ msg.what);
			int what = msg.what;
			String text = mTitle + mContext.getString(R.string.apk_status_installed);
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
		};
	};

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (SilentInstallHelper.this) {
				mManager = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ISilentInstallManager siManager = ISilentInstallManager.Stub.asInterface(service);
			synchronized (SilentInstallHelper.this) {
				mManager = siManager;
				// The request that triggered the bind is counted here and not in intstallApk,
				// because no manager existed when that request was made.
				mPending++;
			}
			try {
				// The remote call runs outside the lock, so a slow transaction does not block
				// other threads waiting on this helper.
				siManager.installPackageByPath(mApkPath, observer);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private ISilentInstallObserver observer = new ISilentInstallObserver.Stub() {

		@Override
		public void intalled(String pkg, int status) throws RemoteException {
			Log.d(TAG, "intalled resultCode=" + status);
			synchronized (SilentInstallHelper.this) {
				// Unbinding happens only once no install is outstanding. The check uses <= 0 and
				// then resets the count to 0, which keeps it from going negative if more callbacks
				// arrive than requests were counted.
				if (mBoundContext != null && --mPending <= 0) {
					mBoundContext.unbindService(connection);
					mBoundContext = null;
					mManager = null;
					mPending = 0;
				}
			}
			
			// 1 means the install succeeded
			if(status!=1){
				// The record is looked up by the package name the service reported; if no record
				// exists, the failure is not stored.
				PackageInfos p = PackageInfos.getPackageInfo(mContext.getContentResolver(), pkg);
				if(p!=null){
					p.setState(PackageState.INSTALL_FAILED);
					p.commitChange(mContext.getContentResolver());
				}
			}else{
				Message msg = new Message();
				msg.what = status;
				if (mHandler != null) {
					Log.d(TAG, "intalled mHandler sendMessage");
					msg.obj = mTitle;
					mHandler.sendMessage(msg);
				}
			}
		}
	};

	private String mApkPath;
	private String mTitle;
	private ISilentInstallManager mManager;
	private Context mBoundContext;
	private int mPending;

	public void intstallApk(Context context, String title, String path) {
		Log.d(TAG, "intstallApk");
		mContext = context;
		mTitle = title;
		Intent it = new Intent("cn.weldarix.silentinstall.SILENT_INSTALL");
		mApkPath = path;
		ISilentInstallManager manager;
		boolean bind;
		synchronized (this) {
			manager = mManager;
			if (manager != null) {
				mPending++;
			}
			// Binds only when there is neither a manager nor a bind in progress, so concurrent
			// calls made while connecting do not bind twice.
			bind = manager == null && mBoundContext == null;
			if (bind) {
				mBoundContext = context;
			}
		}
		if (manager != null) {
			try {
				manager.installPackageByPath(path, observer);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}
		// If bindService returns false, mBoundContext is cleared so a later call can try binding
		// again.
		if (bind && !context.bindService(it, connection, Context.BIND_AUTO_CREATE)) {
			synchronized (this) {
				mBoundContext = null;
			}
		}
	}
}
