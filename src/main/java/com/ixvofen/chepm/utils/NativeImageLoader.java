/*
 * A single shared loader that decodes local files on a lazily created two-thread pool and keeps
 * the results in an LruCache keyed by path. A cache hit returns at once; a miss returns null, and
 * the callback later runs on the main thread with the bitmap or null.
 */
package com.ixvofen.chepm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片加载：先查内存缓存，没有时在线程池里解码（按 Point 大小缩小），完成后在主线程回调。
 */
public class NativeImageLoader {
	private static final NativeImageLoader instance = new NativeImageLoader();
	private final LruCache<String, Bitmap> memoryCache;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService threadPool;

	private NativeImageLoader() {
		// One eighth of the heap, measured in bytes by sizeOf.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static NativeImageLoader getInstance() {
		return instance;
	}

	private synchronized ExecutorService getThreadPool() {
		if (threadPool == null) {
			threadPool = Executors.newFixedThreadPool(2);
		}
		return threadPool;
	}

	/**
	 * 原尺寸加载
	 */
	public Bitmap loadNativeImage(String path, NativeImageCallBack callBack) {
		return loadNativeImage(path, null, callBack);
	}

	/**
	 * 返回缓存中的图片；没有时返回 null，并在后台加载后回调
	 */
	public Bitmap loadNativeImage(final String path, final Point point,
			final NativeImageCallBack callBack) {
		Bitmap bitmap = memoryCache.get(path);
		if (bitmap != null) {
			return bitmap;
		}
		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap mBitmap = decodeThumbBitmapForFile(path,
						point == null ? 0 : point.x, point == null ? 0 : point.y);
				if (mBitmap != null) {
					memoryCache.put(path, mBitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onImageLoader(mBitmap, path);
					}
				});
			}
		});
		return null;
	}

	/**
	 * 取消还没完成的加载
	 */
	public synchronized void cancelTask() {
		// The next load creates a new pool, so a cancel only stops work that is already running or
		// queued.
		if (threadPool != null) {
			threadPool.shutdownNow();
			threadPool = null;
		}
	}

	private Bitmap decodeThumbBitmapForFile(String path, int viewWidth, int viewHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (viewWidth > 0 && viewHeight > 0) {
			// Doubles the sample while the halved image still covers the target in both
			// dimensions: a 4000x3000 file for 500x400 stops at 4, giving 1000x750, because 4000/8
			// = 500 fits but 3000/8 = 375 is under 400.
			while (options.outWidth / (sample * 2) >= viewWidth
					&& options.outHeight / (sample * 2) >= viewHeight) {
				sample *= 2;
			}
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		// An unreadable file decodes to null, which is not cached and reaches the callback as
		// null.
		return BitmapFactory.decodeFile(path, options);
	}

	public interface NativeImageCallBack {
		void onImageLoader(Bitmap bitmap, String path);
	}
}
