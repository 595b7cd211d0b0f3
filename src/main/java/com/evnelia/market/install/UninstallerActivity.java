/*
 * Confirms and starts removal of the package named in the launching intent. onCreate reads the
 * "app_id" and "package_name" extras and looks up the ApplicationInfo through the PackageManager.
 * If an extra is missing or the lookup fails, it shows the not-found dialog and stops; otherwise
 * it builds the confirmation screen, choosing the update or application text by
 * FLAG_UPDATED_SYSTEM_APP. The OK button hands the package to the system delete screen and
 * finishes, while cancel, the header back control and a dialog cancel just finish. mPm and
 * mAppInfo are set in onCreate and later read by the failure dialog and the delete intent.
 */
package com.evnelia.market.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;

public class UninstallerActivity extends Activity implements View.OnClickListener, DialogInterface.OnCancelListener
{
    /*
     * Base for all removal related errors.
     */
    private final int DLG_BASE = 0;
    private final int DLG_APP_NOT_FOUND = DLG_BASE + 1;
    private final int DLG_UNINSTALL_FAILED = DLG_BASE + 2;

    private final String TAG = "UninstallerActivity";

    private Button mOk;
    private Button mCancel;
    private ApplicationInfo mAppInfo;
    private PackageManager mPm;
    private int mAssetId;

    /**
     * The framework calls this for showDialog ids and gets null for any other id. The
     * uninstall-failed case reads mPm and mAppInfo, so it only works after the lookup in onCreate
     * has succeeded. In both dialogs the OK button closes the activity.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DLG_APP_NOT_FOUND :
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.app_not_found_dlg_title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.app_not_found_dlg_text)
            .setNeutralButton(getString(R.string.ok), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
            )
            .create();
            break;
        case DLG_UNINSTALL_FAILED:
            CharSequence appTitle = mPm.getApplicationLabel(mAppInfo);
            String dlgText = getString(R.string.uninstall_failed_msg,
                    appTitle.toString());
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.uninstall_failed)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(dlgText)
            .setNeutralButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
            )
            .create();
            break;

        default:
            break;
        }
        return dialog;
    }

    /**
     * Sends ACTION_DELETE with a "package:<name>" URI, so the system screen handles the final
     * confirmation. RESULT_OK is set only when startActivity does not throw
     * ActivityNotFoundException, and the activity finishes either way.
     */
    private void startUninstallProgress() {
        // Hand the package over to the system uninstaller.
        final Uri uri = Uri.fromParts("package", mAppInfo.packageName, null);
        final Intent it = new Intent(Intent.ACTION_DELETE, uri);
        try{
        	startActivity(it);
        	setResult(Activity.RESULT_OK);
        } catch(ActivityNotFoundException ane) {
        }
        
        finish();
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        GlobalUtil.setStartFromActivity();
        /*
         * Get intent information for applications app id.
         */
        Intent intent = getIntent();
        // app_id defaults to 0 when it is absent, and 0 is rejected below, so a caller must pass a
        // nonzero id as well as a package name.
        mAssetId = intent.getIntExtra("app_id", 0);
        final String packageName = intent.getStringExtra("package_name");
        if (packageName == null || mAssetId == 0) {
            Log.e(TAG, "Invalid package name:" + packageName);
            showDialog(DLG_APP_NOT_FOUND);
            return;
        }

        boolean errFlag = false;
        mPm = getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES lets the lookup also return packages that were removed but
            // whose data was kept.
            mAppInfo = mPm.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            errFlag = true;
        }
        if (mAppInfo == null || errFlag) {
            Log.e(TAG, "Invalid application:" + packageName);
            showDialog(DLG_APP_NOT_FOUND);
            return;
        }
        // Get the confirmation dialog ready
        boolean isUpdateNotInstall = ((mAppInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ) ? true : false;
        
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.uninstaller_activity);
     
        TextView uninstallText = (TextView)findViewById(R.id.uninstall_confirm_text);
        if (isUpdateNotInstall) {
        	uninstallText.setText(R.string.uninstall_update_text);
        } else {
        	uninstallText.setText(R.string.uninstall_application_text);
        }
         
        // The header views come from the layout just set, so this must run after setContentView.
        initSnippetForInstalledApp();

        mOk = (Button)findViewById(R.id.ok_button);
        mCancel = (Button)findViewById(R.id.cancel_button);

        mOk.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }
    
	private void initSnippetForInstalledApp() {
		//init actionbar
		TextView mTitle = (TextView) findViewById(R.id.header_title_tv);		
		// The header shows the caller's "title" extra, not the label from the package manager.
		mTitle.setText(getIntent().getStringExtra("title"));
		//back
		RelativeLayout backButton = (RelativeLayout) findViewById(R.id.header_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				finish();
			}
		});
	}

    /**
     * Compares views by identity with the two stored buttons, so clicks from any other view are
     * ignored.
     */
    public void onClick(View v) {
        if (v == mOk) {
                startUninstallProgress();
        } else if (v == mCancel) {
            finish();
        }
    }

    /**
     * Any dialog that reports cancellation to this listener ends the activity, the same as its OK
     * button.
     */
    public void onCancel(DialogInterface dialog) {
        finish();
    }
}
