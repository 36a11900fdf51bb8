/*
 * Draws a "GIF" badge in the bottom-right corner over the image while the flag is set; setGifFlag
 * invalidates the view, so the badge appears or disappears on the next draw.
 */
package com.ixvofen.chepm.support.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 动态列表里的单张图片。setGifFlag(true) 时右下角标出“GIF”；setClickAble 设置能否点击。
 */
public class TimeLineImageView extends ImageView {

	private boolean gifFlag;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TimeLineImageView(Context context) {
		this(context, null);
	}

	public TimeLineImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The badge text is 10dp, for example 30 pixels at density 3, which also makes the padding
		// 10 pixels.
		paint.setTextSize(10 * getResources().getDisplayMetrics().density);
	}

	public void setClickAble(boolean clickAble) {
		setClickable(clickAble);
	}

	public void setGifFlag(boolean gifFlag) {
		this.gifFlag = gifFlag;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (gifFlag) {
			float pad = paint.getTextSize() / 3;
			float textWidth = paint.measureText("GIF");
			float right = getWidth();
			float bottom = getHeight();
			paint.setColor(Color.argb(160, 0, 0, 0));
			// A dark translucent box the size of the text plus padding on each side, anchored to
			// the view's bottom-right corner.
			canvas.drawRect(right - textWidth - 2 * pad, bottom - paint.getTextSize() - 2 * pad, right, bottom, paint);
			paint.setColor(Color.WHITE);
			// The baseline sits above the bottom padding by the font's descent, so descenders stay
			// inside the box.
			canvas.drawText("GIF", right - textWidth - pad, bottom - pad - paint.descent(), paint);
		}
	}
}
