/*
 * Searches records by a typed key through quick_search and lists the results; tapping a result
 * opens ActivityChePMDetail with only that record's id. Pressing search shows a progress dialog,
 * rejects a blank key, and posts key, start=0 and imei. On success it checks the boolean "result",
 * parses "data" into chepmList and passes it to handler, which binds a fresh adapter. chepmList is
 * shared between the response callback and the item click listener. Both success and failure send
 * DISMISS_DIALOG, so the dialog closes either way.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.ListChePMAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.utils.JSONUtils;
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

public class ActivityChePMSearch extends Activity  implements android.view.View.OnClickListener{

	private EditText et_key;
	private Button bt_search,bt_back;
	private ListView listView;
	private ProgressDialog progressDialog;
	private String search;
	private static final int DISMISS_DIALOG=111;
	private static final int SEARCH_SUCCESS = 0X00DE;
	/**
	 * Replaced by each successful search; the click listener indexes it by raw position because
	 * this plain ListView has no header row.
	 */
	private List<ChePM> chepmList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_add);
		initView();
	}
	
	public void initView(){
		et_key=(EditText)findViewById(R.id.et_key);
		et_key.setHint("车牌号码");
		// Turns off keyboard suggestions for the key field.
		et_key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
		bt_search = (Button) findViewById(R.id.btn_friend_search);
		bt_search.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.lv_users);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent = new Intent(getApplicationContext(),ActivityChePMDetail.class);
				// Passes only the id, unlike the post list, which sends the whole object and the
				// user info.
				intent.putExtra("chepmId", chepmList.get(position).getId());
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.btn_friend_search:
			// The dialog opens before validation, so a blank key closes it again straight away.
			progressDialog = ProgressDialog.show(ActivityChePMSearch.this, "", "搜索车品......");
			// Trimming makes a whitespace-only key count as blank.
			if("".equals(et_key.getText().toString().trim())){
				progressDialog.dismiss();
				UIHelper.ToastMessage(ActivityChePMSearch.this, getResources().getString(R.string.search_error_number));
			}else{
				AsyncHttpClient client =new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("key", et_key.getText().toString().trim());
				// Every search asks for results from start 0.
				params.put("start", "0");
				String mImei = AppConfig.getSharedPreferences(getApplicationContext()).getString("imei","");
				params.put("imei", mImei);
				client.post("https://api.example/api/?do=quick_search", params,new AsyncHttpResponseHandler(){
					public void onSuccess(String content){
						// This dismissal is queued, while SEARCH_SUCCESS below is handled
						// immediately, so the success case also checks the dialog itself.
						handler.sendEmptyMessage(DISMISS_DIALOG);
						try {
							JSONObject json = new JSONObject(content);
							// getBoolean throws JSONException when "result" is absent or not
							// boolean; the exception is printed and the list keeps its previous
							// contents.
							boolean success = json.getBoolean("result");
							if(success){
								String chepmContent = json.getString("data");
								chepmList = JSON.parseArray(chepmContent, ChePM.class);
								Message msg = Message.obtain();
								msg.what = SEARCH_SUCCESS;
								msg.obj = chepmList;
								handler.handleMessage(msg);
							}else{
								// When result is false, the server's message is shown and the list
								// stays unchanged.
								UIHelper.ToastMessage(getApplicationContext(), JSONUtils.getMessage(content));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					};
					
					public void onFailure(int statusCode,
							Header[] headers, byte[] responseBody,
							java.lang.Throwable error) {
						// Closes the dialog on a failed request, so it does not stay on screen.
						handler.sendEmptyMessage(DISMISS_DIALOG);
						super.onFailure(statusCode, headers, responseBody, error);
					};
					
				});
			}
			break;
		default:
			break;
		}
	}
	
	@SuppressLint({ "HandlerLeak", "UseSparseArrays" })
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_SUCCESS:
				// The dialog may still be showing because the queued DISMISS_DIALOG has not yet
				// run.
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				Map<Integer, Integer> map = new HashMap<Integer, Integer>();
				// A new adapter on each search replaces the earlier results rather than adding to
				// them.
				ListChePMAdapter adapter = new ListChePMAdapter(getApplicationContext(), (List<ChePM>)msg.obj, map, listView, false,false);
				listView.setAdapter(adapter);
				break;
				
			case DISMISS_DIALOG:
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;
			}
		};
	};
}
