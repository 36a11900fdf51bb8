/*
 * Displays the activity_chassis_pic layout and closes the screen when either the image or the
 * surrounding layout is tapped, because both views share one click handler.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ActivityChassisPic extends Activity implements View.OnClickListener{
	private RelativeLayout rl;
	private ImageView image;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chassis_pic);
		image = (ImageView)findViewById(R.id.image);
		rl = (RelativeLayout)findViewById(R.id.rl);
		rl.setOnClickListener(this);
		image.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		finish();
	}

}
