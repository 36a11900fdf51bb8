/*
 * Displays a drawable through a matrix made of two parts: mBaseMatrix fits the drawable centered
 * in the view, and mSuppMatrix holds the user's zoom and pan, concatenated after it. Touches go to
 * a tap detector, which turns a confirmed single tap into performClick, and to a ScaleDragDetector
 * that reports pinch scaling and centroid drags back through OnGestureListener. Each scale or drag
 * changes mSuppMatrix, then checkAndDisplayMatrix pulls the image back so it is centered or
 * edge-to-edge before drawing. Setting an image or resizing the view rebuilds the base matrix and
 * discards any zoom and pan.
 */
package com.ixvofen.chepm.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.ixvofen.chepm.photoview.gestures.GestureDetector;
import com.ixvofen.chepm.photoview.gestures.OnGestureListener;

/**
 * 可缩放的ImageView：图片先按 FIT_CENTER 放进视图，双指缩放(1~3倍)，放大后可以拖动，
 * 单击交给 setOnClickListener 的监听。没有放大时横向拖动留给外面的ViewPager翻页。
 */
public class PhotoView extends ImageView implements OnGestureListener {

	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 3.0f;

	private final Matrix mBaseMatrix = new Matrix(); // 适应视图
	private final Matrix mSuppMatrix = new Matrix(); // 用户的缩放、拖动
	/**
	 * Reused output of base followed by supplementary, to avoid allocating a Matrix for every
	 * frame.
	 */
	private final Matrix mDrawMatrix = new Matrix();
	/**
	 * Scratch array for reading matrix entries in getScale.
	 */
	private final float[] mValues = new float[9];
	/**
	 * Screen bounds of the drawable after the last correction, which onDrag reads to detect edges.
	 */
	private final RectF mDisplayRect = new RectF();
	private final GestureDetector mScaleDragDetector;
	private final android.view.GestureDetector mTapDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type is needed for setImageMatrix to take effect.
		super.setScaleType(ScaleType.MATRIX);
		mScaleDragDetector = new ScaleDragDetector(context);
		mScaleDragDetector.setOnGestureListener(this);
		mTapDetector = new android.view.GestureDetector(context,
				new android.view.GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// onSingleTapConfirmed fires only once a double tap is ruled out, then
						// performClick runs the OnClickListener.
						return performClick();
					}
				});
		// At construction the size is 0, so only the matrices are reset; onSizeChanged computes
		// the real fit later.
		updateBaseMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView 的构造函数里也会调到这里，那时本类的字段还没初始化
		if (mScaleDragDetector != null) {
			updateBaseMatrix();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		updateBaseMatrix();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Resizing resets the user's zoom and pan because updateBaseMatrix also resets
		// mSuppMatrix.
		updateBaseMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// 放大状态下不让ViewPager抢走拖动
			getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
		}
		// Both detectors see every event; returning true keeps the rest of the gesture coming to
		// this view.
		mTapDetector.onTouchEvent(ev);
		mScaleDragDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		checkAndDisplayMatrix();
		RectF rect = mDisplayRect;
		// Dragging right with the left edge already at or inside the view, or left with the right
		// edge at or inside, means the image cannot move further, so the parent may take over and
		// page.
		boolean atEdge = (dx > 0 && rect.left >= 0) || (dx < 0 && rect.right <= getWidth());
		if (!mScaleDragDetector.isScaling() && atEdge) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		// 不做惯性滑动
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		float scale = getScale();
		// Clamps the resulting scale; for example, scale 2.8 with factor 1.2 would be 3.36, is
		// clamped to 3, and 3/2.8 ≈ 1.071 is applied about the focus point.
		float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
		getParent().requestDisallowInterceptTouchEvent(true);
		mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
		checkAndDisplayMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// Reads only the supplementary matrix; it is changed only by uniform scales and
		// translations, so X scale equals Y scale.
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * Fits the drawable inside the padded area, keeping its aspect ratio; for example, 2000x1000
	 * into 1000x1500 scales by 0.5 to 1000x500, offset 500 down. With no drawable or a zero size
	 * the base stays identity.
	 */
	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0
				&& d.getIntrinsicHeight() > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(getDrawMatrix());
	}

	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	/** 图片比视图小时居中，比视图大时不留白边 */
	private void checkAndDisplayMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(mDisplayRect);
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float deltaX = 0, deltaY = 0;
		// When the image is no taller than the view it is centered, e.g. height 500 in 1500 with
		// top 200 gives (1500-500)/2-200 = 300; when taller, any gap at the top or bottom is
		// closed.
		if (mDisplayRect.height() <= viewHeight) {
			deltaY = (viewHeight - mDisplayRect.height()) / 2 - mDisplayRect.top;
		} else if (mDisplayRect.top > 0) {
			deltaY = -mDisplayRect.top;
		} else if (mDisplayRect.bottom < viewHeight) {
			deltaY = viewHeight - mDisplayRect.bottom;
		}
		if (mDisplayRect.width() <= viewWidth) {
			deltaX = (viewWidth - mDisplayRect.width()) / 2 - mDisplayRect.left;
		} else if (mDisplayRect.left > 0) {
			deltaX = -mDisplayRect.left;
		} else if (mDisplayRect.right < viewWidth) {
			deltaX = viewWidth - mDisplayRect.right;
		}
		// The correction goes into mSuppMatrix so it persists, and the rect is shifted to match so
		// later reads see the corrected bounds.
		mSuppMatrix.postTranslate(deltaX, deltaY);
		mDisplayRect.offset(deltaX, deltaY);
		setImageMatrix(getDrawMatrix());
	}

	/**
	 * 把触摸事件变成缩放(ScaleGestureDetector)和拖动(所有手指的中点移动超过 touch slop 后)。
	 */
	private static class ScaleDragDetector implements GestureDetector {

		private final ScaleGestureDetector mScaleDetector;
		private final float mTouchSlop;
		private OnGestureListener mListener;
		private float mLastX, mLastY;
		private boolean mIsDragging;

		ScaleDragDetector(Context context) {
			mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			mScaleDetector = new ScaleGestureDetector(context,
					new ScaleGestureDetector.SimpleOnScaleGestureListener() {
						@Override
						public boolean onScale(ScaleGestureDetector detector) {
							float factor = detector.getScaleFactor();
							// A NaN or infinite factor is dropped so it cannot corrupt the matrix.
							if (Float.isNaN(factor) || Float.isInfinite(factor)) {
								return false;
							}
							mListener.onScale(factor, detector.getFocusX(), detector.getFocusY());
							return true;
						}
					});
		}

		@Override
		public boolean isScaling() {
			return mScaleDetector.isInProgress();
		}

		@Override
		public void setOnGestureListener(OnGestureListener listener) {
			mListener = listener;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			mScaleDetector.onTouchEvent(ev);
			int action = ev.getActionMasked();
			// 抬起的那根手指不算进中点
			int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
			float sumX = 0, sumY = 0;
			int count = 0;
			for (int i = 0; i < ev.getPointerCount(); i++) {
				if (i != skip) {
					sumX += ev.getX(i);
					sumY += ev.getY(i);
					count++;
				}
			}
			// count is at least one, since ACTION_POINTER_UP always carries two or more pointers
			// and the other actions skip none.
			float x = sumX / count;
			float y = sumY / count;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mIsDragging = false;
				mLastX = x;
				mLastY = y;
				break;
			// Changing the finger count moves the centroid, so the reference point is reset
			// instead of reporting that jump as a drag.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				mLastX = x;
				mLastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = x - mLastX;
				float dy = y - mLastY;
				if (!mIsDragging) {
					// Before dragging starts, the reference point stays at the down position, so
					// the distance is cumulative; with a slop of 16, moves of 10 and then 8 reach
					// 18 and the whole 18-pixel delta is sent as the first drag.
					mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
				}
				if (mIsDragging) {
					mListener.onDrag(dx, dy);
					mLastX = x;
					mLastY = y;
				}
				break;
			default:
				break;
			}
			return true;
		}
	}
}
