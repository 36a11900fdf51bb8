/*
 * Adapter for a car-brand list that starts empty and grows through addObject. Each row shows the
 * brand name and a logo decoded from assets under brandImage/. setSelectItem records the selected
 * row, which gets the avatar drawable as its background while other rows get the common one.
 * setSelectItem also pushes the index onto the front of positionList, and getView compares the
 * first element of positionList with the row index.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.bean.CarBrand;
import com.ixvofen.chepm.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CarBrandNormalAdapter extends BaseAdapter {
	private Context context;
	private List<CarBrand> list;
	/**
	 * Indices added by addObject and setSelectItem, with the newest at index 0.
	 */
	private List<Integer> positionList;
	private LayoutInflater inflater;
	/**
	 * -1 means no row is selected.
	 */
	private int selectItem = -1;

	public CarBrandNormalAdapter(Context context) {
		this.context = context;
		list = new ArrayList<CarBrand>();
		positionList = new ArrayList<Integer>();
		inflater = LayoutInflater.from(context);
	}

	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Brands are appended at the end while indices are inserted at the front; an existing [5] plus
	 * [1, 2] becomes [1, 2, 5].
	 */
	public void addObject(List<CarBrand> mList, List<Integer> mPositionList) {
		list.addAll(mList);
		positionList.addAll(0, mPositionList);
		notifyDataSetChanged();
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
		// Each call prepends to the list, so selecting 3 and then 7 leaves [7, 3, ...].
		positionList.add(0, selectItem);
		notifyDataSetChanged();
		// After notifying a change, this also marks the current data as invalid to the attached
		// view.
		notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		CarBrand carBrand = (CarBrand) getItem(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.brand_normal_item, null);
			viewHolder.text = (TextView) convertView.findViewById(R.id.movie_text);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.movie_image);
			viewHolder.ll_brand_normal = (LinearLayout) convertView.findViewById(R.id.ll_brand_normal);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// try-with-resources closes the asset stream even if reading fails. An IOException is only
		// printed, so a recycled row keeps whatever image it showed before.
		try (InputStream is = context.getResources().getAssets().open("brandImage/" + carBrand.getLogo())) {
			ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
			byte[] buff = new byte[100];
			int rc;
			// Copies the asset in 100-byte chunks until read returns -1 at end of stream.
			while ((rc = is.read(buff, 0, 100)) > 0) {
				swapStream.write(buff, 0, rc);
			}
			byte[] in2b = swapStream.toByteArray();
			Bitmap bitmap = ImageUtils.Bytes2Bimap(in2b);
			viewHolder.image.setImageBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (positionList.size() > 0) {
			if (positionList.get(0).intValue() == position) {

			}
		}
		// Rows are highlighted only by matching selectItem, not by the contents of positionList.
		if (selectItem == position) {
			viewHolder.ll_brand_normal.setBackgroundResource(R.drawable.avatar);
		} else {
			viewHolder.ll_brand_normal.setBackgroundResource(R.drawable.brand_list_common_st);
		}

		viewHolder.text.setText(carBrand.getBrand_name());
		return convertView;
	}

	private class ViewHolder {
		private ImageView image;
		private TextView text;
		private LinearLayout ll_brand_normal;
	}
}
