/*
 * Shows the signed-in user's profile page: a header with nickname, intro, avatar and counts, a
 * list of the user's cars, and entries that open friends, letters, posts, settings and logout.
 * onActivityCreated binds the views, shows cars from the "carList" cache entry and then refreshes
 * them from the server, and reads three car asset texts that each CarListItemAdapter built here
 * receives. Most state is static so the static entry points can run without an instance, but they
 * depend on onActivityCreated having set context, mCache, loader and the views. Network callbacks
 * push UI changes through the static handler, and onActivityResult continues the flows started
 * here: avatar pick, crop and upload, profile edit, and car add or delete.
 */
package com.ixvofen.chepm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityAvatarSelect;
import com.ixvofen.chepm.ActivityCarAdd;
import com.ixvofen.chepm.ActivityCarDetail;
import com.ixvofen.chepm.ActivityChepmCompositePageNew;
import com.ixvofen.chepm.ActivityFriendList;
import com.ixvofen.chepm.ActivityLetterUser;
import com.ixvofen.chepm.ActivityPersonalInfo;
import com.ixvofen.chepm.ActivitySetting;
import com.ixvofen.chepm.Main;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.adapter.CarListItemAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.bean.CountData;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.ImageDownLoader;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.NativeImageLoader;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint leak warning raised by the anonymous Handler subclass assigned to the static
 * handler field below.
 */
@SuppressLint("HandlerLeak")
public class FragmentSetting extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Set to the host activity in onActivityCreated; every static method here reads preferences,
	 * the cache or builds adapters through it.
	 */
	private static Context context;
	private static ACache mCache;
	private List<HashMap<String, Object>> settingList;
	private LinearLayout ll_my_post, ll_my_friend;
	private RelativeLayout rl_my_info, my_friend_list, my_chePM,my_letter,
			my_setting;
	/**
	 * Static so the static initUserInfo and updateIntro can write to the header views bound in
	 * initView.
	 */
	private static TextView nickname, msg_count, friend_count, chepin_count,
			tv_intro;
	/**
	 * Created in initView; initUserInfo uses it to fetch the avatar bitmap.
	 */
	private static ImageDownLoader loader;
	private TextView my_logout, my_modify_info, bt_add;

	/**
	 * Only assigned on the network path of toUserInfo.
	 */
	private String userid;
	// 当有返回结果码时，关闭进度条
	private static final int PROGRESSDIALOG_DISMISS = 122;
	// 重绘车辆列表
	private static final int SHOW_CARS = 123;
	// 移除车辆列表
	private static final int REMOVE_CARLIST = 999;
	/**
	 * lv_car, carList and adapter are shared by the handler, onActivityResult and onItemClick; the
	 * adapter is built over carList itself, so adding or removing items and calling
	 * notifyDataSetChanged updates the rows.
	 */
	private static ListView lv_car;
	private static List<Car> carList;
	private static CarListItemAdapter adapter;

	/**
	 * Request code passed to cropImageUri; the crop result is then read from tempFile.
	 */
	private static final int CROP_PIC = 222;
	// 更改了头像后
	private static final int REQUEST_OK = 333;
	// 更新用户基本信息
	private static final int UPDATE_USERINFO = 666;
	// 到个人信息页面
	private static final int TO_USERINFO_PAGE = 888;
	// 在原有基础上更改头像
	private static final int CHANGE_AVATAR_MAIN = 133;

	/**
	 * Filled from the upload response in the CROP_PIC branch.
	 */
	private String imageURL;
	private static ImageView avatar;
	/**
	 * Output file of the latest crop request; the CROP_PIC branch only acts when it is non-null
	 * and exists.
	 */
	private File tempFile;
	/**
	 * The three asset texts start empty; if opening one asset throws, it and the ones read after
	 * it keep their previous values.
	 */
	private static String modelMapJsonStr = "";
	private static String brandJsonStr = "";
	private static String modelListJsonStr = "";

	/**
	 * Shared by toUserInfo and the avatar upload; dismissed through the PROGRESSDIALOG_DISMISS or
	 * REQUEST_OK messages.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Instance client used only by toUserInfo; the static methods create their own.
	 */
	AsyncHttpClient client = new AsyncHttpClient();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// context and mCache must be set before initView and initCars, since initCars reads the
		// cache and the handler builds adapters with context.
		context = getActivity();
		mCache = ACache.get(context);
		this.initView();
		// Runs before the assets below are read, so an adapter built here from the cached list
		// receives whatever the asset strings held before, which is empty the first time.
		this.initCars();
		try {
			modelMapJsonStr = StringUtils.toConvertString(context
					.getResources().getAssets().open("car_models.txt"));
			brandJsonStr = StringUtils.toConvertString(context
					.getResources().getAssets().open("car_brands.txt"));
			modelListJsonStr = StringUtils.toConvertString(context
					.getResources().getAssets().open("model_list_json.txt"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}


	/**
	 * 初次从网络获取的用户信息处理
	 */

	public static void initUser() {
		// -1 is the signed-out uid that logout writes; in that case no request is made.
		int userid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
		if (userid != -1) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("userid", userid + "");
			String imei = AppConfig.getSharedPreferences(context).getString(
					"imei", "");
			params.put("imei", imei);
			client.post("https://api.carapp.example/api/?do=get_user_info",
					params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							// The user part is only parsed when the response result flag is true
							// and the data part is non-empty; handleMessage is called directly, so
							// the header updates synchronously inside this callback.
							if (JSONUtils.getResult(content)) {
								String userInfoData = JSONUtils
										.getData(content);
								if (userInfoData != null
										&& userInfoData.length() != 0) {
									UserInfo user = JSON.parseObject(
											userInfoData, UserInfo.class);
									Message msg = handler.obtainMessage();
									msg.what = UPDATE_USERINFO;
									msg.obj = user;
									handler.handleMessage(msg);
								}
							}
							// Count data is read whether or not the result flag was true; an empty
							// JSON array is rewritten to an empty object so fastjson can parse it
							// into CountData.
							String countDataStr = JSONUtils
									.getCountData(content).replace("[]", "{}");
							if (countDataStr != null
									&& countDataStr.length() > 0) {
								CountData countData = JSON.parseObject(
										countDataStr, CountData.class);
								if (countData != null) {
									// The parsed counts travel as the serializable extra
									// "countData" in a broadcast with this action.
									Intent intent = new Intent(
											"com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
									Bundle bundle = new Bundle();
									bundle.putSerializable("countData",
											countData);
									intent.putExtras(bundle);
									context.sendBroadcast(intent);
								}
							}
						}
					});
		}
	}

	/**
	 * 更新汽车列表
	 */
	public static void initCars() {
		// The cached list shows first so the page is filled before the network answers; a null,
		// empty or "[]" entry instead installs an empty adapter via REMOVE_CARLIST.
		String userCarListStr = mCache.getAsString("carList");
		if (userCarListStr != null && !userCarListStr.equals("")
				&& !userCarListStr.equals("[]")) {
			List<Car> mCarList = JSON.parseArray(userCarListStr, Car.class);
			if (mCarList != null && mCarList.size() != 0) {
				Message msg = handler.obtainMessage();
				msg.what = SHOW_CARS;
				msg.obj = mCarList;
				handler.handleMessage(msg);
			}
		} else {
			handler.sendEmptyMessage(REMOVE_CARLIST);
		}
		// 从服务器拉取fragment_car信息
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", "" + AppConfig.getUid(AppConfig.getSharedPreferences(context)));
		String imei = AppConfig.getSharedPreferences(context).getString("imei",
				"");
		params.put("imei", imei);
		// Ten-second timeout for the car list request.
		client.setTimeout(10000);
		client.post("https://api.carapp.example/api/?do=list_user_car", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						// Only a non-empty data part replaces the cache and the list; otherwise
						// the cache and the shown cars stay as they were.
						if (!StringUtils.isEmpty(JSONUtils.getData(content))) {
							List<Car> mCarList = JSON.parseArray(JSONUtils.getData(content),
									Car.class);
							mCache.put("carList", JSONUtils.getData(content));
							// A server list with no cars still overwrites the cache, but the rows
							// on screen are left unchanged until the next initCars.
							if (mCarList.size() != 0) {
								Message msg = handler.obtainMessage();
								msg.what = SHOW_CARS;
								msg.obj = mCarList;
								handler.handleMessage(msg);
							}
						}
					}
				});
	}

	/**
	 * Builds settingList with one map per label under the key "text", seven labels in this order,
	 * then binds the views. Lookups go through the activity's view tree, so the fragment view must
	 * already be attached, which onActivityCreated ensures. Every clickable view is routed to
	 * onClick and car rows to onItemClick.
	 */
	public void initView() {
		mCache = ACache.get(getActivity());
		loader = new ImageDownLoader(getActivity());
		settingList = new ArrayList<HashMap<String, Object>>();
		String[] settings = { getResources().getString(R.string.modify_info),
				getResources().getString(R.string.car_list),
				getResources().getString(R.string.post_chepm),
				getResources().getString(R.string.friend_list),
				getResources().getString(R.string.invite_me),
				getResources().getString(R.string.invite_friend),
				getResources().getString(R.string.logout) };
		for (int i = 0; i < settings.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("text", settings[i]);
			settingList.add(map);
		}
		msg_count = (TextView) getActivity().findViewById(R.id.msg_count);
		chepin_count = (TextView) getActivity().findViewById(R.id.chepin_count);
		friend_count = (TextView) getActivity().findViewById(R.id.friend_count);
		avatar = (ImageView) getActivity().findViewById(R.id.avatar);
		nickname = (TextView) getActivity().findViewById(R.id.nickname);
		tv_intro = (TextView) getActivity().findViewById(R.id.tv_intro);
		my_logout = (TextView) getActivity().findViewById(R.id.my_logout);
		bt_add = (TextView) getActivity().findViewById(R.id.bt_add);
		my_modify_info = (TextView) getActivity().findViewById(
				R.id.my_modify_info);
		my_friend_list = (RelativeLayout) getActivity().findViewById(
				R.id.my_friend_list);
		my_letter = (RelativeLayout) getActivity().findViewById(R.id.my_letter);
		my_chePM = (RelativeLayout) getActivity().findViewById(R.id.my_chePM);
		my_setting = (RelativeLayout) getActivity()
				.findViewById(R.id.my_setting);
		ll_my_post = (LinearLayout) getActivity()
				.findViewById(R.id.ll_my_post);
		ll_my_friend = (LinearLayout) getActivity().findViewById(
				R.id.ll_my_friend);
		rl_my_info = (RelativeLayout) getActivity()
				.findViewById(R.id.rl_my_info);
		lv_car = (ListView) getActivity().findViewById(R.id.lv_car);
		avatar.setOnClickListener(this);
		bt_add.setOnClickListener(this);
		my_letter.setOnClickListener(this);
		my_logout.setOnClickListener(this);
		my_modify_info.setOnClickListener(this);
		my_friend_list.setOnClickListener(this);
		my_chePM.setOnClickListener(this);
		my_setting.setOnClickListener(this);
		ll_my_post.setOnClickListener(this);
		ll_my_friend.setOnClickListener(this);
		rl_my_info.setOnClickListener(this);
		lv_car.setOnItemClickListener(this);
	}

	/**
	 * Shows the cached "userinfo" first, then requests fresh data; on a true result it stores the
	 * data part under "userinfo", resets the isUserInfoUpdate preference to false and redraws the
	 * header.
	 */
	public static void LoadUserInfo() {
		String userInfoStr = mCache.getAsString("userinfo");
		if (userInfoStr != null && userInfoStr.length() > 0) {
			UserInfo user = JSON.parseObject(userInfoStr, UserInfo.class);
			if (user != null) {
				initUserInfo(user);
			}
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", "" + AppConfig.getUid(AppConfig.getSharedPreferences(context)));
		String imei = AppConfig.getSharedPreferences(context).getString("imei",
				"");
		params.put("imei", imei);
		client.post("https://api.carapp.example/api/?do=get_user_info", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						try {
							// A missing or malformed "result" field throws JSONException, which is
							// printed, and the header keeps the cached values.
							if (new JSONObject(content).getBoolean("result")) {
								String userInfo = JSONUtils.getData(content);
								ACache.get(context).put("userinfo", userInfo);
								SharedPreferences sp = AppConfig
										.getSharedPreferences(context);
								sp.edit().putBoolean("isUserInfoUpdate", false).commit();
								UserInfo mUserInfo = JSON.parseObject(
										userInfo, UserInfo.class);
								FragmentSetting.initUserInfo(mUserInfo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * Changes only the visible text; the cached user info is not touched.
	 */
	public static void updateIntro(String intro) {
		tv_intro.setText(intro);
	}

	/**
	 * Writes the user into the header views; a null or empty intro shows a fixed placeholder text.
	 */
	public static void initUserInfo(UserInfo user) {
		nickname.setText(user.getNickname());
		String intro = user.getIntro();
		if (intro != null && intro.length() != 0) {
			tv_intro.setText(intro);
		} else {
			tv_intro.setText("我很懒~~~啥也没写~~~");
		}
		chepin_count.setText("" + user.getChepin_count());
		friend_count.setText("" + user.getFriend_count());
		// The avatar key from the user is appended to the image service address. A non-null
		// returned bitmap is shown at once, otherwise the default round avatar shows until the
		// listener delivers one; the listener also falls back to the default on null.
		Bitmap bitmap = loader.downloadImage("http://api.carapp.example/picsrv/show.php?key="
				+ user.getAvatar(),
				new ImageDownLoader.onImageLoaderListener() {

					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						if (bitmap != null) {
							avatar.setImageBitmap(bitmap);
						} else {
							avatar.setImageResource(R.drawable.avatar_round);
						}
					}
				}, false);
		if (bitmap != null) {
			avatar.setImageBitmap(bitmap);
		} else {
			avatar.setImageResource(R.drawable.avatar_round);
		}
		friend_count.setText("" + user.getFriend_count());
		chepin_count.setText("" + user.getChepin_count());
		msg_count.setText("" + user.getMsg_count());
	}

	@Override
	public void onClick(View v) {
		// Several ids lead to the same place: rl_my_info and my_modify_info both call toUserInfo,
		// ll_my_friend and my_friend_list open the friend list, and ll_my_post and my_chePM open
		// the same composite page.
		switch (v.getId()) {
		case R.id.rl_my_info:
			// 个人信息页面
			toUserInfo();
			break;
		case R.id.avatar:
			// 头像修改页面
			Intent avatarIntent = new Intent(getActivity(),
					ActivityAvatarSelect.class);
			// The picker's result must carry an "imageUri" extra, which onActivityResult passes on
			// to cropImageUri.
			startActivityForResult(avatarIntent, CHANGE_AVATAR_MAIN);
			break;
		case R.id.ll_my_post:
			// 跳转到我的吐槽页
			Intent mIntent = new Intent(getActivity(), ActivityChepmCompositePageNew.class);
			startActivity(mIntent);
			break;
		case R.id.ll_my_friend:
			// 跳转到我的好友页
			getFriendList();
			break;
		case R.id.bt_add:
			Intent intent = new Intent(getActivity(), ActivityCarAdd.class);
			// No case in onActivityResult matches this request code; the add or delete outcome is
			// handled by the resultCode switch alone.
			startActivityForResult(intent, 12345);
			break;
		case R.id.my_letter:
			//跳转到我的私信页面
			Intent letterIntent = new Intent(getActivity(), ActivityLetterUser.class);
			startActivity(letterIntent);
			break;
		case R.id.my_friend_list:
			// 我的好友列表
			getFriendList();
			break;
		case R.id.my_chePM:
			Intent chepmIntent = new Intent(getActivity(), ActivityChepmCompositePageNew.class);
			startActivity(chepmIntent);
			break;
		case R.id.my_modify_info:
			// 修改个人信息
			toUserInfo();
			break;
		case R.id.my_setting:
			// 跳转到设置页面
			Intent settingIntent = new Intent(getActivity(),
					ActivitySetting.class);
			startActivity(settingIntent);
			break;
		case R.id.my_logout:
			// On confirm, the stored share platform account is removed if still valid, the push
			// alias for the current uid is unset, the uid values are reset to -1, the cache is
			// cleared, and the page switches to login.
			new AlertDialog.Builder(getActivity())
					.setTitle("退出帐号")
					.setMessage("确定要退出该帐号?")
					.setPositiveButton("退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									SharedPreferences sp = AppConfig
											.getSharedPreferences(getActivity());

									// 退出账号之后去除分享部分，调用shareSDK分享部分
									String platformName = sp.getString(
											"current_platform", "");
									if (!StringUtils.isEmpty(platformName)) {
										Platform plat = ShareSDK.getPlatform(
												getActivity(), platformName);
										if (plat.isValid()) {
											plat.removeAccount();
										}
									}
									// 去除小米号绑定
									MiPushClient.unsetAlias(context, ""
											+ AppConfig.getUid(sp), null);
									
									// 修改账号数据
									sp.edit()
											.putInt("user_id", -1)
											.commit();
									sp.edit()
											.putInt("user_id_old", -1)
											.commit();
									sp.edit().putBoolean("unpost_record_chepm",
											false).commit();
									ACache mCache = ACache.get(getActivity());
									mCache.remove("carList");
									mCache.remove("userinfo");
									mCache.remove("letterList");
									// clear() empties the whole cache, so the three single
									// removals before it are covered by it as well.
									mCache.clear();
									FragmentMain.clearUserInfo();
									Main.updateFragment(UIHelper.PAGE_LOGIN);
								}
							})
					.setNegativeButton("取消", null).show();
			break;
		}

	}

	/**
	 * Shows a progress dialog, then opens the personal info page with the user JSON as the "data"
	 * extra, taken from the cache when present, otherwise from the server. The page's result
	 * returns under TO_USERINFO_PAGE.
	 */
	private void toUserInfo() {
		progressDialog = ProgressDialog.show(context, null, getResources()
				.getString(R.string.loading));
		// 优先从缓存拿数据，如果没有，再网络端请求
		String userInfoStr = ACache.get(context).getAsString("userinfo");
		if (userInfoStr != null && userInfoStr.length() > 0) {
			// sendEmptyMessage queues the dismiss, so it runs after this method returns rather
			// than before the activity starts.
			handler.sendEmptyMessage(PROGRESSDIALOG_DISMISS);
			Intent intent = new Intent(getActivity(), ActivityPersonalInfo.class);
			intent.putExtra("data", userInfoStr);
			startActivityForResult(intent, TO_USERINFO_PAGE);
		} else {
			userid = "" + AppConfig.getUid(AppConfig.getSharedPreferences(getActivity()));
			// This request sends only userid, unlike the other user info requests that also send
			// imei.
			RequestParams params_userinfo = new RequestParams();
			params_userinfo.put("userid", userid);
			client.post("https://api.carapp.example/api/?do=get_user_info",
					params_userinfo, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							if (JSONUtils.getResult(content)) {
								handler.sendEmptyMessage(PROGRESSDIALOG_DISMISS);
								Intent intent = new Intent(getActivity(),
										ActivityPersonalInfo.class);
								intent.putExtra("data",
										JSONUtils.getData(content));
								startActivityForResult(intent,
										TO_USERINFO_PAGE);
							} else {
								// Both a false result and a transport failure dismiss the dialog
								// and show the same toast.
								handler.sendEmptyMessage(PROGRESSDIALOG_DISMISS);
								UIHelper.ToastMessage(getActivity(), "获取个人信息失败");
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							handler.sendEmptyMessage(PROGRESSDIALOG_DISMISS);
							UIHelper.ToastMessage(getActivity(), "获取个人信息失败");
						}
					});
		}
	}

	private void getFriendList() {
		Intent intent = new Intent(getActivity(), ActivityFriendList.class);
		startActivity(intent);
	}

	/**
	 * Asks the system crop activity for a square (1:1) crop scaled to outputX by outputY, for
	 * example 300 by 300 from the avatar flow. The result goes to a new timestamped jpg in a chePM
	 * folder on external storage instead of the intent, and comes back under requestCode.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// With return-data false, the cropped image is not put in the result intent and must be
		// read from tempFile.
		intent.putExtra("return-data", false);
		tempFile = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/chePM/avatar-" + System.currentTimeMillis() + ".jpg");
		File temp = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/chePM");
		if (!temp.exists()) {
			// mkdir creates only the last folder level, which is enough because the external
			// storage root already exists.
			temp.mkdir();
		}
		// The second EXTRA_OUTPUT replaces the one set above, so the crop is written to tempFile
		// and not over the source image.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());// 返回格式
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Bound to the looper of the thread that first initializes this class. Callers either queue
	 * messages with sendEmptyMessage or call handleMessage directly, which runs the case
	 * synchronously on the caller's thread.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PROGRESSDIALOG_DISMISS:
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;
			case SHOW_CARS:
				// Each SHOW_CARS builds a new adapter over the delivered list and makes that list
				// the shared carList, so later adds and deletes act on it.
				carList = (List<Car>) msg.obj;
				if (carList != null) {
					adapter = new CarListItemAdapter(context, carList, lv_car,
							true, modelMapJsonStr, brandJsonStr, modelListJsonStr);
					lv_car.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					adapter.notifyDataSetInvalidated();
				}
				break;
			case REMOVE_CARLIST:
				// Replaces the list with an empty one so the adds and deletes in onActivityResult
				// have a list to work on.
				carList = new ArrayList<Car>();
				adapter = new CarListItemAdapter(context, carList, lv_car,
						true, modelMapJsonStr, brandJsonStr, modelListJsonStr);
				lv_car.setAdapter(adapter);
				break;
			case UPDATE_USERINFO:
				UserInfo userInfo = (UserInfo) msg.obj;
				initUserInfo(userInfo);
				break;
			// Ends the avatar upload flow; it only dismisses the dialog, like
			// PROGRESSDIALOG_DISMISS.
			case REQUEST_OK:
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The requestCode switch and the resultCode switch below are independent, so one result
		// can pass through both.
		switch (requestCode) {
		case CHANGE_AVATAR_MAIN:
			if (data != null) {
				String imageURI = data.getExtras().getString("imageUri");
				if (!StringUtils.isEmpty(imageURI)) {
					Uri uri = Uri.parse("file://" + imageURI);
					cropImageUri(uri, 300, 300, CROP_PIC);
				}
			}
			break;
		// Runs whatever the crop's resultCode was; nothing happens unless the crop file exists.
		case CROP_PIC:
			final AsyncHttpClient client = new AsyncHttpClient();
			// Twenty-second timeout; the same client also sends the follow-up profile update,
			// which is why it is final.
			client.setTimeout(20000);
			// The Point is built as (height, width) and passed to the loader as the target size.
			Point mPoint = new Point(avatar.getHeight(), avatar.getWidth());
			if (tempFile != null && tempFile.exists()) {
				Bitmap bitmap = NativeImageLoader.getInstance()
						.loadNativeImage(tempFile.getAbsolutePath(), mPoint,
								new NativeImageLoader.NativeImageCallBack() {
									@Override
									public void onImageLoader(Bitmap bitmap,
											String path) {
										avatar.setImageBitmap(bitmap);
									}
								});
				if (bitmap != null) {
					avatar.setImageBitmap(bitmap);
				}
			}
			if (tempFile != null && tempFile.exists()) {
				progressDialog = ProgressDialog.show(getActivity(), null,
						getResources().getString(R.string.update_avatar));
				// 上传服务器，更新头像
				RequestParams params = new RequestParams();
				String imei = AppConfig.getSharedPreferences(context)
						.getString("imei", "");
				params.put("imei", imei);
				try {
					// Uploads the cropped file as "blob" together with imei; a missing file throws
					// FileNotFoundException, which is printed, and the dialog just shown is not
					// dismissed through the handler.
					params.put("blob", tempFile);
					client.post("http://api.carapp.example/picsrv/upload.php",
							params, new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(String content) {
									imageURL = JSONUtils.getUrl(content);
									if (StringUtils.isEmpty(imageURL)) {
										// An empty URL reuses the failure path so the dialog is
										// dismissed and the failure toast shown.
										onFailure(null, content);
										return;
									}
									String[] avatarValues = imageURL
											.split("/");
									// The last path segment of the returned URL is the avatar key,
									// for example "a/b/c.jpg" gives "c.jpg".
									final String avatarStr = avatarValues[avatarValues.length - 1];
									RequestParams userParams = new RequestParams();
									userParams.put(
											"userid",
											""
													+ AppConfig
															.getUid(AppConfig
																	.getSharedPreferences(getActivity())));
									userParams.put("avatar", avatarStr);
									client.post(getActivity(),
											"https://api.carapp.example/api/?do=update_user_info",
											userParams,
											new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(
														String content) {
													handler.sendEmptyMessage(REQUEST_OK);
													UIHelper.ToastMessage(
															getActivity(),
															getResources()
																	.getString(
																			R.string.update_success));
													// The cached user info is patched with the new key
													// only if an entry exists and parses; otherwise the
													// cache is left alone.
													UserInfo userInfo = JSON.parseObject(mCache.getAsString("userinfo"), UserInfo.class);
													if (userInfo != null) {
														userInfo.setAvatar(avatarStr);
														mCache.put("userinfo", JSON.toJSONString(userInfo));
													}
												}

												
												@Override
												public void onFailure(
														int arg0,
														Header[] arg1,
														byte[] arg2,
														Throwable arg3) {
													super.onFailure(arg0,
															arg1, arg2, arg3);
													// A failed profile update only dismisses the dialog,
													// with no toast.
													handler.sendEmptyMessage(REQUEST_OK);
												}
											});
								}

								@Override
								public void onFailure(Throwable error, String content) {
									handler.sendEmptyMessage(REQUEST_OK);
									UIHelper.ToastMessage(getActivity(), R.string.request_failure);
								}
							});
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
			}
			break;
		case TO_USERINFO_PAGE:
			if (data != null) {
				// An "image" path from the info page is loaded into the avatar at the avatar's
				// size, then the returned "userInfoStr" redraws the header.
				String path = data.getStringExtra("image");
				if (!StringUtils.isEmpty(path)) {
					Point point = new Point(avatar.getHeight(),
							avatar.getWidth());
					Bitmap mBitmap = NativeImageLoader.getInstance()
							.loadNativeImage(path, point,
									new NativeImageLoader.NativeImageCallBack() {
										@Override
										public void onImageLoader(
												Bitmap bitmap, String path) {
											avatar.setImageBitmap(bitmap);
										}
									});
					if (mBitmap != null) {
						avatar.setImageBitmap(mBitmap);
					}
				}
				String userInfoStr = data.getStringExtra("userInfoStr");
				UserInfo userInfo = JSON.parseObject(userInfoStr, UserInfo.class);
				initUserInfo(userInfo);
			}
			break;
		}
		switch (resultCode) {
		case ActivityCarAdd.DELETE_SUCCESS:
			// Skipped after the info page; otherwise the "position" extra (default 0) is removed
			// only when it is inside the list, so a stale position does nothing.
			if (requestCode != TO_USERINFO_PAGE) {
				int mPosition = data.getIntExtra("position", 0);
				if (carList != null && carList.size() > mPosition) {
					carList.remove(mPosition);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		case ActivityCarAdd.ADD_SUCCESS:
			// The added car is appended to the shared list; an adapter is created only if none
			// exists yet, and the list view is then reset to it.
			Car car = (Car) data.getSerializableExtra("data");
			if (carList == null) {
				carList = new ArrayList<Car>();
				carList.add(car);
			} else {
				carList.add(car);
			}
			if (adapter == null) {
				adapter = new CarListItemAdapter(context, carList, lv_car,
						true, modelMapJsonStr, brandJsonStr, modelListJsonStr);
			}
			lv_car.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Unread counts are cleared on the row before the detail opens, and the position is sent
		// so a delete result can remove the right row. SHOW_CARS doubles as the request code,
		// which no requestCode case matches, so only the resultCode switch handles the return.
		if (carList != null) {
			Car car = carList.get(position);
			Intent carIntent = new Intent(getActivity(), ActivityCarDetail.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", car);
			bundle.putInt("position", position);
			bundle.putString("from", "setting");
			carIntent.putExtras(bundle);
			carList.get(position).setChepin_unread_count(0);
			carList.get(position).setViolation_unread_count(0);
			adapter.notifyDataSetChanged();
			startActivityForResult(carIntent, SHOW_CARS);
		}
	}

}
