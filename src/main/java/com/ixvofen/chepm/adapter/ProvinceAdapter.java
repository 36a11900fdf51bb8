/*
 * Lists province names as plain text rows, with getItem returning the name string at that
 * position.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvofen.chepm.R;

import java.util.List;

public class ProvinceAdapter extends BaseAdapter {
	private List<String> provList;

	private Context context;

	private LayoutInflater inflater;

	public ProvinceAdapter(Context context, List<String> provinceList) {
		this.context = context;
		this.provList = provinceList;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return provList.size();
	}

	public Object getItem(int position) {
		return provList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final String province = provList.get(position);
		// convertView is ignored, so every call inflates a new province_item row instead of
		// reusing a scrolled-off one.
		View view = inflater.inflate(R.layout.province_item, null);
		TextView tv_province = (TextView) view.findViewById(R.id.province);
		tv_province.setText(province);
		return view;
	}
}
