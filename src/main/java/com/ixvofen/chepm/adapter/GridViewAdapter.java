package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.view.MyImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {

	private List<String> urlList;
	private LayoutInflater inflater;
	private GridView mGridView;
	private Point mPoint = new Point(0, 0);// 用来封装ImageView的宽和高的对象

	public GridViewAdapter(Context context, List<String> urlList, GridView mGridView) {
		this.urlList = urlList;
		this.mGridView = mGridView;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Leaves room for the add cell below nine paths, so 3 paths give 4 cells and 9 paths give
		// exactly 9.
		return urlList.size() < 9 ? urlList.size() + 1 : urlList.size();
	}

	@Override
	public Object getItem(int position) {
		// With nine paths every position is an image; otherwise position == size returns the
		// marker string "button" for the add cell.
		return urlList.size() == 9 ? urlList.get(position)
				: (position < urlList.size() ? urlList.get(position) : "button");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		String path = null;
		// path stays null for the trailing add cell, where position equals the list size.
		if (urlList != null && urlList.size() != position) {
			path = urlList.get(position);
		}
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.gridview_item_chepm_post, null);
			viewHolder.imageView = (MyImageView) convertView.findViewById(R.id.iv_gridview);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled cell is reset to the add-picture image before rebinding, so a cell that
			// showed a photo doesn't keep it while a new one loads.
			viewHolder.imageView.setImageResource(R.drawable.chepmpost_addpic);
		}

		// Every cell writes into the same mPoint, so it holds whichever cell was measured last.
		viewHolder.imageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
			@Override
			public void onMeasureSize(int width, int height) {
				mPoint.set(width, height);
			}
		});

		if (position < urlList.size()) {
			// The path is also stored as the image view's tag, overwriting the view's tag for the
			// cell.
			viewHolder.imageView.setTag(path);
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage("file://" + path, viewHolder.imageView);
		} else {
			// The add cell gets the add-picture drawable as its background, while the image
			// content stays as reset above.
			viewHolder.imageView.setBackgroundResource(R.drawable.chepmpost_addpic);
		}

		return convertView;
	}

	public class ViewHolder {
		public MyImageView imageView;
	}
}
