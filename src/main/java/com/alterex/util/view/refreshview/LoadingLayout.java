/*
 * Either the pull-to-refresh header or the load-more footer, chosen by the constructor flag. It
 * inflates the matching layout and keeps references to its progress bar and hint text. setState
 * switches both for the current phase. Only the header layout has the last-updated views.
 */
package com.alterex.util.view.refreshview;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

/**
 * 下拉刷新的头部（pull_list_header）或加载更多的底部（pull_list_footer）
 */
public class LoadingLayout extends FrameLayout {

	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, NO_MORE_DATA
	}

	/**
	 * Fixed at construction; it picks the layout and the idle hint text.
	 */
	private final boolean header;
	private View mContent;
	private ProgressBar mProgressBar;
	private TextView mHintView;
	private TextView mTimeLabel;
	private TextView mTimeView;
	private State mState;

	public LoadingLayout(Context context, boolean header) {
		super(context);
		this.header = header;
		if (header) {
			inflate(context, R.layout.pull_list_header, this);
			mContent = findViewById(R.id.pull_to_refresh_header_content);
			mProgressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_header_progressbar);
			mHintView = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
			mTimeLabel = (TextView) findViewById(R.id.pull_to_refresh_last_update_time_text);
			mTimeView = (TextView) findViewById(R.id.pull_to_refresh_header_time);
			// The last-updated row starts hidden.
			setLastUpdatedLabel(null);
		} else {
			inflate(context, R.layout.pull_list_footer, this);
			mContent = findViewById(R.id.pull_to_load_footer_content);
			mProgressBar = (ProgressBar) findViewById(R.id.pull_to_load_footer_progressbar);
			mHintView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
		}
		setState(State.RESET);
	}

	public State getState() {
		return mState;
	}

	public void setState(State state) {
		mState = state;
		// The spinner shows only while refreshing.
		mProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case RELEASE_TO_REFRESH:
			mHintView.setText(R.string.pull_to_refresh_header_hint_ready);
			break;
		case REFRESHING:
			mHintView.setText(R.string.pull_to_refresh_header_hint_loading);
			break;
		case NO_MORE_DATA:
			mHintView.setText(R.string.pull_to_refresh_no_more_data);
			break;
		// RESET and PULL_TO_REFRESH share the idle hint, whose text differs between header and
		// footer.
		default:
			mHintView.setText(header ? R.string.pull_to_refresh_header_hint_normal
					: R.string.pull_to_refresh_header_hint_normal2);
			break;
		}
	}

	/** Height of the content when fully shown (its fixed layout_height). */
	public int getContentSize() {
		// Read from the layout params, not from a measurement, so it is available before layout.
		return mContent.getLayoutParams().height;
	}

	/**
	 * Header only, because the footer never looks up the time views. A null or empty label hides
	 * both time views.
	 */
	public void setLastUpdatedLabel(CharSequence label) {
		int visibility = TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE;
		mTimeLabel.setVisibility(visibility);
		mTimeView.setVisibility(visibility);
		mTimeView.setText(label);
	}

	public void show(boolean show) {
		// Hides only the inner content; this frame stays in place.
		mContent.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
