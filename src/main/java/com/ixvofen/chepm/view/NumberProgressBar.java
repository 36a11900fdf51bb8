/*
 * Draws a thick blue progress line with the percentage text at its reached end, followed by a thin
 * grey line to the right edge. setProgress clamps the value and redraws. onMeasure sizes the
 * height from the text size. onDraw lays out the three parts from left to right inside the
 * padding.
 */
package com.ixvofen.chepm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向进度条，已完成部分后面跟着百分比数字。进度 0..100，超出按 100 算。
 */
public class NumberProgressBar extends View {

	/**
	 * Progress is a percentage, so the full bar is 100.
	 */
	private static final int MAX = 100;
	private int progress;
	private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumberProgressBar(Context context) {
		this(context, null);
	}

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		reachedPaint.setColor(Color.rgb(66, 145, 241));
		reachedPaint.setStrokeWidth(2 * density);
		unreachedPaint.setColor(Color.rgb(204, 204, 204));
		unreachedPaint.setStrokeWidth(1 * density);
		textPaint.setColor(Color.rgb(66, 145, 241));
		textPaint.setTextSize(10 * density);
	}

	public void setProgress(int progress) {
		// Clamps to 0..100: 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(progress, MAX));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// One and a half text heights plus vertical padding. At density 2 the text is 20 px, so
		// the content height is 30 px.
		int height = (int) (textPaint.getTextSize() * 1.5f) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = progress + "%";
		float textWidth = textPaint.measureText(text);
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float centerY = getHeight() / 2f;
		// The text's width is reserved first so the label still fits at 100%. With a content width
		// of 200, text width 30 and progress 50, the line ends 85 px after the left padding.
		float reachedEnd = left + (right - left - textWidth) * progress / MAX;
		// At 0% no blue line is drawn and the text starts at the left padding.
		if (progress > 0) {
			canvas.drawLine(left, centerY, reachedEnd, centerY, reachedPaint);
		}
		// Shifting by half of descent plus ascent centres the glyphs vertically on the line.
		float textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, reachedEnd, textY, textPaint);
		float unreachedStart = reachedEnd + textWidth;
		// At 100% the text ends exactly at the right edge, so the grey line is skipped.
		if (unreachedStart < right) {
			canvas.drawLine(unreachedStart, centerY, right, centerY, unreachedPaint);
		}
	}
}
