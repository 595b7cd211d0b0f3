/*
 * Confirms a download. It reads the asset fields from Intent extras, shows the app's permission
 * list, and offers OK and Cancel. OK looks up the stored package state, may start an install,
 * always schedules the download through DownloadManager, and then returns RESULT_OK. Cancel
 * returns RESULT_CANCELED. Without a download URL the activity finishes at once and none of its
 * views are built.
 */
package com.evnelia.market.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.downloads.DownloadManager;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.PackageState;
import com.evnelia.market.provider.PackageInfos;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.widget.AppSecurityPermissions;

public class ActivityAppPermissions extends Activity implements View.OnClickListener {
    private Asset mAsset;
    private String[] mPermissionRequestList;

    private Button mOkButton;
    private Button mCancelButton;

    /**
     * Intent extra keys read in onCreate; the download type value "type_update" marks the asset as
     * an update.
     */
    public static final String EXTRA_DOWNLOAD_URL = "download_url";
    public static final String EXTRA_DOWNLOAD_TYPE = "download_type";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalUtil.setStartFromActivity();

        // Must come before setContentView, which runs later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        final Intent intent = getIntent();
            mAsset = new Asset();
            // A missing app_id extra leaves the id at 0.
            mAsset.id = intent.getIntExtra("app_id", 0);
            mAsset.apkUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
            mAsset.pkgName = intent.getStringExtra("package_name");
            mAsset.name = intent.getStringExtra("asset_title");
            // installed becomes 2 for the "type_update" value and 0 for anything else, including a
            // missing extra.
            if (StringUtil.equals(intent.getStringExtra(EXTRA_DOWNLOAD_TYPE), "type_update")) {
                mAsset.installed = 2;
            } else {
                mAsset.installed = 0;
            }

        // TextUtils.isEmpty is true for both null and "", so either value ends the activity
        // without a layout.
        if (TextUtils.isEmpty(mAsset.apkUrl)) {
            finish();
        } else {
            setContentView(R.layout.activity_app_permissions);

            setupViews();
        }
    }

    @Override
    protected void onResume() {
        // Reapplied every time the activity comes back to the foreground, before the superclass
        // resumes.
        GlobalUtil.setScreenOrientation(this);

        super.onResume();
    }

    private void setupViews() {
        mOkButton = (Button) findViewById(R.id.ok_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);

        mOkButton.setVisibility(View.VISIBLE);
        mOkButton.setOnClickListener(this);
        mCancelButton.setVisibility(View.VISIBLE);
        mCancelButton.setOnClickListener(this);

        ((TextView) findViewById(R.id.header_title_tv)).setText(mAsset.name);
        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.header_left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller receives the default RESULT_CANCELED.
                finish();
            }
        });

        initPermissionViews();
    }

    private void initPermissionViews() {
        LinearLayout permsView = (LinearLayout) findViewById(R.id.permissions_section);
        AppSecurityPermissions asp = new AppSecurityPermissions(this, mPermissionRequestList, null);
        LinearLayout securityList = (LinearLayout) permsView.findViewById(
                R.id.security_settings_list);
        // The generated permission view is appended into security_settings_list, which sits inside
        // permissions_section.
        securityList.addView(asp.getPermissionsView());
    }

    private void addDownloadAndInstallRequest() {
        // A package with no stored record is treated as INITIAL.
        PackageInfos packageInfo = PackageInfos.getPackageInfo(getContentResolver(), mAsset.pkgName);
        PackageState packageState;
        if (packageInfo == null) {
            packageState = PackageState.INITIAL;
        } else {
            packageState = packageInfo.getState();
        }

        // An install starts only when the stored state allows it, but the download below is
        // scheduled in every case.
        if (PackageInfos.isStatusCanInstall(packageState)) {
            GlobalUtil.startInstall(this, mAsset.pkgName);
        }

        DownloadManager.getInstance(this).scheduleDownload(mAsset);
    }

    @Override
    public void onClick(View v) {
        if (v == mOkButton) {
            addDownloadAndInstallRequest();

            // The result is set before finish so the caller receives it.
            setResult(Activity.RESULT_OK);

            finish();
        } else if (v == mCancelButton) {
            setResult(Activity.RESULT_CANCELED);

            finish();
        }
    }
}
