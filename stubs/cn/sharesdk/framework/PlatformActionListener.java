/*
 * Stand-in for ShareSDK (cn.sharesdk.framework): how a platform action (8 = get the user's info)
 * ends. Written from the app's callers.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
