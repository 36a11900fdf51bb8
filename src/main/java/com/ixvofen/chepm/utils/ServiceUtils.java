/*
 * Checks whether a service class is running by scanning the ActivityManager's list of running
 * services.
 */
package com.ixvofen.chepm.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtils {
	/**
	 * 判断名为 className 的服务是否在运行
	 */
	public static boolean isServiceRunning(Context context, String className,
			ActivityManager activityManager) {
		List<ActivityManager.RunningServiceInfo> services = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			// The class name is compared exactly, so className must be the fully qualified name.
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
