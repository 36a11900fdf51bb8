/*
 * Hosts three tabbed pages in one container, and swaps a newly built fragment in whenever the
 * checked radio button changes. onCreate checks the first tab, which fires onCheckedChanged and
 * puts the first page on screen.
 */
package com.ixvofen.chepm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import com.ixvofen.chepm.fragment.FragmentChepmCollect;
import com.ixvofen.chepm.fragment.FragmentChepmFollowCar;
import com.ixvofen.chepm.fragment.FragmentChepmMy;

/**
 * 我的车品：用标签在 我的吐槽、我的收藏、关注车辆 三个页面间切换
 */
public class ActivityChepmCompositePageNew extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chepm_composite_page_new);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RadioGroup rg_tab = (RadioGroup) findViewById(R.id.rg_chepm_tab);
		rg_tab.setOnCheckedChangeListener(this);
		// This check runs after the listener is attached, which is what loads the first fragment.
		rg_tab.check(R.id.rb_tab_my);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id other than the collect and follow tabs falls to the default page. Every switch
		// builds a new fragment, so a page's state is not kept across tab changes.
		Fragment fragment;
		switch (checkedId) {
		case R.id.rb_tab_collect:
			fragment = new FragmentChepmCollect();
			break;
		case R.id.rb_tab_follow:
			fragment = new FragmentChepmFollowCar();
			break;
		default:
			fragment = new FragmentChepmMy();
			break;
		}
		// 三个页面都用 getActivity().findViewById 找自己的控件（如同名的 ll_progress），所以一次只放一个
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fl_chepm_content, fragment).commit();
	}
}
