/*
 * Restarts the record-posting service when a saved preference says an earlier voice report was
 * left unposted.
 */
package com.ixvofen.chepm.utils;

import android.content.Context;
import android.content.Intent;

import com.ixvofen.chepm.app.AppConfig;

public class LoginUtils {
	/**
	 * 检查未发布的上报车拍
	 * 
	 * @param context
	 */
	public static void checkUnPostRecord(Context context) {
		boolean unpost = AppConfig.getSharedPreferences(context).getBoolean(
				"unpost_record_chepm", false);
		if (unpost) {
			// setPackage limits the action intent to this app, which newer Android versions
			// require for startService. The extras give empty address and coordinates and the
			// voice path relative to storage that RecordUtils also uses.
			Intent intent = new Intent(
					"com.ixvofen.chepm.service.PostRecordService");
			intent.setPackage(context.getPackageName());
			intent.putExtra("address", "");
			intent.putExtra("lat", "");
			intent.putExtra("lot", "");
			intent.putExtra("uri", "ChePM/Voice/voice.amr");
			context.startService(intent);
		}
	}
}
