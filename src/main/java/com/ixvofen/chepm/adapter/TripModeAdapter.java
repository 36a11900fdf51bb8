/*
 * Adapts plain arrays to PopMenuAdapter: the mode names become the row texts and the image ids are
 * boxed into an Integer list.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 出行方式菜单：每行一个图标和方式名，与 PopMenuAdapter 相同
 */
public class TripModeAdapter extends PopMenuAdapter {

	public TripModeAdapter(Context context, int[] imgs, String[] modes) {
		// Arrays.asList wraps modes without copying, so later writes to that array show in the
		// rows.
		super(context, Arrays.asList(modes), toList(imgs));
	}

	private static List<Integer> toList(int[] imgs) {
		List<Integer> list = new ArrayList<Integer>();
		for (int img : imgs) {
			list.add(img);
		}
		return list;
	}
}
