/*
 * Posts a reply to a timeline message and announces the points it earned. onStartCommand builds
 * the request from the stored user id and imei and from the intent's msgId, targetUserId and
 * commentMsg. The response callback passes the points to the handler, which broadcasts a text for
 * the main page. The service stops itself once the server answers, whether the request succeeded
 * or failed.
 */
package com.ixvofen.chepm.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.TimeLineReply;
import com.ixvofen.chepm.utils.JSONUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class PostTimeLineReplyService extends Service {

	private IBinder binder = new LocalBinder();

	private static final int UPDATE_POINT = 1;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_POINT:
				int point = msg.arg1;
				String goodResponseMsg = "";
				if (point != 0)
					goodResponseMsg = String.format(getString(R.string.add_point_comment),
							getString(R.string.post_comment), point);
				else
					goodResponseMsg = getString(R.string.post_comment_success);

				Intent msgIntent = new Intent("com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
				msgIntent.putExtra("croutonMsg", goodResponseMsg);
				PostTimeLineReplyService.this.sendBroadcast(msgIntent);
				break;
			}
		};
	};

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart after the process was killed brings no intent: nothing to post
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// The replying user comes from the stored login, not from the intent.
		final int userid = AppConfig.getUid(AppConfig
				.getSharedPreferences(getApplicationContext()));
		final int msgId = intent.getIntExtra("msgId", 0);
		final int targetUserId = intent.getIntExtra("targetUserId", 0);
		final String commentMsg = intent.getStringExtra("commentMsg");
		final int position = intent.getIntExtra("position", 0);
		final AsyncHttpClient client = new AsyncHttpClient();
		final RequestParams params = new RequestParams();
		params.put("userid", userid + "");
		params.put("msgid", msgId + "");
		// 0, the default when the extra is missing, means a reply to the message itself, so no
		// target is sent.
		if (targetUserId != 0) {
			params.put("targetuserid", targetUserId + "");
		}
		params.put("content", commentMsg);

		SharedPreferences preferences = AppConfig
				.getSharedPreferences(getApplicationContext());
		String mImei = preferences.getString("imei", "");
		params.put("imei", mImei);

		client.post("https://api.carposts.example/api/?do=reply_timeline", params,
				new AsyncHttpResponseHandler() {

					public void onSuccess(int statusCode, String content) {
						// The points text is sent whatever the result flag says.
						int point = JSONUtils.getPoints(content);
						Message msg = new Message();
						msg.arg1 = point;
						msg.what = UPDATE_POINT;
						handler.sendMessage(msg);
						boolean result = JSONUtils.getResult(content);
						// When the flag is true, a TimeLineReply with the comment, the message id,
						// the clock time in milliseconds and the list position is packed into a
						// local intent.
						if (result) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							TimeLineReply timeLineReply = new TimeLineReply();
							intent.putExtra("position", position);
							timeLineReply.setId(200);
							timeLineReply.setDateadd(System.currentTimeMillis());
							timeLineReply.setContent(commentMsg);
							timeLineReply.setMsg_id(msgId);
							if (targetUserId != 0) {
								timeLineReply.setTarget_user_id(targetUserId);
							} else {
								timeLineReply.setTarget_user_id(0);
							}
							timeLineReply.setUser_id(userid);
							bundle.putSerializable("data", timeLineReply);
							intent.putExtras(bundle);
						}
						// Stopping in both callbacks ends the service once its single request has
						// an answer.
						PostTimeLineReplyService.this.stopSelf();
					};

					public void onFailure(Throwable error, String content) {
						PostTimeLineReplyService.this.stopSelf();
					};

				});
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gives bound clients in this package the running service instance.
	 */
	public class LocalBinder extends Binder {
		PostTimeLineReplyService getService() {
			return PostTimeLineReplyService.this;
		}
	}

}
