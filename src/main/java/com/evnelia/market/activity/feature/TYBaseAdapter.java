/*
 * Base BaseAdapter whose count, item and view methods return empty values (0 or null) until a
 * subclass overrides them. It stores asset lists, two-column items and display flags for
 * subclasses. It also owns mDownloadStatusHandler: what 0 and 1 go to the empty processHttpError
 * and processHttpResponse hooks, and 4 and 106 refresh the list.
 */
package com.evnelia.market.activity.feature;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evnelia.market.model.Asset;
import com.evnelia.market.model.TYItemInfo;
import com.evnelia.market.online.HttpManager;

import java.util.ArrayList;
import java.util.List;

public class TYBaseAdapter extends BaseAdapter
{
	protected ArrayList<Asset> mAssetItems;
	protected List<TYItemInfo> mTwoCulumnItems;
	protected boolean isHideCategory;

	/**
	 * Starts at 0; only stored and returned here.
	 */
	private int mSearchType = 0;
	public void setSearchType(int searchType)
	{
		mSearchType = searchType;
	}
	
	public int getSearchType()
	{
		return mSearchType;
	}

	/**
	 * 是否隐藏分类标签 默认显示
	 * @param isHide 是否隐藏, default false
	 */
	public void setIsHideCategory(boolean isHide){
		isHideCategory = isHide;
	}
	
	public void setItems(List<TYItemInfo> items){
		mTwoCulumnItems = items;
	}
	
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	public void setAssetList(ArrayList<Asset> assets){
		mAssetItems = assets;
	}

	public Handler getDownloadStatusHandler() {
		return mDownloadStatusHandler;
	}

	
	/**
	 * Created when the adapter is constructed and bound to that thread's looper. msg.obj is cast
	 * to QueuedRequest, and a null obj is only logged.
	 */
	protected Handler mDownloadStatusHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
			if (qr == null) {
				Log.d("CDY","what="+msg.what);
			} else {
				int id = qr.requestId;
				Log.d("CDY", "id="+id+qr.result);
			}
			switch (msg.what) {
			case 0: {
				processHttpError(msg);
				break;
			}
			case 1: {
				Log.d("zzw","mDownloadStatusHandler MSGCODE_HTTP_RESPONSE---");
				processHttpResponse(msg);
				break;
			}
			case 4: {
				notifyDataSetChanged();
				break;
			}
			case 106:
			{
				Log.d("zzw","mDownloadStatusHandler MSG_DOWNLOAD_STATE_CHANGE---");
				// Drops queued 106 messages so a burst of state changes yields one refresh.
				mDownloadStatusHandler.removeMessages(106);
				notifyDataSetChanged();
				break;
			}
			}

		}
	};
	
	
	/**
	 * Empty hooks for subclasses to override.
	 */
	protected void processHttpResponse(Message msg) {

	}
	
	
	protected void processHttpError(Message msg) {

	}
}
