/*
 * Drives the app's custom widgets under Robolectric with synthetic touches: XListView's headers,
 * load-more footer and pull-to-refresh; the wheels of ActivityTripTimeSelect and the result it
 * returns; and ChatListMyAdapter's unread badges. The shared helpers idle the main looper, send
 * single motion events and search view trees by text. Each test idles after changing an adapter,
 * layout or setting, so that the work the widgets post runs before views are inspected.
 */
package com.ixvofen.chepm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvofen.chepm.adapter.ChatListMyAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChatMessage;
import com.ixvofen.chepm.pulllistview.XListView;
import com.ixvofen.chepm.wheel.widget.WheelAdapter;
import com.ixvofen.chepm.wheel.widget.WheelView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules of the widgets that the lists, the trip time screen, the letter list and the gallery rest on. */
@RunWith(AppRunner.class)
public class WidgetRulesTest {

	private static void idle() {
		// Runs every task queued on the main looper, so layout, adapter binding and posted
		// callbacks have happened before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// The event goes to the horizontal centre of the view, with its down time equal to its
		// event time; it is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Depth-first, returning the first TextView whose text equals the given text exactly, or null;
	 * callers dereference the result, so a missing text fails the test with a
	 * NullPointerException.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void xListViewAddsOneHeaderRowLoadsMoreOnceAndRefreshesOnPull() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XListView list = new XListView(activity);
		activity.setContentView(list);
		int[] loads = new int[1], refreshes = new int[1];
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				refreshes[0]++;
			}

			public void onLoadMore() {
				loads[0]++;
			}
		});
		// FragmentMain adds two headers of its own and subtracts 3 from the clicked position
		list.addHeaderView(new TextView(activity));
		list.addHeaderView(new TextView(activity));
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		idle();
		// Two headers are added here and XListView adds one of its own, so data starts at position
		// 3; that is why FragmentMain subtracts 3.
		assertEquals(3, list.getHeaderViewsCount());
		assertEquals("a", list.getItemAtPosition(3));

		assertFalse(Host.texts(list).contains("加载更多"));
		list.setPullLoadEnable(true);
		idle();
		find(list, "加载更多").performClick();
		TextView footer = find(list, "正在加载...");
		// The footer is the same view, now reading "正在加载...", and a click while loading must not
		// call onLoadMore again.
		footer.performClick(); // still loading: no second request
		assertEquals(1, loads[0]);
		list.stopLoadMore();
		assertEquals("加载更多", footer.getText().toString());
		footer.performClick();
		assertEquals(2, loads[0]);
		list.setPullLoadEnable(false);
		idle();
		assertFalse(Host.texts(list).contains("加载更多"));

		// The finger moves 390 px down from y = 10 and lifts; the pull is expected to count as far
		// enough for exactly one onRefresh.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 120);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_UP, 400);
		idle();
		assertEquals(1, refreshes[0]);
		assertTrue(Host.texts(list).contains("正在刷新..."));
		list.stopRefresh();
		idle();
		// After stopRefresh the pull header shrinks back to zero height.
		assertEquals(0, find(list, "下拉刷新").getHeight());
	}

	@Test
	public void minuteWheelShowsTheMinutesTheTripTimeScreenReturns() throws Exception {
		// as FragmentMain starts it for a trip by car
		Intent intent = new Intent(Robolectric.setupActivity(Activity.class), ActivityTripTimeSelect.class);
		intent.putExtra("tripMode", "驾车");
		intent.putExtra("mode", 3);
		ActivityTripTimeSelect activity = Robolectric.buildActivity(ActivityTripTimeSelect.class, intent).setup().get();
		idle();
		WheelView hours = (WheelView) activity.findViewById(R.id.hour);
		WheelView mins = (WheelView) activity.findViewById(R.id.mins);
		// Reads the wheel's private viewAdapter field to see the exact items the wheel draws.
		Field field = WheelView.class.getDeclaredField("viewAdapter"); // what the wheel draws
		field.setAccessible(true);
		WheelAdapter minItems = (WheelAdapter) field.get(mins);
		// 13 items from "00" to "60" are steps of 5 minutes (60 / 12), so index 2 is "10".
		assertEquals(13, minItems.getItemsCount());
		assertEquals("00", minItems.getItem(0));
		assertEquals("60", minItems.getItem(12));
		// tap one item below the middle on the hours, two on the minutes (the wheels show five items)
		int item = mins.getHeight() / 5;
		touch(hours, MotionEvent.ACTION_DOWN, hours.getHeight() / 2 + item);
		touch(hours, MotionEvent.ACTION_UP, hours.getHeight() / 2 + item);
		touch(mins, MotionEvent.ACTION_DOWN, mins.getHeight() / 2 + 2 * item);
		touch(mins, MotionEvent.ACTION_UP, mins.getHeight() / 2 + 2 * item);
		String shown = minItems.getItem(mins.getCurrentItem());
		// Index 2, two taps below the middle, gives "10"; the hour wheel moved one step to 1.
		assertEquals("10", shown);

		activity.findViewById(R.id.button).performClick();
		assertEquals("驾车-1小时 10分钟", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityTripTimeSelect.TRIPMODE_SET_RESULT, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// 1 hour plus 10 minutes: 3600 + 600 = 4200 seconds.
		assertEquals(3600 + Integer.parseInt(shown) * 60, result.getIntExtra("seconds", 0));
		assertEquals(3, result.getIntExtra("mode", 0));
	}

	private static ChatMessage letter(int from, int to, String nickname) {
		ChatMessage message = new ChatMessage();
		message.setFrom_user_id(from);
		message.setTo_user_id(to);
		message.setNickname(nickname);
		message.setContent("你好");
		// The date is in seconds, matching what friendly_time reads.
		message.setDateadd(System.currentTimeMillis() / 1000);
		return message;
	}

	@Test
	public void letterRowBadgeShowsTheUnreadCountAndGoesWhenRead() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Signed in as user 1, so for each row the other party is the user who is not 1.
		AppConfig.getSharedPreferences(activity).edit().putInt(AppConfig.UID, 1).commit();
		ListView list = new ListView(activity);
		activity.setContentView(list);
		Map<Integer, Integer> unread = new HashMap<Integer, Integer>();
		unread.put(2, 3);
		unread.put(3, 5);
		ChatListMyAdapter adapter = new ChatListMyAdapter(activity, new ArrayList<ChatMessage>(
				Arrays.asList(letter(2, 1, "小王"), letter(1, 3, "小李"), letter(4, 1, "小张"))), unread, list, "");
		list.setAdapter(adapter);
		idle();
		List<String> texts = Host.texts(list);
		// Unread counts are keyed by the other party: 小王 (user 2) shows 3, and 小李, sent by 1 to
		// user 3, shows 5; 小张 (user 4) has no entry and no badge.
		assertEquals(1, Collections.frequency(texts, "3"));
		assertEquals(1, Collections.frequency(texts, "5"));

		// ActivityLetterUser on opening 小王's letters: the count goes, the list is bound again
		unread.remove(2);
		// The adapter must read the unread map again when it rebinds, so removing user 2 drops
		// only that badge while the row and its name stay.
		adapter.notifyDataSetChanged();
		idle();
		texts = Host.texts(list);
		assertFalse(texts.contains("3"));
		assertEquals(1, Collections.frequency(texts, "5"));
		assertTrue(texts.contains("小王"));
	}
}
