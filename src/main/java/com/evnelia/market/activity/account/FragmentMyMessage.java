/*
 * Shows type-2 messages for the local account, using the same layout, query path and adapter flow
 * as FragmentAllMessage. The account is read in onCreate. onViewCreated queries only when that
 * account is logged in; otherwise initView shows a login prompt whose button opens
 * TYActivityLogin. An action_update_message broadcast re-queries only while logged in. setupView
 * differs in one case: a zero total from an unsuccessful query that still holds rows logs the
 * local account out. Tapping a row opens ActivityMessageDetail with that row's data.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.iu.util.MessageUtil;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.MessageContent;

public class FragmentMyMessage extends Fragment {

	private final String TAG = FragmentMyMessage.class.getSimpleName();

	private Context mContext;
	private ListView mListView;
	private View mLoadingView, mEmptyView;
	private PersonalMageAdapter mPersonalMageAdapter;
	private Activity activity;
	private TextView btnLogin;
	private LinearLayout layoutUnLogin;
	/**
	 * Mode 2 makes the adapter show each row's details text and limits the query to type 2.
	 */
	private int mMode = 2;
	private MessageContent mMessageContent;
	/**
	 * Account obtained in onCreate. Its login state is checked in onViewCreated, in initView and
	 * in the receiver, and setupView may log it out.
	 */
	private Account mLocalAccount;
	
	/**
	 * 注册广播
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_update_message");
		mContext.registerReceiver(myReceiver, filter);
	}

	/**
	 * 解注册广播
	 */
	private void unregisterReceiver() {
		mContext.unregisterReceiver(myReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be ActivityMessage; any other host throws
		// ClassCastException before the receiver is registered.
		activity = ((ActivityMessage) getActivity());
		mContext = activity;
		// The receiver is registered before mLocalAccount is assigned. Both steps happen in
		// onCreate, before any view exists.
		registerReceiver();
		mLocalAccount = Account.getInstance(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		if (inflater == null) {
			// Falls back to the activity context stored in onCreate.
			inflater = LayoutInflater.from(mContext);
		}
		View view = inflater.inflate(R.layout.ty_activity_account_center_visiter, container, false);
		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		initView(view);
		// Runs only when the account is logged in; otherwise initUnloginView has already hidden
		// the list and loading indicator.
		if (mLocalAccount.isAccountLogin()) {
			query(mMode);
		}
	}

	private void initView(View view) {

		RelativeLayout mHeaderView = (RelativeLayout) view.findViewById(R.id.header_layout);
		mHeaderView.setVisibility(View.GONE);

		mLoadingView = view.findViewById(R.id.id_loading_view);
		// Set visible before the login check; when the account is logged out, initUnloginView
		// hides it again right after.
		mLoadingView.setVisibility(View.VISIBLE);

		mEmptyView = view.findViewById(R.id.retry_layout);
		mListView = (ListView) view.findViewById(android.R.id.list);

		mPersonalMageAdapter = new PersonalMageAdapter(mContext, mMode);
		mListView.setAdapter(mPersonalMageAdapter);
		mListView.setOnItemClickListener(new ItemClickListener());
		
		// Checked after the adapter is attached, so the list exists even in the logged-out state
		// and is only hidden.
		if(!mLocalAccount.isAccountLogin()){
			initUnloginView(view);
		}
	}
	
	private void initUnloginView(View view){
		layoutUnLogin = (LinearLayout) view.findViewById(R.id.unlogin_layout);
		layoutUnLogin.setVisibility(View.VISIBLE);
		TextView emptyHint = (TextView) layoutUnLogin.findViewById(R.id.mygiftbag_no_login_tv);
		// The hint text is a fixed string literal set in code, not a string resource.
		emptyHint.setText("\u767b\u5f55\u540e\u53ef\u4ee5\u67e5\u770b\u4e2a\u4eba\u6d88\u606f");
		ImageView emptyLogo = (ImageView) layoutUnLogin.findViewById(R.id.no_login_iv);
		emptyLogo.setBackgroundResource(R.drawable.ic_blank_mms);
		// Leaves the login prompt as the only visible content, because no query runs while logged
		// out.
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		btnLogin = (TextView) layoutUnLogin.findViewById(R.id.mygiftbag_no_login_btn);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToLoginActivity();
			}
		});
	}
	
	private void goToLoginActivity(){
		Intent intent = new Intent();
		// This fragment does not re-query on return: onResume only calls super. The list loads on
		// the next broadcast received while logged in, or when the view is created again.
		intent.setClass(mContext, TYActivityLogin.class);
		startActivity(intent);
	}
	
	/**
	 * 查询
	 */
	private void query(int mode) {
		Log.i(TAG, "queryMessageContent type=" + mode);
		// Unlike FragmentAllMessage, there is a single argument: with mMode 2 it selects only rows
		// whose type is 2.
		String where = "type=? ";
		String[] args = { String.valueOf(mode) };
		mMessageContent = MessageUtil.queryMessageContent(mContext, where, args);
		setupView();
	}

	private void setupView() {
		// A total of 0 with success or no rows shows the empty view. A total of 0 with rows but no
		// success logs the account out and leaves the loading indicator as it was. A nonzero total
		// shows the list.
		if (mMessageContent.total == 0) {
			if (mMessageContent.sucessful || mMessageContent.getSubNewsList().size() == 0) {
				setUpEmptyView();
			}else{
				mLocalAccount.logout();
			}
		} else {
			inflateViews();
		}

	}

	private void inflateViews() {
		mEmptyView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		// The adapter keeps this same object, and getCount and getView read it on the redraw
		// triggered next.
		mPersonalMageAdapter.setInboxMessageContent(mMessageContent);
		mPersonalMageAdapter.notifyDataSetChanged();
	}

	private void setUpEmptyView() {
		mEmptyView.setVisibility(View.VISIBLE);
		TextView emptyHint = (TextView) mEmptyView.findViewById(R.id.offline_hint);
		Button emptyLogo = (Button) mEmptyView.findViewById(R.id.retry_button);
		emptyHint.setText(R.string.feedback_mail1);
		emptyLogo.setBackgroundResource(R.drawable.ic_blank_mms);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
	}

	private void showContentView(int position) {
		try {
			Intent intent = new Intent();
			intent.setClass(mContext, ActivityMessageDetail.class);
			intent.putExtra("mode", mMode);
			// position is the clicked row index, which matches getSubNewsList order because the
			// adapter binds row i to element i. Any exception here is caught below and nothing
			// opens.
			String title = mMessageContent.getSubNewsList().get(position).title;
			String detail = mMessageContent.getSubNewsList().get(position).details;
			int id = mMessageContent.getSubNewsList().get(position).id;
			int type = mMessageContent.getSubNewsList().get(position).type;
			intent.putExtra("type", type);
			// The title extra is left out when the title is null or empty.
			if (!TextUtils.isEmpty(title)) {
				intent.putExtra("title", title);
			}
			if (!TextUtils.isEmpty(detail)) {
			}
			intent.putExtra("id", id);
			startActivity(intent);
		} catch (Exception e) {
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

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			showContentView(index);
		}

	}

	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only this action; the check repeats it, and re-queries only for a
			// logged-in account.
			if (intent.getAction().equals("action_update_message") && mLocalAccount.isAccountLogin()) {
				// The loading indicator is shown again before re-querying, and setupView hides it
				// in the empty and list cases.
				mLoadingView.setVisibility(View.VISIBLE);
				query(mMode);
			}
		}
	};

	@Override
	public void onDestroy() {
		// Unregisters with the same context used in onCreate, pairing the two calls.
		unregisterReceiver();
		super.onDestroy();
	}

}
