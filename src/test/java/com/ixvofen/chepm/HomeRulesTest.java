/*
 * Checks home rules that cross screens: a web page's login call reaching the login tab through
 * Main's activity result, guest actions redirected to login, and mistakes that must change
 * nothing. Results from child screens are handed back to Main with receiveResult, because
 * Robolectric does not deliver them on its own.
 */
package com.ixvofen.chepm;

import static com.ixvofen.chepm.HomeJobsTest.dialog;
import static com.ixvofen.chepm.HomeJobsTest.shown;
import static com.ixvofen.chepm.TimelineJobsTest.app;
import static com.ixvofen.chepm.TimelineJobsTest.post;
import static com.ixvofen.chepm.TimelineJobsTest.menu;
import static com.ixvofen.chepm.TimelineJobsTest.start;
import static com.ixvofen.chepm.TimelineJobsTest.tapRow;
import static com.ixvofen.chepm.TimelineJobsTest.timeline;
import static com.ixvofen.chepm.TimelineJobsTest.toast;
import static com.ixvofen.chepm.TimelineJobsTest.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixvofen.chepm.app.AppConfig;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(AppRunner.class)
public class HomeRulesTest {

	/** The web page's login request (its script calls web.login()) reaches the fragment through Main's result relay. */
	@Test
	public void webPageLoginRequestOpensTheLoginTab() throws Exception {
		Host.install();
		// The added entry shows as a timeline row with the login label. Tapping it starts
		// ActivityMorePage for a result.
		server.Backend.state().addMore(Host.register("13800009501", "运营"), "活动", "http://service.example/webapp/event",
				"登录参加", "");
		Main main = start();
		ListView list = timeline(main);
		tapRow(list, waitRow(list, "登录参加"));
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ActivityMorePage page = Robolectric.buildActivity(ActivityMorePage.class, started.intent).setup().get();
		// Takes the page's JavaScript interface named web from the shadow WebView. login() is
		// invoked by reflection only if it carries @JavascriptInterface.
		Object web = shadowOf((WebView) page.findViewById(R.id.wv_more)).getJavascriptInterface("web");
		Method login = web.getClass().getMethod("login");
		if (login.isAnnotationPresent(JavascriptInterface.class)) { // all that a page's script can call
			login.invoke(web);
		}
		// Gives the page's result to Main as the system would. Main must then show the logged-out
		// fragment.
		shadowOf(main).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertTrue(shown(main, R.id.fragement_un_login));
	}

	/** What a guest may not do sends them to log in. */
	@Test
	public void guestIsAskedToLogIn() throws Exception {
		Host.install();
		post(Host.register("13800009511", "车主"), "京H95110", "乱停车", "1");
		Main main = start();
		ListView list = timeline(main);
		int row = waitRow(list, "乱停车");
		// As a guest, liking from a row's menu and picking walk mode from Main's static topView
		// must both only toast. Nothing is started for a result, and Main stays on the login tab.
		menu(Host.rows(list).get(row), R.id.ll_like);
		assertEquals("请先登录", toast());
		Main.topView.findViewById(R.id.trip_mode_item_walk).performClick();
		assertEquals("请先登录", toast());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertTrue(shown(main, R.id.fragement_un_login));
	}

	/** Harmless mistakes: an empty comment; a closed picker sets nothing. Offers come once. */
	@Test
	public void mistakesAreCaughtAndOffersComeOnce() throws Exception {
		Host.install();
		int me = Host.register("13800009521", "粗心");
		int id = post(me, "京J95210", "自己的车品", "1");
		Host.signIn(me);
		// Both one-time flags are set before the start, so neither the shortcut dialog nor the
		// guide may appear.
		AppConfig.getSharedPreferences(app()).edit().putBoolean("shortCut", true).putBoolean("isShowGuide", true).commit();
		Main main = start();
		assertNull(dialog(main.getString(R.string.shortcut)));
		assertNull(shadowOf(main).getNextStartedActivity());

		// Bus mode opens the time picker. Closing it returns a result that must leave TripMode at
		// its default 0.
		Main.topView.findViewById(R.id.trip_mode_item_bus).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ActivityTripTimeSelect picker = Robolectric.buildActivity(ActivityTripTimeSelect.class, started.intent).setup().get();
		picker.findViewById(R.id.iv_close).performClick();
		shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Host.runLooperAndServices();
		assertEquals(0, AppConfig.getSharedPreferences(app()).getInt("TripMode", 0));

		ListView list = timeline(main);
		int row = waitRow(list, "自己的车品");
		menu(Host.rows(list).get(row), R.id.ll_comment);
		ActivityComment comment = Robolectric.buildActivity(ActivityComment.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		// An empty comment is refused with a toast. The screen stays open, no service starts, and
		// the user's timeline reply must not contain the post's msg_id.
		comment.findViewById(R.id.send).performClick();
		assertEquals("内容不能为空", toast());
		assertFalse(comment.isFinishing());
		assertNull(shadowOf((Application) app()).getNextStartedService());
		assertFalse(Host.api("timeline", "userid", "" + me, "start", "0", "public", "1").toJSONString()
				.contains("\"msg_id\":" + id));
	}
}
