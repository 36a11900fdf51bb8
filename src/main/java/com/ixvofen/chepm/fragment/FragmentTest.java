/*
 * Loads every posted item from list_all_pm and shows it in an XListView through a
 * ListChePMAdapter. initTimeLine fetches the user's first timeline page and shows it with
 * ListMainPageAdapter in the same list view. Each network callback builds a Message and calls
 * handleMessage directly, so each reply replaces the list's adapter. The scroll listener is
 * registered, but both of its callbacks are empty.
 */
package com.ixvofen.chepm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.adapter.ListChePMAdapter;
import com.ixvofen.chepm.adapter.ListMainPageAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.TimeLine;
import com.ixvofen.chepm.bean.UserInfoMap;
import com.ixvofen.chepm.pulllistview.XListView;
import com.ixvofen.chepm.utils.JSONUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTest extends Fragment implements AbsListView.OnScrollListener {
	private static final int LOAD_CHEPM_SUCCESS = 111;
	private static final int TIME_LINE = 123;
	private XListView listView;
	
	@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_CHEPM_SUCCESS:
				List<ChePM> aList = (List<ChePM>)msg.obj;
				// An empty map fills the slot that FragmentChepmMy fills with unread reply counts.
				Map<Integer, Integer> map = new HashMap<Integer, Integer>();
				ListChePMAdapter mAdapter = new ListChePMAdapter(getActivity(), aList, map, listView, false);
				listView.setAdapter(mAdapter);
				break;
			case TIME_LINE:
				UserInfoMap user = (UserInfoMap)msg.obj;
				
				// The timeline entries and the user map both come from the one UserInfoMap parsed
				// from the reply.
				ListMainPageAdapter adapter = new ListMainPageAdapter(getActivity(), user.getData(), listView, user.getUsers(), getActivity(),300);
				listView.setAdapter(adapter);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chepm, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looked up in the activity's view tree, which already holds this fragment's inflated
		// layout by the time onActivityCreated runs.
		listView = (XListView)getActivity().findViewById(R.id.lv_chepm);
		listView.setOnScrollListener(this);
		loadChePM();
	}
	
	public void loadChePM() {
		AsyncHttpClient client = new AsyncHttpClient();
		// The request sends no parameters, so the reply is not tied to the current user.
		client.post("https://service.example/api/?do=list_all_pm",
				new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(String content) {
						try {
							JSONObject json = new JSONObject(content);
							// Only a reply whose result flag is true is parsed. A false flag
							// leaves the list empty, and malformed JSON only prints the error.
							if (json.getBoolean("result")) {
								String chepmContent = json.getString("data");
								List<ChePM> chepmList = JSON.parseArray(chepmContent,
										ChePM.class);
								Message msg = Message.obtain();
								msg.what = LOAD_CHEPM_SUCCESS;
								msg.obj = chepmList;
								handler.handleMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Failure only defers to the base handler, and nothing is shown to the
						// user.
						super.onFailure(statusCode, headers, responseBody, error);
					}
			
		});
	}
	
	private void initTimeLine() {
		int userid = AppConfig.getUid(AppConfig.getSharedPreferences(getActivity()));
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", userid + "");
		// start is fixed at 0, so this always requests the first page.
		params.put("start", "0");
		client.post("https://service.example/api/?do=timeline",params ,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				if(JSONUtils.getResult(content)) {
					String jsonStr = JSONUtils.getData(content);
					// Every "[]" anywhere in the reply, including inside data, becomes "{}" before
					// parsing, so empty arrays are read as empty objects.
					UserInfoMap usersMap = JSON.parseObject(content.replace("[]", "{}"), UserInfoMap.class);
					JSON.parseArray(jsonStr, TimeLine.class);
					Message msg = handler.obtainMessage();
					msg.what = TIME_LINE;
					msg.obj = usersMap;
					handler.handleMessage(msg);
				}
			}
		});
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
