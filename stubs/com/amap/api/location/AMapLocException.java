/*
 * Stand-in for the AMap location SDK (com.amap.api.location): the error state of a fix; the
 * stand-in only hands on real fixes, so the code is always 0 (no error). Written from the app's
 * callers.
 */
package com.amap.api.location;

public class AMapLocException {
	public int getErrorCode() {
		return 0;
	}
}
