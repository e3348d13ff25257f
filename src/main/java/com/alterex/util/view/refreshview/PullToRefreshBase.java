/*
 * A vertical container that puts a LoadingLayout header above a refreshable view built by the
 * subclass, and lets the user pull the header down from the top to start a refresh.
 * onInterceptTouchEvent takes over a drag once it moves down past the touch slop while
 * isReadyForPullDown holds; onTouchEvent then resizes the header and, on release, either starts
 * refreshing or collapses it. The header and footer states are the shared state: REFRESHING on the
 * header turns touch handling off until onPullDownRefreshComplete. Loading more uses the footer,
 * which the subclass must place itself, and starts only through startLoading.
 */
package com.alterex.util.view.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 下拉刷新、加载更多的容器：头部LoadingLayout在上，可刷新的View在下。
 * 在顶部往下拉超过头部高度后松开开始刷新；加载更多由子类触发（startLoading）。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * onPullDownToRefresh is called from startRefreshing after a release past the header height,
	 * and onPullUpToRefresh from startLoading; the listener must later call the matching complete
	 * method, or that state stays REFRESHING.
	 */
	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The header follows half of the finger's move. */
	private static final float FRICTION = 2.0f;

	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mHasMoreData = true;
	/**
	 * Set when a downward drag past the slop is seen at the top; once it is true, intercept
	 * returns true and the child loses the rest of the gesture.
	 */
	private boolean mPulling;
	/**
	 * Reset at the moment of interception, so the first header move does not include the slop
	 * distance already travelled.
	 */
	private float mLastY;
	private int mTouchSlop;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = new LoadingLayout(context, true);
		mFooterLayout = new LoadingLayout(context, false);
		mFooterLayout.show(false);
		// Height 0 keeps the header hidden until a pull grows it through setHeaderHeight.
		addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// Runs inside this constructor, before the subclass's field initializers, so
		// implementations cannot rely on their own fields.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a pull down may start. */
	protected abstract boolean isReadyForPullDown();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	protected LoadingLayout getFooterLoadingLayout() {
		return mFooterLayout;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		mPullRefreshEnabled = pullRefreshEnabled;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
		mFooterLayout.show(pullLoadEnabled);
	}

	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
		// While loading, the footer keeps REFRESHING; onPullUpRefreshComplete applies mHasMoreData
		// afterwards.
		if (!isPullLoading())
			mFooterLayout.setState(hasMoreData ? LoadingLayout.State.RESET : LoadingLayout.State.NO_MORE_DATA);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderLayout.setLastUpdatedLabel(label);
	}

	public boolean isPullRefreshing() {
		return mHeaderLayout.getState() == LoadingLayout.State.REFRESHING;
	}

	public boolean isPullLoading() {
		return mFooterLayout.getState() == LoadingLayout.State.REFRESHING;
	}

	public void onPullDownRefreshComplete() {
		mHeaderLayout.setState(LoadingLayout.State.RESET);
		// Also collapses the header, which stayed at its content height during the refresh.
		setHeaderHeight(0);
	}

	public void onPullUpRefreshComplete() {
		mFooterLayout.setState(mHasMoreData ? LoadingLayout.State.RESET : LoadingLayout.State.NO_MORE_DATA);
	}

	private void startRefreshing() {
		if (isPullRefreshing())
			return;
		mHeaderLayout.setState(LoadingLayout.State.REFRESHING);
		// The header stays open at its content height; both touch handlers ignore events while it
		// is REFRESHING.
		setHeaderHeight(mHeaderLayout.getContentSize());
		if (mRefreshListener != null)
			mRefreshListener.onPullDownToRefresh(this);
	}

	/** Called by a subclass when its end is reached: loads more while pull-load is on and more data is left. */
	protected void startLoading() {
		// Allows one load at a time, and none while a pull-down refresh runs.
		if (!mPullLoadEnabled || !mHasMoreData || isPullLoading() || isPullRefreshing())
			return;
		mFooterLayout.setState(LoadingLayout.State.REFRESHING);
		if (mRefreshListener != null)
			mRefreshListener.onPullUpToRefresh(this);
	}

	private void setHeaderHeight(int height) {
		mHeaderLayout.getLayoutParams().height = height;
		// The params are changed in place, so a new layout pass must be requested.
		mHeaderLayout.requestLayout();
	}

	private void pullHeader(float delta) {
		// A 40 px finger move grows the header by 20 px; an upward move shrinks it, clamped at 0.
		int height = Math.max(0, (int) (mHeaderLayout.getLayoutParams().height + delta / FRICTION));
		setHeaderHeight(height);
		mHeaderLayout.setState(height > mHeaderLayout.getContentSize() ? LoadingLayout.State.RELEASE_TO_REFRESH
				: LoadingLayout.State.PULL_TO_REFRESH);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mPullRefreshEnabled || isPullRefreshing())
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move counts, and only when the child shows its top.
			if (ev.getY() - mLastY > mTouchSlop && isReadyForPullDown()) {
				mLastY = ev.getY();
				mPulling = true;
			}
			break;
		default:
			mPulling = false;
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPullRefreshEnabled || isPullRefreshing())
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			// Reached when no child took the DOWN; the rest of the gesture is claimed only if a
			// pull could start.
			return isReadyForPullDown();
		case MotionEvent.ACTION_MOVE:
			pullHeader(ev.getY() - mLastY);
			mLastY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			// 超过头部高度松开则刷新，否则收回
			if (mHeaderLayout.getState() == LoadingLayout.State.RELEASE_TO_REFRESH) {
				startRefreshing();
			} else {
				// Released before passing the content height: the pull is dropped and the header
				// collapses.
				mHeaderLayout.setState(LoadingLayout.State.RESET);
				setHeaderHeight(0);
			}
			return true;
		}
		return false;
	}
}
