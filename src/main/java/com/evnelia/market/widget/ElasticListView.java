/*
 * Tracks a pull from the list's top with four states held in mState; changeState sets the head's
 * text, progress bar and, for DONE and REFRESHING, its padding. Touches start being recorded only
 * while the first row is on screen. While refreshing or when refreshing is turned off, touches go
 * straight to the list.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;

/**
 * A list that refreshes when pulled down from its top: a hidden head row follows the finger,
 * and letting go once it is fully shown calls the listener and keeps the head shown until
 * onRefreshComplete.
 */
public class ElasticListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The head moves a third of the finger's way. */
	private static final int RATIO = 3;

	/**
	 * Hidden by a negative top padding equal to its own height; a smaller negative padding shows
	 * part of it.
	 */
	private View mHeadView;
	private ProgressBar mProgressBar;
	private TextView mTipsTextView;
	/**
	 * Measured once, before any layout, with unspecified specs so the head's natural height is
	 * known.
	 */
	private int mHeadHeight;
	private int mState = DONE;
	private boolean mRecording;
	private int mStartY;
	private boolean mRefreshable = true;
	private OnRefreshListener mRefreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public ElasticListView(Context context) {
		this(context, null);
	}

	public ElasticListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeadView = LayoutInflater.from(context).inflate(R.layout.widget_elastic_listview_head, null);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.elastic_head_progress);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.elastic_head_tips);
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		// Added as a non-selectable header row, so it is always row 0.
		addHeaderView(mHeadView, null, false);
		// Sets the hiding padding and the pull text before the first layout.
		changeState(DONE);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setRefreshable(boolean refreshable) {
		mRefreshable = refreshable;
	}

	/**
	 * Hides the head again; until this is called the list stays in REFRESHING and ignores pulls.
	 */
	public void onRefreshComplete() {
		changeState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshable && mState != REFRESHING) {
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0) {
					mRecording = true;
					mStartY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Recording can also begin mid-gesture, once the list has been scrolled back to
				// its first row.
				if (!mRecording && getFirstVisiblePosition() == 0) {
					mRecording = true;
					mStartY = y;
				}
				if (mRecording) {
					// Integer division: with a 90 px head, a 150 px drag gives pull 50, padding
					// -40 and 50 px of head shown; a 270 px drag gives pull 90 and the release
					// state.
					int pull = (y - mStartY) / RATIO;
					if (pull > 0) {
						changeState(pull >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						mHeadView.setPadding(0, pull - mHeadHeight, 0, 0);
						// Keeps the list at its top while the head grows.
						setSelection(0);
						// Consuming the move keeps the list from scrolling with the finger while
						// the head is pulled.
						return true;
					} else if (mState != DONE) {
						// Dragging back above the start point cancels the pull and hides the head
						// again.
						changeState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mRecording = false;
				if (mState == RELEASE_TO_REFRESH) {
					// The head stays fully shown from here until onRefreshComplete.
					changeState(REFRESHING);
					if (mRefreshListener != null) {
						mRefreshListener.onRefresh();
					}
				} else if (mState == PULL_TO_REFRESH) {
					// Letting go before the head is fully shown just hides it.
					changeState(DONE);
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void changeState(int state) {
		mState = state;
		switch (state) {
		case RELEASE_TO_REFRESH:
			mTipsTextView.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			mTipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			// Zero padding shows the whole head while the refresh runs.
			mHeadView.setPadding(0, 0, 0, 0);
			mProgressBar.setVisibility(VISIBLE);
			mTipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			mProgressBar.setVisibility(GONE);
			mTipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}
}
