/*
 * Centered vertical view with a spinner and a message line, hidden until a show method is called.
 * Loading shows only the spinner. The empty and failed states show only the message.
 */
package com.alterex.options.common.imagechoose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 图片加载状态：加载中、无内容、加载失败
 */
public class LoadingLayout extends LinearLayout {

	private ProgressBar progressBar;
	private TextView textView;

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(context);
		textView = new TextView(context);
		addView(progressBar);
		addView(textView);
		// Hidden from creation.
		setVisibility(GONE);
	}

	public void showLoading(boolean show) {
		progressBar.setVisibility(VISIBLE);
		textView.setVisibility(GONE);
		// showLoading(false) hides the whole layout, not just the spinner.
		setVisibility(show ? VISIBLE : GONE);
	}

	public void showEmpty(String text) {
		showText(text);
	}

	public void showFailed(String text) {
		showText(text);
	}

	/**
	 * The empty and failed states look the same, and only the text differs.
	 */
	private void showText(String text) {
		progressBar.setVisibility(View.GONE);
		textView.setText(text);
		textView.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}
}
