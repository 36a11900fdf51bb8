/*
 * Drives a password-reset screen where the next-step button sends the entered mobile number and a
 * stored IMEI to a forget-password endpoint by POST. A click first starts a 60-second TimeCount,
 * then validates the number, then posts. On success the response callback sends UPDATE_BUTTON to
 * the handler, which relabels and disables the button. When the countdown ends, TimeCount makes
 * the button clickable again.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ActivityPasswordFind extends Activity implements View.OnClickListener {

	/**
	 * Message code the success callback sends; the handler changes the button only for this value.
	 */
	private final static int UPDATE_BUTTON = 0x6f;
	// 用户名
	private EditText et_username;
	// 下一步
	private Button bt_next_step;
	// 返回
	private Button bt_back;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_BUTTON:
				bt_next_step.setClickable(false);
				bt_next_step.setBackgroundResource(R.drawable.button_reg_checked);
				bt_next_step.setText("请注意收取短信");
				break;
			default:
				break;
			}
		}
	};
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, since Android rejects it once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_find);
		initView();
	}

	private void initView() {
		et_username = (EditText) findViewById(R.id.et_username);
		bt_next_step = (Button) findViewById(R.id.bt_next_step);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
		bt_next_step.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_next_step:
			// 60000 ms in 1000 ms steps; each tick shows whole seconds left, so 59990 ms becomes
			// 59.
			TimeCount time = new TimeCount(60000, 1000);
			time.start(); // 开始计时

			String userName = et_username.getText().toString().trim();
			// On an invalid number the request is skipped, but the countdown started above keeps
			// running.
			if (!StringUtils.isMobile(userName)) { // 判断手机号是否正确
				UIHelper.ToastMessage(
						ActivityPasswordFind.this.getApplicationContext(),
						"请输入正确的手机号");
				break;
			}
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// 传入手机号
			params.put("username", userName);
			// 获取手机的imei号
			String mImei = AppConfig.getSharedPreferences(
					getApplicationContext()).getString("imei", "");
			params.put("imei", mImei);

			client.post("https://app.example/api/?do=forget_password", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
							UIHelper.ToastMessage(
									ActivityPasswordFind.this
											.getApplicationContext(),
									"提交成功，请注意收取短信");
							// The button change goes through the handler instead of being made
							// directly in the callback.
							handler.sendEmptyMessage(UPDATE_BUTTON);
						}
					});
			break;
		default:
			break;
		}
	}

	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			bt_next_step.setText("重新验证");
			bt_next_step.setBackgroundResource(R.drawable.button_reg_select);
			bt_next_step.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Repeated on every tick, so the button stays disabled for the whole countdown.
			bt_next_step.setClickable(false);
			bt_next_step.setBackgroundResource(R.drawable.wenweizhi_hl);
			bt_next_step.setText(millisUntilFinished / 1000 + "秒");
		}
	}

}
