/*
 * A CompoundButton drawn as a rounded track with a white round knob. onDraw reads isChecked to
 * pick the track colour and the knob's side, so a toggle only needs a redraw. The default size is
 * 52 by 30 dp, adjusted by the parent's specs through resolveSize.
 */
package com.ixvofen.chepm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：点击切换选中状态(CompoundButton 的 toggle)，画成圆角滑轨加圆形滑块，
 * 打开时滑块在右、滑轨为绿色，关闭时滑块在左、滑轨为灰色。
 */
public class SwitchButton extends CompoundButton {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable so that taps reach performClick, which in CompoundButton toggles the checked
		// state.
		setClickable(true);
		setFocusable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps the dp default unless the parent gives an exact or smaller size.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		track.set(0, 0, w, h);
		paint.setColor(isChecked() ? Color.rgb(76, 217, 100) : Color.rgb(200, 200, 200));
		// A corner radius of half the height makes both ends of the track fully round.
		canvas.drawRoundRect(track, h / 2, h / 2, paint);
		// Leaves a gap of one fifteenth of the height around the knob: for a height of 30, the
		// radius is 15 - 2 = 13.
		float radius = h / 2 - h / 15;
		// The knob centre sits half a height in from the chosen side, so it lines up with the
		// track's rounded end.
		float cx = isChecked() ? w - h / 2 : h / 2;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, h / 2, radius, paint);
	}
}
