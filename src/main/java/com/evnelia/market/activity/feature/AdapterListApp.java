/*
 * Builds the rows of a list of Asset items in three layouts: a plain app row, a topic banner, and
 * a game topic block holding up to four featured apps. getItemViewType picks the layout from
 * listType and the item's topicId, and getView first finds or inflates the matching holder, then
 * binds the item's data in a second switch. Download buttons send clicks to two listeners that
 * parse the button's tag, store the chosen asset, action and position in fields, and pass them to
 * NormalDownBtnHandler. processHttpResponse reads those same fields when request 317 returns, so
 * it depends on a click having set them first.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.NormalDownBtnHandler;
import com.evnelia.market.NormalDownloadBtnInfoCache;
import com.evnelia.market.ProgressDownloadBtnHandler;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.log.Page;
import com.evnelia.market.model.Asset;
import com.evnelia.market.model.LogStateBean;
import com.evnelia.market.model.ViewHolder;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.NumberUtil;
import com.evnelia.market.view.CornerImageView;

import java.util.ArrayList;
import java.util.HashMap;

public final class AdapterListApp extends TYBaseAdapter
{
	private final String TAG = AdapterListApp.class.getSimpleName();
	
	/**
	 * Set once in the constructor; "feature" and "app.list.game" allow topic rows, and
	 * "detail.recommend" hides descriptions.
	 */
	private String listType;
	/**
	 * mAction, mPosition and mAsset hold the last download click; the two click listeners write
	 * them and processHttpResponse reads them for request 317.
	 */
	private String mAction;
	private int mPosition;
	private Asset mAsset = null;
	private boolean mIsRecommend = false;
	/**
	 * Copied from ActivityListApp in the constructor; with any other context these stay false.
	 */
	private boolean mIsGameList;
	private boolean mIsRankList;
	private boolean mIsRankGameList;
	private boolean mIsRankAppList;
	/**
	 * True only when hosted in ActivityAdvert; read only by initStar.
	 */
	private boolean mIsTopic;
	/**
	 * Passed on as the source to detail and download handlers; clicks that start inside a topic
	 * block append "03" to it.
	 */
	private String activityType = null;
	private boolean isHideCategory;//是否隐藏类别
	
	private Context mContext;
	private ArrayList<Asset> mItems;
	private LayoutInflater mLayoutInflater;
	private ImageDownloader mImageDownloader;
	/**
	 * Scratch array reused by initStar; all five entries are replaced with new views on each call.
	 */
	private ImageView[] mStarView = new ImageView[5];
	
	/**
	 * Returned by getViewTypeCount; every value from getItemViewType (0, 1 or 2 here) must stay
	 * below it so each layout gets its own recycling pool.
	 */
	private final int ITEM_TYPE_COUNT = 3;
	private final int ITEM_TYPE_APP = 0;
	private final int ITEM_TYPE_TOPIC = 1;
	private final int ITEM_TYPE_GAME_TOPIC = 2;
	
	/**
	 * Held as the row view's tag so getView can tell whether a recycled view already has the topic
	 * layout.
	 */
	private static class TopicViewHolder
	{
		TextView tv_title;
		Button btn_open;
		ImageView iv_picture;
		TextView tv_tail;
	}
	
	/**
	 * The numbered slots match indices 0 to 3 of item.topicTopAsset; each slot has its own
	 * container, download button and progress bar.
	 */
	private static class GameTopicViewHolder
	{
		TextView tv_title;
		TextView tv_more;
		
		LinearLayout layout_topApp1;
		LinearLayout layout_topApp2;
		LinearLayout layout_topApp3;
		LinearLayout layout_topApp4;
		
		Button btn_download1;
		Button btn_download2;
		Button btn_download3;
		Button btn_download4;
		
		ProgressBar progressBar1;
		ProgressBar progressBar2;
		ProgressBar progressBar3;
		ProgressBar progressBar4;
	}

	/**
	 * listType must be non-null, because equals is called on it directly.
	 */
	public AdapterListApp(Context context, ArrayList<Asset> items, String listType,
			String activityType)
	{
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		this.mItems = items;
		this.listType = listType;
		this.activityType = activityType;
		if(mContext instanceof ActivityListApp)
		{
			mIsGameList = ((ActivityListApp)context).isGameList();
			mIsRankList = ((ActivityListApp)context).isRankList();
			mIsRankGameList = ((ActivityListApp)context).isRankGameList();
			mIsRankAppList = ((ActivityListApp)context).isRankAppList();
		}
		if(mContext instanceof ActivityAdvert)
		{
			mIsTopic = true;
		}
		if(listType.equals("detail.recommend"))
		{
			mIsRecommend = true;
		}
		Log.v(TAG, "listType=" + listType + " activityType " + activityType);
		// The cast needs the application context to be a MarketApplication; one downloader is
		// shared through it.
		mImageDownloader = ((MarketApplication)context.getApplicationContext()).getImageDownloader();
	}

	@Override
	public void setIsHideCategory(boolean isHide)
	{
		isHideCategory = isHide;
	}
	
	@Override
	public Asset getItem(int position)
	{
		// Returns null only when the list itself is null; otherwise position must be a valid
		// index.
		return mItems != null ? mItems.get(position) : null;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Topic layouts appear only for these two list types and only when topicId is positive.
		// For example, with listType "app.list.game" and topicId 7 the result is
		// ITEM_TYPE_GAME_TOPIC (2), and with topicId 0 it is ITEM_TYPE_APP.
		if (!TextUtils.isEmpty(listType) && (listType.equals("feature") || listType.equals("app.list.game")))
		{
			Asset asset = getItem(position);
			if (asset.topicId > 0)
			{
				if(listType.equals("feature"))
					return ITEM_TYPE_TOPIC;
				else if(listType.equals("app.list.game"))
					return ITEM_TYPE_GAME_TOPIC;
				else
					return IGNORE_ITEM_VIEW_TYPE;
			}
			else
				return ITEM_TYPE_APP;
		}
		else
			return ITEM_TYPE_APP;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return ITEM_TYPE_COUNT;
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public int getCount()
	{
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Fetched once so the anonymous listeners below can capture this row's item.
		final Asset item = getItem(position);
		ViewHolder holder = null;
		TopicViewHolder topicHolder = null;
		GameTopicViewHolder gameTopicViewHolder = null;
		
		// The same type drives both switches: the first one prepares the holder and the second one
		// fills it.
		int type = getItemViewType(position);
		Log.i(TAG, "getView type " + type);
		
		switch(type) {
		case ITEM_TYPE_APP:
			// A recycled view is reused only when its tag is the right holder class; otherwise a
			// fresh layout is inflated.
			if (convertView == null || !(convertView.getTag() instanceof ViewHolder))
			{
				convertView = mLayoutInflater.inflate(R.layout.asset_list_snippet,
						parent, false);
				holder = ViewHolder.createViewHolder(convertView);
				holder.listType = listType;
				// Attached once per inflated view. The listener reads position and action from the
				// button's tag, so whatever binds the button has to keep that tag current.
				holder.operation.setOnClickListener(listener);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			break;
		case ITEM_TYPE_TOPIC:
			if (convertView == null || !(convertView.getTag() instanceof TopicViewHolder))
			{
				convertView = mLayoutInflater.inflate(R.layout.asset_list_topic_snippet, parent, false);
				topicHolder = new TopicViewHolder();
				topicHolder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				topicHolder.btn_open = (Button) convertView
						.findViewById(R.id.btn_open);
				topicHolder.iv_picture = (ImageView) convertView
						.findViewById(R.id.iv_picture);
				topicHolder.tv_tail = (TextView) convertView
						.findViewById(R.id.tv_tail);
				convertView.setTag(topicHolder);
			}
			else
			{
				topicHolder = (TopicViewHolder) convertView.getTag();
			}
			break;
		case ITEM_TYPE_GAME_TOPIC:
			if (convertView == null || !(convertView.getTag() instanceof GameTopicViewHolder))
			{
				convertView = mLayoutInflater.inflate(R.layout.asset_list_game_topic_snippet, parent, false);
				gameTopicViewHolder = new GameTopicViewHolder();
				gameTopicViewHolder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_tital);
				gameTopicViewHolder.tv_more = (TextView) convertView
						.findViewById(R.id.tv_more);
				
				// Each slot contains the same child ids, so every lookup is scoped to its slot
				// container to get that slot's own button and bar.
				gameTopicViewHolder.layout_topApp1 = (LinearLayout) convertView
						.findViewById(R.id.one);
				gameTopicViewHolder.btn_download1 = (Button)gameTopicViewHolder.layout_topApp1.findViewById(R.id.ty_btn_start_cancel);
				// topicAppListener expects these buttons to carry tags of the form
				// "position,index,action".
				gameTopicViewHolder.btn_download1.setOnClickListener(topicAppListener);
				gameTopicViewHolder.progressBar1 = (ProgressBar)gameTopicViewHolder.layout_topApp1.findViewById(R.id.pgb_download);
				
				gameTopicViewHolder.layout_topApp2 = (LinearLayout) convertView
						.findViewById(R.id.two);
				gameTopicViewHolder.btn_download2 = (Button)gameTopicViewHolder.layout_topApp2.findViewById(R.id.ty_btn_start_cancel);
				gameTopicViewHolder.btn_download2.setOnClickListener(topicAppListener);
				gameTopicViewHolder.progressBar2 = (ProgressBar)gameTopicViewHolder.layout_topApp2.findViewById(R.id.pgb_download);
				
				
				gameTopicViewHolder.layout_topApp3 = (LinearLayout) convertView
						.findViewById(R.id.three);
				gameTopicViewHolder.btn_download3 = (Button)gameTopicViewHolder.layout_topApp3.findViewById(R.id.ty_btn_start_cancel);
				gameTopicViewHolder.btn_download3.setOnClickListener(topicAppListener);
				gameTopicViewHolder.progressBar3 = (ProgressBar)gameTopicViewHolder.layout_topApp3.findViewById(R.id.pgb_download);
				
				
				gameTopicViewHolder.layout_topApp4 = (LinearLayout) convertView
						.findViewById(R.id.four);
				gameTopicViewHolder.btn_download4 = (Button)gameTopicViewHolder.layout_topApp4.findViewById(R.id.ty_btn_start_cancel);
				gameTopicViewHolder.btn_download4.setOnClickListener(topicAppListener);
				gameTopicViewHolder.progressBar4 = (ProgressBar)gameTopicViewHolder.layout_topApp4.findViewById(R.id.pgb_download);
				
				
				convertView.setTag(gameTopicViewHolder);
			}
			else
			{	
				gameTopicViewHolder = (GameTopicViewHolder) convertView.getTag();
			}
			break;
		default:break;			
		}
		
		// Binding happens here for both fresh and reused views, so every visibility a row can
		// change must be set in both directions.
		switch(type) {
		case ITEM_TYPE_APP:
			convertView.setBackgroundResource(R.drawable.list_selector_white);
			mImageDownloader.download(item.iconUrl,holder.thumbnail,ImageDownloader.IMAGE_TYPE_ICON);
			holder.title.setText(item.name);
			// A visibility of 0 is View.VISIBLE.
			holder.size.setVisibility(0);
			holder.size.setText(item.sizeStr);
			holder.size.setTextColor(mContext.getResources().getColor(R.color.asset_info_color));
			// Hidden by default because a recycled row may still show the previous item's count.
			holder.count.setVisibility(View.GONE);
			if (item.downloadCountMax > 0)
			{
				String num = getNum(item.downloadCountMax);
				// Game checks come first: a game list, a game rank list or appType 9 gives the
				// "playing" label, and an app rank list or appType 2 gives the "using" label.
				// Otherwise the count stays hidden.
				if (mIsGameList || mIsRankGameList || item.appType == 9 )
				{
					holder.count.setVisibility(0);
					holder.count.setText(" | " + num + "人在玩");
				}
				else if (mIsRankAppList || item.appType == 2)
				{
					holder.count.setVisibility(0);
					holder.count.setText(" | " + num + "人在用");
				}
			}
			if(mIsRecommend)
			{
				holder.descripTV.setVisibility(View.GONE);
			}
			else
			{
				holder.descripTV.setVisibility(View.VISIBLE);
				holder.descripTV.setText(item.shortDescription);
			}
			// The position is passed so the download button's state and tag match this row.
			NormalDownBtnHandler.setupDownloadBtnStatus(mContext, position, item, holder);
			initRankNumber(position,holder.rankNumber,mIsRankList);
			// When a label URL is present, the label image replaces the feature image; otherwise
			// only the label is hidden and the feature image is left unchanged.
			if(!TextUtils.isEmpty(item.markUrl))
			{
				holder.isGiftBag.setVisibility(View.VISIBLE);
				holder.featureIV.setVisibility(View.GONE);
				mImageDownloader.download(item.markUrl, holder.isGiftBag, ImageDownloader.IMAGE_TYPE_LABEL);
			}
			else
			{
				holder.isGiftBag.setVisibility(View.GONE);
			}
			if(isHideCategory)
			{
				holder.categoryName.setVisibility(View.GONE);
			}
			else
			{
				// Spider resources show the market name in place of the category.
				if(item.isSpiderResource())
				{
					holder.categoryName.setText(item.marketName);
				}
				else
				{
					// The literal text "null" is treated the same as a missing category.
					if(item.categoryName != null && !item.categoryName.equals("null"))
					{
						holder.categoryName.setText(item.categoryName);
					}
					else
					{
						holder.categoryName.setText("");
					}
				}
			}
			// The end line appears only under the last row of a short list. With 4 items only
			// position 3 shows it, and with 12 items no row does.
			if(mItems.size() < 10)
			{
				if(position + 1 == mItems.size()){
					holder.endLine.setVisibility(View.VISIBLE);
				}else{
					holder.endLine.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.endLine.setVisibility(View.GONE);
			}
			break;
		case ITEM_TYPE_TOPIC:
			mImageDownloader.download(item.topicPicture, topicHolder.iv_picture, ImageDownloader.IMAGE_TYPE_TOPIC);
			// Prefixes the topic name with a "Topic:" label.
			topicHolder.tv_title.setText("专题："+item.topicName);
			topicHolder.tv_tail.setText(item.topicDesc);
			break;
		case ITEM_TYPE_GAME_TOPIC:
			// The title uses topicDesc, not topicName.
			gameTopicViewHolder.tv_title.setText(item.topicDesc);	
			// A new listener is set on each bind so it captures the current item. It opens
			// ActivityAdvert with the topic extras, then logs an analytics event whose exceptions
			// are caught so they cannot affect navigation.
			gameTopicViewHolder.tv_more.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("topic_id", item.topicId);
					intent.putExtra("topic_name", item.topicName);
					intent.putExtra("topic_type", 252);
					intent.putExtra("parent_type", activityType);
					intent.setClass(mContext, ActivityAdvert.class);
					mContext.startActivity(intent);
					try
					{
						HashMap<String,String> paramMap =new HashMap<String,String>();
						paramMap.put("topic_id" , "" + item.topicId);
						paramMap.put("topic_name", item.topicName);
						CountUtils.onEvent(mContext, "KEY_TOPIC_CLICK", paramMap);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			
			// Slot 1 reads topicTopAsset[0], so the array needs at least four entries.
			// parentTopicId is set on any non-null asset, even one with an empty package name, but
			// the views are bound only when pkgName is present.
			TextView tv_name1 = (TextView)gameTopicViewHolder.layout_topApp1.findViewById(R.id.title);
			final Asset app1 = item.topicTopAsset[0];
			if(app1 != null) app1.parentTopicId = item.topicId;
			if(app1 != null && !TextUtils.isEmpty(app1.pkgName))
			{
				tv_name1.setText(app1.name);
				CornerImageView iv_thumbnail1 = (CornerImageView)gameTopicViewHolder.layout_topApp1.findViewById(R.id.thumbnail);
				mImageDownloader.download(app1.iconUrl, iv_thumbnail1, ImageDownloader.IMAGE_TYPE_ICON);
				iv_thumbnail1.setOnClickListener(new TopicImageListener(app1,mContext));
				TextView tv_size1 = (TextView)gameTopicViewHolder.layout_topApp1.findViewById(R.id.size);
				tv_size1.setText(app1.sizeStr);
				
				
				// Index 0 tells the handler which topicTopAsset entry this button belongs to.
				ProgressDownloadBtnHandler.setProgressDownloadBtnStatus(mContext,
						position, 0, app1,gameTopicViewHolder.btn_download1,gameTopicViewHolder.progressBar1,mDownloadStatusHandler);
			}
			
			// Slot 2 works like slot 1, using index 1.
			TextView tv_name2 = (TextView)gameTopicViewHolder.layout_topApp2.findViewById(R.id.title);
			final Asset app2 = item.topicTopAsset[1];
			if(app2 != null) app2.parentTopicId = item.topicId;
			if(app2 != null && !TextUtils.isEmpty(app2.pkgName))
			{
				tv_name2.setText(app2.name);
				CornerImageView iv_thumbnail2 = (CornerImageView)gameTopicViewHolder.layout_topApp2.findViewById(R.id.thumbnail);
				mImageDownloader.download(app2.iconUrl, iv_thumbnail2, ImageDownloader.IMAGE_TYPE_ICON);
				iv_thumbnail2.setOnClickListener(new TopicImageListener(app2,mContext));
				TextView tv_size2 = (TextView)gameTopicViewHolder.layout_topApp2.findViewById(R.id.size);
				tv_size2.setText(app2.sizeStr);
				
				
				ProgressDownloadBtnHandler.setProgressDownloadBtnStatus(mContext,
						position, 1, app2,gameTopicViewHolder.btn_download2,gameTopicViewHolder.progressBar2,mDownloadStatusHandler);
			}
			
			
			// Slot 3 works like slot 1, using index 2.
			TextView tv_name3 = (TextView)gameTopicViewHolder.layout_topApp3.findViewById(R.id.title);
			final Asset app3 = item.topicTopAsset[2];
			if(app3 != null) app3.parentTopicId = item.topicId;
			if(app3 != null && !TextUtils.isEmpty(app3.pkgName))
			{
				tv_name3.setText(app3.name);
				CornerImageView iv_thumbnail3 = (CornerImageView)gameTopicViewHolder.layout_topApp3.findViewById(R.id.thumbnail);
				mImageDownloader.download(app3.iconUrl, iv_thumbnail3, ImageDownloader.IMAGE_TYPE_ICON);
				iv_thumbnail3.setOnClickListener(new TopicImageListener(app3,mContext));
				TextView tv_size3 = (TextView)gameTopicViewHolder.layout_topApp3.findViewById(R.id.size);
				tv_size3.setText(app3.sizeStr);
				
				
				ProgressDownloadBtnHandler.setProgressDownloadBtnStatus(mContext,
						position, 2, app3,gameTopicViewHolder.btn_download3,gameTopicViewHolder.progressBar3,mDownloadStatusHandler);
			}
			
			// Slot 4 works like slot 1, using index 3.
			TextView tv_name4 = (TextView)gameTopicViewHolder.layout_topApp4.findViewById(R.id.title);
			final Asset app4 = item.topicTopAsset[3];
			if(app4 != null) app4.parentTopicId = item.topicId;
			if(app4 != null && !TextUtils.isEmpty(app4.pkgName))
			{
				tv_name4.setText(app4.name);
				CornerImageView iv_thumbnail4 = (CornerImageView)gameTopicViewHolder.layout_topApp4.findViewById(R.id.thumbnail);
				mImageDownloader.download(app4.iconUrl, iv_thumbnail4, ImageDownloader.IMAGE_TYPE_ICON);
				iv_thumbnail4.setOnClickListener(new TopicImageListener(app4,mContext));
				TextView tv_size4 = (TextView)gameTopicViewHolder.layout_topApp4.findViewById(R.id.size);
				tv_size4.setText(app4.sizeStr);
				
				
				
				ProgressDownloadBtnHandler.setProgressDownloadBtnStatus(mContext,
						position, 3, app4,gameTopicViewHolder.btn_download4,gameTopicViewHolder.progressBar4,mDownloadStatusHandler);
			}
			break;
		}
		return convertView;
	}

	/**
	 * Integer division truncates. For example, 9,999 gives "9999", 25,300 gives "2万", and
	 * 350,000,000 gives "3亿"; any negative value falls into the first branch.
	 */
	private String getNum(int downloadCountMax)
	{
		if (downloadCountMax < 10000)
		{
			return downloadCountMax + "";
		}
		else if (downloadCountMax >= 10000 && downloadCountMax < 100000000)
		{
			return ( downloadCountMax / 10000 ) + "万";
		}
		else if(downloadCountMax >= 100000000)
		{
			return ( downloadCountMax / 100000000 ) + "亿";
		}
		return "0";
	}
	
	/**
	 * A new instance is made on each bind for one featured app's thumbnail, and it opens that
	 * app's detail page.
	 */
	class TopicImageListener implements View.OnClickListener {
		
		private Asset myAsset;
		private Context myContext;
		
		public TopicImageListener(Asset myAsset,Context myContext){
			this.myAsset = myAsset;
			this.myContext = myContext;
		}
		
		@Override
		public void onClick(View v) {
			// Does nothing for an asset without a package name. Before starting, it sets
			// hasGiftBag and reuses the outer mContext and the page name, with activityType plus
			// "03" as the source.
			if(!TextUtils.isEmpty(myAsset.pkgName))
			{
				myAsset.hasGiftBag = true;
				GlobalUtil.startDetailActivity(mContext, myAsset,getPage().getName(),  activityType + "03");
			}
		}
		
	}
	
	
	/**
	 * Hidden in ActivityAdvert when listType is empty; otherwise shows five stars with the first
	 * score of them filled. For example, score 3 gives three normal stars and two disabled ones,
	 * each with a 2dp right margin.
	 */
	private void initStar(LinearLayout starLayout, int score)
	{
		if(mIsTopic && TextUtils.isEmpty(listType))
		{
			starLayout.setVisibility(View.GONE);
		}
		else
		{
			starLayout.setVisibility(View.VISIBLE);
			// Needed because five new views are added on every call; without it the stars would
			// pile up.
			starLayout.removeAllViews();
			
			for (int i = 0; i < 5; i++)
			{
				mStarView[i] = new ImageView(mContext);
				if (i < score)
					mStarView[i].setBackgroundResource(R.drawable.recommend_star_normal);
				else
					mStarView[i].setBackgroundResource(R.drawable.recommend_star_disable);
	
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				Resources resources = mContext.getResources();
				try
				{
					float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
							resources.getDisplayMetrics());
					params.rightMargin = (int) width;
					starLayout.addView(mStarView[i], params);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Shows position plus one. Numbers above 99 use 14dp text instead of 16dp, and the first three
	 * positions are black. For example, position 99 shows "100" at 14dp in rank_number_color.
	 */
	private void initRankNumber(int position,TextView rankNumberTV,boolean isRank)
	{
		if(isRank)
		{
			rankNumberTV.setVisibility(View.VISIBLE);
			int number = position + 1;
			if(number > 99) rankNumberTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			else
			{
				rankNumberTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}
			if(position < 3)
			{
				rankNumberTV.setTextColor(Color.BLACK);
			}
			else
			{
				rankNumberTV.setTextColor(mContext.getResources().getColor(R.color.rank_number_color));
			}
			rankNumberTV.setText(number + "");
		}
		else
		{
			rankNumberTV.setVisibility(View.GONE);
		}
	}

	/**
	 * Outside ActivityListApp a fresh Page is used, and its name becomes the source page for
	 * detail and download calls.
	 */
	private Page getPage()
	{
		return mContext instanceof ActivityListApp
				? ((ActivityListApp)mContext).getPage() : new Page();
	}
	
	/************************************** 下载相关回调 start **********************************/

	@Override
	public void processHttpResponse(Message msg)
	{
		// Only what == 1 is handled; msg.obj must then be an HttpManager.QueuedRequest.
		Log.d(TAG, "adapter processHttpResponse what=" + msg.what);
		switch (msg.what)
		{
		case 1:
			HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
			int id = qr.requestId;
			// Request 317 carries detailed asset JSON. When an apk URL is found it is stored on
			// mAsset, and then the saved click is handled again with mAction and mPosition. A
			// later click before the response arrives overwrites those fields.
			if(id == 317)
			{
				Log.d(TAG, "adapter processHttpResponse id="+id);
				String apkUrl = JsonUtils.getApkUrlFromDetailedAsset(mContext, (String)qr.result);
				if (apkUrl != null)
				{
					mAsset.apkUrl = apkUrl;
					Log.d(TAG, "apkUrl=" + apkUrl);
				}
				NormalDownBtnHandler.handleListItemBtnClick(mContext, mDownloadStatusHandler,
						mAsset, mAction, mPosition, getPage() , activityType);
			}
			else if(id == 888)
			{
				Log.i("zzw", "addDownloadStateLogToTY list" + qr.result);
				try
				{
					LogStateBean logState = JsonUtils.getLogState(qr.result.toString());
					GlobalUtil.handleLogState(mContext, logState);
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handles plain app rows. A tag such as "5-download" gives position 5 and action "download";
	 * only the first two pieces are used, so text after a second hyphen is dropped.
	 */
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Log.d(TAG, "onClick-----");
			Log.v("liushan", "download_click----------");
			String tagVal = (String) v.getTag();
			Log.v("liushan", "tagVal =" + tagVal);
			if (!TextUtils.isEmpty(tagVal) && tagVal.indexOf("-") != -1)
			{
				String[] vals = tagVal.split("-");
				int position = NumberUtil.toInt(vals[0]);
				String action = vals[1];
				mAsset = getItem(position);
				if (mAsset != null)
				{
					mAction = action;
					mPosition = position;
					// mContext must be an Activity. When it is embedded in a parent activity, the
					// parent is passed instead.
					NormalDownBtnHandler.handleListItemBtnClick(((Activity)mContext).getParent() == null
							? mContext : ((Activity)mContext).getParent()
							, mDownloadStatusHandler, mAsset, action, position,getPage(),activityType);
				}	
			}
		}
	};
	
	/**
	 * Handles the topic block's buttons. A tag such as "2,3,download" selects topicTopAsset[3] of
	 * row 2 with action "download".
	 */
	private View.OnClickListener topicAppListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String tagVal = (String) v.getTag();
			Log.d(TAG, "topicAppListener onClick-----tagVal ="+tagVal);

			if (!TextUtils.isEmpty(tagVal) && tagVal.indexOf(",") != -1)
			{
				String[] vals = tagVal.split(",");
				int position = NumberUtil.toInt(vals[0]);
				int index = NumberUtil.toInt(vals[1]);
				String action = vals[2];

				mAsset = getItem(position).topicTopAsset[index];
				Log.d(TAG, "onClick position " + position + " index " + index
						+ " action " + action);
				if (mAsset != null)
				{
					// Clears the cached button info for this package before the click is handled;
					// the source gets "03" appended, as with topic thumbnails.
					NormalDownloadBtnInfoCache.getInstance().remove(mAsset.pkgName);
					mAction = action;
					mPosition = position;
					NormalDownBtnHandler.handleListItemBtnClick(((Activity)mContext)
							.getParent() == null ? mContext : ((Activity)mContext)
							.getParent()
							, mDownloadStatusHandler, mAsset, action, position,getPage(),activityType+"03");
				}
			}
		}
	};
	
	/************************************** 下载相关回调  end ************************************/
}
