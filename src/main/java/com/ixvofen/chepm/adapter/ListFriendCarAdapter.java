/*
 * Shows a user's cars, one friend_car_item row each, with plate, nickname, complaint and violation
 * counts, and a brand image. StringUtils.getBrandBitmap builds that image from the car's brand and
 * model ids, the JSON strings handed to the constructor and the ACache instance.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.StringUtils;

import java.util.List;

public class ListFriendCarAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Context context;
	private List<Car> carList;
	/**
	 * These JSON strings are not read here; they are only passed on to StringUtils.getBrandBitmap
	 * for each row.
	 */
	private String brandJsonStr;
	private String modelListJsonStr;
	private String modelMapJsonStr;
	private ACache mCache;
	
	public ListFriendCarAdapter(Context context, List<Car> data,
			String brandJsonStr,String modelListJsonStr) {
		this.context = context;
		this.carList = data;
		this.brandJsonStr = brandJsonStr;
		this.modelListJsonStr = modelListJsonStr;
		mCache = ACache.get(context);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return carList.size();
	}

	@Override
	public Object getItem(int position) {
		return carList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Car car = carList.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.friend_car_item, null);
			viewHolder.car_no = (TextView) convertView.findViewById(R.id.car_no);
			viewHolder.plate = (TextView) convertView.findViewById(R.id.plate);
			viewHolder.chepm_count = (TextView) convertView.findViewById(R.id.chepm_count);
			viewHolder.violation_count = (TextView) convertView.findViewById(R.id.violation_count);
			viewHolder.iv_brand = (ImageView) convertView.findViewById(R.id.iv_brand);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder)convertView.getTag();
		}
		viewHolder.car_no.setText(car.getCar_no());
		viewHolder.plate.setText(car.getNickname());
		// Each count is printed with a fixed label, so 3 complaints shows as "3 投诉".
		viewHolder.chepm_count.setText(car.getChepin_count() + " 投诉");
		viewHolder.violation_count.setText(car.getViolation_count() + " 违章");

		int brandId = car.getBrand_id();
		int modelId = car.getModel_id();
		// The bitmap is rebuilt on every getView call, including for recycled rows, with no cache
		// kept in the adapter.
		Bitmap bitmap = StringUtils.getBrandBitmap(context, mCache, brandId, modelId,
				modelListJsonStr, brandJsonStr, modelMapJsonStr);
		viewHolder.iv_brand.setImageBitmap(bitmap);
		return convertView;
	}

	private class ViewHolder {
		private TextView car_no;
		private TextView plate;
		private TextView chepm_count;
		private TextView violation_count;
		private ImageView iv_brand;
	}
}
