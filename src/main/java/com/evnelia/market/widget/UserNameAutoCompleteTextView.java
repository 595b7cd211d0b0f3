/*
 * Wraps an AutoCompleteTextView and a clear icon inside an inflated frame whose background
 * reflects the field's state. Focus gain shows the dark box and the icon, and focus loss shows the
 * light box and hides the icon. A click sets the dark box, and the error method sets the red box.
 * The text and hint methods pass through to the inner field, while backgrounds go to the inner
 * frame.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weldarix.tycushotapps.R;

public class UserNameAutoCompleteTextView extends FrameLayout {
	private FrameLayout mFrameLayout;
	private AutoCompleteTextView mAutoCompleteTextView;
	private ImageView mCleanUesrNameImageView;

	public UserNameAutoCompleteTextView(Context context) {
		this(context, null);
	}

	public UserNameAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is attached to this view itself, so the findViewById calls below find its
		// children here.
		LayoutInflater.from(context).inflate(
				R.layout.widget_username_autocomplete_textview, this, true);
		mFrameLayout = (FrameLayout) findViewById(R.id.widget_username_root);
		mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.widget_username_edit_text);
		mCleanUesrNameImageView = (ImageView) findViewById(R.id.widget_clear_user_name_imgview);
		mAutoCompleteTextView.addTextChangedListener(new AutoCompleteTextWatcher(context,mAutoCompleteTextView));
		mAutoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// This reads the field's own focus state, not the hasFocus argument.
						// INVISIBLE keeps the icon's space in the layout, so the field does not
						// shift.
						if (mAutoCompleteTextView.isFocused()) {
							mFrameLayout.setBackgroundResource(R.drawable.input_box_holo_dark);
							mCleanUesrNameImageView.setVisibility(VISIBLE);
						} else {
							mFrameLayout.setBackgroundResource(R.drawable.input_box_holo_light);
							mCleanUesrNameImageView.setVisibility(INVISIBLE);
						}
					}
				});
		mAutoCompleteTextView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A click only restores the dark box; it does not show or hide the clear
						// icon.
						mFrameLayout.setBackgroundResource(R.drawable.input_box_holo_dark);
					}
				});
		mCleanUesrNameImageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Clearing the text leaves focus and background as they are.
						mAutoCompleteTextView.setText("");
					}
				});
	}

	public void setText(CharSequence text) {
		mAutoCompleteTextView.setText(text);
	}

	public void setText(int resid) {
		mAutoCompleteTextView.setText(resid);
	}

	public void setHint(int resid) {
		mAutoCompleteTextView.setHint(resid);
	}

	/**
	 * The background goes to the inner frame, so the next focus change or click replaces it.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		mFrameLayout.setBackgroundResource(resid);
	}

	/**
	 * The red box lasts only until the next focus change or click on the field.
	 */
	public void setErrorBackground() {
		mFrameLayout.setBackgroundResource(R.drawable.input_box_holo_red);
	}

	public Editable getText() {
		return mAutoCompleteTextView == null ? null : mAutoCompleteTextView.getText();
	}
}
