/*
 * Robolectric tests for the rules around posting. They check that the post form refuses short
 * plates and guests and keeps its draft, that photos taken with the camera or picked from the
 * gallery are uploaded with the post, that post services started with a null intent do not crash,
 * and that the detail screen refuses empty replies, toggles a like off and reports a repeated
 * follow. photo writes a small JPEG to disk, and photoMode opens the photo dialog and returns the
 * camera or gallery intent it starts. The post, pick and tapRow helpers come from ChepmJobsTest.
 */
package com.ixvofen.chepm;

import static com.ixvofen.chepm.ChepmJobsTest.pick;
import static com.ixvofen.chepm.ChepmJobsTest.post;
import static com.ixvofen.chepm.ChepmJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvofen.chepm.service.PostImageService;
import com.ixvofen.chepm.service.PostRecordService;
import com.ixvofen.chepm.service.PostService;
import com.ixvofen.chepm.service.PostTimeLineReplyService;
import com.ixvofen.chepm.utils.ACache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class ChepmRulesTest {

	/**
	 * Creates the parent folders, writes a 40 by 30 JPEG at quality 90 into the file, and returns
	 * its path.
	 */
	static String photo(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	/** Taps where the photo dialog opens, and picks 拍照 (0) or 相册 (1) there. */
	static IntentForResult photoMode(Activity post, int which) {
		GridView grid = post.findViewById(R.id.gridview);
		// Before any photo the grid has no adapter, and the separate add icon opens the dialog;
		// once photos exist, the grid's last cell is the add cell.
		if (grid.getAdapter() == null)
			post.findViewById(R.id.iv_pic_select).performClick();
		else
			tapRow(grid, grid.getAdapter().getCount() - 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return shadowOf(post).getNextStartedActivityForResult();
	}

	@Test
	public void postFormRefusesAShortPlateOrAGuestAndKeepsTheDraft() throws Exception {
		// No user is signed in, so a plate of valid length is refused with the sign-in toast.
		Host.install();
		ActivityController<ActivityChePMPost> form = Robolectric.buildActivity(ActivityChePMPost.class).setup();
		ActivityChePMPost post = form.get();
		((EditText) post.findViewById(R.id.et_plate)).setText("A17");
		post.findViewById(R.id.bt_add).performClick();
		assertEquals("最少输入四位车牌", ShadowToast.getTextOfLatestToast());
		((EditText) post.findViewById(R.id.et_plate)).setText("A17017");
		post.findViewById(R.id.bt_add).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		((EditText) post.findViewById(R.id.et_chepm_describe)).setText("草稿内容");
		pick(post, R.id.ll_chepm_type, ActivityOffencesType.class, a -> tapRow(a.findViewById(R.id.lv_type), 2));
		// The first form is destroyed and a fresh one is built, which shows that the plate, the
		// text and the type picked from row 2 are restored from the draft.
		form.pause().stop().destroy();
		ActivityChePMPost again = Robolectric.buildActivity(ActivityChePMPost.class).setup().get();
		assertEquals("A17017", ((EditText) again.findViewById(R.id.et_plate)).getText().toString());
		assertEquals("草稿内容", ((EditText) again.findViewById(R.id.et_chepm_describe)).getText().toString());
		assertEquals("闯红灯", ((TextView) again.findViewById(R.id.tv_chepm_type)).getText().toString());
	}

	@Test
	public void photosFromCameraAndGalleryAreUploadedByPostService() throws Exception {
		int uid = Host.signIn("13800001601", "拍照人");
		ActivityController<ActivityChePMPost> form = Robolectric.buildActivity(ActivityChePMPost.class).setup();
		ActivityChePMPost post = form.get();
		((EditText) post.findViewById(R.id.et_plate)).setText("a16016");
		((EditText) post.findViewById(R.id.et_chepm_describe)).setText("带图的车品");

		IntentForResult camera = photoMode(post, 0);
		// Writes the photo to the path the camera intent asked for, as a camera app would.
		String shot = photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		post = form.recreate().get(); // made anew while the camera was in front
		shadowOf(post).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// uriList is a static field, so the shot's path survives the recreation and is added when
		// the result arrives.
		assertEquals(List.of(shot), ActivityChePMPost.uriList);
		IntentForResult gallery = photoMode(post, 1);
		assertEquals(ActivityImageGrid.class.getName(), gallery.intent.getComponent().getClassName());
		ArrayList<String> picked = new ArrayList<String>(List.of(
				photo(new File(Environment.getExternalStorageDirectory(), "DCIM/gallery1.jpg"))));
		// The gallery result is delivered with code 123 and the picked paths in the data list
		// extra.
		shadowOf(post).receiveResult(gallery.intent, 123, new Intent().putStringArrayListExtra("data", picked));
		// Two photos plus the add cell give three cells.
		assertEquals(3, ((GridView) post.findViewById(R.id.gridview)).getAdapter().getCount());

		post.findViewById(R.id.bt_add).performClick();
		// The form finishes at once and the upload follows afterwards, so the server's row is
		// awaited.
		assertTrue(post.isFinishing());
		Host.until(() -> Host.api("list_pm", "userid", "" + uid).getJSONArray("data").size() == 1);
		String evidence = Host.api("list_pm", "userid", "" + uid).getJSONArray("data").getJSONObject(0).getString("evidence");
		assertEquals(2, evidence.split(",").length);
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "发布车品 积分+10".equals(i.getStringExtra("croutonMsg"))));
		assertTrue(ACache.get(post).getAsString("post_log").contains("京A16016"));
	}

	/** The system restarts a sticky service killed with its process, and gives it no intent. */
	@Test
	public void postServicesRestartedWithoutAnIntentDoNotCrash() throws Exception {
		// Exceptions thrown on background threads are collected here, and the default handler is
		// reset once the services' work is done.
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		for (Class<? extends Service> type : List.of(PostService.class, PostImageService.class, PostRecordService.class,
				PostTimeLineReplyService.class)) {
			// Each service gets a null intent, flags 0 and start id 1, as in a sticky restart.
			Robolectric.buildService(type).create().get().onStartCommand(null, 0, 1);
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Every live thread whose class is a nested MyThread is joined, so any crash it throws
			// is collected before the check.
			if (thread.getClass().getName().endsWith("$MyThread"))
				thread.join();
		}
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), crashes);
	}

	@Test
	public void detailRefusesAnEmptyReplyUnlikesAndTellsAFollowTwice() throws Exception {
		int id = post(Host.signIn("13800001701", "车主"), "京F17017", "乱停");
		int me = Host.signIn("13800001702", "围观");
		// The reader follows the car and likes the post before the screen opens, so the like
		// button unlikes and the follow is refused.
		Host.api("follow_car", "userid", "" + me, "carno", "京F17017");
		Host.api("zan_chepin", "userid", "" + me, "pmid", "" + id);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityChePMDetail.class).putExtra("chepmId", id);
		ActivityChePMDetail detail = Robolectric.buildActivity(ActivityChePMDetail.class, open).setup().get();
		Host.until(() -> detail.findViewById(R.id.rl_top).isShown());

		detail.findViewById(R.id.ll_reply).performClick();
		// Submitted with no text, which must be refused with the empty-comment toast.
		detail.findViewById(R.id.bt_reply_now).performClick();
		assertEquals(detail.getString(R.string.comment_cannot_null), ShadowToast.getTextOfLatestToast());

		detail.findViewById(R.id.ll_remark).performClick(); // liked before: unlike
		Host.until(() -> Host.api("get_pm_info", "id", "" + id).getJSONObject("data").getIntValue("zan_cnt") == 0);
		assertEquals("0", ((TextView) detail.findViewById(R.id.tv_remark_count)).getText().toString());

		detail.findViewById(R.id.bt_add).performClick();
		tapRow(ChepmJobsTest.menu(), 0);
		ChepmJobsTest.confirm();
		Host.until(() -> "你已关注该车辆".equals(ShadowToast.getTextOfLatestToast()));
	}
}
