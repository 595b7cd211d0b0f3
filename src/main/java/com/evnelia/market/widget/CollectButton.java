/*
 * A compound button made of an icon and a label inflated from a layout; both can be set from XML
 * attributes of the CollectButton styleable or later through the setters.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;

public class CollectButton extends LinearLayout {
    private ImageView imageView;
    private TextView textView;

    public CollectButton(Context context) {
        this(context, null);
    }

    public CollectButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.widget_collect_button, this, true);

        imageView = (ImageView) findViewById(R.id.collect_button_icon);
        textView = (TextView) findViewById(R.id.collect_button_text);

        // Attributes are read by index, 0 for the image and 1 for the text, and -1 marks an absent
        // value so the view keeps its layout defaults.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CollectButton);
        int imageResId = typedArray.getResourceId(0, -1);
        int textResId = typedArray.getResourceId(1, -1);
        if (imageResId != -1) {
            imageView.setImageResource(imageResId);
            // The icon is made visible only when an image is given, here or through
            // setImageResource.
            imageView.setVisibility(View.VISIBLE);
        }
        if (textResId != -1) {
            textView.setText(textResId);
        }

        // The TypedArray goes back to the pool and must not be read after this.
        typedArray.recycle();
    }

    public void setImageResource(int imageResId) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(imageResId);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Takes a color resource id, not a color value, and resolves it through the given context.
     */
    public void setTextColor(Context context, int textColorId) {
        textView.setTextColor(context.getResources().getColor(textColorId));
    }

}
