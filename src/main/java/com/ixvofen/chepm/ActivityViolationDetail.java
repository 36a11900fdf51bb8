/*
 * Shows one traffic violation for one car, with an optional map pin at the violation's location.
 * initData reads the Serializable "car" and "violation" extras from the intent and fills the text
 * views. It shows the brand image only when the car has a brand id. It places the map pin only
 * when both coordinates are non-zero. The MapView must receive each activity lifecycle call, which
 * is why onCreate, onResume, onPause, onSaveInstanceState and onDestroy all forward to it. Once
 * the map has loaded, onMapLoaded centres the camera on the stored latlng.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.bean.Violation;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

public class ActivityViolationDetail extends Activity implements com.amap.api.maps.LocationSource,
		AMap.OnMarkerClickListener, AMap.OnMapLoadedListener,
        com.amap.api.maps.AMap.InfoWindowAdapter {
	private AMap aMap;
	private MapView mapView;
	private ImageView iv_brand;
	private TextView tv_car_no, cost, fen;
	private TextView tv_brand_name;
	private TextView violation_time;
	private TextView violation_address;
	private TextView violation_content;
	private TextView deal_detail, pay_detail;
	private Marker marker1;
	private Button bt_back;
	/**
	 * Set only in initData when both coordinates are non-zero; onMapLoaded reads it.
	 */
	private LatLng latlng;
	private ACache mCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_violation_detail);

		mCache = ACache.get(getApplicationContext());

		mapView = (MapView) findViewById(R.id.map);
		// mapView must get the saved state before getMap is called later in init.
		mapView.onCreate(savedInstanceState);
		this.initView();
		this.initData();
	}

	private void initView() {
		iv_brand = (ImageView) this.findViewById(R.id.iv_brand);
		tv_car_no = (TextView) this.findViewById(R.id.car_no);
		tv_brand_name = (TextView) this.findViewById(R.id.tv_brand_name);
		violation_time = (TextView) this.findViewById(R.id.violation_time);
		violation_address = (TextView) this.findViewById(R.id.violation_address);
		violation_content = (TextView) this.findViewById(R.id.violation_content);
		deal_detail = (TextView) this.findViewById(R.id.deal_detail);
		cost = (TextView) this.findViewById(R.id.cost);
		fen = (TextView) this.findViewById(R.id.fen);
		// 后退事件监听器==========
		bt_back = (Button) this.findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityViolationDetail.this.finish();
			}
		});
	}

	private void initData() {
		Bundle bundle = this.getIntent().getExtras();
		// Both extras must be present: a missing car or violation would fail at the first getter
		// call below.
		Car car = (Car) bundle.getSerializable("car");
		Violation violation = (Violation) bundle
				.getSerializable("violation");
		String car_no = car.getCar_no();
		if (StringUtils.isEmpty(car_no)) {
			// "未知" means unknown and is shown when the car has no plate number.
			tv_car_no.setText("未知");
		} else {
			tv_car_no.setText(car.getCar_no());
		}

		String name = StringUtils.getBrandString(getApplicationContext(),
				car.getBrand_id(), car.getModel_id());
		tv_brand_name.setText(name);

		InputStream is;
		try {
			// A brand id of 0 means no brand was chosen, so the three assets are only read when
			// there is an image to resolve.
			if (car.getBrand_id() != 0) {
				is = this.getResources().getAssets().open("car_models.txt");
				String modelMapJsonStr = StringUtils.toConvertString(is);

				is = this.getResources().getAssets().open("car_brands.txt");
				String brandJsonStr = StringUtils.toConvertString(is);

				is = this.getResources().getAssets()
						.open("model_list_json.txt");
				String modelListJsonStr = StringUtils.toConvertString(is);

				Bitmap brandBitmap = StringUtils.getBrandBitmap(
						getApplicationContext(), mCache, car.getBrand_id(),
						car.getModel_id(), modelListJsonStr, brandJsonStr,
						modelMapJsonStr);
				if (brandBitmap != null)
					iv_brand.setImageBitmap(brandBitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		violation_time.setText(violation.getDate());
		violation_address.setText(violation.getArea());
		violation_content.setText(violation.getAct());

		// A handled value of 0 shows "未处理" (not handled); any other value shows "已处理" (handled).
		if (violation.getHandled() == 0) {
			deal_detail.setText("未处理");
		} else {
			deal_detail.setText("已处理");
		}
		// Amounts get unit suffixes: a money value of 200 and fen of 3 show as "200元" and "3分".
		cost.setText(violation.getMoney()+"元");
		fen.setText(violation.getFen()+"分");

		double mLongitude = violation.getLng();
		double mLatitude = violation.getLat();

		// A zero on either axis is treated as "no location", and the whole map is hidden instead
		// of pinning (0, 0).
		if (mLongitude == 0.0d || mLatitude == 0.0d) {
			mapView.setVisibility(View.GONE);
		} else {
			latlng = new LatLng(mLatitude, mLongitude);
			init(latlng, violation.getArea());
		}
	}

	private void addMarkerToMap(LatLng l, String address) {
		marker1 = aMap.addMarker(new MarkerOptions()
				.position(l)
				.icon(BitmapDescriptorFactory
						.defaultMarker(210.0F))
				.perspective(true).draggable(true));
        // Opens the pin's info window right away; both InfoWindowAdapter methods return null.
        marker1.showInfoWindow();
	}

	private void init(LatLng latlng, String address) {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		setUpMap(latlng, address);
	}

	private void setUpMap(LatLng latlng, String address) {
		aMap.setLocationSource(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		// Uses the numeric location-type constant 1 directly.
		aMap.setMyLocationType(1);
		// The load listener is only registered here, which runs only after latlng has been set, so
		// onMapLoaded always has a position to centre on.
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setInfoWindowAdapter(this);
		addMarkerToMap(latlng, address);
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
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void activate(com.amap.api.maps.LocationSource.OnLocationChangedListener arg0) {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		return false;
	}

    @Override
    public void onMapLoaded() {
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
        // Centring and zoom are two separate camera moves: first to the pin, then to zoom level
        // 12.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(12));
    }

    @Override
    public View getInfoContents(Marker gMarker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker gMarker) {
        return null;
    }
}
