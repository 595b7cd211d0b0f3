/*
 * Lists audio files from the external media store whose path contains the SD card root's
 * ktouchstore/ring folder, and lets the user play them, delete them, or make them system sounds.
 * onCreate registers a ContentObserver on external audio and calls scanRingFiles, which runs
 * query() off the main thread and, on completion, refills mDownloadedRings and shows either the
 * list or the empty view. Later media store changes trigger the same rescan. Each row binds play
 * (a view intent), set (a dialog that fills the ring's mRingType slots, then writes them through
 * RingtoneManager) and delete (confirm, delete the file, update the list).
 */
package com.evnelia.market.activity.manage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.activity.account.TYActivityGiftAddress;
import com.evnelia.market.iu.util.Util;
import com.evnelia.market.model.ViewHolder;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;
import com.evnelia.market.view.FullScreenLoadingView;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;
import com.evnelia.market.widget.DialogWarning;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityRing extends ListActivity {
	private static final String TAG = ActivityRing.class.getSimpleName();
	private View mEmptyView;
	private SimpleDateFormat mSimpleDateFormat;
	private ListView mListView;
	private RingAdapter mRingAdapter;
	/**
	 * Backing list shared by the adapter, the scan and deletion; it is refilled in place with
	 * clear/addAll, so the adapter always reads this same instance.
	 */
	private List<DownloadedRing> mDownloadedRings = new ArrayList<ActivityRing.DownloadedRing>();
	ContentObserver mContentObserver;
	private FullScreenLoadingView mProgressIndicator;
	/**
	 * Created as a field, so it binds to the main looper; it also carries the observer's
	 * callbacks, so onChange and any rescan it starts run on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// no rings left: show the empty view
			case 105:
				setUpEmptyView();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * With notifyForDescendants set to true, a change to any single audio row also fires onChange,
	 * and each change starts a new background scan.
	 */
	private void registerReceiver() {
		mContentObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				Log.d(TAG, "监听可media 数据库变化 onChange");
				scanRingFiles();
			}
		};
		getContentResolver().registerContentObserver(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ty_activity_installed_view);
		// Registered before the views below are looked up; this is fine because any onChange is
		// posted through mHandler and so only runs after onCreate has returned.
		registerReceiver();
		FullScreenTheme.initBar(this);
		GlobalUtil.setStartFromActivity();
		SearchImageButton sim = (SearchImageButton) findViewById(R.id.banner_start_search);
		sim.setVisibility(View.GONE);
		ManagementImageButton mib = (ManagementImageButton) findViewById(R.id.download_tips);
		mib.setVisibility(View.GONE);
		TextView mTitle = (TextView) findViewById(R.id.header_title_tv);
		mTitle.setText(R.string.resource_manager);
		RelativeLayout mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
		mBackImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mProgressIndicator = (FullScreenLoadingView) findViewById(R.id.asset_list_fullscreen_loading_indicator);
		mProgressIndicator.setVisibility(View.VISIBLE);
		mEmptyView = findViewById(R.id.retry_layout);
		// Formats a duration in milliseconds as a Date, e.g. 185000 ms becomes "03:05"; hours are
		// not shown.
		mSimpleDateFormat = new SimpleDateFormat("mm:ss");
		mListView = (ListView) findViewById(android.R.id.list);
		mRingAdapter = new RingAdapter();
		mListView.setAdapter(mRingAdapter);
		// The list stays hidden and the loading indicator visible until the first scan result
		// arrives in onPostExecute.
		mListView.setVisibility(View.GONE);
		scanRingFiles();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		getContentResolver().unregisterContentObserver(mContentObserver);
	}

	/**
	 * Reads mDownloadedRings directly, so callers must call notifyDataSetChanged after changing
	 * it; the item id is just the position.
	 */
	class RingAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public RingAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mDownloadedRings.size();
		}

		@Override
		public Object getItem(int position) {
			return mDownloadedRings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {

				convertView = mInflater.inflate(
						R.layout.asset_list_snippet_manager, parent, false);
				// Rows are inflated once and then recycled; the ViewHolder stored in the tag
				// avoids repeated view lookups.
				viewHolder = ViewHolder.createViewHolder(convertView, this);
				convertView.setBackgroundResource(R.drawable.list_selector_white);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Final so the listeners below capture this row's ring. Each bind installs fresh
			// listeners, so a recycled view never acts on the ring it showed before.
			final DownloadedRing pDownloadedRing = mDownloadedRings
					.get(position);
			Log.d(TAG,
					"getView "
							+ mDownloadedRings.get(position).mName);
			// Replaces a missing or placeholder artist with a fixed label. This writes to the
			// model object itself, so the change happens only on the first bind.
			if (pDownloadedRing.mSinger == null
					|| pDownloadedRing.mSinger
							.equals("unknown")
					|| pDownloadedRing.mSinger.equals("<unknown>")) {
				pDownloadedRing.mSinger = "未知";
			}
			viewHolder.title.setText(pDownloadedRing.mName);
			viewHolder.descripTV.setText(pDownloadedRing.mDuration);
			viewHolder.version.setVisibility(View.VISIBLE);
			viewHolder.version.setText(pDownloadedRing.mSinger);
			viewHolder.descripTV.setVisibility(View.VISIBLE);
			viewHolder.arrowImageView.setVisibility(View.VISIBLE);
			viewHolder.thumbnail.setBackgroundResource(R.drawable.ic_music);
			viewHolder.uninstallOperation.setVisibility(View.GONE);
			viewHolder.collapse(viewHolder, pDownloadedRing.mPath);
			viewHolder.operation.setText("播放");
			viewHolder.operation
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							playAudio(pDownloadedRing);
						}
					});

			viewHolder.detailOperation.setText("设置");

			viewHolder.detailOperation
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showDialog(pDownloadedRing);
						}
					});

			viewHolder.leftOperation.setText("删除");

			viewHolder.leftOperation
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showDeleteDlg(pDownloadedRing);

						}
					});
			return convertView;
		}
	}

	/**
	 * Returns a new list and never null: empty when the cursor is null or empty, or partly filled
	 * if an exception stops the loop. The cursor is always closed in finally. The LIKE pattern has
	 * a wildcard on both sides, so any path containing "<root>/ktouchstore/ring" matches,
	 * including a sibling folder such as "ringtones".
	 */
	private List<DownloadedRing> query() {
		List<DownloadedRing> downloadedRings = new ArrayList<ActivityRing.DownloadedRing>();
		Cursor cursor = null;
		String[] projection = { MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.MIME_TYPE };
		String selection = MediaStore.Audio.Media.DATA + " like " + "'%"
				+ MarketConstants.SDCARD_ROOT_DIR + "/ktouchstore/"+"ring"+"%'";

		Log.d(TAG, "query selection=" + selection);
		try {
			cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					projection, selection, null, null);
			if (cursor != null && cursor.getCount() > 0) {

				if (cursor.moveToFirst()) {
					do {
						String path = cursor.getString(cursor
								.getColumnIndex(MediaStore.Audio.Media.DATA));
						String name = cursor.getString(cursor
								.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
						String singer = cursor.getString(cursor
								.getColumnIndex(MediaStore.Audio.Media.ARTIST));
						String mimeType = cursor.getString(cursor
								.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
						long duration = cursor.getLong(cursor
								.getColumnIndex(MediaStore.Audio.Media.DURATION));
						Log.d(TAG, "query path=" + path + " name=" + name
								+ " duration=" + duration);
						DownloadedRing pDownloadedRing = new DownloadedRing();
						pDownloadedRing.mName = name;
						pDownloadedRing.mPath = path;
						pDownloadedRing.mMimeType = mimeType;
						pDownloadedRing.mDuration = mSimpleDateFormat
								.format(new Date(duration));
						pDownloadedRing.mSinger = singer;
						// Media store rows can outlive their files, so entries whose file is gone
						// are dropped here.
						if (new File(path).exists()) {
							downloadedRings.add(pDownloadedRing);
						}

					} while (cursor.moveToNext());
				}
			} else {
				Log.d(TAG, "cursor null");
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadedRings;
	}

	/**
	 * One list entry. mRingType holds three RingtoneManager type codes: slot 0 for the call ring,
	 * slot 1 for the ring row, slot 2 for notifications. -1 means the slot was not chosen. No
	 * equals is defined, so list contains/remove match only this exact instance.
	 */
	private class DownloadedRing {
		String mName;
		String mPath;
		String mSinger;
		String mMimeType;
		String mDuration;
		int mRingType[] = new int[3];
		{
			mRingType[0] = -1;
			mRingType[1] = -1;
			mRingType[2] = -1;
		}

	}

	/**
	 * Each call starts a separate task. If scans overlap, whichever finishes last decides the list
	 * contents.
	 */
	private void scanRingFiles() {
		new AsyncTask<Void, Void, List<DownloadedRing>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected List<DownloadedRing> doInBackground(Void... params) {
				return query();
			}

			@Override
			protected void onPostExecute(List<DownloadedRing> result) {
				// Runs on the main thread, so the adapter never sees the list while it is half
				// refilled.
				mDownloadedRings.clear();
				mDownloadedRings.addAll(result);
				
				mProgressIndicator.setVisibility(View.GONE);
				if (mDownloadedRings != null && mDownloadedRings.size() > 0) {
					Log.d(TAG, "onPostExecute 1");
					mEmptyView.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					mRingAdapter.notifyDataSetChanged();
				}else{
					Log.d(TAG, "onPostExecute 2");
					setUpEmptyView();
				}
				

				super.onPostExecute(result);
			}
		}.execute();

	}

	/**
	 * The file is deleted only from the OK callback; cancel has no listener and just closes the
	 * dialog.
	 */
	private void showDeleteDlg(final DownloadedRing pDownloadedRing) {
		DialogWarning dialog = new DialogWarning(this);
		dialog.setTitle(getString(R.string.delete));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("确定删除该铃声吗?");
		dialog.setOnOkListener(R.string.ok, new DialogWarning.OnOkListener() {

			@Override
			public void onOk(DialogWarning dialog) {
				deleteUpdateView(pDownloadedRing);
			}
		});
		dialog.setOnCancelListener(R.string.cancel, null);
		dialog.show();
	}

	/**
	 * Shows the empty-state hint and a link that opens TYActivityGiftAddress. It can run more than
	 * once, and each call just replaces the click listener.
	 */
	private void setUpEmptyView() {
		Log.d(TAG, "setUpEmptyView,,,");
		mEmptyView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		TextView emptyHint = (TextView) findViewById(R.id.offline_hint);
		Button emptyLogo = (Button) findViewById(R.id.retry_button);
		emptyHint.setText("当前没有铃声");
		emptyLogo.setBackgroundResource(R.drawable.ic_music_blank);
			TextView goRingTxt = (TextView) findViewById(R.id.id_go_download);
			goRingTxt.setVisibility(View.VISIBLE);
			goRingTxt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ActivityRing.this, TYActivityGiftAddress.class);
					startActivity(intent);
					
				}
			});
	}

	/**
	 * The contains check uses identity, so only a ring still in the current list is deleted. A
	 * ring from an older list that a rescan has replaced is ignored.
	 */
	private void deleteUpdateView(DownloadedRing pDownloadedRing) {
		Log.d(TAG, "deleteUpdateView,,,");
		if (mDownloadedRings != null) {
			if (mDownloadedRings.contains(pDownloadedRing)) {
				File file = new File(pDownloadedRing.mPath);
				if (file != null && file.exists()) {
					// Asks the media scanner to process this path; the broadcast is sent before
					// the file is removed.
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.fromFile(file)));
					file.delete();
				}
				// The row is removed only when the file is really gone, so a failed delete leaves
				// the row in place.
				if (!file.exists()) {
					mDownloadedRings.remove(pDownloadedRing);
					mRingAdapter.notifyDataSetChanged();
				}
				// When the last row is removed, the empty view is shown through the handler, so it
				// appears on a later pass of the main loop.
				if (mDownloadedRings.size() <= 0) {
					mHandler.sendEmptyMessage(105);
				}

			}

		}else{
			Log.d(TAG, "deleteUpdateView null");
			mHandler.sendEmptyMessage(105);
		}

	}

	/**
	 * Opens the file with whichever app handles its stored MIME type; startActivity throws
	 * ActivityNotFoundException if no app does.
	 */
	private void playAudio(DownloadedRing pDownloadedRing) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(pDownloadedRing.mPath)),
				pDownloadedRing.mMimeType);
		startActivity(intent);
	}

	/**
	 * Applies every slot that is not -1, e.g. {1, -1, 2} sets the phone ringtone (type 1) and the
	 * notification sound (type 2). Nothing is set when audioUri is null, but the success toast is
	 * shown in every case.
	 */
	private void setActualDefaultRingtoneUri(DownloadedRing iDownloadRing) {
		Uri audioUri = Util.getAudioUri(this, iDownloadRing.mPath);
		int[] type = iDownloadRing.mRingType;
		Log.v(TAG, "setActualDefaultRingtoneUri audioUri=" + audioUri
				+ " type=" + iDownloadRing.mRingType);
		for (int i = 0; i < type.length; i++) {
			if (type[i] != -1 && audioUri != null) {// type[i]=-1代表no
													// need,否则都需要设置
				RingtoneManager.setActualDefaultRingtoneUri(
						getApplicationContext(), type[i], audioUri);

			}
		}

		Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * True as soon as any slot is chosen, e.g. {-1, 2, -1} gives true and {-1, -1, -1} gives
	 * false. It drives whether OK can be pressed.
	 */
	private boolean OkEnable(DownloadedRing iDownloadRing) {
		boolean ret = false;
		int[] type = iDownloadRing.mRingType;
		for (int i = 0; i < type.length; i++) {
			if (type[i] != -1) {
				ret = true;
				break;
			}
		}
		return ret;

	}
	private void showDialog(DownloadedRing iDownloadRing) {
		final DownloadedRing pDownloadRing = iDownloadRing;

		// On API 19 and below a custom dialog theme is used; above that, theme 0 lets the builder
		// use its default.
		final Dialog dialog = new AlertDialog.Builder(this,
				Build.VERSION.SDK_INT <= 19 ? R.style.Theme_Dialog_Warning : 0).create();// 20以下期望使用的风格
		// show() comes first, then the window's content is replaced, so the custom layout takes
		// the place of AlertDialog's own content.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.set_ring);
		final Button ok = (Button) window.findViewById(R.id.dlg_btn_2);

		ok.setText(getResources().getString(R.string.ok));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActualDefaultRingtoneUri(pDownloadRing);
				dialog.cancel();
			}
		});

		// OK starts disabled and grey until at least one type is chosen; each row click below
		// recomputes it with OkEnable.
		ok.setEnabled(false);
		ok.setTextColor(Color.GRAY);

		Button cancel = (Button) window.findViewById(R.id.dlg_btn_1);
		cancel.setText(getResources().getString(R.string.cancel));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "cancel onClick");
				dialog.cancel();
			}
		});
		RelativeLayout call_ring_layout, ring_layout, notification_layout, download_layout;
		call_ring_layout = (RelativeLayout) window
				.findViewById(R.id.id_call_ring_layout);
		ring_layout = (RelativeLayout) window.findViewById(R.id.id_ring_layout);
		notification_layout = (RelativeLayout) window
				.findViewById(R.id.id_notification_layout);
		download_layout = (RelativeLayout) window
				.findViewById(R.id.id_download_layout);
		download_layout.setVisibility(View.GONE);
		CheckBox call_ring_checkbox, ring_checkbox, notification_checkbox;
		call_ring_checkbox = (CheckBox) window
				.findViewById(R.id.id_call_ring_checkbox);
		ring_checkbox = (CheckBox) window.findViewById(R.id.id_ring_checkbox);
		notification_checkbox = (CheckBox) window
				.findViewById(R.id.id_notification_checkbox);
		final CheckBox call_ring_checkbox_f = call_ring_checkbox;
		final CheckBox ring_checkbox_f = ring_checkbox;
		final CheckBox notification_checkbox_f = notification_checkbox;
		call_ring_checkbox_f.setChecked(false);
		// The same DownloadedRing outlives each dialog, so its selections are cleared on every
		// opening to match the unchecked boxes.
		pDownloadRing.mRingType[0] = -1;
		pDownloadRing.mRingType[1] = -1;
		pDownloadRing.mRingType[2] = -1;
		// The checkboxes cannot be clicked themselves; only the row layouts toggle them, which
		// keeps each box in step with its mRingType slot.
		call_ring_checkbox_f.setClickable(false);
		ring_checkbox_f.setClickable(false);
		notification_checkbox_f.setClickable(false);
		call_ring_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG,
						"call_ring_layout onCheckedChanged call_ring_layout");
				if (call_ring_checkbox_f.isChecked()) {
					call_ring_checkbox_f.setChecked(false);
					pDownloadRing.mRingType[0] = -1;// 不需要设置
				} else {
					call_ring_checkbox_f.setChecked(true);
					// 1 is the value of RingtoneManager.TYPE_RINGTONE.
					pDownloadRing.mRingType[0] = 1;
				}

				if (OkEnable(pDownloadRing)) {
					ok.setEnabled(true);
					ok.setTextColor(Color.BLACK);
				} else {
					ok.setEnabled(false);
					ok.setTextColor(Color.GRAY);
				}
			}

		});

		ring_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (ring_checkbox_f.isChecked()) {
					ring_checkbox_f.setChecked(false);
					pDownloadRing.mRingType[1] = -1;// 不需要设置
				} else {
					ring_checkbox_f.setChecked(true);
					// This row sets slot 1 to TYPE_ALARM, so it sets the default alarm sound.
					pDownloadRing.mRingType[1] = RingtoneManager.TYPE_ALARM;
				}
				if (OkEnable(pDownloadRing)) {
					ok.setEnabled(true);
					ok.setTextColor(Color.BLACK);
				} else {
					ok.setEnabled(false);
					ok.setTextColor(Color.GRAY);
				}
			}

		});

		notification_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (notification_checkbox_f.isChecked()) {
					notification_checkbox_f.setChecked(false);
					pDownloadRing.mRingType[2] = -1;// 不需要设置
				} else {
					notification_checkbox_f.setChecked(true);
					pDownloadRing.mRingType[2] = RingtoneManager.TYPE_NOTIFICATION;
				}
				if (OkEnable(pDownloadRing)) {
					ok.setEnabled(true);
					ok.setTextColor(Color.BLACK);
				} else {
					ok.setEnabled(false);
					ok.setTextColor(Color.GRAY);
				}
			}

		});
	}

}
