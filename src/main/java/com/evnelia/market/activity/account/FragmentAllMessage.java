/*
 * Shows the message list for types 1 and 3. onViewCreated binds the views, then query loads a
 * MessageContent through MessageUtil.queryMessageContent, and setupView shows the list, shows the
 * empty view or only hides the loading indicator. The receiver is registered in onCreate and
 * unregistered in onDestroy, and it re-runs the same query whenever an action_update_message
 * broadcast arrives. Tapping a row opens ActivityMessageDetail with that row's mode, type and id,
 * plus its title when it has one.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.iu.util.MessageUtil;
import com.evnelia.market.model.account.MessageContent;

public class FragmentAllMessage extends Fragment {

	private final String TAG = FragmentAllMessage.class.getSimpleName();
	
	private Context mContext;
	private ListView mListView;
	private View mLoadingView, mEmptyView;
	private PersonalMageAdapter mPersonalMageAdapter;
	private Activity activity;

	/**
	 * Mode 1 drives three things: the adapter hides each row's details text (it shows details only
	 * for mode 2), the query selects types 1 and 3, and the detail screen receives it as the mode
	 * extra.
	 */
	private int mMode = 1;
	/**
	 * Result of the latest query. setupView, the adapter and showContentView all read this same
	 * object, and each broadcast replaces it.
	 */
	private MessageContent mMessageContent;
	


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
		// ClassCastException here, before the receiver is registered.
		activity =((ActivityMessage) getActivity());
		mContext = activity;
		// Registered on the activity context and removed in onDestroy, so one registration lasts
		// the fragment's whole lifetime, including while its view does not exist.
		registerReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		if (inflater == null) {
			// Falls back to the activity context stored in onCreate, which runs before this
			// method.
			inflater = LayoutInflater.from(mContext);
		}
		View view = inflater.inflate(R.layout.ty_activity_account_center_visiter, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		initView(view);
		// The query runs directly on this thread and must follow initView, because setupView uses
		// the views that initView looked up.
		query(mMode);
	}


	private void initView(View view) {

		RelativeLayout mHeaderView = (RelativeLayout) view.findViewById(R.id.header_layout);
		mHeaderView.setVisibility(View.GONE);

		mLoadingView = view.findViewById(R.id.id_loading_view);
		// Stays visible until setupView hides it.
		mLoadingView.setVisibility(View.VISIBLE);

		mEmptyView = view.findViewById(R.id.retry_layout);
		mListView = (ListView) view.findViewById(android.R.id.list);

		mPersonalMageAdapter = new PersonalMageAdapter(mContext, mMode);
		mListView.setAdapter(mPersonalMageAdapter);
		mListView.setOnItemClickListener(new ItemClickListener());

	}

	/**
	 * 查询
	 */
	private void query(int mode) {
		Log.i(TAG, "queryMessageContent type=" + mode);
		// With mMode 1 the selection args are {"1", "3"}, so rows of type 1 or type 3 are loaded.
		String	where = "type=? or type =? ";
		String[] args = { String.valueOf(mode),String.valueOf(3)};
		mMessageContent = MessageUtil.queryMessageContent(mContext, where, args);
		setupView();

	}

	private void setupView() {
		// A total of 0 with a successful query or no rows shows the empty view. A total of 0 with
		// rows but no success only hides the loading indicator and leaves the list as it was. Any
		// nonzero total shows the list.
		if (mMessageContent.total == 0) {
			if (mMessageContent.sucessful || mMessageContent.getSubNewsList().size() == 0) {
				setUpEmptyView();
			}
			mLoadingView.setVisibility(View.GONE);
		} else {
			inflateViews();
		}

	}

	private void inflateViews() {
		mEmptyView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		// The adapter keeps this same object, and getCount and getView read it when
		// notifyDataSetChanged redraws the list.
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
			// adapter binds row i to element i. An out-of-range index throws, and the catch below
			// then opens nothing.
			String title = mMessageContent.getSubNewsList().get(position).title;
			String detail = mMessageContent.getSubNewsList().get(position).details;
			int id = mMessageContent.getSubNewsList().get(position).id;
			int type = mMessageContent.getSubNewsList().get(position).type;
			intent.putExtra("type", type);
			// The title extra is left out when the title is null or empty, so in that case the
			// detail screen gets no title key at all.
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
			if (intent.getAction().equals("action_update_message")) {
				// The loading indicator is shown again before re-querying, and setupView hides it
				// afterwards.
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
