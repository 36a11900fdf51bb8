/*
 * Bitmap helpers for saving JPEG files to the ChePM/Image folder, shrinking images before upload,
 * converting between bitmaps, streams and byte arrays, and rounding corners.
 */
package com.ixvofen.chepm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具。保存的图片放在外部存储的 ChePM/Image 下（与 ChePM/Voice 并列）。
 */
public class ImageUtils {
	// 上传前的图片最长边
	private static final int MAX_SIDE = 1024;

	private static File getImageDir() {
		return new File(Environment.getExternalStorageDirectory(), "ChePM/Image");
	}

	/**
	 * 保存目录下某文件名的完整路径：getBitmapFileName("/icon") + ".jpg" 即 saveBitmapFile(bm, "icon.jpg") 写的文件
	 */
	public static String getBitmapFileName(String name) {
		return getImageDir().getAbsolutePath() + name;
	}

	/**
	 * 把图片存为 JPEG 文件并返回它
	 */
	public static File saveBitmapFile(Bitmap bitmap, String fileName) {
		// The folder is created when needed and an existing file of the same name is overwritten;
		// the File is returned even if writing failed.
		File dir = getImageDir();
		dir.mkdirs();
		File file = new File(dir, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Saved as JPEG at quality 90; JPEG keeps no transparency.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * 读取本地图片文件（参数是本地路径）
	 */
	public static Bitmap getBitmapFromURL(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 上传前缩小图片：最长边超过 1024 时按比例缩到 1024
	 */
	public static Bitmap compressImage(Bitmap image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int side = Math.max(w, h);
		if (side <= MAX_SIDE) {
			return image;
		}
		// Both sides scale by 1024 over the longest side using integer division, so 3000x2000
		// becomes 1024x682; true turns on filtering while scaling.
		return Bitmap.createScaledBitmap(image, w * MAX_SIDE / side, h * MAX_SIDE / side, true);
	}

	public static InputStream Bitmap2IS(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect and the stream holds the full
		// image.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static Bitmap Bytes2Bimap(byte[] b) {
		// An empty array gives null without calling the decoder.
		if (b.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * 图片地址是否为 gif
	 */
	public static boolean isThisPictureGif(String url) {
		// A case-insensitive match on the end of the whole string, so "A.GIF" matches but
		// "a.gif?x=1" does not.
		return url != null && url.toLowerCase().endsWith(".gif");
	}

	/**
	 * 圆角图片，pixels 为圆角半径
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// The rounded rectangle is drawn first as a mask; SRC_IN then keeps bitmap pixels only
		// inside it, leaving the corners transparent in the ARGB_8888 output.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
