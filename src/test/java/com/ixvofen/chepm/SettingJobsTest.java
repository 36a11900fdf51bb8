/*
 * Robolectric tests of the settings screen. The position switch stores "location_timer" and, once
 * on, lets another user find this one through list_near_user. The traffic switch stores
 * "traffic_map" without cleartext calls reaching the backend. Each info entry opens
 * ActivityMorePage with its title and a server page tied to the signed-in user.
 */
package com.ixvofen.chepm;

import static com.ixvofen.chepm.AccountJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.view.SwitchButton;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Issue 12, jobs 9-10: the settings screen and its web pages. */
@RunWith(AppRunner.class)
public class SettingJobsTest {

	@Test
	public void positionSwitchStartsTheHourlyReportAndTheOtherSwitchIsKept() throws Exception {
		Host.install();
		// Two users: me turns on position reports, and viewer checks whether me can be found
		// nearby.
		int me = Host.register("13800001301", "定位者"), viewer = Host.register("13800001302", "看人者");
		Host.signIn(me);
		Host.locate(39.91, 116.41, Host.address("北京市东城区东长安街1号", "北京市", "010", "东城区"));
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		SharedPreferences sp = AppConfig.getSharedPreferences(setting);

		SwitchButton position = setting.findViewById(R.id.switch_button_position);
		assertTrue(position.isChecked()); // as the report that Main starts on a fresh install
		// Each click flips the stored value. The defaults passed to getBoolean are the opposite of
		// the expected value, so a missing key fails the check.
		position.performClick();
		assertFalse(sp.getBoolean("location_timer", true));
		position.performClick();
		assertTrue(sp.getBoolean("location_timer", false));
		// Host.api throws checked exceptions, so the lambda wraps them in AssertionError.
		Host.until(() -> {
			try {
				return Host.api("list_near_user", "userid", "" + viewer, "lat", "39.9", "lng", "116.4").toJSONString()
						.contains("定位者");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// The traffic switch is tried only after the city code is cached.
		Host.until(() -> "010".equals(ACache.get(setting).getAsString("city_code")));
		setting.findViewById(R.id.switch_button_traffic).performClick();
		assertTrue(sp.getBoolean("traffic_map", false));
		// The backend records cleartext calls, and its list must print as empty.
		assertEquals("[]", server.Backend.state().cleartextCalls().toString());
	}

	@Test
	public void eachPageOpensInTheWebPageWithItsTitleAndTheServersPage() throws Exception {
		Host.install();
		Host.signIn(Host.register("13800001303", "读页者"));
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		int[] ids = { R.id.feedback, R.id.user_help, R.id.product_introduction, R.id.version, R.id.instruction,
				R.id.contact_us };
		// pages[i] is the text expected on the page opened by ids[i]; both arrays must keep the
		// same order and length.
		String[] pages = { "意见反馈", "帮助", "产品介绍", "当前版本：1.0", "使用说明", "联系我们" };
		for (int i = 0; i < ids.length; i++) {
			setting.findViewById(ids[i]).performClick();
			ActivityMorePage page = next(setting, ActivityMorePage.class);
			assertEquals(page.getIntent().getStringExtra("title"), ((TextView) page.findViewById(R.id.tv_title)).getText());
			String url = shadowOf((WebView) page.findViewById(R.id.wv_more)).getLastLoadedUrl();
			// Every page URL must carry the userid of the signed-in user.
			assertTrue(url, url.contains("userid=" + AppConfig.getUid(AppConfig.getSharedPreferences(page))));
			// Fetches the same URL outside the WebView to check the page the server returns.
			try (InputStream in = new URL(url).openStream()) {
				String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(html, html.contains(pages[i]));
			}
			page.findViewById(R.id.bt_back).performClick();
			assertTrue(page.isFinishing());
		}
	}
}
