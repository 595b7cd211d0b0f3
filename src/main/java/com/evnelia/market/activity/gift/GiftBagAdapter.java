/*
 * Shows a list of apps, each with a table of gift packs, and lets the user draw a pack code or
 * start the app's download. getView fills the app header and then grows or hides one table row per
 * gift pack, and addTableView binds each row either to its drawn code or to a draw button. A draw
 * click stores the gift id and list position in clickMap and sends a request through HttpService.
 * The reply comes back on mHttpHandler to processHttpResponse2, then processDrawGiftBagHandler,
 * which writes the code into the list and refreshes the views. Download clicks save the clicked
 * asset, action and position in fields, and processHttpResponse reads them back when the detail
 * reply comes in.
 */
package com.evnelia.market.activity.gift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.activity.account.TYActivityLogin;
import com.evnelia.market.activity.feature.TYBaseAdapter;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.GiftBagBean;
import com.evnelia.market.model.GiftBagItemBean;
import com.evnelia.market.model.LogStateBean;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NetworkUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.widget.DialogWarning;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter for the gift pack screen; the hosting activity must be a MyGiftBagDetail, because
 * the constructor casts to it.
 */
public class GiftBagAdapter extends TYBaseAdapter {
	private String TAG = GiftBagAdapter.class.getSimpleName();

	private Context context;
	private MyGiftBagDetail myActivity;

	private LayoutInflater inflater = null;

	private ImageDownloader mImageDownloader;

	private Asset mAsset = null;
	/**
	 * Request id passed with each draw request, and matched in processHttpResponse2 to pick out
	 * draw replies.
	 */
	private final static int DRAW_GIFTBAG = 211;
	/**
	 * Receives draw replies: what 1 goes to processHttpResponse2, and what 0 goes to the error
	 * handler.
	 */
	private Handler mHttpHandler;
	/**
	 * mAction, mPosition and mPage hold the last download click from listener, so
	 * processHttpResponse can repeat it once the apk URL arrives.
	 */
	private String mAction;
	private int mPosition;
	private Page mPage;
	private HttpService mHttpService;
	/**
	 * Shared with the caller; setItems appends to it and the draw handlers write codes into its
	 * GiftBagBean entries.
	 */
	private ArrayList<GiftBagItemBean> list;
	/**
	 * Maps a gift id to the list position of a draw request that is still waiting, so the reply
	 * can find the row to update.
	 */
	private HashMap<String, Integer> clickMap;
	private String activityType;

	/**
	 * The list is cast to ArrayList, so the caller must pass an ArrayList or the constructor
	 * throws ClassCastException.
	 */
	public GiftBagAdapter(List<GiftBagItemBean> list, Context context, Activity activity, String activityType) {
		this.context = context;
		myActivity = (MyGiftBagDetail) activity;
		this.list = (ArrayList<GiftBagItemBean>) list;
		inflater = LayoutInflater.from(context);
		mImageDownloader = new ImageDownloader(context);
		mAsset = new Asset();
		clickMap = new HashMap<String, Integer>();
		this.activityType = activityType;

		mHttpService = HttpService.getInstance(context);

		mHttpHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					processHttpResponse2(msg);

					break;
				case 0:
					processHttpError(msg);
					break;
				}
			}
		};

	}

	/**
	 * The gift row lists are parallel and indexed by table row, so index i in each list belongs to
	 * the i-th TableRow of tablelayout_giftbag.
	 */
	public static class ViewHolder {
		LinearLayout layout_app;
		TableLayout tablelayout_giftbag;
		ArrayList<LinearLayout> layout_giftbag_hasdraw;
		ArrayList<TextView> tv_codes;
		ArrayList<TextView> tv_descs;
		ArrayList<TextView> tv_durations;
		ArrayList<TextView> tv_nums;
		ArrayList<TextView> tv_endtimes;
		ArrayList<TextView> btn_draws;
		public com.evnelia.market.model.ViewHolder vh;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycled views keep the table rows they already built, so only the rows missing for this
	 * item are inflated.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.asset_giftbag_list_item,
					null);
			holder.vh = com.evnelia.market.model.ViewHolder
					.createViewHolder(convertView);
			holder.vh.listType = "unget_gift";
			holder.layout_app = (LinearLayout) convertView
					.findViewById(R.id.asset_giftbag_app_layout);
			holder.tablelayout_giftbag = (TableLayout) convertView
					.findViewById(R.id.asset_giftbag_table_layout);
			holder.layout_giftbag_hasdraw = new ArrayList<LinearLayout>();
			holder.tv_endtimes = new ArrayList<TextView>();
			holder.tv_codes = new ArrayList<TextView>();
			holder.tv_descs = new ArrayList<TextView>();
			holder.tv_durations = new ArrayList<TextView>();
			holder.tv_nums = new ArrayList<TextView>();
			holder.btn_draws = new ArrayList<TextView>();
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GiftBagItemBean gift = (GiftBagItemBean) getItem(position);
		final Asset item = gift.mAsset;
		// Sets the flag on the shared model object itself on every bind.
		item.hasGiftBag = true;

		holder.layout_app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalUtil.startDetailActivity(context, item, "",activityType);
			}
		});
		mImageDownloader.download(item.iconUrl, holder.vh.thumbnail, ImageDownloader.IMAGE_TYPE_ICON);
		holder.vh.title.setText(item.name);

		holder.vh.size.setVisibility(View.VISIBLE);
		holder.vh.size.setText(item.sizeStr);
		holder.vh.size.setTextColor(context.getResources().getColor(
				R.color.asset_info_color));

		holder.vh.count.setVisibility(View.GONE);
		// Counts of zero or less leave the count view hidden; only appType 9 and appType 2 get a
		// suffix.
		int downloadCountInt = item.downloadCountMax;
		if (downloadCountInt > 0) {
			String downloadCount = this.getNum(downloadCountInt);
			if (item.appType == 9) {
				holder.vh.count.setVisibility(View.VISIBLE);
				holder.vh.count.setText(" | " + downloadCount + "人在玩");

			} else if (item.appType == 2) {
				holder.vh.count.setVisibility(View.VISIBLE);
				holder.vh.count.setText(" | " + downloadCount + "人在用");
			}
		}

		holder.vh.descripTV.setVisibility(View.VISIBLE);
		holder.vh.descripTV.setText(item.shortDescription);

		// The operation button reads its "position-action" tag in listener; setupDownloadBtnStatus
		// is expected to set that tag.
		holder.vh.operation.setOnClickListener(listener);

		NormalDownBtnHandler.setupDownloadBtnStatus(context, position, item,
				holder.vh);

		// 礼包列表部分
		final ArrayList<GiftBagBean> listdata = list.get(position).listdata;
		// Compares the gift count with the rows already in the table to pick one of three cases:
		// grow, reuse all, or hide extras.
		int listSize = listdata.size();
		int viewChildCount = holder.tablelayout_giftbag.getChildCount();

		// For example, a holder with 2 rows and an item with 3 gifts refills rows 0 to 1, adds one
		// row, then fills row 2.
		if (listSize > viewChildCount) {

			// Existing rows are bound before new ones are added, because the new rows are only
			// bound by the second addTableView call.
			addTableView(0, viewChildCount, holder, position);

			for (int i = viewChildCount; i < listSize; i++) {

				TableRow row = new TableRow(context);
				row.addView(inflater.inflate(R.layout.asset_giftbag_item, null),
						new TableRow.LayoutParams(
								TableRow.LayoutParams.FILL_PARENT,
								TableRow.LayoutParams.WRAP_CONTENT));

				row.setGravity(Gravity.CENTER_VERTICAL);
				// Each new row's views are added to the holder lists in the same order as the
				// rows, which keeps the lists indexed by row.
				holder.layout_giftbag_hasdraw
						.add((LinearLayout) row
								.findViewById(R.id.giftbag_hasdraw_layout));
				holder.tv_descs.add((TextView) row
						.findViewById(R.id.giftbag_description));
				holder.tv_durations.add((TextView) row
						.findViewById(R.id.duration));
				holder.tv_nums.add((TextView) row.findViewById(R.id.giftbagnum));
				holder.btn_draws.add((TextView) row
						.findViewById(R.id.btn_draw_giftbag));

				holder.tablelayout_giftbag.addView(row,
						new TableLayout.LayoutParams(
								TableLayout.LayoutParams.FILL_PARENT,
								TableLayout.LayoutParams.WRAP_CONTENT));

			}

			addTableView(viewChildCount, listSize, holder, position);

			return convertView;

		} else if (listSize == viewChildCount) {
			addTableView(0, listSize, holder, position);
		} else if (listSize < viewChildCount) {
			// Hidden rows stay in the table for reuse; addTableView sets a row back to VISIBLE
			// when a later item needs it.
			addTableView(0, listSize, holder, position);
			for (int i = listSize; i < viewChildCount; i++) {
				holder.tablelayout_giftbag.getChildAt(i).setVisibility(
						View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Shortens a count by integer division, for example 25000 becomes "2万" and 150000000 becomes
	 * "1亿"; values below 10000 are returned as they are.
	 */
	private String getNum(int downloadCountInt) {

		if (downloadCountInt < 10000) {
			return String.valueOf(downloadCountInt);
		} else if (downloadCountInt >= 10000 && downloadCountInt < 100000000) {
			return String.valueOf((downloadCountInt / 10000)) + "万";
		} else if (downloadCountInt >= 100000000) {
			return String.valueOf((downloadCountInt / 100000000)) + "亿";
		}
		return "0";
	}

	/**
	 * Binds rows start up to end (end exclusive) of the table to the gift packs of the item at
	 * position; the holder must already have at least end rows.
	 */
	public void addTableView(int start, int end, ViewHolder holder, int position) {

		for (int i = start; i < end; i++) {

			holder.tablelayout_giftbag.getChildAt(i).setVisibility(
					View.VISIBLE);

			LinearLayout drawlayout = holder.layout_giftbag_hasdraw.get(i);
			final TextView tv_drawGiftbagCode = (TextView) drawlayout
					.findViewById(R.id.giftbag_giftcode_tv);

			final TextView tv_drawGiftbagEndtime = (TextView) drawlayout
					.findViewById(R.id.giftbag_endtime_tv);

			// Each gift pack is bound to the row with the same index.
			final ArrayList<GiftBagBean> listdata = list.get(position).listdata;
			final String mCode = listdata.get(i).code;

			final int k = i;

			holder.tv_descs.get(i).setText(listdata.get(i).desc);

			holder.tv_durations.get(i).setText(listdata.get(i).duration);

			// Enabled state and label are reset on every bind, because a reused row may still show
			// the disabled "drawing" state from an earlier click; notifyDataSetChanged relies on
			// this to restore the button.
			holder.btn_draws.get(i).setEnabled(true);
			holder.btn_draws.get(i).setText(R.string.btn_draw);

			// A non-empty code means the pack is already drawn: the code view and copy button are
			// shown and the draw controls are hidden.
			if (mCode != null && !mCode.equals("")) {
				drawlayout.setVisibility(View.VISIBLE);

				tv_drawGiftbagEndtime.setText(listdata.get(i).endtime);
				tv_drawGiftbagCode.setText(listdata.get(i).code);

				holder.tv_nums.get(i).setVisibility(View.GONE);
				holder.btn_draws.get(i).setVisibility(View.GONE);

				// Copying goes through copyCode, which casts context to Activity.
				drawlayout.findViewById(R.id.giftbag_copy_btn)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								copyCode(tv_drawGiftbagCode.getText()
										.toString(), context);
								Toast.makeText(context,
										tv_drawGiftbagCode.getText(),
										Toast.LENGTH_SHORT).show();
							}
						});
			} else {
				// With no code yet, the row shows the remaining count and a draw button bound to
				// this gift's id and the app's package name.
				drawlayout.setVisibility(View.GONE);

				final String giftId = listdata.get(i).id;
				final String packageName = list.get(position).mAsset.pkgName;
				holder.tv_nums.get(i).setVisibility(View.VISIBLE);
				holder.btn_draws.get(i).setVisibility(View.VISIBLE);
				Log.i(TAG, "id " + giftId + " name " + packageName);
				holder.tv_nums.get(i).setText("剩余" + listdata.get(i).num + "份");

				holder.btn_draws.get(i).setEnabled(true);
				holder.btn_draws.get(i).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The request goes out only when the network is up and an account
								// is logged in; otherwise a toast or a login dialog is shown.
								if (NetworkUtil.isNetworkAvailable(context)) {
									if (Account.getInstance(context)
											.isAccountLogin()) {
										// Records the position before the request is sent, so
										// processDrawGiftBagHandler can find the item when the
										// reply arrives.
										clickMap.put(giftId, position);

										// Disables the button and shows the drawing label to block
										// repeat clicks until the list is refreshed.
										holder.btn_draws.get(k)
												.setEnabled(false);
										holder.btn_draws
												.get(k)
												.setText(
														context.getResources()
																.getString(
																		R.string.btn_drawing));
										mHttpService.drawGiftBagRequst(
												Account.getInstance(context),
												giftId, packageName,
												DRAW_GIFTBAG, mHttpHandler,
												false);
									} else {
										// Not logged in: the dialog's OK button opens the login
										// activity and nothing is sent.
										final DialogWarning dialog = new DialogWarning(
												context);
										dialog.setTitle(context
												.getString(R.string.giftbag_title));
										dialog.setCanceledOnTouchOutside(true);
										dialog.setMessage(context
												.getString(R.string.giftbag_content));
										dialog.setOnOkListener(R.string.btn_login,
												new DialogWarning.OnOkListener() {

													@Override
													public void onOk(
															DialogWarning warnng) {
														Intent intent = new Intent();
														intent.setClass(
																context,
																TYActivityLogin.class);
														context.startActivity(intent);
													}
												});
										dialog.setOnCancelListener(R.string.cancel, null);
										dialog.show();
									}
								} else {
									Toast.makeText(
											context,
											R.string.network_error_giftbag,
											Toast.LENGTH_SHORT).show();

								}

							}
						});
			}

		}
	}

	/**
	 * Appends to the shared list without notifying; the caller must call notifyDataSetChanged to
	 * show the new items.
	 */
	public void setItems(ArrayList<GiftBagItemBean> mGist) {
		list.addAll(mGist);
	}

	/**
	 * Handles replies for requests sent with DownloadOneAsset or id 888; replies with other ids
	 * are ignored.
	 */
	@Override
	public void processHttpResponse(Message msg) {
		Log.d(TAG, "adapter processHttpResponse what=" + msg.what);
		// 响应通讯处理
		switch (msg.what) {

		case 1:
			HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) msg.obj;
			int id = request.requestId;
			// The download reply depends on listener having already set mAsset, mAction, mPosition
			// and mPage for this click.
			if (id == DownloadOneAsset) {
				Log.d(TAG, "adapter processHttpResponse id=" + id);
				String apkUrl = JsonUtils.getApkUrlFromDetailedAsset(
						context, (String) request.result);

				if (apkUrl != null) {
					// If no apk URL is parsed, the asset keeps its previous apkUrl and the click
					// is still handled.
					mAsset.apkUrl = apkUrl;
					Log.d(TAG, "apkUrl=" + apkUrl);
				}
				// 调用按钮的处理方法
				NormalDownBtnHandler.handleListItemBtnClick(context,
						mDownloadStatusHandler, mAsset, mAction, mPosition,
						mPage, activityType);
			}else if (id == 888) {
					// Log state parsing errors are caught and printed so that they cannot reach
					// the handler thread.
					try {
						LogStateBean logState = JsonUtils.getLogState(request.result.toString());
						GlobalUtil.handleLogState(context,logState);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Handles the per-item download button, whose tag holds "position-action", for example
	 * "3-download" gives position 3 and action "download".
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {
			Log.v("liushan", "download_click----------");
			String token = (String) v.getTag();// 编号-行为
			Log.v("liushan", "tagVal =" + token);

			// Tags that are empty or have no dash are ignored.
			if (TextUtils.isEmpty(token) || token.indexOf("-") == -1) {
				return;
			}

			// Only the first two parts of the split are used.
			String[] ids = token.split("-");
			int position = NumberUtil.toInt(ids[0]);
			String action = ids[1];
			GiftBagItemBean asset = (GiftBagItemBean) getItem(position);
			mAsset = asset.mAsset;
			if (mAsset != null) {
				mAction = action;
				mPosition = position;
				mPage = new Page();
				Log.i("zzw", "packagename " + mAsset.pkgName + " name "
						+ mAsset.name + " position " + position + " action "
						+ mAction);
				// A non-null parent means the activity is embedded in a tab host, so the parent
				// activity is passed to the download handler.
				if (((android.app.Activity) context).getParent() != null) {
					// The context is in Tab
					NormalDownBtnHandler.handleListItemBtnClick(
							((android.app.Activity) context).getParent(),
							mDownloadStatusHandler, mAsset, action, position,
							mPage, activityType);
				} else {
					// The context is in a Screen(Activity)
					NormalDownBtnHandler.handleListItemBtnClick(context,
							mDownloadStatusHandler, mAsset, action, position,
							mPage, activityType);
				}
			}

		}
	};

	/**
	 * Request id that processHttpResponse matches to the asset detail reply carrying the apk URL.
	 */
	private static final int DownloadOneAsset = 317;

	/**
	 * One shared array, so each initStar call replaces the star views made by the previous call.
	 */
	private ImageView[] mStarView = new ImageView[5];

	/**
	 * Rebuilds five stars with the first priority of them normal, for example priority 3 gives 3
	 * normal and 2 disabled; priority 0 or less gives all disabled.
	 */
	private void initStar(LinearLayout ll_star, int priority) {
		ll_star.setVisibility(View.VISIBLE);
		ll_star.removeAllViews();
		for (int i = 0; i < 5; i++) {
			mStarView[i] = new ImageView(context);
			if (i < priority) {
				mStarView[i]
						.setBackgroundResource(R.drawable.recommend_star_normal);
			} else {
				mStarView[i]
						.setBackgroundResource(R.drawable.recommend_star_disable);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Converts 2dp to pixels for the gap between stars on the current screen density.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					2, context.getResources().getDisplayMetrics());
			params.rightMargin = (int) px;
			ll_star.addView(mStarView[i], params);
		}

	}

	/**
	 * Sizes over 1048576 bytes are shown in M with up to two decimals, for example 1572864 gives
	 * "1.5M"; smaller sizes use integer division by 1024, for example 2048 gives "2K".
	 */
	private String getSizeStr(int mSize) {
		String sizeStr = "";
		NumberFormat formatter = NumberFormat.getInstance();
		if (mSize > 1048576) {
			formatter.setMaximumFractionDigits(2);
			sizeStr = String.valueOf(formatter.format((float) mSize / 1048576))
					+ "M";

		} else {
			formatter.setMaximumFractionDigits(0);
			sizeStr = String.valueOf(formatter.format(mSize / 1024))
					+ "K";
		}
		return sizeStr;
	}

	/**
	 * The context must be an Activity; the code is trimmed before it is put on the clipboard.
	 */
	public void copyCode(String string, Context context) {
		Log.i(TAG, string + "SDK版本:" + android.os.Build.VERSION.SDK
				+ ",系统版本:" + android.os.Build.VERSION.RELEASE);
		android.app.Activity home = (android.app.Activity) context;
		// SDK levels above 11 use android.content.ClipboardManager; lower levels use the
		// android.text one.
		if (android.os.Build.VERSION.SDK_INT > 11) {
			android.content.ClipboardManager cmb = (android.content.ClipboardManager) home
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(string.trim());
		} else {
			android.text.ClipboardManager cmb = (android.text.ClipboardManager) home
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(string.trim());
		}

	}

	/**
	 * Parses a draw reply and passes the parsed fields on to processDrawGiftBagHandler.
	 */
	protected void processHttpResponse2(Message msg) {
		HttpManager.QueuedRequest request = (HttpManager.QueuedRequest) msg.obj;
		Log.v(TAG, "processHttpResponse " + (String) request.result
				+ " requestedId " + request.requestId);
		switch (request.requestId) {
		case DRAW_GIFTBAG:
			Object[] params = JsonUtils.drawGiftBag(context,
					((String) request.result).toString());
			// Defaults are used when parsing returns null: success false, an empty code and gift
			// id -1.
			Boolean isSuccess = false;
			String myCode = "";
			String reason = "";
			String pkgname = "";
			int giftid = -1;
			// Fields are read by index: 1 is success, 2 is code, 3 is reason, 4 is package name
			// and 5 is gift id.
			if (params != null && params.length >= 2) {
				isSuccess = (Boolean) params[1];
				myCode = (String) params[2];
				reason = (String) params[3];
				pkgname = (String) params[4];
				giftid = (Integer) params[5];
			}
			// The id becomes a string to match the clickMap keys and the GiftBagBean ids.
			String giftId = String.valueOf(giftid);
			processDrawGiftBagHandler(isSuccess, myCode, pkgname, giftId, reason);
			break;
		}
	}

	/**
	 * Applies a draw result to the item recorded in clickMap and refreshes the list so the row
	 * shows its new state.
	 */
	private void processDrawGiftBagHandler(Boolean success, String myCode,
			String pkgname, String giftId, String reason) {

		// On success, the returned code is written into the matching gift, so the next bind shows
		// the code instead of the draw button.
		if (success) {
			// 领取成功显示领取礼包码
			int myPostion = clickMap.get(giftId);
			clickMap.remove(giftId);
			clickMap.remove(giftId);
			// Every gift pack of the item is scanned, and each pack whose id matches gets the
			// code.
			int mSize = list.get(myPostion).listdata.size();
			for (int j = 0; j < mSize; j++) {
				if (list.get(myPostion).listdata.get(j).id.equals(giftId)) {
					list.get(myPostion).listdata.get(j).code = myCode;
					Log.i(TAG, "myCode " + myCode);
				}
			}
			notifyDataSetChanged();
			// The pager adapter is reloaded as well, so other pages show the drawn code.
			myActivity.getViewPageAdapter().reLoad();
		} else {
			// 失败
			if (myCode != null) {
				// With a non-null code but no pending entry, for example the default gift id "-1",
				// the list is only refreshed, which also re-enables the button.
				if (!clickMap.containsKey(giftId)) {
					notifyDataSetChanged();
					return;
				}
				// Failure with a code: the reason is shown in a toast and the returned code is
				// stored as if it had been drawn.
				int myPostion = clickMap.get(giftId);
				clickMap.remove(giftId);
				int mSize = list.get(myPostion).listdata.size();
				Log.i(TAG, "领取失败，原因是用户已领取，显示返回码" + myPostion + " " + mSize);
				Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
				for (int j = 0; j < mSize; j++) {
					Log.i(TAG, giftId + "=====" + list.get(myPostion).listdata.get(j).id);
					if (list.get(myPostion).listdata.get(j).id.equals(giftId)) {
						list.get(myPostion).listdata.get(j).code = myCode;
						Log.i(TAG, "=====" + myCode);
					}
				}
				notifyDataSetChanged();
			} else {
				Log.i(TAG, "领取失败，显示失败原因");
				// A null code logs the account out and shows the account error toast.
				Account.getInstance(context).logout();
				notifyDataSetChanged();
				Toast.makeText(context, R.string.account_error_giftbag, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
