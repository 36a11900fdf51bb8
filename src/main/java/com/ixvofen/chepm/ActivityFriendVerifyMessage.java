/*
 * Collects a verification message and sends a friend request to the user and car named by the
 * intent extras. onCreate reads the extras before wiring the buttons, so the confirm handler has
 * them when it builds the request with the current uid and IMEI. Cancel just closes the screen.
 * Any server reply shows a toast and closes the activity. A network failure only shows a toast and
 * leaves the screen open, so the message can be sent again.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ActivityFriendVerifyMessage extends Activity implements OnClickListener {

	private EditText et_message;
	private TextView tv_confirm, tv_cancel;
	private String targetuserid;
	private String targetcarid;
	private String search;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("填写验证信息");
		setContentView(R.layout.activity_friend_verify_message);
		getData();
		initView();
	}

	/**
	 * Extras missing from the intent leave these fields null, and they are put into the request
	 * unchanged.
	 */
	public void getData(){
		Intent intent = getIntent();
		targetuserid = intent.getStringExtra("targetuserid");
		targetcarid = intent.getStringExtra("targetcarid");
		search = intent.getStringExtra("search");
	}
	
	public void initView() {
		et_message = (EditText) findViewById(R.id.et_message);
		tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
	
		tv_confirm.setOnClickListener(this); 
		tv_cancel.setOnClickListener(this); 
	}

	
	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			break;

		case R.id.tv_confirm:
			// Only surrounding whitespace is removed; an empty message is still sent.
			final String message = et_message.getText().toString().trim();
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			String userid = AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext()))+"";
			params.put("requestuserid", userid);
			params.put("targetuserid", targetuserid);
			params.put("target_id","20");
			params.put("targetcarid", targetcarid);
			params.put("search", search);
			params.put("message",message);
			String mImei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
			params.put("imei", mImei);
			// finish runs for a false result as well, right after the server's message is shown as
			// a toast.
			client.post("https://app-server.example/api/?do=friend_add", params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					
					if (JSONUtils.getResult(content)) {
						UIHelper.ToastMessage(getApplicationContext(), "请求已发送");
					}else {
						UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
					}
				finish();
				}
				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					UIHelper.ToastMessage(getApplicationContext(), "请求发送失败，请重试。");
				}
			});
		
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

}
