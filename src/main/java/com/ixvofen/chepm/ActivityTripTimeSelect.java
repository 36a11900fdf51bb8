/*
 * Lets the user pick a travel duration for a trip mode passed in by the caller, and returns the
 * mode id and the duration in seconds as the activity result. The mode id is read from the
 * launching intent and turned into a label before the views are built, because initView puts that
 * label on the back text. Two wheels write their selection into the shared hour and min fields
 * through change and scroll listeners. The confirm handler reads those fields, so the result
 * reflects the last settled wheel positions.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.wheel.widget.OnWheelChangedListener;
import com.ixvofen.chepm.wheel.widget.OnWheelClickedListener;
import com.ixvofen.chepm.wheel.widget.OnWheelScrollListener;
import com.ixvofen.chepm.wheel.widget.WheelView;
import com.ixvofen.chepm.wheel.widget.adapters.NumericWheelAdapter;
import com.ixvofen.chepm.wheel.widget.adapters.NumericWheelMinAdapter;

public class ActivityTripTimeSelect extends Activity implements View.OnClickListener {
	/**
	 * Result code sent when the user taps the background or the close icon, so the caller can tell
	 * that apart from a chosen time.
	 */
	public static final int FINISH_ACTIVITY = 2;
	/**
	 * Result code sent together with the "mode" and "seconds" extras when a valid time is
	 * confirmed.
	 */
	public static final int TRIPMODE_SET_RESULT = 1;
	private int tripModeId;
	private String tripMode;
	private Button button;
	private ImageView iv_close;
	private RelativeLayout rl_main;
	private TextView tv_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_triptimeselect);
		getTripMode();
		initView();
		super.onCreate(savedInstanceState);
	}
	private void getTripMode(){
		 // The "mode" extra wins and "tripMode" is only the fallback, then 0; a missing or unknown
		 // id falls through to the default label below.
		 tripModeId = getIntent().getIntExtra("mode", getIntent().getIntExtra("tripMode", 0));
		 switch(tripModeId){
		 case 1:
			 tripMode = "步行";
			 break;
		 case 2:
			 tripMode = "骑车";
			 break;
		 case 3:
			 tripMode = "驾车";
			 break;
		 case 4:
			 tripMode = "公交";
			 break;
		 case 5:
			 tripMode = "出租车";
			 break;
		 case 6:
			 tripMode = "飞机";
			 break;
		 case 7:
			 tripMode = "火车";
			 break;
		 case 8:
			 tripMode = "地铁";
			 break;
		 case 9:
			 tripMode = "轮船";
			 break;
		default:
			tripMode = "神游";
		 }
	}
	private void initView() {
		rl_main = (RelativeLayout) findViewById(R.id.rl_main);
		rl_main.setOnClickListener(this);
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_back.setText(tripMode);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setOnClickListener(this);
		final WheelView hours = (WheelView) findViewById(R.id.hour);
		// The item index on this wheel is used directly as the hour count in onClick.
		hours.setViewAdapter(new NumericWheelAdapter(this, 0, 12));

		final WheelView mins = (WheelView) findViewById(R.id.mins);
		// Each minute item stands for a 5-minute step: index 3 becomes 3*5 = 15 minutes in
		// onClick.
		mins.setViewAdapter(new NumericWheelMinAdapter(this, 0, 12, "%02d"));


		// Both wheels start at index 0, matching the default of 0 in the hour and min fields, so
		// confirming without moving either wheel is rejected.
		hours.setCurrentItem(0);
		mins.setCurrentItem(0);

		addChangingListener(mins, "min");
		addChangingListener(hours, "hour");

		// 设置监听器
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// While a fling or drag is in progress the fields are left alone;
				// onScrollingFinished below writes the final positions once the wheel settles.
				if (!timeScrolled) {
					timeChanged = true;
					hour = hours.getCurrentItem();
					min = mins.getCurrentItem();
					timeChanged = false;
				}
			}
		};
		hours.addChangingListener(wheelListener);
		mins.addChangingListener(wheelListener);

		OnWheelClickedListener click = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// Moves the wheel to the tapped item; this change also goes through the changing
				// listener, which stores it when no scroll is active.
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		hours.addClickingListener(click);
		mins.addClickingListener(click);
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}
			// Clears the scrolling flag first and then copies both wheels, so after any scroll
			// hour and min match what is shown.
			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;
				timeChanged = true;
				hour = hours.getCurrentItem();
				min = mins.getCurrentItem();
				timeChanged = false;
			}
		};
		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);
	}
	
	/**
	 * Adds an empty changing listener to the wheel
	 * 
	 * @param wheel
	 *            the wheel
	 * @param label
	 *            the wheel label
	 */
	private void addChangingListener(final WheelView wheel, final String label) {
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});
	}
	private int hour;
	private int min;
	private boolean timeChanged = false;
	private boolean timeScrolled = false;
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_main:
			this.setResult(FINISH_ACTIVITY);
			finish();
			break;
		case R.id.iv_close:
			this.setResult(FINISH_ACTIVITY);
			finish();
			break;
		// Finishes without setting a result, so the caller gets the default cancelled result code
		// rather than FINISH_ACTIVITY.
		case R.id.tv_back:
			finish();
			break;
		case R.id.button:
			// A zero duration is refused with a toast, and the activity stays open.
			if(hour ==0 && min ==0 ){
				UIHelper.ToastMessage(getApplicationContext(), "请选择正确的出行时间");
				break;
			}
			UIHelper.ToastMessage(getApplicationContext(), tripMode+"-"+hour+"小时"+" "+min*5+"分钟");
			Intent intent = new Intent();
			intent.putExtra("mode", tripModeId);
			// Converts to seconds, e.g. hour 1 and min index 3: 1*3600 + 3*5*60 = 3600 + 900 =
			// 4500.
			int tripTime = hour * 3600 + min*5 * 60;
			intent.putExtra("seconds", tripTime);
			setResult(TRIPMODE_SET_RESULT, intent);
			finish();
			break;
		default:
			break;
	}
	}
}
