/*
 * Shows a trip-mode picker where each mode opens ActivityTripTimeSelect for a result, with an int
 * tripMode code. A TRIPMODE_SET_RESULT coming back is passed on to this activity's caller as
 * UPDATE_TRIPMODE with the same data Intent; FINISH_ACTIVITY just closes the picker. The
 * background click, the close icon and Back also close it. Every one of these exits clears
 * rl_main's background first.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 选择出行方式
 */
@SuppressLint("NewApi")
public class ActivityTripModeDialog extends Activity implements
		View.OnClickListener {

	private ImageView iv_close;

	private TextView tv_walk;

	private TextView tv_bike;

	private TextView tv_car;

	private TextView tv_texi;

	private TextView tv_bus;

	private TextView tv_plain;

	private TextView tv_train;

	private TextView tv_subway;

	private TextView tv_ship;

	private RelativeLayout rl_main;

	/**
	 * The result code this activity returns to its caller once a trip mode and time have been set.
	 */
	public static final int UPDATE_TRIPMODE = 39030;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views are bound and listeners attached before super.onCreate is called.
		setContentView(R.layout.activity_tripmode_dialog);
		initView();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		rl_main = (RelativeLayout) findViewById(R.id.rl_main);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		tv_walk = (TextView) findViewById(R.id.tv_walk);
		tv_bike = (TextView) findViewById(R.id.tv_bike);
		tv_car = (TextView) findViewById(R.id.tv_car);
		tv_texi = (TextView) findViewById(R.id.tv_texi);
		tv_bus = (TextView) findViewById(R.id.tv_bus);
		tv_plain = (TextView) findViewById(R.id.tv_plain);
		tv_train = (TextView) findViewById(R.id.tv_train);
		tv_subway = (TextView) findViewById(R.id.tv_subway);
		tv_ship = (TextView) findViewById(R.id.tv_ship);
		rl_main.setOnClickListener(this);
		iv_close.setOnClickListener(this);
		tv_walk.setOnClickListener(this);
		tv_bike.setOnClickListener(this);
		tv_car.setOnClickListener(this);
		tv_texi.setOnClickListener(this);
		tv_bus.setOnClickListener(this);
		tv_plain.setOnClickListener(this);
		tv_train.setOnClickListener(this);
		tv_subway.setOnClickListener(this);
		tv_ship.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		rl_main.setBackground(null);
		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is used; a code other than the two cases leaves the picker open so the
		// user can choose again.
		switch (resultCode) {
		case ActivityTripTimeSelect.TRIPMODE_SET_RESULT:
			setResult(UPDATE_TRIPMODE, data);
			rl_main.setBackground(null);
			finish();
			break;

		case ActivityTripTimeSelect.FINISH_ACTIVITY:
			rl_main.setBackground(null);
			finish();
			break;
		}
	}

	private void toTimeSelectPage(int tripMode) {
		Intent intent = new Intent(this, ActivityTripTimeSelect.class);
		intent.putExtra("tripMode", tripMode);
		// Request code 0 is used for every mode; onActivityResult tells results apart by
		// resultCode only.
		startActivityForResult(intent, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_main:
			rl_main.setBackground(null);
			finish();
			break;
		case R.id.iv_close:
			rl_main.setBackground(null);
			finish();
			break;
		case R.id.tv_walk:
			toTimeSelectPage(1);
			break;
		case R.id.tv_bike:
			toTimeSelectPage(2);
			break;
		case R.id.tv_car:
			toTimeSelectPage(3);
			break;
		// The codes don't follow the field order: tv_texi sends 5 while tv_bus sends 4; the other
		// views send 1–3 and 6–9 as listed.
		case R.id.tv_texi:
			toTimeSelectPage(5);
			break;
		case R.id.tv_bus:
			toTimeSelectPage(4);
			break;
		case R.id.tv_plain:
			toTimeSelectPage(6);
			break;
		case R.id.tv_train:
			toTimeSelectPage(7);
			break;
		case R.id.tv_subway:
			toTimeSelectPage(8);
			break;
		case R.id.tv_ship:
			toTimeSelectPage(9);
			break;
		}
	}
}
