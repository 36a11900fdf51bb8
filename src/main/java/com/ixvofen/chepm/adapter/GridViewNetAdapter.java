/*
 * Each cell's root view is an ImageView, loaded asynchronously from the picture service by its
 * key. A placeholder shows during loading, for an empty key and on error. The key list is held by
 * reference, and the cell count follows its size.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixvofen.chepm.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 九宫格显示网络图片：每格是图片服务器上 key 对应的缩略图，格子本身就是 ImageView
 */
public class GridViewNetAdapter extends BaseAdapter {
	private List<String> keyList;
	private GridView mGridView;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public GridViewNetAdapter(Context context, List<String> keyList, GridView mGridView) {
		this.keyList = keyList;
		this.mGridView = mGridView;
		inflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_bg_9)
				.showImageForEmptyUri(R.drawable.pic_bg_9)
				.showImageOnFail(R.drawable.pic_bg_9).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return keyList.size();
	}

	@Override
	public Object getItem(int position) {
		return keyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against parent without attaching, so layout params come from the grid. The
			// layout's root must be an ImageView for the cast below.
			convertView = inflater.inflate(R.layout.gridview_net_item, parent, false);
		}
		// Asks for a 200 by 200 version of the key. Recycled cells are reloaded on every bind.
		ImageLoader.getInstance().displayImage("http://app-server.example/picsrv/show.php?key="
				+ keyList.get(position) + "&w=200&h=200&p=wh", (ImageView) convertView, options);
		return convertView;
	}
}
