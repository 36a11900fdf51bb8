package com.ixvofen.chepm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.JSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** What the device does for the app under Robolectric: permissions, the main looper, the services it starts. */
public final class Host {
	private static int startId;

	private Host() {
	}

	/** Starts the backend stand-in and grants the manifest's permissions, as an install does. */
	public static Application install() throws Exception {
		server.Backend.start();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		return app;
	}

	/** Lets the main looper and the started services run until the condition holds (30 s at most). */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			runLooperAndServices();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 30 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Runs what is due on the main looper, and each service the app started, through the service controller. */
	public static void runLooperAndServices() {
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
			try {
				Class<? extends Service> type = Class.forName(resolved.serviceInfo.name).asSubclass(Service.class);
				Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the clock and the looper run on by the given time, for delayed posts. */
	public static void wait(int millis) {
		SystemClock.sleep(millis);
		runLooperAndServices();
	}

	/** Calls an action of the backend stand-in as the app does (a form post), and gives its JSON reply. */
	public static JSONObject api(String action, String... namesAndValues) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < namesAndValues.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
						.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
			}
			HttpURLConnection http = (HttpURLConnection) new URL("https://service.example/api/?do=" + action).openConnection();
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = http.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = http.getInputStream()) {
				return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Makes an account on the backend through its own actions (password "secret8"), and gives its user id. */
	public static int register(String phone, String nickname) {
		api("reg_auth", "username", phone);
		return api("register_web", "username", phone, "password", "secret8", "authcode",
				server.Backend.state().smsCode(phone), "nickname", nickname).getIntValue("user_id");
	}

	/** What a sign-in leaves on the device: the user id, and the device's imei as Main stores it. */
	public static void signIn(int uid) {
		AppConfig.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("user_id", uid)
				.putString("imei", "imei-" + uid).commit();
	}

	/** Makes an account on the installed app's backend and signs in to it as ActivityLogin does; gives its user id. */
	public static int signIn(String phone, String nickname) throws Exception {
		install();
		int uid = register(phone, nickname);
		signIn(uid);
		String login = api("login", "username", phone, "password", "secret8").toJSONString();
		ACache.get(RuntimeEnvironment.getApplication()).put("userinfo", JSONUtils.getUserInfo(login));
		return uid;
	}

	/** A user's profile as the backend gives it. */
	public static JSONObject profile(int uid) {
		return api("get_user_info", "userid", "" + uid).getJSONObject("data");
	}

	/** A 60 × 40 picture of one colour, uploaded as the app uploads it (part "blob"); gives its key. */
	public static String upload(int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		HttpURLConnection http = (HttpURLConnection) new URL("http://service.example/picsrv/upload.php").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0und");
		try (OutputStream out = http.getOutputStream()) {
			out.write("--b0und\r\nContent-Disposition: form-data; name=\"blob\"; filename=\"p.png\"\r\n\r\n".getBytes("UTF-8"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.write("\r\n--b0und--\r\n".getBytes("UTF-8"));
		}
		return JSON.parseObject(new String(http.getInputStream().readAllBytes(), "UTF-8")).getString("key");
	}

	/** Pulls a list down from its top, the finger moving in steps, and lets go. */
	public static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		for (int y = 5; y <= 405; y += 40) {
			MotionEvent e = MotionEvent.obtain(t, t, y == 5 ? MotionEvent.ACTION_DOWN
					: y == 405 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, y, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The rows of a list (no headers or footers), as it makes and lays them out. */
	public static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			View row = adapter.getView(i, null, list);
			row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
			row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
			rows.add(row);
		}
		return rows;
	}

	/** The texts that the view and the visible views inside it show (a list's rows too, before they are attached). */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * Puts the device at a place: a fix from the network and GPS providers, and the addresses the geocoder gives
	 * there (the first one is the place's own; its extra "citycode" is the city code a location service gives).
	 */
	public static void locate(double latitude, double longitude, Address... addresses) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setTime(System.currentTimeMillis());
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).simulateLocation(fix);
		}
		ShadowDeviceGeocoder.setAddresses(addresses);
	}

	/** An address as the geocoder gives it. */
	public static Address address(String line, String city, String cityCode, String district) {
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, line);
		address.setFeatureName(line);
		address.setLocality(city);
		address.setSubLocality(district);
		Bundle extras = new Bundle();
		extras.putString("citycode", cityCode);
		address.setExtras(extras);
		return address;
	}
}
