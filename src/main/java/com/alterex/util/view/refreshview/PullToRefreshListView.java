/*
 * Puts a ListView under the pull-to-refresh header and shows the footer LoadingLayout as a
 * non-selectable list footer. The container registers itself as the list's real scroll listener
 * and asks for more data when scrolling stops with the last data row on screen; a listener the
 * caller sets is kept aside and called after that check.
 */
package com.alterex.util.view.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 下拉刷新的ListView；开启加载更多时，滑到最后一项停下就加载更多（底部显示在列表的footer里）
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast holds because createRefreshableView returns an InternalListView.
		InternalListView listView = (InternalListView) getRefreshableView();
		listView.addFooterView(getFooterLoadingLayout(), null, false);
		listView.setInternalScrollListener(this);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new InternalListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		// An empty list counts as being at the top.
		if (listView.getChildCount() == 0)
			return true;
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	/** The last data row (the one before the footer) is on screen. */
	private boolean isLastItemVisible() {
		ListView listView = getRefreshableView();
		// getCount includes the footer: with 10 rows plus the footer, count is 11 and the last
		// data row has index 9 = 11 - 2.
		return listView.getLastVisiblePosition() >= listView.getCount() - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires on IDLE or FLING, not while the finger drags; startLoading itself drops repeated
		// calls.
		if (scrollState != SCROLL_STATE_TOUCH_SCROLL && isLastItemVisible())
			startLoading();
		AbsListView.OnScrollListener l = ((InternalListView) view).userListener;
		if (l != null)
			l.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		AbsListView.OnScrollListener l = ((InternalListView) view).userListener;
		if (l != null)
			l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	/**
	 * Keeps the end-of-list check when a caller sets its own scroll listener: that listener is
	 * called after it.
	 */
	static class InternalListView extends ListView {
		AbsListView.OnScrollListener userListener;

		InternalListView(Context context) {
			super(context);
		}

		void setInternalScrollListener(AbsListView.OnScrollListener l) {
			// Goes to the ListView's own setter, which the override below no longer reaches.
			super.setOnScrollListener(l);
		}

		@Override
		public void setOnScrollListener(AbsListView.OnScrollListener l) {
			userListener = l;
		}
	}
}
