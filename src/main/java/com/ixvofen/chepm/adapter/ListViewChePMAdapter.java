/*
 * Shows each post's plate number and description from the chepm_item layout, caching the two
 * TextViews in a ListItemView tag so recycled rows skip findViewById.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.bean.ChePM;

import java.util.List;

public class ListViewChePMAdapter extends BaseAdapter {
	private List<ChePM> chePMList;
	private Context context;
	private LayoutInflater inflater;

	public ListViewChePMAdapter(Context context, List<ChePM> data) {
		this.context = context;
		this.chePMList = data;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return chePMList.size();
	}

	/**
	 * It returns null for every position, so callers cannot get the post back through getItem; use
	 * the list passed to the constructor instead.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.chepm_item, null);
			listItemView = new ListItemView();
			listItemView.car_no = (TextView) convertView
					.findViewById(R.id.car_no);
			listItemView.chepm_detail = (TextView) convertView
					.findViewById(R.id.chepm_detail);
			convertView.setTag(listItemView);
		}  else {  
			listItemView = (ListItemView)convertView.getTag();  
        }  

		// The post is fetched after the holder is settled, so new and recycled rows are filled the
		// same way.
		ChePM chePM = chePMList.get(position);
		listItemView.car_no.setText(chePM.getCar_no());
		listItemView.chepm_detail.setText(chePM.getDetail());
		
		return convertView;
	}

	public static class ListItemView { // 自定义控件集合
		public TextView car_no; // 车牌号码
		public TextView chepm_detail; // 车披描述
	}
		
}
