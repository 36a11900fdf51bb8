/*
 * Runs the car flows end to end under Robolectric: adding a car from Main's settings tab with its
 * plate-prefix grid, brand, city and date pickers; editing and deleting it from its detail page; a
 * friend's car with its posts and violations; and the violation page. Each child screen is built
 * from the Intent its parent recorded for a result, and receiveResult passes the child's result
 * code and Intent back, as a real return would. Server data is seeded with Host.api or
 * server.Backend.state() and read back through cars. The static helpers start, cars and violation
 * are shared with other tests.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvofen.chepm.bean.Car;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 11, jobs 1-4: add, edit and delete a car, a car's detail, my cars' violations. */
@RunWith(AppRunner.class)
public class CarJobsTest {

	/**
	 * Calls list_user_car for the user and parses its data field, a JSON array string, into Car
	 * beans. The delete test expects an empty list once the user has no cars.
	 */
	static List<Car> cars(int uid) throws Exception {
		return JSON.parseArray(Host.api("list_user_car", "userid", "" + uid).getString("data"), Car.class);
	}

	/**
	 * Builds one violation for Backend.addViolation, with keys kept in insertion order by
	 * LinkedHashMap. With handled 0, money 200 and fen 6, the detail page shows 未处理, 200元 and 6分.
	 */
	static Map<String, Object> violation(String date, String area, String act, int handled, int money, int fen,
			double lat, double lng) {
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		v.put("date", date);
		v.put("area", area);
		v.put("act", act);
		v.put("handled", handled);
		v.put("money", money);
		v.put("fen", fen);
		v.put("lat", lat);
		v.put("lng", lng);
		return v;
	}

	/**
	 * Robolectric's setup creates, starts and resumes the activity with the given Intent, so its
	 * views and extras are ready when it returns.
	 */
	static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Clicks the settings radio button and lets Host.runLooperAndServices process what the click
	 * posted. It then returns the view of the fragment in fragement_setting, which stays live, so
	 * lists found in it keep updating after later results.
	 */
	static View settingTab(Main main) {
		main.findViewById(R.id.rb_setting).performClick();
		Host.runLooperAndServices();
		return main.getSupportFragmentManager().findFragmentById(R.id.fragement_setting).getView();
	}

	@Test
	public void addCarFromMeTabFillsEveryFieldAndListsIt() throws Exception {
		int uid = Host.signIn("13800001101", "加车人");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View setting = settingTab(main);
		// The add button starts ActivityCarAdd for a result; started is kept so that result can go
		// back to main at the end.
		setting.findViewById(R.id.bt_add).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ActivityCarAdd add = start(ActivityCarAdd.class, started.intent);

		add.findViewById(R.id.tv_city).performClick(); // the plate prefix grid
		GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.grid_city);
		// The first grid cell sets the plate prefix. Together with the lowercase a11011 typed
		// next, the saved plate is asserted as 京A11011.
		grid.performItemClick(null, 0, 0);
		((TextView) add.findViewById(R.id.car_no)).setText("a11011");
		((TextView) add.findViewById(R.id.carframe_no)).setText("LFV3A23C1A3000001");
		((TextView) add.findViewById(R.id.engine_code)).setText("E1101");
		((TextView) add.findViewById(R.id.et_nickname)).setText("小白");

		add.findViewById(R.id.rl_car_type).performClick(); // brand 宝马, model 3系
		IntentForResult brandCall = shadowOf(add).getNextStartedActivityForResult();
		ActivityBrandSelector brands = start(ActivityBrandSelector.class, brandCall.intent);
		((ListView) brands.findViewById(R.id.lv_brand)).performItemClick(null, 1, 1);
		((ListView) brands.findViewById(R.id.lv_model)).performItemClick(null, 0, 0);
		// Brand row 1 and model row 0 are saved as brand id 2 and model id 3. receiveResult gives
		// ActivityCarAdd the selector's result as onActivityResult would.
		shadowOf(add).receiveResult(brandCall.intent, shadowOf(brands).getResultCode(), shadowOf(brands).getResultIntent());

		add.findViewById(R.id.et_province).performClick(); // violation city 北京
		IntentForResult cityCall = shadowOf(add).getNextStartedActivityForResult();
		ActivityViolationCitySelector cities = start(ActivityViolationCitySelector.class, cityCall.intent);
		ExpandableListView groups = (ExpandableListView) cities.findViewById(R.id.expandableListView);
		// The group has to be expanded before its children get flat positions. Position 1 is then
		// group 0's first child, saved as region BJ.
		groups.expandGroup(0);
		groups.performItemClick(null, 1, 0);
		shadowOf(add).receiveResult(cityCall.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());

		add.findViewById(R.id.tv_notify).performClick(); // where the frame number is
		ActivityChassisPic pic = start(ActivityChassisPic.class, shadowOf(add).getNextStartedActivity());
		pic.findViewById(R.id.image).performClick();
		// Tapping the picture closes the frame-number help page.
		assertTrue(pic.isFinishing());

		add.findViewById(R.id.rl_annual_inspection).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so 2020, 4, 6 is shown as 2020-05-06.
		date.updateDate(2020, 4, 6);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runLooperAndServices(); // the dialog's button message
		assertEquals("2020-05-06", ((TextView) add.findViewById(R.id.tv_rank_date)).getText().toString());

		add.findViewById(R.id.bt_add).performClick();
		// The save reply arrives later, so isFinishing is polled through Host.until rather than
		// asserted at once.
		Host.until(add::isFinishing);
		assertEquals(ActivityCarAdd.ADD_SUCCESS, shadowOf(add).getResultCode());
		// Returning ADD_SUCCESS to main makes the settings tab's lv_car list reload until it shows
		// the new plate.
		shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		View list = setting.findViewById(R.id.lv_car);
		Host.until(() -> Host.texts(list).contains("京A11011"));

		// car_code and signup_date on the server hold the frame number and the picked date.
		Car car = cars(uid).get(0);
		assertEquals("京A11011", car.getCar_no());
		assertEquals(2, car.getBrand_id());
		assertEquals(3, car.getModel_id());
		assertEquals("LFV3A23C1A3000001", car.getCar_code());
		assertEquals("E1101", car.getEngine_code());
		assertEquals("2020-05-06", car.getSignup_date());
		assertEquals("小白", car.getNickname());
		assertEquals("BJ", car.getRegion());
	}

	@Test
	public void editKeepsTheBrandAndDeleteDropsTheCarFromMyList() throws Exception {
		int uid = Host.signIn("13800001102", "改车人");
		// The car is seeded with brand 1, model 2 and region SH, so the edit screen shows 上海 and
		// must keep the brand it never re-picks.
		Host.api("add_user_car", "userid", "" + uid, "carno", "京B22022", "car_brand", "1", "car_model", "2",
				"nickname", "旧名", "region", "SH");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View setting = settingTab(main);
		ListView list = (ListView) setting.findViewById(R.id.lv_car);
		Host.until(() -> Host.texts(list).contains("京B22022"));
		// Row 0 opens the detail for a result; detailCall is answered only after the delete at the
		// end.
		list.performItemClick(null, 0, 0);
		IntentForResult detailCall = shadowOf(main).getNextStartedActivityForResult();
		ActivityCarDetail detail = start(ActivityCarDetail.class, detailCall.intent);
		Host.until(() -> Host.texts(detail.getWindow().getDecorView()).contains("旧名"));

		// bt_edit opens ActivityCarAdd filled in from the saved car. The old nickname is awaited
		// before it is replaced, so the typed value is not overwritten by the load.
		detail.findViewById(R.id.bt_edit).performClick();
		IntentForResult editCall = shadowOf(detail).getNextStartedActivityForResult();
		ActivityCarAdd edit = start(ActivityCarAdd.class, editCall.intent);
		TextView nickname = (TextView) edit.findViewById(R.id.et_nickname);
		Host.until(() -> "旧名".equals(nickname.getText().toString()));
		assertEquals("上海", ((TextView) edit.findViewById(R.id.et_province)).getText().toString());
		nickname.setText("新名");
		edit.findViewById(R.id.bt_add).performClick();
		Host.until(edit::isFinishing);
		Car saved = cars(uid).get(0);
		assertEquals("新名", saved.getNickname());
		assertEquals(1, saved.getBrand_id()); // not re-picked: kept
		assertEquals(2, saved.getModel_id());
		// Passing the edit's result to the detail updates its nickname view without rebuilding the
		// activity.
		shadowOf(detail).receiveResult(editCall.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("新名", ((TextView) detail.findViewById(R.id.nickname)).getText().toString());

		// Tapping the plate also opens ActivityCarAdd, where delete_car appears once loaded.
		// Confirming the alert's positive button removes the car on the server.
		detail.findViewById(R.id.car_no).performClick();
		IntentForResult removeCall = shadowOf(detail).getNextStartedActivityForResult();
		ActivityCarAdd remove = start(ActivityCarAdd.class, removeCall.intent);
		Host.until(() -> remove.findViewById(R.id.delete_car).isShown());
		remove.findViewById(R.id.delete_car).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(remove::isFinishing);
		assertTrue(cars(uid).isEmpty());
		// The delete's result finishes the detail, and the detail's result in turn empties main's
		// car list.
		shadowOf(detail).receiveResult(removeCall.intent, shadowOf(remove).getResultCode(), shadowOf(remove).getResultIntent());
		assertTrue(detail.isFinishing());
		shadowOf(main).receiveResult(detailCall.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		Host.until(() -> list.getAdapter().getCount() == 0);
		// After the whole add, edit and delete run, Backend.cleartextCalls is expected to be an
		// empty list.
		assertEquals("[]", server.Backend.state().cleartextCalls().toString());
	}

	/** My own car opened by its plate (a profile's or the followed cars' list) takes back an edit. */
	@Test
	public void ownCarOpenedByItsPlateShowsAnEdit() throws Exception {
		// The detail is opened with only the data extra and no friend flag, and tapping the plate
		// still leads to an edit whose result updates the nickname.
		int uid = Host.signIn("13800001106", "看自己");
		Host.api("add_user_car", "userid", "" + uid, "carno", "京B22023", "nickname", "旧名");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCarDetail.class);
		ActivityCarDetail detail = start(ActivityCarDetail.class, intent.putExtra("data", cars(uid).get(0)));
		Host.until(() -> Host.texts(detail.getWindow().getDecorView()).contains("旧名"));
		detail.findViewById(R.id.car_no).performClick();
		IntentForResult editCall = shadowOf(detail).getNextStartedActivityForResult();
		ActivityCarAdd edit = start(ActivityCarAdd.class, editCall.intent);
		TextView nickname = (TextView) edit.findViewById(R.id.et_nickname);
		Host.until(() -> "旧名".equals(nickname.getText().toString()));
		nickname.setText("新名");
		edit.findViewById(R.id.bt_add).performClick();
		Host.until(edit::isFinishing);
		shadowOf(detail).receiveResult(editCall.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("新名", ((TextView) detail.findViewById(R.id.nickname)).getText().toString());
	}

	@Test
	public void friendsCarShowsItsPostsAndViolationsAndOpensThem() throws Exception {
		// The owner's car has brand 3 and model 5, shown as 本田-雅阁, and one violation. The viewer,
		// signed in last, posts about that plate, so the post and the car belong to different
		// users.
		int owner = Host.signIn("13800001103", "车主");
		Host.api("add_user_car", "userid", "" + owner, "carno", "京C33033", "car_brand", "3", "car_model", "5",
				"nickname", "雅阁君");
		server.Backend.state().addViolation("京C33033",
				violation("2024-03-01 08:00", "长安街", "闯红灯", 0, 200, 6, 39.9, 116.4));
		int viewer = Host.signIn("13800001104", "好友");
		int post = Host.api("add_pm", "userid", "" + viewer, "carno", "京C33033", "detail", "逆行", "public", "1")
				.getIntValue("id");
		Car car = cars(owner).get(0);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCarDetail.class); // FriendListAdapterNew
		// With friend set, the page is expected to hide bt_edit, which is asserted below.
		intent.putExtra("friend", true);
		intent.putExtra("carId", car.getId());
		intent.putExtra("data", car);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityCarDetail detail = start(ActivityCarDetail.class, intent);
		View page = detail.getWindow().getDecorView();
		// Waits until the violation's area is on the page, then reads all page texts once for the
		// combined check.
		Host.until(() -> Host.texts(page).contains("长安街"));
		List<String> texts = Host.texts(page);
		assertTrue(texts.toString(), texts.containsAll(List.of("京C33033", "雅阁君", "本田-雅阁", "闯红灯", "逆行")));
		assertEquals("1", ((TextView) detail.findViewById(R.id.violation_count)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.bt_edit).getVisibility());

		ListView posts = (ListView) detail.findViewById(R.id.lv_chepm);
		// Tapping the first post only starts ActivityChePMDetail with the post id in chepmId; that
		// activity is not built here.
		posts.performItemClick(null, 0, 0);
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActivityChePMDetail.class.getName(), open.getComponent().getClassName());
		assertEquals(post, open.getIntExtra("chepmId", 0));

		((ListView) detail.findViewById(R.id.lv_violation)).performItemClick(null, 0, 0);
		// The violation's detail, built from the started Intent, shows the map and lists the
		// plate, car name, date, act, status, fine and points.
		ActivityViolationDetail one = start(ActivityViolationDetail.class, shadowOf(detail).getNextStartedActivity());
		assertEquals(View.VISIBLE, one.findViewById(R.id.map).getVisibility()); // the place is on the map
		assertTrue(Host.texts(one.getWindow().getDecorView()).containsAll(
				List.of("京C33033", "本田-雅阁", "2024-03-01 08:00", "闯红灯", "未处理", "200元", "6分")));
	}

	@Test
	public void violationPageCountsUnreadViolationsAndOpensACar() throws Exception {
		int uid = Host.signIn("13800001105", "查违章");
		Host.api("add_user_car", "userid", "" + uid, "carno", "京D44044");
		Host.api("add_user_car", "userid", "" + uid, "carno", "京D44045");
		// One unhandled and one handled violation on two cars make the page report 2 violations in
		// the all_violation toast.
		server.Backend.state().addViolation("京D44044", violation("2024-03-02", "三环", "超速", 0, 100, 3, 0, 0));
		server.Backend.state().addViolation("京D44045", violation("2024-03-03", "四环", "违停", 1, 150, 0, 0, 0));

		ActivityViolationPage page = start(ActivityViolationPage.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityViolationPage.class)); // FragmentMain's header
		ListView list = (ListView) page.findViewById(R.id.lv_violation_list);
		Host.until(() -> Host.texts(list).contains("京D44045"));
		assertTrue(ShadowToast.showedToast(String.format(page.getString(R.string.all_violation), 2)));
		// has_no_auth_car is expected as a toast too.
		assertTrue(ShadowToast.showedToast(page.getString(R.string.has_no_auth_car)));

		// Row 0 is 京D44044, opened for a result with from set to setting. Opening its detail marks
		// its violation read, so the server then reports 0 unread for that car and 1 unread across
		// all cars.
		list.performItemClick(null, 0, 0);
		IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
		assertEquals("setting", open.intent.getStringExtra("from"));
		ActivityCarDetail detail = start(ActivityCarDetail.class, open.intent);
		Host.until(() -> Host.texts(detail.getWindow().getDecorView()).contains("超速"));
		JSONObject again = Host.api("list_user_car", "userid", "" + uid);
		assertEquals(0, again.getJSONArray("data").getJSONObject(0).getIntValue("violation_unread_count"));
		assertEquals(1, again.getJSONObject("count_data").getIntValue("violation_unread_count"));

		for (int i = 0; i < 2; i++) // all cars removed: the page drops the cached list
			Host.api("remove_user_car", "userid", "" + uid, "id", again.getJSONArray("data").getJSONObject(i).getString("id"));
		// A new page built from the same intent after both cars are removed shows tv_notify and
		// hides the list.
		ActivityViolationPage none = start(ActivityViolationPage.class, page.getIntent());
		Host.until(() -> none.findViewById(R.id.tv_notify).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.lv_violation_list).getVisibility());
	}
}
