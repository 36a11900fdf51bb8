/*
 * Uploads a set of photos in the background and then publishes them as one photo post.
 * onStartCommand hands the intent to a new thread, which reads uriList, content, address and
 * postPublic. For each path, it either sends a GIF file as is or compresses the image into a
 * temporary file, then uploads it through the second postImage. Each upload's success callback
 * adds the returned key to a shared list, and the callback that makes that list as long as uriList
 * joins the keys and posts them with the message. When that post succeeds, the service caches a
 * request log, broadcasts the new timeline entry and point messages, and stops itself.
 */
package com.ixvofen.chepm.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityImagePost;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.LogBean;
import com.ixvofen.chepm.bean.PhotoBean;
import com.ixvofen.chepm.bean.TimeLine;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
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

public class PostImageService extends Service {

	/**
	 * The what code for the points message; arg1 carries the points, and 0 means none were
	 * awarded.
	 */
	private static final int UPDATE_POINT = 1;

	private IBinder binder = new LocalBinder();

	/**
	 * These three fields are set by the worker thread and read later by the final post's callback,
	 * so a second start request overwrites them for both batches.
	 */
	private String message;
	private String address;
	private int postPublic;

	// 在主线程中接收子线程发送的消息
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// The handler is built with the service on the main thread, so both its messages and the
		// Runnables posted to it run there.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 显示上传图片成功后获取的积分并显示
			case UPDATE_POINT:
				String croutonMsg;
				int point = msg.arg1;
				// For example, 5 points formats add_point with the post type and 5, while 0 uses
				// the plain success text. Either result is broadcast under "croutonMsg".
				if (point != 0) {
					croutonMsg = String.format(getString(R.string.add_point),
							getString(R.string.post_image_type), point);
				} else {
					croutonMsg = getString(R.string.image_post_success);
				}
				Intent msgIntent = new Intent("com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
				msgIntent.putExtra("croutonMsg", croutonMsg);
				sendBroadcast(msgIntent);
				break;
			default:
				break;
			}
		};
	};

	public class LocalBinder extends Binder {
		PostImageService getService() {
			return PostImageService.this;
		}
	}

	class MyThread extends Thread {
		Intent intent = new Intent();

		public MyThread(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void run() {
			postImage(intent);
			super.run();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart after the process was killed brings no intent: nothing to post
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// Each start request gets its own thread.
		MyThread thread = new MyThread(intent);
		thread.start();
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressLint("SimpleDateFormat")
	private void postImage(Intent intent) {
		
		Bundle bundle = intent.getExtras();
		final List<String> uriList = bundle.getStringArrayList("uriList");
		message = bundle.getString("content");
		address = bundle.getString("address");
		postPublic = bundle.getInt("postPublic");
		final List<String> imageStrList = new ArrayList<String>();

		for (int i = 0; i < uriList.size(); i++) {
			String imageURL = uriList.get(i);
			AppLogger.i("imageURL:" + imageURL);
			Date date = new Date();
			// dateStr is the current time as "yyyy-MM-dd HH:mm:ss". It is passed on to
			// StringUtils.toLong for the timeline date.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateStr = format.format(date);
			String[] imageValues = imageURL.split("/");
			String imageStr = imageValues[imageValues.length - 1];
			AppLogger.i("imageStr:" + imageStr);
			final File mFile;
			// A GIF is uploaded from its original path with deleteFile false, so the user's file
			// is kept. Other images are compressed into a saved copy that is deleted after upload.
			if(imageURL.endsWith(".gif")){
				AppLogger.i("post gif image");
				BitmapFactory.Options newOpts = new BitmapFactory.Options();
				BitmapFactory.decodeFile(imageURL, newOpts);
				mFile = new File(uriList.get(i));
				postImage(uriList, imageStrList, dateStr, mFile, false);
			}
			else{
				Bitmap imageBitmap = ImageUtils.compressImage(ImageUtils.getBitmapFromURL(uriList.get(i)));
				mFile = ImageUtils.saveBitmapFile(imageBitmap,imageStr);
				postImage(uriList, imageStrList, dateStr, mFile, true);
			}
			
		}
	}
	
	/**
	 * Uploads one file; deleteFile says whether mFile is a temporary copy to remove. Every call
	 * shares imageStrList and uriList, and their sizes decide which callback sends the final post.
	 */
	private void postImage(final List<String> uriList, final List<String> imageStrList, final String dateStr, final File mFile, final boolean deleteFile){
		RequestParams params = new RequestParams();
		try {
			// A missing file only prints a stack trace, and the upload is still sent.
			params.put("blob", mFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (params != null) {
			final AsyncHttpClient mClient = new AsyncHttpClient();
			mClient.setTimeout(60000);
			mClient.post("http://app-server.example/picsrv/upload.php", params,
					new AsyncHttpResponseHandler() {
						// A failed upload only shows a toast. Its key never reaches imageStrList,
						// so the size check never matches and this batch gets no final post.
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// This runs on loopj's pool thread (no Looper): the toast goes to the main thread
							handler.post(new Runnable() {
								public void run() {
									UIHelper.ToastMessage(getApplicationContext(),
											"上传失败，请重试");
								}
							});
							super.onFailure(statusCode, headers, responseBody,
									error);
						}

						public void onSuccess(String content) {
							if(deleteFile){
								mFile.delete();
							}
							String[] imageValues = JSONUtils.getUrl(content)
									.split("/");
							final String imageStr = imageValues[imageValues.length - 1];
							boolean allUploaded;
							// The uploads' callbacks run on loopj's pool threads at the same time
							synchronized (imageStrList) {
								imageStrList.add(imageStr);
								// The size is read under the same lock as the add, so exactly one
								// callback sees the count reach uriList.size(); for example, the
								// third of three uploads.
								allUploaded = imageStrList.size() == uriList.size();
							}
							if (allUploaded) {
								// The keys are joined with commas and the trailing comma is cut,
								// so ["a.jpg","b.jpg"] gives "a.jpg,b.jpg". The order is the order
								// in which uploads finished, not the order of uriList.
								String imageStrs = "";
								for (int i = 0; i < imageStrList.size(); i++) {
									imageStrs += imageStrList.get(i) + ",";
								}
								imageStrs = imageStrs.substring(0,
										imageStrs.length() - 1);
								RequestParams mParams = new RequestParams();
								mParams.put(
										"userid",
										AppConfig
												.getUid(AppConfig
														.getSharedPreferences(PostImageService.this
																.getApplicationContext())) + "");
								mParams.put("message", message);
								mParams.put("address", address);
								mParams.put("public", postPublic + "");
								mParams.put("keys", imageStrs);
								String mImei = AppConfig.getSharedPreferences(
										getApplicationContext()).getString(
										"imei", "");
								mParams.put("imei", mImei);
								// The final post reuses the client of the upload that completed
								// the batch.
								mClient.post("https://app-server.example/api/?do=post_photo", mParams,
										new AsyncHttpResponseHandler() {
											public void onSuccess(
													int statusCode,
													String content) {
												if (deleteFile) {
													mFile.delete();
												}
												// Appends this request and response to the
												// "post_log" JSON array in ACache, or starts a
												// one-element array when none is stored.
												LogBean log = new LogBean();
												log.setType("图片");
												log.setRequest(mParams
														.toString());
												log.setResponse(content);
												List<LogBean> logList = new ArrayList<LogBean>();
												logList.add(log);
												ACache mCache = ACache
														.get(getApplicationContext());
												String logStr = mCache
														.getAsString("post_log");
												if (StringUtils
														.isEmpty(logStr)) {
													mCache.put("post_log",
															JSON.toJSONString(logList));
												} else {
													List<LogBean> mLogBean = JSON
															.parseArray(logStr,
																	LogBean.class);
													mLogBean.add(log);
													mCache.put("post_log",
															JSON.toJSONString(mLogBean));
												}
												int userId = AppConfig
														.getUid(AppConfig
																.getSharedPreferences(getApplicationContext()));
												// The keys, id and points are all parsed from the
												// post reply by JSONUtils.
												String keys = JSONUtils
														.getKeys(content);
												Message msg = new Message();
												msg.what = UPDATE_POINT;
												int point = JSONUtils
														.getPoints(content);
												msg.arg1 = point;
												handler.sendMessage(msg);

												PhotoBean bean = new PhotoBean();
												bean.setAddress(address);
												bean.setContent(keys);
												bean.setMessage(message);
												Bundle photoBundle = new Bundle();
												TimeLine timeLine = new TimeLine();
												timeLine.setId(JSONUtils
														.getId(content));
												timeLine.setUserId(userId);
												timeLine.setType("photo");
												timeLine.setDateAdd(StringUtils
														.toLong(dateStr));
												timeLine.setData(JSON.toJSONString(bean));
												photoBundle.putSerializable(
														"data", timeLine);
												// Empties ActivityImagePost's static uriList.
												ActivityImagePost.uriList.clear();
												processTimeLineMessage(getApplicationContext(),
														photoBundle);
												// A second UPDATE_POINT with arg1 0, so the plain
												// success text is broadcast after the points
												// message.
												handler.sendEmptyMessage(UPDATE_POINT);
												stopSelf();
											}
										});
							}
						}
					});
		}
	}

	/**
	 * Rebroadcasts the TimeLine stored under "data" as a TIMELINE_RECEIVED_ACTION intent.
	 */
	private void processTimeLineMessage(Context context, Bundle bundle) {
		Intent msgIntent = new Intent("com.ixvofen.chepm.TIMELINE_RECEIVED_ACTION");
		msgIntent.putExtras(bundle);
		context.sendBroadcast(msgIntent);
	}
}
