/*
 * Uploads the photos for a new car post, then sends the post itself and reports the result to the
 * rest of the app. onStartCommand hands each start intent to a MyThread, which runs postChepm.
 * postChepm compresses every image in the intent's uriList, saves it to a file and posts it to the
 * picture server, and each upload callback adds the returned file name to a shared list. The
 * callback that completes that list sends the add request with the form fields and the
 * comma-joined names. Results reach the UI through the handler, and a post the server accepts is
 * also logged in the cache and broadcast as a ChePM and a TimeLine entry.
 */
package com.ixvofen.chepm.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityChePMPost;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.LogBean;
import com.ixvofen.chepm.bean.TimeLine;
import com.ixvofen.chepm.bean.UserInfo;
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

/**
 * 用户发布车品时后台服务类
 */

@SuppressLint("HandlerLeak")
public class PostService extends Service {

	private static final String TAG = "PostService";
	private IBinder binder = new LocalBinder();

	/**
	 * What codes for handler messages; for SUCCESS, arg1 carries the points the server returned.
	 */
	private static final int SUCCESS = 1;
	private static final int FAILURE = 2;

	/**
	 * Set at the start of each postChepm run and read later by the add request's callback for the
	 * post_log entry and the draft removal.
	 */
	private ACache mCache;

	/**
	 * Created with no Looper argument while the service is being built on the main thread, so its
	 * messages are handled there even when they are sent from upload callbacks; SUCCESS broadcasts
	 * a text for the main page, FAILURE shows a toast.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUCCESS:
				int point = msg.arg1;
				String croutonMsg = "";
				// With arg1 of 5 the text ends in +5; 0 gives the plain sent text instead.
				if (point != 0) {
					croutonMsg = "发布车品 积分+" + point;
				} else
					croutonMsg = "车品已发送";
				Intent msgIntent = new Intent("com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
				msgIntent.putExtra("croutonMsg", croutonMsg);
				PostService.this.sendBroadcast(msgIntent);
				break;

			case FAILURE:
				UIHelper.ToastMessage(getApplicationContext(), "发布失败");
				break;
			}
		}
	};

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void onCreate() {
		super.onCreate();
	};

	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart after the process was killed brings no intent: nothing to post
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// postChepm decodes and compresses bitmaps and writes files, so it runs off the main
		// thread, and each start intent gets its own thread.
		new MyThread(intent).start();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Carries one start intent to postChepm; the empty Intent in the field declaration is replaced
	 * by the constructor's argument.
	 */
	class MyThread extends Thread {

		Intent intent = new Intent();

		public MyThread(Intent intent) {
			this.intent = intent;
		}

		public void run() {
			postChepm(intent);
			super.run();
		};

	}

	@SuppressLint("SimpleDateFormat")
	private void postChepm(Intent intent) {
		mCache = ACache.get(getApplicationContext());
		Bundle bundle = intent.getExtras();
		// uriList must be present because the loop below calls size() on it; an empty list starts
		// no upload and so never reaches the add request.
		final List<String> uriList = bundle.getStringArrayList("uriList");
		final int brand_id = bundle.getInt("brand_id");
		final String userid = bundle.getString("userid");
		final String car_no = bundle.getString("car_no");
		final String chePM_describe = bundle.getString("chePM_describe");
		final String address = bundle.getString("address");
		final String type = bundle.getString("type");
		final String cartype = bundle.getString("cartype");
		final String carcolor = bundle.getString("carcolor");
		final String carinfo = bundle.getString("carinfo");
		final double lat = bundle.getDouble("lat");
		final double lng = bundle.getDouble("lng");
		final String cityCode = bundle.getString("area");

		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatted once, before any upload starts, so the event date is when posting began rather
		// than when the uploads finished.
		final String dateStr = format.format(date);

		final List<String> imageStrList = new ArrayList<String>();
		for (int i = 0; i < uriList.size(); i++) {

			String imageURL = uriList.get(i);
			String[] imageValues = imageURL.split("/");
			// Last path segment of the source, e.g. a/b/c.jpg gives c.jpg, which names the
			// compressed copy on disk.
			final String imageStr = imageValues[imageValues.length - 1];

			Bitmap resultBitmap = ImageUtils.compressImage(ImageUtils.getBitmapFromURL(uriList.get(i)));
			final File mFile = ImageUtils.saveBitmapFile(resultBitmap, imageStr);

			RequestParams params = new RequestParams();
			SharedPreferences preferences = AppConfig.getSharedPreferences(getApplicationContext());
			String mImei = preferences.getString("imei", "");
			params.put("imei", mImei);
			try {
					// If the file can't be opened, the exception is only printed and the request
					// goes out with the imei alone.
					params.put("blob",mFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (params != null) {
				final AsyncHttpClient mClient = new AsyncHttpClient();
				// 1000 * 100 ms is 100 seconds, and it applies to this upload and to the add
				// request sent later through the same client.
				mClient.setTimeout(1000 * 100);
				mClient.post("http://api.carposts.example/picsrv/upload.php", params, new AsyncHttpResponseHandler() {
					public void onSuccess(String content) {
						// The local compressed copy is removed once the server has accepted it.
						mFile.delete();
						String url = JSONUtils.getUrl(content);
						// Only the server's file name is kept, the last segment of the returned
						// url.
						String[] imageValues = url.split("/");
						String imageStr = imageValues[imageValues.length - 1];
						boolean allUploaded;
						// The uploads' callbacks run on loopj's pool threads at the same time
						synchronized (imageStrList) {
							imageStrList.add(imageStr);
							// Because the add and the size test share one lock, exactly one
							// callback can see the list reach uriList's size, so the add request
							// is sent once.
							allUploaded = imageStrList.size() == uriList.size();
						}
						// Submit the post once every image has been uploaded
						if (allUploaded) {
							RequestParams mParams = new RequestParams();
							mParams.put("userid", userid);
							mParams.put("carno", car_no);
							mParams.put("detail", chePM_describe);
							mParams.put("address", address);
							mParams.put("type", type);
							mParams.put("cartype", cartype);
							mParams.put("carcolor", carcolor);
							mParams.put("carinfo", carinfo);
							mParams.put("brand_id", brand_id + "");
							mParams.put("area", cityCode);
							mParams.put("lat", lat + "");
							mParams.put("lng", lng + "");
							String imageStrs = "";
							// Names are joined in the order the uploads finished; a.jpg then b.jpg
							// gives a.jpg,b.jpg after the trailing comma is cut.
							for (int i = 0; i < imageStrList.size(); i++) {
								imageStrs += imageStrList.get(i) + ",";
							}
							// The list holds at least one name here, so there is always a trailing
							// comma to drop.
							imageStrs = imageStrs.substring(0, imageStrs.length() - 1);
							final String evidence = imageStrs;
							mParams.put("evidence", imageStrs);
							mParams.put("eventdate", dateStr);
							SharedPreferences preferences = AppConfig.getSharedPreferences(getApplicationContext());
							String mImei = preferences.getString("imei", "");
							mParams.put("imei", mImei);
							mParams.put("public", "1");
							mClient.post("https://api.carposts.example/api/?do=add_pm", mParams,
									new AsyncHttpResponseHandler() {
										public void onSuccess(String content) {

											// Each successful response is appended to a JSON array
											// stored under post_log, and a new array is started
											// when nothing is stored yet.
											LogBean log = new LogBean();
											log.setType("车品");
											log.setRequest(mParams.toString());
											log.setResponse(content);
											List<LogBean> logList = new ArrayList<LogBean>();
											logList.add(log);
											String logStr = mCache.getAsString("post_log");
											if (StringUtils.isEmpty(logStr))
												mCache.put("post_log", JSON.toJSONString(logList));
											else {
												List<LogBean> mLogBean = JSON.parseArray(logStr, LogBean.class);
												mLogBean.add(log);
												mCache.put("post_log", JSON.toJSONString(mLogBean));
											}
											
											// Removes the saved draft once the server has
											// answered.
											mCache.remove("chepmPost");

											Message msg = new Message();
											msg.what = SUCCESS;
											// The points message goes to the handler before the
											// result flag is read.
											int point = JSONUtils.getPoints(content);
											msg.arg1 = point;
											handler.sendMessage(msg);
											String status = JSONUtils.getStatus(content);
											boolean result = JSONUtils.getResult(content);
											if (result) {

												// A W status skips clearing the image list, the
												// broadcasts and stopSelf.
												if (!status.equals("W")) {
													// Empties the static list that the post screen keeps
													// of the chosen images.
													ActivityChePMPost.uriList.clear();
													ACache mCache = ACache.get(getApplicationContext());
													mCache.remove("chepmPost");

													// The cached userinfo supplies the avatar and
													// nickname for both broadcast objects.
													UserInfo user = JSON.parseObject(mCache.getAsString("userinfo"),
															UserInfo.class);
													int chepmId = JSONUtils.getId(content);
													Bundle chepmBundle = new Bundle();
													ChePM chePM = new ChePM();
													chePM.setId(chepmId);
													// userid has to be a numeric string, or
													// Integer.valueOf throws.
													chePM.setUser_id(Integer.valueOf(userid));
													chePM.setCar_no(car_no);
													chePM.setDetail(chePM_describe);
													chePM.setAddress(address);
													chePM.setType(type);
													chePM.setEvidence(evidence);
													chePM.setCar_color(carcolor);
													chePM.setCar_info(carinfo);
													chePM.setCar_type(cartype);
													chePM.setEvent_date(dateStr);
													chePM.setDateadd(
															StringUtils.toStringFromLong(System.currentTimeMillis()/1000));
													chePM.setAvatar(user.getAvatar());
													chePM.setNickname(user.getNickname());
													chepmBundle.putSerializable("data", chePM);

													Bundle timeLineBundle = new Bundle();
													TimeLine timeLine = new TimeLine();
													// The id from the response is used both as the
													// timeline entry's id and as its post id.
													timeLine.setId(JSONUtils.getId(content));
													timeLine.setUserId(Integer.valueOf(userid));
													timeLine.setChepmId(JSONUtils.getId(content));
													timeLine.setAvatar(user.getAvatar());
													timeLine.setNickName(user.getNickname());
													timeLine.setType("pin");
													timeLine.setDateAdd(StringUtils.toLong(dateStr));
													timeLine.setAddress(address);
													timeLine.setContent(chePM_describe);
													timeLine.setData(JSON.toJSONString(chePM));
													timeLineBundle.putSerializable("data", timeLine);

													// Receivers registered for these two actions get the
													// new objects under the data key.
													processChepmMessage(getApplicationContext(), chepmBundle);
													processTimeLineMessage(getApplicationContext(), timeLineBundle);
													
													// Reached only after the server accepted the post
													// with a status other than W.
													PostService.this.stopSelf();
												}
											} else {
												handler.sendEmptyMessage(FAILURE);
											}
										}

										public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
											handler.sendEmptyMessage(FAILURE);
										};
									});
						}
					}

					// One failed image upload reports failure and stops the service.
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						handler.sendEmptyMessage(FAILURE);
						PostService.this.stopSelf();
					};
				});
			}
		}

	}

	/**
	 * Rebroadcasts the bundle as extras under the timeline action.
	 */
	private void processTimeLineMessage(Context context, Bundle bundle) {
		Intent msgIntent = new Intent("com.ixvofen.chepm.TIMELINE_RECEIVED_ACTION");
		msgIntent.putExtras(bundle);
		context.sendBroadcast(msgIntent);
	}

	/**
	 * Rebroadcasts the bundle as extras under the post action.
	 */
	private void processChepmMessage(Context context, Bundle bundle) {
		Intent msgIntent = new Intent("com.ixvofen.chepm.CHEPM_RECEIVED_ACTION");
		msgIntent.putExtras(bundle);
		context.sendBroadcast(msgIntent);
	}

	/**
	 * Gives bound clients in this package the running service instance.
	 */
	public class LocalBinder extends Binder {
		PostService getService() {
			return PostService.this;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
