/*
 * Tests private letters: the conversation list with unread counts, and the chat screen opened from
 * that list, the timeline, a profile or a bare intent. It also covers sending text, emoticons,
 * photos and the current place. Letters are seeded through send_letter. Results are checked on
 * screen with shows, a substring match over visible texts, and on the backend with letters. The
 * chat helper opens the chat by friend id, with or without a nickname.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.ixvofen.chepm.bean.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class LetterJobsTest {

	/**
	 * Matches substrings rather than whole texts, because a text may wrap the searched words, as
	 * the chat title wraps the nickname.
	 */
	static boolean shows(View view, String text) {
		return Host.texts(view).stream().anyMatch(t -> t.contains(text));
	}

	/** The letters between two users, as the second one's chat loads them. */
	static JSONArray letters(int uid, int friend) {
		// The ids go in swapped: userid is the friend and friendid is uid. The tests index the
		// data array in sending order, so index 1 is the second letter sent.
		return Host.api("list_user_letter", "userid", "" + friend, "friendid", "" + uid, "start", "0").getJSONArray("data");
	}

	@Test
	public void myLettersShowUnreadCountsAndOpenTheChat() throws Exception {
		Host.install();
		int friend = Host.register("13800005101", "小红");
		// signIn with a phone runs install again, registers the account and stores the login's
		// user info.
		int me = Host.signIn("13800005102", "小明");
		Host.api("send_letter", "userid", "" + friend, "friendid", "" + me, "content", "晚上一起吃饭");
		Host.api("send_letter", "userid", "" + friend, "friendid", "" + me, "content", "七点老地方");

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The settings tab is drained first so that the my_letter entry is shown before it is
		// clicked.
		main.findViewById(R.id.rb_setting).performClick();
		Host.runLooperAndServices();
		main.findViewById(R.id.my_letter).performClick();
		ActivityLetterUser letters = Robolectric.buildActivity(ActivityLetterUser.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = letters.findViewById(R.id.lv_letter);
		Host.until(() -> shows(list, "七点老地方"));
		// The row must show the sender's nickname and an unread count of 2, one for each seeded
		// letter.
		assertTrue(Host.texts(list).containsAll(java.util.Arrays.asList("小红", "2")));

		// The click on row 0 must start a chat carrying the friend's id as friendId.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent chat = shadowOf(letters).getNextStartedActivity();
		assertEquals(friend, chat.getIntExtra("friendId", 0));
		ActivitySendLetter send = Robolectric.buildActivity(ActivitySendLetter.class, chat).setup().get();
		Host.until(() -> shows(send.findViewById(R.id.lv_chat), "晚上一起吃饭"));
		assertTrue(shows(send.findViewById(R.id.tv_title), "与小红聊天"));
	}

	/** Taps the row of a list that shows the text. */
	static void tapRow(ListView list, String text) {
		// Searches only the rows laid out as children. The click passes the matched row's adapter
		// position.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (shows(row, text)) {
				list.performItemClick(row, list.getPositionForView(row), 0);
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	@Test
	public void chatFromTheTimelineSendsEmoticonsAndTextAndGetsReplies() throws Exception {
		Host.install();
		int friend = Host.register("13800005111", "小刚");
		int me = Host.signIn("13800005112", "阿杰");
		Host.api("send_letter", "userid", "" + friend, "friendid", "" + me, "content", "到楼下了吗");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView timeline = main.findViewById(R.id.lv_main_timeline);
		// The circle tab lists conversations in the timeline, so the friend's letter appears there
		// as a row.
		main.findViewById(R.id.rb_circle).performClick(); // 圈子
		Host.until(() -> shows(timeline, "小刚"));
		tapRow(timeline, "小刚");
		ActivitySendLetter chat = Robolectric.buildActivity(ActivitySendLetter.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lines = chat.findViewById(R.id.lv_chat);
		Host.until(() -> shows(lines, "到楼下了吗"));
		assertTrue(shows(chat.findViewById(R.id.tv_title), "与小刚聊天"));

		chat.findViewById(R.id.iv_emoji).performClick();
		// The picker's first child is the grid. Item 0 is taken as the smiley text, and clicking
		// it puts that text before the typed words, so the stored letter must be the smiley
		// followed by the words.
		GridView smileys = (GridView) ((ViewGroup) chat.findViewById(R.id.smiley_picker)).getChildAt(0);
		assertTrue(smileys.isShown());
		String smiley = (String) smileys.getAdapter().getItem(0);
		smileys.performItemClick(null, 0, 0);
		((EditText) chat.findViewById(R.id.et_send_letter)).append("马上到");
		chat.findViewById(R.id.bt_send).performClick();
		Host.until(() -> shows(lines, "马上到"));
		Host.until(() -> letters(me, friend).size() == 2);
		assertEquals(smiley + "马上到", letters(me, friend).getJSONObject(1).getString("content"));

		// Waiting for the next whole second makes the friend's reply later than the last letter's
		// second, so the chat's fetch picks it up.
		long sent = System.currentTimeMillis() / 1000; // the chat asks for letters after its last one's second
		Host.until(() -> System.currentTimeMillis() / 1000 > sent);
		Host.api("send_letter", "userid", "" + friend, "friendid", "" + me, "content", "好的等你");
		// Clears broadcasts so that only those from the refresh are counted. Host.wait moves the
		// clock on 10 s for the chat's delayed refresh.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		Host.wait(10000);
		Host.until(() -> shows(lines, "好的等你"));
		// A short real pause lets any extra reply arrive. Exactly one MAINPAGE_RECEIVED_ACTION
		// broadcast may then be counted.
		Thread.sleep(300);
		Host.runLooperAndServices(); // one refresh asked: its reply's counts went out once
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION".equals(i.getAction())).count());
	}

	@Test
	public void chatFromAProfileSendsAPhotoAndMyPlace() throws Exception {
		Host.install();
		int friend = Host.register("13800005121", "老王");
		int me = Host.signIn("13800005122", "小李");
		Host.api("send_letter", "userid", "" + friend, "friendid", "" + me, "content", "发张照片看看");
		// One fix and one address give the place letter its address line. A photo in the camera
		// folder gives the album picker its item 0.
		Host.locate(30.27, 120.15, Host.address("杭州市西湖区湖滨路1号", "杭州市", "0571", "西湖区"));
		MediaJobsTest.photo("DCIM/Camera", "lake.jpg", 64, 48, Color.CYAN);
		Bundle profile = new Bundle();
		// Opens the chat with the friend's profile as a UserInfo extra named friend, the same
		// extra the profile's compose button sends.
		profile.putSerializable("friend", Host.profile(friend).toJavaObject(UserInfo.class));
		ActivitySendLetter chat = Robolectric.buildActivity(ActivitySendLetter.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivitySendLetter.class).putExtras(profile)).setup().get();
		ListView lines = chat.findViewById(R.id.lv_chat);
		Host.until(() -> shows(lines, "发张照片看看"));

		chat.findViewById(R.id.iv_add).performClick();
		chat.findViewById(R.id.tv_album).performClick();
		MediaJobsTest.pick(chat, 0);
		Host.until(() -> letters(me, friend).size() == 2);
		// A photo letter's content is img: followed by the upload key. The key must fetch
		// non-empty bytes from the picture server.
		String key = letters(me, friend).getJSONObject(1).getString("content").replace("img:", "");
		assertTrue(new java.net.URL("http://service.example/picsrv/show.php?key=" + key).openStream().readAllBytes().length > 0);

		chat.findViewById(R.id.iv_add).performClick();
		chat.findViewById(R.id.tv_position).performClick();
		// The place letter is the geocoder's address line after a fixed prefix, both on screen and
		// on the backend.
		Host.until(() -> shows(lines, "我在：杭州市西湖区湖滨路1号"));
		Host.until(() -> letters(me, friend).size() == 3);
		assertEquals("我在：杭州市西湖区湖滨路1号", letters(me, friend).getJSONObject(2).getString("content"));
	}

	static ActivitySendLetter chat(int friend, String nickName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySendLetter.class).putExtra("friendId", friend);
		// With a null nickname the nickName extra is left out altogether.
		return Robolectric.buildActivity(ActivitySendLetter.class, nickName == null ? intent : intent.putExtra("nickName", nickName))
				.setup().get();
	}

	@Test
	public void chatPictureOpensInTheViewer() throws Exception {
		Host.install();
		int friend = Host.register("13800005131", "阿美");
		int me = Host.signIn("13800005132", "阿强");
		String key = Host.upload(Color.MAGENTA);
		Host.api("send_letter", "userid", "" + friend, "friendid", "" + me, "content", "img:" + key);
		ActivitySendLetter chat = chat(friend, "阿美");
		ListView lines = chat.findViewById(R.id.lv_chat);
		// The seeded picture letter is the only row.
		Host.until(() -> lines.getChildCount() == 1);
		lines.getChildAt(0).findViewById(R.id.iv_photo).performClick();
		// The viewer is checked with the intent the photo click started and with one built by
		// hand. Each must show one page whose image's first pixel is the uploaded magenta.
		for (Intent open : new Intent[] { shadowOf(chat).getNextStartedActivity(), // and an entry that is a web address
				new Intent(chat, ViewPagerActivity.class).putExtra("data", new String[] { "http://picsrv.example/picsrv/show.php?key=" + key }) }) {
			ViewPagerActivity viewer = Robolectric.buildActivity(ViewPagerActivity.class, open).setup().get();
			ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(1, pager.getAdapter().getCount());
			assertEquals(1, pager.getChildCount());
			ImageView shown = pager.getChildAt(0).findViewById(R.id.cover);
			Host.until(() -> shown.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0) == Color.MAGENTA);
		}
	}

	@Test
	public void chatTakesAFriendsTextThatReadsLikeALocalPicture() throws Exception {
		Host.install();
		int friend = Host.register("13800005151", "阿亮");
		int me = Host.signIn("13800005152", "阿明");
		// A friend's text starting with imgLocal: must still load, and a reply sent afterwards
		// must show.
		Host.api("send_letter", "userid", "" + friend, "friendid", "" + me, "content", "imgLocal:a.jpg");
		ActivitySendLetter chat = chat(friend, "阿亮");
		ListView lines = chat.findViewById(R.id.lv_chat);
		Host.until(() -> lines.getChildCount() == 1);
		((EditText) chat.findViewById(R.id.et_send_letter)).setText("收到");
		chat.findViewById(R.id.bt_send).performClick();
		Host.until(() -> shows(lines, "收到"));
	}

	@Test
	public void chatRefusesEmptyTextAndAnUnknownFriend() throws Exception {
		Host.install();
		int friend = Host.register("13800005141", "阿花");
		int me = Host.signIn("13800005142", "阿飞");
		ActivitySendLetter chat = chat(friend, "阿花");
		// Waits for the progress view to hide, so the empty-text toast comes from the send check.
		Host.until(() -> !chat.findViewById(R.id.ll_progress_dialog).isShown());
		chat.findViewById(R.id.bt_send).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		// An id 100 above the last registered one has no account, so loading fails. Sending then
		// gets the retry toast, and nothing is stored between the two real users.
		ActivitySendLetter nobody = chat(me + 100, null);
		Host.until(() -> "加载私信失败".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) nobody.findViewById(R.id.et_send_letter)).setText("在吗");
		nobody.findViewById(R.id.bt_send).performClick();
		assertEquals("加载信息失败，请重试", ShadowToast.getTextOfLatestToast());
		Host.runLooperAndServices();
		assertEquals(0, letters(me, friend).size());

		// In the first chat, which has no letters yet, picking a photo must make the list count 1.
		MediaJobsTest.photo("DCIM/Camera", "first.jpg", 64, 48, Color.GREEN); // a first letter, a photo, shows
		chat.findViewById(R.id.iv_add).performClick();
		chat.findViewById(R.id.tv_album).performClick();
		MediaJobsTest.pick(chat, 0);
		assertEquals(1, ((ListView) chat.findViewById(R.id.lv_chat)).getCount());
	}
}
