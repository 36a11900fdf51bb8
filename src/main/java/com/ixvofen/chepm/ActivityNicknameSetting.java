/*
 * Reuses the shared single-field edit layout, filling in its title and hint text. Checks run in
 * order, empty first and then format, and only a nickname that passes both reaches the network. A
 * refused update shows the server's message and keeps the page open for another try.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.fragment.FragmentSetting;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.ClearEditText;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 注册后设置昵称（ActivityRegister 启动，无 extras）：昵称编辑页，确定后 update_user_info，刷新“我”页。
 */
public class ActivityNicknameSetting extends Activity implements View.OnClickListener {
	private ClearEditText et_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_item_update);
		et_text = (ClearEditText) findViewById(R.id.et_text);
		((TextView) findViewById(R.id.tv_title)).setText("设置昵称");
		((TextView) findViewById(R.id.tv_direction)).setText(R.string.direction_nickname);
		findViewById(R.id.bt_back).setOnClickListener(this);
		findViewById(R.id.bt_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener. Any click other than back is treated as confirm.
		if (v.getId() == R.id.bt_back) {
			finish();
			return;
		}
		// Trimmed first, so input of only spaces counts as empty.
		String nickname = et_text.getText().toString().trim();
		if (StringUtils.isEmpty(nickname)) {
			UIHelper.ToastMessage(getApplicationContext(), "昵称不能为空");
		} else if (!StringUtils.checkUserName(nickname)) {
			UIHelper.ToastMessage(getApplicationContext(), "昵称格式不正确");
		} else {
			RequestParams params = new RequestParams();
			params.put("userid", "" + AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
			params.put("nickname", nickname);
			new AsyncHttpClient().post("https://api.example/api/?do=update_user_info", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							// Only a successful result closes the page. The static
							// FragmentSetting.LoadUserInfo runs before finish, so the settings
							// page reloads the user's info.
							if (JSONUtils.getResult(content)) {
								UIHelper.ToastMessage(getApplicationContext(), getString(R.string.update_success));
								FragmentSetting.LoadUserInfo();
								finish();
							} else {
								UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
							}
						}
					});
		}
	}
}
