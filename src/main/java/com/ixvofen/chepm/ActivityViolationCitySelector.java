/*
 * Lets the user pick a city from a two-level list and return it to the caller. onCreate binds the
 * views, then initData reads the bundled asset, parses its "result" array into ViolationCity
 * groups and gives them to the expandable list. A child click sends back that city's code and name
 * with result code 111 and closes the screen. The back button closes it without setting a result.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.ExpandableListViewAdapter;
import com.ixvofen.chepm.bean.ViolationCity;
import com.ixvofen.chepm.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityViolationCitySelector extends Activity implements
		ExpandableListView.OnChildClickListener, View.OnClickListener {

	private ExpandableListView exListView;
	private List<ViolationCity> violationCityList;
	private Button bt_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_violation_city_selecter);
		this.initView();
		this.initData();
	}

	private void initData() {
		InputStream is;
		try {
			is = this.getResources().getAssets().open("violation/weizhang.txt");
			String jsonStr = StringUtils.toConvertString(is);
			try {
				JSONObject JSONObj = new JSONObject(jsonStr);
				// The asset wraps the city groups in a "result" field, so only that inner array is
				// handed to fastjson.
				jsonStr = JSONObj.getString("result");
				violationCityList = JSON.parseArray(jsonStr,
						ViolationCity.class);
				ExpandableListViewAdapter adapter = new ExpandableListViewAdapter(
						getApplicationContext(), violationCityList);
				// The adapter is only attached after both reads succeed, so if either fails the
				// list stays empty and no child click can reach violationCityList.
				exListView.setAdapter(adapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		exListView = (ExpandableListView) this
				.findViewById(R.id.expandableListView);
		bt_back = (Button) this.findViewById(R.id.bt_back);

		exListView.setOnChildClickListener(this);
		bt_back.setOnClickListener(this);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Intent intent = new Intent();
		// Group and child positions index the same list that was given to the adapter, so a click
		// on group 2, child 5 reads violationCityList.get(2).getCitys().get(5).
		intent.putExtra("cityCode", violationCityList.get(groupPosition)
				.getCitys().get(childPosition).getCity_code());
		intent.putExtra("cityName", violationCityList.get(groupPosition)
				.getCitys().get(childPosition).getCity_name());
		// Callers expect result code 111 together with the cityCode and cityName extras.
		setResult(111, intent);
		finish();
		return false;
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
