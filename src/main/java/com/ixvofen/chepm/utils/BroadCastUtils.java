/*
 * Turns a server response into count data. It pulls the count_data field, parses it into CountData
 * and caches the unread violation map, then broadcasts the same bundle to the main page and the
 * ChePM page receivers.
 */
package com.ixvofen.chepm.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.bean.CountData;

public class BroadCastUtils {
	/**
	 * 发送数量广播
	 * 
	 * @param context
	 * @param content
	 */
	public static void sendCountDataBroadCast(Context context, String content) {
		if ((content != null) && (content.length() > 0)) {
			// count_data may arrive as an empty JSON array, and swapping "[]" for "{}" lets it
			// parse as an empty object. getCountData returns "" on failure, so the length check
			// below stops there.
			String countDataStr = JSONUtils.getCountData(content).replace(
					"[]", "{}");
			if ((countDataStr != null) && (countDataStr.length() > 0)) {
				CountData countData = JSON.parseObject(countDataStr,
						CountData.class);
				if (countData != null) {
					ACache mCache = ACache.get(context);
					// Stored as a JSON object with the single key map wrapping the unread data, so
					// a reader of the cache gets an object even when the value is a plain map.
					mCache.put("violation_car_unread", "{\"map\":"
							+ JSON.toJSONString(countData
									.getViolation_car_unread()) + "}");
					Bundle bundle = new Bundle();
					bundle.putSerializable("countData", countData);
					Intent intent = new Intent("com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
					intent.putExtras(bundle);
					context.sendBroadcast(intent);
					// Both receivers get the same Bundle holding the Serializable CountData under
					// countData.
					Intent chepmIntent = new Intent(
							"com.ixvofen.chepm.CHEPMPAGE_RECEIVED_ACTION");
					chepmIntent.putExtras(bundle);
					context.sendBroadcast(chepmIntent);
				}
			}
		}

	}
}
