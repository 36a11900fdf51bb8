/*
 * Lists friend invitations that arrive as a JSON string and, for received ones, opens
 * ActivityFriendInviteDeal for the tapped invitation. getData parses the string and flattens its
 * map into userList. The title and the adapter are both built from that result. Tapping a sent
 * invitation only shows a toast.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.FriendRequestListAdapter;
import com.ixvofen.chepm.bean.UserInviteInfo;
import com.ixvofen.chepm.bean.UserInviteInfoMap;
import com.ixvofen.chepm.utils.UIHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityFriendInviteReceiveList extends Activity{
	
	private List<UserInviteInfo> userList;
	private ListView listView;
	/**
	 * Defaults to -1 when the extra is missing, which is treated as received.
	 */
	private int invite_receive; // 1：表示发送，否则表示接收
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar feature has to be requested before setContentView, and initView relies on
		// it for the up button.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);

		// getData must come first because the title depends on invite_receive and initView needs
		// userList.
		getData();
		if(invite_receive == 1){ // 已发送
			setTitle("发起的邀请");
		}else{
			setTitle("收到的邀请");
		}
		setContentView(R.layout.activity_friend_invite_list);
		initView();
	}
	
	public void initView(){
		getActionBar().setDisplayHomeAsUpEnabled(true);
		FriendRequestListAdapter adapter = new FriendRequestListAdapter(getApplicationContext(),userList);
		listView = (ListView) findViewById(R.id.lv_friend_invite);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if(invite_receive == 1){
					
					UIHelper.ToastMessage(getApplicationContext(), "暂未处理"+position);
				}else{
					// The adapter was built from userList itself, so position indexes the tapped
					// invitation; this list closes once the handling page opens.
					int pending_id = userList.get(position).getId(); // 该请求id用来服务器同意或拒绝好友
					String message = userList.get(position).getMessage();
					Intent intent = new Intent(ActivityFriendInviteReceiveList.this,ActivityFriendInviteDeal.class);
					intent.putExtra("pending_id", pending_id);
					intent.putExtra("message", message);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	// 获取好友请求
	public void getData(){
		invite_receive = getIntent().getIntExtra("invite_receive",-1);
		String data = getIntent().getStringExtra("data");
		UserInviteInfoMap map = JSON.parseObject(data, UserInviteInfoMap.class);
		// Rows follow the parsed map's key iteration order; the keys are dropped.
		Iterator<String> iterator = map.getData().keySet().iterator();
		userList = new ArrayList<UserInviteInfo>();
		while(iterator.hasNext()){
			userList.add(map.getData().get(iterator.next()));
		}
	}

	// 点击返回按钮
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button closes the page.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
