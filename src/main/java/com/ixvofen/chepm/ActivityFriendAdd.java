/*
 * Searches for users by keyword and lists the matches, opening a user's profile when a row is
 * tapped. The search button sends the trimmed keyword and the stored imei in a GET request while a
 * progress dialog shows. The response callbacks reach the UI through the handler. A successful
 * result is flattened from a map into a list that becomes both the adapter's data and the list
 * field that the row click reads.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.FriendAddListAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.UserFriend;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.ClearEditText;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class ActivityFriendAdd extends Activity implements OnClickListener{
	
	/**
	 * Handler message codes: a found list, the no-match dialog, and closing the progress dialog.
	 */
	private static final int USER_FIND = 122;
	private static final int USER_NOT_FIND = 123;
	private static final int DISMISS_DIALOG = 222;
	private ClearEditText et_key;
	private Button bt_search;
	private Button bt_back;
	private ListView listView;
	private String search;
	private List<UserInfo> list;
	private FriendAddListAdapter adapter;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);  		// 隐藏标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_add);
		initView();
	}
	
	//初始化控件
	public void initView(){
		et_key = (ClearEditText) findViewById(R.id.et_key);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_search = (Button) findViewById(R.id.btn_friend_search);
		listView = (ListView) findViewById(R.id.lv_users);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

				// list is the one set by the last USER_FIND message, so position indexes the same
				// rows the adapter shows.
				UserInfo user = list.get(position);
				Intent intent = new Intent(ActivityFriendAdd.this,ActivityUserInfo.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("userInfo", user);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		bt_back.setOnClickListener(this);
		bt_search.setOnClickListener(this);
	}
	
	/**
	 * Created during construction on the main thread, so its messages are handled on the main
	 * looper.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case USER_FIND:// 查找到用户
				// Each search replaces both the list and the adapter.
				list = (List<UserInfo>) msg.obj;
				adapter = new FriendAddListAdapter(ActivityFriendAdd.this, list, listView,ActivityFriendAdd.this);
				listView.setAdapter(adapter);
				break;
			case USER_NOT_FIND:// 未查找到用户
				AlertDialog alertDialog = new AlertDialog.Builder(ActivityFriendAdd.this)
						.setTitle(getString(R.string.user_not_find))
						.setMessage(getString(R.string.user_not_confirm))
						.setNegativeButton(getString(R.string.confirm),null).create();
				alertDialog.show();
				break;
			case DISMISS_DIALOG:
				// Skipped when there is no dialog or it is already closed.
				if (progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
		}
	};
	
	/**
	 * 监听控件事件
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_back:
			finish();
			break;
		case R.id.btn_friend_search:
			search = et_key.getText().toString().trim();
			// Whitespace-only input counts as empty after trim: the field shakes, a toast asks for
			// a keyword, and no request is made.
			if(StringUtils.isEmpty(search)){
				et_key.setShakeAnimation();
				UIHelper.ToastMessage(getApplicationContext(), "请填写搜索条件");
				return;
			}
			progressDialog = ProgressDialog.show(this, "","正在搜索......");
			
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("key", search);
			SharedPreferences mPrefs = AppConfig.getSharedPreferences(getApplicationContext());
			// A missing imei is sent as an empty string.
			String mImei = mPrefs.getString("imei", "");
			params.put("imei", mImei);
			client.get("https://app.example/api/?do=friend_search", params,new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(Throwable error, String content) {
					// A failed request only closes the dialog; no message is shown.
					handler.sendEmptyMessage(DISMISS_DIALOG);
				}

				@Override
				public void onSuccess(String content) {
					handler.sendEmptyMessage(DISMISS_DIALOG);
					// The search counts as a hit only when JSONUtils.getResult reports success;
					// otherwise the no-match dialog opens.
					boolean flag = JSONUtils.getResult(content);
					if(flag){	// 查找到用户列表
						UserFriend userFriend = JSON.parseObject(content, UserFriend.class);
						Map<String,UserInfo> mMap = userFriend.getData();
						// Rows follow the parsed map's key iteration order; the keys themselves
						// are dropped.
						Iterator<String> iter = mMap.keySet().iterator();
						List<UserInfo> list = new ArrayList<UserInfo>();
						while(iter.hasNext()){
							list.add(mMap.get(iter.next()));
						}
						Message msg = Message.obtain();
						msg.what = USER_FIND;
						msg.obj = list;
						// handleMessage is called directly, so the adapter is set before this
						// callback returns, while the DISMISS_DIALOG sent above still waits in the
						// queue.
						handler.handleMessage(msg);
					}else{	// 未查找到用户
						handler.sendEmptyMessage(USER_NOT_FIND);
					}
				}
				
			});
			
			break;
		}
	}
}
