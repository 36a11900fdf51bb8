/*
 * Shows a car-life dashboard with air quality, driving restriction, car-wash advice, temperature,
 * weather text and icon, and trip-mode text, and opens detail pages when its tiles are tapped.
 * onActivityCreated builds the image options, binds the views into static fields and then calls
 * initData. initData first renders any cached JSON, then posts to the server and renders the fresh
 * reply. All rendering goes through the static handler, which reads those static fields, so the
 * views must be bound before any data arrives. The last CarLife rendered stays in a static field
 * that onClick reads for its detail URLs, and the count part of the reply is rebroadcast as an
 * Intent.
 */
package com.ixvofen.chepm.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityMorePage;
import com.ixvofen.chepm.ActivityNearPeople;
import com.ixvofen.chepm.Main;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.CarLife;
import com.ixvofen.chepm.bean.CountData;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class FragmentCarLife extends Fragment implements View.OnClickListener {

	private RadioButton rb_carlife,rb_setting;
	// 空气质量
	private static TextView airqulity_value;
	// 限行信息
	private static TextView carlimit_value;
	// 洗车
	private static TextView carwash_value;
	// 气温
	private static TextView temperature;
	// 出行方式文字
	private static TextView tv_month;
	// 天气
	private static TextView weather;
	// 天气图片
	private static ImageView iv_weather;
	// 查违章
	private static LinearLayout ll_violation;
	// 附近的人
	private static LinearLayout ll_nearby;
	// 路况
	private static LinearLayout ll_traffic;
	// 路况图片
	private static ImageView iv_traffic;
	// 出行方式
	private static RelativeLayout rl_trip_mode;
	// 统计信息
	private static RelativeLayout rl_summary;

	private static ImageLoader imageLoader;

	/**
	 * Last CarLife passed to the handler; while it is null, taps on the tiles that need a URL do
	 * nothing.
	 */
	private static CarLife carLife;

	private static ACache mCache;

	/**
	 * Built in initImageLoader and used only for the traffic background image.
	 */
	private static DisplayImageOptions options;

	private Context context;

	private static final int UPDATE_CARLIFE = 1;

	/**
	 * Static so that the static initData can reach it; initData calls handleMessage directly
	 * instead of sending the message, so rendering runs at once on the caller's thread.
	 */
	static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_CARLIFE:
				// If a view field is null, for example after onDestroyView cleared it, or a getter
				// returns null, the NullPointerException is caught and logged, and the rest of
				// that update is dropped.
				try {
					carLife = (CarLife) msg.obj;
					airqulity_value.setText(carLife.getAir_condition());
					// The value is shown with a degree sign appended, so 25 is shown as "25°".
					temperature.setText(carLife.getTemperature() + "°");

					carlimit_value.setText(carLife.getCar_disallow());
					carwash_value.setText(carLife.getCar_wash());

					weather.setText(carLife.getWeather());
					String myWayText = carLife.getMyway_text();
					tv_month.setText(myWayText);

					// 按天气代码选择天气图片
					int weatherCode = carLife.getWeather_code();
					// Several codes share one drawable: 22 falls to weather_09_10_22_23 just like
					// 9, 10 and 23. A code with no case, such as 32, leaves the previous icon in
					// place.
					switch (weatherCode) {
					case 0:
						iv_weather.setImageResource(R.drawable.weather_00);
						break;
					case 1:
						iv_weather.setImageResource(R.drawable.weather_01);
						break;
					case 2:
						iv_weather.setImageResource(R.drawable.weather_02);
						break;
					case 53:
						iv_weather.setImageResource(R.drawable.weather_29_53);
						break;
					case 3:
					case 4:
					case 5:
						iv_weather
								.setImageResource(R.drawable.weather_03_04_05);
						break;
					case 6:
						iv_weather.setImageResource(R.drawable.weather_06);
						break;

					case 7:
					case 8:
						iv_weather
								.setImageResource(R.drawable.weather_07_08_21);
						break;
					case 21:
						iv_weather
								.setImageResource(R.drawable.weather_07_08_21);
						break;
					case 9:
					case 10:
						iv_weather
								.setImageResource(R.drawable.weather_09_10_22_23);
						break;
					case 22:
						iv_weather
								.setImageResource(R.drawable.weather_09_10_22_23);
						break;
					case 23:
						iv_weather
								.setImageResource(R.drawable.weather_09_10_22_23);
						break;
					case 11:
					case 12:
						iv_weather
								.setImageResource(R.drawable.weather_11_12_24_25);
						break;
					case 24:
						iv_weather
								.setImageResource(R.drawable.weather_11_12_24_25);
						break;
					case 25:
						iv_weather
								.setImageResource(R.drawable.weather_11_12_24_25);
						break;
					case 13:
					case 14:
						iv_weather
								.setImageResource(R.drawable.weather_13_14_26);
						break;
					case 26:
						iv_weather
								.setImageResource(R.drawable.weather_13_14_26);
						break;
					case 27:
					case 15:
						iv_weather
								.setImageResource(R.drawable.weather_15_27);
						break;
					case 16:
					case 17:
					case 28:
						iv_weather
								.setImageResource(R.drawable.weather_16_17_28);
						break;
					case 18:
						iv_weather.setImageResource(R.drawable.weather_18);
						break;
					case 19:
						iv_weather.setImageResource(R.drawable.weather_19);
						break;
					case 20:
					case 30:
					case 31:
						iv_weather
								.setImageResource(R.drawable.weather_20_30_31);
						break;
					case 29:
						iv_weather
								.setImageResource(R.drawable.weather_29_53);
						break;
					}

					// Each show_ flag switches its block between VISIBLE and GONE, so a hidden
					// block takes no layout space.
					if (carLife.isShow_summary()) {
						rl_summary.setVisibility(View.VISIBLE);
					} else {
						rl_summary.setVisibility(View.GONE);
					}
					if (carLife.isShow_myway()) {
						rl_trip_mode.setVisibility(View.VISIBLE);
					} else {
						rl_trip_mode.setVisibility(View.GONE);
					}

					if (carLife.isShow_traffic()) {
						ll_traffic.setVisibility(View.VISIBLE);
					} else {
						ll_traffic.setVisibility(View.GONE);
					}

					if (carLife.isShow_violation()) {
						ll_violation.setVisibility(View.VISIBLE);
					} else {
						ll_violation.setVisibility(View.GONE);
					}

					// The image is loaded only when a URL is present, and options shows
					// traffic_pic if that load fails.
					if (carLife.getTraffic_bg() != null) {
						String uri = carLife.getTraffic_bg();
						imageLoader.displayImage(uri, iv_traffic,
								options);
					}
				} catch (NullPointerException e) {
					AppLogger.i("init carlife nullpoint");
				}
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_car_life, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();

		// This must come before initView and initData, because the handler that initData calls
		// uses imageLoader and options.
		initImageLoader();

		// -1 marks a user who is not logged in; initData sends it as 0.
		int userid = AppConfig.getUid(AppConfig.getSharedPreferences(context));

		// initView must come before initData, because initData renders the cached data at once and
		// that needs the bound views.
		initView();
		initData(userid, context);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 界面销毁时放开静态视图（仍是本界面的才放），迟到的数据不再更新已销毁的界面
		if (getView().findViewById(R.id.iv_traffic) == iv_traffic) {
			// Once these are null, a late server reply makes the handler throw its caught
			// NullPointerException instead of touching the old views.
			airqulity_value = carlimit_value = carwash_value = temperature = tv_month = weather = null;
			iv_weather = iv_traffic = null;
			ll_violation = ll_nearby = ll_traffic = null;
			rl_trip_mode = rl_summary = null;
		}
	}

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// Nothing is cached in memory or on disk. RGB_565 stores 2 bytes per pixel instead of 4,
		// and IN_SAMPLE_INT shrinks the decoded image by a whole-number factor.
		options = new DisplayImageOptions.Builder().cacheInMemory(false)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(R.drawable.traffic_pic).build();
	}

	private void initView() {
		// Views are found through the activity rather than getView(), so each ID is searched in
		// the activity's whole view tree.
		airqulity_value = (TextView) getActivity().findViewById(
				R.id.tv_airqulity_value);

		carlimit_value = (TextView) getActivity()
				.findViewById(R.id.carlimit_value);

		carwash_value = (TextView) getActivity()
				.findViewById(R.id.carwash_value);

		temperature = (TextView) getActivity()
				.findViewById(R.id.temperature);

		tv_month = (TextView) getActivity().findViewById(R.id.tv_month);

		weather = (TextView) getActivity().findViewById(R.id.weather);

		iv_weather = (ImageView) getActivity().findViewById(R.id.iv_weather);

		iv_traffic = (ImageView) getActivity().findViewById(R.id.iv_traffic);

		ll_nearby = (LinearLayout) getActivity().findViewById(R.id.ll_nearby);
		// Only the four tiles with listeners call onClick; rl_summary gets no click listener.
		ll_nearby.setOnClickListener(this);

		ll_traffic = (LinearLayout) getActivity()
				.findViewById(R.id.ll_traffic);
		ll_traffic.setOnClickListener(this);

		ll_violation = (LinearLayout) getActivity().findViewById(
				R.id.ll_violation);
		ll_violation.setOnClickListener(this);

		rl_trip_mode = (RelativeLayout) getActivity().findViewById(
				R.id.rl_trip_mode);
		rl_trip_mode.setOnClickListener(this);

		rl_summary = (RelativeLayout) getActivity()
				.findViewById(R.id.rl_summary);

		// rb_carlife is bound to the view with ID rb_finder. onClick flips these two buttons when
		// it switches to the login page.
		rb_setting=(RadioButton)getActivity().findViewById(R.id.rb_setting);
		rb_carlife=(RadioButton)getActivity().findViewById(R.id.rb_finder);
	}

	/**
	 * Static and public. It needs the static views to be bound by initView first, because its
	 * first step renders the cached data at once.
	 */
	public static void initData(int userid, final Context context) {

		mCache = ACache.get(context);

		// 读取缓存，更新 界面
		String carLifeStr = mCache.getAsString("car_life");
		// A cached entry is rendered only if it parses and has a traffic action; otherwise the
		// screen waits for the server reply.
		if (!StringUtils.isEmpty(carLifeStr)) {
			AppLogger.i(carLifeStr);
			CarLife carLife = JSON.parseObject(carLifeStr, CarLife.class);
			if (carLife != null && carLife.getTraffic_action() != null) {
				Message msg = handler.obtainMessage();
				msg.what = UPDATE_CARLIFE;
				msg.obj = carLife;
				handler.handleMessage(msg);
			}
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// -1 is sent as "0" and any other value as its decimal string, so 57 is sent as "57".
		params.put("userid", "" + (userid == -1 ? 0 : userid));
		String imei = AppConfig.getSharedPreferences(context).getString("imei",
				"");
		params.put("imei", imei);
		String cityCode = mCache.getAsString("city_code");
		params.put("citycode", cityCode);
		client.post("https://carlife-api.example/api/?do=list_che_life2", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {

						// A reply of exactly "<br />" skips the CarLife part but still goes on to
						// the count parsing below.
						if (!content.equals("<br />")) {

							String carLifeStr = JSONUtils.getData(content);
							// Fresh data is rendered and then written back under car_life, so the
							// next call shows it at once. Unlike the cache path, this one does not
							// check the traffic action.
							if (carLifeStr != null && carLifeStr.length() > 0) {
								CarLife carLife = JSON.parseObject(carLifeStr,
										CarLife.class);
								Message msg = handler.obtainMessage();
								msg.what = UPDATE_CARLIFE;
								msg.obj = carLife;
								handler.handleMessage(msg);
								mCache.put("car_life", JSON.toJSONString(carLife));
							}
						}

						String countDataStr = JSONUtils.getCountData(content);
						// Every "[]" in the string becomes "{}", so a bare empty array parses as
						// an empty CountData, and {"a":[]} turns into {"a":{}}.
						countDataStr = countDataStr.replace("[]", "{}");

						if (countDataStr != null && countDataStr.length() > 0) {
							CountData countData = JSON.parseObject(
									countDataStr, CountData.class);

							if (countData != null) {
								// Any receiver registered for this action gets the CountData as
								// the serializable extra "countData".
								Intent intent = new Intent(
										"com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
								Bundle bundle = new Bundle();
								bundle.putSerializable("countData", countData);
								intent.putExtras(bundle);
								context.sendBroadcast(intent);
							}

						}
					}

				});
	}

	@Override
	public void onClick(View view) {
		// A userId of -1 or 0 counts as not logged in. Nearby needs a login, violation and traffic
		// need a loaded carLife, and trip mode needs both.
		int userId=AppConfig.getUid(AppConfig.getSharedPreferences(getActivity()));
		switch (view.getId()) {
		case R.id.ll_violation:
			if (carLife != null) {
				Intent intent = new Intent(getActivity(),
						ActivityMorePage.class);
				intent.putExtra("title", "查违章");
				intent.putExtra("url", carLife.getViolation_action());
				startActivity(intent);
			}
			break;
		case R.id.ll_nearby:
			if(userId!=-1&&userId!=0){
				Intent intent=new Intent(getActivity(), ActivityNearPeople.class);
				startActivity(intent);
			}
			break;
		case R.id.ll_traffic:
			if (carLife != null) {
				Intent intent = new Intent(getActivity(),
						ActivityMorePage.class);
				intent.putExtra("title", "路况");
				// Besides the URL, the traffic page gets a "from" marker and an isTraffic flag.
				intent.putExtra("from", "traffic");
				intent.putExtra("isTraffic", true);
				intent.putExtra("url", carLife.getTraffic_action());
				startActivity(intent);
			}
			break;
		case R.id.rl_trip_mode:
			if(userId!=-1&&userId!=0){
				if (carLife != null) {
					Intent intent = new Intent(getActivity(),
							ActivityMorePage.class);
					intent.putExtra("title", "出行方式");
					intent.putExtra("url", carLife.getMyway_action());
					System.out.println("出行方式 URL ： "+carLife.getMyway_action());
					startActivity(intent);
				}
			}else{
				// 未登录时切换到设置页
				Main.updateFragment(UIHelper.PAGE_LOGIN);
				// Both buttons are set by hand so that the checked button matches the page that
				// updateFragment just switched to.
				rb_setting.setChecked(true);
				rb_carlife.setChecked(false);
			}
			break;
		}
	}

}
