// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): a ListView that keeps a menu creator
// and its listeners. There is no swipe gesture: performMenuItemClick does what a swipe on a row and a
// tap on one of its menu items do.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;

	public SwipeMenuListView(Context context) {
		super(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		mOnMenuItemClickListener = onMenuItemClickListener;
	}

	public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
		mOnSwipeListener = onSwipeListener;
	}

	/** Opens the menu of the row at position (built by the creator) and clicks its item at index. */
	public void performMenuItemClick(int position, int index) {
		SwipeMenu menu = new SwipeMenu(getContext());
		if (mMenuCreator != null) {
			mMenuCreator.create(menu);
		}
		if (mOnSwipeListener != null) {
			mOnSwipeListener.onSwipeStart(position);
			mOnSwipeListener.onSwipeEnd(position);
		}
		if (mOnMenuItemClickListener != null) {
			mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
		}
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}
}
