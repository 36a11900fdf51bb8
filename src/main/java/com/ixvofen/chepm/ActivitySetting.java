/*
 * Runs the settings screen. Two switches are loaded from the shared preferences and write back on
 * every change; toggling the position switch also starts PostPositionService if ServiceUtils
 * reports it is not running. Most text rows open ActivityMorePage, each passing a "title" and a
 * "url" extra. Clearing the cache asks for confirmation, then deletes the entries of the app cache
 * directory and removes fixed keys from ACache. The file-size helpers only compute or print
 * values.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.ServiceUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.SwitchButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 系统界面（意见反馈、使用帮助、版本信息等）
 */
@SuppressLint("NewApi")
public class ActivitySetting extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private Button bt_back;

	private TextView feedback;

	private TextView user_help;

	private TextView clear_cache;

	private TextView version;

	private TextView give_mark;

	private TextView contact_us;

	private TextView product_introduction;

	private SwitchButton switch_button_traffic;

	private SwitchButton switch_button_position;
	// 设置
	private SharedPreferences sp;

	private TextView instruction;

	/**
	 * Built from the application context; the clear-cache dialog removes its keys by exact name.
	 */
	private ACache mCache;
	// 启动service的意图
	Intent locationService;

	/**
	 * Passed to ServiceUtils so it can check whether the location service is running.
	 */
	ActivityManager activityManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mCache = ACache.get(getApplicationContext());
		locationService = new Intent(
				"com.ixvofen.chepm.service.PostPositionService");
		locationService.setPackage(getPackageName());
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		sp = AppConfig.getSharedPreferences(getApplicationContext());
		initView();
		getCacheFile();
	}

	@SuppressLint("NewApi")
	private void initView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		version = (TextView) findViewById(R.id.version);
		feedback = (TextView) findViewById(R.id.feedback);
		user_help = (TextView) findViewById(R.id.user_help);
		give_mark = (TextView) findViewById(R.id.give_mark);
		contact_us = (TextView) findViewById(R.id.contact_us);
		clear_cache = (TextView) findViewById(R.id.clear_cache);
		instruction = (TextView) findViewById(R.id.instruction);
		switch_button_traffic = (SwitchButton) findViewById(R.id.switch_button_traffic);
		switch_button_position = (SwitchButton) findViewById(R.id.switch_button_position);
		product_introduction = (TextView) findViewById(R.id.product_introduction);
		// 获取sp里面存储的开关状态
		boolean showTraffic = sp.getBoolean("traffic_map", false);
		boolean getLocation = sp.getBoolean("location_timer", true);
		// The saved states are set before the listeners are attached, so restoring them does not
		// trigger onCheckedChanged, rewrite the preferences or start the service.
		switch_button_traffic.setChecked(showTraffic);
		switch_button_position.setChecked(getLocation);
		switch_button_position.setOnCheckedChangeListener(this);
		switch_button_traffic.setOnCheckedChangeListener(this);
		product_introduction.setOnClickListener(this);
		instruction.setOnClickListener(this);
		clear_cache.setOnClickListener(this);
		contact_us.setOnClickListener(this);
		give_mark.setOnClickListener(this);
		user_help.setOnClickListener(this);
		feedback.setOnClickListener(this);
		bt_back.setOnClickListener(this);
		version.setOnClickListener(this);
	}

	// 获取缓存文件函数
	private File[] getCacheFile() {
		// 获取cache文件目录
		File cacheDir = getCacheDir();
		File[] cacheFiles = cacheDir.listFiles();
		return cacheFiles;// 多个文件数组
	}

	/**
	 * 转换文件大小
	 */
	public String FormetFileSize(long fileS) {// 文件大小单位转换函数
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = null;
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";// 如果大于1G，以G做单位
		}
		return fileSizeString;
	}

	/**
	 * 获取缓存文件的大小
	 */
	private void getCacheFileSize(File[] cacheFiles) {
		// Keeps two totals: s sums available() per opened stream, and fileSize sums File.length().
		// A file that can't be opened is still counted in fileSize, because continue runs after
		// its length is added. Both totals are only printed.
		long fileSize = 0;
		int s = 0;
		for (File ff : cacheFiles) {
			fileSize = fileSize + ff.length();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(ff);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				continue;
			}
			try {
				s = s + fis.available();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("缓存大小:" + fileSize);
		System.out.println("缓存大小sss：" + s);
	}

	/**
	 * 删除文件的函数
	 */
	private void removeCacheFiles(File[] files) {
		for (File ff : files) {
			// File.delete removes only files and empty directories, and its boolean result is
			// ignored, so a failed delete is not reported.
			File f = new File(ff.toString());
			f.delete();
		}
	}

	/**
	 * A missing file is created empty and reported as size 0; for an existing file, the size is
	 * what available() reports on a fresh stream.
	 */
	public long getFileSizes(File f) throws Exception { // 取得文件大小函数
		long s = 0;
		if (f.exists()) {
			FileInputStream fis = null;
			fis = new FileInputStream(f);
			s = fis.available();
		} else {
			f.createNewFile(); // 不存在则创建
			System.out.println("文件不存在");
		}
		return s;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.clear_cache:
			new AlertDialog.Builder(this)
					.setTitle("清空缓存")
					.setMessage("您要清空缓存吗")
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface d, int i) {
									// Deleting the files comes first, then the ACache entries; the
									// toast shows once both have run. Cancel passes a null
									// listener, so it only closes the dialog.
									removeCacheFiles(getCacheFile());
									// 清除缓存内容
									mCache.remove("letter_friend_info");
									mCache.remove("letterList");
									mCache.remove("letter_with_friend_");
									mCache.remove("friend_friend_invite");
									mCache.remove("friend_friend_list");
									UIHelper.ToastMessage(
											getApplicationContext(), "已清空缓存");
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancel), null)
					.show();
			break;
		case R.id.feedback:
			Intent intent = new Intent(getApplicationContext(),
					ActivityMorePage.class);
			intent.putExtra("title", "意见反馈");
			// The user id from the shared preferences is added as the userid query parameter of
			// the feedback page.
			intent.putExtra("url", "http://service.example/settings/suggestion.php?"
					+ "userid=" + AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
			startActivity(intent);
			break;
		case R.id.user_help:
			Intent helpIntent = new Intent(getApplicationContext(),
					ActivityMorePage.class);
			helpIntent.putExtra("title", "使用帮助");
			helpIntent.putExtra("url", "http://service.example/settings/help.php");
			startActivity(helpIntent);
			break;
		case R.id.product_introduction:
			Intent productIntent = new Intent(getApplicationContext(),
					ActivityMorePage.class);
			productIntent.putExtra("title", "产品介绍");
			productIntent
					.putExtra("url", "http://service.example/settings/introduction.php");
			startActivity(productIntent);
			break;
		case R.id.version:
			// 版本页面
			Intent versionIntent = new Intent(getApplicationContext(),
					ActivityMorePage.class);
			versionIntent.putExtra("title", "版本信息");
			PackageManager pm = getPackageManager();
			try {
				// The installed versionName is added to the version page URL. If the package
				// lookup throws, the exception is printed and the page is not opened.
				PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
				String version = pi.versionName;
				versionIntent
						.putExtra("url", "http://service.example/settings/version.php" + "?device=android&version="
								+ version);
				startActivity(versionIntent);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			break;
		// 跳转至用户须知
		case R.id.instruction:
			Intent instructionIntent = new Intent(getApplicationContext(),
					ActivityMorePage.class);
			instructionIntent.putExtra("title", "用户须知");
			instructionIntent.putExtra("url",
					"http://service.example/settings/instruction.php");
			startActivity(instructionIntent);
			break;
		case R.id.contact_us:
			Intent contactIntent = new Intent(getApplicationContext(),
					ActivityMorePage.class);
			contactIntent.putExtra("title", "联系我们");
			contactIntent
					.putExtra("url", "http://service.example/settings/contact.php");
			startActivity(contactIntent);
			break;
		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.switch_button_traffic:
			// 提交修改状态
			sp.edit().putBoolean("traffic_map", isChecked).commit();
			break;
		case R.id.switch_button_position:
			// 提交修改状态
			sp.edit().putBoolean("location_timer", isChecked).commit();
			// 判断service是否在运行
			if (!ServiceUtils.isServiceRunning(getApplicationContext(),
					"com.ixvofen.chepm.service.PostPositionService",
					activityManager)) {
				startService(locationService);
			}
			break;

		default:
			break;
		}

	}
}
