/*
 * Builds a warning Dialog with a title, a message and up to two buttons. Setters store the text,
 * the listeners and an optional message text size, and onCreate later pushes them into the
 * dialog_warning layout. Button setters return the dialog for chaining and take either a
 * CharSequence or a string resource id. After onCreate, getters expose the title view, both
 * buttons and two extra layout views so callers can adjust them; before that they return null.
 * Either button runs its listener if present and then dismisses. Two static helpers assemble and
 * show a login prompt with preset title and button strings.
 */
package com.evnelia.market.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.GlobalUtil;

public class DialogWarning extends Dialog implements View.OnClickListener {

    private CharSequence mTitle; 
    private CharSequence mMessage; 
    private TextView mTitleView;
    private Button mOkButton;
    private CharSequence mOkButtonText; 
    private Button mCancelButton;
    private CharSequence mCancelButtonText; 
    
    private OnOkListener mOkListener;
    private OnCancelListener mCancelListener;
    
    //提示框中间间距view
    private View mMiddleSpace;
    //提示框的选择项
    private View mCheckOptions;

    /**
     * A negative value means unset. Any value above zero is applied in onCreate through
     * TextView.setTextSize(float), which takes scaled pixels.
     */
    private float msgTextSize = -1;
    
    public DialogWarning(Context context) {
        super(context, R.style.Theme_Dialog_Warning);
    }

    public DialogWarning setOnOkListener(CharSequence text,
            OnOkListener okListener) {
        mOkButtonText = text;
        mOkListener = okListener;
        return this;
    }

    public DialogWarning setOnOkListener(int resId,
            OnOkListener okListener) {
        mOkButtonText = getContext().getString(resId);
        mOkListener = okListener;
        return this;
    }

    public DialogWarning setOnCancelListener(CharSequence text,
            OnCancelListener cancelListener) {
        mCancelButtonText = text;
        mCancelListener = cancelListener;
        return this;
    }

    public DialogWarning setOnCancelListener(int resId, OnCancelListener cancelListener) {
        mCancelButtonText = getContext().getString(resId);
        mCancelListener = cancelListener;
        return this;
    }
 
    @Override
    public void setTitle(CharSequence title) {
        this.mTitle = title;
    }

    public void setMessage(CharSequence message) {
        this.mMessage = message;
    }

    /**
     * Returns null until onCreate has run, since the view is looked up there; the other getters
     * behave the same way.
     */
    public TextView getTitleView() {
        return mTitleView;
    }
    
    public Button getOkButton() {
        return mOkButton;
    }

    public Button getCancelButton() {
        return mCancelButton;
    }
    
    public View getMiddleSpace() {
        return mMiddleSpace;
    }
    
    public View getCheckOption() {
        return mCheckOptions;
    }
    
    public void setMessageTextSize(float size) {
    	msgTextSize = size;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUtil.setStartFromActivity();
        setContentView(R.layout.dialog_warning);
        mTitleView = (TextView) findViewById(R.id.dlg_title);
        // Title and message are set even when null, so an unset value leaves its view empty.
        mTitleView.setText(mTitle);
        TextView msg = (TextView) findViewById(R.id.dlg_msg);
        msg.setText(mMessage);
        if (msgTextSize > 0) {
        	msg.setTextSize(msgTextSize);
        }
        mOkButton = (Button) findViewById(R.id.dlg_btn_2);
        // The button is hidden only when it has neither a listener nor text. Text with a null
        // listener keeps it visible, and a click then just dismisses.
        if (mOkListener == null && TextUtils.isEmpty(mOkButtonText)) {
            mOkButton.setVisibility(View.GONE);
        }
        // Text and click handling are applied even to a hidden button, so making it visible later
        // through getOkButton needs no extra wiring.
        mOkButton.setText(mOkButtonText);
        mOkButton.setOnClickListener(this);

        // dlg_btn_1 is the cancel button and dlg_btn_2 the ok button; onClick relies on this
        // mapping.
        mCancelButton = (Button) findViewById(R.id.dlg_btn_1);
        if (mCancelListener == null && TextUtils.isEmpty(mCancelButtonText)) {
            mCancelButton.setVisibility(View.GONE);
        }
        mCancelButton.setText(mCancelButtonText);
        mCancelButton.setOnClickListener(this);
        
        //中间间距的view
        mMiddleSpace = findViewById(R.id.dlg_middle_space);
        
        //如果有选择项
        mCheckOptions = findViewById(R.id.dlg_check_options);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dlg_btn_1: {
                // The listener runs before dismiss, so the callback receives the dialog while it
                // is still showing.
                if (mCancelListener != null)
                    mCancelListener.onCancel(this);
                dismiss();
                break;
            }
            case R.id.dlg_btn_2: {
                if (mOkListener != null)
                    mOkListener.onOk(this);
                dismiss();
                break;
            }
        }
    }

    public interface OnOkListener {
        void onOk(DialogWarning dialog);
    }

    public interface OnCancelListener {
        void onCancel(DialogWarning dialog);
    }
    
    //## 登录对话框
    /**
     * 显示告警对话框
     */
    public static void showAccountLoginDialog(Activity activity, final int reqCode,int resId){
        DialogWarning dialog = new DialogWarning(activity);
        // This int overload is inherited from Dialog and resolves the string resource.
        dialog.setTitle(R.string.login_dialog_title);
        dialog.setMessage(activity.getResources().getString(resId));
        
        // Resource text and non-null listeners keep both buttons visible; each click only
        // dismisses.
        dialog.setOnCancelListener(R.string.login_dialog_canclebtn_text, new OnCancelListener(){
            @Override
            public void onCancel(DialogWarning dialog) {
            }
        });
        
        dialog.setOnOkListener(R.string.login_dialog_okbtn_text, new OnOkListener(){
            @Override
            public void onOk(DialogWarning dialog) {
            }});
        
        dialog.show();
    }
    
    public static void showAccountDialogForLoginAndRegister(Activity activity, final int currRequestCode, final int messageResId) {
    	DialogWarning dialog = new DialogWarning(activity);
    	// Unlike the helper above, a touch outside this dialog cancels it.
    	dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(R.string.login_dialog_title);
        dialog.setMessage(activity.getResources().getString(messageResId));
        // Here the cancel slot carries the register label, so dlg_btn_1 shows the register text.
        dialog.setOnCancelListener(R.string.login_dialog_register_text, new DialogWarning.OnCancelListener() {
			@Override
			public void onCancel(DialogWarning dialog) {
				
			}
		});
        dialog.setOnOkListener(R.string.login_dialog_okbtn_text, new DialogWarning.OnOkListener(){

			@Override
			public void onOk(DialogWarning dialog) {
				
			}
        });
        dialog.show();
    }
}
