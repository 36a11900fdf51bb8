/*
 * Stand-in for ShareSDK (cn.sharesdk.framework): the signed-in account of a platform on this
 * device: its generated user id, a user name made from it ("<platform>用户<first 6 of id>"),
 * gender "m", an icon on the platform's picture host (.../farm/<platform>/<id>.png), and the
 * sign-in token. Written from the app's callers.
 */
package cn.sharesdk.framework;

import android.content.SharedPreferences;

public class PlatformDb {

	final SharedPreferences sp;
	private final String platformName;

	PlatformDb(SharedPreferences sp, String platformName) {
		this.sp = sp;
		this.platformName = platformName;
	}

	public String getPlatformNname() {
		return platformName;
	}

	public String getUserId() {
		return sp.getString(platformName + ".userId", null);
	}

	public String getUserName() {
		String id = getUserId();
		return id == null ? null : platformName + "用户" + id.substring(0, 6);
	}

	public String getUserGender() {
		return "m";
	}

	public String getUserIcon() {
		return "http://m1.img.srcdd.com/farm/" + platformName + "/" + getUserId() + ".png";
	}

	String getToken() {
		return sp.getString(platformName + ".token", null);
	}

	/** 其它资料（如 description）：没有，为 "" */
	public String get(String key) {
		return "";
	}
}
