package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.gallery.GalleryAnimationActivity;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.JSONUtils;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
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

	/** Registers a user through the server and stores the sign-in as ActivityLogin does. */
	static int signIn(String phone, String nickname) throws Exception {
		int uid = Host.register(phone, nickname);
		String login = Host.api("login", "username", phone, "password", "secret8").toJSONString();
		Context app = RuntimeEnvironment.getApplication();
		AppConfig.getSharedPreferences(app).edit().putInt("user_id", uid).commit();
		ACache.get(app).put("userinfo", JSONUtils.getUserInfo(login));
		return uid;
	}

	static int post(int uid, String carNo, String detail, String... more) throws Exception {
		List<String> p = new ArrayList<String>(List.of("userid", "" + uid, "carno", carNo, "detail", detail));
		p.addAll(List.of(more));
		return Host.api("add_pm", p.toArray(new String[0])).getIntValue("id");
	}

	/** Taps a view that starts a picker for a result, lets the user pick there, and hands the result back. */
	static <T extends Activity> void pick(Activity from, int viewId, Class<T> picker, Consumer<T> choose) {
		from.findViewById(viewId).performClick();
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		T activity = Robolectric.buildActivity(picker, started.intent).setup().get();
		choose.accept(activity);
		shadowOf(from).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	static void tapRow(AbsListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The texts of a list's rows, laid out or not. */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		ListAdapter rows = list.getAdapter();
		if (rows instanceof HeaderViewListAdapter)
			rows = ((HeaderViewListAdapter) rows).getWrappedAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			collect(rows.getView(i, null, list), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).length() > 0)
			texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Pulls a list down from its top, the finger moving in steps, and lets go. */
	static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		for (int y = 5; y <= 405; y += 40) {
			MotionEvent e = MotionEvent.obtain(t, t, y == 5 ? MotionEvent.ACTION_DOWN
					: y == 405 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, y, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	static ListView menu() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Uploads a picture as the app does (picsrv/upload.php, part "blob") and gives its key. */
	static String upload() throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://picsrv.example/picsrv/upload.php").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		try (OutputStream out = http.getOutputStream()) {
			out.write("--b0\r\nContent-Disposition: form-data; name=\"blob\"; filename=\"a.png\"\r\n\r\n".getBytes());
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.write("\r\n--b0--\r\n".getBytes());
		}
		return JSON.parseObject(new String(http.getInputStream().readAllBytes(), "UTF-8")).getString("key");
	}

	@Test
	public void postAChepmFromTheChepmTab() throws Exception {
		Host.install();
		int uid = signIn("13800001001", "发帖人");
		Host.locate(39.91, 116.40, Host.address("北京市东城区东长安街1号", "北京市", "010", "东城区"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.until(() -> ShadowToast.showedToast("没有更多内容")); // the square has no rows yet
		main.findViewById(R.id.rb_chepm).performClick();
		main.findViewById(R.id.bt_write).performClick();
		ActivityChePMPost post = Robolectric.buildActivity(ActivityChePMPost.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		Host.until(() -> ((EditText) post.findViewById(R.id.et_address)).length() > 0); // the location fix

		((EditText) post.findViewById(R.id.et_plate)).setText("a10011");
		pick(post, R.id.ll_chepm_type, ActivityOffencesType.class, a -> tapRow(a.findViewById(R.id.lv_type), 1));
		post.findViewById(R.id.ll_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2024, 4, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		post.findViewById(R.id.rb_car).performClick();
		post.findViewById(R.id.rb_red).performClick();
		pick(post, R.id.iv_add_brand, ActivityBrandSelector.class, a -> {
			tapRow(a.findViewById(R.id.lv_brand), 0);
			a.findViewById(R.id.bt_confirm).performClick();
		});
		((EditText) post.findViewById(R.id.et_chepm_describe)).setText("占着消防通道一整天");
		post.findViewById(R.id.bt_add).performClick();
		Host.until(() -> post.isFinishing());
		assertTrue(Host.texts(post.findViewById(R.id.alternate_view)).contains("发布车品 积分+10"));

		JSONObject row = Host.api("list_pm", "userid", "" + uid).getJSONArray("data").getJSONObject(0);
		assertEquals("京A10011 违章停车 2024-05-03 汽车 红色 010 北京市东城区东长安街1号", String.join(" ", row.getString("car_no"),
				row.getString("type"), row.getString("event_date"), row.getString("car_type"), row.getString("car_color"),
				row.getString("city"), row.getString("address")));
		assertTrue(row.getIntValue("brand_id") > 0);

		main.findViewById(R.id.rb_main).performClick();
		Host.until(() -> Host.texts(main.findViewById(R.id.lv_main_timeline)).stream().anyMatch(t -> t.contains("占着消防通道")));
		main.findViewById(R.id.rb_chepm).performClick();
		PullToRefreshListView all = page(main, 0);
		pull(all);
		Host.until(() -> rows(all.getRefreshableView()).contains("占着消防通道一整天"));
	}

	/** The 全部 (0) or 本地 (1) list of the 车品 tab, in the order the pager added them. */
	static PullToRefreshListView page(Main main, int index) {
		Host.until(() -> ((ViewGroup) main.findViewById(R.id.vp_list)).getChildCount() > 1);
		return (PullToRefreshListView) ((ViewGroup) main.findViewById(R.id.vp_list)).getChildAt(index);
	}

	@Test
	public void chepmTabListsItsPagesAndOpensAPost() throws Exception {
		Host.install();
		int other = signIn("13800001101", "上海人");
		int shanghai = post(other, "沪A11010", "上海的车品", "area", "021");
		for (int i = 1; i <= 11; i++)
			post(other, "京A110" + (10 + i), "北京车品" + (10 + i), "area", "010");
		signIn("13800001102", "看客");
		Host.locate(39.91, 116.40, Host.address("北京市东城区东长安街1号", "北京市", "010", "东城区"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.rb_chepm).performClick();
		ListView all = page(main, 0).getRefreshableView();
		Host.until(() -> rows(all).contains("北京车品21"));
		assertEquals(10, JSON.parseArray(ACache.get(main).getAsString("chepmList")).size());
		assertTrue(!rows(all).contains("北京车品11"));

		all.smoothScrollToPosition(all.getCount() - 2); // load more, from the last id (the row before the library's empty footer)
		Host.until(() -> rows(all).contains("上海的车品"));
		assertTrue(rows(all).contains("北京车品11"));
		TextView footer = main.findViewById(R.id.xlistview_footer_hint_textview);
		Host.until(() -> { // nothing older: the user scrolls to the end again
			all.smoothScrollToPosition(all.getCount() - 2);
			return main.getString(R.string.no_more_content).equals(footer.getText().toString());
		});

		main.findViewById(R.id.rb_chepm_local_list).performClick();
		PullToRefreshListView local = page(main, 1);
		pull(local);
		Host.until(() -> rows(local.getRefreshableView()).contains("北京车品21"));
		assertTrue(!rows(local.getRefreshableView()).contains("上海的车品"));

		main.findViewById(R.id.rb_chepm_hot_list).performClick();
		WebView hot = main.findViewById(R.id.wv_hot);
		assertEquals("http://app.example/webapp/#/chepins/hotest", shadowOf(hot).getLastLoadedUrl());
		Object web = shadowOf(hot).getJavascriptInterface("web"); // the page calls web.chepinDetail(id)
		Method detail = web.getClass().getMethod("chepinDetail", String.class);
		detail.setAccessible(true);
		detail.invoke(web, "" + shanghai);
		assertEquals(shanghai, shadowOf(main).getNextStartedActivity().getIntExtra("chepmId", 0));

		main.findViewById(R.id.bt_find_chepm).performClick();
		assertEquals(ActivityChePMSearch.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tapRow(all, 1);
		ActivityChePMDetail shown = Robolectric.buildActivity(ActivityChePMDetail.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		Host.until(() -> "京A1102×".equals(((TextView) shown.findViewById(R.id.tv_car_no)).getText().toString()));
	}

	@Test
	public void postDetailRepliesLikesFollowsSavesAndShares() throws Exception {
		Host.install();
		int author = signIn("13800001201", "作者");
		int id = post(author, "京A12012", "逆行还闪灯", "type", "违章行车", "evidence", upload() + "," + upload());
		Host.api("reply_pm", "userid", "" + author, "pmid", "" + id, "content", "补充一句");
		int me = signIn("13800001202", "读者");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityChePMDetail.class)
				.putExtra("showLast", false).putExtra("chepmId", id);
		ActivityChePMDetail detail = Robolectric.buildActivity(ActivityChePMDetail.class, open).setup().get();
		ListView list = detail.findViewById(R.id.lv_comment);
		Host.until(() -> rows(list).contains("补充一句"));
		List<String> shown = Host.texts(detail.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of("京A1201×", "违章行车", "作者", "逆行还闪灯")));

		tapRow((GridView) detail.findViewById(R.id.gv_car_pic), 1);
		Intent viewer = shadowOf(detail).getNextStartedActivity();
		assertEquals(GalleryAnimationActivity.class.getName() + 2,
				viewer.getComponent().getClassName() + viewer.getStringArrayExtra("evidences").length);

		detail.findViewById(R.id.ll_reply).performClick();
		((EditText) detail.findViewById(R.id.et_text)).setText("我也看到了");
		detail.findViewById(R.id.bt_reply_now).performClick();
		Host.until(() -> rows(list).contains("我也看到了"));
		assertEquals("2", ((TextView) detail.findViewById(R.id.tv_reply_count)).getText().toString());

		detail.findViewById(R.id.ll_remark).performClick();
		Host.until(() -> "1".equals(((TextView) detail.findViewById(R.id.tv_remark_count)).getText().toString()));
		Host.until(() -> Host.api("get_pm_info", "id", "" + id).getJSONObject("data").getIntValue("zan_cnt") == 1);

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
		Host.until(() -> shadowOf(detail).peekNextStartedActivity() != null); // the share chooser
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("webapp/#/chepins/" + id));
	}

	@Test
	public void searchByPlateListsItsPostsAndRefusesAnEmptyKey() throws Exception {
		Host.install();
		int id = post(signIn("13800001301", "搜索者"), "京C13013", "加塞三次");
		ActivityChePMSearch search = Robolectric.buildActivity(ActivityChePMSearch.class).setup().get();
		search.findViewById(R.id.btn_friend_search).performClick();
		assertEquals(search.getString(R.string.search_error_number), ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.et_key)).setText("c13013");
		search.findViewById(R.id.btn_friend_search).performClick();
		ListView list = search.findViewById(R.id.lv_users);
		Host.until(() -> rows(list).contains("加塞三次"));
		tapRow(list, 0);
		assertEquals(id, shadowOf(search).getNextStartedActivity().getIntExtra("chepmId", 0));
	}

	@Test
	public void myPostsPageShowsMyPostsFavouritesAndFollowedCars() throws Exception {
		Host.install();
		int other = signIn("13800001401", "别人");
		int theirs = post(other, "京D14014", "别人拍的");
		int me = signIn("13800001402", "我自己");
		int mine = post(me, "京D14015", "我拍的");
		Host.api("reply_pm", "userid", "" + other, "pmid", "" + mine, "content", "顶");
		Host.api("user_add_favor", "userid", "" + me, "chepinid", "" + theirs);
		Host.api("follow_car", "userid", "" + me, "carno", "京D14014");

		ActivityChepmCompositePageNew page = Robolectric.buildActivity(ActivityChepmCompositePageNew.class).setup().get();
		ListView my = page.findViewById(R.id.listView_chepm);
		Host.until(() -> rows(my).containsAll(List.of("京D14015", "已通过", "(新)", "我拍的")));
		page.findViewById(R.id.rb_tab_collect).performClick();
		Host.until(() -> page.findViewById(R.id.listView_collect) != null
				&& rows(page.findViewById(R.id.listView_collect)).contains("别人拍的"));
		page.findViewById(R.id.rb_tab_follow).performClick();
		Host.until(() -> page.findViewById(R.id.listView_focus) != null
				&& rows(page.findViewById(R.id.listView_focus)).stream().anyMatch(t -> t.contains("京D14014")));
		tapRow(page.findViewById(R.id.listView_focus), 0);
		assertEquals(ActivityCarDetail.class.getName(),
				shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void postListLoadsMoreAndOpensAPost() throws Exception {
		Host.install();
		int me = signIn("13800001501", "多产");
		for (int i = 1; i <= 21; i++)
			post(me, "京E150" + (10 + i), "第" + i + "条");
		String first = Host.api("list_pm", "userid", "" + me).getString("data");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChePMPostList.class).putExtra("data", first);
		ActivityChePMPostList list = Robolectric.buildActivity(ActivityChePMPostList.class, intent).setup().get();
		ListView rows = list.findViewById(R.id.chepm_list);
		assertTrue(!rows(rows).contains("第1条"));
		((ViewGroup) rows.getAdapter().getView(rows.getCount() - 1, null, rows)).getChildAt(0).performClick(); // 加载更多
		Host.until(() -> rows(rows).contains("第1条"));
		tapRow(rows, 1);
		Host.until(() -> shadowOf(list).peekNextStartedActivity() != null);
		ChePM opened = (ChePM) shadowOf(list).getNextStartedActivity().getSerializableExtra("chePM");
		assertEquals("第21条", opened.getDetail());
	}
}
