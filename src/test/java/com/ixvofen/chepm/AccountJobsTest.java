/*
 * Robolectric tests that run the account screens end to end through real activities against a test
 * backend reached through Host and server.Backend. Each test starts with Host.install, registers
 * or signs in users, and taps views. It hands results between activities itself with receiveResult
 * and waits with Host.until for asynchronous work. Only then does it check the saved preferences,
 * the cached user info in ACache and the server-side profile. Helpers chain the shared steps: next
 * follows a started activity, loggedInMain opens a loaded me tab, and takePhoto and
 * takePhotoAndCrop play the camera and crop round trip with generated JPEG files.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.view.GenderSelector;
import com.ixvofen.chepm.view.UserInfoItemUpdate;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12, jobs 1-5: log in, register, forgotten password, the 我 tab, my profile. */
@RunWith(AppRunner.class)
public class AccountJobsTest {

	/**
	 * Takes the next started intent from the given activity, checks that it targets type, and
	 * builds and sets up that activity with it.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static View meTab(Main main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragement_setting).getView();
	}

	/**
	 * The logged-in user id as stored in the app's shared preferences; after logout the tests
	 * expect -1.
	 */
	static int uid() {
		return AppConfig.getUid(AppConfig.getSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()));
	}

	@Test
	public void logInFromTheLoginTabKeepsTheUserAndSendsThePendingVoiceReport() throws Exception {
		Application app = Host.install();
		// Host.register returns the new user's id, which later checks compare against the stored
		// id and the server profile.
		int uid = Host.register("13800001201", "登录者");
		// a voice report recorded while logged out waits for the login
		File voice = new File(android.os.Environment.getExternalStorageDirectory(), "ChePM/Voice/voice.amr");
		voice.getParentFile().mkdirs();
		Files.write(voice.toPath(), new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3 });
		// Marks the recording as not yet posted; the last check expects the server's count for
		// this user to reach 1 after login.
		AppConfig.getSharedPreferences(app).edit().putBoolean("unpost_record_chepm", true).commit();

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.rb_setting).performClick();
		main.findViewById(R.id.bt_login).performClick();
		ActivityLogin login = next(main, ActivityLogin.class);
		type(login, R.id.username, "13800001201");
		type(login, R.id.password, "secret8");
		login.findViewById(R.id.bt_login).performClick();
		// Login is asynchronous, so the test waits until the login screen closes and the me tab
		// shows the nickname.
		Host.until(() -> login.isFinishing() && Host.texts(meTab(main)).contains("登录者"));

		assertEquals(uid, uid());
		// Logging in also sets the push alias to the user id.
		assertEquals("" + uid, app.getSharedPreferences("mipush", 0).getString("alias", null));
		assertTrue(ACache.get(app).getAsString("userinfo").contains("登录者"));
		assertTrue(meTab(main).isShown());
		Host.until(() -> Host.profile(uid).getIntValue("chepin_count") == 1);
	}

	@Test
	public void registerWithTheSmsCodeLogsInAndSetsTheNickname() throws Exception {
		Host.install();
		String phone = "13800001202";
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.rb_setting).performClick();
		main.findViewById(R.id.bt_register).performClick();
		ActivityRegisterPhone phoneScreen = next(main, ActivityRegisterPhone.class);
		type(phoneScreen, R.id.username, phone);
		phoneScreen.findViewById(R.id.bt_login).performClick();
		// Waits for the phone screen to start the register screen for result with request code
		// 222, which happens only after the server accepts the number.
		Host.until(() -> shadowOf(phoneScreen).peekNextStartedActivityForResult() != null
				&& shadowOf(phoneScreen).peekNextStartedActivityForResult().requestCode == 222);
		IntentForResult toRegister = shadowOf(phoneScreen).getNextStartedActivityForResult();
		assertEquals(phone, toRegister.intent.getStringExtra("phoneNumber"));

		ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class, toRegister.intent).setup().get();
		// The SMS code is read straight from the test backend's state.
		type(register, R.id.checkcode_reg, server.Backend.state().smsCode(phone));
		type(register, R.id.password_reg, "secret8");
		register.findViewById(R.id.bt_register_reg).performClick();
		Host.until(register::isFinishing);
		// The register screen's result is handed back by the test; the phone screen must then
		// finish as well.
		shadowOf(phoneScreen).receiveResult(toRegister.intent, shadowOf(register).getResultCode(), null);
		assertTrue(phoneScreen.isFinishing());
		int uid = uid();
		assertTrue(uid > 0);

		// Registering leads straight on to the nickname screen.
		ActivityNicknameSetting nickname = next(register, ActivityNicknameSetting.class);
		type(nickname, R.id.et_text, "新车主");
		nickname.findViewById(R.id.bt_ok).performClick();
		Host.until(nickname::isFinishing);
		assertEquals("新车主", Host.profile(uid).getString("nickname"));
		Host.until(() -> Host.texts(meTab(main)).contains("新车主"));
		// The whole flow must make no cleartext calls to the backend.
		assertEquals("[]", server.Backend.state().cleartextCalls().toString());
	}

	@Test
	public void forgottenPasswordAsksTheServerForAnSms() throws Exception {
		Host.install();
		Host.register("13800001203", "忘记者");
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		login.findViewById(R.id.tv_forget_password).performClick();
		ActivityPasswordFind find = next(login, ActivityPasswordFind.class);
		type(find, R.id.et_username, "13800001203");
		find.findViewById(R.id.bt_next_step).performClick();
		// The toast is the only sign of success on screen; the backend must then hold a code for
		// that number.
		Host.until(() -> "提交成功，请注意收取短信".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(server.Backend.state().smsCode("13800001203"));
	}

	@Test
	public void meTabShowsTheUserAndCarsWithBadgesAndLogsOut() throws Exception {
		Application app = Host.install();
		int uid = Host.register("13800001204", "我自己");
		// A second user files a public report against the first user's plate, which should give
		// that car a badge in the me tab.
		Host.api("add_user_car", "userid", "" + uid, "carno", "京A12041");
		int other = Host.register("13800001205", "路人");
		Host.api("add_pm", "userid", "" + other, "carno", "京A12041", "detail", "乱停车", "public", "1");
		// Stores the login and a chosen share platform directly; showUser then authorises that
		// platform so the test can see logout remove it.
		AppConfig.getSharedPreferences(app).edit().putInt("user_id", uid).putString("current_platform", "SinaWeibo").commit();
		Platform weibo = ShareSDK.getPlatform(app, "SinaWeibo");
		weibo.showUser(null);
		Host.runLooperAndServices();
		assertTrue(weibo.isValid());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.rb_setting).performClick();
		View me = meTab(main);
		// The home tab fetches and caches the user too; logging out while that is on its way would cache it again
		TextView homeNickname = (TextView) Main.topView.findViewById(R.id.tv_nickname);
		Host.until(() -> Host.texts(me).contains("我自己") && Host.texts(me).contains("京A12041")
				&& "我自己".equals(homeNickname.getText().toString()));
		ListView cars = (ListView) me.findViewById(R.id.lv_car);
		// The first car row's dots view is visible because of the report on that plate.
		assertEquals(View.VISIBLE, cars.getChildAt(0).findViewById(R.id.iv_dots).getVisibility());

		me.findViewById(R.id.my_logout).performClick();
		// Confirms the logout dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runLooperAndServices();
		// Logout must reset the id to -1, drop the platform authorisation, the push alias and the
		// cached user info, and show the logged-out fragment.
		assertEquals(-1, uid());
		assertFalse(weibo.isValid());
		assertNull(app.getSharedPreferences("mipush", 0).getString("alias", null));
		assertNull(ACache.get(app).getAsString("userinfo"));
		assertTrue(main.findViewById(R.id.fragement_un_login).isShown());
	}

	@Test
	public void myProfileChangesNicknameGenderBirthdayAndCity() throws Exception {
		Application app = Host.install();
		int uid = Host.register("13800001206", "旧名字");
		// This user already holds the nickname that the first rename attempt tries to take.
		Host.register("13800001209", "有人用了");
		Host.signIn(uid);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.rb_setting).performClick();
		View me = meTab(main);
		// Waits until the me tab has fetched and cached the user info before opening the profile.
		Host.until(() -> ACache.get(app).getAsString("userinfo") != null);
		me.findViewById(R.id.rl_my_info).performClick();
		IntentForResult toInfo = shadowOf(main).getNextStartedActivityForResult();
		ActivityPersonalInfo info = Robolectric.buildActivity(ActivityPersonalInfo.class, toInfo.intent).setup().get();

		info.findViewById(R.id.rl_nickname).performClick(); // a name another user has: refused, the old one stays
		IntentForResult toTaken = shadowOf(info).getNextStartedActivityForResult();
		UserInfoItemUpdate taken = Robolectric.buildActivity(UserInfoItemUpdate.class, toTaken.intent).setup().get();
		type(taken, R.id.et_text, "有人用了");
		taken.findViewById(R.id.bt_ok).performClick();
		// The edit screen's result is passed back by the test itself; the server then refuses the
		// name.
		shadowOf(info).receiveResult(toTaken.intent, shadowOf(taken).getResultCode(), shadowOf(taken).getResultIntent());
		Host.until(() -> "该昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("旧名字", ((TextView) info.findViewById(R.id.tv_nickname)).getText().toString());

		info.findViewById(R.id.rl_nickname).performClick();
		IntentForResult toEdit = shadowOf(info).getNextStartedActivityForResult();
		UserInfoItemUpdate edit = Robolectric.buildActivity(UserInfoItemUpdate.class, toEdit.intent).setup().get();
		type(edit, R.id.et_text, "新名字");
		edit.findViewById(R.id.bt_ok).performClick();
		shadowOf(info).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// The accepted name shows up in the cached user info.
		Host.until(() -> ACache.get(app).getAsString("userinfo").contains("新名字"));

		info.findViewById(R.id.rl_gender).performClick();
		IntentForResult toGender = shadowOf(info).getNextStartedActivityForResult();
		GenderSelector gender = Robolectric.buildActivity(GenderSelector.class, toGender.intent).setup().get();
		gender.findViewById(R.id.bt_gender_female).performClick();
		// Gender comes back through the selector's "data" extra.
		shadowOf(info).receiveResult(toGender.intent, shadowOf(gender).getResultCode(), shadowOf(gender).getResultIntent());

		info.findViewById(R.id.rl_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 2 is March and the server should hold
		// 1990-03-15.
		date.updateDate(1990, 2, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		info.findViewById(R.id.rl_district).performClick();
		IntentForResult toCity = shadowOf(info).getNextStartedActivityForResult();
		ActivityCitySelector cities = Robolectric.buildActivity(ActivityCitySelector.class, toCity.intent).setup().get();
		ListView list = (ListView) cities.findViewById(R.id.lv_city);
		// The first row is tapped twice before the screen has a result; the returned cityCode must
		// later match the server profile.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		Intent city = shadowOf(cities).getResultIntent();
		shadowOf(info).receiveResult(toCity.intent, shadowOf(cities).getResultCode(), city);

		// All three changes are saved asynchronously, so the test waits for them together;
		// choosing the female button is expected to store gender 0.
		Host.until(() -> Host.profile(uid).getIntValue("gender") == 0
				&& "1990-03-15".equals(Host.profile(uid).getString("birthday"))
				&& Host.profile(uid).getString("cityCode").equals(city.getStringExtra("cityCode")));
		assertEquals("新名字", Host.profile(uid).getString("nickname"));
		info.findViewById(R.id.bt_back).performClick();
		// After returning from the profile screen, the me tab must show the new nickname.
		shadowOf(main).receiveResult(toInfo.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertTrue(Host.texts(me).contains("新名字"));
	}

	@Test
	public void myProfileTheServerLacksClosesItsLoadingDialog() throws Exception {
		Host.install();
		Host.signIn(99999); // an account the server doesn't have, so nothing cached either
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.rb_setting).performClick();
		meTab(main).findViewById(R.id.rl_my_info).performClick();
		Host.until(() -> "获取个人信息失败".equals(ShadowToast.getTextOfLatestToast()));
		// The failure path must still dismiss the loading dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static void picture(Uri file) throws Exception {
		// Writes an 80x40 JPEG at the URI's file path, creating parent folders; used both for the
		// camera photo and for the crop output.
		new File(file.getPath()).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file.getPath())) {
			Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** From the avatar tap on `from`: a photo in ActivityAvatarSelect; gives the request to the system's crop. */
	static IntentForResult takePhoto(Activity from) throws Exception {
		// Takes the avatar selector started by the tap, presses take photo, writes the camera's
		// output file, and passes OK back through both activities.
		IntentForResult toSelect = shadowOf(from).getNextStartedActivityForResult();
		ActivityAvatarSelect select = Robolectric.buildActivity(ActivityAvatarSelect.class, toSelect.intent).setup().get();
		select.findViewById(R.id.bt_take_photo).performClick();
		IntentForResult camera = shadowOf(select).getNextStartedActivityForResult();
		// The test writes the photo to the camera intent's EXTRA_OUTPUT location, as a camera app
		// would.
		picture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(select).receiveResult(camera.intent, Activity.RESULT_OK, null);
		shadowOf(from).receiveResult(toSelect.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		IntentForResult crop = shadowOf(from).getNextStartedActivityForResult();
		// The caller's next request must be the system crop action; it is returned so the caller
		// decides how the crop answers.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		return crop;
	}

	/** From the avatar tap on `from`: a photo, then the system's crop writes its picture and answers. */
	static void takePhotoAndCrop(Activity from) throws Exception {
		IntentForResult crop = takePhoto(from);
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop writes the same 80x40 picture where the crop request asked, then answers OK
		// with that URI as data.
		picture(output);
		shadowOf(from).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));
	}

	static Main loggedInMain(int uid) {
		// Signs in, opens the me tab and waits until the user info is cached, so later taps find a
		// loaded profile.
		Application app = org.robolectric.RuntimeEnvironment.getApplication();
		Host.signIn(uid);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.rb_setting).performClick();
		Host.until(() -> ACache.get(app).getAsString("userinfo") != null);
		return main;
	}

	@Test
	public void myProfileAvatarIsCroppedRotatedUploadedAndSet() throws Exception {
		Host.install();
		int uid = Host.register("13800001207", "换头像");
		Main main = loggedInMain(uid);
		meTab(main).findViewById(R.id.rl_my_info).performClick();
		IntentForResult toInfo = shadowOf(main).getNextStartedActivityForResult();
		ActivityPersonalInfo info = Robolectric.buildActivity(ActivityPersonalInfo.class, toInfo.intent).setup().get();
		info.findViewById(R.id.rl_avatar).performClick();
		takePhotoAndCrop(info);
		IntentForResult toRotate = shadowOf(info).getNextStartedActivityForResult();
		ActivityPictureRotate rotate = Robolectric.buildActivity(ActivityPictureRotate.class, toRotate.intent).setup().get();
		// The first child of the crop view holds the displayed picture.
		ImageView shown = (ImageView) ((ViewGroup) rotate.findViewById(R.id.cv_image)).getChildAt(0);
		Host.until(() -> shown.getDrawable() != null);
		rotate.findViewById(R.id.tv_rotate).performClick();
		assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth()); // turned: 40 wide, 80 high
		assertEquals(80, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
		// Waits for layout to settle before selecting, so the crop frame has its final size.
		Host.until(() -> !shown.getParent().isLayoutRequested());
		rotate.findViewById(R.id.tv_select).performClick();
		Bitmap cropped = BitmapFactory.decodeFile(shadowOf(rotate).getResultIntent().getStringExtra("imgPath"));
		// The selected result is cut square from the rotated picture.
		assertEquals(cropped.getWidth(), cropped.getHeight());
		shadowOf(info).receiveResult(toRotate.intent, shadowOf(rotate).getResultCode(), shadowOf(rotate).getResultIntent());
		// The server must receive a non-empty avatar key, and the cached user info must then
		// include that key.
		Host.until(() -> !Host.profile(uid).getString("avatar").isEmpty());
		String key = Host.profile(uid).getString("avatar");
		Host.until(() -> ACache.get(info).getAsString("userinfo").contains(key));
	}

	@Test
	public void meTabHeaderAvatarIsCroppedUploadedAndSet() throws Exception {
		Host.install();
		int uid = Host.register("13800001208", "头像二");
		Main main = loggedInMain(uid);
		meTab(main).findViewById(R.id.avatar).performClick();
		IntentForResult cancelled = takePhoto(main);
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(main).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null); // the crop writes nothing
		assertSame(before, ShadowDialog.getLatestDialog()); // no update dialog
		meTab(main).findViewById(R.id.avatar).performClick();
		takePhotoAndCrop(main);
		Host.until(() -> !Host.profile(uid).getString("avatar").isEmpty());
		String key = Host.profile(uid).getString("avatar");
		// The cached user info must pick up the new key as well.
		Host.until(() -> ACache.get(main).getAsString("userinfo").contains(key));

		meTab(main).findViewById(R.id.avatar).performClick();
		IntentForResult crop = takePhoto(main); // the crop answers with an empty picture, which the upload refuses
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Truncates the crop output to zero bytes.
		new FileOutputStream(output.getPath()).close();
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));
		// Once the update dialog closes, the server must still hold the earlier avatar.
		Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(key, Host.profile(uid).getString("avatar"));

		ACache.get(main).remove("userinfo"); // a change with no cached info
		meTab(main).findViewById(R.id.avatar).performClick();
		takePhotoAndCrop(main);
		Host.until(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast())); // the app has the reply
		// Even without cached info, the upload still replaces the server's avatar.
		assertFalse(Host.profile(uid).getString("avatar").equals(key));
	}
}
