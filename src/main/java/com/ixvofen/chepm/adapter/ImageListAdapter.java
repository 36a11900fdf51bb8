/*
 * Feeds a ListView with one row per ImageFolderBean. getCount sizes the list, and getView inflates
 * or reuses a row, loads the folder's top image through the shared ImageLoader and fills in the
 * name and count text. The adapter keeps the caller's list itself rather than a copy, so it reads
 * whatever the list holds each time a row is drawn.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.bean.ImageFolderBean;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 相册文件夹列表：封面、文件夹名、图片张数（没有图片时列表为 null）
 */
public class ImageListAdapter extends BaseAdapter {
	private List<ImageFolderBean> folderList;
	private ListView mListView;
	private LayoutInflater inflater;

	public ImageListAdapter(Context context, List<ImageFolderBean> folderList, ListView mListView) {
		this.folderList = folderList;
		this.mListView = mListView;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Returning 0 for a null list keeps the ListView from calling getItem or getView, which
		// index the list without a null check.
		return folderList == null ? 0 : folderList.size();
	}

	@Override
	public Object getItem(int position) {
		return folderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; the cover, name and count are all set again below, so
		// nothing from its previous folder is left.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.image_folder_list_item, null);
		}
		ImageFolderBean folder = folderList.get(position);
		ImageLoader.getInstance().displayImage("file://" + folder.getTopImagePath(),
				(ImageView) convertView.findViewById(R.id.iv_folder_cover));
		((TextView) convertView.findViewById(R.id.tv_folder_name)).setText(folder.getFolderName());
		((TextView) convertView.findViewById(R.id.tv_folder_count)).setText(folder.getImageCounts() + "张");
		return convertView;
	}
}
