/*
 * Shows a fixed list of type names and returns the tapped one as "data" with RESULT_OK. The back
 * button closes the screen without a result.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 选择车品类型，结果 "data" 为类型名。
 */
public class ActivityOffencesType extends Activity {
	/**
	 * The array order is the row order. The click position indexes this array directly, which
	 * works because the adapter is built from it.
	 */
	private static final String[] TYPES = { "违章行车", "违章停车", "闯红灯", "随意变道", "占用应急车道",
			"乱鸣喇叭", "滥用远光灯", "车窗抛物", "开车打电话", "其他" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offences_type);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView lv_type = (ListView) findViewById(R.id.lv_type);
		lv_type.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, TYPES));
		lv_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Intent.putExtra returns the intent itself, so the result can be built inline.
				setResult(RESULT_OK, new Intent().putExtra("data", TYPES[position]));
				finish();
			}
		});
	}
}
