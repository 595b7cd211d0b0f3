/*
 * Checks whether a downloaded APK has the same signing certificate as the installed app of the
 * same package, then either starts the install or shows a warning dialog that offers to uninstall
 * the installed app. Each check runs as a CheckSignatureTask on AsyncTask. checkSignature starts
 * the task at once unless isReachedLimit reports too many running checks or too large a summed
 * asset size; in that case the task is queued. When a task finishes, notifyCheckTaskDone gives its
 * slot to the next queued task or decrements the running count. currentRunningSize is static, so
 * every instance shares its total, while the count and queue belong to each instance.
 */
package com.evnelia.market;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.iu.util.IncrementUpdateUtils;
import com.evnelia.market.iu.util.InstallUtil;
import com.evnelia.market.model.Asset;
import com.evnelia.market.util.ApkInspector;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.util.UpdateUtil;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SignatureCheckerNew {

	/**
	 * Upper bound for mRunningCount; a seventh concurrent check is queued instead of started.
	 */
	private final int CHECKER_RUNNING_COUNT_LIMIT = 6;
	/**
	 * Ceiling on the summed Asset.size of running checks; once currentRunningSize reaches it, new
	 * checks are queued even when fewer than six are running.
	 */
	private static final long CHECK_RUNNING_TOTAL_SIZE_LIMIT = 41943040L;
	
	/**
	 * Raised in onPreExecute and lowered in onPostExecute by each task's asset size.
	 */
	private static long currentRunningSize = 0;
	/**
	 * Counts the task slots in use; it is incremented before execute() and decremented in
	 * notifyCheckTaskDone only when the queue is empty, because otherwise a queued task takes over
	 * the finished task's slot.
	 */
	private AtomicInteger mRunningCount = new AtomicInteger(0);
	/**
	 * Tasks waiting for a slot; CheckSignatureTask.equals compares asset ids, so contains() keeps
	 * at most one queued task per asset.
	 */
	private ConcurrentLinkedQueue<CheckSignatureTask> mCheckerQueue = new ConcurrentLinkedQueue<CheckSignatureTask>();
	
	/**
	 * Unlike the other overloads, this one never sets asset.signatureChecked, so calling it again
	 * for the same asset can start another check.
	 */
	public void checkSignature(Context context, Asset asset,String path, Handler handler){
		if(asset == null || asset.signatureChecked){
			return;
		}
		
		Log.v("zzw", "checkSignature isReachedLimit="+isReachedLimit());
		if(!isReachedLimit()){
			mRunningCount.getAndIncrement();
			CheckSignatureTask task = new CheckSignatureTask(context, asset,path,handler);
			task.execute();
			return;
		}else{
			CheckSignatureTask task = new CheckSignatureTask(context, asset,path,handler);
			if(!mCheckerQueue.contains(task)){
				mCheckerQueue.add(task);
				return;
			}
		}
		
	}
	
	public void checkSignature(Context context, Asset asset,String path, boolean noNetworkRemind,Handler handler){
		if(asset == null || asset.signatureChecked){
			return;
		}
		// Marked before the task is started or queued, so later calls for this asset return at the
		// guard above.
		asset.signatureChecked = true;
		
		if(!isReachedLimit()){
			mRunningCount.getAndIncrement();
			CheckSignatureTask task = new CheckSignatureTask(context, asset,path, noNetworkRemind,handler);
			task.execute();
			return;
		}else{
			CheckSignatureTask task = new CheckSignatureTask(context, asset,path, noNetworkRemind,handler);
			if(!mCheckerQueue.contains(task)){
				mCheckerQueue.add(task);
				return;
			}
		}
		
	}
	
	public void checkSignature(Context context, Asset asset,String path, boolean noNetworkRemind, boolean showToast,Handler handler){
		if(asset == null || asset.signatureChecked){
			return;
		}
		asset.signatureChecked = true;
		
		// the task is always created with toasts disabled here
		if(!isReachedLimit()){
			mRunningCount.getAndIncrement();
			CheckSignatureTask task = new CheckSignatureTask(context, asset,path, noNetworkRemind,false,handler);
			task.execute();
			return;
		}else{
			CheckSignatureTask task = new CheckSignatureTask(context, asset,path, noNetworkRemind,false,handler);
			if(!mCheckerQueue.contains(task)){
				mCheckerQueue.add(task);
				return;
			}
		}
		
	}
	
	/**
	 * Runs one comparison: doInBackground hashes both certificates off the main thread, and
	 * onPostExecute acts on the result; every path through onPostExecute ends in
	 * notifyCheckTaskDone, which releases the slot.
	 */
	class CheckSignatureTask extends AsyncTask<Void, Void, Void>{

		private boolean mShowSignatureAlert = false;
		private boolean mIsSystem = false;
		private boolean mNoNetworkRemind = false;
		private boolean mShowToast = true;
		private Context mInnerContext;
		private Asset mAsset;
		private String path;
		public CheckSignatureTask(Context context, Asset asset,String path,Handler handler){
			this.mInnerContext = context;
			this.mAsset = asset;
			this.mNoNetworkRemind = false;
			this.path = path;
			this.handler = handler;
		}
		
		public CheckSignatureTask(Context context, Asset asset,String path,boolean noNetworkRemind,Handler handler){
			this.mInnerContext = context;
			this.mAsset = asset;
			this.mNoNetworkRemind = noNetworkRemind;
			this.path = path;
			this.handler = handler;
		}
		
		public CheckSignatureTask(Context context, Asset asset,String path,boolean noNetworkRemind, boolean showToast,Handler handler){
			this.mInnerContext = context;
			this.mAsset = asset;
			this.mNoNetworkRemind = noNetworkRemind;
			this.mShowToast = showToast;
			this.path = path;
			this.handler = handler;
			}
		private Handler handler;
		@Override
		public boolean equals(Object o) {
			// Identity is the asset id alone, so two tasks for one asset with different paths or
			// flags count as duplicates in the queue.
			return  o != null && (o instanceof CheckSignatureTask) && (((CheckSignatureTask)o).mAsset.id == mAsset.id);
		}

		@Override
		protected void onPreExecute() {
			// Added before the background work starts, so isReachedLimit counts this task's size
			// while it runs.
			currentRunningSize += mAsset.size;
			if(mShowToast){
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			final PackageInfo pi = PackageInfoUtil.getPackageInfo(mInnerContext.getPackageManager(), mAsset.pkgName);
			// Package not installed: the alert flag stays false, so onPostExecute goes straight to
			// install.
			if(pi == null || pi.applicationInfo == null){
				return null;
			}
			// Read only by the log line in onPostExecute.
			mIsSystem = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
			final ApplicationInfo info = pi.applicationInfo;
			try{
				// existingSigHash comes from the installed APK at sourceDir and the other hash
				// from the downloaded file; the new hash is also kept on the asset.
				final String existingSigHash = ApkInspector.getCertHash(info.sourceDir);
				mAsset.pubkeyHash = ApkInspector.getCertHash(path);
				if (!StringUtil.equals(existingSigHash, mAsset.pubkeyHash)) {
					mShowSignatureAlert = true;
					// A mismatched signature also clears any stored incremental-update size for
					// this asset.
					if(mAsset.incrementUpdateSize>0){
						IncrementUpdateUtils.clearIncrementUpdateSize(mAsset,mInnerContext);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Released before any branch, so the size total drops even if the rest throws.
			currentRunningSize -= mAsset.size;
			try{
				Log.v("zzw", "checkSignature onPostExecute mShowSignatureAlert="+mShowSignatureAlert+" mIsSystem="+mIsSystem+" mNoNetworkRemind="+mNoNetworkRemind);
				File file =new File(path);
				if(mShowSignatureAlert ){
					// In WLAN leisure download mode no dialog is shown: the pending leisure entry
					// is deleted, the download is reported unsuccessful, and the slot is released
					// before returning.
					if(UpdateUtil.isInWlanLeisureDownloadMode(mInnerContext)){
						UpdateUtil.deleteOneWlanLeisureObject(mInnerContext.getContentResolver(), mAsset.id);
						UpdateUtil.checkWlanLeisureDownloadsSucessful(mInnerContext,mAsset.pkgName,false);
						notifyCheckTaskDone();
						return;
					}
					Log.i("zzw","mShowSignatureAlert");
					final Dialog dialog=new AlertDialog.Builder(mInnerContext).create();		
					// TYPE_SYSTEM_ALERT lets the dialog appear from a context that is not an
					// Activity.
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
					final Window window=dialog.getWindow();
					// The custom layout is set after show(), once the window has been created, and
					// replaces the alert's default content.
					window.setContentView(R.layout.dialog_warning); 		
					TextView mTitleView=(TextView)window.findViewById(R.id.dlg_title);
					mTitleView.setText(mInnerContext.getString(R.string.update_warning));
					Button ok =(Button)window.findViewById(R.id.dlg_btn_2);
					ok.setText(mInnerContext.getResources().getString(R.string.ok));
					TextView msg = (TextView)window.findViewById(R.id.dlg_msg);
					msg.setText(mInnerContext.getString(R.string.dlg_msg_signature,mAsset.name));
					final HashMap<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("apkName", mAsset.name);
					// Stores the downloaded file path on the asset before the OK handler passes
					// the asset to addSignatureUninstallApp.
					mAsset.apkFilePath = path;
					ok.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							try {
								NormalDownloadBtnInfoCache.getInstance().remove(mAsset.pkgName);
								CountUtils.onEvent(mInnerContext, "KEY_SIGNATURE_OK_CLICK",paramMap);
								((MarketApplication) mInnerContext.getApplicationContext()).addSignatureUninstallApp(mAsset);
								GlobalUtil.startUninstallActivity(mInnerContext,mAsset.name,mAsset.pkgName);
								dialog.dismiss();

							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					});
					Button cancel =(Button)window.findViewById(R.id.dlg_btn_1);
					cancel.setText(mInnerContext.getResources().getString(R.string.cancel));
					cancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							try {
								if(handler!=null){
									// Message 106 goes to the caller's handler when the user
									// declines.
									handler.sendEmptyMessage(106);
								}
								NormalDownloadBtnInfoCache.getInstance().remove(mAsset.pkgName);
								CountUtils.onEvent(mInnerContext, "KEY_SIGNATURE_CANCEL_CLICK",paramMap);
							} catch (Exception e) {
								e.printStackTrace();
							}
							dialog.cancel();
						}
					});
					// Not cancelable, so the back key and outside taps cannot close it; only the
					// two buttons do.
					dialog.setCancelable(false);
				}else{
					// Signatures match, so the install starts directly; the last argument is true
					// exactly when toasts are off, as with the six-argument checkSignature
					// overload.
					InstallUtil.realStartInsatll(mInnerContext, mAsset.name, mAsset.pkgName, file,!mShowToast?true:false);
				} 
				// Runs right after the dialog is shown, not after a button press, so the slot is
				// freed while the user decides.
				notifyCheckTaskDone();
			} catch (Exception e) {
				e.printStackTrace();
				notifyCheckTaskDone();
			}
		}
		
	}
	
	/**
	 * If tasks are waiting and the size total is under its ceiling, the next task runs in the
	 * finished task's slot and the count is left unchanged; with an empty queue the slot is given
	 * back.
	 */
	private void notifyCheckTaskDone(){
		android.util.Log.i("CDY", "notifyCheckTaskDone currentRunningSize"+currentRunningSize+" mRunningCount: "+mRunningCount.get());
		if(mCheckerQueue != null && !mCheckerQueue.isEmpty()){
			com.evnelia.market.util.Log.d("JD", "notifyCheckTaskDone , mCheckerQueue.size: "+mCheckerQueue.size());
			if(currentRunningSize < CHECK_RUNNING_TOTAL_SIZE_LIMIT){
				CheckSignatureTask task = mCheckerQueue.poll();
				task.execute();
			}	
		}else{
			mRunningCount.getAndDecrement();
		}
	}
	
	/**
	 * True when either limit is hit; for example, two running tasks whose sizes add up to 41943040
	 * already block a third, although the count is well below six.
	 */
	private boolean isReachedLimit(){
		return mRunningCount.get() >= CHECKER_RUNNING_COUNT_LIMIT || currentRunningSize >= CHECK_RUNNING_TOTAL_SIZE_LIMIT;
	}
}
