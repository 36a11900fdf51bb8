/*
 * Measures the soft keyboard from the window's visible frame and remembers the last non-zero value
 * in a static field. This lets the emoticon panel take the same height while the keyboard is
 * hidden.
 */
package com.ixvofen.chepm.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 表情面板与软键盘的高度计算。键盘高度 = 屏幕高度 - 状态栏 - 窗口可见区域高度；
 * 键盘没有弹出时用上一次量到的高度，从没量到过就用 250dp。
 */
public class SmileyPickerUtility {

	private static int keyboardHeight;

	private static Rect getVisibleFrame(Activity activity) {
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect;
	}

	/** 当前弹出的键盘高度，没有弹出为 0 */
	private static int getShownKeyboardHeight(Activity activity) {
		Rect frame = getVisibleFrame(activity);
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		// A screen of 1920 with frame top 60 and frame height 1100 gives 760; without a keyboard
		// the frame reaches the bottom and the result is clamped to 0.
		return Math.max(0, screenHeight - frame.top - frame.height());
	}

	/** 表情面板的高度：与软键盘一样高 */
	public static int getKeyboardHeight(Activity activity) {
		int height = getShownKeyboardHeight(activity);
		if (height > 0) {
			keyboardHeight = height;
		}
		if (keyboardHeight > 0) {
			return keyboardHeight;
		}
		// The fallback is 250dp, for example 750 pixels at density 3.
		return (int) (250 * activity.getResources().getDisplayMetrics().density);
	}

	/** 除去状态栏和键盘(或表情面板)后留给内容的高度 */
	public static int getAppContentHeight(Activity activity) {
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		// With the numbers above, 1920 - 60 - 760 leaves 1100 for content.
		return screenHeight - getVisibleFrame(activity).top - getKeyboardHeight(activity);
	}

	public static void showKeyBoard(final EditText editText) {
		editText.requestFocus();
		// showSoftInput is posted so it runs after the focus change has been handled.
		editText.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}
		});
	}

	public static boolean isKeyBoardShow(Activity activity) {
		return getShownKeyboardHeight(activity) > 0;
	}

	/** 自定义标题栏的界面：标题栏在内容里，算法相同 */
	public static boolean isKeyBoardShowCustomTitle(Activity activity) {
		return isKeyBoardShow(activity);
	}
}
