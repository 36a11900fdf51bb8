/*
 * Stand-in for ShareSDK (cn.sharesdk.framework), a third-party sign-in and share service: keeps
 * the app context and hands out the named platforms. Written from the app's callers.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private static Context context;

	public static void initSDK(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static Platform getPlatform(String name) {
		return new Platform(context, name);
	}

	public static Platform getPlatform(Context ctx, String name) {
		return new Platform(ctx.getApplicationContext(), name);
	}
}
