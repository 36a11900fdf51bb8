/*
 * Stand-in for ShareSDK (cn.sharesdk.framework): a sign-in platform (SinaWeibo, QZone, Wechat).
 * There is no remote service: showUser signs in at once to this device's account on the platform
 * (made the first time, with a generated id kept in SharedPreferences "sharesdk", so it stays the
 * same) and completes on the main looper through the PlatformActionListener with action 8.
 * removeAccount signs out. Written from the app's callers.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class Platform {

	/** 获取用户资料 */
	public static final int ACTION_USER_INFOR = 8;

	private final String name;
	private final PlatformDb db;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.name = name;
		this.db = new PlatformDb(context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE), name);
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disabled) {
	}

	public void showUser(String account) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = db.sp;
				if (sp.getString(name + ".userId", null) == null) {
					sp.edit().putString(name + ".userId", UUID.randomUUID().toString().replace("-", "")).commit();
				}
				sp.edit().putString(name + ".token", UUID.randomUUID().toString()).commit();
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_USER_INFOR, new HashMap<String, Object>());
				}
			}
		});
	}

	public boolean isValid() {
		return db.getToken() != null;
	}

	public void removeAccount() {
		db.sp.edit().remove(name + ".token").commit();
	}
}
