/*
 * A title-less activity with two buttons. Either tap returns RESULT_OK with the chosen gender text
 * under the "data" extra and closes.
 */
package com.ixvofen.chepm.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixvofen.chepm.R;

/**
 * 选择性别：点“男”或“女”，把选中的文字作为 "data" 返回。
 */
public class GenderSelector extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gender_selector);
		findViewById(R.id.bt_gender_male).setOnClickListener(this);
		findViewById(R.id.bt_gender_female).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Any clicked view other than the male button counts as female.
		intent.putExtra("data", v.getId() == R.id.bt_gender_male ? "男" : "女");
		setResult(RESULT_OK, intent);
		finish();
	}
}
