/*
 * Lets the user report a listed app. launch only stores the app's icon URL, name, package, version
 * and signature in static fields, and onCreate reads them to fill the header, so launch must run
 * before this screen starts. Seven radio buttons are kept mutually exclusive by hand, and the last
 * one reveals a free-text reason. On OK, submitReport sends the chosen reason through HttpService
 * with mHttpHandler, whose message code 1 leads to processHttpResponse and 0 to processHttpError,
 * while a progress dialog covers the wait.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.ReportResult;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.ApkInspector;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PackageInfoUtil;
import com.evnelia.market.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAppReport extends Activity implements View.OnClickListener {

	/**
	 * Set by launch and read in setupDatas; submitReport may overwrite signature and version with
	 * values read from the installed package.
	 */
	private static String name;
	private static String mpackage;
	private static String iconUrl;
	private static String version;
	private static String signature;
	
	
	/**
	 * Request id passed to sendReport; processHttpResponse ignores responses carrying any other
	 * id.
	 */
	private final int CACHE_ID_REPORT_APP = 100;
	private final int DIALOG_PROGRESS_SENDING = 200;
	private  String[] reason;
	private List<RadioButton> buttonList=new ArrayList<RadioButton>();
	private EditText mContactView;
	private EditText mReportReasonContent;
	private TextView assetNameView;
	private TextView assetVersionView;
	private ImageView assetIconView;
	private HttpService mHttpService;
	private Handler mHttpHandler;
	/**
	 * Index into both buttonList and reason for the checked radio button; it starts at 0.
	 */
	private int lastSelected;
	/**
	 * Sent as the apk status; stays "10" unless submitReport finds the package installed on this
	 * device, which sets it to "30".
	 */
	private String apkStatus="10";
	private ImageDownloader mImageDownloader;
	private int assetId;
	private MarketApplication mMarketApplication;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHttpService = HttpService.getInstance(this);
		// Receives HttpService results on the main thread: what 1 carries a response, what 0 an
		// error.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					processHttpResponse(msg);
					break;

				case 0:
					processHttpError(msg);
					break;
				}
			}
		};
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_app_report);
		setupViews();
		setupDatas();
	}
	@Override
	public void onResume(){
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
	}
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	/**
	 * Only stores the arguments and does not start the activity; a later call replaces the values
	 * for any screen that has not yet read them in onCreate.
	 */
	public static void launch(String asset_icon_url, String asset_name,
			String asset_package,String asset_versionString,String asset_signature) {
		iconUrl=asset_icon_url;
		name = asset_name;
		mpackage = asset_package;
		version =asset_versionString;
		signature=asset_signature;
	}
	private void setupDatas() {
		mMarketApplication = (MarketApplication) getApplication();
		mImageDownloader = mMarketApplication.getImageDownloader();
		reason=getResources().getStringArray(R.array.report_reason);
		assetNameView.setText(name);
		assetVersionView.setText(version);
		// Without an icon URL the icon is loaded by package name instead.
		if(iconUrl!=null){
			mImageDownloader.download(iconUrl, assetIconView,ImageDownloader.IMAGE_TYPE_ICON);
		}else{
			mImageDownloader.load(mpackage, assetIconView);
		}
	}
	private void setupViews(){
		assetIconView=(ImageView) findViewById(R.id.thumbnail);
		assetNameView=(TextView) findViewById(R.id.title);
		assetVersionView=(TextView) findViewById(R.id.version);
		TextView title = (TextView) findViewById(R.id.header_title_tv);
		title.setText(R.string.report);
		mReportReasonContent = (EditText)findViewById(R.id.report_reason_content);
		mReportReasonContent.setVisibility(View.GONE);
		mContactView = (EditText) findViewById(R.id.report_your_contact);
		findViewById(R.id.header_left_btn).setOnClickListener(this);
		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		buttonList.add((RadioButton)findViewById(R.id.report_type_0));
		buttonList.add((RadioButton)findViewById(R.id.report_type_1));
		buttonList.add((RadioButton)findViewById(R.id.report_type_2));
		buttonList.add((RadioButton)findViewById(R.id.report_type_3));
		buttonList.add((RadioButton)findViewById(R.id.report_type_4));
		buttonList.add((RadioButton)findViewById(R.id.report_type_5));
		buttonList.add((RadioButton)findViewById(R.id.report_type_6));
		// The buttons are not grouped, so the listener below enforces a single choice; button 0
		// starts checked.
		buttonList.get(0).setChecked(true);
		lastSelected=0;
		for (RadioButton item : buttonList) {
			item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// Checking a new button unchecks the previous one, which re-enters this
					// listener with isChecked false while lastSelected still holds the old index.
					// Moving from 6 to 2: checking 2 unchecks 6, the nested call sees lastSelected
					// 6 and hides the text box, then lastSelected becomes 2.
					if (!isChecked&&lastSelected == 6) {
						mReportReasonContent.setVisibility(View.GONE);
					} else if (isChecked) {
						buttonList.get(lastSelected).setChecked(false);
						lastSelected=buttonList.indexOf(button);
						if(lastSelected==6){
							mReportReasonContent.setVisibility(View.VISIBLE);
						}
					}

				}
			});
		}
	}
	private void submitReport() {
		String userReason = "";
		// Only the last choice needs typed text; an empty or whitespace-only entry shows a hint
		// and nothing is sent.
		if (lastSelected==6) {
			userReason = StringUtil.strip(mReportReasonContent.getText().toString());
			if (StringUtil.isEmpty(userReason)) {
				GlobalUtil.longToast(this, R.string.reason_hint);
				return;
			}
		} 
		String phoneType = DeviceUtil.getDeviceModel();
		String contact = StringUtil.strip(mContactView.getText().toString());
		// When the package is installed, its certificate hash and version name replace the values
		// passed to launch.
		PackageInfo pInfo = PackageInfoUtil.getPackageInfo(getPackageManager(),mpackage);
		 if (pInfo!=null&&pInfo.applicationInfo!=null) {
			 ApplicationInfo appInfo = pInfo.applicationInfo;
			 signature=ApkInspector.getCertHash(appInfo.sourceDir);
			version=pInfo.versionName;
			apkStatus="30";
 		 }
		showDialog(DIALOG_PROGRESS_SENDING);
		// reason[lastSelected] needs the report_reason array to hold at least seven entries, one
		// per button.
		mHttpService.sendReport(mpackage, version,signature, phoneType, reason[lastSelected], userReason, contact,apkStatus, CACHE_ID_REPORT_APP,
				mHttpHandler);		
	}
	protected void processHttpResponse(Message msg) {
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		 // Result 0 counts as success: the server message is shown, result code -1 (RESULT_OK) is
		 // set and the screen closes. Any other result keeps the form open and removes the dialog
		 // so the user can send again.
		 if (qr.requestId == CACHE_ID_REPORT_APP) {
			try {
				JSONObject jsonObject = new JSONObject((String) qr.result);
				ReportResult rr = JsonUtils.getReportResult(jsonObject);
				if(rr.result==0){
					GlobalUtil.longToast(this, rr.message);
					setResult(-1,null);
					finish();	
				}else{
					removeDialog(DIALOG_PROGRESS_SENDING);
					GlobalUtil.longToast(this, rr.message);	
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
 
	}
	private void processHttpError(Message msg) {
		// Dismiss the dialog so the form can be used again after a failed send.
		removeDialog(DIALOG_PROGRESS_SENDING);
		GlobalUtil.longToast(this, R.string.send_comment_error);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS_SENDING:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(null);
			dialog.setMessage(getString(R.string.sending));
			dialog.setIndeterminate(true);
			// Cancelling only dismisses the dialog; the request already sent keeps running and its
			// reply is still handled.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(null);
			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The header back button and Cancel both close without sending.
		case R.id.header_left_btn:
		case R.id.cancel_button:
			finish();
			break;
		case R.id.ok_button:
			submitReport();
			break;
		default:
			break;
		}
		
	}
}
