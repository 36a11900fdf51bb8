/*
 * One Robolectric test that makes the first post on an empty backend from the 车品 tab's write
 * button. It fills in the plate, type, date, vehicle kind, colour, brand and text, then checks the
 * stored row and that the post reaches both the home timeline and the 全部 list. The type and brand
 * pickers run through ChepmJobsTest.pick, and each step waits for the screen's asynchronous loads
 * first.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first post on a new backend, in a JVM of its own as in a new process: the home feed has never loaded a row. */
@RunWith(AppRunner.class)
public class ChepmPostJobTest {

	@Test
	public void postAChepmFromTheChepmTab() throws Exception {
		int uid = Host.signIn("13800001001", "发帖人");
		Host.locate(39.91, 116.40, Host.address("北京市东城区东长安街1号", "北京市", "010", "东城区"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.until(() -> ShadowToast.showedToast("没有更多内容")); // the square of a new backend has no rows yet
		main.findViewById(R.id.rb_chepm).performClick();
		main.findViewById(R.id.bt_write).performClick();
		ActivityChePMPost post = Robolectric.buildActivity(ActivityChePMPost.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		Host.until(() -> ((EditText) post.findViewById(R.id.et_address)).length() > 0); // the location fix

		((EditText) post.findViewById(R.id.et_plate)).setText("a10011");
		ChepmJobsTest.pick(post, R.id.ll_chepm_type, ActivityOffencesType.class,
				a -> ChepmJobsTest.tapRow(a.findViewById(R.id.lv_type), 1));
		post.findViewById(R.id.ll_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is May and the stored event date is
		// 2024-05-03.
		date.updateDate(2024, 4, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		post.findViewById(R.id.rb_car).performClick();
		post.findViewById(R.id.rb_red).performClick();
		ChepmJobsTest.pick(post, R.id.iv_add_brand, ActivityBrandSelector.class, a -> {
			ChepmJobsTest.tapRow(a.findViewById(R.id.lv_brand), 0);
			a.findViewById(R.id.bt_confirm).performClick();
		});
		((EditText) post.findViewById(R.id.et_chepm_describe)).setText("占着消防通道一整天");
		post.findViewById(R.id.bt_add).performClick();
		Host.until(() -> post.isFinishing());
		// After posting, the success message with the points is shown in the alternate view.
		assertTrue(Host.texts(post.findViewById(R.id.alternate_view)).contains("发布车品 积分+10"));

		JSONObject row = Host.api("list_pm", "userid", "" + uid).getJSONArray("data").getJSONObject(0);
		// The city is the located code 010 and the address the located one, both taken from the
		// location fix.
		assertEquals("京A10011 违章停车 2024-05-03 汽车 红色 010 北京市东城区东长安街1号", String.join(" ", row.getString("car_no"),
				row.getString("type"), row.getString("event_date"), row.getString("car_type"), row.getString("car_color"),
				row.getString("city"), row.getString("address")));
		// Any positive brand id shows that the first brand picked was saved.
		assertTrue(row.getIntValue("brand_id") > 0);

		main.findViewById(R.id.rb_main).performClick();
		Host.until(() -> Host.texts(main.findViewById(R.id.lv_main_timeline)).stream().anyMatch(t -> t.contains("占着消防通道")));
		main.findViewById(R.id.rb_chepm).performClick();
		PullToRefreshListView all = ChepmJobsTest.page(main, 0);
		// The 全部 list is pulled to refresh because its first load happened before this post
		// existed.
		Host.pull(all);
		Host.until(() -> ChepmJobsTest.rows(all.getRefreshableView()).contains("占着消防通道一整天"));
	}
}
