/*
 * Shows another user's profile: header fields, counters, city, intro and a list of cars, plus
 * buttons to send a letter, ask for their location or send a friend request. initData decides from
 * the launching extras where the first user data comes from, fills the header through
 * initUserView, then starts network requests. initUserData loads the full profile and decides
 * which button panel to show. getCarsByUserId loads the car list. Both replies come back through
 * HTTP callbacks. The Handler field does the shared UI work: it swaps the car adapter and
 * dismisses the progress dialog. The user field holds whichever user was loaded, and the click
 * handlers read it later.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.CarListItemAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.bean.NearUser;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.db.MyDatabase;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.ListViewForScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.apache.http.Header;

@SuppressLint("HandlerLeak")
public class ActivityUserInfo extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Handler message code that dismisses the loading dialog; it is sent on both success and
	 * failure of the profile request.
	 */
	private static final int DISMISS_PROGRESSDIALOG = 222;
	private int userid;
	
	
	/**
	 * Handler message code whose obj is a List of Car that replaces the shown car list.
	 */
	private static final int UPDATE_CAR_LIST = 111;

	private ImageView back;
	private ImageView menu;
	
	private ImageView avatar;
	private TextView nickname;
	private TextView gender;
	private TextView age;
	private TextView city;
	private TextView direction;
	private ListViewForScrollView lv_car;
	private Button button_add_friend;
	private TextView tv_msg_count;
	private TextView tv_chepm_count;
	private TextView tv_friend_count;
	private Button button_compose;
	private Button button_position;
	private LinearLayout ll_bottom;
	private LinearLayout ll_center;
	private TextView chepm_count;
	private UserInfo user;
	private List<Car> carList;
	/**
	 * Set to "data" only when the profile came from a "data" extra; initUserData then uses it to
	 * pick the panels from the friend status.
	 */
	private String bundleString;
	private ScrollView sv_main;
	private NearUser nUser;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		initView();
		initData();
	}
	
	
	/**
	 * Shows a blocking progress dialog and posts the profile id, the stored imei and the current
	 * user's id as "visitorid". The reply fills counters, city, intro and age. The dialog is
	 * dismissed through the handler in either outcome.
	 */
	private void initUserData(int userId){
		progressDialog = ProgressDialog.show(this, "", "加载用户资料...");
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", userId + "");
		String imei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
		params.put("imei", imei);
		int visitorId = AppConfig.getUid(AppConfig
				.getSharedPreferences(getApplicationContext()));
		params.put("visitorid", visitorId + "");
		client.post("https://app-server.example/api/?do=get_user_info", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable arg0, String arg1) {
						handler.sendEmptyMessage(DISMISS_PROGRESSDIALOG);
					}
					@Override
					public void onSuccess(String arg0) {
						handler.sendEmptyMessage(DISMISS_PROGRESSDIALOG);
						String userInfoData = JSONUtils.getData(arg0);
						// An empty or null data section leaves the view as initUserView filled it,
						// with no counters or city.
						if (userInfoData != null && userInfoData.length() != 0) {
							UserInfo user = JSON.parseObject(userInfoData,
									UserInfo.class);
							tv_chepm_count.setText(user.getChepin_count()+"");
							tv_friend_count.setText(user.getFriend_count()+"");
							tv_msg_count.setText(user.getMsg_count()+"");
							chepm_count.setText(user.getChepin_count() + "");
							chepm_count.setText(user.getChepin_count() + "");
							MyDatabase myDB = new MyDatabase(ActivityUserInfo.this);
							int cityCode = user.getCityCode();
							// A city code of 0 means no city and blanks the field; any other code
							// is looked up in the local database and column 1 of the row is shown.
							if(cityCode!=0){
								Cursor cCity = myDB.getCity(cityCode + "");
								city.setText(cCity.getString(1));
							}else{
								city.setText("");
							}
							// A null or empty intro is replaced with a fixed placeholder text.
							direction.setText((user.getIntro() != null&&!user.getIntro().equals("")) ? user
									.getIntro() : "我很懒~啥也没写~~~");
							age.setText(user.getAge()+"岁");



							// Only for the "data" entry: friends keep the middle panel and see the
							// car list, and non-friends switch to the bottom panel with the cars
							// hidden.
							if (bundleString != null
									&& bundleString.equals("data")) {
								if(user.isIs_friend()){
									lv_car.setVisibility(View.VISIBLE);
								}else{
									ll_center.setVisibility(View.GONE);
									ll_bottom.setVisibility(View.VISIBLE);
									lv_car.setVisibility(View.GONE);
								}
							}
							
						}
					}
				});
		
	}

	/**
	 * Extras are checked in a fixed order: "data" first, then "inviteUser", then "userInfo". Only
	 * the first key present is used, and with none of them no user is loaded. A "mine" key hides
	 * the compose and position buttons on top of any of these.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		//判断是否是自己
		if (bundle.containsKey("mine")) {
			button_position.setVisibility(View.GONE);
			button_compose.setVisibility(View.GONE);
		}
		if (bundle.containsKey("data")) {
			bundleString = "data";
			ll_center.setVisibility(View.VISIBLE);
			ll_bottom.setVisibility(View.GONE);
			// A "near" extra means "data" holds a NearUser. Only its id, nickname, avatar and
			// gender are copied into a new UserInfo, so the rest comes from initUserData and the
			// cars are always fetched.
			if (bundle.containsKey("near")) {
				nUser = (NearUser) bundle.getSerializable("data");
				System.out.println("mUser String : " + nUser.toString());
				int userid  = nUser.getUser_id();
				int gender = nUser.getGender();
				String avatar = nUser.getAvatar();
				String nickName = nUser.getNickname();
				user = new UserInfo();
				user.setNickname(nickName);
				user.setAvatar(avatar);
				user.setGender(gender);
				user.setId(userid);
				initUserView(user);
				initUserData(nUser.getUser_id());
				getCarsByUserId(nUser.getUser_id());
			} else {
				user = (UserInfo) bundle.getSerializable("data");
				initUserView(user);
				initUserData(user.getId());
				// The list starts hidden here; initUserData shows it again once the reply marks
				// this user as a friend.
				lv_car.setVisibility(View.GONE);
				carList = user.getCars();
				// Cars bundled in the passed UserInfo are shown directly, and the network is asked
				// only when the list is null.
				if (carList != null) {

					adapter = new CarListItemAdapter(getApplicationContext(),
							carList, false);
					lv_car.setAdapter(adapter);
					// 列表滚动至顶部
					sv_main.scrollTo(0, 0);

				}else{
					getCarsByUserId(user.getId());
				}
			}
		} else if (bundle.containsKey("inviteUser")) {
			// The invited user arrives as a JSON string without a usable id, so the id comes from
			// the separate "userid" int extra and is set before loading.
			userid = bundle.getInt("userid");
			ll_center.setVisibility(View.GONE);
			ll_bottom.setVisibility(View.VISIBLE);
			String userInfoStr = bundle.getString("inviteUser");
			user = JSON.parseObject(userInfoStr, UserInfo.class);
			user.setId(userid);
			initUserView(user);
			initUserData(userid);
		} else if(bundle.containsKey("userInfo")){
			ll_center.setVisibility(View.GONE);
			ll_bottom.setVisibility(View.VISIBLE);
			user = (UserInfo) bundle.getSerializable("userInfo");
			initUserView(user);
			initUserData(user.getId());
			
		}
	}
	
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_CAR_LIST:
				// Replaces both the list and the adapter, so carList and what the ListView shows
				// stay in step for onItemClick.
				carList = (List<Car>) msg.obj;
				adapter = new CarListItemAdapter(getApplicationContext(),
						carList, false);
				lv_car.setAdapter(adapter);
				lv_car.setOnItemClickListener(ActivityUserInfo.this);
				break;
			case DISMISS_PROGRESSDIALOG:
				// The check makes repeated or late dismiss messages harmless, e.g. when the
				// activity already closed the dialog.
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;
			}
		}
	};
	

	

	/**
	 * Posts the user id and stored imei. Only a non-empty parsed list reaches the handler, so an
	 * empty or failed reply keeps whatever list is already shown.
	 */
	private void getCarsByUserId(int userid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", userid + "");
		String imei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
		params.put("imei", imei);
		client.post("https://app-server.example/api/?do=list_user_car", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String arg0) {

						String carListJson = JSONUtils
								.getData(arg0);
						if (carListJson != null && carListJson.length() > 0) {
							List<Car> mCarList = JSON.parseArray(carListJson,
									Car.class);
							if (mCarList != null && mCarList.size() > 0) {
								Message msg = handler.obtainMessage();
								msg.what = UPDATE_CAR_LIST;
								msg.obj = mCarList;
								// 车辆列表 数据填充
								handler.handleMessage(msg);
							}
						}

					}
				});
	}

	private CarListItemAdapter adapter;
	
	/**
	 * Gender 1 shows one label and any other value shows the other. The avatar is loaded from the
	 * picture service, keyed by the user's avatar value, with 300 by 300 size parameters.
	 */
	private void initUserView(UserInfo user) {
		nickname.setText(user.getNickname());
		gender.setText(user.getGender() == 1 ? "男" : "女");
		ImageLoader imageLoader = ImageLoader.getInstance();
		String url = "http://app-server.example/picsrv/show.php?key="
				+ user.getAvatar() + "&w=300&h=300&p=1";
		imageLoader.displayImage(url, avatar);
	}

	private void initView() {
		tv_msg_count = (TextView) findViewById(R.id.tv_msg_count);
		tv_chepm_count = (TextView) findViewById(R.id.tv_chepm_count);
		tv_friend_count = (TextView) findViewById(R.id.tv_friend_count);
		chepm_count = (TextView) findViewById(R.id.chepm_count);
		sv_main = (ScrollView) findViewById(R.id.sv_main);
		back = (ImageView) findViewById(R.id.back);
		menu = (ImageView) findViewById(R.id.menu);
		menu.setVisibility(View.GONE);
		avatar = (ImageView) findViewById(R.id.avatar);
		nickname = (TextView) findViewById(R.id.nickname);
		gender = (TextView) findViewById(R.id.gender);
		age = (TextView) findViewById(R.id.age);
		city = (TextView) findViewById(R.id.city);
		direction = (TextView) findViewById(R.id.direction);
		lv_car = (ListViewForScrollView) findViewById(R.id.lv_car);
		// Tapping a car opens its detail screen through onItemClick.
		lv_car.setOnItemClickListener(this);

		/*
		 * ListView 会自动滚动到头部，需另外设置滚动到顶部
		 */
		lv_car.post(new Runnable() {
			public void run() {
				ScrollView sv_main = (ScrollView) findViewById(R.id.sv_main);
				sv_main.scrollTo(0, 0);
			}
		});
		ll_center = (LinearLayout) findViewById(R.id.center);
		ll_bottom = (LinearLayout) findViewById(R.id.bottom);
		button_compose = (Button) findViewById(R.id.button_compose);
		button_position = (Button) findViewById(R.id.button_position);
		button_add_friend = (Button) findViewById(R.id.button_add_friend);

		back.setOnClickListener(this);
		menu.setOnClickListener(this);
		button_compose.setOnClickListener(this);
		button_position.setOnClickListener(this);
		button_add_friend.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.button_compose:
			Intent letterIntent = new Intent(ActivityUserInfo.this,
					ActivitySendLetter.class);
			Bundle bundle = new Bundle();
			// The target screen receives the whole UserInfo under the "friend" key.
			bundle.putSerializable("friend", user);
			letterIntent.putExtras(bundle);
			startActivity(letterIntent);
			break;
		case R.id.button_position:
			// Asks for confirmation first; only the positive button sends the location request for
			// this user from the current user.
			new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(
									R.string.private_letter_title))
					.setMessage("你要询问" + user.getNickname() + "的位置吗？")
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									AsyncHttpClient client = new AsyncHttpClient();
									RequestParams params = new RequestParams();
									params.put(
											"fromuserid",
											""
													+ AppConfig
															.getUid(AppConfig
																	.getSharedPreferences(getApplicationContext())));
									params.put("touserid", ""
											+ user.getId());
									String imei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
									params.put("imei", imei);
									client.post("https://app-server.example/api/?do=ask_user_location",
											params,
											new AsyncHttpResponseHandler() {
												public void onSuccess(
														String arg0) {
													// Chooses the toast from the result flag in the
													// server reply.
													if (JSONUtils
															.getResult(arg0)) {
														UIHelper.ToastMessage(
																getApplicationContext(),
																getString(R.string.ask_position_success));
													} else {
														UIHelper.ToastMessage(
																getApplicationContext(),
																getString(R.string.ask_position_failure));
													}
												}

												@Override
												public void onFailure(
														int arg0,
														Header[] arg1,
														byte[] arg2,
														Throwable arg3) {
													super.onFailure(arg0, arg1,
															arg2, arg3);
												}
											});
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancel), null)
					.show();

			break;
		case R.id.button_add_friend:
			// A stored uid of -1 is treated as not logged in and only shows a toast.
			if (AppConfig.getUid(AppConfig
					.getSharedPreferences(getApplicationContext())) != -1) {
				View mView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.activity_friend_verify_message,
								null);
				final EditText et_message = (EditText) mView
						.findViewById(R.id.et_message);
				et_message.setCursorVisible(true);
				new AlertDialog.Builder(this)
						.setTitle("验证信息")
						.setView(mView)
						.setPositiveButton(
								getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										// The button is disabled and relabelled before the request
										// is sent, which blocks a second request from repeated
										// taps.
										button_add_friend.setText("等待验证");
										button_add_friend.setClickable(false);
										String targetuserid = "" + user.getId();
										// Friend requests from this screen are not tied to a car,
										// so "0" is sent as the car id.
										String targetcarid = "0";
										String message = et_message.getText()
												.toString();
										SendRequest(targetuserid, targetcarid,
												message);
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.cancel),
								null).show();
			} else {
				UIHelper.ToastMessage(getApplicationContext(), "请先登录");
			}

			break;
		}
	}

	/**
	 * Sends the friend request with the current uid, target ids, verification message and imei. A
	 * success result shows a fixed toast, a refused one shows the server's message, and a network
	 * failure shows a retry hint.
	 */
	private void SendRequest(String targetuserid, String targetcarid,
			String message) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String userid = ""
				+ AppConfig.getUid(AppConfig
						.getSharedPreferences(getApplicationContext()));
		params.put("requestuserid", userid);
		params.put("targetuserid", targetuserid);
		params.put("target_id", "20");
		params.put("targetcarid", targetcarid);
		params.put("message", message);
		String imei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
		params.put("imei", imei);
		client.post("https://app-server.example/api/?do=friend_add", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						if (JSONUtils.getResult(arg0)) {
							// 发送成功
							UIHelper.ToastMessage(getApplicationContext(),
									"请求已发送");
						} else {
							// 发送失败；
							UIHelper.ToastMessage(getApplicationContext(),
									JSONUtils.getMessage(arg0));
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						// 网络访问失败
						UIHelper.ToastMessage(getApplicationContext(),
								"请求发送失败，请重试。");
					}

				});
	}
	private void toCarDetail(Car car){
		Intent carIntent = new Intent(getApplicationContext(), ActivityCarDetail.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("data",car);
		carIntent.putExtras(bundle);
		startActivity(carIntent);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes carList, which the handler keeps in step with the adapter that made
		// the rows.
		Car car = carList.get(position);
		
		Intent carIntent = new Intent(getApplicationContext(), ActivityCarDetail.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("data",car);
		carIntent.putExtras(bundle);
		startActivity(carIntent);
	}
}
