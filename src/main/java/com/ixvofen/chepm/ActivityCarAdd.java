/*
 * Shows a form for adding a new car or editing an existing one, and sends it to the server with
 * AsyncHttpClient posts. onCreate binds the views through initView. When the launching intent
 * carries "edit" and "position", it loads the car's details from the server and fills the form via
 * initData, falling back to the serialized "car" extra if the request fails. The province,
 * brand/model and plate prefix come from sub-activities or a popup grid and are kept in cityCode,
 * brandId, modelId and tv_city. The submit button sends an add or an update request built from
 * these values and the text fields. Results go back to the caller through setResult with
 * ADD_SUCCESS, UPDATE_CAR_INFO or DELETE_SUCCESS, and a Handler closes the progress dialog from
 * the network callbacks.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.ProvinceAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.bean.CarDetail;
import com.ixvofen.chepm.bean.CityCodeMap;
import com.ixvofen.chepm.utils.AllCapTransformationMethod;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.GridViewNoScroll;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

/**
 * 添加车辆的界面
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class ActivityCarAdd extends BaseActivity implements OnClickListener,
		OnItemClickListener {

	// Result code returned after a successful delete, with the car's list index in the "position"
	// extra.
	public static final int DELETE_SUCCESS = 111;

	public static final int UPDATE_SUCCESS = 112;

	// Result code returned after a successful add, with the new Car in the "data" extra.
	public static final int ADD_SUCCESS = 113;

	// Request code for the city selector; its result sets cityCode and the province text.
	public static final int GET_CITY_CODE = 115;

	// Request code for the brand selector; its result sets brandString, modelId and brandId.
	public static final int GET_BRAND = 999;

	// Result code sent after a successful update. It has the same value 999 as GET_BRAND, but
	// GET_BRAND is only used as a request code here.
	public static final int UPDATE_CAR_INFO = 999;

	// Handler message that closes progressDialog.
	private static final int DISMISS_DIALOG = 222;

	// Handler message that closes the dialog field.
	private static final int DISMISS_LICENSE_DIALOG = 333;

	private InputMethodManager manager;

	private EditText car_no;

	private TextView et_province;

	private TextView et_nickname;

	private TextView carframe_no;

	private EditText engine_code;

	private TextView et_car_type;

	private TextView title;

	private TextView tv_city;

	private TextView delete_car;

	private TextView tv_rank_date;

	private TextView tv_notify;

	private Button bt_add;

	private Button bt_back;

	private RelativeLayout rl_annual_inspection;

	private RelativeLayout rl_car_type;

	// Backing list for the plate-prefix grid. onItemClick reads from it by index, so it must be
	// loaded (in showWindow or by the tv_city click) before an item is clicked.
	private List<String> cityList;

	// Created lazily on the first showWindow call and reused on every later call.
	private PopupWindow popup;

	private GridViewNoScroll grid_city;

	// Region code from the city selector. It stays null until a GET_CITY_CODE result arrives, even
	// in edit mode, where initData only fills the displayed name.
	private String cityCode;

	private Car car;

	// Model id: 0 until a brand is chosen in add mode, loaded from the car in edit mode, and
	// replaced by any GET_BRAND result.
	private int modelId;

	// Brand id, set the same way as modelId.
	private int brandId;

	// Brand text from the selector, returned to the caller after an update. It is null if no brand
	// was picked during this screen's life.
	private String brandString;

	// Full plate for the add request, made of the prefix plus the upper-cased number. It is kept
	// in a field so the success callback can put it into the returned Car.
	private String carNo;

	// 编辑车辆在列表中的位置
	private int position;

	private ProgressDialog progressDialog;

	private Dialog dialog;

	private GridView gridView;

	// Runs on the main thread. Network callbacks post messages here instead of closing dialogs
	// themselves. Each case checks for null and isShowing, so an early or repeated message does
	// nothing.
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DISMISS_DIALOG:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				break;
			case DISMISS_LICENSE_DIALOG:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				break;

			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_add);
		initView();

		// 车辆编辑模式
		if (getIntent().hasExtra("edit") && getIntent().hasExtra("position")) {

			// The caller's car supplies the id for the request and is also the fallback if loading
			// fails.
			car = (Car) getIntent().getSerializableExtra("car");
			progressDialog = ProgressDialog.show(this, "", "加载车辆信息.....");

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("id", car.getId() + "");
			String mImei=AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
			params.put("imei", mImei);
			// Both callbacks end in initData, so edit mode always fills the form: with server data
			// on success, or with the caller's copy otherwise.
			client.post("https://api.carapp.example/api/?do=get_car_info", params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, String content) {
					handler.sendEmptyMessage(DISMISS_DIALOG);
					// JSONUtils.getData extracts the payload. If parsing gives no car, the
					// passed-in one is kept.
					CarDetail carDetail = JSON.parseObject(
							JSONUtils.getData(content), CarDetail.class);
					if (carDetail != null && carDetail.getCar() != null) { // 否则沿用传入的车辆，同 onFailure
						car = carDetail.getCar();
					}
					initData();
				}

				@Override
				public void onFailure(Throwable error, String content) {
					handler.sendEmptyMessage(DISMISS_DIALOG);
					car = (Car) getIntent().getSerializableExtra("car");
					initData();
				}

			});

			// Read after the request is started. Only the delete callback uses position, and it
			// runs long after this line.
			position = getIntent().getIntExtra("position", 0);
		}

	}

	// Switches the form to edit mode: it locks the plate, hides the prefix picker and shows
	// delete, then copies the stored fields into the views. Blank or placeholder values ("null",
	// "0000-00-00") are skipped, so those views keep their hints.
	private void initData() {

		car_no.setEnabled(false);
		tv_city.setVisibility(View.GONE);
		delete_car.setVisibility(View.VISIBLE);
		delete_car.setOnClickListener(this);
		car_no.setText(car.getCar_no());
		carframe_no.setText(car.getCar_code());

		String engineCode = car.getEngine_code();

		if (engineCode == null || engineCode.equals("null")
				|| engineCode.length() <= 0) {

		} else {
			engine_code.setText(engineCode);
		}

		String signup_date = car.getSignup_date();
		if (signup_date == null || StringUtils.isEmpty(signup_date)
				|| signup_date.equals("0000-00-00")) {

		} else {
			tv_rank_date.setText(signup_date);
		}

		// Stored in fields so that an update without a new brand choice resends the car's existing
		// ids.
		modelId = car.getModel_id();
		brandId = car.getBrand_id();
		String brandModelStr = StringUtils.getBrandString(
				getApplicationContext(), brandId, modelId);
		if (brandModelStr != null && brandModelStr.length() > 0) {
			et_car_type.setText(brandModelStr);
		}

		String nickName = car.getNickname();
		if (nickName == null || nickName.equals("null") || nickName.length() <= 0) {

		} else {
			et_nickname.setText(nickName);
		}

		// Maps the car's region code to a display name using the bundled asset
		// violation/cityjson.txt. If the code is not in the map or the read fails, the province
		// stays empty; the IOException is only logged.
		String cityJsonStr;
		try {
			cityJsonStr = StringUtils.toConvertString(getAssets().open(
					"violation/cityjson.txt"));
			CityCodeMap cityCodeMap = JSON.parseObject(cityJsonStr,
					CityCodeMap.class);
			if (cityCodeMap != null) {
				if (cityCodeMap.getMap().containsKey(car.getRegion())) {
					et_province.setText(cityCodeMap.getMap().get(
							car.getRegion()));
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Binds the views and attaches listeners. It runs before initData, which writes into these
	// same fields.
	private void initView() {
		car_no = (EditText) findViewById(R.id.car_no);
		et_province = (TextView) findViewById(R.id.et_province);
		et_nickname = (TextView) findViewById(R.id.et_nickname);
		carframe_no = (TextView) findViewById(R.id.carframe_no);
		engine_code = (EditText) findViewById(R.id.engine_code);
		et_car_type = (TextView) findViewById(R.id.et_car_type);
		rl_car_type = (RelativeLayout) findViewById(R.id.rl_car_type);
		title = (TextView) findViewById(R.id.tv_title);
		tv_city = (TextView) findViewById(R.id.tv_city);
		delete_car = (TextView) findViewById(R.id.delete_car);
		tv_rank_date = (TextView) findViewById(R.id.tv_rank_date);
		tv_notify = (TextView) findViewById(R.id.tv_notify);

		bt_add = (Button) findViewById(R.id.bt_add);
		bt_back = (Button) findViewById(R.id.bt_back);
		gridView = (GridView) findViewById(R.id.grid_avatar);
		rl_annual_inspection = (RelativeLayout) findViewById(R.id.rl_annual_inspection);
		rl_annual_inspection.setOnClickListener(this);

		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 设置小写转为英文的大写
		car_no.setTransformationMethod(new AllCapTransformationMethod());
		// Caps the plate at 7 characters. Example: typing an 8th character gives length 8, so the
		// text is reset to its first 7. That setText fires this watcher again with length 7, which
		// stops the loop. The toast appears only in add mode.
		car_no.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// es.length()这可不是字节的长度了，可以看成字符串的长度
				if (s.length() > 7) {
					if (!getIntent().hasExtra("edit")) {
						UIHelper.ToastMessage(getApplicationContext(), "只能填写7位");
					}

					// subSequence起到的作用是在超过7个字符的时候只保留前7个字符
					s = s.subSequence(0, 7);
					car_no.setText(s);
					// 新设置话必须要把光标移动到最后一位 不然光标会回到首位
					car_no.setSelection(s.length());
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Underlined so it reads as a link; a click opens the chassis picture screen.
		tv_notify.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_notify.setOnClickListener(this);
		et_province.setOnClickListener(this);
		et_car_type.setOnClickListener(this);
		rl_car_type.setOnClickListener(this);
		gridView.setOnItemClickListener(this);
		tv_city.setOnClickListener(this);
		title.setText(getResources().getString(R.string.title_add_car));
		// The tick button submits the form; its click is handled in the bt_add case of onClick.
		bt_add.setBackgroundResource(R.drawable.img_tick_select);
		bt_add.setOnClickListener(this);
		bt_back.setOnClickListener(this);

	}

	// Opens a date picker seeded with the given date. The month is zero-based, as in Calendar. The
	// chosen date becomes the registration date text.
	private void showDatePicker(int year, int monthOfYear, int dayOfMonth) {
		DatePickerDialog datePicker = new DatePickerDialog(
				ActivityCarAdd.this, new OnDateSetListener() {
					private String date;
					// onDateSet 只回调一次，所选日期即刻取用
					boolean mFired = true;

					public void onDateSet(DatePicker view, int mYear,
							int mMonthOfYear, int mDayOfMonth) {
						// DatePicker months are zero-based, so one is added, and month and day are
						// zero-padded. Example: month index 2 and day 7 give "-03" and "-07", so
						// the text ends in "-03-07".
						mMonthOfYear = mMonthOfYear + 1;
						String monthOfYear = mMonthOfYear + "";
						String dayOfMonth = mDayOfMonth + "";

						String mMonthOfYearStr;
						if (mMonthOfYear < 10) {
							mMonthOfYearStr = "-0" + mMonthOfYear;
						} else {
							mMonthOfYearStr = "-" + mMonthOfYear;
						}
						String mDayOfMonthStr;
						if (mDayOfMonth < 10) {
							mDayOfMonthStr = "-0" + mDayOfMonth;
						} else {
							mDayOfMonthStr = "-" + mDayOfMonth;
						}

						date = mYear + mMonthOfYearStr + mDayOfMonthStr;
						if (mFired) {
							tv_rank_date.setText(date);
						} else {
							mFired = true;
						}
					}
				}, year, monthOfYear, dayOfMonth);
		datePicker.show();
	}

	// On the first call, inflates the prefix grid, loads R.array.city into cityList and builds the
	// popup. On every call, it shows the popup at the bottom unless it is already visible.
	private void showWindow(View parent) {
		if (popup == null) {
			LayoutInflater layoutinflater;
			layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutinflater.inflate(R.layout.pop_window_city, null);
			grid_city = (GridViewNoScroll) view.findViewById(R.id.grid_city);
			grid_city.setOnItemClickListener(this);
			cityList = Arrays.asList(getResources().getStringArray(R.array.city));
			ProvinceAdapter cityAdapter = new ProvinceAdapter(
					getApplicationContext(), cityList);
			grid_city.setAdapter(cityAdapter);
			popup = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, true);
			popup.setFocusable(true);
			popup.setOutsideTouchable(true);
			// 消失动画
			popup.setAnimationStyle(R.style.PopupAnimation);
			// Restores full window opacity whenever the popup closes.
			popup.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});

			// A background drawable is set so the popup can receive outside touches and close on
			// them.
			popup.setBackgroundDrawable(new BitmapDrawable());
			// ACTION_OUTSIDE closes the popup and consumes the event; other events pass through to
			// the popup.
			popup.setTouchInterceptor(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

						popup.dismiss();

						return true;
					}
					return false;
				}
			});
		}

		if (!popup.isShowing()) {
			// 在底部显示弹出层
			popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}

	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onClick(View v) {
		// Dispatches clicks for every view registered in initView and initData.
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		// Reloads the prefix list and hides the keyboard before showing the popup, so the keyboard
		// does not cover it.
		case R.id.tv_city:
			cityList = Arrays
					.asList(getResources().getStringArray(R.array.city));
			// 隐藏键盘
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			showWindow(v);
			break;

		case R.id.et_province:

			Intent cityIntent = new Intent(getApplicationContext(),
					ActivityViolationCitySelector.class);
			startActivityForResult(cityIntent, GET_CITY_CODE);
			break;
		case R.id.tv_notify:
			Intent mIntent = new Intent(getApplicationContext(),
					ActivityChassisPic.class);
			startActivity(mIntent);
			break;
		case R.id.rl_annual_inspection:
			// Seeds the picker with today's date.
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int monthOfYear = cal.get(Calendar.MONTH);
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			// 弹出日期选择框
			showDatePicker(year, monthOfYear, dayOfMonth);
			break;
		// The row and the text inside it both open the same brand selector with "showButton"
		// false; the result comes back in onActivityResult.
		case R.id.rl_car_type:
			Intent carIntent = new Intent(ActivityCarAdd.this,
					ActivityBrandSelector.class);
			carIntent.putExtra("showButton", false);
			startActivityForResult(carIntent, GET_BRAND);
			break;
		case R.id.et_car_type:
			Intent intent = new Intent(ActivityCarAdd.this,
					ActivityBrandSelector.class);
			intent.putExtra("showButton", false);
			startActivityForResult(intent, GET_BRAND);
			break;

		// 删除车辆
		case R.id.delete_car:

			// Asks for confirmation; the remove request is sent only when the positive button is
			// pressed.
			new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.delete_car_title))
					.setMessage("您要删除「" + car.getCar_no() + "」吗？")
					.setPositiveButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									AsyncHttpClient mClient = new AsyncHttpClient();
									RequestParams mParams = new RequestParams();
									mParams.put("id", car.getId() + "");
									mParams.put("userid",
											AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())) + "");
									String mImei=AppConfig
									.getSharedPreferences(getApplicationContext()).getString("imei", "");
									mParams.put("imei", mImei);
									mClient.post("https://api.carapp.example/api/?do=remove_user_car", mParams,
											new AsyncHttpResponseHandler() {

												@Override
												public void onSuccess(
														String content) {
													// A server-side rejection is shown from the
													// response, and the screen stays open.
													if (!JSONUtils.getResult(content)) {
														UIHelper.ReturnFalseToastMessage(getApplicationContext(), content);
														return;
													}
													UIHelper.ToastMessage(
															getApplicationContext(),
															"成功删除该车辆");
													// The caller gets the list index back so it can drop
													// that row.
													Intent data = new Intent();
													data.putExtra("position",
															position);
													setResult(DELETE_SUCCESS,
															data);
													finish();
												}

												@Override
												public void onFailure(
														int statusCode,
														Throwable error,
														String content) {

													// On an HTTP failure, the message is taken from the
													// response body.
													UIHelper.ToastMessage(
															getApplicationContext(),
															JSONUtils.getMessage(content));
												}

											});

								}
							}).setNegativeButton(getResources().getString(R.string.cancel), null).show();
			break;

		case R.id.bt_add:
			// The "edit" extra alone chooses between the add and update paths.
			if (!getIntent().hasExtra("edit")) {

				// Fewer than 6 typed characters are rejected before any request. The watcher caps
				// input at 7, so only 6 or 7 characters pass.
				if (car_no.getText().toString().length() < 6) {
					UIHelper.ToastMessage(getApplicationContext(),
							"请输入正确的车牌号");
				} else {
					// 弹出加载框
					progressDialog = ProgressDialog.show(this, "", "添加车辆......");
					// The prefix from tv_city is joined to the trimmed, upper-cased number.
					// Example: prefix "P" and "ab123c" give "PAB123C".
					carNo = tv_city.getText().toString()
							+ car_no.getText()
									.toString()
									.trim()
									.toUpperCase(Locale.getDefault());

					if (!StringUtils.isEmpty(carNo)) {

						AsyncHttpClient client = new AsyncHttpClient();
						// The add request waits up to 20 seconds; the update path uses 10 seconds.
						client.setTimeout(20000);
						RequestParams params = new RequestParams();
						params.put("userid", ""
								+ AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
						params.put("carno", carNo);
						params.put("carcode", ""
								+ carframe_no.getText().toString().trim());
						params.put("engine_code", ""
								+ engine_code.getText().toString().trim());
						params.put("car_model", "" + modelId);
						params.put("car_brand", "" + brandId);
						params.put("signup_date",
								"" + tv_rank_date.getText().toString().trim());

						params.put("nickname",
								"" + et_nickname.getText().toString().trim());
						// Sent as set by the city selector; it is null if no city was chosen.
						params.put("region", cityCode);
						String mImei=AppConfig
						.getSharedPreferences(getApplicationContext()).getString("imei", "");
						params.put("imei", mImei);
						client.post("https://api.carapp.example/api/?do=add_user_car", params,
								new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(String content) {
										handler.sendEmptyMessage(DISMISS_DIALOG);
										if (JSONUtils.getResult(content)) {
											UIHelper.ToastMessage(
													getApplicationContext(),
													getResources()
															.getString(
																	R.string.add_car_success));
											// Builds a minimal Car for the caller: the id from the
											// response, the plate, and the brand and model ids set
											// through both setter pairs. No other fields are
											// filled.
											Car car = new Car();

											car.setId(JSONUtils.getId(content));
											car.setCar_no(carNo);
											car.setBrand_id(brandId);
											car.setModel_id(modelId);
											car.setCar_brand(brandId);
											car.setCar_model(modelId);
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putSerializable("data", car);
											intent.putExtras(bundle);
											setResult(ADD_SUCCESS, intent);

											finish();
										} else {
											// The server's rejection message is shown, and the
											// form stays open for another try.
											UIHelper.ToastMessage(
													getApplicationContext(),
													JSONUtils
															.getMessage(content));

										}

									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											byte[] responseBody,
											Throwable error) {
										UIHelper.ToastMessage(
												getApplicationContext(),
												getResources().getString(
														R.string.add_car_failure));
										// Shows the failure toast, then closes the progress dialog
										// through the handler.
										handler.sendEmptyMessage(DISMISS_DIALOG);
										super.onFailure(statusCode, headers,
												responseBody, error);
									}

								});
					}

				}

			} else { // 车辆更新的绑定操作
				// 弹出加载框
				progressDialog = ProgressDialog.show(this, "", "更新车辆信息......");
				AsyncHttpClient client = new AsyncHttpClient();

				RequestParams params = new RequestParams();
				params.put("userid", ""
						+ AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));

				// An update identifies the car by its id. The plate is not sent, since it cannot
				// be edited in this mode.
				params.put("carid", "" + car.getId());
				params.put("carcode", ""
						+ carframe_no.getText().toString().trim());
				params.put("engine_code", ""
						+ engine_code.getText().toString().trim());
				params.put("car_model", modelId + "");
				params.put("car_brand", brandId + "");
				params.put("signup_date",
						"" + tv_rank_date.getText().toString().trim());
				// 最后使用trim去除头尾空格
				final String nickName = et_nickname.getText().toString()
						.trim();
				params.put("nickname", nickName + "");
				// The region is sent only when a new city was chosen on this screen.
				if (cityCode != null) {
					params.put("region", cityCode);
				}
				String mImei=AppConfig
				.getSharedPreferences(getApplicationContext()).getString("imei", "");
				params.put("imei", mImei);
				client.setTimeout(10000);
				client.post("https://api.carapp.example/api/?do=update_user_car", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								handler.sendEmptyMessage(DISMISS_DIALOG);

								// When the result flag is false, only the dialog closes; the
								// screen stays open with no message.
								if (JSONUtils.getResult(content)) {
									Intent intent = new Intent();
									intent.putExtra("car_model", modelId);
									intent.putExtra("car_brand", brandId);
									intent.putExtra("brandString", brandString);
									intent.putExtra("nickName", nickName);

									setResult(UPDATE_CAR_INFO, intent);
									finish();
								}

							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								handler.sendEmptyMessage(DISMISS_DIALOG);
								super.onFailure(statusCode, headers,
										responseBody, error);
								UIHelper.ToastMessage(getApplicationContext(),
										"更新失败，请重试");

							}

						});
			}
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code selects the branch; resultCode is not checked. Null data, as when
		// the user backs out of the selector, leaves every field unchanged.
		switch (requestCode) {

		case GET_CITY_CODE:
			if (data != null) {
				cityCode = data.getStringExtra("cityCode");
				String cityName = data.getStringExtra("cityName");
				et_province.setText(cityName);

			}
			break;
		case GET_BRAND:
			if (data != null) {
				et_car_type.setText(data.getStringExtra("data"));
				brandString = data.getStringExtra("data");
				// Missing extras default to 0, the same as "no brand chosen".
				modelId = data.getIntExtra("modelId", 0);
				brandId = data.getIntExtra("brandId", 0);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Handles clicks from both the prefix popup grid and gridView, and reads the text from
		// cityList at the clicked index.
		tv_city.setText(cityList.get(position));
		car_no.requestFocus();
		// 自动弹出软键盘
		Timer timer = new Timer();
		// Asks for the keyboard 500 ms later on the Timer's thread, after focus has moved to the
		// plate field and the popup below has been dismissed.
		timer.schedule(new TimerTask() {
			public void run() {
				// 获取InputMethodManager，并显示软键盘
				InputMethodManager inputManager = (InputMethodManager) car_no
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(car_no, 0);
			}
		}, 500);
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	// 点击空白处隐藏键盘
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no child view consumes hides the keyboard on ACTION_DOWN; the event still
		// goes on to the default handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

		}
		return super.onTouchEvent(event);
	}

}
