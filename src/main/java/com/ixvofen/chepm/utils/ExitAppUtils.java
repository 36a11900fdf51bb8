/*
 * Keeps a synchronized list of live activities in one eagerly created instance; addActivity
 * appends an entry and delActivity removes the first matching one.
 */
package com.ixvofen.chepm.utils;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开的 Activity 的栈。BaseActivity 与 Main 创建时记下自己，销毁时移除。
 */
public class ExitAppUtils {
	private static final ExitAppUtils instance = new ExitAppUtils();
	/**
	 * A LinkedList allows duplicates, so an Activity added twice needs two removals.
	 */
	private final List<Activity> activityList = new LinkedList<Activity>();

	private ExitAppUtils() {
	}

	public static ExitAppUtils getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public synchronized void delActivity(Activity activity) {
		activityList.remove(activity);
	}
}
