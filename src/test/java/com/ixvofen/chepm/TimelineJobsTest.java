/*
 * Robolectric tests of Main's timeline. Helpers seed server data through Host.api and start Main
 * with the guide marked as seen. They find rows by visible text and tap rows, footers and row
 * menus. The tests check what the square and circle feeds show to guests and members, which screen
 * each kind of row opens, likes and comments, trip mode, and the city label from a location fix.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.gallery.GalleryAnimationActivity;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.wheel.widget.WheelView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class TimelineJobsTest {
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the home screen on a device that has seen the first-start guide. */
	static Main start() {
		// commit writes the flag synchronously before Main is built, so Main goes straight to its
		// timeline.
		AppConfig.getSharedPreferences(app()).edit().putBoolean("isShowGuide", true).commit();
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static int post(int uid, String carNo, String detail, String pub) throws Exception {
		// Returns the id the server gives the new report. pub "1" is public and appears in the
		// square; "0" appears only in the circle, as the first test checks.
		return Host.api("add_pm", "userid", "" + uid, "carno", carNo, "detail", detail, "public", pub).getIntValue("id");
	}

	static ListView timeline(Main main) {
		return main.findViewById(R.id.lv_main_timeline);
	}

	/** The row showing this text (-1: none). */
	static int rowOf(ListView list, String text) {
		// Each row's texts are joined with "|", so a search text without "|" matches within a
		// single text but not across two.
		List<View> rows = Host.rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (String.join("|", Host.texts(rows.get(i))).contains(text))
				return i;
		return -1;
	}

	static int waitRow(ListView list, String text) {
		Host.until(() -> rowOf(list, text) >= 0);
		// Finds the row again after the wait, because Host.until only reports whether the
		// condition held.
		return rowOf(list, text);
	}

	static Intent started(Activity from) {
		// A one-slot array lets the lambda keep the intent it takes. Each check consumes one
		// started intent.
		Intent[] next = new Intent[1];
		Host.until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	static void tapRow(ListView list, int row) {
		// Row indexes ignore headers, so the header count is added to get the adapter position.
		// The row view is built fresh from the adapter rather than taken from the screen.
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the footer "加载更多". */
	static void loadMore(ListView list) {
		ListAdapter adapter = list.getAdapter();
		((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0).performClick();
	}

	/** On a network (pull and load-more ask the screen's context). */
	static void online(Context screen) {
		// Marks the screen's ConnectivityManager as connected over Wi-Fi, so pull and load-more go
		// ahead.
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static String toast() {
		// String.valueOf turns a missing toast into "null", so the comparisons never get a null.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedShowsSquareToGuestsCircleToFriendsAndPages() throws Exception {
		Host.install();
		// Three users: friend becomes me's friend, and other fills the square with reports, a
		// position, a photo and an event.
		int me = Host.register("13800009301", "看客"), friend = Host.register("13800009302", "老友"), other = Host.register("13800009303", "路人");
		Host.api("friend_add", "requestuserid", "" + friend, "targetuserid", "" + me, "message", "加个好友");
		Host.api("friend_confirm", "id", Host.api("list_friend_pending", "userid", "" + me).getJSONArray("data")
				.getJSONObject(0).getString("id"));
		Host.api("set_trip", "userid", "" + other, "mode", "2", "seconds", "3600");
		Host.api("report_my_position", "userid", "" + other, "lat", "39.9", "lot", "116.4", "addr", "北京市天安门", "msg", "我在这");
		Host.api("post_photo", "userid", "" + other, "keys", Host.upload(Color.GRAY), "message", "街景照片");
		server.Backend.state().addMore(other, "活动", "http://service.example/webapp/event", "参加活动", "");
		post(friend, "京B93020", "只给圈子看", "0");
		for (int i = 1; i <= 6; i++)
			post(other, "京C9303" + i, "广场车品" + i, "1");

		Main guest = start();
		ListView list = timeline(guest);
		waitRow(list, "广场车品6");
		// A guest sees public rows but not the circle-only one, and the circle tab is refused with
		// a toast.
		assertEquals(-1, rowOf(list, "只给圈子看"));
		guest.findViewById(R.id.rb_circle).performClick();
		assertEquals("请登录后查看圈子消息", toast());

		Host.signIn(me);
		Main main = start();
		online(main);
		list = timeline(main);
		waitRow(list, "广场车品6");
		// The first page is expected to hold ten rows before any more are loaded.
		assertEquals(10, Host.rows(list).size());
		// The square feed is also cached under "timeLine_public".
		assertTrue(ACache.get(app()).getAsString("timeLine_public").contains("广场车品6"));
		assertTrue(Host.texts(Host.rows(list).get(rowOf(list, "广场车品6"))).contains("路人"));
		for (String text : new String[] { "参加活动", "我在这", "街景照片" })
			assertTrue(text, rowOf(list, text) >= 0);
		post(other, "京C93039", "新的车品", "1");
		Host.pull(list);
		waitRow(list, "新的车品");
		// The first load-more brings older rows; the second one finds nothing further and shows a
		// toast.
		loadMore(list);
		waitRow(list, "自行车");
		loadMore(list);
		Host.until(() -> "没有更多内容".equals(toast()));
		// The circle tab shows the friend's circle-only post and the friend-request row, and none
		// of the square posts.
		main.findViewById(R.id.rb_circle).performClick();
		Host.until(() -> rowOf(timeline(main), "只给圈子看") >= 0);
		assertTrue(rowOf(timeline(main), "请求添加你为好友 加个好友") >= 0);
		assertEquals(-1, rowOf(timeline(main), "广场车品6"));
	}

	@Test
	public void tappingRowsOpensTheirScreens() throws Exception {
		Host.install();
		int me = Host.register("13800009311", "点击者"), other = Host.register("13800009312", "作者");
		Host.signIn(me);
		Host.api("send_letter", "userid", "" + other, "friendid", "" + me, "content", "你好");
		Host.api("ask_user_location", "fromuserid", "" + other, "touserid", "" + me);
		Host.api("friend_add", "requestuserid", "" + me, "targetuserid", "" + other);
		Host.api("friend_confirm", "id", Host.api("list_friend_pending", "userid", "" + other).getJSONArray("data")
				.getJSONObject(0).getString("id"));
		Host.api("report_my_position", "userid", "" + other, "lat", "39.5", "lot", "116.5", "addr", "北京市西城区", "msg", "到了");
		Host.api("post_photo", "userid", "" + other, "keys", Host.upload(Color.GRAY), "message", "一张照片");
		server.Backend.state().addMore(other, "活动", "http://service.example/webapp/event", "看活动", "");
		post(other, "京D93120", "逆行的车", "1");
		// Stored before Main starts, so the screen opens with this value in place.
		AppConfig.getSharedPreferences(app()).edit().putInt("public", 0).commit();

		Main main = start();
		ListView list = timeline(main);
		// Each tap below checks what one kind of row starts. The report opens its detail page,
		// showing the report's text.
		tapRow(list, waitRow(list, "逆行的车"));
		ActivityChePMDetail page = Robolectric.buildActivity(ActivityChePMDetail.class, started(main)).setup().get();
		assertTrue(Host.texts(page.getWindow().getDecorView()).toString().contains("逆行的车"));

		tapRow(list, rowOf(list, "发布了一条其他信息"));
		// An "other info" row opens a screen for its author, passed as friendId.
		assertEquals(other, shadowOf(main).getNextStartedActivity().getIntExtra("friendId", 0));
		tapRow(list, rowOf(list, "询问位置"));
		// A location request row passes the asker as friendId, with "do" set to "post_position".
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(other, ask.getIntExtra("friendId", 0));
		assertEquals("post_position", ask.getStringExtra("do"));
		tapRow(list, rowOf(list, "到了"));
		// A position row opens a map screen that shows the reported address.
		ActivityMapPos map = Robolectric.buildActivity(ActivityMapPos.class, started(main)).setup().get();
		assertEquals("北京市西城区", ((TextView) map.findViewById(R.id.tv_address)).getText().toString());
		tapRow(list, rowOf(list, "通过了你的好友请求"));
		// A friend-confirmation row starts a screen with "from" set to "timeLine".
		assertEquals("timeLine", shadowOf(main).getNextStartedActivity().getStringExtra("from"));
		tapRow(list, rowOf(list, "看活动"));
		// An event row starts its page for a result, passing the event's url.
		assertEquals("http://service.example/webapp/event",
				shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("url"));
		// The picture in a photo row opens the gallery, and the gallery must set up from the
		// intent Main started.
		Host.rows(list).get(rowOf(list, "一张照片")).findViewById(R.id.image).performClick();
		Robolectric.buildActivity(GalleryAnimationActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void likeAndCommentARow() throws Exception {
		Host.install();
		int me = Host.register("13800009321", "赞者"), other = Host.register("13800009322", "楼主");
		Host.signIn(me);
		int id = post(other, "京E93220", "占用消防通道", "1");
		Host.api("reply_timeline", "userid", "" + other, "msgid", "" + id, "content", "谁的车");

		Main main = start();
		ListView list = timeline(main);
		int row = waitRow(list, "占用消防通道");
		// Like first, then a comment on the report.
		menu(Host.rows(list).get(row), R.id.ll_like);
		Host.until(() -> Host.texts(Host.rows(list).get(row)).contains("赞者"));
		menu(Host.rows(list).get(row), R.id.ll_comment);
		comment(main, "我来挪车");
		ListView replies = Host.rows(list).get(row).findViewById(R.id.lv_timeline_reply);
		// Tapping the author's reply "谁的车" makes the next comment an answer to that author.
		for (int i = 0; i < replies.getCount(); i++)
			if (Host.texts(replies.getAdapter().getView(i, null, replies)).toString().contains("谁的车"))
				replies.performItemClick(null, i, i);
		comment(main, "马上到");
		Host.until(() -> Host.texts(Host.rows(list).get(row)).toString().contains("马上到"));
		assertTrue(Host.texts(Host.rows(list).get(row)).toString().contains("我来挪车"));
		Host.until(() -> Host.texts(main.findViewById(R.id.alternate_view)).toString().contains("积分"));
		JSONObject row0 = Host.api("timeline", "userid", "" + me, "start", "0", "public", "1").getJSONArray("data")
				.getJSONObject(0);
		assertEquals("[" + me + "]", row0.getString("zans"));
		// The replies are stored in order: the author's own at 0, "我来挪车" at 1, and the answer at
		// 2, which targets the author.
		assertEquals(other, row0.getJSONArray("replys").getJSONObject(2).getIntValue("target_user_id"));
	}

	/** Taps a row's menu button, then an item of the menu. */
	static void menu(View row, int item) {
		row.findViewById(R.id.iv_comment).performClick();
		// The row menu is a popup window, read as the application's latest one.
		shadowOf((Application) app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	/** Types a comment in the comment screen a tap started and sends it; Main gets its result. */
	static void comment(Main main, String text) {
		// Consumes the for-result start the last tap made. Calling it without a new tap finds
		// nothing to consume.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ActivityComment page = Robolectric.buildActivity(ActivityComment.class, started.intent).setup().get();
		((EditText) page.findViewById(R.id.comment)).setText(text);
		page.findViewById(R.id.send).performClick();
		shadowOf(main).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		// Lets Main act on the result and send the comment before the caller checks it.
		Host.runLooperAndServices();
	}

	@Test
	public void tripModeFromTheHeader() throws Exception {
		Host.install();
		int me = Host.register("13800009331", "出行者");
		Host.signIn(me);
		Main main = start();
		// The trip-mode controls sit in the static header view Main.topView, not in the activity's
		// own layout lookup.
		Main.topView.findViewById(R.id.iv_tripmode).performClick();
		Main.topView.findViewById(R.id.trip_mode_item_car).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ActivityTripTimeSelect picker = Robolectric.buildActivity(ActivityTripTimeSelect.class, started.intent).setup().get();
		((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(2);
		picker.findViewById(R.id.button).performClick();
		shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Host.until(() -> AppConfig.getSharedPreferences(app()).getInt("TripMode", 0) == 3);
		assertEquals(R.drawable.timeline_top_trip_mode_car,
				shadowOf(((ImageView) main.findViewById(R.id.iv_tripmode_title)).getDrawable()).getCreatedFromResId());
		String feed = Host.api("timeline", "userid", "" + me, "start", "0", "public", "1").toJSONString();
		assertTrue(feed, feed.contains("\"mode\":3,\"seconds\":7200"));
	}

	@Test
	public void locationFixSetsTheCityLabel() throws Exception {
		Host.install();
		Host.locate(31.23, 121.47, Host.address("上海市黄浦区南京东路1号靠近外滩", "上海市", "021", "黄浦区"));
		start();
		// The city label shows the geocoded city.
		TextView city = Main.topView.findViewById(R.id.tv_position);
		Host.until(() -> "上海市".equals(city.getText().toString()));
		ACache cache = ACache.get(app());
		// The city code is cached under "location_citycode".
		assertEquals("021", cache.getAsString("location_citycode"));
		// The cached "location" holds the geocoded address with its trailing part cut off, as the
		// asserted text shows.
		assertTrue(cache.getAsString("location").contains("\"address\":\"上海市黄浦区南京东路1号\""));
	}
}
