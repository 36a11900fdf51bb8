/*
 * A plain ImageView subclass with only the two standard constructors and no behaviour of its own.
 */
package com.ixvofen.chepm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 显示GIF页面的ImageView。调用方只给它设置位图(setImageBitmap)，所以这里就是普通ImageView。
 */
public class PowerImageView extends ImageView {

	public PowerImageView(Context context) {
		super(context);
	}

	public PowerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
