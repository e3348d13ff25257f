// Stand-in for xUtils 2 (com.lidroid.xutils): PauseOnScrollListener. Loading is not paused here:
// the listener only takes the place of the real one on the list.
package com.lidroid.xutils.bitmap;

import android.widget.AbsListView;

import com.lidroid.xutils.BitmapUtils;

public class PauseOnScrollListener implements AbsListView.OnScrollListener {

	public PauseOnScrollListener(BitmapUtils bitmapUtils, boolean pauseOnScroll, boolean pauseOnFling) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
