/*
 * A grid of local images where each tap toggles a pick. New picks plus the images the calling page
 * already holds may total at most nine. Paths already attached show as checked and ignore taps.
 * After every change the grid redraws, and the listener, if set, is told so the caller can read
 * getSelectItems.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixvofen.chepm.ActivityChePMPost;
import com.ixvofen.chepm.ActivityImagePost;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.utils.UIHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册图片九宫格：点一格选中或取消，连同调用页已有的图片最多 9 张
 */
public class ImageGroupChildAdapter extends BaseAdapter {
	private Context context;
	private List<String> pathList;
	private GridView mGridView;
	// 调用页（from 1 发车品、2 发图片）已经选好的图片，显示为选中且不能再选
	private List<String> attachedList;
	// 本页新选中的图片
	private ArrayList<String> selectItems = new ArrayList<String>();
	private OnCheckBoxClickListener listener;
	private LayoutInflater inflater;

	public interface OnCheckBoxClickListener {
		void onCheckBoxCheck();
	}

	/**
	 * from chooses whose static uriList counts as attached. Any other value leaves attachedList
	 * null, so nothing is pre-checked and up to nine new picks are allowed.
	 */
	public ImageGroupChildAdapter(Context context, List<String> pathList, GridView mGridView, int from) {
		this.context = context;
		this.pathList = pathList;
		this.mGridView = mGridView;
		if (from == 1) {
			attachedList = ActivityChePMPost.uriList;
		} else if (from == 2) {
			attachedList = ActivityImagePost.uriList;
		}
		inflater = LayoutInflater.from(context);
	}

	public void setOnCheckBoxClickListener(OnCheckBoxClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the live list, not a copy, so later taps change what the caller holds.
	 */
	public List<String> getSelectItems() {
		return selectItems;
	}

	@Override
	public int getCount() {
		return pathList.size();
	}

	@Override
	public Object getItem(int position) {
		return pathList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.image_group_child_item, parent, false);
		}
		final String path = pathList.get(position);
		// contains compares paths by string equality.
		final boolean attached = attachedList != null && attachedList.contains(path);
		// The paths are local files, so the file scheme is prefixed for ImageLoader.
		ImageLoader.getInstance().displayImage("file://" + path,
				(ImageView) convertView.findViewById(R.id.iv_child_image));
		((CheckBox) convertView.findViewById(R.id.cb_child_select))
				.setChecked(attached || selectItems.contains(path));
		// A new listener is set on every bind, so it captures this row's path and attached flag.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (attached) {
					return;
				}
				int attachedCount = attachedList == null ? 0 : attachedList.size();
				if (selectItems.contains(path)) {
					selectItems.remove(path);
				} else if (selectItems.size() + attachedCount < 9) {
					selectItems.add(path);
				} else {
					UIHelper.ToastMessage(context, "最多只能选择9张图片");
					return;
				}
				// Redraws the grid so each checkbox shows the new selection.
				notifyDataSetChanged();
				if (listener != null) {
					listener.onCheckBoxCheck();
				}
			}
		});
		return convertView;
	}
}
