/*
 * Wraps an EditText and two icons inflated from one layout; the focus listener, click listeners
 * and toggle below change the frame's background, the clear icon and the input type.
 * setErrorBackground sets a red frame that the next focus change or click replaces. getText gives
 * the EditText's live text.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weldarix.tycushotapps.R;

/**
 * A password box in the frame of UserNameAutoCompleteTextView: a clear icon while editing, and an
 * eye icon that shows or hides the password.
 */
public class PasswordEditText extends FrameLayout {
	private FrameLayout mFrameLayout;
	private EditText mEditText;
	private ImageView mClearImageView;
	private ImageView mShowImageView;
	/**
	 * Whether the password is shown in plain text; it starts hidden.
	 */
	private boolean mShown;

	public PasswordEditText(Context context) {
		this(context, null);
	}

	public PasswordEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_password_edittext, this, true);
		mFrameLayout = (FrameLayout) findViewById(R.id.widget_password_root);
		mEditText = (EditText) findViewById(R.id.widget_password_edit_text);
		mClearImageView = (ImageView) findViewById(R.id.widget_clear_psw_imgview);
		mShowImageView = (ImageView) findViewById(R.id.widget_show_psw_imgview);
		// Set in code, so the field starts as a hidden password whatever the layout says.
		mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mFrameLayout.setBackgroundResource(R.drawable.input_box_holo_dark);
					// The clear icon is visible only while the field has focus; INVISIBLE keeps
					// its space so the text does not shift.
					mClearImageView.setVisibility(VISIBLE);
				} else {
					mFrameLayout.setBackgroundResource(R.drawable.input_box_holo_light);
					mClearImageView.setVisibility(INVISIBLE);
				}
			}
		});
		mEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the dark frame on a click too, even when focus does not change.
				mFrameLayout.setBackgroundResource(R.drawable.input_box_holo_dark);
			}
		});
		mClearImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditText.setText("");
			}
		});
		mShowImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mShown = !mShown;
				mEditText.setInputType(InputType.TYPE_CLASS_TEXT | (mShown
						? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						: InputType.TYPE_TEXT_VARIATION_PASSWORD));
				// Puts the caret after the last character once the input type has changed.
				mEditText.setSelection(mEditText.length());
			}
		});
	}

	public void setHint(int resid) {
		mEditText.setHint(resid);
	}

	public void setErrorBackground() {
		mFrameLayout.setBackgroundResource(R.drawable.input_box_holo_red);
	}

	public Editable getText() {
		return mEditText.getText();
	}
}
