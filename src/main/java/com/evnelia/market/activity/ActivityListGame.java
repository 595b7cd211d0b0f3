/*
 * Game list screen that pages through a "feature" app list, twenty entries at a time, through the
 * shared HttpService. onCreate takes the service instance, builds the handler, sets the layout and
 * wires the header back button and title. Requests carry notify id 100 and mHttpHandler, whose
 * messages with what 0 go to error handling and with what 1 to response handling.
 * mIsRequestingList and mIsReachEnd gate new requests, and errors swap either the full-screen
 * loader or the list footer's loader for a retry view.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.view.FullScreenLoadingView;

public class ActivityListGame   extends Activity{
	int mListId;
	// store the index of the first appVo to be fetched
	int mNextStartIndex;

	/**
	 * Set when a request goes out and cleared in the error path; while it is true, further
	 * requests are dropped rather than queued.
	 */
	boolean mIsRequestingList;
	boolean mIsReachEnd;
	final int notify_id_gamelist = 100;
	// http client
	HttpService mService;
	Handler mHttpHandler;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mService = HttpService.getInstance(this);
		initHandler();
		setContentView(R.layout.ty_game_list_layout);
		initHeadNav();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	/**
	 * Sends only when the end is not reached and nothing is in flight, showing the footer loader
	 * first; each request asks for 20 entries starting at mNextStartIndex.
	 */
	private void inRequestAppList() {
		if ((!mIsReachEnd) && (!mIsRequestingList)) {
			if (this.mFooterLoadingView.getVisibility() != View.VISIBLE)
				this.mFooterLoadingView.setVisibility(View.VISIBLE);
			mIsRequestingList = true;
			this.mService.getAppShowList("feature", this.mListId, 1, this.mNextStartIndex, 20, notify_id_gamelist, this.mHttpHandler, false);
		}
	}
	   

	TextView mRetryTips;
	View mRetryView;
	ImageButton mRetryButton;

	FullScreenLoadingView mLoadingView;
	ListView mListView;
	private View mFooterView;
	private View mFooterLoadingView;
	private View mFooterRetryView;
	private void initView() {
		this.mLoadingView = ((FullScreenLoadingView)findViewById(R.id.asset_list_fullscreen_loading_indicator));

		this.mRetryView = findViewById(R.id.retry_layout);
		this.mRetryButton = ((ImageButton)findViewById(R.id.retry_button));
		this.mRetryTips = ((TextView)findViewById(R.id.offline_hint));
		// Retry checks connectivity before sending, so with no network it only shows a toast and
		// leaves the retry view as it is.
		this.mRetryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (NetworkUtil.isNetworkAvailable(ActivityListGame.this)) {
					ActivityListGame.this.mRetryTips.setText(R.string.connecting);
					ActivityListGame.this.inRequestAppList();
				} else {
					GlobalUtil.shortToast(ActivityListGame.this, R.string.retry_failed);
				}
			}
		});

		this.mListView = ((ListView)findViewById(android.R.id.list));

		// Add footerview
		this.mFooterView = LayoutInflater.from(this).inflate(R.layout.asset_list_footer, null);
		this.mFooterLoadingView = this.mFooterView.findViewById(R.id.loading_layout);
		this.mFooterRetryView = this.mFooterView.findViewById(R.id.footer_retry_view);
		this.mListView.addFooterView(this.mFooterView);
		// Hides the footer retry and shows the loader before requesting; if a request is still in
		// flight, inRequestAppList sends nothing and the loader stays up.
		this.mFooterRetryView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ActivityListGame.this.mFooterRetryView.setVisibility(View.GONE);
				ActivityListGame.this.mFooterLoadingView.setVisibility(View.VISIBLE);
				ActivityListGame.this.inRequestAppList();
			}
		});
	}
	private void initHandler() {
		// Built in onCreate, so it handles messages on the main thread's looper, where changing
		// views is allowed.
		mHttpHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0)
					processHttpError(msg);
				if (msg.what == 1)
					processHttpResponse(msg);

			}

			// responses are not handled yet
			private void processHttpResponse(Message msg) {
				HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) msg.obj;
			}

			private void processHttpError(Message msg) {
				// Cleared first so that any retry path can send a new request.
				ActivityListGame.this.mIsRequestingList = false;
				// A visible full-screen loader means the first page failed, so the whole screen
				// switches to retry; otherwise a later page failed.
				if (ActivityListGame.this.mLoadingView.getVisibility() == View.VISIBLE) {
					ActivityListGame.this.mLoadingView.setVisibility(View.GONE);
					ActivityListGame.this.mRetryView.setVisibility(View.VISIBLE);
				} else {
					HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
					// Only request type 1 changes the footer; it also resets the full-screen retry
					// text to the offline hint.
					if (qr.requestType == 1) {
						GlobalUtil.shortToast(ActivityListGame.this, R.string.low_speed);
						ActivityListGame.this.mRetryTips.setText(R.string.offline_hint);
						if (ActivityListGame.this.mFooterLoadingView.getVisibility() == View.VISIBLE) {
							ActivityListGame.this.mFooterLoadingView.setVisibility(View.GONE);
							ActivityListGame.this.mFooterRetryView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};
	}
	private void initHeadNav() {
		RelativeLayout back = (RelativeLayout) findViewById(R.id.header_left_btn);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ActivityListGame.this.finish();
			}
		});
		TextView tv = (TextView) findViewById(R.id.header_title_tv);
		tv.setText("游戏");
	}
}
