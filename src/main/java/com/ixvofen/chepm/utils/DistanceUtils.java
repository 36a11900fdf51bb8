/*
 * Formats a distance given in km as a short label in metres or kilometres, rounding fractions
 * upward.
 */
package com.ixvofen.chepm.utils;

public class DistanceUtils {
	
	/**
	 * 根据距离转换成合适的表示方式（m、 km）
	 * 
	 * @param distance
	 *            需要处理的距离（单位：km）
	 * @return
	 */
	public static final String getDistanceStr(double distance) {
		String mDistanceStr = "";

		// Whole numbers print unchanged: 3.0 gives 3km and 0.0 gives 0km.
		if (isInt(distance)) {
			mDistanceStr = (int) distance + "km";
		} else if (distance < 1) {
			// Below 1 km the value is cut to tenths and raised one step: 0.25 becomes 2, then 3,
			// printed as 300m.
			int mDistance = (int) (distance * 10);
			mDistanceStr = (mDistance + 1) + "00m";
		} else {
			// Above 1 km with a fraction it rounds up: 2.3 gives 3km.
			mDistanceStr = (int) (1 + distance) + "km";
		}

		return mDistanceStr;
	}

	/**
	 * True when the part left after truncating toward zero is exactly 0, so 4.0 is true and 4.5 is
	 * false.
	 */
	public static boolean isInt(double num) {
		int n = (int) num;
		double m = num - n;
		if (m == 0) {
			return true;
		} else {
			return false;
		}
	}
}
