/*
 * Handles the single voice recording at ChePM/Voice/voice.amr under external storage by deleting
 * or locating it. It also shows a custom centered toast when a recording is too short.
 */
package com.ixvofen.chepm.utils;

import android.content.Context;
import android.os.Environment;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvofen.chepm.R;

import java.io.File;

public class RecordUtils {
	/**
	 * 扫描老数据，删除
	 */
	public static void scanOldFile() {
		// Deletes only this one file and leaves the folder in place.
		File mRecoederFile = new File(Environment.getExternalStorageDirectory(),
				"ChePM/Voice/voice.amr");
		if (mRecoederFile.exists()) {
			mRecoederFile.delete();
		}
	}

	public static String getAmrPath() {
		// Same relative path as scanOldFile and as the uri that LoginUtils passes to
		// PostRecordService; getAbsolutePath adds the storage root.
		File file = new File(Environment.getExternalStorageDirectory(),
				"ChePM/Voice/voice.amr");
		String filePath = file.getAbsolutePath();// 获取文件路径
		return filePath;
	}
	
	public static void showWarnToast(Context context){
		// A Toast built with the constructor rather than makeText has no view, so setView must run
		// before show or Android throws.
		Toast mToast = new Toast(context);
		LinearLayout mLlToast = new LinearLayout(context);
		mLlToast.setOrientation(LinearLayout.VERTICAL);
		// Padding values are raw pixels, not dp, so the spacing looks smaller on dense screens.
		mLlToast.setPadding(20, 20, 20, 20);
		ImageView mIvToast = new ImageView(context);
		mIvToast.setImageResource(R.drawable.voice_to_short);
		TextView mTv = new TextView(context);
		mTv.setText("时间太短   录音失败");
		mTv.setTextSize(14);
		mTv.setTextColor(0xFFFFFFFF);
		mLlToast.addView(mIvToast);
		mLlToast.addView(mTv);
		// 居中显示
		mLlToast.setGravity(Gravity.CENTER);
		mLlToast.setBackgroundResource(R.drawable.record_bg);
		mToast.setView(mLlToast);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
}
