/*
 * Warns before downloading an asset that comes with an xpk package, showing the total space
 * needed. The total is the xpk size plus the app size plus a 100 MB reserve. The Download Directly
 * button (dlg_btn_1) toasts and queues the download as a fresh install or an update. Cancel and
 * back both close the dialog without downloading.
 */
package com.evnelia.market.activity.warning;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.model.Asset;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PackageInfoUtil;

/**
 * 下载xpk时的警告对话框。
 */
public class ActivityWarningXpk extends Activity implements View.OnClickListener {

	/**
	 * Read from "detailed_asset" in onCreate. Both setupViews and onClick dereference it, so the
	 * launching intent has to supply it.
	 */
	private Asset mAsset = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalUtil.setStartFromActivity();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_warning);

		mAsset = (Asset) getIntent().getSerializableExtra("detailed_asset");
		setupViews();
	}

	private void setupViews() {
		((TextView) findViewById(R.id.dlg_title))
                .setText(R.string.small_hint);

		TextView msg = ((TextView) findViewById(R.id.dlg_msg));
		// 额外预留 100MB
		long size = mAsset.xpkSize + 104857600L + mAsset.size;
		// formatFileSize turns the byte count into a readable size string in the device's locale.
		String sizeStr = Formatter.formatFileSize(this, size);
		// warn_xpk is a format string that takes the size text as its only argument.
		String text = getResources().getString(R.string.warn_xpk, sizeStr);
		msg.setText(text);

		Button okButton = (Button) findViewById(R.id.dlg_btn_1);
		okButton.setText(R.string.download_direct);
		okButton.setTextColor(getResources().getColor(android.R.color.black));
        Button cancelButton = (Button) findViewById(R.id.dlg_btn_2);
        cancelButton.setText(R.string.cancel);
        cancelButton.setTextColor(getResources().getColor(android.R.color.black));

		okButton.requestFocus();
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		GlobalUtil.setScreenOrientation(this);

		super.onResume();
        CountUtils.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        CountUtils.onPause(this);
	}


	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.dlg_btn_1) {
			GlobalUtil.shortToast(this, R.string.download_begin);
			// The update flag comes from the asset's installed state, so an already installed
			// package is queued as an update.
			DownloadManager.getInstance(this).assignDownload(mAsset,
					PackageInfoUtil.isTypeUpdate(mAsset.installed));
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here by returning true, so super never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
