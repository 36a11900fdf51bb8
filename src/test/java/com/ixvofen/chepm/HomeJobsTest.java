/*
 * Tests the home screen Main: the first launch (guide, daily points, crash upload, upgrade and
 * shortcut offers), tab switching and login, the plus menu, a Weibo sign-in and the unread badges.
 * The helpers read visibility after draining the looper and started services, find a shown alert
 * dialog by its title or message, and open the plus menu with a touch event. Several helpers come
 * from TimelineJobsTest. The test that raises the backend's latestVersion sets it back in a
 * finally block, so later tests see 1.0.
 */
package com.ixvofen.chepm;

import static com.ixvofen.chepm.TimelineJobsTest.app;
import static com.ixvofen.chepm.TimelineJobsTest.post;
import static com.ixvofen.chepm.TimelineJobsTest.start;
import static com.ixvofen.chepm.TimelineJobsTest.started;
import static com.ixvofen.chepm.TimelineJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.Crash;
import com.ixvofen.chepm.utils.ACache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class HomeJobsTest {

	/**
	 * Drains the main looper and started services first, so a click's posted fragment change has
	 * taken effect. isShown is also false when any parent is hidden.
	 */
	static boolean shown(Main main, int id) {
		Host.runLooperAndServices();
		return main.findViewById(id).isShown();
	}

	/** The alert dialog shown with this title or message (null: none). */
	static AlertDialog dialog(String text) {
		// Scans every dialog shown so far, not only the latest, because the first-launch test
		// looks up more than one dialog. String.valueOf turns a null title or message into "null",
		// so the match does not throw, but text itself must not be null.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
					|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))))
				return (AlertDialog) d;
		return null;
	}

	/** Touches the "+" button and taps an item of the menu it opens. */
	static void plus(Main main, int item) {
		// Presses the plus button with a single ACTION_DOWN at (5, 5) instead of performClick. The
		// item is then looked up in the content view of the application's latest popup window.
		long t = SystemClock.uptimeMillis();
		main.findViewById(R.id.rb_btn_ck).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf((Application) app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	@Test
	public void startCountsTheLaunchSendsTheCrashAndOffersUpgradeAndShortcuts() throws Exception {
		Host.install();
		int me = Host.register("13800009401", "启动者");
		Crash crash = new Crash();
		crash.setException("java.lang.IllegalStateException: 崩溃");
		// The launch must remove this cached Crash entry once the crash has been sent.
		ACache.get(app()).put("Crash", JSON.toJSONString(crash)); // as the app's crash handler stores it
		// latestVersion is set above the default to get the upgrade dialog. It is changed under
		// the state's lock, and the finally block puts back 1.0.
		server.State state = server.Backend.state();
		synchronized (state) {
			state.latestVersion = "2.0";
		}
		Host.signIn(me);
		try {
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			// The first start must open the guide. Its button must finish the guide and store
			// isShowGuide as true.
			Intent guide = shadowOf(main).getNextStartedActivity();
			assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
			GuideActivity first = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
			first.findViewById(R.id.bt_guide).performClick();
			assertTrue(first.isFinishing() && AppConfig.getSharedPreferences(app()).getBoolean("isShowGuide", false));

			Host.until(() -> Host.texts(main.findViewById(R.id.alternate_view)).contains("每日登陆 积分+5"));
			Host.until(() -> ACache.get(app()).getAsString("Crash") == null);
			Host.until(() -> dialog("版本更新") != null);
			dialog("版本更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Accepting the upgrade must start an intent whose data is the download address.
			assertEquals("http://service.example/download/chepm.apk", started(main).getDataString());

			// Accepting the shortcut offer must send two INSTALL_SHORTCUT broadcasts and store
			// shortCut, which keeps the offer from coming back.
			dialog(main.getString(R.string.shortcut)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.runLooperAndServices();
			assertEquals(2, shadowOf((Application) app()).getBroadcastIntents().stream()
					.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());
			assertTrue(AppConfig.getSharedPreferences(app()).getBoolean("shortCut", false));
		} finally {
			synchronized (state) {
				state.latestVersion = "1.0";
			}
		}
	}

	@Test
	public void tabsSwitchAndTheLoginScreenSwitchesToMe() throws Exception {
		Host.install();
		Host.register("13800009411", "切换者");
		// No sign-in here, so the settings tab shows the logged-out fragment.
		Main main = start();
		main.findViewById(R.id.rb_chepm).performClick();
		assertTrue(shown(main, R.id.fragement_chepm));
		main.findViewById(R.id.rb_finder).performClick();
		assertTrue(shown(main, R.id.fragement_finder));
		main.findViewById(R.id.rb_setting).performClick();
		assertTrue(shown(main, R.id.fragement_un_login));

		main.findViewById(R.id.bt_login).performClick();
		// The login screen is built from the intent Main started, and the password is the one
		// Host.register sets. After login, Main itself must switch to the settings fragment and
		// show the nickname.
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, started(main)).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("13800009411");
		((EditText) login.findViewById(R.id.password)).setText("secret8");
		login.findViewById(R.id.bt_login).performClick();
		Host.until(() -> shown(main, R.id.fragement_setting));
		Host.until(() -> Host.texts(main.findViewById(R.id.fragement_setting)).contains("切换者"));
		main.findViewById(R.id.rb_main).performClick();
		assertTrue(shown(main, R.id.fragement_main));
	}

	@Test
	public void plusMenuOpensThePostScreensAndSendsGuestsToLogin() throws Exception {
		Host.install();
		Main guest = start();
		// As a guest, the plus menu only toasts and moves to the login tab.
		plus(guest, R.id.addcar);
		assertEquals("登陆后发车品、语音、图片等内容", toast());
		assertTrue(shown(guest, R.id.fragement_un_login));

		Host.signIn(Host.register("13800009421", "发布者"));
		Main main = start();
		// Items and screens are paired by index as the ids stand: addfriend must start
		// ActivityImagePost, postchepin ActivityChePMPost, and so on.
		int[] items = { R.id.addfriend, R.id.postchepin, R.id.addcar, R.id.post_position };
		Class<?>[] screens = { ActivityImagePost.class, ActivityChePMPost.class, ActivityQuickAudio.class,
				ActivityPostPosition.class };
		for (int i = 0; i < items.length; i++) {
			plus(main, items[i]);
			assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
		}
	}

	@Test
	public void guestSignsInWithWeiboFromTheLoginTab() throws Exception {
		Host.install();
		Main main = start();
		main.findViewById(R.id.rb_setting).performClick();
		main.findViewById(R.id.bt_register).performClick();
		assertEquals(ActivityRegisterPhone.class.getName(), started(main).getComponent().getClassName());
		// The Weibo button signs in with no form. The uid is read back from preferences, the test
		// waits until the backend profile has an avatar, and the generated nickname must show in
		// the settings tab.
		main.findViewById(R.id.bt_weibo).performClick();
		Host.until(() -> shown(main, R.id.fragement_setting));
		int uid = AppConfig.getUid(AppConfig.getSharedPreferences(app()));
		Host.until(() -> !Host.profile(uid).getString("avatar").isEmpty());
		String nickname = Host.profile(uid).getString("nickname");
		assertTrue(nickname, nickname.startsWith("SinaWeibo用户"));
		assertTrue(Host.texts(main.findViewById(R.id.fragement_setting)).contains(nickname));
	}

	@Test
	public void unreadCountsShowOnTheBadges() throws Exception {
		Host.install();
		int me = Host.register("13800009431", "收信人"), friend = Host.register("13800009432", "寄信人");
		// Seeds one unread letter, one friend request and one reply to my post, one for each
		// badge.
		Host.api("send_letter", "userid", "" + friend, "friendid", "" + me, "content", "在吗");
		Host.api("friend_add", "requestuserid", "" + friend, "targetuserid", "" + me);
		int id = post(me, "京G94310", "我发的车品", "1");
		Host.api("reply_pm", "userid", "" + friend, "pmid", "" + id, "content", "看到了");
		Host.signIn(me);
		Main main = start();
		Host.until(() -> main.findViewById(R.id.iv_letter_badge).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_friend_badge).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_chepm_badge).getVisibility());
		// friendUnreadCount is a static field of Main. The letter cache keeps per-sender counts as
		// id:count pairs.
		assertEquals(1, Main.friendUnreadCount);
		assertTrue(ACache.get(app()).getAsString("letter_user_unread").contains(friend + ":1"));
		Robolectric.buildActivity(Main.class).setup().destroy(); // a second home screen, closed: its receiver goes
		// Exactly one receiver of this type may stay registered: the one from the first Main,
		// still open.
		assertEquals(1, shadowOf((Application) app()).getRegisteredReceivers().stream()
				.filter(r -> r.broadcastReceiver instanceof Main.MainPateBroadCastReceiver).count());
	}
}
