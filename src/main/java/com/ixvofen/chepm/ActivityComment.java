/*
 * Lets the user type a reply to a timeline message, with an emoji picker that takes turns with the
 * soft keyboard. onCreate reads the target message, list position and reply target from the
 * launching intent, then brings up the keyboard. Showing or hiding the picker goes through
 * lockContainerHeight and unlockContainerHeightDelayed, which change the height and weight of the
 * container above the picker. Send hands the text to a background service and returns a locally
 * built reply to the caller through setResult before finishing.
 */
package com.ixvofen.chepm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.TimeLineReply;
import com.ixvofen.chepm.smileypicker.SmileyPicker;
import com.ixvofen.chepm.utils.SmileyPickerUtility;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.utils.Utility;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 评论页面
 **/
public class ActivityComment extends Activity implements OnClickListener{
	
	/**
	 * Result code passed to setResult after a send, with a data intent holding "position" and the
	 * reply under "data".
	 */
	public final static int TIMELINE_COMMENT_SUCCESS = 9999;

	private EditText comment;
	private Button send;
	private ImageView iv_emoji;
	private SmileyPicker smileyPicker;
	private RelativeLayout container;
	private TextView cancel;
	private int msgId;						// msg_id
	private int position;					// 该 时间轴消息 在ListView的索引
	private int targetUserId;				// 回复的目标用户
	private String targetUserName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeline_comment_page);
		initView();
		initData();
		// The keyboard request is delayed 200 ms so that it comes after setContentView and
		// initView have set up the views.
		Timer timer = new Timer();  
		timer.schedule(new TimerTask() {  
		    public void run() {  
		    	InputMethodManager inputManager = 
                        (InputMethodManager) comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                inputManager.showSoftInput(comment, 0);  
		    }  
		}, 200);
	}
	
	private void initData() {
		Intent i = getIntent();
		// Missing extras fall back to 0; position is returned unchanged with the result.
		msgId = i.getIntExtra("msgid", 0);
		position = i.getIntExtra("position", 0);
		targetUserId = i.getIntExtra("targetuserid", 0);
		targetUserName = i.getStringExtra("targetUserName");
		// Only the presence of "onlyReply" matters, not its value; with it the hint is a plain
		// reply prompt, otherwise it names the target user.
		if(i.hasExtra("onlyReply")){
			comment.setHint("回复");
		}else{
			comment.setHint("回复 " + targetUserName +"：");
		}
	}
	
	private void initView() {
		cancel = (TextView) findViewById(R.id.cancel);
		comment = (EditText) findViewById(R.id.comment);
		iv_emoji = (ImageView) findViewById(R.id.iv_emoji);
		send = (Button) findViewById(R.id.send);
		
		smileyPicker = (SmileyPicker) findViewById(R.id.smiley_picker);
		smileyPicker.setEdtiText(this, (LinearLayout) findViewById(R.id.root_layout), comment);
		
		container = (RelativeLayout) findViewById(R.id.rl_bottom);
		
		// Tapping the area outside the input bar closes the page without sending.
		container.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// comment被点击 要关闭emoji表情 键盘自动跳出
		comment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSmileyPicker(true);
			}
		});
		
		iv_emoji.setOnClickListener(this);
		cancel.setOnClickListener(this);
		send.setOnClickListener(this);
	}
	
	// 展示 EmojiPicker
	private void showSmileyPicker(boolean showAnimation) {
		// The container is then fixed at the app content height plus 48 dp with weight 0; for
		// example, a content height of 1200 px and dip2px(48) of 144 give a fixed 1344 px.
		smileyPicker.show(this, showAnimation);
		// 重新布局
		lockContainerHeight(SmileyPickerUtility.getAppContentHeight(this) + Utility.dip2px(48));
	}
	
	// 隐藏 emoji
	public void hideSmileyPicker(boolean showKeyBoard) {
		if(smileyPicker.isShown()) {
			if(showKeyBoard) { 
				// 显示键盘
				android.widget.LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) container
						.getLayoutParams();
				// Freezing the container at the picker's top edge keeps the input bar in place
				// while the picker is hidden and the keyboard appears; the weight is restored 200
				// ms later.
				layoutParams.height = smileyPicker.getTop();
				layoutParams.weight = 0.0F;
				smileyPicker.hide(this);
				SmileyPickerUtility.showKeyBoard(comment); 
				// 上面layout高度未调整完，延迟解锁容器高度
				comment.postDelayed(new Runnable() { 
					@Override
					public void run() { 
						unlockContainerHeightDelayed(); 
					} 
				}, 200L);
			} else {
				// With no keyboard to wait for, the weight is restored at once.
				smileyPicker.hide(this);
				unlockContainerHeightDelayed(); 
			}
		}
	}

	private void lockContainerHeight(int padding) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
		layoutParams.height = padding;
		layoutParams.weight = 0.0F;
	}
	
	/**
	 * Only weight goes back to 1; the height set by a lock call stays in the params.
	 */
	public void unlockContainerHeightDelayed() {
		((LinearLayout.LayoutParams)container.getLayoutParams()).weight = 1.0F;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}	
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_emoji:
			// The keyboard's current visibility is passed as the picker's animation flag.
			if (smileyPicker.isShown())
				hideSmileyPicker(true);
			else
				showSmileyPicker(SmileyPickerUtility.isKeyBoardShow(ActivityComment.this));
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.send:
			String commentMsg = comment.getText().toString();
			// Empty text shows a toast and keeps the page open; nothing is sent.
			if(commentMsg==null || commentMsg.length()==0){
				UIHelper.ToastMessage(getApplicationContext(), "内容不能为空");
				return;
			}
			int userid = AppConfig.getUid(AppConfig.getSharedPreferences(getApplicationContext()));
			// 执行评论过程
			Intent i = new Intent("com.ixvofen.chepm.service.PostTimeLineReplyService");
			// Limiting the action to this app's package makes the service intent explicit, which
			// newer Android versions require for startService.
			i.setPackage(getPackageName());
			Bundle b = new Bundle();
			b.putInt("msgId", msgId);
			b.putInt("targetUserId", targetUserId);
			b.putString("commentMsg", commentMsg);
			b.putInt("position", position);
			i.putExtras(b);
			startService(i);
			
			//返回上一级
			Intent data = new Intent();
			Bundle b2 = new Bundle();
			TimeLineReply tlr = new TimeLineReply();
			data.putExtra("position", position);
			tlr.setId(200);
			tlr.setDateadd(System.currentTimeMillis());
			tlr.setContent(commentMsg);
			tlr.setMsg_id(msgId);
			if (targetUserId!=0) {
				tlr.setTarget_user_id(targetUserId);
			}else{
				tlr.setTarget_user_id(0);
			}
			tlr.setUser_id(userid);
			b2.putSerializable("data", tlr);
			data.putExtras(b2);
			setResult(TIMELINE_COMMENT_SUCCESS,data);
			finish();
			break;
		default:
			break;
		}
	}

}
