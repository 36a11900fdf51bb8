/*
 * Uploads chat images in the background and sends each one as a letter to a friend. onStartCommand
 * starts a new thread per start request, and that thread runs postImage. For each path in the
 * intent's uriList extra, postImage compresses the image into a file and posts it to the picture
 * upload endpoint. On success, that request's callback deletes the file, takes the last path
 * segment of the returned URL and posts it to the friendId extra as an "img:" letter. The uploads
 * run concurrently, and each image produces its own letter, whatever happens to the others.
 */
package com.ixvofen.chepm.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class PostChatImageService extends Service{

	private IBinder binder = new LocalBinder();
	
	/**
	 * Carries one start intent to a worker thread, so that postImage runs off the main thread.
	 */
	class MyThread extends Thread{
		Intent intent = new Intent();
		public MyThread(Intent intent){
			this.intent = intent;
		}
		
		@Override
		public void run() {
			postImage(intent);
			super.run();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public class LocalBinder extends Binder {
		PostChatImageService getService() {
			return PostChatImageService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request gets its own thread, so two requests in a row upload in parallel.
		MyThread thread = new MyThread(intent);
		thread.start();
		AppLogger.i("startCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void postImage(Intent intent){
		AppLogger.i("postImage");
		// A null intent, as on a sticky restart, posts nothing. A non-null intent must carry
		// extras with uriList, because bundle and uriList are used without a null check.
		if(intent != null){
			Bundle bundle = intent.getExtras();
			final String friendId = bundle.getString("friendId");
			final List<String> uriList = bundle.getStringArrayList("uriList");
			final List<String> imageStrList = new ArrayList<String>();

			for (int i = 0; i < uriList.size(); i++) {
				String imageURL = uriList.get(i);
				AppLogger.i(imageURL);
				Date date = new Date();
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				format.format(date);
				// The file name is the text after the last '/'; for example, "/sdcard/DCIM/a.jpg"
				// gives "a.jpg". It names the saved compressed copy.
				String[] imageValues = imageURL.split("/");
				final String imageStr = imageValues[imageValues.length - 1];
				Bitmap imageBitmap = ImageUtils.compressImage(ImageUtils
						.getBitmapFromURL(uriList.get(i)));
				final File mFile = ImageUtils.saveBitmapFile(imageBitmap,
						imageStr);

				// A missing file only prints a stack trace, and the upload is still sent, because
				// params is never null.
				RequestParams params = new RequestParams();
				try {
					params.put("blob", mFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				if (params != null) {
					final AsyncHttpClient mClient = new AsyncHttpClient();
					// 60000 ms, which is a one-minute timeout for each upload.
					mClient.setTimeout(60000);
					mClient.post("http://app-server.example/picsrv/upload.php", params,
							new AsyncHttpResponseHandler() {
								public void onSuccess(String content) {
									mFile.delete();
									// The URL in the server reply is cut to its last segment,
									// which becomes the letter content; for example, a URL ending
									// in "/k1.jpg" gives "img:k1.jpg".
									String[] imageValues = JSONUtils.getUrl(
											content).split("/");
									final String imageStr = imageValues[imageValues.length - 1];
									// The uploads' callbacks run on loopj's pool threads at the same time
									synchronized (imageStrList) {
										imageStrList.add(imageStr);
									}
									// The letter carries the user id from preferences, friendId
									// (sent as "null" if the extra is absent, through string
									// concatenation), and the imei stored in preferences, which is
									// empty if unset.
									RequestParams mParams = new RequestParams();
									mParams.put(
											"userid",
											AppConfig
													.getUid(AppConfig
															.getSharedPreferences(getApplicationContext()))
													+ "");
									mParams.put("friendid", friendId + "");
									mParams.put("content", "img:" + imageStr);
									String imei = AppConfig.getSharedPreferences(
											getApplicationContext()).getString(
											"imei", "");
									mParams.put("imei", imei);
									// The same client sends the letter, and nothing is done with
									// its outcome.
									mClient.post("https://app-server.example/api/?do=send_letter", mParams,
											new AsyncHttpResponseHandler() {
												public void onSuccess(
														int statusCode,
														String content) {
												}
												public void onFailure(
														int statusCode,
														Throwable error,
														String content) {
												}
											});
								}

								// An upload failure only goes to the default handler, so no letter
								// is sent for that image.
								public void onFailure(int statusCode,
										Header[] headers,
										byte[] responseBody, Throwable error) {
									super.onFailure(statusCode, headers,
											responseBody, error);
								}
							});
				}
			}
		}
	}
}
