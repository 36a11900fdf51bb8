/*
 * Copies a user's avatar from an outside image URL to the app's own servers. onStartCommand reads
 * userid and imageUrl, and ImageLoader fetches the image. The bitmap is saved to a file and posted
 * to the picture server, and the last segment of the returned url is then sent as the user's
 * avatar. The file is deleted once the profile update succeeds.
 */
package com.ixvofen.chepm.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;

public class PostThirdPartAvatarService extends Service {

	private IBinder binder = new LocalBinder();

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		} else if (!intent.hasExtra("userid")) {
			return super.onStartCommand(intent, flags, startId);
		} else {
			final int userid = intent.getIntExtra("userid", 0);
			String imageUrl = intent.getStringExtra("imageUrl");
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.loadImage(imageUrl, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					// Load failures and cancellations do nothing; only a decoded bitmap starts the
					// upload.
					if (bitmap != null) {
						// Every run writes to the same file name, so a newer avatar overwrites an
						// older one that is still on disk.
						final File avatarFile = ImageUtils.saveBitmapFile(bitmap, "third_part_avatar.jpg");
						final AsyncHttpClient client = new AsyncHttpClient();
						RequestParams mParams = new RequestParams();
						try {
							mParams.put("blob", avatarFile);
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}
						client.post("http://api.carposts.example/picsrv/upload.php", mParams, new AsyncHttpResponseHandler() {
							public void onSuccess(int statusCode, String content) {

								String url = JSONUtils.getUrl(content);
								String[] avatarValues = url.split("/");
								// A url ending in /x/y.jpg yields y.jpg as the avatar value.
								String avatarStr = avatarValues[avatarValues.length - 1];
								RequestParams params = new RequestParams();
								params.put("userid", userid + "");
								params.put("avatar", avatarStr + "");
								// The profile update reuses the upload client and is sent only
								// from inside the upload's success callback.
								client.post("https://api.carposts.example/api/?do=update_user_info", params,
										new AsyncHttpResponseHandler() {
											public void onSuccess(int statusCode, String content) {
												try {
													avatarFile.delete();
												} catch (NullPointerException ex) {
													AppLogger.i("delete avatar, null point");
												}
												AppLogger.i(content);
											};
										});
							}
						});
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			return super.onStartCommand(intent, flags, startId);
		}
	}

	/**
	 * Gives bound clients in this package the running service instance.
	 */
	public class LocalBinder extends Binder {
		PostThirdPartAvatarService getService() {
			return PostThirdPartAvatarService.this;
		}
	}
}
