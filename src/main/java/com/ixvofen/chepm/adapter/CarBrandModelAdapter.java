/*
 * ListView adapter that shows one model name per row from the CarBrandModel list given to the
 * constructor. The adapter keeps that list by reference rather than copying it, so changes to it
 * appear after notifyDataSetChanged.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.bean.CarBrandModel;

import java.util.List;

public class CarBrandModelAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<CarBrandModel> carBrandModelList;
	/**
	 * Holds the item for the row getView built most recently; each call overwrites it.
	 */
	private CarBrandModel carBrandModel;

	public CarBrandModelAdapter(Context context, List<CarBrandModel> carBrandModelList) {
		this.context = context;
		this.carBrandModelList = carBrandModelList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.carBrandModelList.size();
	}

	@Override
	public Object getItem(int position) {
		return carBrandModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		carBrandModel = carBrandModelList.get(position);
		// Inflates a new row only when no recycled view is offered; otherwise it reuses the
		// ViewHolder kept in the view's tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.car_brand_model_item, null);
			viewHolder.tv_car_brand_model = (TextView) convertView.findViewById(R.id.tv_car_brand_model);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tv_car_brand_model.setText(carBrandModel.getModel_name());
		return convertView;
	}

	private class ViewHolder {
		public TextView tv_car_brand_model;
	}
}
