/*
 * Lists users near the phone's last saved location and opens a profile when one is tapped.
 * loadNearUsers reads the location cached under "location" and posts it with the user id and IMEI.
 * On success it fills userList and distanceList together, then sets the inner adapter.
 * NearUserAdapter reads both lists at the same position, so they must grow in step. The empty view
 * carries status text for each outcome: no location, no users, a server message or a network
 * error.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.LocationBean;
import com.ixvofen.chepm.bean.NearUser;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.DistanceUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近的人：按各用户上报的位置列出手机附近的用户，点击进入其资料页
 */
public class ActivityNearPeople extends Activity implements AdapterView.OnItemClickListener {
	private ListView lv_near_people;
	private TextView tv_near_empty;
	/**
	 * Filled only from the server reply. The adapter and onItemClick both index it by row
	 * position.
	 */
	private List<NearUser> userList = new ArrayList<NearUser>();
	// 与 userList 一一对应，单位 km
	private List<Double> distanceList = new ArrayList<Double>();
	/**
	 * The default avatar stands in while loading, for an empty key and on failure. Images are
	 * cached in memory and on disk.
	 */
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_people);
		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_near_people = (ListView) findViewById(R.id.lv_near_people);
		tv_near_empty = (TextView) findViewById(R.id.tv_near_empty);
		// The empty view shows whenever the list has no rows, and its text is changed to say why.
		lv_near_people.setEmptyView(tv_near_empty);
		lv_near_people.setOnItemClickListener(this);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisk(true).build();
		loadNearUsers();
	}

	private void loadNearUsers() {
		String locationStr = ACache.get(getApplicationContext()).getAsString("location");
		// Without a cached location no request is made, and the list stays empty with this text.
		if (locationStr == null || locationStr.length() == 0) {
			tv_near_empty.setText("暂时无法定位，请稍后再试");
			return;
		}
		LocationBean location = JSON.parseObject(locationStr, LocationBean.class);
		RequestParams params = new RequestParams();
		params.put("userid", "" + AppConfig.getUid(AppConfig.getSharedPreferences(this)));
		params.put("lat", "" + location.getLat());
		// The lng parameter takes LocationBean's getLot value.
		params.put("lng", "" + location.getLot());
		params.put("imei", AppConfig.getSharedPreferences(this).getString("imei", ""));
		new AsyncHttpClient().post("https://service.example/api/?do=list_near_user", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// getResult decides success from the reply body. The data part is then
						// parsed as a JSON array.
						if (JSONUtils.getResult(content)) {
							JSONArray array = JSON.parseArray(JSONUtils.getData(content));
							// A null array skips the loop, leaving the list empty.
							for (int i = 0; array != null && i < array.size(); i++) {
								JSONObject item = array.getJSONObject(i);
								userList.add(item.toJavaObject(NearUser.class));
								// getDoubleValue gives 0 when an item has no distance field, so
								// every user still gets an entry and the two lists keep equal
								// length.
								distanceList.add(item.getDoubleValue("distance"));
							}
							// This text is set before the adapter, so an empty reply already shows
							// the no-one-nearby message.
							tv_near_empty.setText("附近暂时没有人");
							// The lists are appended to, not cleared. This runs once, from
							// onCreate.
							lv_near_people.setAdapter(new NearUserAdapter(ActivityNearPeople.this));
						} else {
							tv_near_empty.setText(JSONUtils.getMessage(content));
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// The failure is reported both in the empty view and as a toast.
						tv_near_empty.setText("网络异常，请重试");
						UIHelper.ToastMessage(getApplicationContext(), "网络异常，请重试");
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ActivityUserInfo.class);
		intent.putExtra("near", true);
		intent.putExtra("data", userList.get(position));
		startActivity(intent);
	}

	/**
	 * An inner class, so it reads the activity's userList and distanceList directly.
	 */
	private class NearUserAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		NearUserAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return userList.size();
		}

		@Override
		public Object getItem(int position) {
			return userList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, but their child views are looked up again on every bind,
			// since there is no holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.near_people_item, null);
			}
			NearUser user = userList.get(position);
			((TextView) convertView.findViewById(R.id.tv_near_nickname)).setText(user.getNickname());
			((TextView) convertView.findViewById(R.id.tv_near_distance))
					.setText(DistanceUtils.getDistanceStr(distanceList.get(position)));
			// The avatar key goes into the picture-service query for a 100 by 100 thumbnail.
			ImageLoader.getInstance().displayImage(
					"http://service.example/picsrv/show.php?key=" + user.getAvatar() + "&w=100&h=100&p=1",
					(ImageView) convertView.findViewById(R.id.iv_near_avatar), options);
			return convertView;
		}
	}
}
