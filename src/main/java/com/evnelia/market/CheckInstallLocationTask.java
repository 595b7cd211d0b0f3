/*
 * Checks in the background where an installed package is stored and, depending on the result, asks
 * the user to move it. doInBackground looks up the package and passes its flags to
 * PackageInfoUtil.getAppStoredInfo; if the result matches, it records the app label and returns
 * true. onPostExecute then shows a warning dialog whose OK button opens the system app-details
 * screen and whose checkbox saves the "no_move_to_sd_hint" preference.
 */
package com.evnelia.market;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.PreferenceUtil;
import com.evnelia.market.widget.DialogWarning;

public class CheckInstallLocationTask extends AsyncTask<Void, Void, Boolean> {

    private String mPackageName;

    private Context mContext;

    /**
     * Set only on the path where doInBackground returns true, and read in onPostExecute, which
     * AsyncTask runs after doInBackground finishes.
     */
    private String mAppName;

    public CheckInstallLocationTask(Context context, String packageName) {
        mContext = context;
        mPackageName = packageName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // 根据应用的安装位置信息判断是否需要提示移动应用
        PackageManager pm = mContext.getPackageManager();
        try {
            // If the package is not installed, NameNotFoundException is caught and the task
            // returns false, so no dialog appears.
            PackageInfo packageInfo = pm.getPackageInfo(mPackageName, PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                int[] ret = PackageInfoUtil.getAppStoredInfo(mContext, mPackageName, packageInfo.applicationInfo.flags,
                        false);
                // The hint is shown only when ret[0] is 0 and ret[1] is 0 or 2; every other pair
                // returns false.
                if (ret[0] == 0
                        && (ret[1] == 0 || ret[1] == 2)) {
                    mAppName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean showMoveHintDialog) {
        if (showMoveHintDialog) {
            // The dialog is attached to MarketApplication.getCurrentContext(), while its strings
            // come from mContext.
            DialogWarning warningDialog = new DialogWarning(MarketApplication.getCurrentContext());
            if (warningDialog != null) {
                warningDialog.setTitle(mContext.getString(R.string.small_hint));
                warningDialog.setMessage(mContext.getString(R.string.app_move_hint, mAppName));
                warningDialog.setOnOkListener(R.string.move_now, new DialogWarning.OnOkListener() {

                    @Override
                    public void onOk(DialogWarning dialog) {
                        GlobalUtil.showInstalledAppDetails(mContext, mPackageName);
                    }
                });
                warningDialog.setOnCancelListener(R.string.not_move, null);
                warningDialog.show();

                // The checkbox row is made visible and wired up after show() has been called.
                View checkOptions = warningDialog.getCheckOption();
                checkOptions.setVisibility(View.VISIBLE);
                CheckBox checkbox = (CheckBox) checkOptions.findViewById(R.id.dlg_checkbox);
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Every toggle writes the current state at once, so unchecking the box
                        // again stores false.
                        PreferenceUtil.putBoolean(mContext, "no_move_to_sd_hint", isChecked);
                    }
                });
                TextView tv_checkboxinfo = (TextView) checkOptions.findViewById(R.id.dlg_checkbox_info);
                tv_checkboxinfo.setText(R.string.no_more_hint);
            }
        }
    }

}
