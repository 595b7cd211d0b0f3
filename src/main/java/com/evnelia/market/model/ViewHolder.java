/*
 * Caches the child views of one list row so an adapter can bind data without repeated lookups, and
 * manages which row shows its bottom action area. createViewHolder finds the views and attaches
 * the holder to the row with setTag. collapse is called on each bind: it sets the row open or
 * closed from a static map of selected tags and installs click listeners. A click runs
 * updateCollapse, which edits that map and asks the static adapter to redraw, so the next bind
 * shows the new state. The map and the adapter are static, so every holder in the process shares
 * them.
 */
package com.evnelia.market.model;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.view.CornerImageView;

import java.util.concurrent.ConcurrentHashMap;

public class ViewHolder {

    public CornerImageView thumbnail;
    public TextView title;
    public TextView size;
    public TextView version;
    public TextView count;
    public TextView pause_tip;
    public TextView rankNumber;
    public LinearLayout star_layout;
    public TextView leftOperation;
    public TextView operation;
    public ProgressBar pbProgress;
    public ImageView isFirst;
    public ImageView isGiftBag;
    public ImageView recommandIV;
    public ImageView featureIV;

    public TextView descripTV;
    public TextView categoryName;

    public TextView cancelOperation;
    public ImageView arrowImageView;
    public RelativeLayout horizontalMiddleLayout;

    //bottom area of select edit
    public LinearLayout  bottomLayout ;
    //the bottom operation
    public TextView detailOperation;
    public TextView uninstallOperation;//卸载
    public TextView cancelIgnoreOperation;//取消忽略

    //the end line
    public ImageView endLine;

    //the categoryTag
    public String listType;

    public TextView increment_udpate_size;

    //static the select ids map of pkg name
    private static ConcurrentHashMap<String, Boolean> mSelectedIdsMap = new ConcurrentHashMap<String, Boolean>();

    //The adapter use the viewholder;
    private static BaseAdapter mAdapter;

    /**
     * Stores the adapter in the static field used by every holder, so the adapter passed most
     * recently is the one any row's click refreshes; then builds the holder.
     */
    public static ViewHolder createViewHolder(View convertView , BaseAdapter adapter){
        mAdapter = adapter;
        return createViewHolder(convertView);
    }

    /**
     * Looks up each child view by id once and attaches the holder to the row, so an adapter can
     * reuse it for recycled rows through getTag. Views absent from a given layout stay null.
     */
    public static ViewHolder createViewHolder(View convertView){

        ViewHolder holder = new ViewHolder();
        holder.thumbnail = (CornerImageView) convertView.findViewById(R.id.thumbnail);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.size = (TextView) convertView.findViewById(R.id.size);
        holder.version = (TextView) convertView.findViewById(R.id.version);
        holder.count = (TextView) convertView.findViewById(R.id.count);
        holder.pause_tip = (TextView) convertView.findViewById(R.id.pause_tip);
        holder.rankNumber = (TextView) convertView.findViewById(R.id.rankNumber);
        holder.star_layout = (LinearLayout) convertView.findViewById(R.id.star_layout);
        holder.leftOperation = (TextView) convertView.findViewById(R.id.operation_left);
        holder.operation = (TextView) convertView.findViewById(R.id.operation);
        holder.pbProgress = (ProgressBar) convertView.findViewById(R.id.download_progress_bar);

        holder.isFirst = (ImageView) convertView.findViewById(R.id.isFirst);
        holder.isGiftBag =  (ImageView)convertView.findViewById(R.id.isGiftBag);
        holder.descripTV = (TextView) convertView.findViewById(R.id.id_brief);
        holder.categoryName = (TextView) convertView.findViewById(R.id.category);
        holder.recommandIV = (ImageView) convertView.findViewById(R.id.isRecommand);
        holder.featureIV = (ImageView) convertView.findViewById(R.id.isFeatured);

        holder.cancelOperation = (TextView) convertView.findViewById(R.id.id_cancel);
        holder.arrowImageView = (ImageView) convertView.findViewById(R.id.id_expand_arrow);
        // Unlike the bottom area, the arrow is required: a layout without id_expand_arrow makes
        // this line throw NullPointerException. collapse later changes its image but never this
        // tag.
        holder.arrowImageView.setTag("expand");
        holder.horizontalMiddleLayout = (RelativeLayout) convertView.findViewById(R.id.id_horizontal_middle_layout);

        holder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.id_bottom_area);
        // The bottom area is optional; only when it exists are its buttons looked up, and it
        // starts hidden so every new row opens collapsed.
        if(null != holder.bottomLayout){
            holder.detailOperation = (TextView) holder.bottomLayout.findViewById(R.id.id_detail);
            holder.uninstallOperation = (TextView) holder.bottomLayout.findViewById(R.id.id_uninstall);
            // Replaces the operation_left view found earlier, so in layouts with a bottom area
            // leftOperation points at the ignore button.
            holder.leftOperation = (TextView) holder.bottomLayout.findViewById(R.id.id_ignore);
            holder.cancelIgnoreOperation = (TextView) holder.bottomLayout.findViewById(R.id.id_not_ignore);
            holder.bottomLayout.setVisibility(View.GONE);
        }

        holder.endLine = (ImageView) convertView.findViewById(R.id.end_line);

        convertView.setTag(holder);
        return holder;
    }


    /**
     * Acts on the holder passed in, not on this. Visibility and listeners must be reset on every
     * bind because recycled rows still carry the previous item's state. bottomLayout,
     * arrowImageView and horizontalMiddleLayout must all be non-null here.
     */
    public void collapse(final ViewHolder holder , final String tag){

        if(null == mSelectedIdsMap){
            return;
        }

        // A row is open exactly when its tag is a key in the shared map; the stored Boolean value
        // is never read.
        if(mSelectedIdsMap.containsKey(tag)){
            holder.bottomLayout.setVisibility(View.VISIBLE);
            holder.arrowImageView.setImageResource(R.drawable.navigation_collapse);
        }else{
            holder.bottomLayout.setVisibility(View.GONE);
            holder.arrowImageView.setImageResource(R.drawable.navigation_expandable);
        }


        // Each listener captures the tag bound now, so a click toggles the item currently shown in
        // the row. The arrow and the middle layout both toggle it.
        holder.arrowImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateCollapse(tag);
            }
        });


        holder.horizontalMiddleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateCollapse(tag);
            }
        });

    }

    // only one item is expanded at a time
    private void updateCollapse(String tag){

        // If the tag is open it is removed, closing it. Otherwise the map is cleared first,
        // closing any other row. For example, with "a" open, clicking "b" leaves only "b", and
        // clicking "b" again leaves the map empty.
        if(mSelectedIdsMap.containsKey(tag)){
            mSelectedIdsMap.remove(tag);
        }else {
            mSelectedIdsMap.clear();
            mSelectedIdsMap.put(tag, true);
        }

        // Without an adapter from the two-argument factory, the map changes but rows are not
        // redrawn until something else refreshes the list.
        if(null != mAdapter){
            mAdapter.notifyDataSetChanged();
        }
        return ;
    }
}
