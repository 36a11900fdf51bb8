/*
 * Stand-in for Xiaomi MiPush (com.xiaomi.mipush.sdk), a push service: there is no push here; the
 * device's alias is only kept, in SharedPreferences "mipush" ("alias"). Written from the app's
 * callers.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

	public static void setAlias(Context context, String alias, String category) {
		context.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit().putString("alias", alias).commit();
	}

	public static void unsetAlias(Context context, String alias, String category) {
		context.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit().remove("alias").commit();
	}
}
