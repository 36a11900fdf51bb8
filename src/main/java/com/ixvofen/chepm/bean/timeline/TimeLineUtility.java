/*
 * Turns bracketed emoticon codes in text into inline images: a regex finds each bracketed token,
 * the token is looked up in the bitmap map from SmileyMap, and each hit gets an ImageSpan over
 * exactly those characters. Tokens without a bitmap remain visible text.
 */
package com.ixvofen.chepm.bean.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.ixvofen.chepm.app.AppContext;
import com.ixvofen.chepm.smileypicker.SmileyMap;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情代码(如 "[微笑]")换成表情图片。
 */
public class TimeLineUtility {

	/**
	 * Matches a bracket pair with at least one non-bracket character inside; for example, in
	 * "a[[x]]b" only "[x]" matches, and "[]" never matches.
	 */
	private static final Pattern EMOTION = Pattern.compile("\\[[^\\[\\]]+\\]");

	public static SpannableString convertNormalStringToSpannableString(String txt) {
		SpannableString value = new SpannableString(txt);
		Context context = AppContext.getInstance();
		Map<String, Bitmap> pics = SmileyMap.getBitmaps(context);
		// 20 dp converted to pixels; at density 2.0 the emoticon is drawn at 40 by 40 px.
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		Matcher matcher = EMOTION.matcher(txt);
		while (matcher.find()) {
			// The lookup key is the whole token including its brackets, so the map's keys must
			// include them too.
			Bitmap bitmap = pics.get(matcher.group());
			if (bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
				drawable.setBounds(0, 0, size, size);
				// EXCLUSIVE_EXCLUSIVE keeps text typed next to the span from joining the image.
				value.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return value;
	}

	/** 同 convertNormalStringToSpannableString */
	public static SpannableString convertNormalStringToImgSpan(String txt) {
		// Delegates directly, so both names always return the same result.
		return convertNormalStringToSpannableString(txt);
	}
}
