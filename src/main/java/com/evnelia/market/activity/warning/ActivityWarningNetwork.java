/*
 * Warns about downloading over a non-Wi-Fi network before fetching the asset passed as
 * "detailed_asset". Confirm sets "checkbox_download_only_wifi" to false. If an asset is present,
 * it then toasts, drops the cached button entry for its package and queues the download, flagged
 * as an update when PackageInfoUtil.isTypeUpdate says so. The cancel button (dlg_btn_1) only
 * finishes. A branch for dlg_collect_btn adds the asset to the current user's favourites unless it
 * is already stored by id or package name.
 */
package com.evnelia.market.activity.warning;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.CloudSyncManager;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownloadBtnInfoCache;
import com.evnelia.market.model.Asset;
import com.evnelia.market.provider.SyncDataInfo;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;

public class ActivityWarningNetwork extends Activity implements View.OnClickListener{
	
	private Button mDownloadBtn;
	private Button mCancelBtn;
	private CheckBox mChenckBox;
	private MarketApplication mMarketApplication;
	private SyncDataInfo mSyncDataInfo;
	private TextView notifyText;
	private Asset mAsset = null;
	private boolean isNotify;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GlobalUtil.setStartFromActivity();
		setContentView(R.layout.dialog_warning);
		
		// Defaults to true when the preference has never been written.
		isNotify = PreferenceUtil.getBoolean(ActivityWarningNetwork.this, "checkbox_download_only_wifi", true);
		
		((TextView) findViewById(R.id.dlg_title))
		.setText(R.string.small_hint);
		mCancelBtn = (Button) findViewById(R.id.dlg_btn_1);
		mCancelBtn.setText(R.string.canceldownload);
		mDownloadBtn = (Button) findViewById(R.id.dlg_btn_2);
		mDownloadBtn.setText(android.R.string.ok);
		
		// May be null. The download and favourite branches in onClick each check for null before
		// using it.
		mAsset = (Asset) getIntent().getSerializableExtra("detailed_asset");
		String text = getResources().getString(R.string.network_msg);
		TextView msg = ((TextView) findViewById(R.id.dlg_msg));
		msg.setGravity(Gravity.LEFT);
		// setPadding takes raw pixels, so this inset is 30 px at every screen density.
		msg.setPadding(30, 0, 30, 0);
		msg.setText(text);
		
		mMarketApplication = (MarketApplication) getApplication();
		// Fetched once here and reused by the favourite branch of onClick.
		mSyncDataInfo = CloudSyncManager.getInstance(ActivityWarningNetwork.this).getSyncDataInfo();

		mDownloadBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
	}
	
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

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.dlg_btn_1:
			finish();
			break;
		case R.id.dlg_btn_2:
				// Written before the null check, so the preference changes to false even when
				// there is no asset to download.
				PreferenceUtil.putBoolean(ActivityWarningNetwork.this, "checkbox_download_only_wifi", false);
			if (mAsset != null){
				

				GlobalUtil.shortToast(this, R.string.download_begin);
				// Removes the cached entry keyed by package name before the new download is
				// assigned.
				NormalDownloadBtnInfoCache.getInstance().remove(mAsset.pkgName);

				DownloadManager.getInstance(this).assignDownload(
						mAsset,
						PackageInfoUtil.isTypeUpdate(mAsset.installed));
			}
			finish();
			break;
		case R.id.dlg_collect_btn:
			// Checking both the id and the package name avoids adding a duplicate when a favourite
			// was saved under either key.
			if (mAsset != null
					&& !mSyncDataInfo.isFavoriteExists(mAsset.id, mMarketApplication
							.getUserId_2())
					&& !mSyncDataInfo.isFavoriteExists(mAsset.pkgName,
							mMarketApplication.getUserId_2())) {
				if (mAsset != null) {
					mSyncDataInfo.addNewFavorite(mAsset, mMarketApplication
							.getUserId_2());
				}
			}
			// The toast is shown even when the asset was already a favourite or was null.
			GlobalUtil.shortToast(this, R.string.app_collected);
			finish();
			break;
		}
	}
}
