/*
 * A plain ImageView subclass whose two constructors cover creation from code and inflation from
 * XML with attributes.
 */
package com.ixvofen.chepm.support.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片浏览页的封面图。调用方只设置图片，所以就是普通ImageView。
 */
public class ClipImageView extends ImageView {

	public ClipImageView(Context context) {
		super(context);
	}

	public ClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
