/*
 * Lists the current user's private-letter conversations. A cached "letterList" response is drawn
 * first, then the list is fetched again with the user id and IMEI, cached, and redrawn. All
 * drawing goes through handler's UPDATE_LETTER_LIST branch, which parses the response's data array
 * into ChatMessage rows and builds the adapter with the unread map. Tapping a row opens
 * ActivitySendLetter for the other party and drops that party's unread entry.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.ChatListMyAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChatMessage;
import com.ixvofen.chepm.bean.LetterUserUnread;
import com.ixvofen.chepm.bean.UnReadLetter;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

public class ActivityLetterUser extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	private ListView lv_letter;
	private Button bt_add;
	private Button bt_back;
	private TextView tv_title;
	private TextView tv_no_letter;
	private LinearLayout ll_progress;
	private List<ChatMessage> chatList;
	private ChatListMyAdapter adapter;
	/**
	 * Unread entries keyed by the other user's id, since rows remove entries by that id. Filled
	 * from the cached "letter_user_unread", then replaced by the server's unread data.
	 */
	private Map<Integer,Integer> map;
	private ACache mCache;
	/**
	 * DISSMISS_DIALOG hides the progress view and shows the "no letters" text; UPDATE_LETTER_LIST
	 * renders a raw response string.
	 */
	private final static int DISSMISS_DIALOG = 222;
	private final static int UPDATE_LETTER_LIST = 111;
	private final static int UPDATE_LETTER_LIST_FAILURE = 112;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letter_my);
		
		mCache = ACache.get(getApplicationContext());

		initView();
		initCacheData();
		initData();
	}
	
	/**
	 * handleMessage is called directly, not queued, so the cached list is drawn synchronously
	 * before the network request starts.
	 */
	private void initCacheData() {
		String letterListCacheStr = mCache.getAsString("letterList");
		if(!StringUtils.isEmpty(letterListCacheStr)){
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_LETTER_LIST;
			msg.obj = letterListCacheStr;
			handler.handleMessage(msg);
		}
		String letterUserUnread = mCache.getAsString("letter_user_unread");
		if(letterUserUnread!=null&&letterUserUnread.length()>0){
			LetterUserUnread mLetterUserUnread = JSON.parseObject(letterUserUnread, LetterUserUnread.class);
			map = mLetterUserUnread.getMap();
		}
	}
	
	private void initData() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The user id from preferences is sent as a string, and the stored IMEI is sent as "" when
		// none is saved.
		params.put("userid", ""+AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext())));
		String mImei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei", "");
		params.put("imei", mImei);
		client.post("https://api.example/api/?do=list_my_letter", params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				// The raw response is cached before any checks, so the next launch draws whatever
				// the server last returned.
				mCache.put("letterList",content);//放入缓存
				// An absent or "[]" data part counts as no letters and shows the empty state.
				// Otherwise, the list is redrawn only when the response also carries a non-empty
				// unread part.
				if(JSONUtils.getData(content)!=null&&!JSONUtils.getData(content).equals("[]")){
					String unreadLetterStr = JSONUtils.getUnread(content);
					if(unreadLetterStr!=null&&unreadLetterStr.length()>0){
						UnReadLetter unReadLetter = JSON.parseObject(unreadLetterStr, UnReadLetter.class);
						map = unReadLetter.getData();
						Message msg = handler.obtainMessage();
						msg.what = UPDATE_LETTER_LIST;
						msg.obj = content;
						handler.handleMessage(msg);
					}
					
				}else{
					UIHelper.ToastMessage(getApplicationContext(), "您还没有新私信");
					handler.sendEmptyMessage(DISSMISS_DIALOG);
				}
			}
		});
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case UPDATE_LETTER_LIST:
				tv_no_letter.setVisibility(View.GONE);
				ll_progress.setVisibility(View.GONE);
				String content =(String) msg.obj;
				String unreadLetterStr = JSONUtils.getUnread(content);
				chatList = JSON.parseArray(JSONUtils.getData(content), ChatMessage.class);
				adapter = new ChatListMyAdapter(getApplicationContext(),chatList,map,lv_letter,unreadLetterStr);
				lv_letter.setAdapter(adapter);
				break;
			case DISSMISS_DIALOG:
				ll_progress.setVisibility(View.GONE);
				tv_no_letter.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	private void initView() {
		tv_no_letter = (TextView) findViewById(R.id.tv_no_letter);
		tv_title = (TextView) findViewById(R.id.tv_title);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_add = (Button) findViewById(R.id.bt_add);
		lv_letter = (ListView) findViewById(R.id.lv_letter);
		ll_progress = (LinearLayout) findViewById(R.id.ll_progress_dialog);
		tv_title.setText("我的私信");
		bt_back.setOnClickListener(this);
		bt_add.setVisibility(View.GONE);
		
		lv_letter.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.bt_back:
			finish();
			break;
		}
	}

	/**
	 * The other party is whichever of from/to is not the current user. For example, from=5, to=9
	 * and user=5 give friendId 9, and the unread entry for 9 is removed. The adapter is then
	 * refreshed before the chat opens.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getApplicationContext(),ActivitySendLetter.class);
		String nickName = chatList.get(position).getNickname();
		int fromUserid = chatList.get(position).getFrom_user_id();
		int toUserid = chatList.get(position).getTo_user_id();
		int userid = AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext()));
		if(fromUserid==userid){
			intent.putExtra("friendId", toUserid);
			if(map!=null&&map.size()>0){
				if(map.containsKey(toUserid)){
					map.remove(toUserid);
				}
			}
			
		}else{
			intent.putExtra("friendId", fromUserid);
			if(map!=null&&map.size()>0){
				if(map.containsKey(fromUserid)){
					map.remove(fromUserid);
				}
			}
			
		}
		intent.putExtra("nickName", nickName);
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		startActivity(intent);
		
	}

}
