/*
 * Shows a ProgressWebView under the pull-to-refresh header; a pull reloads through the listener,
 * and the header collapses once the page reports full progress.
 */
package com.alterex.util.view.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.alterex.util.view.ProgressWebView;

/**
 * 下拉刷新的ProgressWebView；页面加载完（进度100）时收起刷新头
 */
public class PullToRefreshWebView extends PullToRefreshBase<ProgressWebView> {

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ProgressWebView webView = getRefreshableView();
		// A subclass of the view's own chrome client, so its progress handling still runs through
		// the super call.
		webView.setWebChromeClient(webView.new ProgressChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (newProgress == 100)
					onPullDownRefreshComplete();
			}
		});
	}

	@Override
	protected ProgressWebView createRefreshableView(Context context, AttributeSet attrs) {
		// Attributes are not passed on to the web view.
		return new ProgressWebView(context, null);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return getRefreshableView().getScrollY() == 0;
	}
}
