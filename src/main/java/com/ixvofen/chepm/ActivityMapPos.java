/*
 * Shows one position as a marker on an AMap map, centred at zoom level 15, with the address text
 * above it. Each activity lifecycle callback is forwarded to the MapView, which needs them to
 * manage its own state and resources.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

/**
 * 在地图上显示一个位置：extras "lat"、"lng"（double）和 "address"。
 */
@SuppressLint("ResourceAsColor")
public class ActivityMapPos extends Activity {
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_pos);
		// Missing coordinate extras default to 0, so the marker then sits at latitude 0, longitude
		// 0.
		LatLng latlng = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
		((TextView) findViewById(R.id.tv_address)).setText(getIntent().getStringExtra("address"));
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mapView = (MapView) findViewById(R.id.map);
		// The MapView must receive onCreate with the saved state before getMap() is used.
		mapView.onCreate(savedInstanceState);
		AMap aMap = mapView.getMap();
		aMap.addMarker(new MarkerOptions().position(latlng));
		// The camera is first centred on the point, then zoomed separately to level 15.
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwarding the bundle lets the map restore its own state after recreation.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
