/*
 * A hidden panel that shows the SmileyMap images in a seven-column grid; tapping one replaces the
 * EditText's selection with that code rendered as a spannable. setEdtiText must supply the root
 * layout and the EditText before show or any tap, because both are used without null checks. show
 * sizes the panel to the keyboard height from SmileyPickerUtility, makes it visible and then hides
 * the soft keyboard, so the panel takes the keyboard's place.
 */
package com.ixvofen.chepm.smileypicker;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvofen.chepm.bean.timeline.TimeLineUtility;
import com.ixvofen.chepm.utils.SmileyPickerUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表情面板(初始隐藏)：占住软键盘的位置，点一个表情就把表情文字(显示为图片)插入到输入框的光标处。
 */
public class SmileyPicker extends LinearLayout {

	private EditText mEditText;
	private LinearLayout mRootLayout;
	private final List<String> codes;
	private final Map<String, Bitmap> pics;

	public SmileyPicker(Context context) {
		this(context, null);
	}

	public SmileyPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		pics = SmileyMap.getBitmaps(context);
		// The LinkedHashMap's key order becomes the grid order, so grid position n is the n-th
		// code in SmileyMap.
		codes = new ArrayList<String>(pics.keySet());
		// Each cell is 36dp square, for example 108 pixels at density 3.
		final int size = (int) (36 * getResources().getDisplayMetrics().density);
		GridView grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setGravity(Gravity.CENTER);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return codes.size();
			}

			@Override
			public String getItem(int position) {
				return codes.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = convertView != null ? (ImageView) convertView : new ImageView(getContext());
				// A recycled view gets its params and image set again, so a reused cell never
				// keeps an earlier emoticon.
				view.setLayoutParams(new AbsListView.LayoutParams(size, size));
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				view.setImageBitmap(pics.get(codes.get(position)));
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String code = codes.get(position);
				Editable text = mEditText.getText();
				// The selection is -1 when the field has no cursor; clamping it to 0 inserts at
				// the start instead of failing.
				int start = Math.max(mEditText.getSelectionStart(), 0);
				int end = Math.max(mEditText.getSelectionEnd(), 0);
				// Start may lie after end for a backward selection, so min and max put them in
				// order; a non-empty selection is replaced by the emoticon.
				text.replace(Math.min(start, end), Math.max(start, end),
						TimeLineUtility.convertNormalStringToSpannableString(code));
			}
		});
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// 平时隐藏，点表情按钮时 show()
		setVisibility(View.GONE);
	}

	public void setEdtiText(Activity activity, LinearLayout rootLayout, EditText editText) {
		this.mRootLayout = rootLayout;
		this.mEditText = editText;
	}

	/** 收起键盘，显示面板(高度同键盘)；showAnimation 时根布局的变化带动画 */
	public void show(Activity activity, boolean showAnimation) {
		mRootLayout.setLayoutTransition(showAnimation ? new LayoutTransition() : null);
		// This needs layout params already given by the parent; the height is set before the panel
		// becomes visible, so it opens at the keyboard's size.
		getLayoutParams().height = SmileyPickerUtility.getKeyboardHeight(activity);
		setVisibility(View.VISIBLE);
		requestLayout();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	public void hide(Activity activity) {
		setVisibility(View.GONE);
	}
}
