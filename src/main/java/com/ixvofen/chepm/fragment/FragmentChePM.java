/*
 * Shows a pull-to-refresh list of ChePM posts that can switch between an all-areas list and a list
 * filtered by the cached city code. Server replies and cached copies are both turned into Handler
 * messages, and the Handler is where the adapter is swapped, pages are appended, broadcast items
 * are prepended and the refresh or load-more spinners are stopped. The isAll field, set by each
 * loadChePM call, links the two lists: it picks the request area and the cache key, decides which
 * replies are still wanted, and sets what onLoadMore asks for. initView must run before any
 * message is handled, because the cases use the views it looks up.
 */
package com.ixvofen.chepm.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityChePMDetail;
import com.ixvofen.chepm.ActivityChePMPost;
import com.ixvofen.chepm.ActivityChePMSearch;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.adapter.ListChePMAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.CountData;
import com.ixvofen.chepm.pulllistview.XListView;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FragmentChePM extends Fragment implements XListView.IXListViewListener,
		View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Every list change passes through here. Most callers in this class invoke handleMessage
	 * directly, so that case runs at once on the caller's thread. sendEmptyMessage and postDelayed
	 * instead queue work on this Handler's looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A post received by broadcast goes to the top of the list. Pull-to-load turns on once
			// the list holds 10 or more items; for example, 9 items plus 1 new one makes 10 and
			// enables it. This depends on a LOAD_CHEPM_SUCCESS having run first, because list and
			// adapter are only assigned there.
			case UPDATE_CHEPM:
				ChePM chepm = (ChePM) msg.obj;
				if (chepm != null && list != null) {
					list.add(0, chepm);
					if (list.size() > 9)
						lv_chepm.setPullLoadEnable(true);
					else
						lv_chepm.setPullLoadEnable(false);
					adapter.notifyDataSetChanged();
				}
				break;
			case UPDATE_UI:
				mProgressDialog.dismiss();
				break;
			// Replaces the whole list and builds a fresh adapter. A null or empty list leaves the
			// old items on screen, but the refresh header is still stopped below.
			case LOAD_CHEPM_SUCCESS:
				progressbar.setVisibility(View.GONE);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				List<ChePM> aList = (List<ChePM>) msg.obj;
				if (aList != null && aList.size() != 0) {
					SharedPreferences sp = AppConfig.getSharedPreferences(context);
					// The stored value is whatever getTodayString wrote after the last successful
					// load. It is turned into a relative label for the header, and it is
					// overwritten only after the new list is displayed.
					String lastRefreshTime = sp.getString("chePM_lastRefreshTime", "刚刚");
					lastRefreshTime = StringUtils.friendly_time(lastRefreshTime);
					if (lastRefreshTime != "") {
						lv_chepm.setRefreshTime(lastRefreshTime);
					} else {
						lv_chepm.setRefreshTime("首次刷新");
					}
					list = aList;
					// More than 9 items enables pull-to-load; with 9 or fewer the footer stays
					// off.
					if (aList.size() > 9) {
						lv_chepm.setPullLoadEnable(true);
					} else {
						lv_chepm.setPullLoadEnable(false);
					}
					// Each new adapter gets a fresh, empty map.
					Map<Integer, Integer> map = new HashMap<Integer, Integer>();
					adapter = new ListChePMAdapter(context, list, map,
							lv_chepm, false);
					lv_chepm.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					sp.edit().putString("chePM_lastRefreshTime",
							StringUtils.getTodayString()).commit();
				}
				lv_chepm.stopRefresh();
				break;
			case STOP_LOADMORE:
				lv_chepm.stopLoadMore();
				break;
			// Appends a page after the current items. A null or empty page shows the
			// no-more-content toast instead and leaves the list unchanged.
			case LOAD_MORE_SUCCESS:
				List<ChePM> mList = (List<ChePM>) msg.obj;
				if (mList != null && mList.size() != 0) {
					list.addAll(mList);
					adapter.notifyDataSetChanged();
				} else {
					UIHelper.ToastMessage(context,
							context.getString(R.string.no_more_content));
				}
				lv_chepm.stopLoadMore();
				break;
			// Shared by a rejected reply, malformed JSON and a network failure. It hides both
			// progress indicators, stops the refresh header and shows a toast.
			case LOAD_CHEPM_FAILURE:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				progressbar.setVisibility(View.GONE);
				lv_chepm.stopRefresh();
				UIHelper.ToastMessage(context, R.string.load_failure);
				break;
			default:
				break;
			}
		}
	};
	private ListChePMAdapter adapter;
	private ProgressBar progressbar;
	private TextView tv_title;
	private Button bt_write, bt_find;
	private List<ChePM> list;
	private Context context;
	private XListView lv_chepm;
	/**
	 * Message codes for the handler switch; each must have a distinct value.
	 */
	private static final int UPDATE_CHEPM = 1;
	private static final int UPDATE_UI = 2;
	private static final int LOAD_CHEPM_SUCCESS = 3;
	private static final int LOAD_MORE_SUCCESS = 4;
	private static final int LOAD_CHEPM_FAILURE = 5;
	private static final int STOP_LOADMORE = 6;

	private ProgressDialog mProgressDialog;

	private ACache mCache;
	private ChepmBroadCastReceiver chepmReceiver;

	public static final String CHEPM_RECEIVE_ACTION = "com.ixvofen.chepm.CHEPM_RECEIVED_ACTION";

	private RadioButton rb_chepm_list, rb_chepm_local_list;

	private SharedPreferences sp;

	/**
	 * One client is shared by loadChePM and onLoadMore, and cancelRequests is called on it before
	 * a page load or a list switch.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chepm, container, false);
	}

	/**
	 * Registers the receiver and looks up the views before any message is handled. It then shows
	 * the cached all-areas list at once, if one exists, and always requests the all-areas list
	 * from the server, even when the cache was empty.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		registerChepmReceiver();
		sp = AppConfig.getSharedPreferences(context);
		initView();		
		mCache = ACache.get(context);
		String chePMListStr = mCache.getAsString("chepmList");	
		if(chePMListStr != null && chePMListStr.length() > 0){
			List<ChePM> chepmList = JSON.parseArray(chePMListStr,ChePM.class);
			Message msg = Message.obtain();
			msg.what = LOAD_CHEPM_SUCCESS;
			msg.obj = chepmList;
			handler.handleMessage(msg);
		}
		loadChePM(true);
		
	}

	private void initView() {
		progressbar = (ProgressBar) getActivity().findViewById(
				R.id.pb_chepm);
		rb_chepm_list = (RadioButton) getActivity().findViewById(
				R.id.rb_chepm_list);
		rb_chepm_local_list = (RadioButton) getActivity().findViewById(
				R.id.rb_chepm_local_list);
		rb_chepm_list.setOnClickListener(new OnRadioClickListener());
		rb_chepm_local_list.setOnClickListener(new OnRadioClickListener());
		tv_title = (TextView) getActivity().findViewById(R.id.tv_title);
		bt_write = (Button) getActivity().findViewById(R.id.bt_write);
		bt_find = (Button) getActivity().findViewById(R.id.bt_find_chepm);

		tv_title.setText("车品");
		bt_find.setBackgroundResource(R.drawable.img_search_select);

		bt_write.setOnClickListener(this);
		bt_find.setOnClickListener(this);
		tv_title.setOnClickListener(this);

		lv_chepm = (XListView) getActivity().findViewById(
				R.id.lv_chepm);
		lv_chepm.setPullRefreshEnable(true);
		lv_chepm.setPullLoadEnable(false);
		lv_chepm.setXListViewListener(this);
		lv_chepm.setOnScrollListener(this);
		lv_chepm.setFooterDividersEnabled(false);
		lv_chepm.setOnItemClickListener(new OnChePMItemClickListener());
		
	}

	/**
	 * Unregisters, from the activity, the receiver that registerChepmReceiver added with the same
	 * activity as context.
	 */
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(chepmReceiver);
		super.onDestroy();
	}

	/**
	 * After a 500 ms delay, reloads whichever list the radio buttons last saved under
	 * loadChePMList. It defaults to all areas when nothing has been saved yet.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean isAll = sp.getBoolean("loadChePMList",true);
				loadChePM(isAll);
			}
		}, 500);
		
	}

	/**
	 * Asks the server for items after the last one shown, so list must not be empty. Pull-to-load
	 * is only enabled once it holds more than 9 items. The area follows the isAll value of the
	 * most recent loadChePM call.
	 */
	@Override
	public void onLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				client.cancelRequests(context, true);
				RequestParams params = new RequestParams();
				// The id of the last item is the paging cursor; if the last item has id 57, the
				// request carries start=57.
				params.put("start", "" + list.get(list.size() - 1).getId());
				String imei = AppConfig.getSharedPreferences(context).getString("imei", "");
				params.put("imei", imei);
				if(isAll){
					params.put("area", "");
				}else{
					String cityCode = mCache.getAsString("location_citycode");
					params.put("area", "" + cityCode);
				}				
				client.post("https://app.example/api/?do=list_all_pm", params,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								// The footer spinner is stopped first, whatever the result.
								handler.sendEmptyMessage(STOP_LOADMORE);
								if (JSONUtils.getResult(content)) {
									Message msg = handler.obtainMessage();
									msg.what = LOAD_MORE_SUCCESS;
									msg.obj = JSON.parseArray(JSONUtils.getData(content),ChePM.class);
									handler.handleMessage(msg);
								} 
								// Count data is passed to the main page by broadcast. An empty
								// JSON array is rewritten as an empty object so that it parses as
								// a CountData.
								String countDataStr = JSONUtils.getCountData(content).replace("[]", "{}");
								if(countDataStr != null && countDataStr.length() > 0){
									CountData countData = JSON.parseObject(countDataStr, CountData.class);
									if(countData != null){
										Intent intent = new Intent(
												"com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
										Bundle bundle = new Bundle();
										bundle.putSerializable("countData", countData);
										intent.putExtras(bundle);
										context.sendBroadcast(intent);
									}
								}								
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								// A failed page load only stops the footer; the current list stays
								// as it is.
								handler.sendEmptyMessage(STOP_LOADMORE);
								super.onFailure(statusCode, headers,
										responseBody, error);
							}
						});
			}
		}, 600);
	}

	private boolean isAll = true;
	
	/**
	 * Records isAll before posting, so that a reply for the list the user has since left can be
	 * recognised. The all-areas request sends an empty area and the local request sends the cached
	 * city code. Each caches its data under its own key, chepmList or chepmListArea, which the
	 * radio buttons show first the next time that list is chosen.
	 */
	public void loadChePM(final boolean isAll) {
		FragmentChePM.this.isAll = isAll;
		RequestParams params = new RequestParams();
		String imei = AppConfig.getSharedPreferences(context).getString(
				"imei", "");
		params.put("imei", imei);
		if(isAll){
			params.put("area", "");
		}else{
			String cityCode = mCache.getAsString("location_citycode");
			params.put("area", cityCode);
		}
		client.post("https://app.example/api/?do=list_all_pm", params,
				new AsyncHttpResponseHandler() {					
					@Override
					public void onSuccess(String content) {
						// The captured argument is compared with the field, so a stale reply
						// neither updates the views nor overwrites the cache.
						if (isAll != FragmentChePM.this.isAll) {
							return; // 已切换到另一个列表
						}
						progressbar.setVisibility(View.GONE);
						try {
							JSONObject json = new JSONObject(content);
							// A false result or an unparsable body both end in LOAD_CHEPM_FAILURE.
							if (json.getBoolean("result")) {
								String chepmContent = json.getString("data");
								if(isAll){
									mCache.put("chepmList", chepmContent);
								}else{
									mCache.put("chepmListArea", chepmContent);
								}
								List<ChePM> chepmList = JSON.parseArray(chepmContent,ChePM.class);
								Message msg = Message.obtain();
								msg.what = LOAD_CHEPM_SUCCESS;
								msg.obj = chepmList;
								handler.handleMessage(msg);
							} else {
								handler.sendEmptyMessage(LOAD_CHEPM_FAILURE);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(LOAD_CHEPM_FAILURE);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						super.onFailure(statusCode, headers, responseBody,
								error);
						handler.sendEmptyMessage(LOAD_CHEPM_FAILURE);
					}
				});
	}

	/**
	 * Routes the title-bar controls. The title scrolls the list back to the top, both search ids
	 * open the search screen, and writing a post needs a logged-in user.
	 */
	@Override
	public void onClick(View view) {
	
		switch (view.getId()) {
		case R.id.bt_back:
			Intent intent = new Intent(getActivity(), ActivityChePMSearch.class);
			startActivity(intent);
			break;
		case R.id.tv_title:
			lv_chepm.setSelection(0); // 滑动ListView回顶部
			break;
		case R.id.bt_find_chepm:
			Intent findIntent = new Intent(getActivity(),
					ActivityChePMSearch.class);
			startActivity(findIntent);
			break;
		case R.id.bt_write:
			// A uid of -1 counts as not logged in and only shows a toast.
			int uid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
			if (uid != -1) {
				Intent postIntent = new Intent(getActivity(),
						ActivityChePMPost.class);				
				startActivity(postIntent);
			} else {
				UIHelper.ToastMessage(getActivity(), "请先登录");
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Registered on the activity context, which matches the unregister call in onDestroy.
	 */
	public void registerChepmReceiver() {
		chepmReceiver = new ChepmBroadCastReceiver();

		IntentFilter chepmFilter = new IntentFilter();
		chepmFilter.setPriority(1000);
		chepmFilter.addAction(CHEPM_RECEIVE_ACTION);
		context.registerReceiver(chepmReceiver, chepmFilter);
	}
	

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Reads a ChePM from the data extra and, when one is present, hands it straight to the
	 * UPDATE_CHEPM case so it is prepended.
	 */
	public class ChepmBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ChePM chepm = (ChePM) intent.getExtras().getSerializable("data");
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_CHEPM;
			if (chepm != null) {
				msg.obj = chepm;
				handler.handleMessage(msg);
			}

		}
	}

	/**
	 * Each button restyles both tabs and cancels pending requests. It shows that list's cached
	 * copy at once if there is one, saves the choice under loadChePMList for onRefresh, and then
	 * reloads the list from the server.
	 */
	public class OnRadioClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rb_chepm_list:					
					client.cancelRequests(context, true);
					rb_chepm_list.setBackgroundResource(R.drawable.left_hl);
					rb_chepm_list.setTextColor(getResources().getColor(
							R.color.white));
					rb_chepm_local_list.setBackgroundResource(R.drawable.right);
					rb_chepm_local_list.setTextColor(getResources().getColor(
							R.color.black));
					progressbar.setVisibility(View.VISIBLE);					
					String chePMListStr = mCache.getAsString("chepmList");	
					if(chePMListStr != null && chePMListStr.length() > 0){
						List<ChePM> chepmList = JSON.parseArray(chePMListStr,ChePM.class);
						Message msg = Message.obtain();
						msg.what = LOAD_CHEPM_SUCCESS;
						msg.obj = chepmList;
						System.out.println("ChePM List size : " + chepmList.size());
						handler.handleMessage(msg);
					}	
					sp.edit().putBoolean("loadChePMList", true).commit();
					loadChePM(true);
					
				break;
			case R.id.rb_chepm_local_list:				
					client.cancelRequests(context, true);
					rb_chepm_list.setBackgroundResource(R.drawable.left);
					rb_chepm_list.setTextColor(getResources().getColor(
							R.color.black));
					rb_chepm_local_list
							.setBackgroundResource(R.drawable.right_hl);
					rb_chepm_local_list.setTextColor(getResources().getColor(
							R.color.white));
					progressbar.setVisibility(View.VISIBLE);
					String mChePMListStr = mCache.getAsString("chepmListArea");	
					if(mChePMListStr != null && mChePMListStr.length() > 0){
						List<ChePM> chepmList = JSON.parseArray(mChePMListStr,ChePM.class);
						Message msg = Message.obtain();
						msg.what = LOAD_CHEPM_SUCCESS;
						msg.obj = chepmList;
						System.out.println("AAA ChePM List size : " + chepmList.size());
						handler.handleMessage(msg);
					}		
					sp.edit().putBoolean("loadChePMList", false).commit();
					loadChePM(false);					
				break;

			default:
				break;
			}

		}
	}

	private class OnChePMItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (parent.getId()) {
			case R.id.lv_chepm:
				// The clicked position is shifted down by one to index into list, because the list
				// view's first row is not an item.
				int mPosition = position - 1;
				Intent intent = new Intent(getActivity(),
						ActivityChePMDetail.class);
				intent.putExtra("showLast", false);
				intent.putExtra("chepmId", list.get(mPosition).getId());
				startActivity(intent);
				break;

			default:
				break;
			}

		}

	}

}
