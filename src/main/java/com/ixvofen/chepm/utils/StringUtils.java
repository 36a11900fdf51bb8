/*
 * String, validation and date helpers, plus lookups of car brand and model names and logos from
 * JSON in assets. Date text is parsed with a new SimpleDateFormat on each call; a failed parse
 * becomes null internally and "", false or 0 at the public methods.
 */
package com.ixvofen.chepm.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.bean.CarBrand;
import com.ixvofen.chepm.bean.CarBrandModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 字符串与时间工具。时间文本统一为 "yyyy-MM-dd HH:mm:ss"，long 型时间为秒。
 */
public class StringUtils {
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	/**
	 * An 11-digit number whose first digit is 1 and second digit is 3 to 9, such as 13800000000.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	// 昵称：2-16 位中文、字母、数字或下划线
	private static final Pattern USER_NAME = Pattern
			.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]{2,16}$");

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 11 位手机号
	 */
	public static boolean isMobile(String str) {
		return str != null && MOBILE.matcher(str).matches();
	}

	public static boolean checkUserName(String name) {
		return name != null && USER_NAME.matcher(name).matches();
	}

	/**
	 * 把 "yyyy-MM-dd HH:mm:ss" 变为友好时间：n分钟前、n小时前、昨天、前天、n天前，十天以上为日期。
	 * 不能解析的文本返回 ""。
	 */
	public static String friendly_time(String sdate) {
		Date time = toDate(sdate);
		if (time == null) {
			return "";
		}
		// Age in whole seconds; a time in the future gives a negative value, which falls into the
		// first branch as "1分钟前".
		long diff = (System.currentTimeMillis() - time.getTime()) / 1000;
		if (diff < 3600) {
			// Under a minute still reads "1分钟前", and 150 seconds gives "2分钟前".
			return Math.max(diff / 60, 1) + "分钟前";
		}
		if (diff < 86400) {
			return diff / 3600 + "小时前";
		}
		long days = diff / 86400;
		// 90000 seconds is 1 day, so "昨天"; 10 days still reads "10天前", while 11 days gives the
		// date.
		if (days == 1) {
			return "昨天";
		} else if (days == 2) {
			return "前天";
		} else if (days <= 10) {
			return days + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" 是否为今天
	 */
	public static boolean isToday(String sdate) {
		Date time = toDate(sdate);
		if (time == null) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Compares calendar dates in the default time zone, not a 24-hour window.
		return format.format(time).equals(format.format(new Date()));
	}

	private static Date toDate(String sdate) {
		if (sdate == null) {
			return null;
		}
		try {
			// parse(String) reads from the start of the text and ignores anything after a matching
			// prefix.
			return new SimpleDateFormat(DATE_TIME).parse(sdate);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 现在的时间，"yyyy-MM-dd HH:mm:ss"（之后交给 friendly_time）
	 */
	public static String getTodayString() {
		return new SimpleDateFormat(DATE_TIME).format(new Date());
	}

	/**
	 * "yyyy-MM-dd"
	 */
	public static String toDateString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 秒 → "yyyy-MM-dd HH:mm:ss"
	 */
	public static String toStringFromLong(long seconds) {
		// Formatted in the device's default time zone.
		return new SimpleDateFormat(DATE_TIME).format(new Date(seconds * 1000));
	}

	/**
	 * 秒 → "HH:mm"
	 */
	public static String toStringTimeFromLong(long seconds) {
		return new SimpleDateFormat("HH:mm").format(new Date(seconds * 1000));
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" → 秒，不能解析时为 0
	 */
	public static long toLong(String sdate) {
		Date time = toDate(sdate);
		return time == null ? 0 : time.getTime() / 1000;
	}

	public static int toInt(String str, int defValue) {
		try {
			// Null and non-numeric text both raise NumberFormatException, so either one returns
			// defValue.
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/**
	 * 去掉图片名的扩展名："300.jpg" → "300"
	 */
	public static String replaceImgTag(String str) {
		int dot = str.indexOf('.');
		// Cuts at the first dot, so "a.b.jpg" gives "a".
		return dot < 0 ? str : str.substring(0, dot);
	}

	/**
	 * 秒数 → "x小时y分钟"（不足一小时为 "y分钟"）
	 */
	public static String intToXiaoShi(int seconds) {
		int hours = seconds / 3600;
		// 3725 seconds gives 1 hour and 2 minutes, "1小时2分钟"; the leftover seconds are dropped.
		int minutes = seconds % 3600 / 60;
		if (hours == 0) {
			return minutes + "分钟";
		}
		return hours + "小时" + minutes + "分钟";
	}

	/**
	 * 读出整个输入流（UTF-8）并关闭它
	 */
	public static String toConvertString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads in 4 KB chunks until the stream reports its end; the bytes are decoded as
			// UTF-8 only once at the end, so a multibyte character split across chunks stays
			// intact.
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	/**
	 * 品牌与车型文字 "品牌-车型"（只有品牌时为品牌名），从 car_brands.txt 与 model_list_json.txt 里按
	 * id - 1 取。品牌 id 为 0 时返回 ""。
	 */
	public static String getBrandString(Context context, int brandId, int modelId) {
		if (brandId == 0) {
			return "";
		}
		try {
			List<CarBrand> brands = JSON.parseArray(toConvertString(context
					.getAssets().open("car_brands.txt")), CarBrand.class);
			// Ids are 1-based positions in the JSON arrays; an id past the end throws
			// IndexOutOfBoundsException, which is not caught here.
			String text = brands.get(brandId - 1).getBrand_name();
			if (modelId != 0) {
				List<CarBrandModel> models = JSON.parseArray(
						toConvertString(context.getAssets().open("model_list_json.txt")),
						CarBrandModel.class);
				text += "-" + models.get(modelId - 1).getModel_name();
			}
			return text;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 品牌的标志图（assets/brandImage/ 下品牌的 logo 文件）。品牌 id 为 0 时取车型所属的品牌；
	 * 都不知道时返回 null。标志每次从 assets 读取，cache 与 modelMapJson 用不到。
	 */
	public static Bitmap getBrandBitmap(Context context, ACache cache, int brandId,
			int modelId, String modelListJson, String brandJson, String modelMapJson) {
		// When there is no brand, the model's entry in modelListJson supplies the brand id.
		if (brandId == 0 && modelId != 0) {
			brandId = JSON.parseArray(modelListJson, CarBrandModel.class)
					.get(modelId - 1).getBrand_id();
		}
		if (brandId == 0) {
			return null;
		}
		CarBrand brand = JSON.parseArray(brandJson, CarBrand.class).get(brandId - 1);
		try {
			// A missing logo file gives null rather than an exception.
			InputStream is = context.getAssets().open("brandImage/" + brand.getLogo());
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
