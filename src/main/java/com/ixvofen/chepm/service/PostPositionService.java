/*
 * Reports the user's location to the server about once an hour. onStartCommand loads preferences
 * and the cache, then schedules task on a daemon Timer to run at once and every 3,600,000 ms.
 * While the location_timer preference is true (the default), each run asks the AMap proxy for a
 * network location with this service as listener. Each AMapLocation that arrives goes to the
 * handler with a one-second delay. The handler caches its city code under city_code and posts the
 * latitude, longitude and address with the user id. sp and mCache must be set before the task or
 * handler reads them, and the order of steps in onStartCommand ensures this.
 */
package com.ixvofen.chepm.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.utils.ACache;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class PostPositionService extends Service implements AMapLocationListener{

	private double lat;
	/**
	 * lot holds the longitude, which is sent as "lng".
	 */
	private double lot;
	private String address;
	private SharedPreferences sp;
	private LocationManagerProxy mLocationManagerProxy;
	private boolean startTimer;
	private ACache mCache;

	private static final String TAG = "PostPositionService";
	private static final int UPDATE_POSITION = 1;
	
	private IBinder binder = new LocalBinder();
	
	public class LocalBinder extends Binder {
		PostPositionService getService() {
			return PostPositionService.this;
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be an AMapLocation. The city code is cached for every message, before
			// the switch on what.
			AMapLocation amapLocation = (AMapLocation) msg.obj;
			String cityCode = amapLocation.getCityCode();
			mCache.put("city_code", cityCode);
			switch (msg.what) {
			case UPDATE_POSITION:
				updateLocation(amapLocation);
				break;
			}
		}
		
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sp = AppConfig.getSharedPreferences(getApplicationContext());
		mCache = ACache.get(getApplicationContext());
		// Runs first at once, then every 1000*60*60 = 3,600,000 ms (one hour). This call must
		// happen only once per service instance, because Timer.schedule throws
		// IllegalStateException for a TimerTask that is already scheduled.
		timer.schedule(task, 0, 1000 * 60 * 60);
		Log.i(TAG, "Service Run");
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void updateLocation(AMapLocation amapLocation) {
		Log.i(TAG, "getLocation Success");
		address = amapLocation.getAddress();
		lat = amapLocation.getLatitude();
		lot = amapLocation.getLongitude();
		int userId = AppConfig.getUid(sp);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", userId + "");
		// Coordinates are sent as their default Java double strings.
		params.put("lat", lat + "");
		params.put("lng", lot + "");
		params.put("address", address);
		client.post("https://app-server.example/api/?do=update_user_location", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Log.i(TAG, "updateLocation Success");
						super.onSuccess(statusCode, headers, responseBody);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.i(TAG, "updateLocation Failure");
						super.onFailure(statusCode, headers, responseBody,
								error);
					}

				});
	}
	
	private void initLocation(){
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// Uses the network provider only, and GPS is disabled right after. Each timer run gets the
		// proxy again and makes a new request.
		mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
		mLocationManagerProxy.setGpsEnable(false);
	}

	/**
	 * true makes this a daemon timer thread, so the timer alone does not keep the JVM alive.
	 */
	Timer timer = new Timer(true);
	
	/**
	 * The android.location callbacks from the listener interface are left empty; only the
	 * AMapLocation overload does any work.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
		
	}

	@Override
	public void onProviderDisabled(String arg0) {
		
	}

	@Override
	public void onProviderEnabled(String arg0) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle arg2) {
		
	}

	TimerTask task = new TimerTask(){
		@Override
		public void run() {
			// The flag defaults to true when location_timer was never stored.
			startTimer = sp.getBoolean("location_timer", true);
			if(startTimer){
				initLocation();
			}
		}
	};

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A null location is ignored. Any other location reaches the handler after 1000 ms, and
		// the handler then posts it.
		if (amapLocation != null) {
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_POSITION;
			msg.obj = amapLocation;
			handler.sendMessageDelayed(msg, 1000);
		}
	}
}
