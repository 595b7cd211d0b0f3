/*
 * A settings entry whose dialog, when confirmed, clears cached data. It logs the action, then a
 * background task trims the download database and deletes files while a progress dialog that
 * outside touches cannot close is shown. A toast follows when the task finishes.
 */
package com.evnelia.market.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.log.ClientLogger;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;

public class DialogExPreference extends DialogPreference{
	
	private Context context;
	/**
	 * Built from the preference's context; the progress dialog is created in the constructor and
	 * shown before the background work starts.
	 */
	private class ClearTask extends AsyncTask<String,Integer,Boolean>{
		private ProgressDialog progressDialog;
		public ClearTask(){
			progressDialog = new ProgressDialog(context);
		}
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(context.getString(R.string.data_cleaning_msg));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			DownloadManager downloadManager = DownloadManager.getInstance(context);
			downloadManager.trimDatabase();
			FileUtil.deleteAllFiles(context, false);
			return true;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if(result)
				GlobalUtil.shortToast(context, R.string.data_clean_finish);
		}
	}

	public DialogExPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The superclass handles the pressed button first; only the positive button starts the
		// cleanup, and failures while starting it are printed rather than raised.
		super.onClick(dialog, which);
		if (which == DialogInterface.BUTTON_POSITIVE) {
			try {
				ClientLogger.addActionSettingChangeLog(context, "data_clean", null);
				new ClearTask().execute("");
            } catch (Throwable t) {
                t.printStackTrace();
            }
		}
	}
	

}
