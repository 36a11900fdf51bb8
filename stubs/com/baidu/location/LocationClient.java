/*
 * Stand-in for the Baidu location SDK (com.baidu.location): start() asks the AMap stand-in for one
 * fix (Android's LocationManager and Geocoder) and hands its city and address to the registered
 * listeners on the main looper; no fix known: no answer. Written from the app's callers.
 */
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		LocationManagerProxy.getInstance(context).requestLocationData("lbs", -1, 0, new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				BDLocation bdLocation = new BDLocation(location.getCity(), location.getAddress());
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(bdLocation);
				}
			}

			@Override
			public void onLocationChanged(Location location) {
			}
		});
	}
}
