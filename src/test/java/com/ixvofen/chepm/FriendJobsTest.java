/*
 * Tests the friend screens against the backend that Host.api reaches. The static helpers seed
 * friend requests and confirmations straight through the backend's actions. Each test then signs
 * in, builds a screen, clicks its views and polls with Host.until until the loads finish. Every
 * test calls Host.install and registers its own phone numbers, so no account is shared between
 * tests. Results are checked on screen (list texts, toasts, started intents) and again on the
 * backend (pending requests, friend lists, timelines).
 */
package com.ixvofen.chepm;

import static com.ixvofen.chepm.AccountJobsTest.next;
import static com.ixvofen.chepm.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.ixvofen.chepm.bean.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 12, jobs 6-8: another user's profile, my friends and their requests, finding and adding a friend. */
@RunWith(AppRunner.class)
public class FriendJobsTest {

	/**
	 * Sends a friend request from one user id to another through friend_add. The ids are turned
	 * into decimal strings because Host.api takes only string pairs.
	 */
	static void request(int from, int to, String message) throws Exception {
		Host.api("friend_add", "requestuserid", "" + from, "targetuserid", "" + to, "message", message);
	}

	/**
	 * Gives the raw list_friend_pending reply for a user. Callers read entry 0 of its data array.
	 */
	static JSONObject pending(int uid) throws Exception {
		return Host.api("list_friend_pending", "userid", "" + uid);
	}

	/**
	 * Makes two users friends: a request from a to b, then a confirm by the id of b's first
	 * pending entry. b must have no other pending request, because entry 0 is taken without
	 * checking who sent it.
	 */
	static void friends(int a, int b) throws Exception {
		request(a, b, "");
		Host.api("friend_confirm", "id", pending(b).getJSONArray("data").getJSONObject(0).getString("id"));
	}

	/**
	 * Acts on the latest alert dialog. A non-null message is first typed into its et_message
	 * field, while null only presses the positive button, as the position request does.
	 */
	static void confirmDialog(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (message != null)
			((EditText) dialog.findViewById(R.id.et_message)).setText(message);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aFriendsProfileShowsTheirInfoAndCarsAndAsksTheirLocation() throws Exception {
		Host.install();
		int me = Host.register("13800001261", "我六"), friend = Host.register("13800001262", "朋友六");
		Host.api("update_user_info", "userid", "" + friend, "intro", "爱开车的人");
		Host.api("add_user_car", "userid", "" + friend, "carno", "京B12061", "car_brand", "1", "car_model", "2");
		friends(me, friend);
		Host.signIn(me);

		ActivityFriendList list = Robolectric.buildActivity(ActivityFriendList.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listView_friend);
		Host.until(() -> Host.texts(rows).contains("朋友六"));
		// A second list screen, only created, is read before its own load can finish. The friend's
		// car number must already be there, so the list fetched by the first screen has been kept.
		ListView cached = Robolectric.buildActivity(ActivityFriendList.class).create().get().findViewById(R.id.listView_friend);
		assertTrue(ChepmJobsTest.rows(cached).contains("京B12061")); // the list kept from the last time, before its reload
		// Row 0 is the only friend. The profile must then show the intro and the car once its load
		// ends.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ActivityUserInfo profile = next(list, ActivityUserInfo.class);
		View page = profile.findViewById(R.id.sv_main);
		Host.until(() -> Host.texts(page).contains("爱开车的人") && Host.texts(page).contains("京B12061"));

		// Asking for the position goes through the dialog with no message. Success is checked by
		// the toast and by a notice in the friend's non-public timeline (public 0).
		profile.findViewById(R.id.button_position).performClick();
		confirmDialog(null);
		String asked = profile.getString(R.string.ask_position_success);
		Host.until(() -> asked.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Host.api("timeline", "userid", "" + friend, "public", "0").toJSONString().contains("想知道你在哪里"));

		// The compose button must start the letter screen with the friend's UserInfo as the
		// serializable extra friend. Its id must equal the registered id.
		profile.findViewById(R.id.button_compose).performClick();
		Intent letter = shadowOf(profile).getNextStartedActivity();
		assertEquals(ActivitySendLetter.class.getName(), letter.getComponent().getClassName());
		assertEquals(friend, ((UserInfo) letter.getSerializableExtra("friend")).getId());
	}

	@Test
	public void friendListShowsFriendsAndAnswersRequestsFromTheTimelineRow() throws Exception {
		Host.install();
		int me = Host.register("13800001271", "我七"), friend = Host.register("13800001272", "老朋友"),
				asker = Host.register("13800001273", "求友甲"), other = Host.register("13800001274", "求友乙");
		Host.api("add_user_car", "userid", "" + friend, "carno", "京B12071");
		friends(me, friend);
		// Both requests come after the friendship, so there are exactly two requests to answer and
		// one friend with a car.
		request(asker, me, "我是甲");
		request(other, me, "我是乙");
		Host.signIn(me);

		// Starts the screen as the timeline row does, with from set to timeLine. The invite list
		// is then read without switching tabs.
		Intent fromTimeline = new Intent(RuntimeEnvironment.getApplication(), ActivityFriendList.class)
				.putExtra("from", "timeLine");
		ActivityFriendList list = Robolectric.buildActivity(ActivityFriendList.class, fromTimeline).setup().get();
		ListView invites = (ListView) list.findViewById(R.id.listView_invite);
		Host.until(() -> Host.texts(invites).contains("求友甲") && Host.texts(invites).contains("求友乙"));
		// newest first: 乙 then 甲
		invites.getChildAt(0).findViewById(R.id.bt_reject).performClick();
		// Rows are newest first: row 0 (the second asker) is rejected and row 1 (the first asker)
		// is confirmed. Both rows must then show their settled state.
		invites.getChildAt(1).findViewById(R.id.bt_confirm).performClick();
		Host.until(() -> Host.texts(invites).contains("已通过") && Host.texts(invites).contains("已拒绝"));
		// On the backend, only the confirmed asker has become a friend, and the rejected request
		// keeps status R.
		String myFriends = Host.api("list_user_friend", "userid", "" + me).toJSONString();
		assertTrue(myFriends.contains("求友甲") && !myFriends.contains("求友乙"));
		assertEquals("R", pending(other).getJSONArray("data").getJSONObject(0).getString("status"));

		// Switching to the friend tab must list the new friend and the old friend's car number
		// together.
		list.findViewById(R.id.rb_friend_list).performClick();
		ListView rows = (ListView) list.findViewById(R.id.listView_friend);
		Host.until(() -> Host.texts(rows).contains("求友甲") && Host.texts(rows).contains("京B12071"));
		// No call during the test may have gone over plain http. The backend state records such
		// calls, and the list must be empty.
		assertEquals("[]", server.Backend.state().cleartextCalls().toString());
	}

	@Test
	public void searchFindsAUserAndSendsAFriendRequest() throws Exception {
		Host.install();
		int me = Host.register("13800001281", "我八"), target = Host.register("13800001282", "被加者八");
		Host.signIn(me);
		ActivityFriendList list = Robolectric.buildActivity(ActivityFriendList.class).setup().get();
		// The add button on the list screen must lead to the search screen, where typing part of a
		// nickname finds the user.
		list.findViewById(R.id.bt_add).performClick();
		ActivityFriendAdd add = next(list, ActivityFriendAdd.class);
		type(add, R.id.et_key, "被加者");
		add.findViewById(R.id.btn_friend_search).performClick();
		ListView users = (ListView) add.findViewById(R.id.lv_users);
		Host.until(() -> Host.texts(users).contains("被加者八"));

		// The only result row's request button opens the message dialog. Sending must toast,
		// finish the search screen and store the request with that message, plus a notice in the
		// target's timeline.
		users.getChildAt(0).findViewById(R.id.bt_friend_request).performClick();
		confirmDialog("加个好友吧");
		Host.until(() -> "请求已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(add.isFinishing());
		JSONObject got = pending(target).getJSONArray("data").getJSONObject(0);
		assertEquals(me, got.getIntValue("request_user_id"));
		assertEquals("加个好友吧", got.getString("message"));
		assertTrue(Host.api("timeline", "userid", "" + target, "public", "0").toJSONString().contains("请求添加你为好友"));
	}

	@Test
	public void aStrangersProfileFromTheSearchAddsThemAsFriend() throws Exception {
		Host.install();
		int me = Host.register("13800001291", "我九"), target = Host.register("13800001292", "陌生人九");
		Host.signIn(me);
		// Here the search screen is built directly, without the friend list.
		ActivityFriendAdd add = Robolectric.buildActivity(ActivityFriendAdd.class).setup().get();
		type(add, R.id.et_key, "陌生人九");
		add.findViewById(R.id.btn_friend_search).performClick();
		ListView users = (ListView) add.findViewById(R.id.lv_users);
		Host.until(() -> users.getChildCount() > 0);
		users.performItemClick(users.getChildAt(0), 0, 0);
		ActivityUserInfo profile = next(add, ActivityUserInfo.class);
		Host.until(() -> Host.texts(profile.findViewById(R.id.sv_main)).contains("陌生人九"));
		// A stranger's profile shows the bottom bar holding the add button. After the request,
		// that bar must show the waiting text.
		assertTrue(profile.findViewById(R.id.bottom).isShown());

		profile.findViewById(R.id.button_add_friend).performClick();
		confirmDialog("你好");
		Host.until(() -> "请求已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Host.texts(profile.findViewById(R.id.bottom)).contains("等待验证"));
		assertEquals("你好", pending(target).getJSONArray("data").getJSONObject(0).getString("message"));
	}
}
