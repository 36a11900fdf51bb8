/*
 * Robolectric tests that drive the app's picture and voice screens end to end. DeviceMedia serves
 * as the device's media store, and photo() fills it with real JPEG files. pick() and plusMenu()
 * replay the taps that move between screens, and each result is passed back by hand with
 * receiveResult. The tests then check what reaches the post form, the backend through Host.api, or
 * the full-screen pagers. DeviceMedia's static rows are shared by every call within a test, and
 * photo() empties them the first time it runs under a new application instance.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixvofen.chepm.gallery.GalleryAnimationActivity;
import com.ixvofen.chepm.photoview.PhotoView;
import com.ixvofen.chepm.utils.ACache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test here builds its activities one by one with Robolectric.buildActivity, so a screen
 * started for a result only sees that result when the test calls receiveResult itself.
 */
@RunWith(AppRunner.class)
public class MediaJobsTest {

	/** Stand-in for the device's media store: the paths of the pictures a test puts there, oldest first. */
	public static class DeviceMedia extends ContentProvider {
		/**
		 * Static, so photo(), pick() and the provider instance Robolectric creates all read and
		 * write one list. The order of insertion is the order the query returns.
		 */
		static final List<String> rows = new ArrayList<String>();
		/**
		 * The application the current rows belong to; photo() compares it by identity to tell that
		 * a new test has begun.
		 */
		static Object device;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Media.DATA });
			rows.forEach(path -> cursor.addRow(new Object[] { path }));
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only the DATA value is kept. The given uri is returned unchanged rather than a uri
			// for the new row.
			rows.add(values.getAsString(Media.DATA));
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Nothing is ever deleted or updated, so rows only grow until the next reset in photo().
		 */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A photo of one colour in a folder of the device's storage and in its media store. */
	static String photo(String folder, String name, int width, int height, int color) throws Exception {
		// The provider is registered under the authority "media", the authority of
		// Media.EXTERNAL_CONTENT_URI. The insert below and the app's queries therefore reach
		// DeviceMedia.
		if (DeviceMedia.device != RuntimeEnvironment.getApplication()) { // a new device for each test
			DeviceMedia.device = RuntimeEnvironment.getApplication();
			DeviceMedia.rows.clear();
			Robolectric.setupContentProvider(DeviceMedia.class, "media");
		}
		// The folder argument can be nested, as in "DCIM/Camera", so mkdirs creates every missing
		// parent. The grid's folder list is later searched for the last segment, such as "Camera".
		File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
		file.getParentFile().mkdirs();
		// A solid ARGB bitmap is written as a JPEG at quality 90, so the file on disk is a
		// decodable image of the given width and height.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues values = new ContentValues();
		values.put(Media.DATA, file.getPath());
		// Goes through the content resolver, so the path lands in DeviceMedia.rows. Calling photo
		// for a, b and c in that order yields rows [a, b, c].
		RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		return file.getPath();
	}

	/** In the picture grid the caller started for a result: taps the given cells, confirms, and hands the result back. */
	static void pick(Activity caller, int... cells) {
		// Consumes the caller's pending for-result start. It must follow the tap that opened the
		// grid, and a second call without a new tap finds nothing to consume.
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		ActivityImageGrid grid = Robolectric.buildActivity(ActivityImageGrid.class, started.intent).setup().get();
		GridView cellsView = grid.findViewById(R.id.child_grid);
		// Compares the cell count with every row in the store, so this only fits a grid showing
		// all pictures, before any folder is chosen.
		Host.until(() -> cellsView.getChildCount() == DeviceMedia.rows.size());
		for (int cell : cells) {
			cellsView.getChildAt(cell).performClick();
		}
		grid.findViewById(R.id.bt_confirm).performClick();
		// Hands the grid's result code and intent to the caller the way onActivityResult would on
		// a device.
		shadowOf(caller).receiveResult(started.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
	}

	/** Opens the "+" menu of the home screen and taps one of its entries; gives the screen that entry starts. */
	static android.content.Intent plusMenu(Main main, int entry) {
		// The "+" button reacts to a touch-down event rather than a click. The menu it opens is
		// then read as the application's latest popup window.
		main.findViewById(R.id.rb_btn_ck).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(entry).performClick();
		// peekNextStartedActivity leaves the intent in place for the check. getNextStartedActivity
		// then removes it and returns it.
		Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	/** A device without pictures: the folder list is empty. */
	@Test
	public void folderListOfADeviceWithoutPictures() throws Exception {
		Host.install();
		// The same reset photo() performs, done here by hand because no picture is added. The grid
		// therefore queries an empty store.
		DeviceMedia.device = RuntimeEnvironment.getApplication();
		DeviceMedia.rows.clear();
		Robolectric.setupContentProvider(DeviceMedia.class, "media");
		ActivityImageGrid grid = Robolectric.buildActivity(ActivityImageGrid.class).setup().get();
		grid.findViewById(R.id.bt_find_by_folder).performClick();
		ListView folders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.main_listview);
		// The folder list has no adapter until the scan ends, so the count is read only after
		// Host.until sees one.
		Host.until(() -> folders.getAdapter() != null);
		assertEquals(0, folders.getAdapter().getCount());
	}

	@Test
	public void pickPhotosByFolder() throws Exception {
		Host.install();
		// Three photos in two folders: "DCIM/Camera" holds a and c, "Pictures/Screenshots" holds
		// b.
		String a = photo("DCIM/Camera", "a.jpg", 40, 30, Color.RED);
		photo("Pictures/Screenshots", "b.jpg", 40, 30, Color.GREEN);
		String c = photo("DCIM/Camera", "c.jpg", 40, 30, Color.BLUE);
		ActivityController<ActivityImagePost> form = Robolectric.buildActivity(ActivityImagePost.class).setup();
		ActivityImagePost post = form.get();
		post.findViewById(R.id.iv_pic_select).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 相册
		IntentForResult started = shadowOf(post).getNextStartedActivityForResult();
		ActivityImageGrid grid = Robolectric.buildActivity(ActivityImageGrid.class, started.intent).setup().get();
		GridView cells = grid.findViewById(R.id.child_grid);
		// With no folder chosen, the grid shows all three rows.
		Host.until(() -> cells.getChildCount() == 3);
		TextView confirm = grid.findViewById(R.id.bt_confirm);
		confirm.performClick(); // nothing picked yet: stays
		assertFalse(grid.isFinishing());
		cells.getChildAt(1).performClick();
		// One picked cell: the confirm label carries the count in brackets.
		assertEquals("确定(1)", confirm.getText().toString());

		grid.findViewById(R.id.bt_find_by_folder).performClick();
		ListView folders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.main_listview);
		// The order of the folder rows is not fixed here. The loop scans for the row whose texts
		// contain "Camera" and assumes one exists.
		Host.until(() -> folders.getAdapter() != null && folders.getChildCount() > 0);
		int camera = 0;
		while (!Host.texts(folders.getChildAt(camera)).contains("Camera")) {
			camera++;
		}
		// The Camera row counts its two pictures, a and c.
		assertTrue(Host.texts(folders.getChildAt(camera)).contains("2张"));
		folders.performItemClick(folders.getChildAt(camera), camera, camera);
		// After the folder is chosen, only Camera's two pictures remain as cells.
		Host.until(() -> cells.getChildCount() == 2);
		cells.getChildAt(0).performClick();
		cells.getChildAt(1).performClick();
		confirm.performClick();
		// The result holds only a and c, in tap order. The cell picked before switching folders
		// does not carry into the result.
		assertEquals(Arrays.asList(a, c), shadowOf(grid).getResultIntent().getStringArrayListExtra("data"));

		// The form takes the paths into its static uriList. Its picture grid then holds both
		// thumbnails plus the add cell.
		shadowOf(post).receiveResult(started.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		assertEquals(Arrays.asList(a, c), ActivityImagePost.uriList);
		assertEquals(3, ((GridView) post.findViewById(R.id.gv_image)).getAdapter().getCount()); // 2 + the "add" cell

		((GridView) post.findViewById(R.id.gv_image)).performItemClick(null, 2, 2); // the "add" cell: a photo
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
		// The camera request names its output file in EXTRA_OUTPUT. The test reads the path from
		// there, because the result below carries no intent.
		IntentForResult shoot = shadowOf(post).getNextStartedActivityForResult();
		post = form.recreate().get(); // made anew while the camera was in front
		// RESULT_OK arrives with null data at the recreated form. The form must therefore find the
		// shot's path without any result intent, even though it was made anew.
		shadowOf(post).receiveResult(shoot.intent, Activity.RESULT_OK, null);
		String shot = ((Uri) shoot.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath();
		// The static list keeps a and c across recreation and appends the shot last.
		assertEquals(Arrays.asList(a, c, shot), ActivityImagePost.uriList);
	}

	@Test
	public void postPhotosFromThePlusMenu() throws Exception {
		// signIn gives the new user's id, which the later API calls use as userid.
		int me = Host.signIn("13800005201", "拍客");
		Host.locate(39.90, 116.46, Host.address("北京市朝阳区建国路88号", "北京市", "010", "朝阳区"));
		photo("DCIM/Camera", "p1.jpg", 64, 48, Color.RED);
		photo("DCIM/Camera", "p2.jpg", 64, 48, Color.YELLOW);
		// A public report already on the server gives the timeline a row to wait for.
		Host.api("add_pm", "userid", "" + me, "carno", "京A52010", "detail", "逆行上了主路", "public", "1");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Waits for both the cached "location" and that row before the form opens. The form's
		// address field is then expected to show the located address.
		Host.until(() -> ACache.get(main).getAsString("location") != null
				&& LetterJobsTest.shows(main.findViewById(R.id.lv_main_timeline), "逆行上了主路"));

		// The menu entry with id addfriend is the one that starts ActivityImagePost.
		ActivityImagePost post = Robolectric.buildActivity(ActivityImagePost.class, plusMenu(main, R.id.addfriend))
				.setup().get();
		assertEquals("北京市朝阳区建国路88号", ((TextView) post.findViewById(R.id.tv_address)).getText().toString());
		post.findViewById(R.id.iv_pic_select).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 相册
		// Picks both stored pictures, cells 0 and 1.
		pick(post, 0, 1);
		((EditText) post.findViewById(R.id.et_message)).setText("下班路上的晚霞");
		post.findViewById(R.id.bt_post).performClick();
		// The form finishes as soon as post is tapped; the outcome shows up later on Main's
		// timeline and banner.
		assertTrue(post.isFinishing());

		Host.until(() -> LetterJobsTest.shows(main.findViewById(R.id.lv_main_timeline), "下班路上的晚霞"));
		assertTrue(LetterJobsTest.shows(main.findViewById(R.id.alternate_view), "发布图片成功，获得5积分"));
		// The newest timeline entry at index 0 is expected to be this photo post, ahead of the
		// earlier add_pm report.
		JSONObject photo = Host.api("timeline", "userid", "" + me, "public", "1").getJSONArray("data").getJSONObject(0);
		assertEquals("photo", photo.getString("type"));
		assertEquals("北京市朝阳区建国路88号", photo.getString("address"));
		// The content field joins the uploaded picture keys with commas, so two picked photos give
		// two parts.
		assertEquals(2, photo.getJSONObject("data").getString("content").split(",").length);
	}

	/** What the microphone hears while the recorder runs (Robolectric's recorder writes nothing). */
	static void speak() throws Exception {
		// Writes to the file the recorder uses: "ChePM/Voice/voice.amr" under external storage.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
				"ChePM/Voice/voice.amr"))) {
			// The bytes start with the AMR file header "#!AMR\n"; any bytes after it serve as the
			// recording's payload.
			out.write("#!AMR\n这辆车一直在按喇叭".getBytes("UTF-8"));
		}
	}

	@Test
	public void voicePostFromTheHomeScreenShortcut() throws Exception {
		int me = Host.signIn("13800005301", "语音哥");
		Host.locate(31.23, 121.47, Host.address("上海市黄浦区南京东路100号", "上海市", "021", "黄浦区"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main asks about adding a home-screen shortcut in a dialog with this message. The test
		// finds that dialog among all shown dialogs and taps its positive button.
		String ask = main.getString(R.string.shortcut);
		ShadowDialog.getShownDialogs().stream().map(d -> (AlertDialog) d)
				.filter(d -> ask.equals(shadowOf(d).getMessage().toString())).findFirst().get()
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the button's work run so the shortcut broadcast is recorded.
		Host.runLooperAndServices();
		// The shortcut is told apart by its name extra. Its EXTRA_SHORTCUT_INTENT is the intent
		// the home screen would launch.
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "快速录音".equals(i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))).findFirst().get();

		// Because the screen is recreated right after setup, the recording must carry on across
		// recreation for the seconds label below to keep changing.
		ActivityQuickAudio audio = Robolectric.buildActivity(ActivityQuickAudio.class,
				(Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup().recreate().get(); // turned
		speak();
		TextView second = audio.findViewById(R.id.tv_second);
		// The confirm button is tapped only once the seconds label reads "27".
		Host.until(() -> second.getText().toString().equals("27"));
		audio.findViewById(R.id.bt_confirm).performClick();
		Host.until(() -> audio.isFinishing());
		// Host.until polls the server until exactly one report exists for this user. The fetch
		// after it reads that single entry.
		Host.until(() -> Host.api("list_pm", "userid", "" + me).getJSONArray("data").size() == 1);
		JSONObject voice = Host.api("list_pm", "userid", "" + me).getJSONArray("data").getJSONObject(0);
		assertEquals("语音车品", voice.getString("type"));
		assertEquals("上海市黄浦区南京东路100号", voice.getString("address"));
	}

	@Test
	public void voiceShorterThanASecondIsNotSent() throws Exception {
		int me = Host.signIn("13800005302", "话少");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ActivityQuickAudio audio = Robolectric.buildActivity(ActivityQuickAudio.class, plusMenu(main, R.id.addcar)).setup().get();
		ImageView level = audio.findViewById(R.id.dialog_image);
		// Clearing the level image first means a drawable seen later was set by the running
		// recorder, not left over from layout.
		level.setImageDrawable(null);
		Host.until(() -> level.getDrawable() != null); // the microphone's level is shown: recording
		speak();
		audio.findViewById(R.id.bt_confirm).performClick();
		// The toast uses a custom view. Child 1 of that view holds the warning text.
		TextView warning = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1);
		assertEquals("时间太短   录音失败", warning.getText().toString());
		// After pending work runs, the screen is still open and nothing has reached the server.
		Host.runLooperAndServices();
		assertFalse(audio.isFinishing());
		assertEquals(0, Host.api("list_pm", "userid", "" + me).getJSONArray("data").size());
	}

	/** The first view of the type in the tree that the condition holds for. */
	static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> condition) {
		// Depth-first search in pre-order: the view itself is tested first, then each child
		// subtree in index order, and the first match wins. Returns null when no view of the type
		// meets the condition.
		if (type.isInstance(view) && condition.test(type.cast(view))) {
			return type.cast(view);
		}
		// The instanceof check sits in the loop condition, so a plain View ends the loop at once
		// and falls through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, condition);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void timelinePicturesOpenInTheGallery() throws Exception {
		int me = Host.signIn("13800005401", "摄影师");
		// One photo post with two uploaded pictures, their keys joined by a comma.
		Host.api("post_photo", "userid", "" + me, "message", "两张路口的照片", "address", "中山路口", "public", "1",
				"keys", Host.upload(Color.RED) + "," + Host.upload(Color.BLUE));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View timeline = main.findViewById(R.id.lv_main_timeline);
		// The timeline's picture grid is recognised by having exactly two cells. find is called
		// again below because Host.until only takes a boolean.
		Host.until(() -> find(timeline, GridView.class, g -> g.getChildCount() == 2) != null);
		GridView pictures = find(timeline, GridView.class, g -> g.getChildCount() == 2);
		// Tapping the second picture should open the gallery over both pictures at index 1.
		pictures.performItemClick(pictures.getChildAt(1), 1, 1);
		GalleryAnimationActivity gallery = Robolectric.buildActivity(GalleryAnimationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ViewPager pager = gallery.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Waits until some page's PhotoView has a drawable, meaning a picture was loaded.
		Host.until(() -> find(pager, PhotoView.class, v -> v.getDrawable() != null) != null);
	}

	@Test
	public void picturesOpenFullScreenAtTheirPosition() throws Exception {
		Host.install();
		String[] keys = { Host.upload(Color.RED), Host.upload(Color.BLUE) };
		// The viewer takes the keys as the string-array extra "data" and the starting page as
		// "position".
		ViewPagerAcivityNew viewer = Robolectric.buildActivity(ViewPagerAcivityNew.class, new Intent(
				RuntimeEnvironment.getApplication(), ViewPagerAcivityNew.class).putExtra("data", keys).putExtra("position", 1))
				.setup().get();
		// The pager is the content root's first child, since the viewer sets it as its whole
		// content.
		ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, pager.getCurrentItem());
		// The red key and the blue key are loaded, and a PhotoView whose top-left pixel is blue
		// shows that the key at position 1 was loaded.
		Host.until(() -> find(pager, PhotoView.class, v -> v.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE) != null);
	}

	@Test
	public void postPicturesOpenInThePager() throws Exception {
		Host.install();
		photo("DCIM/Camera", "q1.jpg", 40, 30, Color.RED);
		photo("DCIM/Camera", "q2.jpg", 40, 30, Color.BLUE);
		ActivityImagePost post = Robolectric.buildActivity(ActivityImagePost.class).setup().get();
		post.findViewById(R.id.iv_pic_select).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 相册
		pick(post, 0, 1);
		GridView thumbs = post.findViewById(R.id.gv_image);
		// Three cells: the two picked thumbnails plus the add cell.
		Host.until(() -> thumbs.getChildCount() == 3);
		thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
		// Tapping the second thumbnail starts the pager over the two pictures, opened at index 1;
		// the add cell is not a page.
		ActivityViewPagerPost viewer = Robolectric.buildActivity(ActivityViewPagerPost.class,
				shadowOf(post).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}
}
