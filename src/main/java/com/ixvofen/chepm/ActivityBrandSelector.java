/*
 * Shows car brands parsed from two asset files and lets the user pick either a brand or one of its
 * models, returning the choice with result code 111. onCreate parses the brand list and a map of
 * models keyed by brand id. It then fills the A–Z list and a row of common brands. The common row
 * is handed the same model list, model panel, confirm button and this activity. onItemClick arms
 * the confirm button for the tapped brand and, if that brand has models, shows them. Picking a
 * model finishes at once.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.CarBrandAdapter;
import com.ixvofen.chepm.adapter.CarBrandModelAdapter;
import com.ixvofen.chepm.adapter.CarBrandNormalAdapter;
import com.ixvofen.chepm.bean.CarBrand;
import com.ixvofen.chepm.bean.CarBrandModel;
import com.ixvofen.chepm.bean.CarBrandModelMap;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.view.BrandNormalLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择品牌/车型：上方常用品牌，下方 A-Z 品牌列表，选中品牌后右侧滑出车型列表。
 * 结果码 111，"data" 为品牌名或 "厂商-车型"，"brandId"，选了车型时还有 "modelId"。
 * extra "showButton"（默认 true）为 false 时不能只选品牌。
 */
public class ActivityBrandSelector extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Static, so other code can read the last chosen brand id after this activity ends. It is set
	 * just before each result is sent.
	 */
	public static int brandId;
	/**
	 * Matched by exact name against brand_name. A name with no match in the assets simply does not
	 * appear in the top row.
	 */
	private static final String[] NORMAL_BRANDS = { "大众", "丰田", "本田", "别克", "日产", "现代", "福特", "奥迪" };
	private List<CarBrand> carBrandList;
	private CarBrandModelMap map;
	private CarBrandAdapter adapter;
	private ListView lv_model;
	private View ll_model;
	private Button bt_confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand_selector);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_model = (ListView) findViewById(R.id.lv_model);
		ll_model = findViewById(R.id.ll_model);
		bt_confirm = (Button) findViewById(R.id.bt_confirm);
		// Confirm stays inert until a brand is tapped. onItemClick then makes it clickable and
		// gives it a handler.
		bt_confirm.setClickable(false);
		// When the caller passes showButton false the button is gone, so only a model pick can end
		// the activity with a result.
		bt_confirm.setVisibility(getIntent().getBooleanExtra("showButton", true) ? View.VISIBLE : View.GONE);
		try {
			// Both assets are read whole into strings and parsed with fastjson.
			carBrandList = JSON.parseArray(StringUtils.toConvertString(getAssets().open("car_brands.txt")), CarBrand.class);
			map = JSON.parseObject(StringUtils.toConvertString(getAssets().open("car_models.txt")), CarBrandModelMap.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		adapter = new CarBrandAdapter(this, carBrandList);
		ListView lv_brand = (ListView) findViewById(R.id.lv_brand);
		lv_brand.setAdapter(adapter);
		lv_brand.setOnItemClickListener(this);

		// 常用品牌
		List<CarBrand> normalList = new ArrayList<CarBrand>();
		List<Integer> positionList = new ArrayList<Integer>();
		// The outer loop over NORMAL_BRANDS keeps the top row in this fixed order, not the asset
		// order. positionList holds each match's index in carBrandList, side by side with
		// normalList. A brand name appearing twice in the assets would be added twice.
		for (String name : NORMAL_BRANDS) {
			for (int i = 0; i < carBrandList.size(); i++) {
				if (name.equals(carBrandList.get(i).getBrand_name())) {
					normalList.add(carBrandList.get(i));
					positionList.add(i);
				}
			}
		}
		CarBrandNormalAdapter normalAdapter = new CarBrandNormalAdapter(this);
		normalAdapter.addObject(normalList, positionList);
		((BrandNormalLayout) findViewById(R.id.brand_normal)).setAdapter(normalAdapter, lv_model, ll_model, this, bt_confirm);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes carBrandList directly, since the adapter shows that same list.
		final CarBrand carBrand = carBrandList.get(position);
		adapter.setSelectItem(position);
		adapter.notifyDataSetChanged();
		bt_confirm.setClickable(true);
		bt_confirm.setText("确定");
		bt_confirm.setBackgroundResource(R.drawable.button_reg_select);
		// The listener is replaced on every tap, so confirm always returns the brand tapped last.
		bt_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.putExtra("data", carBrand.getBrand_name());
				mIntent.putExtra("brandId", carBrand.getId());
				// This path sends only the brand name as "data", with no modelId extra.
				brandId = carBrand.getId();
				setResult(111, mIntent);
				finish();
			}
		});
		// Models are looked up by brand id. A brand with no models hides the panel, leaving
		// confirm as the only way out.
		final List<CarBrandModel> modelList = map.getModels().get(carBrand.getId());
		if (modelList == null || modelList.size() == 0) {
			ll_model.setVisibility(View.GONE);
			return;
		}
		lv_model.setAdapter(new CarBrandModelAdapter(this, modelList));
		ll_model.setVisibility(View.VISIBLE);
		lv_model.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CarBrandModel model = modelList.get(position);
				Intent mIntent = new Intent();
				// For example, factory X and model Y give "X-Y".
				mIntent.putExtra("data", model.getFactory() + "-" + model.getModel_name());
				mIntent.putExtra("brandId", carBrand.getId());
				mIntent.putExtra("modelId", model.getId());
				// Here brandId comes from the model's own brand_id, while the extra uses the
				// tapped brand's id.
				brandId = model.getBrand_id();
				setResult(111, mIntent);
				finish();
			}
		});
	}
}
