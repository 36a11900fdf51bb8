/*
 * Shows the user's collected ChePM posts. loadCollectList first renders the last response kept in
 * the cache, then posts the user id and imei and renders the fresh reply the same way. Both paths
 * go through the SHOW_COLLECT_CHEPM case, which caches the raw text, parses the items and count
 * data, and builds a new adapter. Tapping an item removes it from the adapter and opens its detail
 * screen.
 */
package com.ixvofen.chepm.fragment;

import android.annotation.SuppressLint;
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
import com.ixvofen.chepm.ActivityChePMDetail;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.adapter.ListChePMAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.CountData;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.BroadCastUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class FragmentChepmCollect extends Fragment implements
		AdapterView.OnItemClickListener {
	private ListView chepmCollectListView;
	private List<ChePM> chepmCollectList;
	private LinearLayout ll_progress;
	private ListChePMAdapter chepmCollectAdapter;
	private TextView tv_nofity;

	private static final int SHOW_COLLECT_CHEPM = 111;

	private ACache mCache;
	private Context context;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The message carries the whole raw reply rather than a parsed list. This lets the
			// cache keep the full response and lets the unread data be read from its count
			// section.
			case SHOW_COLLECT_CHEPM:
				ll_progress.setVisibility(View.GONE);
				String mContent = (String) msg.obj;
				mCache.put("my_chepm_collect", mContent);
				chepmCollectList = JSON.parseArray(JSONUtils.getData(mContent),ChePM.class);
				// An empty list shows the notice text in place of the list.
				if (chepmCollectList.size() > 0)
					tv_nofity.setVisibility(View.GONE);
				else
					tv_nofity.setVisibility(View.VISIBLE);
				
				// An empty JSON array is rewritten as an empty object before it is parsed as
				// CountData. The unread data taken from it is passed to the adapter with the list.
				String mCountDataStr = JSONUtils.getCountData(mContent).replace("[]", "{}");
				CountData mCountData = JSON.parseObject(mCountDataStr,CountData.class);			
				chepmCollectAdapter = new ListChePMAdapter(context,
						chepmCollectList,mCountData.getMy_favor_unread_list(),chepmCollectListView,false);
				chepmCollectListView.setAdapter(chepmCollectAdapter);
								
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chepm_collect, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCache = ACache.get(getActivity());
		context = getActivity();
		initView();
        loadCollectList();
	}

	private void initView() {
		chepmCollectListView = (ListView) getActivity().findViewById(
				R.id.listView_collect);
		chepmCollectListView.setOnItemClickListener(this);

		tv_nofity = (TextView) getActivity()
				.findViewById(R.id.tv_nofity_collect);

		ll_progress = (LinearLayout) getActivity().findViewById(
				R.id.ll_progress);
		
		
	}

	/**
	 * When cached content exists it is shown at once; otherwise the progress area stays visible
	 * until the reply or a failure hides it. The request is sent in both cases.
	 */
	public void loadCollectList() {
		String collectChePMStr = mCache.getAsString("my_chepm_collect");	
		if(!StringUtils.isEmpty(collectChePMStr)){
			Message msg = handler.obtainMessage();
			msg.what = SHOW_COLLECT_CHEPM;
			msg.obj = collectChePMStr;
			handler.handleMessage(msg);
		}else{
			ll_progress.setVisibility(View.VISIBLE);
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", ""+AppConfig.getUid(AppConfig.getSharedPreferences(context)));
		String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
		params.put("imei", imei);
		client.post("https://app.example/api/?do=list_my_favor", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// The count data in the reply is broadcast before the list is rebuilt.
						BroadCastUtils.sendCountDataBroadCast(context, content);
						JSON.parseArray(JSONUtils.getData(content),ChePM.class);
						Message msg = handler.obtainMessage();
						msg.what = SHOW_COLLECT_CHEPM;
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

	/**
	 * Opens the detail screen with chepmId and showLast as extras.
	 */
	private void toChepmDetail(int userid, ChePM chePM, int chepmId,
			boolean showLast) {
		Intent intent = new Intent(getActivity(), ActivityChePMDetail.class);
		intent.putExtra("showLast", showLast);
		intent.putExtra("chepmId", chepmId);
		startActivity(intent);
	}

	/**
	 * Positions map straight into chepmCollectList because this ListView has no header row. The
	 * item is read before removeItem so that its index is still valid. Its evidence is cleared,
	 * and then its chepin id opens the detail screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ChePM chepmFavor = chepmCollectList.get(position);
		chepmCollectAdapter.removeItem(position);
		chepmFavor.setEvidence("");
		toChepmDetail(chepmFavor.getUser_id(), chepmFavor,
				chepmFavor.getChepin_id(), false);
	}

}
