/*
 * Lets the user publish a position with a short message. The screen first shows a location cached
 * under the key "location", then asks the AMap network provider for a live one. Each location,
 * cached or live, goes through the UPDATE_LOCATION handler case, which shows the address and
 * starts a POI search within 1000 m. The POI results fill the list through UPDATE_LOCATION_LIST,
 * and tapping a row replaces the address and coordinates. The lat, lng, address and district
 * fields are written by the cache, the location callback and row taps, and are read when the
 * confirm or post button sends the form and broadcasts a TimeLine on success.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.road.Crossroad;
import com.ixvofen.chepm.adapter.ListViewPositionItemAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.LocationBean;
import com.ixvofen.chepm.bean.Position;
import com.ixvofen.chepm.bean.TimeLine;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

//发布位置
public class ActivityPostPosition extends BaseActivity implements View.OnClickListener , AMapLocationListener , GeocodeSearch.OnGeocodeSearchListener , PoiSearch.OnPoiSearchListener  , AdapterView.OnItemClickListener , CompoundButton.OnCheckedChangeListener{

	// const
	private static final int UPDATE_LOCATION = 111, UPDATE_LOCATION_LIST = 222 , PROGRESS_DISMISS = 333; // message
	/**
	 * Static, so the dialog outlives this instance; only the bt_post path shows it, and the
	 * PROGRESS_DISMISS handler case closes it.
	 */
	private static ProgressDialog mProgressDialog; 
	
	// view
	private CheckBox cb_public; // 1 appear in list          0 : not appear 
	private TextView tv_address;
	private EditText et_message;
	private ListView lv_positions;
	private TextView tv_confirm, tv_cancel;
	private Button bt_back, bt_post; 
	
	// data
	private int postPublic = 1;
	private ListViewPositionItemAdapter adapter;
	
	private int checkPosition = -1;
	/**
	 * Positions of tapped rows, newest at index 0; the handler pushes -1 each time the list is
	 * rebuilt, and the adapter receives this list.
	 */
	List<Integer> integerList; // list存储
	
	//Amap etc
	private String address , district , cityCode;
	/**
	 * Current coordinates; whatever values these hold when a button is tapped are sent as lat and
	 * lot.
	 */
	private double lat ,lng;
	private LocationManagerProxy mLocationManagerProxy; // 默认的定位服务 AMP
	
	private GeocodeSearch geocoderSearch; // 逆地理编码
	
	private PoiResult poiResult; // poi 周边数据
	private PoiSearch.Query mQuery; // poi 查询
	private PoiSearch poiSearch;
			
	private List<PoiItem> poiItems; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_post_position);
		setTitle(getResources().getString(R.string.post_position));
		
		integerList = new ArrayList<Integer>() ;
		
		initView(); // 初始化 View
		initCacheLocation(); // 首先 加载缓存位置信息
		initLocation(); // 加载高德定位信息
		
	}
	
	/**
	 * Despite its name, this runs a POI search, not geocoding. The keyword is empty, the category
	 * string filters types, district is the area, and the bound is a 1000 m circle around lat and
	 * lng. It fetches the first page of up to 20 items, and results arrive in onPoiSearched. Since
	 * every UPDATE_LOCATION calls this, a cached location followed by a live one starts two
	 * searches, each replacing mQuery.
	 */
	private void initGeocoder() { // 加载周边位置
		mQuery = new PoiSearch.Query("","010100|010101|010102|010400|02||010900|03|050301|050302|050303|050304|050309|0505|0601|0602|0603|0604|0610|0704|0706||0806|0901|1001|1501|1502|1503|1504|1505|1506|1601|1701|18|1906",district);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域
		mQuery.setPageSize(20);// 设置每页最多返回多少条poiitem
		mQuery.setPageNum(0);// 设置查第一页
		
		poiSearch = new PoiSearch(this, mQuery);
		poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(lat,lng), 1000));
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}

	/**
	 * This runs before the location request so the screen shows the last known place at once.
	 * cityCode is set only here.
	 */
	private void initCacheLocation(){ //优先启动的时候获取缓存中的 地址信息
		String locationJsonStr = ACache.get(getApplicationContext()).getAsString("location");
		if( locationJsonStr != null && locationJsonStr.length() > 0 ){
			LocationBean location = JSON.parseObject(locationJsonStr, LocationBean.class);
			Message msg = handler.obtainMessage();
			lat = location.getLat();
			lng = location.getLot();
			// Keeps the text before the marker "靠近", so "A靠近B" becomes "A"; text without the
			// marker is kept whole.
			address = location.getAddress().split("靠近")[0];
			cityCode = location.getCityCode();
			district = location.getDistrict();
			msg.what = UPDATE_LOCATION;
			msg.obj = address;
			// handleMessage is called directly, not sent, so the UI update and the POI search run
			// synchronously on this thread.
			handler.handleMessage(msg);
		}
	}
	private void initLocation() { //初始化高德地图相关
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		
		// Network-based location only, with GPS turned off next; fixes arrive in
		// onLocationChanged(AMapLocation).
		mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, -1, 15, this);
		mLocationManagerProxy.setGpsEnable(false);
		
	}
	
	private void initView() { // 初始化 View

		cb_public = (CheckBox) findViewById(R.id.cb_public);
		
		tv_address = (TextView) findViewById(R.id.tv_address);
		et_message = (EditText) findViewById(R.id.et_message);
		

		tv_confirm = (TextView) findViewById(R.id.tv_confirm);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_post = (Button) findViewById(R.id.bt_post);
		
		lv_positions = (ListView) findViewById(R.id.lv_positions);
		
		cb_public.setOnCheckedChangeListener(this);
		
		lv_positions.setOnItemClickListener(this); // listview
		
		bt_back.setOnClickListener(this);
		bt_post.setOnClickListener(this);
		
		tv_confirm.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		
	}
	@Override
	protected void onDestroy() {
		//销毁 当前 页面
		finish();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// tv_confirm and bt_post send identical parameters to the same endpoint; bt_post also
		// shows a progress dialog and a Crouton.
		switch (v.getId()) { // id 判断
		case R.id.tv_cancel : // 取消
			finish();
			break;
		case R.id.tv_confirm :
			
			// Posting is refused while the address view still shows the loading text.
			if (tv_address.getText().equals("正在加载位置信息...")) {
				UIHelper.ToastMessage(getApplicationContext(), "正在加载位置信息");
				break;
			}
			
			// Removing the listener stops further taps on confirm from sending more posts.
			tv_confirm.setOnClickListener(null);
			
			final String mMsg = et_message.getText().toString(); // 保存变量
			
			//发送经纬度发送
			final AsyncHttpClient mClient = new AsyncHttpClient(); // 请求发送
			RequestParams mParams = new RequestParams();
			// The user id is read from shared preferences; the server takes longitude under the
			// name "lot".
			mParams.put("userid", "" + AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
			mParams.put("lat", "" + lat);  
			mParams.put("lot", "" + lng);
			mParams.put("addr", address);
			mParams.put("msg", mMsg);

			String mImei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
		    mParams.put("imei", mImei );
			
			// 1 lists the post publicly and 0 keeps it private, as set by the checkbox.
			mParams.put("public", "" + postPublic);
			mClient.post("https://api.example/api/?do=report_my_position", mParams, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					// On success the same address and message become a Position, serialized to
					// JSON inside a TimeLine of type "pos". That TimeLine carries the id from the
					// response and the content "message - address".
					if ( JSONUtils.getResult(content) ) {
						
						UIHelper.ToastMessage(getApplicationContext(), getResources().getString(R.string.post_success));
						
						Position position = new Position(); // 发送位置信息
						position.setAddr(address);
						position.setMsg(mMsg);
						position.setLat(lat);
						position.setLot(lng);
						
						TimeLine timeLine = new TimeLine(); // 首页提醒
						timeLine.setId(JSONUtils.getId(content));
						timeLine.setUserId(AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
						timeLine.setType("pos");
						timeLine.setContent(mMsg + " - " + address);
						timeLine.setData(JSON.toJSONString(position));
						
						// Receivers of this action get the TimeLine as the serializable extra
						// "data".
						Intent msgIntent = new Intent("com.ixvofen.chepm.TIMELINE_RECEIVED_ACTION"); // 发送消息到 timeline
						Bundle bundle = new Bundle();
						bundle.putSerializable("data", timeLine);
						msgIntent.putExtras(bundle);
						sendBroadcast(msgIntent);
						
						finish(); // 销毁
						
					} else {
						UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					UIHelper.ToastMessage(getApplicationContext(), getResources().getString(R.string.post_failure));
				}
			});
			
			
			break;
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_post:
			
			if (tv_address.getText().equals("正在加载位置信息...")) {
				UIHelper.ToastMessage(getApplicationContext(), "正在加载位置信息");
				break;
			}
			
			// Kept in the static field so the handler's PROGRESS_DISMISS case can close it later.
			mProgressDialog = ProgressDialog.show(this, "", "正在发送......");
			
			// The post path also disables confirm, so the two buttons cannot both send.
			tv_confirm.setOnClickListener(null);
			
			final String msg = et_message.getText().toString(); // 保存变量
			
			//发送经纬度发送
			final AsyncHttpClient client = new AsyncHttpClient(); // 请求发送
			RequestParams params = new RequestParams();
			params.put("userid", "" + AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
			params.put("lat", "" + lat);  
			params.put("lot", "" + lng);
			params.put("addr", address);
			params.put("msg", msg);

			String imei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
		    params.put("imei", imei );
			
			params.put("public", "" + postPublic);
			
			client.post("https://api.example/api/?do=report_my_position", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String content) {
					
					if ( JSONUtils.getResult(content) ) {
						
						UIHelper.ToastMessage(getApplicationContext(), getResources().getString(R.string.post_success));

						
						Crouton cro = null;
						if ( JSONUtils.getResult(content) ) {
							// The points come from the response. A nonzero value, for example 5,
							// fills add_point with the post-type label and 5; zero shows the plain
							// success text.
							int point = JSONUtils.getPoints(content);
							if (point !=0 ) { 
								String croutonMsg = String.format(getString(R.string.add_point), getString(R.string.post_position_type) , point);
								cro = Crouton.makeText(ActivityPostPosition.this, croutonMsg, Style.CHEPM, R.id.alternate_view);
							} else {
								cro = Crouton.makeText(ActivityPostPosition.this, getString(R.string.position_post_success), Style.CHEPM, R.id.alternate_view);
							}
							
						}else {
							cro = Crouton.makeText(ActivityPostPosition.this, JSONUtils.getMessage(content), Style.CHEPM, R.id.alternate_view);
						}
						// The Crouton is shown inside the alternate_view container.
						cro.show();
			
						
						Position position = new Position(); // 发送位置信息
						position.setAddr(address);
						position.setMsg(msg);
						position.setLat(lat);
						position.setLot(lng);
						
						TimeLine timeLine = new TimeLine(); // 首页提醒
						timeLine.setId(JSONUtils.getId(content));
						timeLine.setUserId(AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
						timeLine.setType("pos");
						timeLine.setContent(msg + " - " + address);
						timeLine.setData(JSON.toJSONString(position));
						
						Intent msgIntent = new Intent("com.ixvofen.chepm.TIMELINE_RECEIVED_ACTION"); // 发送消息到 timeline
						Bundle bundle = new Bundle();
						bundle.putSerializable("data", timeLine);
						msgIntent.putExtras(bundle);
						sendBroadcast(msgIntent);
						
						// The dismiss is queued rather than run inline; the dialog is closed
						// through the handler before finish.
						handler.sendEmptyMessage(PROGRESS_DISMISS); // 加载完毕销毁
						
						finish(); // 销毁
						
					} else {
						// A server-side failure also closes the dialog, then shows the server's
						// message.
						handler.sendEmptyMessage(PROGRESS_DISMISS);
						UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					
					handler.sendEmptyMessage(PROGRESS_DISMISS);
					UIHelper.ToastMessage(getApplicationContext(), getResources().getString(R.string.post_failure));
				}
			});
			
			break;
		}
		
		
	}

	/**
	 * The handler is created as a field of the activity, so it is bound to the main thread's
	 * looper. Direct handleMessage calls run on the caller's thread, while sendEmptyMessage goes
	 * through the queue.
	 */
	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String address = null;
			switch (msg.what) {
			// Every new address is shown and triggers a fresh POI search around the current lat
			// and lng.
			case UPDATE_LOCATION:
				address = (String) msg.obj;
				tv_address.setText(address);
				initGeocoder();
				break;
			case UPDATE_LOCATION_LIST:
				poiItems = (List<PoiItem>) msg.obj;
				// The -1 at the front of integerList stands for no tapped row until the user taps
				// an item.
				integerList.add(0, -1); // 插入位置
				adapter = new ListViewPositionItemAdapter(getApplicationContext(), poiItems , integerList, district , lv_positions);
				lv_positions.setAdapter(adapter);
				break;
			case PROGRESS_DISMISS:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};
	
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
	
	/**
	 * A fix with a nonzero AMap error code is ignored, leaving the cached values in place.
	 * Otherwise its coordinates, trimmed address and district overwrite the fields, and the same
	 * handler path as the cache runs; cityCode is not updated here.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location.getAMapException().getErrorCode() != 0) {
			return;
		}
		lat = location.getLatitude();
		lng = location.getLongitude();
		address = location.getAddress().split("靠近")[0];
		district = location.getDistrict();
		
		Message msg = handler.obtainMessage();
		msg.what = UPDATE_LOCATION;
		msg.obj = address;
		handler.handleMessage(msg);
		
		Bundle locBundle = location.getExtras();
	    if(locBundle != null){
	        String citycode = locBundle.getString("citycode");
	        String desc = locBundle.getString("desc");
	    }
	    
	}

	/**
	 * A result code of 0 means success. The first geocode result's coordinates and formatted
	 * address are then toasted; an empty result shows a not-found toast, and any other code shows
	 * a network-error toast.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) { // 地理编码 成功
									
				GeocodeAddress address = result.getGeocodeAddressList()
						.get(0);
				String addressName = "经纬度值:" + address.getLatLonPoint() + "\n位置描述:"
						+ address.getFormatAddress();
				List<GeocodeAddress> geocodeAddressList = result
						.getGeocodeAddressList();
				UIHelper.ToastMessage(getApplicationContext(), addressName);
				
			} else {
				UIHelper.ToastMessage(getApplicationContext(), "未找到结果");
			}
		} else {
			UIHelper.ToastMessage(getApplicationContext(), "网络异常");
		}
		
	}

	/**
	 * On success the formatted address is toasted with the suffix "附近"; other outcomes toast as in
	 * onGeocodeSearched.
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) { // 逆地理编码 成功
				
				List<Crossroad> roadList = result.getRegeocodeAddress().getCrossroads();
				for (Crossroad crossroad : roadList) {
					
				}
								
				String addressName = result.getRegeocodeAddress().getFormatAddress() + "附近";
				
				UIHelper.ToastMessage(getApplicationContext(), addressName);
				
			} else {
				UIHelper.ToastMessage(getApplicationContext(), "未找到结果");
			}
		} else {
			UIHelper.ToastMessage(getApplicationContext(), "网络异常");
		}
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {
		
	}

	/**
	 * Only a successful search whose query equals the current mQuery is used, so results from a
	 * replaced query are dropped.
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rcode) {
		if (rcode == 0) { // 搜索成功返回值
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				if (result.getQuery().equals(mQuery)) {// 是否是同一条
					poiResult = result;
					poiItems = poiResult.getPois();// 取得第一页的poiitem数据
					
					Message msg = handler.obtainMessage();
					msg.what = UPDATE_LOCATION_LIST;
					msg.obj = poiItems;
					// The first page of POIs goes straight to the handler, which builds a new
					// adapter for the list.
					handler.handleMessage(msg);
					
					poiResult.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息

				}
			}
		}
		
	}
	/**
	 * The tapped position is recorded at the front of integerList and the list redraws. That
	 * position also indexes poiItems to pick the new place.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		checkPosition = position;
		integerList.add(0, position);
		adapter.notifyDataSetChanged();
		
		PoiItem poiItem = poiItems.get(position);
		// A city "X", district "Y" and title "Z" give "XYZ"; this address and the POI's
		// coordinates are what the next post sends.
		address = poiItem.getCityName() + district + poiItem.getTitle(); 
		LatLonPoint latLot = poiItem.getLatLonPoint();
		lat = latLot.getLatitude();
		lng = latLot.getLongitude();
		tv_address.setText(address);
		
	}

	/**
	 * Checked means private (0); unchecked means public (1).
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked)
			postPublic = 0; // 隐私
		else
			postPublic = 1; // 不隐私
	}
	

}
