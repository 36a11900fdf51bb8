/*
 * Lets the user take a new photo or pick one from the gallery, and returns the image's file path
 * as the result. onClick starts the camera or the picker with its own request code.
 * onActivityResult turns what comes back into a path. The camera branch uses the photoFile field,
 * which is set before the camera starts. A cancelled or empty pick leaves the activity open with
 * no result set.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import java.io.File;

/**
 * 选择头像：拍照或从相册选一张，返回 imageUri（图片文件路径，不带 file://）
 */
public class ActivityAvatarSelect extends Activity implements View.OnClickListener {
	/**
	 * Request codes that let onActivityResult tell which launcher returned.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	/**
	 * Set just before the camera intent is sent. The camera writes the image to this file, so the
	 * TAKE_PHOTO branch reads its path instead of the returned Intent.
	 */
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_select);
		findViewById(R.id.bt_take_photo).setOnClickListener(this);
		findViewById(R.id.bt_pick_photo).setOnClickListener(this);
		findViewById(R.id.bt_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_take_photo:
			File dir = new File(Environment.getExternalStorageDirectory(), "chePM");
			dir.mkdirs();
			// The current millisecond count in the name gives each shot its own file in the chePM
			// folder.
			photoFile = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startActivityForResult(cameraIntent, TAKE_PHOTO);
			break;
		case R.id.bt_pick_photo:
			Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickIntent, PICK_PHOTO);
			break;
		case R.id.bt_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker returns here with nothing set, so this screen stays up.
		if (resultCode != RESULT_OK) {
			return;
		}
		String path = null;
		if (requestCode == TAKE_PHOTO) {
			path = photoFile.getAbsolutePath();
		} else if (requestCode == PICK_PHOTO && data != null && data.getData() != null) {
			// 相册返回 content:// 地址，查出文件路径
			Cursor cursor = getContentResolver().query(data.getData(),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// The query asks only for the DATA column. If no row comes back, path stays null.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		}
		// Only a found path ends the activity with RESULT_OK. Otherwise the activity stays open.
		if (path != null) {
			Intent intent = new Intent();
			intent.putExtra("imageUri", path);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
