/*
 * Lists the signed-in user's cars and lets one be deleted. initData posts to list_user_car and
 * passes a non-empty result to the handler's UPDATE_CARS case, which builds a new adapter. A long
 * press stores the row in selectId and, because the list is registered for a context menu, opens
 * the menu built in onCreateContextMenu. Choosing delete posts remove_user_car for that row, and
 * on success the DELETE_SUCCESS case removes it from carList. The add button opens ActivityCarAdd.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.CarListItemAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class ActivityCarList extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView listView;
	private CarListItemAdapter adapter;
	private Button button_add;
	private List<Car> carList;
	/**
	 * Message codes for the handler below: DELETE_SUCCESS carries the row index in arg1, and
	 * UPDATE_CARS carries the new list in obj.
	 */
	private static final int DELETE_SUCCESS = 122;
	private static final int UPDATE_CARS = 123;

	/**
	 * Row index of the last long-pressed car. It is set before the context menu opens and read
	 * when delete is chosen.
	 */
	private int selectId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the friend list layout; initView relabels its button as the add-car button.
		setContentView(R.layout.activity_friend_list);
		initView();
		initData();
		registerForContextMenu(listView);
	}

	/**
	 * Fetches the car list for the stored user id and imei. Empty data or an empty array leaves
	 * the current list and adapter untouched. No failure handler is given, so a failed request
	 * changes nothing on screen.
	 */
	public void initData() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())) + "");
		String mImei = AppConfig
				.getSharedPreferences(getApplicationContext()).getString("imei", "");
		params.put("imei", mImei);
		client.post("https://carapp.example/api/?do=list_user_car", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(final String content) {
						if (!StringUtils.isEmpty(JSONUtils.getData(content))) {
							carList = JSON.parseArray(
									JSONUtils.getData(content), Car.class);
							if (carList.size() != 0) {
								Message msg = handler.obtainMessage();
								msg.what = UPDATE_CARS;
								msg.obj = carList;
								// Called directly rather than queued, so the adapter is replaced
								// inside the response callback.
								handler.handleMessage(msg);
							}
						}
					}

				});
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_SUCCESS:
				// arg1 is an int, so List.remove(int) removes by index; for example, arg1 2 drops
				// the third car.
				carList.remove(msg.arg1);
				adapter.notifyDataSetChanged();
				break;
			case UPDATE_CARS:
				carList = (List<Car>) msg.obj;
				adapter = new CarListItemAdapter(getApplicationContext(), carList,
						true);
				listView.setAdapter(adapter);
				break;

			default:
				break;
			}
		}

	};

	public void initView() {
		listView = (ListView) findViewById(R.id.listView_friend);
		button_add = (Button) findViewById(R.id.bt_add);
		button_add.setText(getResources().getString(R.string.add_car));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		button_add.setOnClickListener(this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			UIHelper.ToastMessage(getApplicationContext(), "查看");
			break;

		case 2:
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("id", carList.get(selectId).getId() + "");
			params.put("userid", AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())) + "");
			String mImei = AppConfig
					.getSharedPreferences(getApplicationContext()).getString("imei", "");
			params.put("imei", mImei);
			client.post("https://carapp.example/api/?do=remove_user_car", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(final String content) {
							if (JSONUtils.getResult(content)) {
								UIHelper.ToastMessage(
										getApplicationContext(),	getResources().getString(R.string.car_delete_success));
								Message msg = handler.obtainMessage();
								msg.what = DELETE_SUCCESS;
								msg.arg1 = selectId;
								handler.handleMessage(msg);
							}
						}

					});

			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The item ids 1 and 2 here must match the cases in onContextItemSelected.
		menu.setHeaderTitle("操作车辆");
		menu.add(0, 1, 0, "查看");
		menu.add(0, 2, 0, "删除");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onClick(View view) {
		// Only button_add registers this listener, so any click here opens the add-car screen.
		Intent intent = new Intent(ActivityCarList.this, ActivityCarAdd.class);
		startActivity(intent);
	}



	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves the long press unconsumed, so the registered context menu still
		// opens for this row.
		selectId = position;

		return false;
	}
}
