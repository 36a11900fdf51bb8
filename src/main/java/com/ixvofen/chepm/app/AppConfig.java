/*
 * Reads and writes user state in the app's default SharedPreferences: current and previous user
 * IDs, which read as -1 when never stored, and a flag marking user info as updated.
 */
package com.ixvofen.chepm.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppConfig {

	public static final String LOGIN_STATUS = "isLogin";
	public static final String UID = "user_id";
	public static final String UID_OLD = "user_id_old";

	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * 获取用户ID
	 */
	public static int getUid(SharedPreferences sp) {
		return sp.getInt(AppConfig.UID, -1);
	}
	public static int getOldUid(SharedPreferences sp) {
		return sp.getInt(AppConfig.UID_OLD, -1);
	}
	/**
	 * 是否更新了用户信息 
	 */
	public static boolean isUserInfoUpdate(SharedPreferences sp){
		// The key is a literal, not one of the constants above; reads false until updateUserInfo
		// runs.
		return sp.getBoolean("isUserInfoUpdate", false);
	}

	public static void updateUserInfo(SharedPreferences sp){
		// commit writes synchronously, so the flag is stored on return; nothing here resets it to
		// false.
		sp.edit().putBoolean("isUserInfoUpdate", true).commit();
	}
}
