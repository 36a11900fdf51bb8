/*
 * Each page is built on demand: paths is sliced, and the slice is wrapped in a six-column grid.
 * The grid itself is returned as the page key, which is why isViewFromObject compares by identity
 * and destroyItem removes that same view.
 */
package com.ixvofen.chepm.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * 表情弹窗的三页：表情路径平均分到三页，每页一个 GridView(EmoticonsGridAdapter)，
 * 第 0 页显示表情图片，其余页显示文字。
 */
public class EmoticonsPagerAdapter extends PagerAdapter {

	private static final int PAGES = 3;

	private final Activity mActivity;
	private final ArrayList<String> paths;
	private final EmoticonsGridAdapter.KeyClickListener mListener;

	public EmoticonsPagerAdapter(Activity activity, ArrayList<String> paths,
			EmoticonsGridAdapter.KeyClickListener listener) {
		this.mActivity = activity;
		this.paths = paths;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		return PAGES;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Ceiling division. For example, 20 paths give perPage 7, so the pages hold indices 0–6,
		// 7–13 and 14–19.
		int perPage = (paths.size() + PAGES - 1) / PAGES;
		// Both ends are clamped to the list size. With one path, perPage is 1, and pages 1 and 2
		// get empty slices rather than an exception.
		int from = Math.min(paths.size(), position * perPage);
		int to = Math.min(paths.size(), from + perPage);
		GridView grid = new GridView(mActivity);
		grid.setNumColumns(6);
		// The slice is copied into a new list, so each grid's items stand apart from paths. The
		// page index is passed on to the grid adapter.
		grid.setAdapter(new EmoticonsGridAdapter(mActivity, new ArrayList<String>(paths.subList(from, to)),
				position, mListener));
		container.addView(grid);
		return grid;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
