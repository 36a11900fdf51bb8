/*
 * Shows a red oval count badge over the top-right corner of another view. The constructor styles
 * the text, hides the badge and calls applyTo. applyTo puts a new FrameLayout in the target's
 * place, at the same index and with the same layout params. It then adds the target filling that
 * frame and the badge above it. If the target's parent has exactly two children and the second is
 * a BadgeView, that badge is swapped for this one instead. setBadgeMargin edits the same params
 * object later, and show and hide only toggle visibility.
 */
package com.ixvofen.chepm.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 提醒红点/数字角标。构造时把目标View换成一个FrameLayout，目标和角标都放进去，
 * 角标靠右上角，初始隐藏，show()/hide()切换。目标已有角标时替换它。
 */
public class BadgeView extends TextView {

	/**
	 * Kept after attaching so setBadgeMargin can change the margins and apply them again.
	 */
	private FrameLayout.LayoutParams badgeParams;

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		int pad = dip(3);
		setPadding(pad, 0, pad, 0);
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(Color.RED);
		setBackground(dot);
		setVisibility(View.GONE);
		applyTo(target);
	}

	private void applyTo(View target) {
		badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		// Margins are converted from dp to pixels: at density 2.0, dip(5) gives 10 px from the top
		// and right edges.
		badgeParams.setMargins(0, dip(5), dip(5), 0);
		// The target must already be attached to a ViewGroup parent; both the cast and the child
		// checks rely on that.
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent.getChildCount() == 2 && parent.getChildAt(1) instanceof BadgeView) {
			// 目标已有角标(列表行重新绑定时)：新角标替换旧角标
			parent.removeViewAt(1);
			parent.addView(this, badgeParams);
			return;
		}
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// The target is removed first so the frame can take its old index and layout params in the
		// parent.
		parent.removeView(target);
		FrameLayout container = new FrameLayout(getContext());
		parent.addView(container, index, lp);
		// The target fills the frame, so the frame keeps the size the target had; the badge, added
		// second, draws on top.
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, badgeParams);
	}

	/** 角标距目标右边、上边的距离(dp) */
	public void setBadgeMargin(int horizontal, int vertical) {
		badgeParams.setMargins(0, dip(vertical), dip(horizontal), 0);
		setLayoutParams(badgeParams);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private int dip(int dp) {
		// Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5, truncated to 5.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
}
