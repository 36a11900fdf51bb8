/*
 * An EditText that shows a clear icon in the right compound-drawable slot only while it has focus
 * and text, and empties the text when a touch is released over that icon. The icon is the right
 * drawable set in XML or, failing that, a platform close icon, sized to the text size. Focus and
 * text callbacks both recompute the icon's visibility through setClearIconVisible.
 * setShakeAnimation plays a short horizontal shake on demand.
 */
package com.ixvofen.chepm.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

/**
 * 带清除图标的输入框：有焦点且有内容时右侧显示清除图标，点击图标清空内容。
 * setShakeAnimation() 让输入框左右晃动(内容为空时提醒)。
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Index 2 of getCompoundDrawables is the right-hand drawable; it is taken once here and
		// that slot is then managed by this class.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		}
		int size = (int) getTextSize();
		// Compound drawables need bounds before setCompoundDrawables can show them; a square of
		// the text size keeps the icon in scale with the text.
		mClearDrawable.setBounds(0, 0, size, size);
		// Starts hidden because a new field has no focus yet.
		setClearIconVisible(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit area is the strip between the right padding and the icon's left edge:
		// getTotalPaddingRight includes the drawable's width, getPaddingRight does not.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()
				&& event.getX() < getWidth() - getPaddingRight()) {
			setText("");
		}
		// The event still goes to the superclass so cursor placement and focus handling run as
		// usual.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setClearIconVisible(focused && length() > 0);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// 父类构造时也会回调这里，那时图标还没有准备好
		if (mClearDrawable != null) {
			setClearIconVisible(hasFocus() && text.length() > 0);
		}
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		// Left, top and bottom drawables are passed back unchanged, so only the right slot is
		// toggled.
		setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
	}

	/** 左右晃动 */
	public void setShakeAnimation() {
		// Moves up to 10 px right and back; the cycle interpolator repeats this five times within
		// the one-second duration.
		Animation shake = new TranslateAnimation(0, 10, 0, 0);
		shake.setInterpolator(new CycleInterpolator(5));
		shake.setDuration(1000);
		startAnimation(shake);
	}
}
