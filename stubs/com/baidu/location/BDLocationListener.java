/*
 * Stand-in for the Baidu location SDK (com.baidu.location): the listener a LocationClient answers
 * through. Written from the app's callers.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poi);
}
