/*
 * Adds nothing to GridViewNetAdapter. It passes its arguments straight through, taking a
 * GridViewNoScroll as the grid.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;

import com.ixvofen.chepm.view.GridViewNoScroll;

import java.util.List;

/**
 * 车品详情的多图九宫格，与 GridViewNetAdapter 相同
 */
public class GridViewChePMDetailAdapter extends GridViewNetAdapter {

	public GridViewChePMDetailAdapter(Context context, List<String> keyList, GridViewNoScroll gridView) {
		super(context, keyList, gridView);
	}
}
