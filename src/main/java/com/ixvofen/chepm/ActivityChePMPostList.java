/*
 * Shows a list of ChePM records handed over as a JSON string in the "data" extra, and pages
 * further records in from the server when the user pulls up. onCreate runs initView, which
 * configures the XListView, and then initData, which parses the extra and binds the adapter.
 * onLoadMore posts to list_pm, and the response is routed through handler, which appends to
 * chePMList. chePMList is also the adapter's backing list, the paging cursor and the lookup for
 * row taps. A tap first fetches the poster's user info, then opens ActivityChePMDetail with both
 * objects.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.ListChePMAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.pulllistview.XListView;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class ActivityChePMPostList extends Activity implements XListView.IXListViewListener,AdapterView.OnItemClickListener{
	
	private XListView listView;
	private ListChePMAdapter adapter;
	/**
	 * Shared with the adapter, so rows appended here appear after notifyDataSetChanged; stays null
	 * when the "data" extra is missing or empty.
	 */
	private List<ChePM>chePMList;

	/**
	 * Message code that handler treats as a finished load-more request.
	 */
	private static final int UPDATE_SUCCESS = 0X00DE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chepm_post_list);
		// initData reads listView, so initView must run first.
		initView();
		initData();
		
	}

	private void initView(){
		listView = (XListView)findViewById(R.id.chepm_list);
		// Pull-down refresh is off, which matches the empty onRefresh; pull-up load more is on by
		// default.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
	}
	
	private void initData(){
		String chePMListStr = getIntent().getStringExtra("data");
		if(chePMListStr!=null && chePMListStr.length()>0){
			chePMList = JSON.parseArray(chePMListStr, ChePM.class);
			Map<Integer, Integer> map = new HashMap<Integer, Integer>();
			adapter = new ListChePMAdapter(getApplicationContext(), chePMList, map, listView, false);
			listView.setAdapter(adapter);
			// A first batch under 20 items is taken as the whole list, so the load-more footer is
			// turned off; for example, 12 items disables it.
			if(chePMList.size()<20){
				listView.setPullLoadEnable(false);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// the list header takes position 0
		final int mPosition = position - 1;
		// mPosition is final so the response callback can still index the tapped item.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", "" + chePMList.get(mPosition).getUser_id());
		String mImei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei","");
		params.put("imei", mImei);
		client.post("https://api.example/api/?do=get_user_info", params, new AsyncHttpResponseHandler(){
			public void onSuccess(String content){
				// Only the response's data part is parsed into a UserInfo.
				UserInfo userInfo = JSON.parseObject(JSONUtils.getData(content), UserInfo.class);
				Intent intent = new Intent(getApplicationContext(),ActivityChePMDetail.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("showLast", true);
				bundle.putSerializable("chePM", chePMList.get(mPosition));
				bundle.putSerializable("userInfo", userInfo);
				intent.putExtras(bundle);
				startActivity(intent);
			};
		});
	}
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", ""+AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
		// The id of the last loaded item is sent as start; if the list ends with id 345, the
		// request carries start=345.
		params.put("start", ""+chePMList.get(chePMList.size()-1).getId());
		String mImei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei","");
		params.put("imei", mImei);
		client.post("https://api.example/api/?do=list_pm", params, new AsyncHttpResponseHandler() {
			
			public void onSuccess(String content){
				Message msg = handler.obtainMessage();
				msg.obj = JSONUtils.getData(content);
				msg.what = UPDATE_SUCCESS;
				// Calling handleMessage directly runs the update at once inside the callback,
				// instead of queueing it.
				handler.handleMessage(msg);
			}
		});
	}
	
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_SUCCESS:
				String chePMListStr = (String)msg.obj;
				// Null or empty data means no more records; either way stopLoadMore clears the
				// footer's loading state.
				if(chePMListStr!=null && chePMListStr.length()>0){
					List<ChePM> mChePMList = JSON.parseArray(chePMListStr, ChePM.class);
					chePMList.addAll(mChePMList);
					adapter.notifyDataSetChanged();
					listView.stopLoadMore();
				}else{
					UIHelper.ToastMessage(getApplicationContext(), getString(R.string.no_more_content));
					listView.stopLoadMore();
				}
				break;
			}
		};
	};
}
