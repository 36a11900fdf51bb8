package com.ixvofen.chepm;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class MainStartTest {

	@Test
	public void homeTabShowsTheTimelineRowTheServerReturned() throws Exception {
		Host.install();
		String phone = "13800000801";
		Host.api("reg_auth", "username", phone);
		int uid = Host.api("register_web", "username", phone, "password", "secret8",
				"authcode", server.Backend.state().smsCode(phone)).getIntValue("user_id");
		assertTrue(Host.api("add_pm", "userid", "" + uid, "carno", "京A80801", "detail", "堵住了小区出口",
				"public", "1").getBooleanValue("result"));

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View timeline = main.findViewById(R.id.lv_main_timeline);
		Host.until(() -> Host.texts(timeline).stream().anyMatch(text -> text.contains("堵住了小区出口")));
		assertTrue(main.findViewById(R.id.fragement_main).isShown());
	}
}
