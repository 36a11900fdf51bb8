/*
 * Finds an Activity's content root, which is the parent of whatever setContentView placed.
 */
package com.ixvofen.chepm.utils;

import android.app.Activity;
import android.view.View;

public class AnimationUtils {
	/**
	 * 应用内容区域的根视图（android.R.id.content）
	 */
	public static View getAppContentView(Activity activity) {
		return activity.findViewById(android.R.id.content);
	}
}
