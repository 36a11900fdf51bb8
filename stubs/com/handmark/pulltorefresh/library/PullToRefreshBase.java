/*
 * Stand-in for the handmark PullToRefresh library (com.handmark.pulltorefresh.library): a frame
 * around a refreshable view; pulling it down from its top past a threshold and letting go starts
 * a refresh (OnRefreshListener2.onPullDownToRefresh) until onRefreshComplete(). Written from the
 * app's callers.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	private final T mRefreshableView;
	private OnRefreshListener2<T> mOnRefreshListener;
	private boolean mRefreshing;
	/** 按下时的 y；不在顶部时为 -1 */
	private float mDownY = -1;
	private final int mTouchSlop;
	/** 下拉超过这个距离松手即刷新 */
	private final float mPullThreshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullThreshold = 60 * context.getResources().getDisplayMetrics().density;
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 刷新视图是否在最顶部 */
	protected abstract boolean isReadyForPullStart();

	/** 显示或隐藏“正在刷新” */
	protected abstract void onRefreshingChanged(boolean refreshing);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		onRefreshingChanged(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = !mRefreshing && isReadyForPullStart() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			return mDownY >= 0 && ev.getY() - mDownY > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && ev.getY() - mDownY > mPullThreshold) {
				mRefreshing = true;
				onRefreshingChanged(true);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onPullDownToRefresh(this);
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		}
		return true;
	}
}
