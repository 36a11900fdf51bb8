/*
 * Loads network images through a static LruCache that is sized in bytes and shared by every
 * instance, plus a lazily created two-thread pool per instance. A cache hit returns at once; a
 * miss returns null, and the listener is later called on the main thread with the decoded image or
 * null. Only successful decodes are cached, so a failed URL is fetched again on the next request.
 */
package com.ixvofen.chepm.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片下载：先查内存缓存（各实例共用），没有时在线程池里下载，完成后在主线程回调
 * （失败时 bitmap 为 null）。
 */
public class ImageDownLoader {
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService threadPool;

	public ImageDownLoader(Context context) {
	}

	/**
	 * The pool is created again after cancelTask shuts the old one down, so loading works again
	 * after a cancel.
	 */
	private synchronized ExecutorService getThreadPool() {
		if (threadPool == null) {
			threadPool = Executors.newFixedThreadPool(2);
		}
		return threadPool;
	}

	/**
	 * 返回缓存中的图片；没有时返回 null，并在后台下载后回调。flag 不影响加载（头像传 true，其余传 false）。
	 */
	public Bitmap downloadImage(final String url, final onImageLoaderListener listener,
			boolean flag) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap mBitmap = getBitmapFromUrl(url);
				if (mBitmap != null) {
					memoryCache.put(url, mBitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageLoader(mBitmap, url);
					}
				});
			}
		});
		return null;
	}

	private Bitmap getBitmapFromUrl(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read are each limited to ten seconds; a timeout surfaces as an
			// IOException and yields null.
			con.setConnectTimeout(10 * 1000);
			con.setReadTimeout(10 * 1000);
			InputStream is = con.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * 取消还没完成的下载
	 */
	public synchronized void cancelTask() {
		if (threadPool != null) {
			// shutdownNow interrupts running downloads and drops queued ones.
			threadPool.shutdownNow();
			threadPool = null;
		}
	}

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}
}
