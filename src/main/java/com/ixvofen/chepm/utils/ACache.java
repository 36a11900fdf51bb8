/*
 * Stores string values as one file per key in the app cache directory, and hands out one shared
 * instance per directory from a static map. Every read and write is synchronized on the instance,
 * so calls from different threads do not interleave on one object.
 */
package com.ixvofen.chepm.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用的键值缓存：每个键一个文件，放在应用缓存目录的 ACache 文件夹下，值按 UTF-8 文本保存。
 * 没有的键读出 null。
 */
public class ACache {
	private static final Map<String, ACache> instanceMap = new HashMap<String, ACache>();
	private final File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
		cacheDir.mkdirs();
	}

	/**
	 * 每个缓存目录一个实例
	 */
	public static synchronized ACache get(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "ACache");
		// Instances are keyed by absolute path; an app's contexts all resolve to the same cache
		// directory, so repeated calls return the same object.
		ACache cache = instanceMap.get(dir.getAbsolutePath());
		if (cache == null) {
			cache = new ACache(dir);
			instanceMap.put(dir.getAbsolutePath(), cache);
		}
		return cache;
	}

	private File newFile(String key) {
		// The file name is the key's decimal hashCode; for example, key "a" is stored in file
		// "97".
		return new File(cacheDir, key.hashCode() + "");
	}

	/**
	 * 保存 String 数据；value 为 null 时等于 remove(key)
	 */
	public synchronized void put(String key, String value) {
		if (value == null) {
			remove(key);
			return;
		}
		// Recreates the folder in case it was removed after the constructor ran, for example when
		// the system clears the cache.
		cacheDir.mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(newFile(key));
			out.write(value.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/**
	 * 读取 String 数据，没有时返回 null
	 */
	public synchronized String getAsString(String key) {
		File file = newFile(key);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return StringUtils.toConvertString(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	public synchronized boolean remove(String key) {
		// Returns false when no file exists for the key.
		return newFile(key).delete();
	}

	/**
	 * 清除所有数据
	 */
	public synchronized void clear() {
		// listFiles gives null when the folder is missing; only the files inside are deleted, and
		// the folder stays.
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
