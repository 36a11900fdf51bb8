/*
 * Adapter for the integers from minValue to maxValue inclusive, given both as strings and as
 * centred black TextViews for a wheel. getValue maps an index to its number and is the one hook
 * subclasses change. getItem formats that number, and the view methods reuse a given TextView or
 * build a new one. The observer methods do nothing, so the items are fixed for the adapter's life.
 */
package com.ixvofen.chepm.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvofen.chepm.wheel.widget.WheelAdapter;

/**
 * 数字滚轮的适配器：第 i 项是 min + i 的数字(按 format 格式化)。
 */
public class NumericWheelAdapter implements WheelViewAdapter, WheelAdapter {

	private final Context context;
	protected final int minValue;
	protected final int maxValue;
	/**
	 * An optional String.format pattern applied to each value; null means plain decimal.
	 */
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	protected NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	/** 第 index 项对应的数值 */
	protected int getValue(int index) {
		// Index 0 is minValue: for the range 1..12, index 11 gives 12.
		return minValue + index;
	}

	@Override
	public String getItem(int index) {
		int value = getValue(index);
		// A pattern such as "%02d" turns 5 into "05"; without a pattern the plain decimal is used.
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount() {
		// Inclusive on both ends: min 0 and max 59 give 60 items.
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Compares only the lengths of the first and last labels: for 1..12, "1" and "12" give 2.
		return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// A recycled view is cast to TextView, so convertView must be one this adapter made.
		TextView view = convertView != null ? (TextView) convertView : newTextView();
		view.setText(getItem(index));
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView view = convertView != null ? (TextView) convertView : newTextView();
		// Blank rows use the same styled TextView as real items, just with no text.
		view.setText("");
		return view;
	}

	private TextView newTextView() {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		// setTextSize(float) takes scaled pixels, so this is 24 sp.
		view.setTextSize(24);
		view.setTextColor(Color.BLACK);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// 数据不会变化
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
