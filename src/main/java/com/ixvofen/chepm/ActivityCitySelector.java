/*
 * A two-level picker over the local area database. It first lists provinces, then that province's
 * cities, and a city tap returns the city's name, code and coordinates with RESULT_OK.
 * provinceItem doubles as the mode flag: null means provinces are showing, non-null holds the
 * current city list. Back from the city level returns to provinces instead of closing.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvofen.chepm.adapter.ProvinceAdapter;
import com.ixvofen.chepm.bean.AreaCityItem;
import com.ixvofen.chepm.bean.AreaProvinceItem;
import com.ixvofen.chepm.db.MyDatabase;
import com.ixvofen.chepm.utils.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 先选省份，再选城市。结果 "city"、"cityCode"、"lat"、"lng"（均为字符串）。
 */
public class ActivityCitySelector extends Activity implements AdapterView.OnItemClickListener {
	private ListView lv_city;
	private TextView tv_title;
	private MyDatabase myDB;
	private List<String> provinceList;
	private AreaProvinceItem provinceItem; // 显示省份时为 null

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_selector);
		tv_title = (TextView) findViewById(R.id.tv_title);
		lv_city = (ListView) findViewById(R.id.lv_city);
		lv_city.setOnItemClickListener(this);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routed through onBackPressed, so the on-screen back button also steps from
				// cities back to provinces.
				onBackPressed();
			}
		});
		myDB = new MyDatabase(this);
		// Loaded once. showProvinces reuses this list each time the user steps back.
		provinceList = myDB.getProvinces();
		showProvinces();
	}

	private void showProvinces() {
		provinceItem = null;
		tv_title.setText("选择省份");
		lv_city.setAdapter(new ProvinceAdapter(this, provinceList));
	}

	@Override
	public void onBackPressed() {
		if (provinceItem != null) {
			showProvinces();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (provinceItem == null) {
			List<AreaCityItem> cityList = myDB.getCityList(provinceList.get(position));
			// Sorted with PinyinComparator before the names are extracted. The rows shown and
			// provinceItem's list therefore share one order.
			Collections.sort(cityList, new PinyinComparator());
			provinceItem = new AreaProvinceItem();
			provinceItem.setAreaList(cityList);
			List<String> names = new ArrayList<String>();
			for (AreaCityItem item : cityList) {
				names.add(item.getCity_name());
			}
			tv_title.setText(provinceList.get(position));
			lv_city.setAdapter(new ProvinceAdapter(this, names));
		} else {
			// position indexes the sorted list saved in provinceItem, which matches the row shown.
			AreaCityItem city = provinceItem.getAreaList().get(position);
			Intent intent = new Intent();
			intent.putExtra("city", city.getCity_name());
			intent.putExtra("cityCode", city.getCity_code());
			intent.putExtra("lat", city.getLat());
			intent.putExtra("lng", city.getLng());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
