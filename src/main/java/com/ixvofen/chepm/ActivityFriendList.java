/*
 * Shows the user's friends and pending friend invitations under two tab-like radio buttons, each
 * over its own list, and opens a user profile when a row is tapped. Each list is filled
 * cache-first: a server reply stored in ACache is rendered at once, then a POST refreshes it and
 * the new reply is cached for next time. Results reach the views through the handler's message
 * codes, mostly by calling handleMessage directly, so adapters are replaced at once on the calling
 * thread. The unread-friend count carried by each reply drives a badge on the invite tab.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.FriendInviteAdapter;
import com.ixvofen.chepm.adapter.FriendListAdapterNew;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.CountData;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.bean.UserInviteInfo;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.BroadCastUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.BadgeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

@SuppressLint("HandlerLeak") public class ActivityFriendList extends Activity implements OnClickListener, OnItemClickListener {

	private Button addFriend;
	private Button back;
	private RadioGroup rg_top;
	private RadioButton rb_friend_list, rb_friend_position, rb_invite_list;
	private ListView listView_friend, listView_invite, listView_position;
	/**
	 * Set by the handler from each list message; onItemClick reads rows from these by position,
	 * and a null or empty value makes the tab reload when it is clicked.
	 */
	private List<UserInfo> userInfoList;
	private List<UserInviteInfo> inviteList;
	private LinearLayout ll_progress;
	private ACache mCache;
	/**
	 * These "what" codes are what handleMessage switches on, so each must differ from the others.
	 */
	private static final int UPDATE_FRIEND_LIST = 111;
	private static final int UPDATE_INVITE_LIST_FAILURE = 122;
	private static final int UPDATE_INVITE_LIST = 123;
	private static final int UPDATE_FAILURE = 222;
	private static final int UPDATE_COUNTDATA = 999;
	private BadgeView inviteBadge;

	
	/**
	 * Failure codes only hide the progress bar, while the list codes also keep the list in a field
	 * so row positions in onItemClick match the adapter's data.
	 */
	Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_FRIEND_LIST:
				ll_progress.setVisibility(View.GONE);
				userInfoList = (List<UserInfo>) msg.obj;
				// A new adapter is built on every update and gets the asset strings read by
				// initBrand, which are null if reading the assets failed.
				FriendListAdapterNew adapter = new FriendListAdapterNew(ActivityFriendList.this,userInfoList,listView_friend,brandJsonStr,modelListJsonStr);
				listView_friend.setAdapter(adapter);
				break;
	
			case UPDATE_INVITE_LIST:
				ll_progress.setVisibility(View.GONE);
				inviteList = (List<UserInviteInfo>) msg.obj;
				FriendInviteAdapter mAdapter = new FriendInviteAdapter(getApplicationContext(), inviteList ,listView_invite);
				listView_invite.setAdapter(mAdapter);
				break;
				
				
			case UPDATE_INVITE_LIST_FAILURE:
				ll_progress.setVisibility(View.GONE);
				break;
				
			case UPDATE_FAILURE:
				ll_progress.setVisibility(View.GONE);
				break;

			case UPDATE_COUNTDATA:
				// msg.obj must hold a boxed Integer here; a null value would throw while unboxing.
				int unreadFriendCount = (Integer) msg.obj;

				BadgeView friendBadge = new BadgeView(
						getApplicationContext(), rb_friend_list);
				friendBadge.setBackgroundResource(R.drawable.reddot_small);
				friendBadge.setTextSize(7.5f);

				friendBadge.hide();

				inviteBadge.setBackgroundResource(R.drawable.reddot_small);
				inviteBadge.setTextSize(7.5f);

				// Any count above zero shows the invite-tab badge, so 3 shows it and 0 hides it.
				if (unreadFriendCount > 0) {
					inviteBadge.show();
				} else {
					inviteBadge.hide();
				}
				break;

			default:
				break;
			}
		};
	};
	private String brandJsonStr;
	private String modelListJsonStr;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		mCache = ACache.get(getApplicationContext());
		
		initView();
		initBrand(); // 缓存的好友列表立即建适配器，需先有品牌与车型
		// An intent carrying the "from" extra opens straight on the invite tab and loads
		// invitations; without it the friend list loads, and invitations wait until their tab is
		// clicked.
		if (getIntent().hasExtra("from")) {
			rb_friend_list.setTextColor(getResources().getColor(R.color.black));
			rb_invite_list.setTextColor(getResources().getColor(R.color.white));
			rb_friend_position.setTextColor(getResources().getColor(R.color.black));

			rb_friend_list.setBackgroundResource(R.drawable.left);
			rb_invite_list.setBackgroundResource(R.drawable.right_hl);
			listView_invite.setVisibility(View.VISIBLE);
			listView_friend.setVisibility(View.GONE);
			listView_position.setVisibility(View.GONE);
			initInviteList();
		} else {
			initListView();
		}

		inviteBadge = new BadgeView(
				getApplicationContext(), rb_invite_list);
		// Seeds the badge from the unread count held in Main before any server reply arrives;
		// inviteBadge is assigned just above because the handler dereferences it.
		Message msg = handler.obtainMessage();
		msg.what = UPDATE_COUNTDATA;
		msg.obj = Main.friendUnreadCount;
		handler.handleMessage(msg);
	}

	/**
	 * On IOException the stack trace is printed, and whichever of the two fields had not yet been
	 * assigned stays null.
	 */
	private void initBrand() {
		
		try {
			brandJsonStr = StringUtils.toConvertString(getResources().getAssets().open("car_brands.txt"));
			modelListJsonStr = StringUtils.toConvertString(getResources().getAssets().open("model_list_json.txt"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The progress bar shown here stays up until a handler message hides it; the position button
	 * gets no listener, so only the friend and invite buttons switch tabs.
	 */
	public void initView() {
		addFriend = (Button) findViewById(R.id.bt_add);
		back = (Button) findViewById(R.id.bt_back);
		rg_top = (RadioGroup) findViewById(R.id.rg_top);
		
		rb_friend_list = (RadioButton) findViewById(R.id.rb_friend_list);
		rb_invite_list = (RadioButton) findViewById(R.id.rb_invite_list);
		rb_friend_position = (RadioButton) findViewById(R.id.rb_friend_position);
		
		listView_friend = (ListView) findViewById(R.id.listView_friend);
		listView_invite = (ListView) findViewById(R.id.listView_invite);
		listView_position = (ListView) findViewById(R.id.listView_position);
		
		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
		ll_progress.setVisibility(View.VISIBLE);
		
		listView_friend.setOnItemClickListener(this);
		listView_invite.setOnItemClickListener(this);
		
		rb_friend_list.setChecked(true);
		rb_friend_list.setTextColor(getResources().getColor(R.color.white));
		
		addFriend.setOnClickListener(this);
		back.setOnClickListener(this);
		
		rb_friend_list.setOnClickListener(new OnRadioClickListener());
		rb_invite_list.setOnClickListener(new OnRadioClickListener());
	}
	
	/**
	 * Switches tabs by swapping text colours and highlighted backgrounds and showing one list;
	 * data is fetched only while that tab's list field is null or empty, so switching back does
	 * not refetch a loaded list.
	 */
	public class OnRadioClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.rb_friend_list:
				rb_friend_list.setTextColor(getResources().getColor(R.color.white));
				
				rb_invite_list.setTextColor(getResources().getColor(R.color.black));
				

				rb_friend_list.setBackgroundResource(R.drawable.left_hl);
				rb_invite_list.setBackgroundResource(R.drawable.right);
				listView_friend.setVisibility(View.VISIBLE);
				listView_invite.setVisibility(View.GONE);
				listView_position.setVisibility(View.GONE);
				if (userInfoList == null || userInfoList.size() == 0) {
					initListView();
				}
				break;

			case R.id.rb_invite_list:
				// Opening the invite tab clears the badge locally; it shows again only when a
				// later count message carries a value above zero.
				inviteBadge.hide();
				rb_friend_list.setTextColor(getResources().getColor(R.color.black));
				rb_invite_list.setTextColor(getResources().getColor(R.color.white));
				rb_friend_position.setTextColor(getResources().getColor(R.color.black));

				rb_friend_list.setBackgroundResource(R.drawable.left);
				rb_invite_list.setBackgroundResource(R.drawable.right_hl);
				listView_invite.setVisibility(View.VISIBLE);
				listView_friend.setVisibility(View.GONE);
				listView_position.setVisibility(View.GONE);

				if (inviteList == null || inviteList.size() == 0) {
					
					initInviteList();
				}
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * 初始化用户邀请
	 */
	private void initInviteList() {
		// The raw invite reply stored under this key is written only when the server reports
		// success.
		String friendInviteCache = mCache.getAsString("friend_friend_invite");
		if (!StringUtils.isEmpty(friendInviteCache)) {
			// skip an empty cached data array
			if (!JSONUtils.getData(friendInviteCache).replace("[", "").replace("]", "").equals("")) {
				List<UserInviteInfo> inviteList = JSON.parseArray(JSONUtils.getData(friendInviteCache), UserInviteInfo.class);
				Message msg = handler.obtainMessage();
				msg.what = UPDATE_INVITE_LIST;
				msg.obj = inviteList;
				handler.handleMessage(msg);
			}
		}else {
			ll_progress.setVisibility(View.VISIBLE);
		}

		AsyncHttpClient client =new AsyncHttpClient();
		RequestParams params_friend_receive = new RequestParams();
		// The uid from shared preferences is sent as a string together with the stored IMEI, which
		// is an empty string when none was saved.
		String userid = AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext()))+"";
		params_friend_receive.put("userid", userid);
		String mImei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
		params_friend_receive.put("imei", mImei);
		client.post("https://app-server.example/api/?do=list_friend_pending", params_friend_receive, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				if (JSONUtils.getResult(content)) {
					mCache.put("friend_friend_invite", content);
					// An empty count array in the reply is rewritten as an empty object, e.g. "[]"
					// becomes "{}", so the text parses as a CountData object.
					CountData countData = JSON.parseObject(JSONUtils.getCountData(content).replace("[]", "{}"),CountData.class);
					Message mMsg = handler.obtainMessage();
					mMsg.what = UPDATE_COUNTDATA;
					mMsg.obj = countData.getMy_friend_unread();
					handler.handleMessage(mMsg);
					BroadCastUtils.sendCountDataBroadCast(getApplicationContext(), content);
					// This uses the same emptiness test as the cached reply: a data value of "[]"
					// counts as no invitations, which shows a toast and hides the progress bar.
					if (JSONUtils.getData(content).replace("[", "").replace("]", "").equals("")) {
						UIHelper.ToastMessage(getApplicationContext(), "没有新的好友邀请");
						handler.sendEmptyMessage(UPDATE_INVITE_LIST_FAILURE);
					}else {
						List<UserInviteInfo> inviteList = JSON.parseArray(JSONUtils.getData(content), UserInviteInfo.class);
						Message msg = handler.obtainMessage();
						msg.what = UPDATE_INVITE_LIST;
						msg.obj = inviteList;
						handler.handleMessage(msg);
					}
					
				}else {
					UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
				}
			}
		}
				);
	}

	/**
	 * 获取好友列表
	 */
	public void initListView() {
		// Unlike the invite cache, this key is overwritten with every reply, and the cached copy
		// is rendered only if its result flag is true.
		String friendListCache = mCache.getAsString("friend_friend_list");
		if (!StringUtils.isEmpty(friendListCache)) {
			if (JSONUtils.getResult(friendListCache)) {
				Message msg = handler.obtainMessage();
				msg.what = UPDATE_FRIEND_LIST;
				msg.obj = JSON.parseArray(JSONUtils.getData(friendListCache), UserInfo.class);
				handler.handleMessage(msg);
			}
		}
		String userid = AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext()))+"";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", userid);
		String mImei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
		params.put("imei", mImei);
		client.post("https://app-server.example/api/?do=list_user_friend",params,new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				// The reply is cached before its result is checked, so a failed reply replaces an
				// earlier good one and the next cache-first render skips it.
				mCache.put("friend_friend_list", content);
				CountData countData = JSON.parseObject(JSONUtils.getCountData(content).replace("[]", "{}"),CountData.class);
				Message mMsg = handler.obtainMessage();
				mMsg.what = UPDATE_COUNTDATA;
				mMsg.obj = countData.getMy_friend_unread();
				handler.handleMessage(mMsg);
				// A successful reply replaces the adapter; otherwise UPDATE_FAILURE is queued,
				// which only hides the progress bar and leaves any cached list on screen.
				if (JSONUtils.getResult(content)) {
					Message msg = handler.obtainMessage();
					msg.what = UPDATE_FRIEND_LIST;
					msg.obj = JSON.parseArray(JSONUtils.getData(content), UserInfo.class);
					handler.handleMessage(msg);
				}else {
					handler.sendEmptyMessage(UPDATE_FAILURE);
				}
			}
			// Network errors go only to the library's default handling; nothing here hides the
			// progress bar.
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				super.onFailure(arg0, arg1, arg2, arg3);
			}

			
		});
		
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
			
		case R.id.bt_add:
			Intent intent =new Intent(ActivityFriendList.this,ActivityFriendAdd.class);
			
			startActivity(intent);
			break;
			
		default:
			break;
		}
		
	}

	/**
	 * A friend row passes its UserInfo as the serializable "data" extra. An invite row first
	 * fetches the other user's profile and starts ActivityUserInfo only if that request reports
	 * success.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		Intent intent = new Intent(ActivityFriendList.this, ActivityUserInfo.class);
		Bundle extras = new Bundle();
		AppLogger.i("position:"+position);
		switch (parent.getId()) {
		case R.id.listView_friend:
			UserInfo user = userInfoList.get(position);
			extras.putSerializable("data", user);
			intent.putExtras(extras);
			startActivity(intent);
			break;
			
		case R.id.listView_invite:
			UserInviteInfo userInvite = inviteList.get(position);
			AsyncHttpClient client =new AsyncHttpClient();
			RequestParams params = new RequestParams();

			final int userid = AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext()));

			int targetUserId = userInvite.getTarget_user_id();
			int requestUserId = userInvite.getRequest_user_id();
			// the other side of the invite
			final int mUserid;
			// Example: if the current uid is 5, the invite's target is 5 and its requester is 9,
			// user 9 is requested; if the uid matches neither, the target is used.
			if (userid == targetUserId) {
				mUserid = requestUserId;
				params.put("userid", requestUserId+"");
			}else {
				mUserid = targetUserId;
				params.put("userid", targetUserId+"");
			}
			String mImei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
			params.put("imei", mImei);
			// Invites with status "C" pass a parsed UserInfo whose id is set to the other user;
			// any other status passes the raw data JSON under "inviteUser". Both also add that
			// user's id as "userid".
			if (userInvite.getStatus().equals("C")) {
				client.post("https://app-server.example/api/?do=get_user_info", params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String content) {
						if (JSONUtils.getResult(content)) {
							UserInfo user = JSON.parseObject(JSONUtils.getData(content), UserInfo.class);
							user.setId(mUserid);
							extras.putSerializable("data", user);
							extras.putInt("userid", mUserid);
							intent.putExtras(extras);
							startActivity(intent);
						}
					}
				});
			}else {
				
			
			client.post("https://app-server.example/api/?do=get_user_info", params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					if (JSONUtils.getResult(content)) {
						
						extras.putString("inviteUser", JSONUtils.getData(content));
						extras.putInt("userid", mUserid);
						intent.putExtras(extras);
						startActivity(intent);
					
				}
					
				}


			});
			}
			break;

		default:
			break;
		}
		
		if (listView_friend.getVisibility() == View.VISIBLE) {
			
		} else if(listView_invite.getVisibility() == View.VISIBLE){

		}
		
	}
	
}
