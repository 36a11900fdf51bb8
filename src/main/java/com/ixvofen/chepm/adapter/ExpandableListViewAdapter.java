/*
 * A two-level adapter over province entries, each holding its cities. Group and child positions
 * index straight into list and into getCitys. Ids are plain positions and are declared unstable.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ixvofen.chepm.bean.ViolationCity;

import java.util.List;

/**
 * 违章查询城市：组是省份，子项是该省的城市。
 */
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {
	private List<ViolationCity> list;
	private LayoutInflater inflater;

	public ExpandableListViewAdapter(Context context, List<ViolationCity> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// getCitys must be non-null for every province, since its size is read here.
		return list.get(groupPosition).getCitys().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getCitys().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups. Because hasStableIds is false, the list does not rely on
		// them.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Both platform row layouts have a TextView as their root, so convertView is cast
			// directly.
			convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView).setText(list.get(groupPosition).getProvince());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(list.get(groupPosition).getCitys().get(childPosition).getCity_name());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every city row is selectable, so the list reports child clicks.
		return true;
	}
}
