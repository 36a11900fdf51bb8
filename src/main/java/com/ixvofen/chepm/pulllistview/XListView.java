/*
 * Adds pull-to-refresh and tap-to-load-more to a ListView. onTouchEvent grows a zero-height header
 * as the user pulls down at the top, and on release either starts a refresh (onRefresh) or
 * collapses the header. Clicking the footer calls onLoadMore. The mPullRefreshing and mPullLoading
 * flags block repeats until the caller calls stopRefresh or stopLoadMore. Scroll events go to an
 * internal listener that forwards them to the one the caller sets.
 */
package com.ixvofen.chepm.pulllistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、加载更多的ListView。
 * 构造时加入自己的一个头部(下拉提示，平时高度为0)，所以调用方的行号要减去这一行；
 * 尾部“加载更多”点击后回调 onLoadMore。
 */
public class XListView extends ListView {

	/**
	 * The header grows by the finger movement divided by this; a 90 px pull adds 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f; // 下拉阻尼

	private IXListViewListener mListViewListener;

	// 头部
	private LinearLayout mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * 60 dp threshold for triggering a refresh, also the height the header keeps while refreshing.
	 */
	private int mHeaderReadyHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 尾部
	private TextView mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	/**
	 * -1 means no previous Y; it is reset when a gesture ends.
	 */
	private float mLastY = -1;

	// 调用方的滚动监听：列表滚动、布局时才回调，设置时不回调
	private OnScrollListener mScrollListener;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mHeaderReadyHeight = (int) (60 * density);
		int pad = (int) (10 * density);

		LinearLayout header = new LinearLayout(context);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent.setGravity(Gravity.CENTER);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderHint.setTextColor(Color.DKGRAY);
		mHeaderTime = new TextView(context);
		mHeaderTime.setTextColor(Color.GRAY);
		mHeaderTime.setTextSize(12);
		mHeaderContent.addView(mHeaderHint);
		mHeaderContent.addView(mHeaderTime);
		// Starting at height 0 hides the header; pulling changes only this height through its
		// layout params.
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Not selectable, so it cannot be clicked as a list item.
		addHeaderView(header, null, false);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setPadding(pad, pad, pad, pad);
		mFooterView.setTextColor(Color.DKGRAY);
		mFooterView.setText("加载更多");
		// Hidden until setPullLoadEnable(true).
		mFooterView.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		LinearLayout footer = new LinearLayout(context);
		footer.addView(mFooterView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
		// Registered through super so the overridden setOnScrollListener cannot replace it;
		// callbacks are forwarded to the caller's listener.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mScrollListener != null) {
					mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			// Disabling collapses the header immediately.
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling clears any loading state, so the footer can start a new load even while one
			// was running.
			mPullLoading = false;
			mFooterView.setText("加载更多");
			mFooterView.setVisibility(View.VISIBLE);
		} else {
			mFooterView.setVisibility(View.GONE);
		}
	}

	public void stopRefresh() {
		// Does nothing when no refresh is running, so extra calls are harmless.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderHint.setText("下拉刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setText("加载更多");
		}
	}

	/** 头部显示的上次刷新时间 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void startLoadMore() {
		// Prevents a second onLoadMore until stopLoadMore or setPullLoadEnable(true) clears the
		// flag.
		if (mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterView.setText("正在加载...");
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		// Relies on the layout params set in initWithContext.
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Clamps at zero, so pushing up past a closed header cannot give a negative height.
		mHeaderContent.getLayoutParams().height = Math.max(0, height);
		mHeaderContent.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the last Y when the first event seen is not ACTION_DOWN, so the next delta is not
		// measured from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Handles moves only at the top of the list and only while the header is open or the
			// finger moves down, so upward moves can shrink an open header.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				mHeaderHint.setText(getHeaderHeight() > mHeaderReadyHeight ? "松开刷新数据" : "下拉刷新");
				// Keeps the list pinned to the top while the header grows.
				setSelection(0);
				return true;
			}
			break;
		// Any other action ends the pull, including up, cancel and multi-touch pointer events,
		// because getAction keeps the pointer index bits.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& getHeaderHeight() > 0) {
				// Past the threshold the header stays at 60 dp while refreshing; otherwise it
				// collapses.
				if (getHeaderHeight() > mHeaderReadyHeight) {
					mPullRefreshing = true;
					mHeaderHint.setText("正在刷新...");
					setHeaderHeight(mHeaderReadyHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// Events not consumed above still reach ListView for normal scrolling and clicks.
		return super.onTouchEvent(ev);
	}

	/** 下拉刷新、加载更多的回调 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
