/*
 * Robolectric tests for the 车品 posts. They cover the tab's 全部, 本地 and hot pages with paging, the
 * post detail with replies, likes, follows, favourites and sharing, plate search, the user's own
 * post pages, and a post list with load more. The static helpers are shared with the other post
 * tests: post seeds a post through add_pm, pick runs a picker activity and feeds its result back,
 * and tapRow, rows, touch, menu, confirm and page reach into lists, popups and dialogs. Each test
 * seeds data through Host's API calls before building its activity, then drives views and checks
 * rows, toasts, started intents or the server's records.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.fragment.FragmentChePM;
import com.ixvofen.chepm.pulllistview.XListView;
import com.ixvofen.chepm.gallery.GalleryAnimationActivity;
import com.ixvofen.chepm.utils.ACache;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class ChepmJobsTest {

	/**
	 * Adds a post for uid through add_pm and returns the new post's id. Any name and value pairs
	 * in more follow the userid, carno and detail pairs; for example, post(uid, plate, text,
	 * "area", "021") also sends an area.
	 */
	static int post(int uid, String carNo, String detail, String... more) throws Exception {
		// The pairs are copied into an ArrayList because a List.of list is immutable and addAll on
		// it would throw.
		List<String> p = new ArrayList<String>(List.of("userid", "" + uid, "carno", carNo, "detail", detail));
		p.addAll(List.of(more));
		return Host.api("add_pm", p.toArray(new String[0])).getIntValue("id");
	}

	/** Taps a view that starts a picker for a result, lets the user pick there, and hands the result back. */
	static <T extends Activity> void pick(Activity from, int viewId, Class<T> picker, Consumer<T> choose) {
		from.findViewById(viewId).performClick();
		// The click must have started the picker for a result; it is built from that same intent
		// so it sees the caller's extras.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		T activity = Robolectric.buildActivity(picker, started.intent).setup().get();
		choose.accept(activity);
		// The picker's result code and data are returned under the original request intent, so the
		// caller's onActivityResult handles them as a real return would.
		shadowOf(from).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	static void tapRow(AbsListView list, int position) {
		// The row view is built through the adapter so that the click handler receives a real row,
		// and the position is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The texts of a list's rows. */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		// The texts of all rows are joined in row order into one list, so a check can look for any
		// text in any row.
		for (View row : Host.rows(list))
			texts.addAll(Host.texts(row));
		return texts;
	}

	/** A finger on a view: down at the first y, up at the last. */
	static void touch(View view, int... ys) {
		// All events share the down time t and come 20 ms apart. touch(v, y, y) therefore sends a
		// down and an up at the same y 20 ms later, and any middle values become moves.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			// x stays at 50; only y varies from event to event.
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, ys[i], 0);
			view.dispatchTouchEvent(e);
			// Events from obtain are pooled, so each one is recycled once it has been dispatched.
			e.recycle();
		}
	}

	static ListView menu() {
		// The list inside the most recently shown popup window, such as the menu opened by the
		// detail screen's add button.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The 全部 (0) or 本地 (1) list of the 车品 tab, in the order the pager added them. */
	static PullToRefreshListView page(Main main, int index) {
		// The pager has added both pages only once it has more than one child; before that,
		// getChildAt(1) would return null.
		Host.until(() -> ((ViewGroup) main.findViewById(R.id.vp_list)).getChildCount() > 1);
		return (PullToRefreshListView) ((ViewGroup) main.findViewById(R.id.vp_list)).getChildAt(index);
	}

	@Test
	public void chepmTabListsItsPagesAndOpensAPost() throws Exception {
		// One Shanghai post goes first, so it is the oldest, and eleven Beijing posts follow; the
		// viewer is then located in Beijing with code 010.
		int other = Host.signIn("13800001101", "上海人");
		int shanghai = post(other, "沪A11010", "上海的车品", "area", "021");
		// Plates and texts run from 11 to 21, so 北京车品21 is the newest post and 北京车品11 the oldest
		// Beijing one.
		for (int i = 1; i <= 11; i++)
			post(other, "京A110" + (10 + i), "北京车品" + (10 + i), "area", "010");
		Host.signIn("13800001102", "看客");
		Host.locate(39.91, 116.40, Host.address("北京市东城区东长安街1号", "北京市", "010", "东城区"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.rb_chepm).performClick();
		ListView all = page(main, 0).getRefreshableView();
		Host.until(() -> rows(all).contains("北京车品21"));
		// The first page holds ten posts (21 down to 12) and is cached under chepmList, so post 11
		// and the Shanghai post only arrive with load more.
		assertEquals(10, JSON.parseArray(ACache.get(main).getAsString("chepmList")).size());
		assertTrue(!rows(all).contains("北京车品11"));

		all.smoothScrollToPosition(all.getCount() - 2); // load more, from the last id (the row before the library's empty footer)
		Host.until(() -> rows(all).contains("上海的车品"));
		assertTrue(rows(all).contains("北京车品11"));
		TextView footer = main.findViewById(R.id.xlistview_footer_hint_textview);
		assertEquals("查看更多", footer.getText().toString());
		// Scrolling is repeated until the footer shows the no-more text, since one scroll may come
		// before the empty older page has returned.
		Host.until(() -> { // nothing older: the user scrolls to the end again
			all.smoothScrollToPosition(all.getCount() - 2);
			return main.getString(R.string.no_more_content).equals(footer.getText().toString());
		});

		main.findViewById(R.id.rb_chepm_local_list).performClick();
		PullToRefreshListView local = page(main, 1);
		// The 本地 page is pulled to refresh and lists only posts whose area matches the located
		// code 010, so the Shanghai post is absent.
		Host.pull(local);
		Host.until(() -> rows(local.getRefreshableView()).contains("北京车品21"));
		assertTrue(!rows(local.getRefreshableView()).contains("上海的车品"));

		main.findViewById(R.id.rb_chepm_hot_list).performClick();
		WebView hot = main.findViewById(R.id.wv_hot);
		assertEquals("http://app.example/webapp/#/chepins/hotest", shadowOf(hot).getLastLoadedUrl());
		Object web = shadowOf(hot).getJavascriptInterface("web"); // the page calls web.chepinDetail(id)
		Method detail = web.getClass().getMethod("chepinDetail", String.class);
		// setAccessible lets the reflective call reach chepinDetail even when the interface class
		// is not public.
		detail.setAccessible(true);
		detail.invoke(web, "" + shanghai);
		// The page's chepinDetail call starts the post screen with the given id as the int extra
		// chepmId.
		assertEquals(shanghai, shadowOf(main).getNextStartedActivity().getIntExtra("chepmId", 0));

		main.findViewById(R.id.bt_find_chepm).performClick();
		assertEquals(ActivityChePMSearch.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Position 1 is the newest post, 京A11021, and position 0 belongs to the pull-to-refresh
		// header.
		tapRow(all, 1);
		ActivityChePMDetail shown = Robolectric.buildActivity(ActivityChePMDetail.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		// The detail shows the plate with its last character replaced by ×, so 京A11021 reads
		// 京A1102×.
		Host.until(() -> "京A1102×".equals(((TextView) shown.findViewById(R.id.tv_car_no)).getText().toString()));
	}

	@Test
	public void chepmTabOnACityWithoutPostsHasNoRowToTap() throws Exception {
		Host.signIn("13800001103", "空城");
		ACache cache = ACache.get(RuntimeEnvironment.getApplication());
		cache.put("location_citycode", "0951");
		// Removing the cached local list means a non-null chepmListArea later proves that a fresh
		// load has finished.
		cache.remove("chepmListArea");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.rb_chepm).performClick();
		ListView local = page(main, 1).getRefreshableView(); // the pager lays out the 本地 page next to 全部
		Host.until(() -> cache.getAsString("chepmListArea") != null && local.findViewById(R.id.xlistview_footer_hint_textview) != null);
		TextView footer = local.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer's parent top plus 5 px places the touch inside the footer row.
		int y = ((View) footer.getParent()).getTop() + 5;
		// Cleared so that only an activity started by the touch would be seen.
		shadowOf(main).clearNextStartedActivities();
		touch(local, y, y); // a tap on 查看更多 opens nothing
		// Gives any click handler time to start an activity before checking that none was started.
		Host.wait(300);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void oldChepmTabLoadsMoreOfItsLocalListAndOpensAPost() throws Exception {
		int other = Host.signIn("13800001104", "杭州人");
		post(other, "沪A11040", "别处的车品", "area", "021");
		for (int i = 1; i <= 11; i++)
			post(other, "浙A110" + (40 + i), "杭州车品" + (40 + i), "area", "0571");
		ACache.get(RuntimeEnvironment.getApplication()).put("location_citycode", "0571");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentChePM()).commit();
		// Running the pending transaction now puts the fragment's views in place before
		// findViewById looks for them.
		host.getSupportFragmentManager().executePendingTransactions();
		XListView list = host.findViewById(R.id.lv_chepm);
		host.findViewById(R.id.rb_chepm_local_list).performClick();
		// Rows are read only after the progress bar is gone and the newest post, 51, is listed.
		Host.until(() -> host.findViewById(R.id.pb_chepm).getVisibility() == View.GONE && rows(list).contains("杭州车品51"));
		((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0).performClick(); // 加载更多
		// Post 41 is the oldest of the eleven in 0571, so its arrival means the second page has
		// loaded.
		Host.until(() -> rows(list).contains("杭州车品41"));
		assertTrue(!rows(list).contains("别处的车品")); // more of the same city only
		tapRow(list, 1);
		// Row 1 is the newest post, so the chepmId it starts must belong to 浙A11051 on the server.
		assertEquals("浙A11051", Host.api("get_pm_info", "id", "" + shadowOf(host).getNextStartedActivity().getIntExtra("chepmId", 0))
				.getJSONObject("data").getString("car_no"));
	}

	@Test
	public void postDetailRepliesLikesFollowsSavesAndShares() throws Exception {
		// The author's post has two uploaded evidence images and one reply of the author's own
		// before the reader signs in.
		int author = Host.signIn("13800001201", "作者");
		int id = post(author, "京A12012", "逆行还闪灯", "type", "违章行车", "evidence",
				Host.upload(Color.RED) + "," + Host.upload(Color.BLUE));
		Host.api("reply_pm", "userid", "" + author, "pmid", "" + id, "content", "补充一句");
		int me = Host.signIn("13800001202", "读者");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityChePMDetail.class)
				.putExtra("showLast", false).putExtra("chepmId", id);
		ActivityChePMDetail detail = Robolectric.buildActivity(ActivityChePMDetail.class, open).setup().get();
		ListView list = detail.findViewById(R.id.lv_comment);
		Host.until(() -> rows(list).contains("补充一句"));
		List<String> shown = Host.texts(detail.getWindow().getDecorView());
		// The plate is shown masked, while the type, author name and text appear as posted.
		assertTrue(shown.toString(), shown.containsAll(List.of("京A1201×", "违章行车", "作者", "逆行还闪灯")));

		tapRow((GridView) detail.findViewById(R.id.gv_car_pic), 1);
		Intent viewer = shadowOf(detail).getNextStartedActivity();
		// The class name and the evidence count are joined so that one assertion checks both the
		// gallery screen and the two images.
		assertEquals(GalleryAnimationActivity.class.getName() + 2,
				viewer.getComponent().getClassName() + viewer.getStringArrayExtra("evidences").length);

		detail.findViewById(R.id.ll_reply).performClick();
		((EditText) detail.findViewById(R.id.et_text)).setText("我也看到了");
		detail.findViewById(R.id.bt_reply_now).performClick();
		Host.until(() -> rows(list).contains("我也看到了"));
		// Two replies: the author's earlier one and this one.
		assertEquals("2", ((TextView) detail.findViewById(R.id.tv_reply_count)).getText().toString());

		detail.findViewById(R.id.ll_remark).performClick();
		Host.until(() -> "1".equals(((TextView) detail.findViewById(R.id.tv_remark_count)).getText().toString()));
		// The like must reach the server too, not only the counter on screen.
		Host.until(() -> Host.api("get_pm_info", "id", "" + id).getJSONObject("data").getIntValue("zan_cnt") == 1);

		// Menu items 0 and 1, follow and favour, ask for confirmation and then show their success
		// toast; item 2 shares and has no dialog.
		for (int item = 0; item < 3; item++) {
			detail.findViewById(R.id.bt_add).performClick();
			tapRow(menu(), item);
			if (item < 2) {
				confirm();
				String toast = detail.getString(item == 0 ? R.string.follow_car_success : R.string.favor_car_success);
				Host.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
			}
		}
		assertEquals("京A12012", Host.api("list_my_follow", "userid", "" + me).getJSONArray("data").getJSONObject(0).getString("car_no"));
		assertEquals(id, Host.api("list_my_favor", "userid", "" + me).getJSONArray("data").getJSONObject(0).getIntValue("chepin_id"));
		// The share goes through a chooser, whose EXTRA_INTENT holds the send intent with the
		// post's link in its text.
		Host.until(() -> shadowOf(detail).peekNextStartedActivity() != null); // the share chooser
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("webapp/#/chepins/" + id));
	}

	@Test
	public void searchByPlateListsItsPostsAndRefusesAnEmptyKey() throws Exception {
		// The post is created by the signed-in searcher, and its id is kept to match the row that
		// is opened.
		int id = post(Host.signIn("13800001301", "搜索者"), "京C13013", "加塞三次");
		ActivityChePMSearch search = Robolectric.buildActivity(ActivityChePMSearch.class).setup().get();
		search.findViewById(R.id.btn_friend_search).performClick();
		// A search with an empty key is refused with a toast before any key is typed.
		assertEquals(search.getString(R.string.search_error_number), ShadowToast.getTextOfLatestToast());
		EditText key = search.findViewById(R.id.et_key);
		// Only the class bits of the input type are compared, ignoring any flags.
		assertEquals(InputType.TYPE_CLASS_TEXT, key.getInputType() & InputType.TYPE_MASK_CLASS); // a keyboard for text
		// The key is typed in lower case without the province prefix, and it still finds the post.
		key.setText("c13013");
		search.findViewById(R.id.btn_friend_search).performClick();
		ListView list = search.findViewById(R.id.lv_users);
		Host.until(() -> rows(list).contains("加塞三次"));
		tapRow(list, 0);
		assertEquals(id, shadowOf(search).getNextStartedActivity().getIntExtra("chepmId", 0));
	}

	@Test
	public void myPostsPageShowsMyPostsFavouritesAndFollowedCars() throws Exception {
		int other = Host.signIn("13800001401", "别人");
		int theirs = post(other, "京D14014", "别人拍的");
		int me = Host.signIn("13800001402", "我自己");
		int mine = post(me, "京D14015", "我拍的");
		Host.api("reply_pm", "userid", "" + other, "pmid", "" + mine, "content", "顶");
		Host.api("user_add_favor", "userid", "" + me, "chepinid", "" + theirs);
		Host.api("follow_car", "userid", "" + me, "carno", "京D14014");

		ActivityChepmCompositePageNew page = Robolectric.buildActivity(ActivityChepmCompositePageNew.class).setup().get();
		ListView my = page.findViewById(R.id.listView_chepm);
		Host.until(() -> rows(my).containsAll(List.of("京D14015", "已通过", "(新)", "我拍的")));
		page.findViewById(R.id.rb_tab_collect).performClick();
		// The favourites and followed lists are looked up again after each tab click and may be
		// null until their tab has been shown.
		Host.until(() -> page.findViewById(R.id.listView_collect) != null
				&& rows(page.findViewById(R.id.listView_collect)).contains("别人拍的"));
		page.findViewById(R.id.rb_tab_follow).performClick();
		Host.until(() -> page.findViewById(R.id.listView_focus) != null
				&& rows(page.findViewById(R.id.listView_focus)).stream().anyMatch(t -> t.contains("京D14014")));
		tapRow(page.findViewById(R.id.listView_focus), 0);
		// A followed car opens ActivityCarDetail for a result.
		assertEquals(ActivityCarDetail.class.getName(),
				shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void followedCarsPageWithNoCarsStopsItsProgress() throws Exception {
		Host.signIn("13800001403", "没关注");
		// The cached followed list is cleared, so its reappearance marks that the empty list has
		// loaded, after which the progress bar must be hidden and the no-car notice shown.
		ACache.get(RuntimeEnvironment.getApplication()).remove("my_chepm_focus");
		ActivityChepmCompositePageNew page = Robolectric.buildActivity(ActivityChepmCompositePageNew.class).setup().get();
		page.findViewById(R.id.rb_tab_follow).performClick();
		Host.until(() -> ACache.get(page).getAsString("my_chepm_focus") != null); // the (empty) list is in
		assertEquals(View.GONE, page.findViewById(R.id.ll_progress).getVisibility());
		assertTrue(page.findViewById(R.id.tv_nofity_car).isShown());
	}

	@Test
	public void postListLoadsMoreAndOpensAPost() throws Exception {
		int me = Host.signIn("13800001501", "多产");
		// Twenty-one posts, 第1条 the oldest and 第21条 the newest.
		for (int i = 1; i <= 21; i++)
			post(me, "京E150" + (10 + i), "第" + i + "条");
		String first = Host.api("list_pm", "userid", "" + me).getString("data");
		// The first page from list_pm is handed in as the data extra, and it lacks the oldest post
		// until load more runs.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChePMPostList.class).putExtra("data", first);
		ActivityChePMPostList list = Robolectric.buildActivity(ActivityChePMPostList.class, intent).setup().get();
		ListView rows = list.findViewById(R.id.chepm_list);
		assertTrue(!rows(rows).contains("第1条"));
		((ViewGroup) rows.getAdapter().getView(rows.getCount() - 1, null, rows)).getChildAt(0).performClick(); // 加载更多
		Host.until(() -> rows(rows).contains("第1条"));
		// Row 1 opens the newest post, and the opening is awaited because it starts
		// asynchronously.
		tapRow(rows, 1);
		Host.until(() -> shadowOf(list).peekNextStartedActivity() != null);
		// The opened post travels as a Serializable ChePM under the chePM extra.
		ChePM opened = (ChePM) shadowOf(list).getNextStartedActivity().getSerializableExtra("chePM");
		assertEquals("第21条", opened.getDetail());
	}
}
