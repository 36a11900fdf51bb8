/*
 * Shows one car's detail page: onCreate reads the launching intent, initData picks one of two
 * server lookups, and the chosen getCarDetail posts the request behind a progress dialog. A
 * successful reply is parsed into carDetail and drawn by the handler's UPDATE_VIOLATION case,
 * which fills counts, nickname, confirmation icon, brand logo and the complaint and violation
 * lists. The fromUser flag, set once in onCreate, decides whether the violation section or a plain
 * count row is shown. Tapping the plate number or the edit button opens ActivityCarAdd. Its result
 * either closes this screen after a delete or redraws the stored carDetail.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.CarDetailChepmAdapter;
import com.ixvofen.chepm.adapter.CarDetailViolationAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.bean.CarBrand;
import com.ixvofen.chepm.bean.CarBrandModel;
import com.ixvofen.chepm.bean.CarDetail;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.Violation;
import com.ixvofen.chepm.utils.BroadCastUtils;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

/**
 * The HandlerLeak lint check flags the anonymous inner Handler declared below; this annotation
 * silences that warning for the class.
 */
@SuppressLint("HandlerLeak")
public class ActivityCarDetail extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Message code for drawing a CarDetail passed in msg.obj; onActivityResult also uses it to
	 * redraw after an edit.
	 */
	private static final int UPDATE_VIOLATION = 111;
	/**
	 * Message code that closes progressDialog if it is still showing.
	 */
	private static final int DISMISS_DIALOG = 222;
	private TextView car_no, nickname, tv_complain, brand, car_no_title,
			violation_count, chepin_count, tv_chepm_count, tv_follwoers;
	private Button bt_back, bt_edit;
	private ImageView avatar, iv_brand, iv_confirm;
	private Car mCar;
	private ListView lv_chepm, lv_violation;
	private List<Violation> violationList;
	private TextView complain_title, voilation_title;
	/**
	 * List position from the launching intent, passed on unchanged to ActivityCarAdd as the
	 * "position" extra.
	 */
	private int position;
	private ScrollView scrollView;
	/**
	 * Last detail returned by the server. It stays null until a lookup succeeds, and
	 * onActivityResult checks for that before applying edits.
	 */
	private CarDetail carDetail;
	private List<CarDetail> carDetailList;
	private List<ChePM> chepmList;
	private ProgressDialog progressDialog;
	private RelativeLayout rl_chepm_count;
	private LinearLayout ll_chepm_violation;
	/**
	 * True shows the violation list and hides the plain count row; false does the reverse. It is
	 * set only in onCreate, before any request is sent.
	 */
	private boolean fromUser = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds the content, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_detail);
		initView();

		// from=setting marks the owner's own car, so editing is allowed and violations are shown;
		// any other or missing from value hides both.
		if (getIntent().hasExtra("from")
				&& getIntent().getStringExtra("from")
						.equals("setting")) {
			fromUser = true;
			bt_edit.setVisibility(View.VISIBLE);
		} else {
			bt_edit.setVisibility(View.GONE);
			fromUser = false;
		}
		// friend=true overrides the choice above: violations are shown again but editing stays
		// hidden. For example, from=setting plus friend=true gives fromUser true with no edit
		// button.
		if (getIntent().hasExtra("friend")
				&& getIntent().getBooleanExtra("friend", false)) {
			bt_edit.setVisibility(View.GONE);
			fromUser = true;
		}

		// The car passed as the "data" extra; initData dereferences it at once, so the launching
		// intent must supply it.
		mCar = (Car) getIntent().getSerializableExtra("data");
		initData(mCar);

	}

	/**
	 * Loads the brand logo and the "brand-model" caption from bundled assets. Both JSON asset
	 * lists are indexed by id minus one, so brand_id 3 reads carBrandList.get(2) and its logo file
	 * under brandImage/. A brand_id of 0 hides both views; a model_id of 0 keeps the logo but
	 * leaves the caption text as it was.
	 */
	private void getCarBrandPic(Car car) {
		try {
			if (car.getBrand_id() != 0) {
				String brand_str = StringUtils.toConvertString(getResources()
						.getAssets().open("car_brands.txt"));
				String model_list_json_str = StringUtils
						.toConvertString(getResources().getAssets()
								.open("model_list_json.txt"));
				List<CarBrandModel> modelList = JSON.parseArray(
						model_list_json_str, CarBrandModel.class);
				List<CarBrand> carBrandList = JSON.parseArray(brand_str,
						CarBrand.class);
				// This inner catch means a missing or unreadable logo file does not skip the
				// caption step below.
				try {
					InputStream is = getResources().getAssets().open(
							"brandImage/"
									+ carBrandList.get(car.getBrand_id() - 1)
											.getLogo());
					ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
					// Copies the asset stream into memory 100 bytes at a time until read reports
					// no more data, then decodes the bytes into a bitmap.
					byte[] buff = new byte[100];
					int rc = 0;
					while ((rc = is.read(buff, 0, 100)) > 0) {
						swapStream.write(buff, 0, rc);
					}
					byte[] in2b = swapStream.toByteArray();
					Bitmap bitmap = ImageUtils.Bytes2Bimap(in2b);
					iv_brand.setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (car.getBrand_id() != 0 && car.getModel_id() != 0) {
					String brand = carBrandList.get(car.getBrand_id() - 1)
							.getBrand_name()
							+ "-"
							+ modelList.get(car.getModel_id() - 1)
									.getModel_name();
					this.brand.setText(brand);
				}
			} else {
				brand.setVisibility(View.GONE);
				iv_brand.setVisibility(View.GONE);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the car by numeric id through get_car_info, also sending the signed-in user as
	 * visitorid (0 when unset) and the stored imei (empty when unset). The dialog is kept in the
	 * field so the handler can dismiss it later.
	 */
	private void getCarDetail(int id) {
		progressDialog = ProgressDialog
				.show(ActivityCarDetail.this, "", "加载车辆信息......");
		int userID = AppConfig.getSharedPreferences(getApplicationContext())
				.getInt("user_id", 0);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("id", id + "");
		params.put("visitorid", userID + "");
		String mImei = AppConfig
				.getSharedPreferences(getApplicationContext()).getString("imei", "");
		params.put("imei", mImei);
		client.post("https://carapp.example/api/?do=get_car_info", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(final String content) {
						// The dismiss message is queued, while the render below calls
						// handleMessage directly, so the page is filled in before the dialog
						// closes.
						handler.sendEmptyMessage(DISMISS_DIALOG);
						// The raw reply is broadcast before its result flag is checked, so failed
						// results are broadcast too.
						BroadCastUtils.sendCountDataBroadCast(ActivityCarDetail.this.getApplicationContext(), content);
						if (JSONUtils.getResult(content)) {
							// Stored in the field so onActivityResult can later edit and redraw
							// it.
							carDetail = JSON.parseObject(
									JSONUtils.getData(content),
									CarDetail.class);
							Message msg = handler.obtainMessage();
							msg.what = UPDATE_VIOLATION;
							msg.obj = carDetail;
							handler.handleMessage(msg);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On failure the dialog is closed and a toast is shown; the page keeps
						// only the plate number set by initData.
						handler.sendEmptyMessage(DISMISS_DIALOG);
						super.onFailure(statusCode, headers, responseBody, error);
						UIHelper.ToastMessage(getApplicationContext(), getString(R.string.request_failure));
					}
				});
	}

	/**
	 * Same flow as the id lookup, but it asks get_follow_info by plate number; initData uses it
	 * when no usable car id applies.
	 */
	private void getCarDetail(String carNo) {
		progressDialog = ProgressDialog
				.show(ActivityCarDetail.this, "", "加载车辆信息......");
		int userID = AppConfig.getSharedPreferences(getApplicationContext())
				.getInt("user_id", 0);
		AsyncHttpClient mClient = new AsyncHttpClient();
		RequestParams mParams = new RequestParams();
		mParams.put("carno", carNo);
		mParams.put("visitorid", userID + "");
		String mImei = AppConfig
				.getSharedPreferences(getApplicationContext()).getString("imei", "");
		mParams.put("imei", mImei);
		mClient.post("https://carapp.example/api/?do=get_follow_info", mParams,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
						BroadCastUtils.sendCountDataBroadCast(ActivityCarDetail.this.getApplicationContext(), content);
						// A reply whose result flag is not set leaves the page as initData left
						// it, apart from the dialog closing.
						if (JSONUtils.getResult(content)) {

							carDetail = JSON.parseObject(
									JSONUtils.getData(content),
									CarDetail.class);
							Message msg = handler.obtainMessage();
							msg.what = UPDATE_VIOLATION;
							msg.obj = carDetail;
							handler.handleMessage(msg);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						handler.sendEmptyMessage(DISMISS_DIALOG);
						super.onFailure(statusCode, headers, responseBody, error);
						UIHelper.ToastMessage(getApplicationContext(), getString(R.string.request_failure));
					}

				});
	}

	/**
	 * Draws server data and closes the dialog. It runs both from queued messages and from direct
	 * handleMessage calls in the response callbacks and in onActivityResult.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_VIOLATION:
				// Local copy of the passed detail; every caller shown here passes the carDetail
				// field itself.
				CarDetail carDetail = (com.ixvofen.chepm.bean.CarDetail) msg.obj;
				int total_count = carDetail.getViolation_total_count();

				// This int hides the chepin_count TextView field, which is why the next line
				// reaches the view through ActivityCarDetail.this.
				int chepin_count = carDetail.getChepin_count();

				ActivityCarDetail.this.chepin_count.setText(chepin_count + "");

				violation_count.setText(total_count + "");

				if (carDetail != null) {
					Car car = carDetail.getCar();
					if (car != null) {

						if (car.getNickname() != null
								&& car.getNickname().length() > 0) {
							nickname.setText(car.getNickname());
							nickname.setVisibility(View.VISIBLE);
						} else {
							nickname.setVisibility(View.GONE);
						}
						// Status "C" selects the confirmed icon; any other status shows the
						// unconfirmed one.
						if (car.getStatus().equals("C")) {
							iv_confirm.setImageResource(R.drawable.car_confirm);
						} else {
							iv_confirm
									.setImageResource(R.drawable.car_unconfirm);
						}
						int folowers = car.getFollower_count();
						tv_follwoers.setText(folowers + "");
						// Called on every draw, so brand and model ids changed in onActivityResult
						// reload the logo and caption.
						getCarBrandPic(car);
					}
				}
				tv_chepm_count.setText(chepin_count + "");
				chepmList = carDetail.getChepin();
				// The complaint list and its title appear only when at least one entry exists; a
				// null or empty list leaves them as the layout defines them.
				if (chepmList != null && chepmList.size() > 0) {

					complain_title.setVisibility(View.VISIBLE);
					CarDetailChepmAdapter adapter = new CarDetailChepmAdapter(
							ActivityCarDetail.this, chepmList, lv_chepm);
					lv_chepm.setAdapter(adapter);
					lv_chepm.setOnItemClickListener(ActivityCarDetail.this);
				}
				// Example: opened from settings, the violation section shows with its list; opened
				// by plate number without the friend flag, only the count row shows.
				if (fromUser) {
					ll_chepm_violation.setVisibility(View.VISIBLE);
					rl_chepm_count.setVisibility(View.GONE);
					violationList = carDetail.getViolation();

					if (violationList != null && violationList.size() > 0) {
						voilation_title.setVisibility(View.VISIBLE);

						CarDetailViolationAdapter vioAdapter = new CarDetailViolationAdapter(
								ActivityCarDetail.this, violationList);
						lv_violation.setAdapter(vioAdapter);
						lv_violation
								.setOnItemClickListener(ActivityCarDetail.this);
					}
				} else {
					ll_chepm_violation.setVisibility(View.GONE);
					rl_chepm_count.setVisibility(View.VISIBLE);
				}
				// Returns the scroll view to the top once the lists have been filled.
				scrollView.smoothScrollTo(0, 0);
				break;
			case DISMISS_DIALOG:
	            if (progressDialog != null && progressDialog.isShowing())
	            	progressDialog.dismiss();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Chooses the lookup. from=setting uses the car id, and a from extra with any other value
	 * sends no request. Without from, a nonzero carId extra selects the id lookup, while a missing
	 * or zero carId falls back to the plate number. Both id branches send car.getId(), not the
	 * value of the carId extra.
	 */
	private void initData(Car car) {
		position = getIntent().getIntExtra("position", 0);
		// The title is set only for a non-null plate number; car_no below is set either way.
		if (car.getCar_no() != null) {
			car_no_title.setText(car.getCar_no());
		}
		car_no.setText(car.getCar_no());
		if (getIntent().hasExtra("from")) {
			if (getIntent().getStringExtra("from").equals("setting")) {
				// 从设置过来
				getCarDetail(car.getId());

			}
		} else {
			if (getIntent().hasExtra("carId")) {
				int carId = getIntent().getIntExtra("carId", 0);
				if (carId != 0) {
					getCarDetail(car.getId());
				} else {
					getCarDetail(car.getCar_no());
				}
			} else {
				getCarDetail(car.getCar_no());
			}
		}

	}

	/**
	 * Binds every view once. The plate number, back and edit buttons route taps to onClick; the
	 * list item listeners are set only when the lists receive data.
	 */
	private void initView() {
		brand = (TextView) findViewById(R.id.brand);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_edit = (Button) findViewById(R.id.bt_edit);
		car_no_title = (TextView) findViewById(R.id.car_no_title);
		avatar = (ImageView) findViewById(R.id.avatar);
		car_no = (TextView) findViewById(R.id.car_no);
		nickname = (TextView) findViewById(R.id.nickname);

		voilation_title = (TextView) findViewById(R.id.violation_title);
		complain_title = (TextView) findViewById(R.id.complain_title);
		violation_count = (TextView) findViewById(R.id.violation_count);
		chepin_count = (TextView) findViewById(R.id.chepm_count);
		lv_chepm = (ListView) findViewById(R.id.lv_chepm);
		lv_violation = (ListView) findViewById(R.id.lv_violation);
		scrollView = (ScrollView) findViewById(R.id.sv_car_detail);
		iv_brand = (ImageView) findViewById(R.id.iv_brand);
		iv_confirm = (ImageView) findViewById(R.id.iv_confirm);
		tv_complain = (TextView) findViewById(R.id.tv_complain);
		tv_chepm_count = (TextView) findViewById(R.id.tv_chepm_count);
		tv_follwoers = (TextView) findViewById(R.id.tv_follwoers);
		rl_chepm_count = (RelativeLayout) findViewById(R.id.rl_chepm_count);
		ll_chepm_violation = (LinearLayout) findViewById(R.id.ll_chepm_violation);
		car_no.setOnClickListener(this);
		bt_back.setOnClickListener(this);
		bt_edit.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.car_no:
			Intent mIntent = new Intent(ActivityCarDetail.this,
					ActivityCarAdd.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("car", mCar);
			mIntent.putExtra("position", position);
			mIntent.putExtra("edit", true);
			mIntent.putExtras(mBundle);
			startActivityForResult(mIntent, 1);
			break;
		case R.id.bt_edit:
			Intent intent = new Intent(ActivityCarDetail.this,
					ActivityCarAdd.class);
			intent.putExtra("position", position);
			intent.putExtra("edit", true);
			Bundle bundle = new Bundle();
			bundle.putSerializable("car", mCar);

			intent.putExtra("position", position);
			intent.putExtra("edit", true);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		// A delete passes the same result code and data on to this screen's caller and then closes
		// this screen.
		case ActivityCarAdd.DELETE_SUCCESS:
			setResult(ActivityCarAdd.DELETE_SUCCESS, data);
			finish();
			break;
		case ActivityCarAdd.UPDATE_CAR_INFO:
			if (data != null && carDetail != null) { // 详情未加载成功时无可更新
				// A brand or model of 0 means unchanged and keeps the current id. Nickname and
				// brand name are always overwritten, with null when those extras are absent.
				int car_model = data.getIntExtra("car_model", 0);
				int car_brand = data.getIntExtra("car_brand", 0);
				String nickName = data.getStringExtra("nickName");
				String brandString = data.getStringExtra("brandString");
				Car car = carDetail.getCar();
				if (car_brand != 0) {
					car.setBrand_id(car_brand);
				}
				if (car_model != 0) {
					car.setModel_id(car_model);
				}
				car.setNickname(nickName);
				car.setBrand_name(brandString);
				carDetail.setCar(car);
				// Redraws through the same path used for server replies, which also reloads the
				// brand logo and caption from the new ids.
				Message msg = handler.obtainMessage();
				msg.what = UPDATE_VIOLATION;
				msg.obj = carDetail;
				handler.handleMessage(msg);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.lv_violation:
			Violation violation = violationList.get(position);
			Intent violationIntent = new Intent(this,
					ActivityViolationDetail.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("violation", violation);
			bundle.putSerializable("car", mCar);
			bundle.putInt("carId", mCar.getId());
			violationIntent.putExtras(bundle);
			startActivity(violationIntent);
			break;
		case R.id.lv_chepm:
			Intent intent = new Intent(this, ActivityChePMDetail.class);
			intent.putExtra("showLast", true);
			intent.putExtra("chepmId", chepmList.get(position).getId());
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
