/*
 * A comment reaction button with an icon and a count label inflated from a layout; callers swap
 * its icon and label color to show whether the reaction is active.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;

public class CommentAttitudeButton extends LinearLayout{

    private ImageView attitudeIcon;
    private TextView attitudeText;
    public CommentAttitudeButton(Context context){
        this(context, null);
    }
    public CommentAttitudeButton(Context context, AttributeSet attrs){
        super(context, attrs);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.widget_comment_attitude_button, this, true);
        attitudeIcon = (ImageView)view.findViewById(R.id.attitude_icon);
        attitudeText = (TextView)view.findViewById(R.id.attitude_count);
    }
    /**
     * Always replaces the icon with imageId, then colors the count blue when enabled and gray
     * otherwise; the context is used only to look up those colors.
     */
    public void setEnabledState(Context mContext, boolean enabled, int imageId){
        attitudeIcon.setImageResource(imageId);
        if (enabled) {
            attitudeText.setTextColor(mContext.getResources().getColor(R.color.comment_v1_blue_color));
        } else {
            attitudeText.setTextColor(mContext.getResources().getColor(R.color.comment_v1_gray_color));
        }

    }
    public void setText(String text){
    	attitudeText.setText(text);
    }
    

}
