/*
 * Uploads a recorded voice file and then registers it as a voice post. onStartCommand posts the
 * file ChePM/Voice/voice.amr under external storage to the voice upload endpoint. If the reply's
 * result is true, it sends the returned voice id with the user id, the lat, lot and address
 * extras, a public flag and the imei. It stops the service once that second request succeeds. The
 * intent supplies only location text, and the audio always comes from that one path.
 */
package com.ixvofen.chepm.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

public class PostRecordService extends Service{
	
	private IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public class LocalBinder extends Binder {
		PostRecordService getService() {
			return PostRecordService.this;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart after the process was killed brings no intent: nothing to post
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String lat = intent.getStringExtra("lat");
		String lot = intent.getStringExtra("lot");
		String address = intent.getStringExtra("address");
		// This is a fixed path, so whatever recording was last saved there is the one sent.
		File file = new File(Environment.getExternalStorageDirectory(),"ChePM/Voice/voice.amr");
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// A missing file makes params.put throw before either post. The stack trace is printed,
		// and the service is left running.
		try {
			params.put("blob", file);
			client.post("http://app-server.example/voicesrv/upload.php", params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					UIHelper.ToastMessage(getApplicationContext(), "语音车品发送失败");
					
					super.onFailure(statusCode, headers, responseBody, error);
				}

				@Override
				public void onSuccess(String content) {
					
					// A false result ends the chain here, and the service is not stopped.
					boolean result = JSONUtils.getResult(content);
					if(result){
						String voice_id = JSONUtils.getVoiceId(content);
						RequestParams params = new RequestParams();
						params.put("userid", AppConfig.getUid(AppConfig
								.getSharedPreferences(getApplicationContext())) + "");
						params.put("voiceid", voice_id);
						params.put("address", address);
						params.put("lat", lat + "");
						// A missing extra is sent as the text "null" through string concatenation.
						params.put("lot", lot + "");
						int squareCircle = AppConfig.getSharedPreferences(
								getApplicationContext()).getInt("public", -1);
						// Only a stored value of exactly 0 makes the post non-public; the default
						// -1 and any other value send "1".
						if (squareCircle == 0) {
							params.put("public", "0");
						} else {
							params.put("public", "1");
						}
						String mImei = AppConfig.getSharedPreferences(
								getApplicationContext()).getString("imei", "");
						params.put("imei", mImei);
						// Reuses the same client. Only a reply that reaches onSuccess stops the
						// service.
						client.post("https://app-server.example/api/?do=upload_voice", params, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								boolean result = JSONUtils.getResult(content);
								if(!result){
									// The toast appends the boolean result again, so it always
									// ends in "false".
									UIHelper.ToastMessage(getApplicationContext(), "上传失败："+JSONUtils.getResult(content));
								}
								stopSelf();
							}
						});
						
					}
				}
				
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
