/*
 * Reads the CHANNEL meta-data value from the app's manifest.
 */
package com.ixvofen.chepm.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaDataUtils {
	/**
	 * 渠道号：清单文件 application 下 meta-data "CHANNEL" 的值，没有时为 ""
	 */
	public static String getChannelCode(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// A numeric meta-data value is stored as a number, so String.valueOf turns it into
			// text; 1001 becomes "1001".
			if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
				return String.valueOf(info.metaData.get("CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
}
