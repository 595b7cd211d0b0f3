/*
 * Dialog that collects a one-to-five star rating and a text comment. init builds five star
 * ImageViews at runtime, sends the confirm and cancel clicks to a caller-supplied
 * ClickListenerInterface, and keeps confirm disabled while the text is empty through the
 * TextWatcher. The caller sets the listener with setClicklistener, shows the dialog, and reads
 * getContent and getCommentStar from doConfirm. onCreate also forces the soft keyboard open.
 */
package com.evnelia.market.activity.account;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldarix.tycushotapps.R;

public class CommentDialog extends Dialog {

    private Context context;
    private Button btnCancel;
    private Button btnConfirm;
    private EditText etComment;
    /**
     * One view per star; each view's tag holds its array index.
     */
    private ImageView[] mStarView = new ImageView[5];
    private LinearLayout mCommentStarLayout;
    /**
     * Starts at 5, matching the five stars all drawn in the normal state by init.
     */
    private int mCommentStarCounts = 5;
    private ClickListenerInterface clickListenerInterface;

    public CommentDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is set, so this call comes before
        // init, which calls setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
        // SHOW_FORCED keeps the keyboard open until hidden explicitly.
        InputMethodManager imm=(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        //唤起键盘
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS);

    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_edit_comment, null);
        setContentView(view);

        mCommentStarLayout = (LinearLayout) view
                .findViewById(R.id.user_comment_star);

        for (int i = 0; i < 5; i++) {
            mStarView[i] = new ImageView(context);
            mStarView[i].setBackgroundResource(R.drawable.ty_score1_normal);
            // The tag tells the listener which star was tapped. For example, tapping the third
            // star (tag 2) draws stars 0 to 2 normal, stars 3 and 4 disabled, and sets the count
            // to 3.
            mStarView[i].setTag(i);
            mStarView[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    int tagId = (Integer) v.getTag();
                    for (int i = 0; i < 5; i++) {
                        if (i <= tagId) {
                            mStarView[i]
                                    .setBackgroundResource(R.drawable.ty_score1_normal);
                        } else {
                            mStarView[i]
                                    .setBackgroundResource(R.drawable.ty_score1_disable);
                        }
                    }
                    mCommentStarCounts = tagId + 1;
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 14dp to pixels for the gap after each star, e.g. 28px at density 2.0.
            float width = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources()
                            .getDisplayMetrics());
            params.rightMargin = (int) width;

            mCommentStarLayout.addView(mStarView[i], params);
        }

        btnConfirm = (Button) view.findViewById(R.id.ty_send_comment);
        btnCancel = (Button) view.findViewById(R.id.ty_cancel_comment);
        // A single listener class serves both buttons and tells them apart by view id;
        // setClicklistener must be called before either button is tapped.
        btnConfirm.setOnClickListener(new clickListener());
        btnCancel.setOnClickListener(new clickListener());
        etComment = (EditText) view.findViewById(R.id.comment_content);
        etComment.addTextChangedListener(watcher);
        // Sets the initial button state, which the watcher keeps current as the text changes.
        if (TextUtils.isEmpty(etComment.getText())) {
            btnConfirm.setEnabled(false);
            btnConfirm.setTextColor(Color.GRAY);
        } else {
            btnConfirm.setEnabled(true);
            btnConfirm.setTextColor(Color.BLACK);
        }

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // The dialog is 90% of the screen width, e.g. 1080px becomes 972px.
        lp.width = (int) (d.widthPixels * 0.9);
        dialogWindow.setAttributes(lp);
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    private class clickListener implements View.OnClickListener {

        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.ty_cancel_comment:
                    clickListenerInterface.doCancel();
                    break;
                case R.id.ty_send_comment:
                    clickListenerInterface.doConfirm();
                    break;
            }
        }

    }

    public interface ClickListenerInterface {
        public void doConfirm();

        public void doCancel();
    }

    private TextWatcher watcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        };

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        // Repeats init's check after every edit, so confirm is enabled only while the field has
        // text.
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(etComment.getText())) {
                btnConfirm.setEnabled(false);
                btnConfirm.setTextColor(Color.GRAY);
            } else {
                btnConfirm.setEnabled(true);
                btnConfirm.setTextColor(Color.BLACK);
            }
        }
    };

    /**
     * 获取发送的评论内容
     * @return null,如果etComment没有被赋值
     */
    public String getContent() {
        // Returns null until onCreate has run init and created the field.
        return etComment != null ?
                etComment.getText().toString() : null;
    }
    
    /**
     * 设置评论内容
     * @param text
     */
    public void setContent(String text) {
        // Does nothing before onCreate, because the field does not exist yet.
        if (etComment != null) {
            etComment.setText(text);
        }
    }
    
    /**
     * 获取评论内容星级
     * @return 星级
     */
    public int getCommentStar() {
        // Ranges from 1 to 5; it stays 5 if no star is tapped.
        return mCommentStarCounts;
    }
}
