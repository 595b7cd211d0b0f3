/*
 * Shows a hint screen in which the word "设置" inside show_icon_msg_1 is made clickable. Tapping
 * that word, pressing the left button or pressing back all finish the activity. Each time the
 * screen is created it stores false under "show_display_icons_dialog". The static launch method
 * starts the screen from any Context.
 */
package com.evnelia.market.activity.warning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;

/**
 * 显示图标的提示界面，提示文字中的“设置”可以点击，点击后关闭界面。
 */
public class ActivityWarningShowIcon extends Activity {

	private Button btnSet;
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalUtil.setStartFromActivity();
		setContentView(R.layout.activity_show_icon);
		// Stored as soon as the screen is created, before any user input, so simply showing the
		// screen clears the flag.
		PreferenceUtil.putBoolean(this, "show_display_icons_dialog", false);
		String i = getResources().getString(R.string.show_icon_msg_1);
		// Finds the first occurrence of the two-character word. For example, text of length 6 with
		// the word at index 4 gives a span from 4 to 6.
		int intlocation = i.indexOf("设置");
		int location = intlocation;
		SpannableString ss = new SpannableString(i);

		// IntentSpan 是下面定义的内部类
		ss.setSpan(new IntentSpan(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityWarningShowIcon.this.finish();
			}
		}), location, location + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView = (TextView) findViewById(R.id.show_icon_msg_1);
		textView.setText(ss);
		// 使可点击的文字生效
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		btnSet = (Button) findViewById(R.id.show_icon_btn_left);
		btnSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ActivityWarningShowIcon.this.finish();
			}
		});

	}

	protected void onResume() {
		GlobalUtil.setScreenOrientation(this);
		super.onResume();
		CountUtils.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}

	/*
	 * 点击返回时的处理
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes here and still passes the event to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityWarningShowIcon.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Uses an explicit intent with no extras, since onCreate reads nothing from the intent.
	 */
	public static void launch(final Context context) {
		final Intent launchIntent = new Intent(context,
				ActivityWarningShowIcon.class);
		context.startActivity(launchIntent);
	}

	// 点击时交给监听器处理的ClickableSpan
	public class IntentSpan extends ClickableSpan {
		/**
		 * Set once in the constructor. Every click on the span is delegated to it.
		 */
		private final View.OnClickListener clickListener;

		public IntentSpan(View.OnClickListener listener) {
			clickListener = listener;
		}

		@Override
		public void onClick(View widget) {
			// Here the listener is the one from onCreate, so a tap on the span finishes the
			// activity.
			clickListener.onClick(widget);
		}

	}
}
