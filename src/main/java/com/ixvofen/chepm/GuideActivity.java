/*
 * Shows a one-time guide screen. Its button saves isShowGuide as true in the app preferences and
 * then closes the screen.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixvofen.chepm.app.AppConfig;

@SuppressLint("NewApi")
public class GuideActivity extends Activity implements View.OnClickListener{
	private Button button;
	private RelativeLayout rl_main;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		this.button = (Button) this.findViewById(R.id.bt_guide);
		rl_main = (RelativeLayout) this.findViewById(R.id.rl_main);
		this.button.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {}

	@Override
	public void onClick(View v) {
		rl_main.setBackground(null);
		SharedPreferences sp = AppConfig.getSharedPreferences(getApplicationContext());
		// commit writes the flag at once, before finish runs.
		sp.edit().putBoolean("isShowGuide", true).commit();
		this.finish();
	}

}
