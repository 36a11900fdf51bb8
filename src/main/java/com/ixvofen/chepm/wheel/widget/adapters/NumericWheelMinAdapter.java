package com.ixvofen.chepm.wheel.widget.adapters;

import android.content.Context;

/**
 * 分钟滚轮：第 i 项显示 (min + i) × 5 分钟，例如 0..12 显示 00、05 … 60。
 * 调用方用 getCurrentItem() × 5 得到分钟数。
 */
public class NumericWheelMinAdapter extends NumericWheelAdapter {

	public NumericWheelMinAdapter(Context context, int minValue, int maxValue, String format) {
		super(context, minValue, maxValue, format);
	}

	@Override
	protected int getValue(int index) {
		return (minValue + index) * 5;
	}
}
