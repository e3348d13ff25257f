/*
 * Long-press reordering for a list backed by ShopStaffDragAdapter. A down on an item row schedules
 * startDrag. Moving past touch slop or lifting first cancels it. Once startDrag runs, the list
 * sends itself a cancel, fades the row and swallows every event until the up or a cancel. On the
 * up, drop maps the finger to an item index, and moveItem reorders the adapter. Header rows can
 * neither be dragged nor be a drop target.
 */
package com.alterex.util.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alterex.options.shop.homepage.ShopStaff;
import com.alterex.options.shop.homepage.ShopStaffDragAdapter;

/**
 * 可拖动排序的ListView：长按一行后拖到新位置松开，经适配器的remove和insert移动该项
 */
public class DragListView extends ListView {
	private boolean canDrag;
	private boolean dragging;
	/**
	 * List position, headers counted, of the pressed row; set on each down.
	 */
	private int dragSrc = INVALID_POSITION;
	private View dragView;
	private float downX, downY;
	private int touchSlop;

	private Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			dragging = true;
			// The row and the list stop their own handling of this touch.
			long now = SystemClock.uptimeMillis();
			MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
			// Goes to ListView's own dispatch, not this override, so the row and the list drop
			// their press handling without running the drag logic.
			DragListView.super.dispatchTouchEvent(cancel);
			cancel.recycle();
			// Child views are indexed from the first visible row. If the row has scrolled away,
			// dragView stays null.
			dragView = getChildAt(dragSrc - getFirstVisiblePosition());
			if (dragView != null)
				dragView.setAlpha(0.5f);
		}
	};

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setCanDrag(boolean canDrag) {
		this.canDrag = canDrag;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With dragging off, the list behaves as a plain ListView.
		if (!canDrag)
			return super.dispatchTouchEvent(ev);
		if (dragging) {
			if (ev.getAction() == MotionEvent.ACTION_UP)
				drop((int) ev.getX(), (int) ev.getY());
			else if (ev.getAction() == MotionEvent.ACTION_CANCEL)
				endDrag();
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragSrc = pointToPosition((int) downX, (int) downY);
			// Only rows that map to an item, not headers or footers, can start a drag.
			if (toItem(dragSrc) >= 0)
				postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)
				removeCallbacks(startDrag);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(startDrag);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void drop(int x, int y) {
		int dst = pointToPosition(x, y);
		if (dst == INVALID_POSITION)
			dst = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
		endDrag();
		int from = toItem(dragSrc);
		// Clamped to a valid item index. With one header and five items, list position 7 gives
		// min(6, 4) = 4, and the header position 0 gives max(0, -1) = 0.
		int to = Math.max(0, Math.min(dst - getHeaderViewsCount(), getItemCount() - 1));
		if (from >= 0 && from != to)
			moveItem(from, to);
	}

	private void endDrag() {
		dragging = false;
		if (dragView != null)
			dragView.setAlpha(1f);
		dragView = null;
	}

	/** List position (headers included) to item index in the adapter. */
	private int toItem(int position) {
		// Gives -1 for no row. Header positions give negative indexes and footer positions give
		// -1, so callers test for >= 0.
		if (position == INVALID_POSITION)
			return -1;
		int item = position - getHeaderViewsCount();
		return item < getItemCount() ? item : -1;
	}

	private ShopStaffDragAdapter getDragAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		// The cast requires the adapter, or the one wrapped for headers, to be a
		// ShopStaffDragAdapter.
		return (ShopStaffDragAdapter) adapter;
	}

	private int getItemCount() {
		return getAdapter() == null ? 0 : getDragAdapter().getCount();
	}

	/**
	 * Drops the item at index from (adapter index) at index to: the adapter removes it and inserts
	 * it there, which saves the new order.
	 */
	public void moveItem(int from, int to) {
		ShopStaffDragAdapter adapter = getDragAdapter();
		ShopStaff item = (ShopStaff) adapter.getItem(from);
		// Removal comes first, so to is an index in the shortened list. Moving 0 to 2 in [A,B,C,D]
		// gives [B,C,A,D].
		adapter.remove(item);
		adapter.insert(item, to);
	}
}
