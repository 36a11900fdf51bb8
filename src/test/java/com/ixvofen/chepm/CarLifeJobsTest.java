/*
 * Covers Main's car-life tab, posting the current position from the plus menu, and choosing a trip
 * mode and duration. Tests seed users, places and city data through Host.api and
 * server.Backend.state(), set the device position with Host.locate, and build child screens with
 * CarJobsTest.start from the Intents main recorded. nearUsersInclude and tripText read results
 * back from the server and wrap any exception in an AssertionError, so lambdas passed to
 * Host.until and plain assertions can call them without declaring exceptions.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.ixvofen.chepm.bean.NearUser;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.wheel.widget.WheelView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Issue 11, jobs 5-8: the 车生活 tab, posting my position, trip mode and duration (the hourly report: SettingJobsTest). */
@RunWith(AppRunner.class)
public class CarLifeJobsTest {

	/**
	 * Lists users near the point with userid 0 and reports whether any row's user_id equals uid.
	 * It is used after posting to show that the server stored the position.
	 */
	static boolean nearUsersInclude(int uid, String lat, String lng) {
		try {
			JSONArray near = Host.api("list_near_user", "lat", lat, "lng", lng, "userid", "0").getJSONArray("data");
			return near.stream().anyMatch(o -> ((com.alibaba.fastjson.JSONObject) o).getIntValue("user_id") == uid);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns data.myway_text from list_che_life2, the trip sentence the car-life tab shows.
	 */
	static String tripText(int uid) {
		try {
			return Host.api("list_che_life2", "userid", "" + uid).getJSONObject("data").getString("myway_text");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void carLifeTabShowsTheDayAndOpensPagesAndNearUsers() throws Exception {
		int neighbour = Host.signIn("13800001201", "邻居");
		Host.api("update_user_location", "userid", "" + neighbour, "lat", "39.91", "lng", "116.40", "address", "天安门");
		int uid = Host.signIn("13800001202", "车生活");
		// Mode 3 with 5400 seconds is 1 hour 30 minutes, shown on the tab as 我正在自驾，预计1小时30分钟.
		Host.api("set_trip", "userid", "" + uid, "mode", "3", "seconds", "5400");
		Host.locate(39.9087, 116.3975, Host.address("北京市东城区东长安街", "北京市", "010", "东城区"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.until(() -> "010".equals(ACache.get(main).getAsString("city_code"))); // the location service's fix
		main.findViewById(R.id.rb_finder).performClick();
		View life = main.getSupportFragmentManager().findFragmentById(R.id.fragement_finder).getView();
		Host.until(() -> life.findViewById(R.id.rl_summary).getVisibility() == View.GONE); // nothing known of 010 yet
		// Data for city 010 is added only after the first load found none. Clicking the tab again
		// reloads it, so the weather, air, wash and plate-restriction texts appear.
		server.Backend.state().setCarLife("010", Map.of("weather_code", 1, "weather", "多云", "temperature", 18,
				"air_condition", "良", "car_wash", "较适宜", "car_disallow", "尾号4和9"));
		main.findViewById(R.id.rb_finder).performClick();
		Host.until(() -> Host.texts(life).containsAll(List.of("多云", "18°", "良", "尾号4和9", "较适宜", "我正在自驾，预计1小时30分钟")));
		ImageView traffic = (ImageView) life.findViewById(R.id.iv_traffic);
		Host.until(() -> { // the traffic picture (the server's 2:1 map), not the page link's failure picture
			Drawable d = traffic.getDrawable();
			Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
			return b != null && b.getWidth() == 2 * b.getHeight();
		});

		// The violation entry opens ActivityMorePage, whose WebView loads the page with the user
		// id and device=android. The traffic and trip-mode entries are checked only by the url
		// extra of the Intent they start.
		life.findViewById(R.id.ll_violation).performClick();
		ActivityMorePage page = CarJobsTest.start(ActivityMorePage.class, shadowOf(main).getNextStartedActivity());
		WebView web = (WebView) page.findViewById(R.id.wv_more);
		assertEquals("http://service.example/webapp/violation?userid=" + uid + "&device=android",
				shadowOf(web).getLastLoadedUrl());
		life.findViewById(R.id.ll_traffic).performClick();
		assertEquals("http://service.example/webapp/traffic", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
		life.findViewById(R.id.rl_trip_mode).performClick();
		assertEquals("http://service.example/webapp/myway", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

		// The neighbour's row shows the name and 300m. Tapping it opens ActivityUserInfo with that
		// NearUser in the data extra.
		life.findViewById(R.id.ll_nearby).performClick();
		ActivityNearPeople near = CarJobsTest.start(ActivityNearPeople.class, shadowOf(main).getNextStartedActivity());
		ListView people = (ListView) near.findViewById(R.id.lv_near_people);
		Host.until(() -> Host.texts(people).containsAll(List.of("邻居", "300m")));
		people.performItemClick(null, 0, 0);
		Intent profile = shadowOf(near).getNextStartedActivity();
		assertEquals(ActivityUserInfo.class.getName(), profile.getComponent().getClassName());
		assertEquals(neighbour, ((NearUser) profile.getSerializableExtra("data")).getUser_id());
	}

	@Test
	public void postMyPositionFromThePlusMenuShowsPointsAndTheRow() throws Exception {
		int uid = Host.signIn("13800001203", "报位置");
		// Host.locate is given two addresses, and the position list later offers 中关村广场 as a row.
		Host.locate(39.95, 116.30, Host.address("北京市海淀区中关村大街1号", "北京市", "010", "海淀区"),
				Host.address("中关村广场", "北京市", "010", "海淀区"));
		// A public post gives the timeline content to wait on before the plus button is touched.
		Host.api("add_pm", "userid", "" + uid, "carno", "京E55055", "detail", "挡了路口", "public", "1");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View timeline = main.findViewById(R.id.lv_main_timeline);
		Host.until(() -> Host.texts(timeline).stream().anyMatch(text -> text.contains("挡了路口"))); // loaded
		// A single ACTION_DOWN on rb_btn_ck is enough to open the plus menu popup.
		main.findViewById(R.id.rb_btn_ck).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.post_position).performClick();
		Host.until(() -> shadowOf(main).peekNextStartedActivity() != null); // after the button's animation
		ActivityPostPosition post = CarJobsTest.start(ActivityPostPosition.class, shadowOf(main).getNextStartedActivity());
		ListView places = (ListView) post.findViewById(R.id.lv_positions);
		Host.until(() -> Host.texts(places).contains("中关村广场"));
		// Picking row 1 sets tv_address to 北京市 + 海淀区 + 中关村广场 joined as one string.
		places.performItemClick(null, 1, 1);
		assertEquals("北京市海淀区中关村广场", ((TextView) post.findViewById(R.id.tv_address)).getText().toString());
		((TextView) post.findViewById(R.id.et_message)).setText("在这儿等你");
		post.findViewById(R.id.bt_post).performClick();
		Host.until(post::isFinishing);
		// The points earned are shown in alternate_view as add_point formatted with
		// post_position_type and 5.
		assertTrue(Host.texts(post.findViewById(R.id.alternate_view)).contains(
				String.format(post.getString(R.string.add_point), post.getString(R.string.post_position_type), 5)));
		Host.until(() -> Host.texts(timeline).stream().anyMatch(text -> text.contains("在这儿等你")));
		assertTrue(nearUsersInclude(uid, "39.95", "116.30")); // the server has its place
	}

	@Test
	public void tripModeAndDurationGoToTheServerAsMyTrip() throws Exception {
		int uid = Host.signIn("13800001205", "出行");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// rl_title opens the trip-mode dialog for a result, and tv_car leads on to the time
		// wheels.
		main.findViewById(R.id.rl_title).performClick();
		IntentForResult dialogCall = shadowOf(main).getNextStartedActivityForResult();
		ActivityTripModeDialog dialog = CarJobsTest.start(ActivityTripModeDialog.class, dialogCall.intent);
		dialog.findViewById(R.id.tv_car).performClick();
		IntentForResult timeCall = shadowOf(dialog).getNextStartedActivityForResult();
		ActivityTripTimeSelect time = CarJobsTest.start(ActivityTripTimeSelect.class, timeCall.intent);
		((WheelView) time.findViewById(R.id.hour)).setCurrentItem(1);
		((WheelView) time.findViewById(R.id.mins)).setCurrentItem(6);
		time.findViewById(R.id.button).performClick();
		// The time result finishes the dialog. The dialog's result, given to main, sends the trip
		// to the server, where tripText reads it back.
		shadowOf(dialog).receiveResult(timeCall.intent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
		assertTrue(dialog.isFinishing());
		shadowOf(main).receiveResult(dialogCall.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		Host.until(() -> tripText(uid).equals("我正在自驾，预计1小时30分钟"));
	}
}
