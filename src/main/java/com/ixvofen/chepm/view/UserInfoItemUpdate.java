/*
 * An activity for editing one text value passed in the "data", "direction" and "title" extras,
 * prefilling the field with the cursor at the end. OK returns result code 999 with the trimmed
 * text as "data", adding "isUpdate" true only when that text differs from the original. When the
 * title is the nickname label, empty input or input rejected by StringUtils.checkUserName shows a
 * toast and stays open. Back finishes without setting a result.
 */
package com.ixvofen.chepm.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;

public class UserInfoItemUpdate extends Activity {
	private ClearEditText et_text;
	private TextView tv_title;
	private Button bt_back;
	private Button bt_ok;
	private String mData;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_item_update);

		// 获取传过来的data、direction和title
		mData = getIntent().getExtras().getString("data");
		String direction = getIntent().getExtras().getString("direction");
		title = "编辑" + getIntent().getStringExtra("title");

		et_text = (ClearEditText) findViewById(R.id.et_text);
		TextView tv_direction = (TextView) findViewById(R.id.tv_direction);
		tv_title = (TextView) findViewById(R.id.tv_title);
		// 设置显示标题
		tv_title.setText(title);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_ok = (Button) findViewById(R.id.bt_ok);

		// The "data" extra must be present, since a null mData would throw here.
		et_text.setText(mData.equals("") ? "" : mData);
		tv_direction.setText(direction);

		// Placing the cursor after the prefilled text, so "abc" gives position 3.
		int Length = et_text.getText().toString().length();
		if (Length != 0) {
			et_text.setSelection(Length);
		}

		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 通过判断列表传递过来title内容是否相等
		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				if (getIntent().getStringExtra("title").equals("昵称")) {
					String newUserName = et_text.getText().toString();
					// Emptiness is tested on the untrimmed text, so input of only spaces passes
					// this check and goes on to checkUserName.
					if (StringUtils.isEmpty(newUserName)) {
						UIHelper.ToastMessage(getApplicationContext(), "昵称不能为空");
					} else {
						if (StringUtils.checkUserName(newUserName)) {
							// Comparison uses trimmed text, so an original "Tom" edited to " Tom "
							// does not count as an update.
							if (!et_text.getText().toString().trim()
									.equals(mData)) {
								mIntent.putExtra("isUpdate", true);
							}
							mIntent.putExtra("data", et_text.getText()
									.toString().trim());
							setResult(999, mIntent);
							finish();
						} else {
							UIHelper.ToastMessage(getApplicationContext(), "昵称格式不正确");
						}
					}
				} else {
					if (!et_text.getText().toString().trim().equals(mData)) {
						mIntent.putExtra("isUpdate", true);
					}
					mIntent.putExtra("data", et_text.getText().toString()
							.trim());
					setResult(999, mIntent);
					finish();
				}
			}
		});
	}
}
