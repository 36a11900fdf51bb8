/*
 * Stand-in for the AMap location SDK (com.amap.api.location): a location request hands on to
 * Android's LocationManager (last known fix of "network", then "gps" unless setGpsEnable(false),
 * then "passive") and Android's Geocoder for its address, and calls the listener on the main
 * looper with that fix. A request with minTime -1 answers once; otherwise it answers again every
 * minTime ms until removeUpdates/destroy. No fix known: no answer. Written from the app's callers.
 */
package com.amap.api.location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {

	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private final Context context;
	private boolean gpsEnable = true;
	private final List<Request> requests = new ArrayList<Request>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		Request request = new Request(minTime, listener);
		requests.add(request);
		HANDLER.post(request);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void removeUpdates(AMapLocationListener listener) {
		for (Request request : new ArrayList<Request>(requests)) {
			if (request.listener == listener) {
				cancel(request);
			}
		}
	}

	public void destroy() {
		for (Request request : new ArrayList<Request>(requests)) {
			cancel(request);
		}
	}

	private void cancel(Request request) {
		HANDLER.removeCallbacks(request);
		requests.remove(request);
	}

	private AMapLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		for (String p : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
				LocationManager.PASSIVE_PROVIDER }) {
			if (fix == null && (gpsEnable || !LocationManager.GPS_PROVIDER.equals(p))) {
				fix = lm.getLastKnownLocation(p);
			}
		}
		if (fix == null) {
			return null;
		}
		Address address = null;
		try {
			List<Address> list = new Geocoder(context, Locale.CHINA).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (list != null && !list.isEmpty()) {
				address = list.get(0);
			}
		} catch (IOException e) {
			// 没有地址：地址字段为空
		}
		return new AMapLocation(fix, address);
	}

	private class Request implements Runnable {
		final long minTime;
		final AMapLocationListener listener;

		Request(long minTime, AMapLocationListener listener) {
			this.minTime = minTime;
			this.listener = listener;
		}

		@Override
		public void run() {
			if (minTime > 0) {
				HANDLER.postDelayed(this, minTime);
			} else {
				requests.remove(this);
			}
			AMapLocation location = locate();
			if (location != null) {
				listener.onLocationChanged(location);
			}
		}
	}
}
