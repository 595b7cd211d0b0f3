/*
 * Shows an "installing" screen for the apk file passed in the Intent and starts the install
 * through IWorksPackageManager with its own Handler. When INSTALL_COMPLETE arrives, the screen
 * shows done or failed, hides the spinner and reveals an OK button. mResultCode starts at -1, and
 * the back key is swallowed until a result arrives. If the package is
 * MarketConstants.PACKAGE_NAME_PNAME, a non-cancelable warning must be confirmed before the
 * install starts.
 */
package com.evnelia.market.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.StringUtil;

import java.io.File;

public class InstallAppProgress extends Activity implements View.OnClickListener {
    public static final String EXTRA_INSTALL_APK_FILE = "install_apk_file";

    private String mPackageName;
    private File mPackageFile;

    private Button mOkButton;
    private View mOkPanel;
    private TextView mStatusTextView;
    private ProgressBar mProgressBar;

    /**
     * -1 means no result yet. Afterwards it holds arg1 from the install message, and both the OK
     * button and the back key read it.
     */
    private volatile int mResultCode = -1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        GlobalUtil.setStartFromActivity();

        // Would be good to show an app icon + name here.
        Intent intent = getIntent();
        mPackageName = intent.getStringExtra("package_name");
        // Read as a Serializable extra and cast to File, so the sender must put a File under this
        // key.
        mPackageFile = (File) intent.getSerializableExtra(EXTRA_INSTALL_APK_FILE);

        initView();
    }

    /**
     * Compares against INSTALL_COMPLETE, whose value equals SUCCEEDED. A code of 1 sets RESULT_OK,
     * while 0 or any other code finishes with the default RESULT_CANCELED.
     */
    void setResultAndFinish(int retCode) {
        if  (retCode == IWorksPackageManager.INSTALL_COMPLETE) {
            setResult(RESULT_OK);
        }

        finish();
    }

    public void initView() {
        // Called from onCreate before setContentView, which the window feature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        setContentView(R.layout.activity_install_app_progress);

        // Initialize snippet for confirmation
        initSnippetForInstalledApp();

        mStatusTextView = (TextView)findViewById(R.id.center_text);
        mStatusTextView.setText(R.string.installing);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mProgressBar.setIndeterminate(true);

        mOkPanel = findViewById(R.id.ok_panel);
        mOkButton = (Button)findViewById(R.id.ok_button);
        mOkButton.setOnClickListener(this);
        // Kept hidden until a result arrives, so OK cannot be pressed while installing.
        mOkPanel.setVisibility(View.GONE);

        // Installing the package named by PACKAGE_NAME_PNAME first shows a warning, and the
        // install starts only when the user presses OK.
        if (StringUtil.equals(mPackageName, MarketConstants.PACKAGE_NAME_PNAME)) {
            new AlertDialog.Builder(InstallAppProgress.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.msg_client_update_notice)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            IWorksPackageManager.getInstance(InstallAppProgress.this).installPackage(mPackageFile, mPackageName, mHandler);
                        }
                    }).create().show();
        } else {
            IWorksPackageManager.getInstance(this).installPackage(mPackageFile, mPackageName, mHandler);
        }
    }

    private void initSnippetForInstalledApp() {
        TextView pageTitle = (TextView) findViewById(R.id.header_title_tv);
        pageTitle.setText(getIntent().getStringExtra("asset_title"));
        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.header_left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            Message msg = mHandler.obtainMessage(IWorksPackageManager.INSTALL_COMPLETE);
            msg.arg1 = returnCode != PackageManager.DELETE_SUCCEEDED ? IWorksPackageManager.FAILED : IWorksPackageManager.SUCCEEDED;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Created with the activity on the main thread, so result messages update views on that
     * thread. Install results arrive about one second after the installer reports.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case IWorksPackageManager.INSTALL_COMPLETE:
                // arg1 is the installer's raw return code, and only a value equal to SUCCEEDED (1)
                // shows install_done.
                mResultCode = msg.arg1;
                if(mResultCode == IWorksPackageManager.SUCCEEDED) {
                    mStatusTextView.setText(R.string.install_done);
                } else {
                    mStatusTextView.setText(R.string.install_failed);
                }
                // INVISIBLE rather than GONE, so the layout does not shift when the OK panel
                // appears.
                mProgressBar.setVisibility(View.INVISIBLE);
                mOkPanel.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }
    };

    public void onClick(View v) {
        if(v == mOkButton) {
            setResultAndFinish(mResultCode);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // While no result has arrived, back presses are consumed and ignored.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(mResultCode == -1) {
                return true;
            }
            // SUCCEEDED becomes RESULT_OK, and any other code is passed on as the result itself;
            // for example, FAILED (0) equals RESULT_CANCELED.
            setResult(mResultCode == IWorksPackageManager.SUCCEEDED ? RESULT_OK : mResultCode);
        }

        return super.dispatchKeyEvent(event);
    }
}
