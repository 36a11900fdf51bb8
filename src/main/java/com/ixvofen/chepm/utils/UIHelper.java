/*
 * Sends page-update broadcasts and short toasts. sendBroadCast tags an intent with UPDATE_PAGE and
 * one of the PAGE_ ids for receivers of the update action, and ReturnFalseToastMessage shows a
 * response's msg field.
 */
package com.ixvofen.chepm.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class UIHelper {

	public static final int UPDATE_PAGE = 0x0402;

	/**
	 * Page ids, from 0 to 5, carried in the pageId extra.
	 */
	public static final int PAGE_HOME = 0;
	public static final int PAGE_CHEPM = 1;
	public static final int PAGE_FINDER = 2;
	public static final int PAGE_SETTING = 3;
	public static final int PAGE_LOGIN = 4;
	public static final int PAGE_REGISTER = 5;

	public static void sendBroadCast(Context context, int pageId) {
		Intent intent = new Intent(
				"com.ixvofen.chepm.UPDATE_PAGE");
		intent.putExtra("MSG_WHAT", UPDATE_PAGE);
		intent.putExtra("pageId", pageId);
		context.sendBroadcast(intent);
	}

	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ToastMessage(Context cont, int msg) {
		// This overload treats msg as a string resource id, not as a number to print.
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ReturnFalseToastMessage(Context context, String content) {
		Toast.makeText(context, JSONUtils.getMessage(content),
				Toast.LENGTH_SHORT).show();
	}

}
