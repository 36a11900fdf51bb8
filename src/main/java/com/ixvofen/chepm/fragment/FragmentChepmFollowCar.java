/*
 * Shows the user's followed cars: a cached JSON reply is drawn first, then a POST to
 * list_my_follow refreshes both the cache and the list. Each path builds a Message and passes it
 * straight to the handler's handleMessage, which runs at once on the calling thread and sets a new
 * adapter over carList. Tapping a row clears that car's unread counts and opens its detail screen
 * for a result. Any returning result triggers a full reload. initView must run before
 * loadFollowtList, because the load touches the progress and notice views.
 */
package com.ixvofen.chepm.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityCarDetail;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.adapter.CarListItemAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.Car;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.BroadCastUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class FragmentChepmFollowCar extends Fragment implements AdapterView.OnItemClickListener{
	private ACache mCache;
	private Context context;
	private static final int SHOW_CAR_LIST = 111;
	private ListView carFocusListView; //车辆关注列表
	private TextView tv_nofity;
	private LinearLayout ll_progress;
	private List<Car> carList;
	private CarListItemAdapter adapter;
	/**
	 * Hides the progress bar and replaces carList, which onItemClick indexes into. A null or empty
	 * list only shows the notice text.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SHOW_CAR_LIST:
				ll_progress.setVisibility(View.GONE);
				carList = (List<Car>)msg.obj;
				if(carList != null && carList.size() > 0){
					adapter = new CarListItemAdapter(context,
							carList, false);
					carFocusListView.setAdapter(adapter);
					tv_nofity.setVisibility(View.GONE);
				}else{
					tv_nofity.setVisibility(View.VISIBLE);
				}
				
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chepm_follow_car, container, false); 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCache = ACache.get(getActivity());
		context = getActivity();
		initView();
		loadFollowtList();
	}

	public void loadFollowtList(){
		// The last raw reply is kept under my_chepm_focus. When present, its data field is parsed
		// and shown before any network reply arrives.
		String followCache = mCache.getAsString("my_chepm_focus");
		if(!StringUtils.isEmpty(followCache)){
			List<Car> mCarList = JSON.parseArray(JSONUtils.getData(followCache), Car.class);
			// A cached reply whose data parses to zero cars is skipped here, and the views stay as
			// they are until the request finishes.
			if(mCarList.size() != 0){
				Message msg = handler.obtainMessage();
				msg.what = SHOW_CAR_LIST;
				msg.obj = mCarList;
				handler.handleMessage(msg);
			}
		}else{
			//显示提示或进度条
			tv_nofity.setVisibility(View.VISIBLE);
			ll_progress.setVisibility(View.VISIBLE);
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The uid is turned into text by appending an empty string. A missing imei is sent as an
		// empty value.
		params.put("userid", AppConfig.getUid(AppConfig.getSharedPreferences(context)) + "");
		String imei = AppConfig.getSharedPreferences(context).getString("imei","");
		params.put("imei", imei);
		client.post("https://service.example/api/?do=list_my_follow",params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				// The raw reply is cached before any parsing, so even an empty list replaces the
				// earlier cache for the next start.
				mCache.put("my_chepm_focus", content);
				BroadCastUtils.sendCountDataBroadCast(context, content);
				// An empty data field and the literal "[]" both count as no followed cars and show
				// the notice instead of the list.
				if(!StringUtils.isEmpty(JSONUtils.getData(content)) && !JSONUtils.getData(content).equals("[]")){
					List<Car> mCarList = JSON.parseArray(JSONUtils.getData(content), Car.class);
					if(mCarList.size() != 0){
						Message msg = handler.obtainMessage();
						msg.what = SHOW_CAR_LIST;
						msg.obj = mCarList;
						handler.handleMessage(msg);
					}
				}else{
					ll_progress.setVisibility(View.GONE);
					tv_nofity.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// On failure, whatever list is already on screen stays there; only the spinner is
				// hidden and a toast is shown.
				ll_progress.setVisibility(View.GONE);
				UIHelper.ToastMessage(context, R.string.load_failure);
			}
		});
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads regardless of request or result code, so returning from the detail screen
		// refreshes the counts from the server.
		loadFollowtList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initView(){
		carFocusListView = (ListView)getActivity().findViewById(R.id.listView_focus);
		carFocusListView.setOnItemClickListener(this);
		tv_nofity = (TextView)getActivity().findViewById(R.id.tv_nofity_car);
		ll_progress = (LinearLayout)getActivity().findViewById(R.id.ll_progress);
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Car car = carList.get(position);
		Intent carIntent = new Intent(getActivity(),ActivityCarDetail.class);
		Bundle bundle =new Bundle();  
		bundle.putSerializable("data", car); 
		carIntent.putExtras(bundle);
		//将消息设置为0
		carList.get(position).setChepin_unread_count(0);
		carList.get(position).setViolation_unread_count(0);
		adapter.notifyDataSetChanged();
		startActivityForResult(carIntent, 123);
	}
}
