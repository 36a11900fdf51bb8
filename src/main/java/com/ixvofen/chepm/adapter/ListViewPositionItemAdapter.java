/*
 * Shows nearby points of interest as rows of titles and marks one row with a check view. getView
 * reads the first element of the shared selection list on every call, so changing that element in
 * the caller's list and redrawing moves the mark.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.ixvofen.chepm.R;

import java.util.List;

/**
 * 附近地点列表：地点名，选中的一行打勾。selection 的第一个元素是最近选中的行，-1 表示没有
 */
public class ListViewPositionItemAdapter extends BaseAdapter {
	private List<PoiItem> poiItems;
	/**
	 * Only element 0 is read; the list must hold at least one element or getView throws.
	 */
	private List<Integer> selection;
	private String district;
	private ListView mListView;
	private LayoutInflater inflater;

	public ListViewPositionItemAdapter(Context context, List<PoiItem> poiItems, List<Integer> selection,
			String district, ListView mListView) {
		this.poiItems = poiItems;
		this.selection = selection;
		this.district = district;
		this.mListView = mListView;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return poiItems.size();
	}

	@Override
	public Object getItem(int position) {
		return poiItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.position_list_item, null);
		}
		((TextView) convertView.findViewById(R.id.tv_position_title)).setText(poiItems.get(position).getTitle());
		// The Integer is unboxed before the comparison, so values are compared. With selection
		// [3], row 3 gets VISIBLE and every other row INVISIBLE; setting it on every call clears a
		// mark left on a recycled row, and INVISIBLE rather than GONE keeps the row's layout the
		// same whether or not it is checked.
		convertView.findViewById(R.id.tv_position_check)
				.setVisibility(selection.get(0) == position ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
