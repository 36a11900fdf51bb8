/*
 * Handles the first registration step, where the user enters a phone number and asks for a
 * verification code. A click on the next button trims and checks the number, then posts it with
 * the stored imei value. While the request runs, a progress dialog is shown; both callbacks close
 * it through the handler. On success the user is sent to ActivityRegister for a result, and a
 * result code of 111 coming back closes this screen too. The soft keyboard is opened 900 ms after
 * creation.
 */
package com.ixvofen.chepm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册，第一页，填写手机号码
 */
public class ActivityRegisterPhone extends BaseActivity implements
		View.OnClickListener {

	private EditText et_phone;

	private TextView tv_login;

	private ProgressDialog progressDialog;

	private static final int DISMISS_DIALOG = 111;

	/**
	 * Created with no Looper argument while the activity is built on the main thread, so
	 * DISMISS_DIALOG messages are handled there. The isShowing check keeps a second dismiss from
	 * acting on a dialog that is already closed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_DIALOG:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
		}
	};

	private Button bt_back;

	private Button bt_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before any content is set, so it runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_phone);
		bt_back = (Button) findViewById(R.id.bt_back);
		et_phone = (EditText) findViewById(R.id.username);
		bt_next = (Button) findViewById(R.id.bt_login);
		tv_login = (TextView) findViewById(R.id.tv_login);
		bt_back.setOnClickListener(this);
		bt_next.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		showKeyBoard();
	}

	/**
	 * 弹出键盘
	 */
	private void showKeyBoard() {
		// The 900 ms delay gives the layout time to attach before showSoftInput is called. The
		// TimerTask runs on the Timer's own background thread, not on the UI thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) et_phone
						.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(et_phone, 0);
			}
		}, 900);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		// Only resultCode is checked; requestCode is ignored. A screen started from here that
		// returns 111 also closes this page, so Back does not land on it again.
		case 111:
			finish();
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_login:
			// The number is checked in two steps: an empty value gets "请填写手机号码" and a badly
			// formatted one gets "电话号码格式不正确", and in both cases no request is sent. The variable
			// is final so the response callback can pass it on.
			final String number = et_phone.getText().toString().trim();
			if (!StringUtils.isEmpty(number)) {
				if (StringUtils.isMobile(number)) {
					// 获取验证码
					AsyncHttpClient client = new AsyncHttpClient();
					progressDialog = ProgressDialog.show(this, "",
							"获取验证码......");
					RequestParams params = new RequestParams();
					params.put("username", number);
					SharedPreferences mSharedPreferences = AppConfig
							.getSharedPreferences(getApplicationContext());
					// If no imei was ever saved, an empty string is sent for it.
					String imei = mSharedPreferences.getString("imei", "");
					params.put("imei", imei);
					client.post("https://service.example/api/?do=reg_auth", params,
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										String content) {
									// The dialog is dismissed first, so it closes whether the
									// server accepts or rejects the number.
									handler.sendEmptyMessage(DISMISS_DIALOG);
									boolean result = JSONUtils
											.getResult(content);
									if (result) {
										UIHelper.ToastMessage(
												getApplicationContext(),
												"请等待验证短信");
										// 从这个页面跳转
										Intent registerIntent = new Intent(
												ActivityRegisterPhone.this,
												ActivityRegister.class);
										registerIntent.putExtra("phoneNumber", number);
										// The phone number goes to the next screen as
										// "phoneNumber", with request code 222.
										startActivityForResult(registerIntent, 222);
									} else {
										UIHelper.ToastMessage(
												getApplicationContext(),
												JSONUtils.getMessage(content));
									}
								}

								@Override
								public void onFailure(Throwable error,
										String content) {
									// A transport failure only closes the dialog; the user sees no
									// message.
									handler.sendEmptyMessage(DISMISS_DIALOG);
								}
							});
				} else {
					UIHelper.ToastMessage(getApplicationContext(), "电话号码格式不正确");
				}
			} else {
				UIHelper.ToastMessage(getApplicationContext(), "请填写手机号码");
			}
			break;
		case R.id.tv_login:
			Intent intent = new Intent(this, ActivityLogin.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}

	}
}
