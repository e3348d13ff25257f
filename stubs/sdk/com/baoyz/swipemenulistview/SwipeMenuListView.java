// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): a ListView whose rows open a menu on a swipe to the
// left. The menu (built by the menu creator: one button an item, with its background, icon and width) shows over the
// right end of the row; a tap on a button closes it and calls the menu item listener with the row, menu and index.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

public class SwipeMenuListView extends ListView {

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;
	private float mDownX;
	private float mDownY;
	private int mTouchPosition = INVALID_POSITION;
	private boolean mSwiping;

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

	/** A move to the left past the touch slop, more across than down, is a swipe of the row under the finger: the list
	 * and the row no longer see the gesture, and lifting the finger opens the row's menu. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
			mSwiping = false;
		} else if (action == MotionEvent.ACTION_MOVE && !mSwiping && mTouchPosition != INVALID_POSITION) {
			float dx = mDownX - ev.getX();
			if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(ev.getY() - mDownY)) {
				mSwiping = true;
				if (mOnSwipeListener != null) {
					mOnSwipeListener.onSwipeStart(mTouchPosition);
				}
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
		}
		if (!mSwiping) {
			return super.dispatchTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mSwiping = false;
			if (mOnSwipeListener != null) {
				mOnSwipeListener.onSwipeEnd(mTouchPosition);
			}
			if (action == MotionEvent.ACTION_UP) {
				openMenu(mTouchPosition);
			}
		}
		return true;
	}

	private void openMenu(final int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || mMenuCreator == null) {
			return;
		}
		final SwipeMenu menu = new SwipeMenu();
		mMenuCreator.create(menu);
		LinearLayout buttons = new LinearLayout(getContext());
		final PopupWindow popup = new PopupWindow(buttons, ViewGroup.LayoutParams.WRAP_CONTENT, row.getHeight(), true);
		int width = 0;
		for (int i = 0; i < menu.mItems.size(); i++) {
			SwipeMenuItem item = menu.mItems.get(i);
			ImageView button = new ImageView(getContext());
			button.setBackground(item.background);
			if (item.icon != 0) {
				button.setImageResource(item.icon);
			}
			button.setScaleType(ImageView.ScaleType.CENTER);
			buttons.addView(button, new LinearLayout.LayoutParams(item.width, row.getHeight()));
			width += item.width;
			final int index = i;
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					if (mOnMenuItemClickListener != null) {
						mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
					}
				}
			});
		}
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(row, row.getWidth() - width, -row.getHeight());
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}
}
