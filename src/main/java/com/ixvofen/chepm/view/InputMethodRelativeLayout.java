/*
 * Only declares the size-change callback interface; the class itself holds no layout code or
 * state.
 */
package com.ixvofen.chepm.view;

/**
 * 根布局的软键盘监听：软键盘弹出/收起使高度变化时通知监听者(true 为键盘弹出)。
 */
public class InputMethodRelativeLayout {

	public interface OnSizeChangedListenner {
		void onSizeChange(boolean keyboardShown, int w, int h);
	}
}
