/*
 * Runs once per process before any activity: it records itself as the static instance, initializes
 * the shared ImageLoader with default settings, and installs a default uncaught-exception handler
 * that first writes crash details and then passes the throwable to the handler that was installed
 * before. It also offers a network check and a lazily built, cached map of emoticon bitmaps read
 * from assets.
 */
package com.ixvofen.chepm.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.bean.Crash;
import com.ixvofen.chepm.utils.ACache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局应用程序类：初始化图片加载器，并把未捕获的异常按 Crash 的格式记入 ACache "Crash"
 * （Main 下次启动时上传）。
 */
public class AppContext extends Application {
	/**
	 * Set in onCreate; getInstance returns null before that runs.
	 */
	private static AppContext instance;
	private Activity activity;
	private Map<String, Bitmap> beeEmotionsPics;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// The previous handler is captured before replacing it so the platform's usual crash
		// handling still runs after the record is saved.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// Saving comes first because the platform's default handler ends the process; when
				// no previous handler exists, nothing follows the save.
				saveCrash(thread, ex);
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
	}

	public static AppContext getInstance() {
		return instance;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 检测网络是否可用
	 */
	public boolean isNetWorkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as available; no active network gives
		// false.
		return ni != null && ni.isConnectedOrConnecting();
	}

	/**
	 * 表情图片：assets/emoticons/ 下的每个文件，以文件名（如 "f001.png"）为键
	 */
	public Map<String, Bitmap> getBeeEmotionsPics() {
		// Built on the first call and then cached; later calls return the same map, even when
		// loading stopped early.
		if (beeEmotionsPics == null) {
			beeEmotionsPics = new HashMap<String, Bitmap>();
			try {
				// An IOException from list or open ends the loop and keeps the entries read so
				// far. decodeStream returns null for a file it cannot decode, so a key can map to
				// null.
				for (String name : getAssets().list("emoticons")) {
					InputStream in = getAssets().open("emoticons/" + name);
					beeEmotionsPics.put(name, BitmapFactory.decodeStream(in));
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return beeEmotionsPics;
	}

	private void saveCrash(Thread thread, Throwable ex) {
		Crash crash = new Crash();
		crash.setOs("android");
		crash.setAppname(getApplicationInfo().loadLabel(getPackageManager()).toString());
		try {
			// A missing package gives an empty version string instead of aborting the record.
			crash.setAppversion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			crash.setAppversion("");
		}
		crash.setDevice(Build.MODEL);
		// The IMEI comes from the app's shared preferences, with an empty string when none was
		// stored.
		crash.setImei(AppConfig.getSharedPreferences(this).getString("imei", ""));
		crash.setOsversion(Build.VERSION.RELEASE);
		crash.setException(Log.getStackTraceString(ex));
		crash.setMemo("thread: " + thread.getName());
		// fastjson names JSON keys after the getters, e.g. getAppversion gives "appversion"; the
		// text is stored under the key "Crash".
		ACache.get(this).put("Crash", JSON.toJSONString(crash));
	}
}
