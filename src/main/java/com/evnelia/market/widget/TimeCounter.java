/*
 * Counts down and writes the remaining seconds, less five, into a caller-supplied format pattern
 * shown in an attached TextView; at the end it shows the installing string and passes the view and
 * package name to the finish listener.
 */
package com.evnelia.market.widget;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;

public class TimeCounter extends CountDownTimer{
	private int currentTime;
	private String currentText = "安装中";
	private String text;
	private String pkgName;
	private TextView view;
	private OnFinishListener listener;
	public interface OnFinishListener{
		void onFinishAction(TextView textView,String packageName);
	}
	public TimeCounter(long millisInFuture, long countDownInterval,String text,String packageName) {
		super(millisInFuture, countDownInterval);
		this.text = text;
		pkgName = packageName;
	}
	/**
	 * A view attached mid-countdown at once shows the text from the latest tick, or the initial
	 * text if no tick has run yet.
	 */
	public void setTextView(TextView textView){
		view = textView;
		if(view != null && currentText != null){
			view.setText(currentText);
		}
	}
	public void setOnFinishListener(OnFinishListener l){
		listener = l;
	}
	@Override
	public void onFinish() {
		if(view!=null){
			view.setText(R.string.installing);
			// The listener is called only when a view is attached.
			listener.onFinishAction(view,pkgName);
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Whole seconds are truncated: 8400 ms gives 8, so the pattern gets "3s"; at five seconds
		// or less the text is left as it was.
		currentTime = (int) (millisUntilFinished / 1000);
		if(currentTime > 5){
			currentText = String.format(text, (currentTime-5)+"s");
			if(view!=null){
				view.setText(currentText);
			}
		}
	}

}
