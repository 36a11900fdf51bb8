/*
 * Small helpers for converting dp to pixels and summing up a list of cars.
 */
package com.ixvofen.chepm.utils;

import android.content.res.Resources;

import com.ixvofen.chepm.bean.Car;

import java.util.List;

public class Utility {
	/**
	 * dp 转为像素
	 */
	public static int dip2px(int dipValue) {
		float scale = Resources.getSystem().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 10dp at density 2.75 is 27.5, which gives 28.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 所有车辆未读违章数之和
	 */
	public static int getUnreadViolationCount(List<Car> carList) {
		int count = 0;
		for (Car car : carList) {
			count += car.getViolation_unread_count();
		}
		return count;
	}

	/**
	 * 是否有未认证的车辆（状态不是 "C"）
	 */
	public static boolean hasNoAuthCar(List<Car> carList) {
		for (Car car : carList) {
			// A null status also counts as unauthenticated, and an empty list gives false.
			if (!"C".equals(car.getStatus())) {
				return true;
			}
		}
		return false;
	}
}
