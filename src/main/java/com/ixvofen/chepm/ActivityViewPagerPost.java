/*
 * Opens a full-screen pager over the string array passed as the "data" extra and starts at the
 * "position" extra, or at the first page when that is absent. Each page comes from the pager
 * adapter built over that array.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.ixvofen.chepm.adapter.ViewPagerOperateNativeAdapter;
import com.ixvofen.chepm.view.HackyViewPager;

public class ActivityViewPagerPost extends Activity{
	private ViewPager  mViewPager;
	private static String[] evidences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mViewPager = new HackyViewPager(this);
		setContentView(mViewPager);
		evidences = getIntent().getStringArrayExtra("data");
		ViewPagerOperateNativeAdapter adapter = new ViewPagerOperateNativeAdapter(getApplicationContext(), evidences,mViewPager);
		mViewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// A position outside the array's range is left to ViewPager to handle.
		int position = getIntent().getIntExtra("position", 0);
		mViewPager.setCurrentItem(position);
	}
	
	

}
