package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.LocationManagerProxy;
import com.ixvofen.chepm.adapter.ListViewChePMAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.app.AppContext;
import com.ixvofen.chepm.bean.CountData;
import com.ixvofen.chepm.bean.Crash;
import com.ixvofen.chepm.bean.LogBean;
import com.ixvofen.chepm.bean.TimeLineReply;
import com.ixvofen.chepm.bean.Upgrade;
import com.ixvofen.chepm.fragment.FragmentCarLife;
import com.ixvofen.chepm.fragment.FragmentMain;
import com.ixvofen.chepm.fragment.FragmentMain.OnCommentAddListener;
import com.ixvofen.chepm.fragment.FragmentSetting;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.ExitAppUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.MetaDataUtils;
import com.ixvofen.chepm.utils.ServiceUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.BadgeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiaomi.mipush.sdk.MiPushClient;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面
 * **/
@SuppressLint("HandlerLeak")
public class Main extends FragmentActivity implements OnClickListener, OnCommentAddListener{
	public final static int UPDATE_UI = 999;
	public final static int POSITION_SUCCESS = 111;
	public final static int UPDATE_COUNT_DATA = 222;
	public final static int SHOW_CROUTON = 291;
	public final static int UPGRADE = 333;
	public final static String MAINPAGE_RECEIVE_ACTION = "com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION";

	public static View topView;
	private static RadioButton rb_btn_click;
	public static int friendUnreadCount;
	public static BadgeView publicBadge,publicMidBadge;  //大众
	public static BadgeView circleBadge,circleMidBadge;
	
	private TextView chepin_count;
	private BadgeView mainBadge;//未读消息
	private BadgeView chepinTopBadge; //车品红点
	private BadgeView carLifeBadge;//未读消息
	private BadgeView chepmBadge; //车品消息

	private BadgeView settingBadge;   //设置
	private static RadioButton rb_square;
	private static RadioButton rb_circle;
	private static RadioButton rb_mid_square, rb_mid_circle;
	private static RadioButton rb_finder;
	private static RadioButton rb_main;
	private static RadioButton rb_chepm;
	private static RadioButton rb_setting;

	private RadioGroup bottomRadioGroup;
	private static FragmentTransaction fragmentTransaction;
	private static FragmentManager fragmentManager;
	private SharedPreferences sp;
	private static Fragment[] mFragments;

	private ListView lv_chepm;
	private ImageView iv_traffic;
	private TextView post_position;   //位置
	private TextView addfriend;        //图片
	private TextView addCar;           //语音
	private TextView postchepin;      //文字
	private PopupWindow popup;
	private static AppContext appContext;
	public static boolean isForeground = false;
	LocationManagerProxy aMapLocManager;
	private ACache mCache;

	/**
	 * 主界面广播：未读消息数、提示消息
	 * */
	private MainPateBroadCastReceiver mainPageReceiver;
	/**
	 * 标记首页是否被选中
	 * */
	private static boolean isMainRadioChecked = true;
	/**
	 * 等待提示条
	 * */
	private ProgressDialog progressDialog;

	// 红点：私信、好友、我的车品、设置
	private ImageView iv_letter_badge, iv_friend_badge, iv_chepm_badge,iv_setting_badge;

	Handler handler = new Handler() {  
		public void handleMessage(Message msg) {   
			switch (msg.what) {  
			case 1:
				ListViewChePMAdapter adapter = new ListViewChePMAdapter(getApplicationContext(), (List)msg.obj);
				lv_chepm.setAdapter(adapter);
				break;
			case UPDATE_UI:   //切换底部导航界面
				int position = msg.arg1;
				updateFragment(position);
				break;
			case POSITION_SUCCESS:
				// 采用Dialog隐藏
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;
			case UPDATE_COUNT_DATA:
				CountData countData = (CountData)msg.obj;
				//公众+同城
				int publicCirlce = countData.getTimeline_unread_count() + countData.getPublic_unread_count();
				int publicCount = countData.getPublic_unread_count();
				int circleCount = countData.getTimeline_unread_count();
				
				publicBadge.setBackgroundResource(R.drawable.reddot_small);// 提醒红点
				publicBadge.setTextSize(7.5f);
				// 设置红点的距离
				publicBadge.setBadgeMargin(22, 10);
				
				publicMidBadge.setBackgroundResource(R.drawable.reddot_small);// 提醒红点
				publicMidBadge.setTextSize(7.5f);
				publicMidBadge.setBadgeMargin(52, 20);
				
				if(publicCount == 0){
					publicBadge.hide();
					publicMidBadge.hide();
				}else{
					publicBadge.show();
					publicMidBadge.show();
				}
				
				circleBadge.setBackgroundResource(R.drawable.reddot_small);// 提醒红点
				circleBadge.setTextSize(7.5f);
				// 设置红点的距离
				circleBadge.setBadgeMargin(22, 10);
				
				circleMidBadge.setBackgroundResource(R.drawable.reddot_small);// 提醒红点
				circleMidBadge.setTextSize(7.5f);
				circleMidBadge.setBadgeMargin(52, 20);
				circleMidBadge.show();
				
				if(circleCount == 0){
					circleBadge.hide();
					circleMidBadge.hide();
				}else{
					circleBadge.show();
					circleMidBadge.show();
				}

				//未读消息
				mainBadge.setBackgroundResource(R.drawable.reddot_small);// 提醒红点
				mainBadge.setTextSize(7.5f);
				// 设置红点的距离
				mainBadge.setBadgeMargin(22, 10);
				if(publicCirlce == 0){
					mainBadge.hide();
				}else{
					mainBadge.show();
				}
				
				//我的车品
				int myChepinCount = countData.getMy_reply_unread() + countData.getMy_favor_unread() + countData.getMy_follow_unread();
				
				chepmBadge.setText(""+myChepinCount);
				chepmBadge.setBackgroundResource(R.drawable.reddot_small);// 提醒红点
				chepmBadge.setTextSize(7.5f);
				// 设置红点的距离
				chepmBadge.setBadgeMargin(80, 38);
				chepmBadge.hide();

				chepinTopBadge.setBackgroundResource(R.drawable.reddot_small);// 提醒红点
				chepinTopBadge.setTextSize(7.5f);
				// 设置红点的距离
				chepinTopBadge.setBadgeMargin(10, 6);
				if(myChepinCount == 0){
					iv_chepm_badge.setVisibility(ImageView.GONE);
					chepinTopBadge.hide();
				}else{
					iv_chepm_badge.setVisibility(ImageView.VISIBLE);
					chepinTopBadge.hide();
				}

				//车生活未读消息数
				carLifeBadge.setBackgroundResource(R.drawable.reddot_small);// 提醒红点
				carLifeBadge.setTextSize(7.5f);
				// 设置红点的距离
				carLifeBadge.setBadgeMargin(26, 10);
				carLifeBadge.hide();
				//缓存私信、各辆车车品及违章的未读消息数
				ACache mCache = ACache.get(getApplicationContext());
				if(countData.getLetter_unread_count() == 0){
					iv_letter_badge.setVisibility(ImageView.GONE);
					mCache.remove("letter_user_unread");
				}else{
					iv_letter_badge.setVisibility(ImageView.VISIBLE);
					String letter_user_unreadStr = "{\"map\":"	+ JSON.toJSONString(countData.getLetter_user_unread()) + "}";
					mCache.put("letter_user_unread", letter_user_unreadStr);
				}
				
				String chepinCarnoUnreadStr = "{\"map\":"	+ JSON.toJSONString(countData.getChepin_carno_unread()) + "}";
				mCache.put("chepin_carno_unread", chepinCarnoUnreadStr);
				
				String violationCarUnreadStr = "{\"map\":"	+ JSON.toJSONString(countData.getViolation_car_unread()) + "}";
				mCache.put("violation_car_unread", violationCarUnreadStr);
				
				//朋友圈未读信息
				friendUnreadCount = countData.getMy_friend_unread();
				if(friendUnreadCount == 0){
					iv_friend_badge.setVisibility(ImageView.GONE);
				}else{
					iv_friend_badge.setVisibility(ImageView.VISIBLE);
				}
				//设置未读消息
				if(countData.getSetting_unread_count() == 0){
					iv_setting_badge.setVisibility(ImageView.GONE);
				}else{
					iv_setting_badge.setVisibility(ImageView.VISIBLE);
				}
				//设置标红
				int carLiFeCount = countData.getLetter_unread_count()  + countData.getMy_friend_unread() + countData.getViolation_unread_count() + countData.getSetting_unread_count() + myChepinCount;
				settingBadge.setBackgroundResource(R.drawable.reddot_small);// 提醒红点
				settingBadge.setTextSize(7.5f);
				settingBadge.setBadgeMargin(26, 10);
				if(carLiFeCount == 0){
					settingBadge.hide();
				}else{
					settingBadge.show();
				}
				
				break;
			case SHOW_CROUTON:
				AppLogger.i("SHOW_CROUTON");
				String croutonMsg = (String)msg.obj;
				Crouton mCrouton = Crouton.makeText(Main.this, croutonMsg,	Style.CHEPM, R.id.alternate_view);
				mCrouton.show();
				break;
			case UPGRADE:
				final Upgrade upgrade = (Upgrade)msg.obj;
				// 版本更新
				AlertDialog.Builder upgradeDialog = new AlertDialog.Builder(Main.this)
				.setTitle("版本更新")
				.setMessage("检测到车品有新版本，您要现在更新吗？")
				.setNegativeButton("取消", null)
				.setPositiveButton("更新",	new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(upgrade.getDownload_link());
						Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(intent);
					}
				});
				upgradeDialog.show();
				break;
			}  
		} 
	};

	public void sysoLog(){
		String logStr = mCache.getAsString("post_log");
		if(!StringUtils.isEmpty(logStr)){
			List<LogBean> logList = JSON.parseArray(logStr, LogBean.class);
			for(LogBean logBean : logList){
				System.out.println(logBean.toString());
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AppContext.getInstance().setActivity(this);

		appContext = (AppContext)getApplication();
		mCache = ACache.get(getApplicationContext());

		// 顶部导航视图
		topView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_main_top, null);

		//向主界面注册广播
		registerMainPageReceiver();

		sp = AppConfig.getSharedPreferences(getApplicationContext());

		// 一、IMEI
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		sp.edit().putString("imei", imei).commit();

		// 二、小米推送别名
		int userid = AppConfig.getUid(sp);
		if (userid != -1) {
			MiPushClient.setAlias(this, ""+userid, null);
			AppLogger.i("Main onActivityStart : setAlias userid:"+userid);
		} else {
			AppLogger.i("Main onActivityStart : noAlias");
		}
		// 启动位置上报服务
		startLocationService();

		crashReport();
		initFragment();
		initView();
		launch(userid);
		//底部导航栏
		setFragmentIndicator();
		//初始化车生活车况
		initTraffic(userid, getApplicationContext());
		askShortcut();
		if (!sp.getBoolean("isShowGuide", false)) {
			startActivity(new Intent(this, GuideActivity.class));
		}
		sysoLog();
		
		ExitAppUtils.getInstance().addActivity(this);

	}

	// 询问是否需要创建快捷方式
	private void askShortcut() {
		boolean shortCut = sp.getBoolean("shortCut", false);
		if(!shortCut){
			AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
			builder.setTitle(getString(R.string.note));
			builder.setMessage(getString(R.string.shortcut));
			builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					addShortcut();
					addShortcutRecord(getApplicationContext());
					// 用户已添加快捷方式
					sp.edit().putBoolean("shortCut", true).commit();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 用户选择不创建快捷方式，拒绝后将不再询问
					sp.edit().putBoolean("shortCut", true).commit();
				}
			});
			builder.show();
		}
	}

	/**
	 * 创建快捷方式
	 * */
	private void addShortcut(){
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式的名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));
		ComponentName comp = new ComponentName(getPackageName(),"."+ getLocalClassName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,new Intent(Intent.ACTION_MAIN).setComponent(comp));
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(Main.this, R.drawable.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		sendBroadcast(shortcut);
	}

	/**
	 * 为车品精灵-快速录音，创建快捷方式
	 */
	public static void addShortcutRecord(Context cx) {
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		Intent intent = new Intent(cx, ActivityQuickAudio.class);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				cx.getString(R.string.qucik_audio_title));
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
				.fromContext(cx, R.drawable.ic_record);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		cx.sendBroadcast(shortcut);
	}

	/**
	 * 加载车生活车况数据
	 * */
	private void initTraffic(int userid, Context context){
		FragmentCarLife.initData(userid, context);
	}

	//这2行没有，Android不让启动service
	private void startLocationService(){
		Intent locationService = new Intent();
		locationService.setAction("com.ixvofen.chepm.service.PostPositionService");
		locationService.setPackage(getPackageName());

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		boolean ifRunning = ServiceUtils.isServiceRunning(getApplicationContext(), "com.ixvofen.chepm.service.PostPositionService", activityManager);
		if(!ifRunning){
			getApplicationContext().startService(locationService);	
		}
	}

	//系统启动
	private void launch(int userid){
		//1.启动统计
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", "" + userid);
		params.put("token", "null");
		params.put("device", "android");
		// 设备IMEI
		String imei = AppConfig.getSharedPreferences(getApplicationContext())
		.getString("imei", "");
		params.put("imei", imei);
		String channel = MetaDataUtils.getChannelCode(getApplicationContext());
		params.put("source", channel);
		String uri = "https://service.example/api/?do=launch";
		client.post(uri, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, String arg1) {
				if(JSONUtils.getResult(arg1)){
					String countDataStr = JSONUtils.getCountData(arg1).replace("[]", "{}");
					CountData countData = JSON.parseObject(countDataStr, CountData.class);
					Message msg = handler.obtainMessage();
					msg.what = UPDATE_COUNT_DATA;
					msg.obj = countData;
					handler.handleMessage(msg);
				}
				int point = JSONUtils.getPoints(arg1);
				if(point != 0){
					Crouton mCrouton = Crouton.makeText(Main.this, "每日登陆 积分+"+point, Style.CHEPM, R.id.alternate_view);
					mCrouton.show();
				}
				sp.edit().putBoolean("show_last_carno", JSONUtils.showLastCarno(arg1)).commit();
			}
		});

		//2.版本更新提醒
		AsyncHttpClient mClient = new AsyncHttpClient();
		RequestParams mParams = new RequestParams();
		try {
			PackageManager pm = this.getPackageManager();
			String versionName = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			mParams.put("device", "android");
			mParams.put("version", versionName);
			long installTime = sp.getLong("firstInstallTime", 0);
			mParams.put("installtime", ""+installTime);
			// 设备IMEI
			String mImei = AppConfig.getSharedPreferences(getApplicationContext())
			.getString("imei", "");
			mParams.put("imei", mImei);
			mClient.post("https://service.example/api/?do=upgrade_info",mParams, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(Throwable arg0, String arg1) {
				}

				@Override
				public void onSuccess(int arg0, String arg1) {
					if(JSONUtils.getUpgrade(arg1)){
						String upgradeJSONStr = JSONUtils.getData(arg1);
						if(upgradeJSONStr!= null && upgradeJSONStr.length() > 0){
							Upgrade upgrade = JSON.parseObject(upgradeJSONStr, Upgrade.class);
							Message msg = handler.obtainMessage();
							msg.what = UPGRADE;
							msg.obj = upgrade;
							// 确认主界面存在后再提示更新
							Intent intent = new Intent();
							intent.setClassName("com.ixvofen.chepm","com.ixvofen.chepm.Main");
							if(getPackageManager().resolveActivity(intent, 0) != null){
								handler.handleMessage(msg);
							}
						}
					}
				}
			});

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	protected void onResumeFragments() {
		isForeground = true;
		super.onResumeFragments();
	}

	protected void onPause() {
		isForeground = false;
		super.onPause();
	}
	protected void onDestroy() {
		Crouton.cancelAllCroutons();
		ExitAppUtils.getInstance().delActivity(this);
		getApplicationContext().unregisterReceiver(mainPageReceiver);
		super.onDestroy();
	}

	private void crashReport(){
		String crashStr = mCache.getAsString("Crash");
		if(crashStr != null && !crashStr.equals("")){
			Crash crash = JSON.parseObject(crashStr, Crash.class);
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("os", crash.getOs());
			params.put("appname", crash.getAppname());
			params.put("appversion", crash.getAppversion());
			params.put("device", crash.getDevice());
			params.put("imei", crash.getImei());
			params.put("osversion", crash.getOsversion());
			params.put("exception", crash.getException());
			params.put("memo", crash.getMemo()); 
			// 设备IMEI
			String mImei = AppConfig.getSharedPreferences(getApplicationContext())
			.getString("imei", "");
			params.put("imei", mImei);
			String uri = "http://service.example/webservice/report_crash.php";
			client.post(uri, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String arg1) {
					if(String.valueOf(arg1).trim().equals("1")){
						mCache.remove("Crash");
					}
				}
			});
		}
	}
	public void initFragment() {
		// 第一次运行，初始化碎片
		mFragments = new Fragment[5];
		fragmentManager = getSupportFragmentManager();

		mFragments[0] = fragmentManager.findFragmentById(R.id.fragement_main);
		mFragments[1] = fragmentManager.findFragmentById(R.id.fragement_chepm);
		mFragments[2] = fragmentManager
				.findFragmentById(R.id.fragement_finder);
		mFragments[3] = fragmentManager
				.findFragmentById(R.id.fragement_setting);
		mFragments[4] = fragmentManager
				.findFragmentById(R.id.fragement_un_login);

		fragmentTransaction = fragmentManager.beginTransaction()
				.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2])
				.hide(mFragments[3]).hide(mFragments[4]);
		fragmentTransaction.show(mFragments[0]).commitAllowingStateLoss();
	}

	public void initView() {
		initRadioButton();

		iv_traffic = (ImageView) findViewById(R.id.iv_traffic);

		iv_letter_badge = (ImageView) findViewById(R.id.iv_letter_badge);
		iv_friend_badge = (ImageView) findViewById(R.id.iv_friend_badge);
		iv_chepm_badge = (ImageView) findViewById(R.id.iv_chepm_badge);
		iv_setting_badge = (ImageView) findViewById(R.id.iv_setting_badge);

		lv_chepm = (ListView) findViewById(R.id.lv_chepm);

		chepin_count = (TextView) findViewById(R.id.chepin_count);
		chepinTopBadge = new BadgeView(getApplicationContext(), chepin_count);
	}

	private void initRadioButton() {
		//底部
		rb_main = (RadioButton) findViewById(R.id.rb_main);
		rb_main.setOnClickListener(new OnRadioClickListener());
		
		rb_chepm = (RadioButton) findViewById(R.id.rb_chepm);
		rb_chepm.setOnClickListener(new OnRadioClickListener());

		rb_finder = (RadioButton) findViewById(R.id.rb_finder);
		rb_finder.setOnClickListener(new OnRadioClickListener());
		

		rb_setting = (RadioButton) findViewById(R.id.rb_setting);
		rb_setting.setOnClickListener(new OnRadioClickListener());

		//顶部
		rb_mid_square = (RadioButton) topView.findViewById(R.id.rb_mid_square);
		rb_mid_circle = (RadioButton) topView.findViewById(R.id.rb_mid_circle);
		
		rb_square = (RadioButton) findViewById(R.id.rb_square);
		rb_circle = (RadioButton) findViewById(R.id.rb_circle);
		
		publicBadge = new BadgeView(getApplicationContext(), rb_square);
		circleBadge = new BadgeView(getApplicationContext(), rb_circle);

		publicMidBadge = new BadgeView(getApplicationContext(), rb_mid_square);
		circleMidBadge = new BadgeView(getApplicationContext(), rb_mid_circle);

		mainBadge = new BadgeView(getApplicationContext(), rb_main);

		carLifeBadge = new BadgeView(getApplicationContext(), rb_finder);
		settingBadge = new BadgeView(getApplicationContext(), rb_setting);
		chepmBadge = new BadgeView(getApplicationContext(), rb_chepm);
	}

	private void bottomMenuAnim() {
		// 底部菜单的动画效果
		Animation anim1 = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_in);
		anim1.setDuration(300);

		Animation anim2 = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_in);
		anim2.setDuration(400);

		Animation anim3 = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_in);
		anim3.setDuration(500);

		Animation anim4 = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_in);
		anim4.setDuration(600);

		addfriend.startAnimation(anim1);
		postchepin.startAnimation(anim2);
		addCar.startAnimation(anim3);
		post_position.startAnimation(anim4);

		anim1.setAnimationListener(new StartAnimationListener(addfriend));
		anim2.setAnimationListener(new StartAnimationListener(postchepin));
		anim3.setAnimationListener(new StartAnimationListener(addCar));
		anim4.setAnimationListener(new StartAnimationListener(post_position));
	}

	public void setFragmentIndicator() {
		bottomRadioGroup = (RadioGroup) findViewById(R.id.bottomRg);
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE); 
		int width = wm.getDefaultDisplay().getWidth(); 
		int height = (int) (width/5/1.2857);
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, height);
		bottomRadioGroup.setLayoutParams(params);
		rb_btn_click = (RadioButton) findViewById(R.id.rb_btn_ck);
		rb_btn_click.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 背景阴影渐变动画
					LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 0.6f;
					getWindow().setAttributes(lp);

					if (postchepin != null) {
						bottomMenuAnim();
					}

					showWindow(v);
					break;
				}
				return true;
			}
		});

		rb_btn_click.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}

		});
		bottomRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				fragmentTransaction = fragmentManager.beginTransaction()
						.hide(mFragments[0]).hide(mFragments[1])
						.hide(mFragments[2]).hide(mFragments[3])
						.hide(mFragments[4]);
				switch (checkedId) {
				case R.id.rb_main:
					fragmentTransaction.show(mFragments[0]).commitAllowingStateLoss();
					//主界面刷新用户信息、时间轴信息
					int userid = AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext()));
					int oldUserid = AppConfig.getOldUid(AppConfig.getSharedPreferences(getApplicationContext()));
					//登陆状态时，加载时间轴；登陆状态，切换用户后，加载时间轴，游客状态下切换用户，加载时间轴
					if(userid != -1 && userid != oldUserid ){
						FragmentMain.loadTimeLine(false);
						FragmentMain.loadUserInfo();
						sp.edit().putInt("user_id_old", userid).commit();
					}else if(userid == oldUserid && userid == -1){
						FragmentMain.clearTimeLine();
						FragmentMain.loadUserInfo();
					}else{
						FragmentMain.loadUserInfo();
					}
					break;
				case R.id.rb_chepm:
					fragmentTransaction.show(mFragments[1]).commitAllowingStateLoss();
					setTitle("车品");
					break;
				case R.id.rb_finder:
					fragmentTransaction.show(mFragments[2]).commitAllowingStateLoss();
					setTitle("车生活");
					break;
				case R.id.rb_setting:
					sp = AppConfig.getSharedPreferences(getApplicationContext());
					int uid = sp.getInt("user_id", -1);
					if (uid != -1) {
						fragmentTransaction.show(mFragments[3])
								.commitAllowingStateLoss();
						FragmentSetting.LoadUserInfo();
					} else {
						fragmentTransaction.show(mFragments[4])
								.commitAllowingStateLoss();
						setTitle("登录");
					}
					break;
				}
			}

		});
	}

	/**
	 * 根据索引刷新Fragment和Indicator界面
	 * 
	 * @param position
	 *            Indicator索引
	 * */
	public static void updateFragment(int position) {
		fragmentTransaction = fragmentManager.beginTransaction()
				.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2])
				.hide(mFragments[3]).hide(mFragments[4]);
		switch (position) {
		case 0:// 主界面
			rb_main.setChecked(true);
			rb_chepm.setChecked(false);
			rb_finder.setChecked(false);
			rb_setting.setChecked(false);
			break;
		case 1:// 车品
			rb_main.setChecked(false);
			rb_chepm.setChecked(true);
			rb_finder.setChecked(false);
			rb_setting.setChecked(false);
			break;
		case 2:// 车生活
			rb_main.setChecked(false);
			rb_chepm.setChecked(false);
			rb_finder.setChecked(true);
			rb_setting.setChecked(false);
			break;
		case 3:// 设置
			rb_main.setChecked(false);
			rb_chepm.setChecked(false);
			rb_finder.setChecked(false);
			rb_setting.setChecked(true);
			FragmentSetting.LoadUserInfo();
			FragmentSetting.initCars();
			break;
		case 4:// 设置-》未登陆
			rb_main.setChecked(false);
			rb_chepm.setChecked(false);
			rb_finder.setChecked(false);
			rb_setting.setChecked(true);
			break;
		}
		fragmentTransaction.show(mFragments[position]).commitAllowingStateLoss();
		if (!appContext.isNetWorkConnected()) {
			UIHelper.ToastMessage(appContext, "请检查网络连接");
		}
	}

	private void showWindow(View parent) {
		if (popup == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.bottom_menu, null);

			postchepin = (TextView) view.findViewById(R.id.postchepin);
			postchepin.setOnClickListener(this);

			post_position = (TextView) view.findViewById(R.id.post_position);
			post_position.setOnClickListener(this);

			addfriend = (TextView) view.findViewById(R.id.addfriend);
			addfriend.setOnClickListener(this);

			addCar = (TextView) view.findViewById(R.id.addcar);
			addCar.setOnClickListener(this);

			bottomMenuAnim();

			LinearLayout ll_cancel = (LinearLayout) view
					.findViewById(R.id.ll_cancel);
			ll_cancel.setOnClickListener(this);

			popup = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, true);
			// 设置PopupWindow外部区域是否可触摸，需要在其他控件设置之前设置
			popup.setFocusable(true);// 为了防止获取焦点后不能再点击按钮
			popup.setOutsideTouchable(true);
			popup.setAnimationStyle(R.style.PopupAnimation);

			// 消失后的监听
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 1.0f;
					getWindow().setAttributes(lp);
				}
			});
			popup.setBackgroundDrawable(new BitmapDrawable()); // 要为popWindow设置一个背景才有效
			popup.setTouchInterceptor(new View.OnTouchListener() {
				@Override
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
			popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
	}

	private int keyBackClickCount = 0; // 按下返回键操作标记

	@Override
	protected void onResume() {
		super.onResume();
		keyBackClickCount = 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (keyBackClickCount++) {
			case 0:
				UIHelper.ToastMessage(getApplicationContext(), "再按一次退出");
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						keyBackClickCount = 0;

					}
				}, 3000);
				break;
			case 1:
				finish();
				break;
			default:
				break;
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		int squareCircle = sp.getInt("public", -1);
		int user_id = AppConfig.getUid(sp);

		switch (v.getId()) {

		case R.id.rb_main:
			if (R.id.rb_main == bottomRadioGroup.getCheckedRadioButtonId()) {

			}
			break;
		case R.id.rb_setting:
			if (R.id.rb_setting == bottomRadioGroup.getCheckedRadioButtonId()) {

			}
			break;

		case R.id.addfriend:
			postMessage(squareCircle, user_id, "图片",
					ActivityImagePost.class);
			break;
		case R.id.postchepin:
			postMessage(squareCircle, user_id, "车品",
					ActivityChePMPost.class);
			break;
		case R.id.addcar:
			postMessage(squareCircle, user_id, "语音", ActivityQuickAudio.class);
			break;
		case R.id.post_position:
			postMessage(squareCircle, user_id, "位置",
					ActivityPostPosition.class);
			break;
		case R.id.ll_cancel:
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
			}
			break;
		case R.id.take_photo:
			Toast.makeText(getApplicationContext(), "拍照", Toast.LENGTH_SHORT)
					.show();

			break;
		case R.id.photo_album:
			Toast.makeText(getApplicationContext(), "相册选取",
					Toast.LENGTH_SHORT).show();
			break;

		case R.id.post_text:
			if (popup != null) {
				popup.dismiss();
			}
			break;
		default:
			break;
		}

	}

	private void postMessage(int squareCircle, int user_id, String txt,
			Class<?> mClass) {
		if (user_id != -1) {
			if (mClass.equals(ActivityImagePost.class)) {
				startAnimation(addfriend, ActivityImagePost.class);
			} else if (mClass.equals(ActivityPostPosition.class)) {
				startAnimation(post_position, ActivityPostPosition.class);
			} else if (mClass.equals(ActivityQuickAudio.class)) {
				startAnimation(addCar, ActivityQuickAudio.class);
			} else if (mClass.equals(ActivityChePMPost.class)) {
				startAnimation(postchepin, ActivityChePMPost.class);
			}
		} else {
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
			}
			UIHelper.ToastMessage(getApplicationContext(), "登陆后发车品、语音、图片等内容");
			updateFragment(UIHelper.PAGE_LOGIN);
		}

	}

	private void startAnimation(View v, final Class<?> mClass) {
		Animation scaleAnimation = AnimationUtils.loadAnimation(this,
				R.anim.scale_animation_max);
		v.startAnimation(scaleAnimation);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler().post(new Runnable() {
					public void run() {
						if (popup != null && popup.isShowing()) {
							popup.dismiss();
						}

						if (mClass.equals(ActivityPostPosition.class)) {
							Intent intent = new Intent(Main.this,
									ActivityPostPosition.class);
							startActivity(intent);
						} else if (mClass.equals(ActivityImageGrid.class)) {
							Intent intent = new Intent(
									getApplicationContext(), mClass);
							intent.putExtra("do", "postImage");
							startActivityForResult(intent, 123);
						} else if (mClass.equals(ActivityQuickAudio.class)) {
							Intent textIntent = new Intent(
									getApplicationContext(), mClass);
							startActivity(textIntent);
							overridePendingTransition(R.anim.push_bottom_in,
									R.anim.push_top_out);
						} else {
							Intent textIntent = new Intent(
									getApplicationContext(), mClass);
							startActivity(textIntent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						}

					}
				});
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onActivityResult(int callbackId, int resultCode, Intent data) {
		super.onActivityResult(callbackId, resultCode, data);
		if (data == null) {
			return;
		}
		switch (resultCode) {
		case ActivityComment.TIMELINE_COMMENT_SUCCESS:
			int position = data.getIntExtra("position", 0);
			TimeLineReply timeLineReply = (TimeLineReply) data
					.getSerializableExtra("data");
			onCommentAdded(timeLineReply, position);
			break;
		}
	}

	@Override
	public void onCommentAdded(TimeLineReply timeLineReply, int position) {
		FragmentMain.updateComment(timeLineReply, position);
	}

	private class StartAnimationListener implements Animation.AnimationListener {
		View view;

		private StartAnimationListener(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Animation scale_animation = AnimationUtils.loadAnimation(Main.this,
					R.anim.scale_animation);
			view.startAnimation(scale_animation);
		}
	}

	public class OnRadioClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
					.hide(mFragments[0]).hide(mFragments[1])
					.hide(mFragments[2]).hide(mFragments[3])
					.hide(mFragments[4]);
			sp = AppConfig.getSharedPreferences(getApplicationContext());
			switch (v.getId()) {
			case R.id.rb_main:
				rb_chepm.setChecked(false);
				rb_finder.setChecked(false);
				rb_setting.setChecked(false);
				fragmentTransaction.show(mFragments[0]).commitAllowingStateLoss();
				//主界面刷新用户信息、时间轴信息
				int userid = AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext()));
				int oldUserid = AppConfig.getOldUid(AppConfig.getSharedPreferences(getApplicationContext()));
				//登陆状态时，加载时间轴；登陆状态，切换用户后，加载时间轴，游客状态下切换用户，加载时间轴
				if(userid != -1 && userid != oldUserid ){
					FragmentMain.loadUserInfo();
					if(isMainRadioChecked){
						FragmentMain.loadTimeLine(false);
					}
					sp.edit().putInt("user_id_old", userid).commit();
				}else if(userid == oldUserid && userid == -1){
					if(isMainRadioChecked){
						FragmentMain.loadTimeLine(false);
					}
				}else{
					FragmentMain.loadUserInfo();
					if(isMainRadioChecked){
						FragmentMain.loadTimeLine(false);
					}
				}
				isMainRadioChecked = true;
				break;
				
			case R.id.rb_chepm:
				isMainRadioChecked = false;
				rb_main.setChecked(false);
				rb_finder.setChecked(false);
				rb_setting.setChecked(false);
				
				fragmentTransaction.show(mFragments[1]).commitAllowingStateLoss();
				setTitle("车品");
				break;

			case R.id.rb_finder:
				isMainRadioChecked = false;
				rb_main.setChecked(false);
				rb_chepm.setChecked(false);
				rb_setting.setChecked(false);
				fragmentTransaction.show(mFragments[2]).commitAllowingStateLoss();
				int mUserid = AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext()));
				FragmentCarLife.initData(mUserid, getApplicationContext());
				setTitle("车生活");
				break;
			case R.id.rb_setting:
				isMainRadioChecked = false;
				rb_main.setChecked(false);
				rb_chepm.setChecked(false);
				rb_finder.setChecked(false);
				int uid = sp.getInt("user_id", -1);
				if (uid != -1) {
					fragmentTransaction.show(mFragments[3]).commitAllowingStateLoss();
					FragmentSetting.LoadUserInfo();
					FragmentSetting.initCars();
				} else {
					fragmentTransaction.show(mFragments[4]).commitAllowingStateLoss();
					setTitle("登录");
				}
				break;
			}
		}

	}
	
	// 广播同时处理UI
	public void registerMainPageReceiver() {
		mainPageReceiver = new MainPateBroadCastReceiver();
		IntentFilter mainPateFilter = new IntentFilter();  
		mainPateFilter.setPriority(1000);
		mainPateFilter.addAction(MAINPAGE_RECEIVE_ACTION);  
		getApplicationContext().registerReceiver(mainPageReceiver, mainPateFilter);
	}
	
	public class MainPateBroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("countData")){
				CountData countDat = (CountData)intent.getSerializableExtra("countData");
				Message msg = handler.obtainMessage();
				msg.what = UPDATE_COUNT_DATA;
				msg.obj = countDat;
				msg.arg1 = intent.getIntExtra("type", 0);
				handler.handleMessage(msg);
			}else if(intent.hasExtra("croutonMsg")){
				AppLogger.i("收到广播");
				String croutonMsg = intent.getStringExtra("croutonMsg");
				Message msg = handler.obtainMessage();
				msg.what = SHOW_CROUTON;
				msg.obj = croutonMsg;
				handler.handleMessage(msg);
			}
		}
	}


}
