/*
 * Maps each emoticon code to an asset image by its position in CODES, and caches the decoded
 * images in a static map the first time they are asked for. getMap builds a fresh ordered path map
 * on every call, while getBitmaps walks that map once and keeps the result for the life of the
 * process; an asset that fails to open is left out of it.
 */
package com.ixvofen.chepm.smileypicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表情数据：表情文字(如 "[微笑]") 与 assets/emoticons/ 里图片的对应关系，顺序即表情面板中的顺序。
 */
public class SmileyMap {

	/**
	 * The position is the image number: index 0 "[微笑]" becomes emoticons/f001.png and index 7
	 * "[汽车]" becomes f008.png.
	 */
	private static final String[] CODES = { "[微笑]", "[大笑]", "[流泪]", "[生气]", "[惊讶]", "[害羞]", "[赞]",
			"[汽车]" };

	private static Map<String, Bitmap> bitmaps;

	/** 表情文字 → 图片在 assets 中的路径 */
	public static Map<String, String> getMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < CODES.length; i++) {
			map.put(CODES[i], String.format("emoticons/f%03d.png", i + 1));
		}
		return map;
	}

	/** 表情文字 → 图片，第一次调用时从 assets 读出 */
	public static synchronized Map<String, Bitmap> getBitmaps(Context context) {
		if (bitmaps == null) {
			bitmaps = new LinkedHashMap<String, Bitmap>();
			for (Map.Entry<String, String> entry : getMap().entrySet()) {
				try {
					InputStream in = context.getAssets().open(entry.getValue());
					bitmaps.put(entry.getKey(), BitmapFactory.decodeStream(in));
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmaps;
	}
}
