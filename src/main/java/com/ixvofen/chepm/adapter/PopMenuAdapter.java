/*
 * Turns two parallel lists, texts and drawable resource ids, into menu rows where row i shows the
 * icon at imageList i beside the text at itemList i.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvofen.chepm.R;

import java.util.List;

/**
 * 弹出菜单：每行一个图标和一段文字
 */
public class PopMenuAdapter extends BaseAdapter {
	private List<String> itemList;
	/**
	 * itemList sets the row count, so imageList must have at least as many entries or getView
	 * throws on the later rows.
	 */
	private List<Integer> imageList;
	private LayoutInflater inflater;

	public PopMenuAdapter(Context context, List<String> itemList, List<Integer> imageList) {
		this.itemList = itemList;
		this.imageList = imageList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns the row's text, not its icon id.
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Both icon and text are set on every call, so a recycled row shows no stale content.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pop_menu_list_item, null);
		}
		((ImageView) convertView.findViewById(R.id.iv_pop_menu_icon)).setImageResource(imageList.get(position));
		((TextView) convertView.findViewById(R.id.tv_pop_menu_text)).setText(itemList.get(position));
		return convertView;
	}
}
