/*
 * Robolectric tests that drive the car-add, car-edit, car-detail and trip-time screens, and check
 * the refusals and hidden parts each one shows. Each test first signs users in and seeds server
 * data through Host and the backend API. It then starts the activity through CarJobsTest.start,
 * clicks views, and checks toasts, visibility, whether the screen is finishing, and the car list
 * from CarJobsTest.cars. Refusals that come from the server are awaited with Host.until, while
 * local refusals are read straight after the click.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvofen.chepm.bean.Car;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: the rules and error paths the car and trip jobs rest on. */
@RunWith(AppRunner.class)
public class CarRulesTest {

	/**
	 * The plate is added by a first user, and a second user is signed in before the add screen
	 * opens, so the final refusal concerns another user's car. Three inputs are checked in order:
	 * a five-character plate, an eight-character one, and a full plate that is already taken.
	 */
	@Test
	public void addCarRefusesAShortPlateAndATakenOne() throws Exception {
		// The id returned by signIn is passed as the userid of the add_user_car call that takes
		// the plate.
		int other = Host.signIn("13800001301", "先到");
		Host.api("add_user_car", "userid", "" + other, "carno", "京F66066");
		int uid = Host.signIn("13800001302", "后到");
		ActivityCarAdd add = CarJobsTest.start(ActivityCarAdd.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityCarAdd.class)); // the violations page's bt_add
		TextView plate = (TextView) add.findViewById(R.id.car_no);
		// Five characters with no prefix; the add button refuses this locally, so the toast is
		// read at once without waiting.
		plate.setText("f6606");
		add.findViewById(R.id.bt_add).performClick();
		assertEquals("请输入正确的车牌号", ShadowToast.getTextOfLatestToast());

		plate.setText("a1234567"); // an eighth character is cut off
		assertEquals("a123456", plate.getText().toString());
		// Setting the text raises the length toast by itself, without any click on the add button.
		assertEquals("只能填写7位", ShadowToast.getTextOfLatestToast());

		plate.setText("f66066"); // with the prefix 京: a plate another user has added
		// Opens the city popup and clicks the first cell of its grid, which supplies the prefix
		// the plate needs.
		add.findViewById(R.id.tv_city).performClick();
		((android.widget.GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.grid_city)).performItemClick(null, 0, 0);
		// This time the plate passes the local checks and the refusal comes back from the API, so
		// the toast is awaited instead of read at once.
		add.findViewById(R.id.bt_add).performClick();
		Host.until(() -> "该车辆已被添加".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the screen stays open and the second user still owns no car.
		assertFalse(add.isFinishing());
		assertTrue(CarJobsTest.cars(uid).isEmpty());
	}

	/** A car removed meanwhile (on another phone): its edit screen keeps the car it was given, and its delete is refused. */
	@Test
	public void editOfACarRemovedMeanwhileKeepsItAndRefusesTheDelete() throws Exception {
		// The car is added and then removed through the API before the edit screen opens, so the
		// Car put into the intent no longer exists on the server.
		int uid = Host.signIn("13800001306", "两台手机");
		Host.api("add_user_car", "userid", "" + uid, "carno", "京H88088");
		Car car = CarJobsTest.cars(uid).get(0);
		Host.api("remove_user_car", "userid", "" + uid, "id", "" + car.getId());
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityCarAdd.class) // ActivityCarDetail's plate
				.putExtra("car", car).putExtra("position", 0).putExtra("edit", true);
		ActivityCarAdd add = CarJobsTest.start(ActivityCarAdd.class, edit);
		// The edit extra is what brings up delete_car; once it is shown, the plate field is
		// checked to still hold the removed car's number.
		Host.until(() -> add.findViewById(R.id.delete_car).isShown());
		assertEquals("京H88088", ((TextView) add.findViewById(R.id.car_no)).getText().toString());
		// Delete asks for confirmation first, and the dialog's positive button sends the removal,
		// which the server refuses for the missing id.
		add.findViewById(R.id.delete_car).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> "车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
		// A refused delete leaves the screen open.
		assertFalse(add.isFinishing());
	}

	/**
	 * The owner's car, which has one violation, is opened twice while the follower is signed in.
	 * Plain data shows it as a followed car, with the violations and edit hidden. Adding position
	 * and from=setting shows it as one's own car, with the violation list.
	 */
	@Test
	public void carDetailHidesViolationsFromFollowersAndTheMapWithoutAPoint() throws Exception {
		int owner = Host.signIn("13800001303", "车主乙");
		Host.api("add_user_car", "userid", "" + owner, "carno", "京G77077");
		// The place and kind texts of this violation are what the violation detail is later
		// checked for.
		server.Backend.state().addViolation("京G77077",
				CarJobsTest.violation("2024-04-01", "西单", "压线", 1, 100, 1, 0, 0));
		Host.signIn("13800001304", "关注者");
		// The car is read from the owner's list so that its id matches the server's record.
		Car car = CarJobsTest.cars(owner).get(0);

		Intent followed = new Intent(RuntimeEnvironment.getApplication(), ActivityCarDetail.class); // followed cars
		followed.putExtra("data", car);
		ActivityCarDetail detail = CarJobsTest.start(ActivityCarDetail.class, followed);
		// Waiting for the count row makes the hidden states get checked after loading rather than
		// before.
		Host.until(() -> detail.findViewById(R.id.rl_chepm_count).isShown());
		assertEquals(View.GONE, detail.findViewById(R.id.ll_chepm_violation).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.bt_edit).getVisibility());

		Intent mine = new Intent(RuntimeEnvironment.getApplication(), ActivityCarDetail.class); // my cars
		mine.putExtra("data", car);
		mine.putExtra("position", 0);
		mine.putExtra("from", "setting");
		ActivityCarDetail own = CarJobsTest.start(ActivityCarDetail.class, mine);
		ListView violations = (ListView) own.findViewById(R.id.lv_violation);
		// The list fills asynchronously, so the row is clicked only once the violation's place
		// text is in it.
		Host.until(() -> Host.texts(violations).contains("西单"));
		violations.performItemClick(null, 0, 0);
		// The intent the list started is replayed into a new ActivityViolationDetail to check what
		// that screen renders.
		Activity one = CarJobsTest.start(ActivityViolationDetail.class, shadowOf(own).getNextStartedActivity());
		List<String> texts = Host.texts(one.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("已处理", "西单", "压线")));
		// This violation carries no map point, and the map view is expected to be gone.
		assertEquals(View.GONE, one.findViewById(R.id.map).getVisibility());
	}

	/**
	 * Walks from the main screen's title to the trip mode dialog and picks walking. It then checks
	 * that the time screen refuses a 0:00 time and that closing it cancels the dialog as well.
	 */
	@Test
	public void tripTimeRefusesZeroAndClosingSetsNoTrip() throws Exception {
		Host.signIn("13800001305", "走路人");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.rl_title).performClick();
		// Clicking the title starts the trip mode dialog for a result; the intent is captured so
		// the dialog can be started directly.
		Intent tripMode = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ActivityTripModeDialog.class.getName(), tripMode.getComponent().getClassName());
		ActivityTripModeDialog dialog = CarJobsTest.start(ActivityTripModeDialog.class, tripMode);
		dialog.findViewById(R.id.tv_walk).performClick();
		// The whole IntentForResult is kept so that the time screen's result can later be handed
		// to the dialog with the same request intent.
		IntentForResult call = shadowOf(dialog).getNextStartedActivityForResult();
		ActivityTripTimeSelect time = CarJobsTest.start(ActivityTripTimeSelect.class, call.intent);
		// The time screen's back label carries the mode chosen in the dialog.
		assertEquals("步行", ((TextView) time.findViewById(R.id.tv_back)).getText().toString());
		time.findViewById(R.id.button).performClick(); // 0:00
		assertEquals("请选择正确的出行时间", ShadowToast.getTextOfLatestToast());
		assertFalse(time.isFinishing());

		time.findViewById(R.id.iv_close).performClick();
		// Robolectric does not pass results between activities by itself, so the time screen's
		// result code and intent are handed to the dialog by hand.
		shadowOf(dialog).receiveResult(call.intent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
		assertTrue(dialog.isFinishing());
		// Closing the time screen ends the dialog with RESULT_CANCELED, so its caller gets no
		// trip.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}
}
