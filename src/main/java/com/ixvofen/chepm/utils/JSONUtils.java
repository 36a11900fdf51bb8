/*
 * Extracts single top-level values from JSON response text. Each static getter builds a fresh
 * JSONObject from the whole string and reads one key with org.json's typed getters, so reading
 * several fields parses the text once per field. String getters return nested objects or arrays as
 * their JSON text, which callers such as the count broadcast parse again. getAllInfo instead
 * gathers result, data and type into one map in a single parse.
 */
package com.ixvofen.chepm.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each getter parses content into an object of its own and reads one field. On malformed
 * JSON, a missing field or a value that cannot be coerced, it prints the stack trace and returns
 * its default: an empty string, false or 0. The services' upload callbacks call the getters on
 * loopj's pool threads at the same time as the main thread, so no parsed object is shared.
 */
public class JSONUtils {

	public static String getUrl(String content) {
		String url = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			// getString turns any non-null value into text, so a number 5 yields "5" and a nested
			// object yields its JSON text.
			url = jsonObject.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

	public static String getKeys(String content) {
		String keys = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			keys = jsonObject.getString("keys");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return keys;
	}

	public static boolean getUpgrade(String content) {
		boolean upgrade = false;
		try {
			JSONObject jsonObject = new JSONObject(content);
			// getBoolean also accepts the strings "true" or "false" ignoring case, and any other
			// value falls back to false.
			upgrade = jsonObject.getBoolean("upgrade");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return upgrade;
	}

	public static String getVoiceId(String content) {
		String voice_id = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			voice_id = jsonObject.getString("voice_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return voice_id;
	}

	public static boolean getResult(String content) {
		boolean result = false;
		try {
			JSONObject jsonObject = new JSONObject(content);
			// A missing result reads as false, the same as an explicit failure, so callers see
			// both cases alike.
			result = jsonObject.getBoolean("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getStatus(String content) {
		String status = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			status = jsonObject.getString("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}
	
	public static boolean showLastCarno(String content) {
		boolean showLastCarno = false;
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key show_last_carno.
			showLastCarno = jsonObject.getBoolean("show_last_carno");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return showLastCarno;
	}

	public static int getId(String content) {
		int id = 0;
		try {
			JSONObject jsonObject = new JSONObject(content);
			// getInt takes numbers or numeric strings: 12.9 is cut to 12, and "12" gives 12.
			id = jsonObject.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	public static int getUserId(String content) {
		int user_id = 0;
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key user_id.
			user_id = jsonObject.getInt("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user_id;
	}

	public static int getPoints(String content) {
		int points = 0;
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key add_points.
			points = jsonObject.getInt("add_points");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return points;
	}

	public static String getCountData(String content) {
		String countData = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			// count_data is usually a nested value, and getString returns it as JSON text, such as
			// "[]" for an empty array, which sendCountDataBroadCast rewrites before parsing.
			countData = jsonObject.getString("count_data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return countData;
	}

	public static int getChepmCount(String content) {
		int chepinCount = 0;
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key chepin_count.
			chepinCount = jsonObject.getInt("chepin_count");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chepinCount;
	}

	public static String getData(String content) {
		String data = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Returns "" both for a missing key and for bad JSON, while isDataExist treats those
			// same cases as data present.
			data = jsonObject.getString("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	public static String getUpgradeData(String content) {
		String upgradeData = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key upgrade_data.
			upgradeData = jsonObject.getString("upgrade_data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return upgradeData;
	}

	public static String getUnread(String content) {
		String unread = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			unread = jsonObject.getString("unread");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return unread;
	}

	public static boolean getIsNew(String content) {
		boolean isNew = false;
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key is_new.
			isNew = jsonObject.getBoolean("is_new");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isNew;
	}

	public static String getChePM(String content) {
		String chepin = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key chepin.
			chepin = jsonObject.getString("chepin");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chepin;
	}

	public static String getUsers(String content) {
		String users = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			users = jsonObject.getString("users");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return users;
	}

	public static String getUserInfo(String content) {
		String userInfo = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key userinfo, all lowercase.
			userInfo = jsonObject.getString("userinfo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userInfo;
	}

	public static String getMessage(String content) {
		String msg = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key msg. ReturnFalseToastMessage shows this text, so an unparsable
			// response shows an empty toast.
			msg = jsonObject.getString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	public static String getType(String content) {
		String type = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			type = jsonObject.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return type;
	}

	public static boolean isDataExist(String content) {
		// Starts true, so bad JSON or a missing data key both count as data present.
		boolean exist = true;
		try {
			JSONObject jsonObject = new JSONObject(content);
			String data = jsonObject.getString("data");
			// Only an empty array, serialized exactly as "[]", means no data: {"data":[]} gives
			// false, while {"data":{}} or {"data":""} give true.
			if (data.equals("[]")) {
				exist = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return exist;
	}
	
	public static boolean isCarExist(String content) {
		boolean car_exist = false;
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key car_exist, and a missing key yields false.
			car_exist = jsonObject.getBoolean("car_exist");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return car_exist;
	}

	public static String getTopbar(String content) {
		String topbar = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			// Reads the key topbar, and a nested object comes back as JSON text for the caller to
			// parse.
			topbar = jsonObject.getString("topbar");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topbar;
	}

	/**
	 * Unlike the other getters, bad JSON or any missing field throws to the caller.
	 */
	public static Map<String, Object> getAllInfo(String content)
			throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonObject = new JSONObject(content);
		// Each read throws JSONException on a missing or mistyped key before anything is put, so
		// no partial map reaches the caller.
		Boolean result = jsonObject.getBoolean("result");
		// A nested data value is stored as its JSON text, not as a JSONObject.
		String data = jsonObject.getString("data");
		String type = jsonObject.getString("type");
		map.put("result", result);
		map.put("data", data);
		map.put("type", type);
		return map;
	}
}
