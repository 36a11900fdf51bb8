/*
 * Lists the user's own posted items with page-by-page loading. A cached list_pm reply is shown
 * first, the same request then refreshes it, and pulling up fetches the next page after the last
 * item's id. Replies reach the handler as Messages, through direct handleMessage calls or, for an
 * empty page, sendEmptyMessage. CHEPM_LIST rebuilds the adapter from a full reply, while
 * CHEPM_LIST_MORE appends a parsed page to chePMList. Load-more is switched on only after a
 * non-empty list is shown, so onLoadMore always has a last item to read.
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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityChePMDetail;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.adapter.ListChePMAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.CountData;
import com.ixvofen.chepm.pulllistview.XListView;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.BroadCastUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class FragmentChepmMy extends Fragment implements AdapterView.OnItemClickListener ,XListView.IXListViewListener{
	private ACache mCache;
	private Context context;
	private static final int CHEPM_LIST = 111;
	private static final int CHEPM_LIST_MORE = 222;
	private List<ChePM> chePMList;
	private XListView chepmListView; // 消息列表
	private ListChePMAdapter chepmAdapter;
	private LinearLayout ll_progress;
	private TextView tv_nofity;
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case CHEPM_LIST:
				ll_progress.setVisibility(View.GONE);
				// CHEPM_LIST receives the whole raw reply text rather than a parsed list, so the
				// same path serves cached and fresh content.
				String content = (String)msg.obj;
				// Every "[]" in the count data becomes "{}", so an empty array parses as an empty
				// CountData object.
				String countDataStr = JSONUtils.getCountData(content).replace("[]", "{}");
				CountData countData = JSON.parseObject(countDataStr, CountData.class);
				// The text is written back even when it came from the cache, and any fresh reply
				// overwrites it for the next start.
				mCache.put("my_chepm_post", content);
				String chePMListStr = JSONUtils.getData(content);
				if(chePMListStr != null && chePMListStr.length() > 0){
					chePMList = JSON.parseArray(chePMListStr, ChePM.class);
					if(chePMList != null && chePMList.size() > 0){
						chepmListView.setPullLoadEnable(true);
						// The unread reply counts from the same reply are handed to the adapter
						// together with the list.
						chepmAdapter = new ListChePMAdapter(context, chePMList, countData.getChepin_unread_reply(), chepmListView,true);
						chepmListView.setAdapter(chepmAdapter);
						tv_nofity.setVisibility(View.GONE);
					}else{
						tv_nofity.setVisibility(View.VISIBLE);
						chepmListView.setPullLoadEnable(false);
					}
				}
				
				break;
			case CHEPM_LIST_MORE:
				chepmListView.stopLoadMore();
				// obj is null when the message is sent through sendEmptyMessage, which leads to
				// the no-more-content toast.
				List<ChePM> mChePMList = (List<ChePM>)msg.obj;
				if(mChePMList != null && mChePMList.size() > 0){
					// Pages are appended to the list the adapter already holds, so notifying is
					// enough and no new adapter is needed.
					chePMList.addAll(mChePMList);
					chepmAdapter.notifyDataSetChanged();
				}else{
					UIHelper.ToastMessage(context, "没有更多内容");
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chepm_my, container, false); 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCache = ACache.get(getActivity());
		context = getActivity();
		initView();
		initChePM();
	}

	public void initChePM(){
		String chepmListCache = mCache.getAsString("my_chepm_post");
		if(!StringUtils.isEmpty(chepmListCache)){
			//车品列表
			Message msg = handler.obtainMessage();
			msg.what = CHEPM_LIST;
			msg.obj = chepmListCache;
			handler.handleMessage(msg);
		}else{
			//显示进度
			ll_progress.setVisibility(View.VISIBLE);
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams pmParams = new RequestParams();
		pmParams.put("userid", AppConfig.getUid(AppConfig.getSharedPreferences(context)) + "");
		String imei = AppConfig.getSharedPreferences(context).getString("imei","");
		pmParams.put("imei", imei);
		client.post("https://service.example/api/?do=list_pm",pmParams, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				BroadCastUtils.sendCountDataBroadCast(context, content);
				Message msg = handler.obtainMessage();
				msg.what = CHEPM_LIST;
				msg.obj = content;
				handler.handleMessage(msg);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				ll_progress.setVisibility(View.GONE);
				UIHelper.ToastMessage(context, R.string.load_failure);
			}
		});
	}
		

	private void initView(){
		chepmListView = (XListView) getActivity().findViewById(R.id.listView_chepm);
		tv_nofity = (TextView)getActivity().findViewById(R.id.tv_nofity_my);
		ll_progress = (LinearLayout)getActivity().findViewById(R.id.ll_progress);
		chepmListView.setXListViewListener(this);
		//新版下拉刷新
		chepmListView.setPullRefreshEnable(false);
		chepmListView.setPullLoadEnable(false);
		chepmListView.setOnItemClickListener(this);
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// postAtTime takes an absolute uptime, and 1000 ms after boot has already passed, so the
		// request starts on the handler's next queue pass.
		handler.postAtTime(new Runnable(){
			public void run() {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams pmParams = new RequestParams();
				pmParams.put("userid", AppConfig.getUid(AppConfig.getSharedPreferences(FragmentChepmMy.this.getActivity())) + "");
				// The next page starts from the id of the last loaded item. For example, if the
				// last item has id 57, start is sent as "57".
				pmParams.put("start", chePMList.get(chePMList.size()-1).getId() + "");
				String imei = AppConfig.getSharedPreferences(context).getString("imei","");
				pmParams.put("imei", imei);
				client.post("https://service.example/api/?do=list_pm",pmParams, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String content) {
						BroadCastUtils.sendCountDataBroadCast(context, content);
						String chePMListStr = JSONUtils.getData(content);
						// An empty data field or "[]" means there is no further page. It still
						// goes through CHEPM_LIST_MORE, which stops the footer and shows a toast.
						if(chePMListStr != null && chePMListStr.length() > 0 && !chePMListStr.equals("[]")){
							List<ChePM> mChePMList = JSON.parseArray(chePMListStr, ChePM.class);
							Message msg = handler.obtainMessage();
							msg.what = CHEPM_LIST_MORE;
							msg.obj = mChePMList;
							handler.handleMessage(msg);
						}else{
							handler.sendEmptyMessage(CHEPM_LIST_MORE);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// A failed page only stops the loading footer, with no toast, and leaves
						// the list unchanged.
						chepmListView.stopLoadMore();
					}
				});
			}
		}, 1000);
	}
	
	/**
	 * 跳转到车品详情
	 * @param userid
	 * @param chePM
	 * @param chepmId
	 */
	private void toChepmDetail(final int userid, final ChePM chePM, int chepmId, boolean showLast) {
		// Only showLast and the item id reach the detail screen. userid and chePM are not put into
		// the intent.
		Intent intent = new Intent(getActivity(), ActivityChePMDetail.class);
		intent.putExtra("showLast", showLast);
		intent.putExtra("chepmId", chepmId);
		startActivity(intent);
	}

	
	/**
	 * ListView项目点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row positions sit one above list indices, so the first item row, position 1, maps to
		// chePMList index 0.
		int mPosition = position -1;
		chepmAdapter.removeItem(mPosition); 
		final int userid = chePMList.get(mPosition).getUser_id(); 
		final ChePM chePM = chePMList.get(mPosition);
		toChepmDetail(userid, chePM, chePM.getId(), true);
	}


}
