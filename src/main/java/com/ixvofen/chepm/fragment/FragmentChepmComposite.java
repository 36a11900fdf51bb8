/*
 * Shows a three-page car-item screen: page 0 lists all items, page 1 lists items for the city code
 * cached from the last AMap fix, and page 2 is a web page in a WebView. The three radio buttons
 * and the ViewPager keep each other in step through OnRadioClickListener and onPageSelected. Each
 * list page is drawn first from the JSON cached in ACache and then replaced by a network response.
 * Scrolling to the bottom fetches the next page, using the last shown item's id as the cursor.
 * Every list and footer update goes through the shared handler, and location results only reach
 * requests through the "location_citycode" cache entry.
 */
package com.ixvofen.chepm.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.ixvofen.chepm.ActivityChePMDetail;
import com.ixvofen.chepm.ActivityChePMPost;
import com.ixvofen.chepm.ActivityChePMSearch;
import com.ixvofen.chepm.Main;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.adapter.ListChePMAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.CountData;
import com.ixvofen.chepm.bean.LocationBean;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.NumberProgressBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 车品人气宝贝列表界面
 */
@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
public class FragmentChepmComposite extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener
																, AMapLocationListener{
	// Values for Message.what that the handler switches on; each one selects one kind of list or
	// footer update.
	private static final int LOAD_FAILURE = 0x03;
	private static final int INIT_CHEPM_LIST = 0x01;
	private static final int INIT_CHEPM_LOCATION_LIST = 0x02;
	private static final int LOAD_MORE_ALL_SUCCESS = 0x04;
	private static final int NO_MORE_CONTENT = 0x06;
	private static final int LOAD_MORE_LOCAL_SUCCESS = 0x05;
	// The page-2 view is inflated again each time the pager instantiates that page, and
	// destroyItem removes whichever instance this field holds at the time.
	private View hotChepmView;   //右侧热门
	private ViewPager mViewPager;
	private Button bt_find_chepm;
	private Button bt_write;
	private RadioButton rb_chepm_list;
	private RadioButton rb_chepm_hot_list;
	private RadioButton rb_chepm_local_list;
	// Index 0 holds the all-items list and index 1 the local list, so a pager position of 0 or 1
	// is used directly as the index here and in the handler.
	private List<PullToRefreshListView> listViewList;
	private PullToRefreshListView listViewChepm ; 
	private PullToRefreshListView listViewChepmLocal ; 
	private ListChePMAdapter chepmAdapter;
	private ListChePMAdapter chepmLocationAdapter;
	private SharedPreferences sp;
	private int currentIndex;
	// Filled by the handler's INIT cases; later pages are appended to these same list objects,
	// which the adapters also hold.
	private List<ChePM> listAll;
	private List<ChePM> listLocation;
	private ACache mCache;
	private AsyncHttpClient client;
	// These point at the footer of page 0 at first and are re-pointed at the current list's footer
	// each time its last item becomes visible; the handler writes to whichever footer they point
	// at then.
	private TextView tv_footer;
	private ProgressBar pb_footer;
	private View footerView;
	private WebView webView;
	// The list page most recently set up by instantiateItem.
	private PullToRefreshListView ptl;
	private PullToRefreshListView plv;
	private LocationManagerProxy mLocationManagerProxy;
	private int cityCode;
	private LayoutInflater inflater;
	private ImageView iv_refresh;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chepm, container, false);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// instantiateItem reads listViewList and the footer fields, so all of them are built here
		// before initView attaches the pager adapter.
		inflater = LayoutInflater.from(getActivity());
		mCache = ACache.get(getActivity());
		sp = AppConfig.getSharedPreferences(getActivity());
		client = new AsyncHttpClient();
		// This footer goes only into the page-0 list; page 1 gets its own separately inflated
		// copy.
		footerView = inflater.inflate(R.layout.listview_load_more_footer, null);
		tv_footer = (TextView)footerView.findViewById(R.id.xlistview_footer_hint_textview);
		pb_footer = (ProgressBar)footerView.findViewById(R.id.xlistview_footer_progressbar);
		
		listViewChepm = (PullToRefreshListView) inflater.inflate(R.layout.chepm_listview, null);
		listViewChepmLocal = (PullToRefreshListView) inflater.inflate(R.layout.chepm_local_listview, null);
		// Passing false makes the footer non-selectable, so it does not take part in item clicks.
		listViewChepm.getRefreshableView().addFooterView(footerView, null, false);
		listViewChepmLocal.getRefreshableView().addFooterView(
				inflater.inflate(R.layout.listview_load_more_footer, null), null, false);
		listViewList = new ArrayList<PullToRefreshListView>();
		listViewList.add(listViewChepm);
		listViewList.add(listViewChepmLocal);
		
		initView();
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initView() {
		// These views are looked up in the activity's hierarchy rather than in the fragment's own
		// root view.
		mViewPager = (ViewPager) getActivity().findViewById(R.id.vp_list);
		mViewPager.setAdapter(new ListViewPagerAdapter());
		mViewPager.setOnPageChangeListener(this);
		rb_chepm_list = (RadioButton) getActivity().findViewById(R.id.rb_chepm_list);
		rb_chepm_hot_list = (RadioButton) getActivity().findViewById(R.id.rb_chepm_hot_list);
		rb_chepm_local_list = (RadioButton) getActivity().findViewById(R.id.rb_chepm_local_list);
		rb_chepm_list.setOnClickListener(new OnRadioClickListener());
		rb_chepm_hot_list.setOnClickListener(new OnRadioClickListener());
		rb_chepm_local_list.setOnClickListener(new OnRadioClickListener());
		bt_find_chepm = (Button) getActivity().findViewById(R.id.bt_find_chepm);
		bt_write = (Button) getActivity().findViewById(R.id.bt_write);
		
		bt_find_chepm.setOnClickListener(this);
		bt_write.setOnClickListener(this);
	}
	
	// Reads the raw JSON that loadChePM cached under "chepmList" (position 0) or "chepmListArea"
	// (position 1). If nothing is cached or the string is empty, no message is built and the list
	// keeps its current adapter. handleMessage is called directly, so the update runs at once on
	// the calling thread rather than through the message queue.
	private void initChepmListCache(final int position, PullToRefreshListView plv) {
		String chePMListStr;
		if(position == 0) {
			chePMListStr = mCache.getAsString("chepmList");
		}else {
			chePMListStr = mCache.getAsString("chepmListArea");
		}
		if(chePMListStr!=null && chePMListStr.length()>0){
			List<ChePM> chepmList = JSON.parseArray(chePMListStr, ChePM.class);
			Message msg = Message.obtain();
			if(position == 0) {
				msg.what = INIT_CHEPM_LIST;
			}else {
				msg.what = INIT_CHEPM_LOCATION_LIST;
			}
			msg.obj = chepmList;
			handler.handleMessage(msg);
		}
		
	}
	
	// All list and footer updates go through here. Messages sent with sendEmptyMessage pass
	// through the main-thread queue, while the direct handleMessage calls in this class run at
	// once on the caller's thread.
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return; // 已离开该界面
			}
			switch (msg.what) {
			case INIT_CHEPM_LIST:
				listAll = (List<ChePM>) msg.obj;
				// Each INIT case replaces both the list reference and the adapter with new ones
				// built around an empty map, so the new data replaces the old rather than being
				// appended; onRefreshComplete then stops that list's pull indicator.
				Map<Integer,Integer> map = new HashMap<Integer, Integer>(); 
				chepmAdapter = new ListChePMAdapter(getActivity(), listAll,map,false);
				chepmAdapter.notifyDataSetChanged();
				listViewList.get(0).setAdapter(chepmAdapter);
				listViewList.get(0).onRefreshComplete();
				break;
			case INIT_CHEPM_LOCATION_LIST:
				listLocation = (List<ChePM>) msg.obj;
				Map<Integer,Integer> mMap = new HashMap<Integer, Integer>(); 
				chepmLocationAdapter = new ListChePMAdapter(getActivity(), listLocation,mMap,false);
				chepmLocationAdapter.notifyDataSetChanged();
				listViewList.get(1).setAdapter(chepmLocationAdapter);
				listViewList.get(1).onRefreshComplete();
				break;
			// Stops the pull indicator on both lists, because the handler is not told which list
			// the failed request belonged to.
			case LOAD_FAILURE:
				listViewList.get(0).onRefreshComplete();
				listViewList.get(1).onRefreshComplete();
				pb_footer.setVisibility(View.GONE);
				tv_footer.setText(getString(R.string.load_failure));
				break;
			// New items are appended to the list object the adapter already holds, so
			// notifyDataSetChanged is enough to show them. An empty current list gives a toast
			// instead of an append.
			case LOAD_MORE_ALL_SUCCESS:
				List<ChePM> mList = (List<ChePM>) msg.obj;
				if(listAll.size()!=0){
					listAll.addAll(mList);
					chepmAdapter.notifyDataSetChanged();
				}else {
					UIHelper.ToastMessage(getActivity(), getActivity().getString(R.string.no_more_content));
				}
				pb_footer.setVisibility(View.GONE);
				tv_footer.setText("查看更多");
				break;
			case LOAD_MORE_LOCAL_SUCCESS:
				List<ChePM> aList = (List<ChePM>) msg.obj;
				if(listLocation.size()!=0){
					listLocation.addAll(aList);
					chepmLocationAdapter.notifyDataSetChanged();
				}else {
					UIHelper.ToastMessage(getActivity(), getActivity().getString(R.string.no_more_content));
				}
				pb_footer.setVisibility(View.GONE);
				tv_footer.setText("查看更多");
				break;
			// Sent when a response carries no more items, or when loadMoreChePM is called before
			// its list has anything in it.
			case NO_MORE_CONTENT:
				listViewList.get(0).onRefreshComplete();
				listViewList.get(1).onRefreshComplete();
				pb_footer.setVisibility(View.GONE);
				tv_footer.setText(getString(R.string.no_more_content));
				break;
			default:
				break;
			}
			
		}
		
	};
	// Fetches the next page with a cursor: "start" is the id of the last item shown. For example,
	// if listAll ends with an item whose id is 812, the request sends start=812. An empty or
	// not-yet-loaded list ends the call with NO_MORE_CONTENT, since there is no last id to send.
	private void loadMoreChePM(final int position) {
		List<ChePM> shown = position == 0 ? listAll : listLocation;
		if (shown == null || shown.isEmpty()) {
			handler.sendEmptyMessage(NO_MORE_CONTENT); // 列表还是空的，没有可接着加载的
			return;
		}
		RequestParams params=new RequestParams();
		if(position == 0) {
			params.put("start", listAll.get(listAll.size()-1).getId()+"");
		}else {
			params.put("start", listLocation.get(listLocation.size()-1).getId()+"");
		}
		// The "imei" preference is sent on every list request, as an empty string when it is
		// absent.
		String imei = AppConfig.getSharedPreferences(getActivity()).getString("imei", "");
		params.put("imei", imei);
		if(position == 0) {
			params.put("area", "");
		}else {
			// This city code is written by onLocationChanged(AMapLocation), so it is absent until
			// the first AMap fix has arrived.
			String cityCode = mCache.getAsString("location_citycode");
			params.put("area", cityCode);
		}
		client.post("https://app.example/api/?do=list_all_pm", params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				if (getActivity() == null) {
					return; // 已离开该界面
				}
				// A data section that is empty or exactly "[]" is treated as the end of the list.
				// The parsed list is still attached, but the NO_MORE_CONTENT case does not read
				// it.
				if (JSONUtils.getResult(content)) {
					Message msg = handler.obtainMessage();
					if(position == 0) {
						if("".equals(JSONUtils.getData(content))||JSONUtils.getData(content).equals("[]")){
							msg.what = NO_MORE_CONTENT;
						}else{
							msg.what = LOAD_MORE_ALL_SUCCESS;
						}
					}else {
						if("".equals(JSONUtils.getData(content))||JSONUtils.getData(content).equals("[]")){
							msg.what = NO_MORE_CONTENT;
						}else {
							msg.what = LOAD_MORE_LOCAL_SUCCESS;
						}
					}
					msg.obj = JSON.parseArray(JSONUtils.getData(content), ChePM.class);
					handler.handleMessage(msg);
				}else {
					UIHelper.ToastMessage(getActivity(), "网络异常，请重试");
				}
				//获取最新数据
				String countDataStr = JSONUtils.getCountData(content).replace("[]", "{}");
				// The count section is rewritten so that an empty array "[]" becomes "{}" and
				// parses as a CountData object. Any non-null result is broadcast with the
				// MAINPAGE_RECEIVED_ACTION action under the "countData" extra. This happens
				// whether or not the list part succeeded, and only on this load-more path.
				if (countDataStr != null && countDataStr.length()>0) {
					CountData countData = JSON.parseObject(countDataStr, CountData.class);
					if(countData!=null){
						Intent intent = new Intent("com.ixvofen.chepm.MAINPAGE_RECEIVED_ACTION");
						Bundle bundle = new Bundle();
						bundle.putSerializable("countData", countData);
						intent.putExtras(bundle);
						getActivity().sendBroadcast(intent);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Goes through the queue, so the footer and indicators are updated on the main
				// thread.
				handler.sendEmptyMessage(LOAD_FAILURE);
				super.onFailure(statusCode, headers, responseBody, error);
			}
			
		});
	}
	// Loads the first page of a list and replaces what is shown. On success, it also caches the
	// raw data string so that initChepmListCache can show it on the next start.
	public void loadChePM(final int position) {
		RequestParams params = new RequestParams();
		String imei = AppConfig.getSharedPreferences(getActivity()).getString("imei", "");
		params.put("imei", imei);
		if(position == 0) {
			params.put("area", "");
		}else {
			String cityCode = mCache.getAsString("location_citycode");
			params.put("area", ""+cityCode);
		}
		client.post("https://app.example/api/?do=list_all_pm", params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				if (getActivity() == null) {
					return; // 已离开该界面
				}
				JSONObject json;
				try {
					// If the response is not valid JSON, or "result" or "data" is missing, the
					// JSONException is only printed and no handler message is sent.
					json = new JSONObject(content);
					if(json.getBoolean("result")){
						String chepmContent = json.getString("data");
						List<ChePM> chepmList = JSON.parseArray(chepmContent, ChePM.class);
						Message msg = Message.obtain();
						if(position == 0){
							// The unparsed data string is cached, so a later cache read parses
							// exactly what the server returned.
							mCache.put("chepmList", chepmContent);
							msg.what = INIT_CHEPM_LIST;
						}else {
							msg.what = INIT_CHEPM_LOCATION_LIST;
							mCache.put("chepmListArea", chepmContent);
						}
						msg.obj = chepmList;
						handler.handleMessage(msg);
					}else {
						UIHelper.ToastMessage(getActivity(), "网络异常，请重试");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				handler.sendEmptyMessage(LOAD_FAILURE);
				super.onFailure(statusCode, headers, responseBody, error);
			}
			
		});
	
	}

	// Each radio button sets the page index, moves the pager and restyles the buttons. When
	// setCurrentItem changes the page, onPageSelected also runs; it restyles the buttons again
	// and, for page 1, starts a location request.
	public class OnRadioClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rb_chepm_list:
				leftRadioClick();
				currentIndex = 0;
				mViewPager.setCurrentItem(0);
				break;
			case R.id.rb_chepm_local_list:
				mViewPager.setCurrentItem(1);
				currentIndex = 1;
				midRadioClick();
				break;
			case R.id.rb_chepm_hot_list:
				currentIndex = 2;
				mViewPager.setCurrentItem(2);
				rightRadioClick();
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * 中间按钮被点击时的处理 （车品本地列表）
	 */
	private void midRadioClick() {
		// In each of the three style methods, exactly one button gets its _hl drawable and white
		// text, while the other two get their plain drawable and black text.
		rb_chepm_list.setBackgroundResource(R.drawable.left);
		rb_chepm_list.setTextColor(getResources().getColor(R.color.black));
		rb_chepm_local_list.setBackgroundResource(R.drawable.mid_hl);
		rb_chepm_local_list.setTextColor(getResources().getColor(R.color.white));
		rb_chepm_hot_list.setBackgroundResource(R.drawable.right);
		rb_chepm_hot_list.setTextColor(getResources().getColor(R.color.black));
	}
	
	/**
	 * 右侧按钮被点击时的处理 
	 */
	private void rightRadioClick() {
		rb_chepm_list.setBackgroundResource(R.drawable.left);
		rb_chepm_list.setTextColor(getResources().getColor(R.color.black));
		rb_chepm_local_list.setBackgroundResource(R.drawable.mid);
		rb_chepm_local_list.setTextColor(getResources().getColor(R.color.black));
		rb_chepm_hot_list.setBackgroundResource(R.drawable.right_hl);
		rb_chepm_hot_list.setTextColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * 左侧按钮被点击时的处理 
	 */
	private void leftRadioClick() {
		rb_chepm_list.setBackgroundResource(R.drawable.left_hl);
		rb_chepm_list.setTextColor(getResources().getColor(R.color.white));
		rb_chepm_local_list.setBackgroundResource(R.drawable.mid);
		rb_chepm_local_list.setTextColor(getResources().getColor(R.color.black));
		rb_chepm_hot_list.setBackgroundResource(R.drawable.right);
		rb_chepm_hot_list.setTextColor(getResources().getColor(R.color.black));
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Swipes reach here as well as radio clicks, which keeps the buttons matching the visible
		// page.
		currentIndex = position;
		if(position == 0 ) {
			leftRadioClick();
		}else if(position == 1) {
			midRadioClick();
			// Selecting the local page asks for a fresh fix, but the result only reaches the
			// cache, so it affects the next local request and not the one already on screen.
			initLocation();
		}else {
			rightRadioClick();
		}
		
	}
	
	// Requests a location from the AMap network provider, with this fragment as the listener, and
	// then turns GPS off on the proxy. Each call fetches the proxy instance and issues a new
	// request.
	private void initLocation() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(getActivity());
		mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
		mLocationManagerProxy.setGpsEnable(false);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_find_chepm:
			Intent intent = new Intent(getActivity(), ActivityChePMSearch.class);
			startActivity(intent);
			break;
		case R.id.bt_write:
			// A uid of -1 means no user is logged in, so posting is refused with a toast.
			if(AppConfig.getUid(AppConfig.getSharedPreferences(getActivity())) != -1) {
				Intent postIntent = new Intent(getActivity(), ActivityChePMPost.class);
				startActivity(postIntent);
			}else {
				UIHelper.ToastMessage(getActivity(), "请先登录");
			}
			break;
		default:
			break;
		}
		
	}

	// Serves three pages: the two list views kept in listViewList and the web page.
	private class ListViewPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough here.
			return view==object;
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			Context context = container.getContext();
			// The list views are created once in onActivityCreated and reused here; each time a
			// page is instantiated again, it gets a new empty adapter, new listeners and fresh
			// loads.
			if(position == 0 || position == 1) {
				List<ChePM> chepmList=new ArrayList<ChePM>();
				// An empty adapter is installed first so the list has one before any data arrives.
				// The chepmAdapter field is reassigned for both positions, and the handler's INIT
				// cases later replace it.
				chepmAdapter=new ListChePMAdapter(getActivity(), chepmList, null, false);
				ptl = listViewList.get(position);
				ptl.setAdapter(chepmAdapter);
				
				// The cache is read first so cached items appear immediately; the network request
				// then replaces them when it succeeds.
				initChepmListCache(position, plv);
				loadChePM(position);
				ptl.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int mPosition, long id) {
						int chepmId;
						// Click positions count one row before the data, so the index is shifted
						// back by one. For example, mPosition 3 opens listAll.get(2).
						if(position == 0){
							chepmId=listAll.get(mPosition-1).getId();
						}else { 
							chepmId=listLocation.get(mPosition-1).getId();
						}
						Intent intent=new Intent(getActivity(), ActivityChePMDetail.class);
						intent.putExtra("showLast", false);
						intent.putExtra("chepmId", chepmId);
						startActivity(intent);
					}
					
				});
				// Reaching the bottom points the shared footer fields at this list's own footer,
				// shows the loading state and requests the next page.
				ptl.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

					@Override
					public void onLastItemVisible() {
						// 底部“查看更多”属于当前列表（最后一项可见时它已在列表中）
						tv_footer = (TextView) listViewList.get(position).findViewById(R.id.xlistview_footer_hint_textview);
						pb_footer = (ProgressBar) listViewList.get(position).findViewById(R.id.xlistview_footer_progressbar);
						pb_footer.setVisibility(View.VISIBLE);
						tv_footer.setText(getString(R.string.loading));
						loadMoreChePM(position);
					}
					
				});
				ptl.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The location request and the reload start together, and the fix arrives
						// asynchronously, so this reload uses the city code cached by an earlier
						// fix.
						initLocation();
						loadChePM(position);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pulling up asks for the next page in the same way as reaching the last
						// item.
						loadMoreChePM(position);
					}
				});
				// The same list instance is added to the container and returned as the page key.
				container.addView(listViewList.get(position), ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				return listViewList.get(position);
			}else {
				hotChepmView = LayoutInflater.from(context).inflate(
						R.layout.chepm_hot_list, container, false);
				webView = (WebView) hotChepmView.findViewById(R.id.wv_hot);
				iv_refresh = (ImageView) hotChepmView.findViewById(R.id.iv_refresh);
				iv_refresh.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(webView != null) {
							webView.reload();
						}
						// The icon turns from 0 to 720 degrees, which is two full turns, over 1000
						// ms while the page reloads.
						AnimatorSet set = new AnimatorSet();
						ObjectAnimator oa = ObjectAnimator.ofFloat(v, "rotation", 0F, 720F);
						set.playTogether(oa);
						set.setDuration(1000).start();
					}
				});
				
				// Software rendering is used for this WebView only.
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				final NumberProgressBar progressBar = (NumberProgressBar) hotChepmView.findViewById(R.id.progressBar);
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						// The bar hides at 100 percent and is shown again on the next progress
						// value below 100 only if it is INVISIBLE, not GONE.
						if(newProgress == 100){
							progressBar.setVisibility(View.GONE);
						}else {
							if(View.INVISIBLE == progressBar.getVisibility()){
								progressBar.setVisibility(View.VISIBLE);
							}
							progressBar.setProgress(newProgress);
						}
						super.onProgressChanged(view, newProgress);
					}
				});
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						// When image loading was turned off, it is turned on once the page has
						// finished, so images are fetched after the page itself.
						if(!webView.getSettings().getLoadsImagesAutomatically()) {
							webView.getSettings().setLoadsImagesAutomatically(true);
						}
						super.onPageFinished(view, url);
					}
				});
				// The settings below are applied after loadUrl is called.
				webView.loadUrl("http://app.example/webapp/#/chepins/hotest");
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView.getSettings().setJavaScriptEnabled(true);
				// The JsOperation bridge is exposed to page scripts under the name "web", but only
				// on API 17 and above.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
					webView.addJavascriptInterface(new JsOperation(this), "web");
				}
				// From KitKat on, images load together with the page; on older versions, they are
				// held back until onPageFinished turns loading on.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
					webView.getSettings().setLoadsImagesAutomatically(true);
				}else{
					webView.getSettings().setLoadsImagesAutomatically(false);
				}
				container.addView(hotChepmView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				return hotChepmView;
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the view is detached; the list views stay in listViewList for reuse.
			if(position == 0 || position == 1){
                container.removeView(listViewList.get(position));
			}else{
                container.removeView(hotChepmView);
			}
		}
		
	}
	
	/**
	 * 用于在网页中调用该方法
	 *
	 */
	class JsOperation {
		
		/**
		 * The adapter argument is not stored or used.
		 */
		public JsOperation(ListViewPagerAdapter listViewPagerAdapter) {
			
		}

		/**
		 * A call from the page without an argument does nothing.
		 */
		@JavascriptInterface
		public void chepinDetail(){
		}
		
		@JavascriptInterface
		public void chepinDetail(String id){
			// A stored user_id of -1 means no user is logged in. When one is logged in, the id
			// string from the page is parsed as an int, and a non-numeric string throws
			// NumberFormatException.
			int userId = sp.getInt("user_id", -1);
			if(userId != -1){
				Intent intent=new Intent(getActivity(), ActivityChePMDetail.class);
				intent.putExtra("showLast", false);
				int chepmId=Integer.parseInt(id);
				intent.putExtra("chepmId", chepmId);
				startActivity(intent);
			}else{
				UIHelper.ToastMessage(getActivity(), "请先登录");
				// Besides the toast, the main screen is switched to the login page.
				Main.updateFragment(UIHelper.PAGE_LOGIN);
			}
			
		}
	}
	// The plain platform location callbacks are left empty; only the AMap callback below stores
	// anything.
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// The whole fix is cached as JSON under "location", and the city code is cached separately
		// under "location_citycode", which is the key the local-list requests read.
		LocationBean locationBean = new LocationBean(aMapLocation.getLatitude(),aMapLocation.getLongitude(),
				aMapLocation.getAddress(), aMapLocation.getCity(), aMapLocation.getCityCode(), aMapLocation.getDistrict());
		mCache.put("location", JSON.toJSONString(locationBean));
		mCache.put("location_citycode", aMapLocation.getCityCode());
	}

}
