/*
 * Shows a themed AlertDialog whose title, message or custom content view and up to two buttons are
 * gathered by setters, and only applied to the inflated layout when onCreate runs. Setters store
 * values in fields, and the button setters return the dialog for chaining. onCreate reads those
 * fields, so the setters must be called before the dialog is first shown. A button appears only
 * when both its text and its listener were supplied; onClick forwards the click to that listener
 * and then dismisses.
 */
package com.evnelia.market.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.GlobalUtil;

public class DialogNormal extends AlertDialog implements View.OnClickListener {

    private CharSequence mTitle;//标题
    private CharSequence mMessage;//内容
    private CharSequence positiveButtonText;//操作按钮的名称
    private CharSequence negativeButtonText;//取消按钮的名称

    private View.OnClickListener positiveButtonListener;
    private Button positiveButton;
    private View.OnClickListener negativeButtonListener;
    private Button negativeButton;
    /**
     * Used only when no message is set; it replaces everything inside dialog_content.
     */
    private View contentViews;

    public DialogNormal(Context context) {
        super(context, R.style.NormalDialogTheme);
    }


    public DialogNormal setPositiveButtonListener(CharSequence text,
            View.OnClickListener psotiveButtonListener) {
        this.positiveButtonText = text;
        this.positiveButtonListener = psotiveButtonListener;
        return this;
    }

    /**
     * Resolves the string resource at once through the dialog's context, so a bad id fails here
     * rather than in onCreate.
     */
    public DialogNormal setPositiveButtonListener(int resId, View.OnClickListener psotiveButtonListener) {
        this.positiveButtonText = getContext().getString(resId);
        this.positiveButtonListener = psotiveButtonListener;
        return this;
    }

    public DialogNormal setNegativeButtonListener(CharSequence text,
            View.OnClickListener negativeButtonListener) {
        this.negativeButtonText = text;
        this.negativeButtonListener = negativeButtonListener;
        return this;
    }

    public DialogNormal setNegativeButtonListener(int resId, View.OnClickListener negativeButtonListener) {
        this.negativeButtonText = getContext().getString(resId);
        this.negativeButtonListener = negativeButtonListener;
        return this;
    }

 
    /**
     * Overrides AlertDialog so the title is only stored; it reaches dialog_title in onCreate, and
     * calls made after the dialog has been created do not change the view.
     */
    @Override
    public void setTitle(CharSequence title) {
    	mTitle = title;
    }

    @Override
    public void setMessage(CharSequence message) {
    	mMessage = message;
    }

    public void setContentViews(View view){
    	this.contentViews = view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUtil.setStartFromActivity();
        setContentView(R.layout.normal_dialog);
        
        if (mTitle != null) {
        	((TextView)findViewById(R.id.dialog_title)).setText(mTitle);
        }
        
        // A message wins over contentViews: with both set, only the message is shown and the
        // custom view is never added.
        if (mMessage != null) {
        	TextView mMessageView = (TextView)findViewById(R.id.dialog_message);
        	mMessageView.setText(mMessage);
        	mMessageView.setVisibility(View.VISIBLE);
        }else if (null != contentViews) {
			((LinearLayout)findViewById(R.id.dialog_content)).removeAllViews();
			((LinearLayout)findViewById(R.id.dialog_content)).addView(contentViews, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		}
        positiveButton = (Button) findViewById(R.id.positiveButton);
        // Both text and listener are required, so text with a null listener hides the button. This
        // also keeps onClick from calling a null listener.
        if (positiveButtonText != null && positiveButtonListener != null) {
            positiveButton.setText(positiveButtonText);
            positiveButton.setOnClickListener(this);
        }else{
        	positiveButton.setVisibility(View.GONE);
        }
        
        negativeButton = (Button) findViewById(R.id.negativeButton);
        if (negativeButtonText != null && negativeButtonListener != null) {
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(this);
        }else{
        	negativeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positiveButton:
                // The listener runs before dismiss, so it can still read the dialog's state.
                positiveButtonListener.onClick(v);
                dismiss();
                break;
            case R.id.negativeButton:
                negativeButtonListener.onClick(v);
                dismiss();
                break;
        }
    }
}
