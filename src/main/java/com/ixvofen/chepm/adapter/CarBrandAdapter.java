/*
 * List adapter for car brands grouped by caption. Each row shows the brand name and a logo decoded
 * from the app's assets under brandImage/. A row shows its caption as a header only when it is the
 * first row of its group. A section is the char code of a caption's first character, and getView
 * compares getPositionForSection with the row index to decide whether to show the header.
 * setSelectItem gives one row a highlighted background.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.bean.CarBrand;
import com.ixvofen.chepm.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CarBrandAdapter extends BaseAdapter implements SectionIndexer {

	private List<CarBrand> carBrandList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectItem = -1;

	public CarBrandAdapter(Context mcontext, List<CarBrand> carBrandList) {
		this.context = mcontext;
		this.carBrandList = carBrandList;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Stores the caller's list reference and redraws the list.
	 */
	public void updateListView(List<CarBrand> carBrandList) {
		this.carBrandList = carBrandList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.carBrandList.size();
	}

	@Override
	public Object getItem(int position) {
		return carBrandList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Does not notify the list, so the highlight appears the next time rows are redrawn.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		CarBrand carBrand = carBrandList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.car_brand_item, null);
			viewHolder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			viewHolder.tv_brand_name = (TextView) convertView.findViewById(R.id.tv_brand_name);
			viewHolder.iv_brand_avatar = (ImageView) convertView.findViewById(R.id.iv_brand_avatar);
			viewHolder.ll_brand = (LinearLayout) convertView.findViewById(R.id.ll_brand);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (position == selectItem) {
			viewHolder.ll_brand.setBackgroundResource(R.drawable.brand_list_item_st);
		} else {
			viewHolder.ll_brand.setBackgroundResource(R.drawable.brand_list_item_bg);
		}
		// For captions "A", "A", "B", rows 0 and 2 show a header, and row 1 hides it because
		// getPositionForSection('A') returns 0.
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			viewHolder.catalog.setVisibility(View.VISIBLE);
			viewHolder.catalog.setText(carBrand.getCaption());
		} else {
			viewHolder.catalog.setVisibility(View.GONE);
		}
		viewHolder.tv_brand_name.setText(carBrand.getBrand_name());
		InputStream is;
		try {
			is = context.getResources().getAssets().open("brandImage/" + carBrand.getLogo());
			int rc = 0;
			ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
			byte[] buff = new byte[100];
			// Copies the asset in 100-byte chunks until read returns -1 at end of stream.
			while ((rc = is.read(buff, 0, 100)) > 0) {
				swapStream.write(buff, 0, rc);
			}
			byte[] in2b = swapStream.toByteArray();
			Bitmap bitmap = ImageUtils.Bytes2Bimap(in2b);
			viewHolder.iv_brand_avatar.setImageBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		public TextView catalog;
		public TextView tv_brand_name;
		public ImageView iv_brand_avatar;
		public LinearLayout ll_brand;
	}

	@Override
	public int getPositionForSection(int section) {
		// A linear scan that returns the first index whose upper-cased caption starts with the
		// section character, or -1 if none does. An empty caption throws at charAt(0).
		for (int i = 0; i < getCount(); i++) {
			String sortStr = carBrandList.get(i).getCaption();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the first character of the caption as its int code; for a caption such as "B"
		// this is 66.
		return carBrandList.get(position).getCaption().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}

}
