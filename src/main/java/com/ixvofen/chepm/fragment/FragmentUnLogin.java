/*
 * Shows the not-logged-in screen with buttons for account login, registration and third-party
 * sign-in through ShareSDK (Weibo, QZone, WeChat). A platform button calls authorize, which asks
 * the platform for the user's info and shows a progress dialog. The SDK answers through onCancel,
 * onError or onComplete, and each hands its outcome to the Handler. handleMessage then shows
 * Toasts, or for a completed sign-in posts to the third-party login API, stores the user id,
 * rebuilds the cache and, for a new account, uploads profile data. Every completed login ends with
 * a PAGE_SETTING message that dismisses the shared dialog and switches Main to the settings page.
 */
package com.ixvofen.chepm.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityLogin;
import com.ixvofen.chepm.ActivityRegisterPhone;
import com.ixvofen.chepm.Main;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;

/**
 * 未登录之前的第三方登录界面
 */
public class FragmentUnLogin extends Fragment implements View.OnClickListener,
		PlatformActionListener, Handler.Callback {
	
	/**
	 * Handler message codes sent by the three platform callbacks; handleMessage switches on them.
	 */
	private final static int MSG_AUTH_CANCEL = 1;
	private final static int MSG_AUTH_ERROR = 2;
	private final static int MSG_AUTH_COMPLETE = 3;

	/**
	 * Sent by this class itself once login finishes; arg1 carries UIHelper.PAGE_SETTING, which is
	 * passed to Main.updateFragment.
	 */
	private final static int PAGE_SETTING = 4;
		
	private Button bt_register, bt_wechat, bt_login, bt_weibo, bt_qq;
	/**
	 * Created in onActivityCreated, so it must exist before any platform callback calls
	 * sendEmptyMessage or sendMessage on it.
	 */
	private Handler handler;
	/**
	 * One dialog slot shared by authorization and login; authorize, both login branches and
	 * PAGE_SETTING each show or dismiss whatever dialog it holds at that moment.
	 */
	private ProgressDialog pd;
	/**
	 * Kept as a field because onComplete sets it and the later network callbacks read it for the
	 * intro field.
	 */
	private String description;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_un_login, container,
				false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		 // The Handler binds to the looper of the thread running onActivityCreated, so
		 // handleMessage runs there and can touch views.
		 handler=new Handler(this);

        //获取登录、注册及第三方登录按钮
        bt_register = (Button) getActivity().findViewById(R.id.bt_register);
        // Buttons are looked up in the activity's view hierarchy rather than the fragment's view,
        // which works because the fragment view is attached by this point.
        bt_wechat = (Button) getActivity().findViewById(R.id.bt_wechat);
        bt_login = (Button) getActivity().findViewById(R.id.bt_login);
        bt_weibo = (Button) getActivity().findViewById(R.id.bt_weibo);
        bt_qq = (Button) getActivity().findViewById(R.id.bt_qq);

        //设置监听器
        bt_weibo.setOnClickListener(this);
        bt_wechat.setOnClickListener(this);
        bt_qq.setOnClickListener(this);
		bt_register.setOnClickListener(this);
		bt_login.setOnClickListener(this);

        // ShareSDK must be initialised before onClick calls ShareSDK.getPlatform.
        initSDK();

	}

	/**
	 * 初始化第三方SDK
	 */
	private void initSDK() {
		ShareSDK.initSDK(getActivity());
	}


    /**
     * 按钮监听器
     * @param view
     */
	@Override
	public void onClick(View view) {
		// Login and register open their own activities; the three platform buttons only differ in
		// which ShareSDK platform they pass to authorize.
		switch (view.getId()) {
			case R.id.bt_login://登陆
				Intent loginIntent=new Intent(getActivity(),ActivityLogin.class);
				startActivity(loginIntent);
				break;
			case R.id.bt_register://注册
				Intent registerIntent=new Intent(getActivity(),ActivityRegisterPhone.class);
				startActivity(registerIntent);
				break;
			case R.id.bt_weibo://微博
				Platform sina=ShareSDK.getPlatform(SinaWeibo.NAME);
				authorize(sina);
				break;
			case R.id.bt_qq://QQ空间
				Platform qzone=ShareSDK.getPlatform(QZone.NAME);
				authorize(qzone);
				break;
			case R.id.bt_wechat://微信
				Platform wechat=ShareSDK.getPlatform(Wechat.NAME);
				authorize(wechat);
				break;
			default:
				break;

		}
		
	}

    /**
     * 第三方验证
     * @param plat
     */
	private void authorize(Platform plat) {
		// With a null platform nothing happens and no dialog is shown.
		if (plat != null) {
			plat.setPlatformActionListener(this);
			plat.SSOSetting(true);
			// Requests the current user's info; the result reaches the callbacks below with action
			// ACTION_USER_INFOR.
			plat.showUser(null);
			pd = ProgressDialog.show(getActivity(), "", "授权中......");
		}
	}

    /**
     * 取消授权
     * @param platform
     * @param i
     */
	@Override
	public void onCancel(Platform platform, int i) {
        //隐藏
		if (pd!=null&&pd.isShowing()) {
			// The dialog is dismissed whatever the action, but the Toast is only sent for the
			// user-info action.
			pd.dismiss();
		}

        //判断操作类型（获取用户信息）
        if(i==Platform.ACTION_USER_INFOR){
            //通过Handler在主线程中显示Toast
            handler.sendEmptyMessage(MSG_AUTH_CANCEL);
        }
        //移除授权信息
		platform.removeAccount();
	}

    /**
     * 授权出错
     * @param platform
     * @param i
     * @param throwable
     */
	@Override
	public void onError(Platform platform, int i, Throwable throwable) {
		//隐藏
		if (pd!=null&&pd.isShowing()) {
			pd.dismiss();
		}

		//判断操作类型（获取用户信息）
		if(i==Platform.ACTION_USER_INFOR){
			//通过Handler在主线程中显示Toast
			handler.sendEmptyMessage(MSG_AUTH_ERROR);
		}
		//移除授权信息
		platform.removeAccount();

		// removeAccount has already cleared the stored authorization, so the next tap starts
		// authorization again.
		throwable.printStackTrace();
	}

    /**
     * 完成授权
     *
     * @param platform  平台对象
     * @param action    操作类型
     * @param res      返回的数据
     */
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// Only the user-info action is handled; the dialog stays up until handleMessage dismisses
		// it for MSG_AUTH_COMPLETE.
		if (action == Platform.ACTION_USER_INFOR) {
			PlatformDb platDB = platform.getDb();//获取平台数据DB
			//通过DB获取各种数据
			String id=platDB.getUserId();
			String gender=platDB.getUserGender();
			String name=platDB.getUserName();
			String profile_image_url=platDB.getUserIcon();
			 // Stored in the field because the update_user_info request later sends it as intro.
			 description=platDB.get("description");

			String data="ID: "+id+
					";\n用户名： "+name+
					";\n描述："+description+
					";\n用户头像地址："+profile_image_url;

            // Only the Platform travels in the message; handleMessage reads its database again.
            Message msg=new Message();
            msg.what=MSG_AUTH_COMPLETE;
            msg.obj=platform;
            handler.sendMessage(msg);
		}
	}

    /**
     * 处理消息
     * @param msg
     * @return
     */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what){
			case MSG_AUTH_CANCEL:
				Toast.makeText(getActivity(), R.string.auth_cancel, Toast.LENGTH_SHORT).show();
				break;
			case MSG_AUTH_ERROR:
				Toast.makeText(getActivity(), R.string.auth_error, Toast.LENGTH_SHORT).show();
				break;
			case MSG_AUTH_COMPLETE://处理授权完成后的逻辑

                //隐藏
                if (pd!=null&&pd.isShowing()) {
                    pd.dismiss();
                }
                Platform platform=(Platform) msg.obj;

                // Remembers which platform the user signed in with under current_platform.
                SharedPreferences sp = AppConfig.getSharedPreferences(getActivity());
                sp.edit().putString("current_platform", platform.getDb().getPlatformNname()).commit();

				PlatformDb platDB =platform.getDb();
				//通过DB获取各种数据
				String id= platDB.getUserId();
				final String gender= platDB.getUserGender();
				final String name= platDB.getUserName();
				final String profile_image_url= platDB.getUserIcon();

				SharedPreferences preferences = AppConfig.getSharedPreferences(getActivity());
                // An empty string is used when no IMEI has been saved.
                final String IMEI =  preferences.getString("imei", "");

				final AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				PlatformDb mPlatformDb = platform.getDb();
				// The "" + prefix turns each value into a String, so a null id would be sent as
				// the text "null".
				params.put("site","" + platform.getName());
				params.put("id", "" + mPlatformDb.getUserId());
				params.put("imei","" + IMEI);

				// The response body decides the next step through JSONUtils: getResult for
				// success, getIsNew for a first-time account.
				client.post("https://api.example/api/?do=thirdparty_login", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, String content) {
								System.out.println(content);
								if (JSONUtils.getResult(content)){
									//保存用户ID
									final int uid = JSONUtils.getUserId(content);
                                    final SharedPreferences sp = AppConfig.getSharedPreferences(getActivity());
                                    // The previous id is kept in user_id_old before being
                                    // replaced; with a stored id 12 and a new uid 34, this leaves
                                    // user_id_old 12 and user_id 34, or -1 and 34 when none was
                                    // stored.
                                    sp.edit().putInt("user_id_old", sp.getInt("user_id", -1)).commit();
                                    sp.edit().putInt("user_id", uid).commit();

									UserInfo userInfo = new UserInfo();
									userInfo.setId(uid);
									userInfo.setNickname(name);
									userInfo.setIntro(description);

									// Cached data is cleared so nothing from a previous user
									// remains, then userinfo is rebuilt from the platform's name
									// and description.
									ACache cache = ACache.get(getActivity());
									cache.remove("carList");
									cache.remove("userinfo");
									cache.remove("letterList");
									cache.clear();
									cache.put("userinfo", JSON.toJSONString(userInfo));

									if (JSONUtils.getIsNew(content)){

										// setPackage limits the intent to a service inside this
										// app; the service gets the user id and the platform
										// avatar URL.
										Intent intent = new Intent("com.ixvofen.chepm.service.PostThirdPartAvatarService");
										intent.setPackage(getActivity().getPackageName());
										intent.putExtra("userid", uid);
										intent.putExtra("imageUrl", "" + profile_image_url);
										getActivity().startService(intent);

										pd = ProgressDialog.show(getActivity(), "", "登录中......");
										RequestParams mParams = new RequestParams();
										mParams.put("userid", "" + uid );
										mParams.put("nickname", name);
										mParams.put("intro","" + description);
										mParams.put("gender", "" +gender);
										String mImei = AppConfig.getSharedPreferences(getActivity()).getString("imei","");
										mParams.put("imei",mImei);
										// The second request reuses the same client to push the
										// platform profile (nickname, intro, gender) to the new
										// account.
										client.post("https://api.example/api/?do=update_user_info", mParams, new AsyncHttpResponseHandler() {
											@Override
											public void onFailure(Throwable error, String content) {
												Toast.makeText(getActivity(), R.string.request_failure, Toast.LENGTH_SHORT).show();
											}

											// 资料更新成功或失败，都已登录：进入设置页
											@Override
											public void onFinish() {
												MiPushClient.setAlias(getActivity(), uid + "", null);
												Message msg = handler.obtainMessage();
												msg.what = PAGE_SETTING;
												msg.arg1 = UIHelper.PAGE_SETTING;
												handler.sendMessage(msg);
											}
										});
									}
									else{
                                        // For an existing account the server's own user info, not
                                        // the platform profile, goes into the cache.
                                        pd = ProgressDialog.show(getActivity(), "", "登录中......");

										Toast.makeText(getActivity(), R.string.auth_complete, Toast.LENGTH_SHORT).show();
										MiPushClient.setAlias(getActivity(),uid + "", null);
										sp.edit().putInt("user_id_old", sp.getInt("user_id", -1));
										sp.edit().putInt("user_id", uid).commit();

										ACache mCache = ACache.get(getActivity());
										mCache.remove("carList");
										mCache.remove("userinfo");
										mCache.remove("letterList");
										mCache.clear();
										mCache.put("userinfo",JSONUtils.getUserInfo(content));
										sp.edit().putInt("user_id_old", sp.getInt("user_id", -1));
										sp.edit().putInt("user_id", uid).commit();

										// Same PAGE_SETTING message as the new-account path, sent
										// straight away because no profile update is needed.
										Message msg = handler.obtainMessage();
										msg.what = PAGE_SETTING;
										msg.arg1 = UIHelper.PAGE_SETTING;
										handler.sendMessage(msg);
									}

								}
							}

							@Override
							public void onFailure(Throwable error, String content) {
								// A failed login request is only printed; no Toast or navigation
								// follows.
								System.out.println(content);
							}
						});

				break;
			case PAGE_SETTING:
				// Dismisses whichever dialog is current, usually the login one shown by either
				// branch.
				if (pd!=null&&pd.isShowing()) {
					pd.dismiss();
				}
				AppLogger.i("page_setting");
				Main.updateFragment(msg.arg1);
				// Reloads user info in the settings fragment after Main has switched to it.
				FragmentSetting.LoadUserInfo();

				break;
		}
		// Returning false lets the Handler's own handleMessage also run, per the Handler.Callback
		// contract.
		return false;
	}

}
