/*
 * Lists the user's cars with their violation counts. initCars shows the cached "carList" JSON at
 * once, then posts the user id and IMEI to the server and replaces the list with the response.
 * Both paths feed SHOW_CARS messages into handleMessage. There, arg1 == FROM_CACHE turns off the
 * toasts, so only server data triggers notices. Tapping a car clears its unread counters in memory
 * and opens ActivityCarDetail. The asset JSON for brands and models is kept in static fields and
 * passed to every adapter.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.CarListItemAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.utils.Utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.List;

public class ActivityViolationPage extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView lv_car;
	private TextView tv_notify, bt_add;
	private Button bt_back;
	private CarListItemAdapter adapter;
	private List<Car> carList;
	private Context context;
	private ACache mCache;

	/**
	 * Static, so the values outlive this activity and are shared by later instances.
	 */
	private static String modelMapJsonStr = "", brandJsonStr = "",
			modelListJsonStr = "";

	private static final int REMOVE_CARLIST = 1;
	private static final int SHOW_CARS = 2;
	private static final int FROM_CACHE = 3;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_CARS:
				carList = (List<Car>) msg.obj;
				if (carList != null) {
					// Toasts only for server data: the count from Utility.getUnreadViolationCount
					// picks between the no_violation and all_violation strings.
					if (msg.arg1 != FROM_CACHE) {
						int count = Utility.getUnreadViolationCount(carList);
						if (count == 0) {
							UIHelper.ToastMessage(
									context,
									getString(R.string.no_violation));
						} else {
							UIHelper.ToastMessage(context, String.format(
									getString(R.string.all_violation), count));
						}

						boolean hasNoAuthCar = Utility.hasNoAuthCar(carList);
						if (hasNoAuthCar) {
							UIHelper.ToastMessage(
									context,
									getString(R.string.has_no_auth_car));
						}
					}

					adapter = new CarListItemAdapter(
							getApplicationContext(), carList, lv_car, true,
							modelMapJsonStr, brandJsonStr, modelListJsonStr);
					lv_car.setAdapter(adapter);
					lv_car.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
					adapter.notifyDataSetInvalidated();
					tv_notify.setVisibility(View.GONE);
				} else {
					if (msg.arg1 != FROM_CACHE) {
						UIHelper.ToastMessage(getApplicationContext(),
								"请先添加车辆");
					}
					lv_car.setVisibility(View.GONE);
					tv_notify.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_violation_page);

		mCache = ACache.get(getApplicationContext());

		this.context = getApplicationContext();
		this.initView();
		// Runs before the asset strings below are read, so an adapter built from the cache here
		// gets whatever the static fields held at that moment.
		this.initCars();

		try {
			modelMapJsonStr = StringUtils.toConvertString(context
					.getResources().getAssets().open("car_models.txt"));
			brandJsonStr = StringUtils.toConvertString(context.getResources()
					.getAssets().open("car_brands.txt"));
			modelListJsonStr = StringUtils.toConvertString(context
					.getResources().getAssets().open("model_list_json.txt"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		bt_back = (Button) this.findViewById(R.id.bt_back);
		bt_add = (TextView) this.findViewById(R.id.bt_add);
		tv_notify = (TextView) this.findViewById(R.id.tv_notify);
		lv_car = (ListView) this.findViewById(R.id.lv_violation_list);

		bt_back.setOnClickListener(this);
		bt_add.setOnClickListener(this);
		lv_car.setOnItemClickListener(this);
	}

	public void initCars() {
		String userCarListStr = mCache.getAsString("carList");
		// Null, empty and "[]" cached values all count as having no cached cars.
		if (userCarListStr == null || userCarListStr.equals("")
				|| userCarListStr.equals("[]")) {
			handler.sendEmptyMessage(REMOVE_CARLIST);
		} else {
			List<Car> mCarList = JSON.parseArray(userCarListStr, Car.class);
			if ((mCarList != null && mCarList.size() != 0)) {
				Message msg = handler.obtainMessage();
				msg.what = SHOW_CARS;
				msg.arg1 = FROM_CACHE;
				msg.obj = mCarList;
				// Called directly, so the cached list is on screen before the network request
				// below starts.
				handler.handleMessage(msg);
			}
		}

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		SharedPreferences sp = AppConfig
				.getSharedPreferences(getApplicationContext());
		params.put("userid", "" + AppConfig.getUid(sp));
		String imei = sp.getString("imei", "");
		params.put("imei", imei);
		// Timeout of 10000 ms, i.e. 10 seconds.
		client.setTimeout(10000);

		String url = "https://api.carapp.example/api/?do=list_user_car";
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (!StringUtils.isEmpty(JSONUtils.getData(content))) {
					List<Car> mCarList = JSON.parseArray(
							JSONUtils.getData(content), Car.class);
					// The raw data string is cached as it came, and becomes the fast path on the
					// next initCars.
					mCache.put("carList", JSONUtils.getData(content));

					if (!(mCarList.size() == 0)) {
						Message msg = handler.obtainMessage();
						msg.what = SHOW_CARS;
						msg.obj = mCarList;
						handler.handleMessage(msg);
					} else {
						// An empty server list is sent with no obj, which goes down the handler's
						// no-cars branch.
						handler.sendEmptyMessage(SHOW_CARS);
					}
				}
			}
		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (carList != null) {
			Car car = carList.get(position);

			Intent carIntent = new Intent(getApplicationContext(),
					ActivityCarDetail.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", car);
			bundle.putInt("position", position);
			bundle.putString("from", "setting");
			carIntent.putExtras(bundle);

			// Unread counters are cleared only on the in-memory Car; the cached JSON keeps the old
			// values.
			carList.get(position).setChepin_unread_count(0);
			carList.get(position).setViolation_unread_count(0);

			adapter.notifyDataSetChanged();

			// Request code 123 identifies this launch of ActivityCarDetail.
			this.startActivityForResult(carIntent, 123);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_add:
			Intent intent = new Intent(getApplicationContext(),
					ActivityCarAdd.class);
			startActivity(intent);
			break;
		}
	}

}
