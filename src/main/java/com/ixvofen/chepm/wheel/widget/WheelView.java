/*
 * A vertical picker that draws adapter views around a current index, which the user changes by
 * dragging. Touch events drive the state. A drag past the touch slop starts scrolling, and
 * doScroll folds the running offset into whole-item steps through setCurrentItem. Release or
 * cancel calls finishScrolling to snap to the nearest item. A release without a drag is mapped to
 * an item and reported as a click. currentItem and scrollingOffset together form the scroll
 * position, and item views are cached per drawing slot so every frame reuses them.
 */
package com.ixvofen.chepm.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixvofen.chepm.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：当前项画在中间两条线之间，上下拖动换项，松手对齐到最近的一项；
 * 点击某一项通知 OnWheelClickedListener。当前项改变、开始/结束拖动时通知相应的监听者。
 */
public class WheelView extends View {

	/**
	 * The measured height holds five item heights.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	/**
	 * Computed lazily by getItemHeight; 0 means not yet measured, and setViewAdapter resets it.
	 */
	private int itemHeight;
	private int scrollingOffset; // 正数表示内容向下移
	private boolean isScrolling;
	private float downY, lastY;
	/**
	 * How far in pixels a finger must move before a touch counts as a drag.
	 */
	private final int touchSlop;
	private final Paint linePaint = new Paint();

	// 画每个可见位置时复用的 View
	private final SparseArray<View> itemViews = new SparseArray<View>();
	/**
	 * Blank views for positions past either end are cached apart from item views, so one kind is
	 * never passed to the adapter as convertView for the other.
	 */
	private final SparseArray<View> emptyViews = new SparseArray<View>();

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		linePaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		// Cached views and the item height belong to the old adapter, so they are dropped before
		// the next measure and draw.
		itemViews.clear();
		emptyViews.clear();
		itemHeight = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// A missing adapter or an index outside the range is ignored, and the offset is left as it
		// was.
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
			return;
		}
		// Any partial drag offset is dropped here; doScroll saves and restores it around its call.
		scrollingOffset = 0;
		// Listeners fire only on a real change, with the old and the new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
		invalidate();
	}

	/** animated 被忽略：直接跳到该项 */
	public void setCurrentItem(int index, boolean animated) {
		setCurrentItem(index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/**
	 * slot is the drawing position counted from the top, and each slot keeps its own view. Indices
	 * beyond either end get the adapter's empty item, so the wheel shows blanks past its ends.
	 */
	private View getItemView(int index, int slot) {
		if (index < 0 || index >= viewAdapter.getItemsCount()) {
			View view = viewAdapter.getEmptyItem(emptyViews.get(slot), null);
			emptyViews.put(slot, view);
			return view;
		}
		View view = viewAdapter.getItem(index, itemViews.get(slot), null);
		itemViews.put(slot, view);
		return view;
	}

	private int getItemHeight() {
		if (itemHeight == 0) {
			// The first item stands in for every row, so all items are assumed to share its
			// height.
			View view = getItemView(0, 0);
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The item's natural height plus 10 dp of spacing: a 32 px text view at density 2
			// gives 52.
			itemHeight = view.getMeasuredHeight() + (int) (10 * getResources().getDisplayMetrics().density);
		}
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// The width allowance is twice the last item's natural width, plus horizontal padding.
		View view = getItemView(viewAdapter.getItemsCount() - 1, 0);
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width = view.getMeasuredWidth() * 2 + getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		int h = getItemHeight();
		int width = getWidth();
		// top is the upper edge of the centre row, and both divider lines are drawn from it.
		int top = getHeight() / 2 - h / 2;
		// Enough rows are drawn to cover half the view plus one spare for the drag offset. A
		// height of 260 with 52 px items gives half = 3, so seven rows from -3 to +3.
		int half = getHeight() / h / 2 + 1;
		for (int i = -half; i <= half; i++) {
			// i + half runs from 0 to 2 * half and picks the cached view for that slot.
			View view = getItemView(currentItem + i, i + half);
			// Views are drawn straight onto the canvas and are never added as children, so each
			// one is measured and laid out at full width and one item height on every frame.
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			view.layout(0, 0, width, h);
			canvas.save();
			// Rows are placed relative to the centre row and shifted together by the drag offset.
			canvas.translate(0, top + i * h + scrollingOffset);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, top, width, top, linePaint);
		canvas.drawLine(0, top + h, width, top + h, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even when disabled or empty, so views underneath never get them.
		if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			// Stops scrolling parents from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isScrolling && Math.abs(event.getY() - downY) > touchSlop) {
				isScrolling = true;
				// lastY restarts at the point where the drag is recognised, so the slop distance
				// is not applied as a jump.
				lastY = event.getY();
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			if (isScrolling) {
				// Each move passes only the change since the previous move; doScroll keeps the
				// running total.
				doScroll((int) (event.getY() - lastY));
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!isScrolling) {
				int h = getItemHeight();
				// Rounds the release point's distance from the centre to whole items. With 52 px
				// items, a tap 70 px below the centre gives (70 + 26) / 52 = 1, the next item; 20
				// px gives 0, the current one.
				int distance = (int) event.getY() - getHeight() / 2;
				int items = (distance + (distance > 0 ? h / 2 : -h / 2)) / h;
				int index = currentItem + items;
				// Taps on the blank rows past either end are not reported.
				if (index >= 0 && index < viewAdapter.getItemsCount()) {
					for (OnWheelClickedListener listener : clickingListeners) {
						listener.onItemClicked(this, index);
					}
				}
				break;
			}
			finishScrolling();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (isScrolling) {
				finishScrolling();
			}
			break;
		}
		return true;
	}

	private void doScroll(int delta) {
		int h = getItemHeight();
		int count = viewAdapter.getItemsCount();
		scrollingOffset += delta;
		// Integer division truncates toward zero. With 52 px items, an offset of 60 moves one item
		// and leaves 8, and -60 moves one item the other way and leaves -8.
		int items = scrollingOffset / h;
		// A positive offset moves to earlier items; pos is clamped to the ends of the list.
		int pos = Math.max(0, Math.min(count - 1, currentItem - items));
		// Only the items actually moved are taken off, so at an end the leftover offset stays and
		// is then limited below.
		scrollingOffset -= (currentItem - pos) * h;
		// 到头后最多再拉半项
		if ((pos == 0 && scrollingOffset > 0) || (pos == count - 1 && scrollingOffset < 0)) {
			// With 52 px items the overshoot at an end stays within -26..26.
			scrollingOffset = Math.max(-h / 2, Math.min(h / 2, scrollingOffset));
		}
		// setCurrentItem resets the offset to 0, so the partial offset is saved and put back
		// afterwards.
		int offset = scrollingOffset;
		setCurrentItem(pos);
		scrollingOffset = offset;
		invalidate();
	}

	/** 松手后对齐到离中间最近的一项 */
	private void finishScrolling() {
		int h = getItemHeight();
		int target = currentItem;
		// More than half an item of offset moves one item. With 52 px items an offset of 27 snaps
		// to the previous item, while 26 stays.
		if (scrollingOffset > h / 2) {
			target = currentItem - 1;
		} else if (scrollingOffset < -h / 2) {
			target = currentItem + 1;
		}
		// Cleared so the next move has to pass the touch slop again before a new drag starts.
		isScrolling = false;
		// Clamping keeps the snap target inside 0..count-1.
		setCurrentItem(Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, target)));
		scrollingOffset = 0;
		invalidate();
		// Scroll listeners hear the finish only after the final index and the zero offset are set.
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingFinished(this);
		}
	}
}
