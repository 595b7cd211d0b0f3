/*
 * Shows the comments for one package inside the app detail screen, plus a tip that opens the full
 * comment screen. onCreate reads the package name from the arguments and checks whether the
 * package is installed. It also builds the response handler and registers a receiver for package
 * installs and removals. onCreateView builds the views, and onViewCreated sends one request for
 * the first page of comments. The handler hides the loader and then shows one of three things: the
 * no-comment layout, the retry view on error, or rows added to a LinearLayout inside a ScrollView.
 * The install receiver and setAsset update the tip for as long as the fragment lives.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.TYCommentItem;
import com.evnelia.market.model.TYCommentResult;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.view.FullScreenLoadingView;

import java.util.ArrayList;

public class FragmentAppComments2 extends Fragment {
	private FullScreenLoadingView mLoading;
	private Button mRetryButton;
	private View mRetryView;
	private Context mContext;
	private ActivityAppDetail activity;
	private TextView mNoCommentTip;
	private LinearLayout mNoCommentLayout;
	private final static String TAG = FragmentAppComments2.class.getSimpleName();
	private Handler mHttpHandler;
	private HttpService mHttpService;
	final int REQUEST_ID_GETCOMMENLIST = 101;
	final int REQUEST_ID_SENDCOMMENT = 102;
	private Asset mAsset;

	private LinearLayout mCommentContainer;
	private TextView tv_commentTip;
	private ImageView iv_commentOpen;
	private ScrollView scrollView;

	private String packageName;
	private final static int COUNT_PER_TIME = 10;
	/**
	 * Offset of the first comment requested. Nothing in this class moves it, so each request,
	 * retries included, asks for the first page of COUNT_PER_TIME items.
	 */
	private int startIndex = 0;

	private LayoutInflater inflater;
	private ArrayList<TYCommentItem> lists = null;
	/**
	 * True when the package is on the device. It is set from the package manager in handleIntent
	 * and from install broadcasts, and it picks the tip text.
	 */
	boolean isInstall = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityAppDetail) getActivity();
		mContext = activity;
		mHttpService = HttpService.getInstance(activity);
		// handleIntent must run first because it sets packageName, which the receiver's filter
		// check and startRequest both read.
		handleIntent();
		initHandlerAndHttpService();
		// The receiver is registered on the activity context here and released in onDestroy. It
		// can therefore fire before any view exists, which is why uploadCommentTip checks for a
		// null view.
		registerIntentReceivers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_app_comments2, container,
				false);
		setupViews(v);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after setupViews, so the views the handler touches are set before a response can
		// arrive.
		startRequest();
	}

	private void setupViews(View view) {
		mLoading = (FullScreenLoadingView) view
				.findViewById(R.id.ty_fullscreen_loading);
		// The loader starts visible, and the handler treats its visibility as the sign that the
		// first load is still pending.
		mLoading.setVisibility(View.VISIBLE);
		mRetryView = view.findViewById(R.id.retry_layout);
		mRetryButton = (Button) view.findViewById(R.id.retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.retry_button:
					// Restores the pending state that processHttpError checks for, then sends the
					// same first-page request again.
					mLoading.setVisibility(View.VISIBLE);
					mRetryView.setVisibility(View.GONE);
					startRequest();
					break;

				default:
					break;
				}

			}
		});

		mNoCommentLayout = (LinearLayout) view.findViewById(R.id.no_comment);
		mNoCommentTip = (TextView) view.findViewById(R.id.no_comment_tv);
		// Highlight part of the tip text in blue
		SpannableStringBuilder builder = new SpannableStringBuilder(
				mNoCommentTip.getText().toString());
		ForegroundColorSpan blueSpan = new ForegroundColorSpan(getResources()
				.getColor(R.color.blue_font_color));
		// Characters 7 to 10 of the tip get the color, so the tip text must be at least 11
		// characters long or setSpan throws. EXCLUSIVE_INCLUSIVE lets text inserted at the span's
		// end take the color too.
		builder.setSpan(blueSpan, 7, 11,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mNoCommentTip.setText(builder);
		// A click opens the comment screen with values read from mAsset, so setAsset must have
		// been called before the tip is tapped.
		mNoCommentTip.setOnClickListener(commentOpenListener);
		scrollView = (ScrollView) view.findViewById(R.id.asset_info_gallery);
		scrollView.setVisibility(View.GONE);

		mCommentContainer = (LinearLayout) view
				.findViewById(R.id.comment_container);
		// A new view starts with an empty container, so the items shown in it start empty too.
		lists = null;

		tv_commentTip = (TextView) view.findViewById(R.id.tv_commentTip);
		tv_commentTip.setVisibility(View.GONE);
		tv_commentTip.setOnClickListener(commentOpenListener);
		uploadCommentTip();
		iv_commentOpen = (ImageView) view.findViewById(R.id.iv_commentOpen);
		iv_commentOpen.setVisibility(View.GONE);
		iv_commentOpen.setOnClickListener(commentOpenListener);
		// setAsset may run before the view exists, and these checks apply its visibility changes
		// for that case.
		if(mAsset!=null){
			tv_commentTip.setVisibility(View.VISIBLE);
		}
		if(mAsset!=null){
			iv_commentOpen.setVisibility(View.GONE);
		}
	}

	private void startRequest() {
		// With no package name no request is sent, and the loader stays visible.
		if (packageName != null && !packageName.equals("")) {

			mHttpService.getTYCommentList(startIndex, COUNT_PER_TIME,
					REQUEST_ID_GETCOMMENLIST, mHttpHandler, packageName);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate on the same context.
		unregisterIntentReceivers();
		super.onDestroy();
	}

	/**
	 * 判断应用程序是否安装，是否下载
	 */
	private void registerIntentReceivers() {
		// The package data scheme is needed because these broadcasts carry a package: URI, and a
		// filter with no data scheme matches no intent that has data.
		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");

		mContext.registerReceiver(mApplicationsReceiver, filter);
	}

	private void unregisterIntentReceivers() {
		if (mApplicationsReceiver != null) {
			mContext.unregisterReceiver(mApplicationsReceiver);
		}
	}

	private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				// For a URI such as package:com.example.app, the scheme-specific part is the
				// package name.
				String pgkName = intent.getData().getEncodedSchemeSpecificPart();
				// Broadcasts for other packages are ignored, as are all broadcasts when no package
				// name was given.
				if (null == packageName || "".equals(packageName)
						|| !StringUtil.equals(pgkName, packageName))
					return;
				if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
					isInstall = false;
				} else {
					isInstall = true;
				}
				uploadCommentTip();
			}
		}
	};

	public void uploadCommentTip() {
		// This stays null until setupViews has run. The receiver can call this method earlier, and
		// setupViews calls it again so the tip matches isInstall.
		if (tv_commentTip != null) {
			if (isInstall) {
				tv_commentTip.setText(mContext.getResources().getString(
						R.string.comment_installed_tip));
			} else {
				tv_commentTip.setText(mContext.getResources().getString(
						R.string.comment_install_tip));
			}
		}
	}

	private void handleIntent() {
		packageName = getArguments().getString("packageName");

		// getPackageInfo throws when the package is not installed. The exception is swallowed, and
		// isInstall keeps its initial false.
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(packageName, 0);
			isInstall = packageInfo.versionCode > 0;
		} catch (Exception e) {

		}
	}

	/**
	 * Runs the same check as handleIntent but returns the result instead of storing it. A null or
	 * empty name gives false without querying.
	 */
	private boolean isInstalled() {
		boolean isInstalled = false;
		if (TextUtils.isEmpty(packageName)) {
			return isInstalled;
		}

		PackageInfo packageInfo;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					packageName, 0);
			isInstalled = packageInfo.versionCode > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isInstalled;

	}

	private void initHandlerAndHttpService() {
		// A Handler built with no arguments binds to the looper of the thread running onCreate, so
		// HttpService results are handled on that thread and may touch views.
		mHttpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 0: HTTP error
				if (msg.what == 0) {
					processHttpError(msg);
				}

				// 1: HTTP response
				if (msg.what == 1) {
					processResponse(msg);
				}
			}

			protected void processHttpError(Message msg) {

				// Acts only while the first load is pending. Once the loader is gone, an error
				// changes nothing on screen.
				if (mLoading.getVisibility() == View.VISIBLE) {
					mLoading.setVisibility(View.GONE);

					mCommentContainer.setVisibility(View.GONE);
					scrollView.setVisibility(View.GONE);
					mRetryView.setVisibility(View.VISIBLE);
				}
			}

			private void processResponse(Message msg) {
				if (msg.obj != null) {
					HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
					switch (qr.requestId) {
					case REQUEST_ID_GETCOMMENLIST:
						String json = (String) qr.result;
						TYCommentResult result_vector = JsonUtils
								.getTYCommentList(json);
						if (mLoading.getVisibility() == View.VISIBLE) {
							mLoading.setVisibility(View.GONE);
						}
						// A total below 1 means there are no comments. For example, total 0 shows
						// the no-comment layout and hides the scroll view and container.
						if (result_vector.total < 1) {
							mNoCommentLayout.setVisibility(View.VISIBLE);
							mCommentContainer.setVisibility(View.GONE);
							scrollView.setVisibility(View.GONE);
						} else {
							mNoCommentLayout.setVisibility(View.GONE);
							scrollView.setVisibility(View.VISIBLE);
							mCommentContainer.setVisibility(View.VISIBLE);
							handle(result_vector);
						}
						break;
					default:
						break;
					}

				}
			}

		};
	}

	private void handle(TYCommentResult result) {
		// lists keeps every item received so far for the current view.
		if (lists == null) {
			lists = new ArrayList<TYCommentItem>();
		}

		lists.addAll(result.commentList);
		inflater = LayoutInflater.from(mContext);
		TextView tvContent;
		TextView tvDevice;
		TextView tvTime;
		View convertView;
		for (TYCommentItem item : lists) {

			// The row is inflated with no parent, so its layout params are set by hand to fill the
			// container's width.
			convertView = inflater.inflate(R.layout.ty_comment_item,null);
			tvContent = (TextView) convertView
					.findViewById(R.id.ty_commentcontent);
			tvDevice = (TextView) convertView.findViewById(R.id.ty_devicename);
			tvTime = (TextView) convertView.findViewById(R.id.ty_comment_time);
			tvContent.setText(item.commentcontent);
			// The device name view is hidden in this layout, and the time is shown as
			// year-month-day.
			tvDevice.setVisibility(View.GONE);
			tvTime.setText(DateFormat.format("yyyy-MM-dd", item.time));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			convertView.setLayoutParams(params);
			// A full-width divider one pixel high goes into the container just before each row.
			ImageView child = new ImageView(mContext);
			LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			child.setBackgroundResource(R.drawable.divider_normal);
			child.setLayoutParams(ps);
			mCommentContainer.addView(child);
			mCommentContainer.addView(convertView);
		}
	}

	private View.OnClickListener commentOpenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClassName(mContext, ActivityAppComments.class.getName());
			// All four values come from mAsset, so it must already be set when any of the three
			// views is clicked. from_page is sent as an empty string.
			i.putExtra("app_id", mAsset.id);
			i.putExtra("asset_title", mAsset.name);
			i.putExtra("package_name", mAsset.pkgName);
			i.putExtra("version_code", mAsset.versionCode);
			i.putExtra("from_page", "");
			mContext.startActivity(i);
		}
	};

	/**
	 * May run before or after the view exists. The null checks cover the earlier case, and
	 * setupViews applies the same visibility once the views are found.
	 */
	public void setAsset(Asset asset) {
		this.mAsset = asset;
		if(tv_commentTip!=null){
			tv_commentTip.setVisibility(View.VISIBLE);
		}
		if(iv_commentOpen!=null){
			iv_commentOpen.setVisibility(View.GONE);
		}
	}

}
