/*
 * Drives the login, registration, nickname, password-recovery and friend-search screens under
 * Robolectric and checks what each one refuses. Every test calls Host.install, sets up accounts
 * with Host helpers, builds the activity, and then alternates typing (AccountJobsTest.type) with
 * tap. tap clicks a button and waits for the newest toast to read the expected refusal. Later
 * assertions check that nothing got through: uid() stays -1, the screen stays open, no next
 * activity starts, or an alert title names the outcome.
 */
package com.ixvofen.chepm;

import static com.ixvofen.chepm.AccountJobsTest.next;
import static com.ixvofen.chepm.AccountJobsTest.type;
import static com.ixvofen.chepm.AccountJobsTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.ixvofen.chepm.utils.ACache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: what the login, registration, password and friend-search screens refuse. */
@RunWith(AppRunner.class)
public class AccountRulesTest {

	/**
	 * Clicks the view and hands Host.until a check that the latest toast text equals the expected
	 * message. Because the comparison is called on the expected string, a missing toast (null)
	 * just counts as not yet shown.
	 */
	private static void tap(Activity a, int id, String toast) {
		a.findViewById(id).performClick();
		Host.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPasswordAndItsRegisterButtonOpensRegistration() throws Exception {
		Host.install();
		Host.register("13800001311", "规则一");
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// With both fields empty, the username refusal is expected, so the username check comes
		// before the password check.
		tap(login, R.id.bt_login, "用户名不能为空");
		type(login, R.id.username, "13800001311");
		tap(login, R.id.bt_login, "密码不能为空");
		type(login, R.id.password, "wrong-password");
		// A draft is stored under chepmPost before the failing login, so the assertion that
		// follows can show a refused login leaves it untouched.
		ACache.get(login).put("chepmPost", "{\"car_no\":\"京A12345\"}");
		tap(login, R.id.bt_login, "用户名或密码错误");
		assertEquals("{\"car_no\":\"京A12345\"}", ACache.get(login).getAsString("chepmPost")); // the draft stays
		// The dialog count before pressing Enter lets the assertion after the key down and key up
		// show that exactly one more dialog opened.
		int dialogs = ShadowDialog.getShownDialogs().size();
		View password = login.findViewById(R.id.password); // Enter there: a key down and a key up
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size()); // one login sent
		// The login's dialog closing marks its reply as handled; only then are uid() and
		// isFinishing checked.
		Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(-1, uid());
		assertFalse(login.isFinishing());

		// The register button both starts ActivityRegisterPhone, which next checks, and finishes
		// the login screen.
		login.findViewById(R.id.bt_to_register).performClick();
		next(login, ActivityRegisterPhone.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void registrationRefusesABadPhoneAWrongCodeAndAnEmptyPassword() throws Exception {
		Host.install();
		ActivityRegisterPhone phone = Robolectric.buildActivity(ActivityRegisterPhone.class).setup().get();
		// Seven digits fail the screen's phone format check, so the toast appears and no activity
		// is started.
		type(phone, R.id.username, "1380000");
		tap(phone, R.id.bt_login, "电话号码格式不正确");
		assertNull(shadowOf(phone).getNextStartedActivity());

		// The reg_auth call makes the server hold an SMS code for this number. Appending 9 to that
		// code below makes the typed code always differ from it.
		Host.api("reg_auth", "username", "13800001312");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRegister.class)
				.putExtra("phoneNumber", "13800001312");
		ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class, intent).setup().get();
		type(register, R.id.checkcode_reg, server.Backend.state().smsCode("13800001312") + "9");
		// The code is filled but the password is empty, so the empty-password refusal is expected
		// before any code check. The wrong code is reported only after a password is typed.
		tap(register, R.id.bt_register_reg, "密码不能为空");
		type(register, R.id.password_reg, "secret8");
		tap(register, R.id.bt_register_reg, "验证码错误");
		assertEquals(-1, uid());
		assertFalse(register.isFinishing());
	}

	@Test
	public void nicknameAndPasswordScreensRefuseWhatTheyCheck() throws Exception {
		Host.install();
		// The first account takes the nickname that the signed-in second account, registered with
		// an empty nickname, then tries to claim.
		Host.register("13800001313", "已占用");
		Host.signIn(Host.register("13800001314", ""));
		ActivityNicknameSetting nickname = Robolectric.buildActivity(ActivityNicknameSetting.class).setup().get();
		// The empty field and then the taken name are each refused with their own toast, and the
		// screen stays open.
		tap(nickname, R.id.bt_ok, "昵称不能为空");
		type(nickname, R.id.et_text, "已占用");
		tap(nickname, R.id.bt_ok, "该昵称已被使用");
		assertFalse(nickname.isFinishing());

		ActivityPasswordFind find = Robolectric.buildActivity(ActivityPasswordFind.class).setup().get();
		// Five digits are refused as a phone number by the password-recovery screen.
		type(find, R.id.et_username, "12345");
		tap(find, R.id.bt_next_step, "请输入正确的手机号");
	}

	@Test
	public void friendSearchRefusesAnEmptyKeyAndTellsWhenNobodyMatches() throws Exception {
		Host.install();
		Host.signIn(Host.register("13800001315", "搜索者"));
		ActivityFriendAdd add = Robolectric.buildActivity(ActivityFriendAdd.class).setup().get();
		// An empty key is refused by toast before any search runs.
		tap(add, R.id.btn_friend_search, "请填写搜索条件");
		type(add, R.id.et_key, "没有这个人");
		// A key that matches no user ends in an alert, not a toast, whose title is the
		// user_not_find string.
		add.findViewById(R.id.btn_friend_search).performClick();
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null // not the search's progress dialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(add.getString(R.string.user_not_find), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
