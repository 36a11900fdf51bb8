/*
 * Shows a pending friend request's message and lets the user agree to or refuse it. The request id
 * and message come from the launching intent. Agree and refuse each POST that id to the server and
 * toast the outcome reported by JSONUtils. The page closes after any server answer and after a
 * failed refusal.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ActivityFriendInviteDeal extends Activity implements OnClickListener{
	
	/**
	 * Server id of the pending request, sent as "id" in both POSTs; 0 when the extra is missing.
	 */
	private int pending_id;
	private EditText et_message;
	private TextView tv_cancel;
	private TextView tv_confirm;
	private AsyncHttpClient client;
	private String message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("添加好友");
		setContentView(R.layout.activity_friend_verify_message);
		// getData runs before initView because initView puts message into the text field.
		getData();
		initView();
		client = new AsyncHttpClient();
		
	}

	public void getData(){
		Intent intent = getIntent();
		pending_id = intent.getIntExtra("pending_id",0);
		message = intent.getStringExtra("message");
	}
	public void initView(){
		et_message = (EditText) findViewById(R.id.et_message);
		tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		
		et_message.setText(message);
		// The message is shown read-only.
		et_message.setFocusable(false);
		
		// The buttons of the shared verify-message layout are relabelled as agree and refuse.
		tv_confirm.setText(getResources().getString(R.string.agree));
		tv_cancel.setText(getResources().getString(R.string.refuse));
		
		tv_confirm.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_cancel:// 点击拒绝
			RequestParams rejParams = new RequestParams();
			rejParams.put("id", "" + pending_id);
			client.post("https://app.example/api/?do=friend_reject", rejParams, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(String content) {
					boolean flag = JSONUtils.getResult(content);
					if(flag){
						UIHelper.ToastMessage(getApplicationContext(), "您已拒绝该好友请求");
					}else{
						// On a failed result, the server's own message is appended to the toast.
						UIHelper.ToastMessage(getApplicationContext(), "请求失败：" + JSONUtils.getMessage(content));
					}
					finish();
				}
				@Override
				public void onFailure(int statusCode, Throwable error,String content) {
					UIHelper.ToastMessage(getApplicationContext(), "拒绝失败，请重试");
					finish();
				}
			});
			break;
		case R.id.tv_confirm:	// 点击同意
			RequestParams params = new RequestParams();
			params.put("id", "" + pending_id);
			client.post("https://app.example/api/?do=friend_confirm", params, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(String content) {
					boolean flag = JSONUtils.getResult(content);
					if(flag){	// 成功添加好友
						UIHelper.ToastMessage(getApplicationContext(), "成功添加该好友");
					}else{		// 添加好友失败
						UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
					}
					finish();
				}

				@Override
				public void onFailure(int statusCode,Header[] headers, byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					UIHelper.ToastMessage(getApplicationContext(), "添加失败，请重试");
				}
				
			});
			break;
		}
	}

	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}
	
}
