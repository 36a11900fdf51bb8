/*
 * Shows a private chat screen with one friend: it loads the conversation from the chat API, polls
 * every 10 seconds for newer messages, and sends text, emoticon, location and photo messages. All
 * changes to `chatList` and its adapter go through the `handler` message codes. Network callbacks
 * and activity results feed that handler, usually by calling handleMessage directly instead of
 * posting to the queue. onCreate has to run initView before the keyboard tracking, emoticon setup
 * and initData, because those steps use the views it looks up. The friend comes from the launching
 * intent, either as an id (with or without a nickname) or as a serialized UserInfo.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.ixvofen.chepm.adapter.ChatMessageAdapter;
import com.ixvofen.chepm.adapter.EmoticonsGridAdapter;
import com.ixvofen.chepm.adapter.EmoticonsPagerAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.app.AppContext;
import com.ixvofen.chepm.bean.ChatMessage;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.smileypicker.SmileyPicker;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.utils.BroadCastUtils;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.SmileyPickerUtility;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Serves as its own click listener for the buttons, touch listener for the chat list, key listener
 * for the emoticon pager and listener for AMap location updates.
 */
public class ActivitySendLetter extends Activity implements OnClickListener,
		OnTouchListener, EmoticonsGridAdapter.KeyClickListener, AMapLocationListener {

	/**
	 * CONSTANTS
	 */
	private static final int NO_OF_EMOTICONS = 54;

	/**
	 * Message codes for `handler`. Only their distinctness matters, because handleMessage switches
	 * on them.
	 */
	private static final int LIST_LETTER_SUCCESS = 0x0111;
	private static final int LETTER_UPDATE = 0x0666;
	private static final int LIST_LETTER_ADD = 0x0110;
	private static final int UPDATE_LISTVIEW_POSITION = 0x0001;
	private static final int MESSAGE_NONE = 0x0222;
	private static final int LOAD_LETTER_FAILURE = 0x0123;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. PHOTO_ALBUM is also
	 * passed to the image grid as its "from" extra.
	 */
	private static final int TAKE_PICTURE = 0x000002;
	private static final int PHOTO_ALBUM = 0X000003;
	private static final int UPDATE_LOCATION = 0X0555;

	/**
	 * MEMBER VARIABLES
	 */
	// Views
	private RelativeLayout container;

	/**
	 * Holds the view with id bt_add, not bt_send. initView hides it, and its clicks reach the
	 * bt_add case of onClick.
	 */
	private Button bt_send;// 发送信息按钮
	private ImageView add;// 添加图片按钮
	private ImageView iv_emoji;// 表情按钮
	/**
	 * Holds the view with id bt_send. It swaps visibility with `add` as text is typed, and its
	 * clicks run the main send path.
	 */
	private Button send;
	private EditText et_letter;// 私信编辑框
	private ListView chatListView;// 聊天列表
	private Button bt_back;
	private TextView tv_title;// 标题
	private LinearLayout ll_bottom;// 底部弹出操作栏
	private TextView tv_position;
	private TextView tv_camera;
	private TextView tv_album;
	private LinearLayout ll_progress;
	private View popUpView;

	// Parsers
	private UserInfo user;
	/**
	 * Stays null until the first page loads or a message is added locally; the handler then
	 * creates it. refreshChatData uses its last element as the polling cursor.
	 */
	private List<ChatMessage> chatList;

	// Helper components
	private InputMethodManager manager;
	/**
	 * Rebuilt every time `chatList` is replaced, because it is bound to that list instance.
	 */
	private ChatMessageAdapter adapter;
	/**
	 * Built once in enablePopUpView during onCreate. onBackPressed, onTouchEvent and the layout
	 * listener call it without a null check, so it must exist before any of them run.
	 */
	private PopupWindow popupWindow;
	/**
	 * Set when the user-info lookup fails. From then on the main send button and location sharing
	 * refuse to send.
	 */
	private boolean loadFailure = false;
	// Helper variables
	private Bitmap[] emoticons;
	/**
	 * Starts from R.dimen.keyboard_height and is then replaced by each measured soft-keyboard gap
	 * above 100 px.
	 */
	private int keyboardHeight;
	private ImageView leftPoint;
	/**
	 * Kept current by the global layout listener in checkKeyboardHeight.
	 */
	private boolean isKeyBoardVisible;
	private ImageView centerPoint;
	private ImageView rightPoint;
	/**
	 * Emoticon bitmaps keyed by their text code. keyClickedIndex reads it for page 0 keys.
	 */
	private Map<String, Bitmap> map;
	/**
	 * Read from the "friendId" extra or from the UserInfo. A value of 0 makes the local message
	 * and the upload service fall back to user.getId().
	 */
	private int friendId;
	/**
	 * A separate Handler that only runs the polling runnable, so removeCallbacks here cannot
	 * cancel list-update messages.
	 */
	private Handler delayHandler = new Handler();
	/**
	 * First visible row of the chat list, updated on every scroll and before every poll.
	 */
	private int listViewPosition;
	/**
	 * File name chosen when the camera is launched. onActivityResult rebuilds the photo path from
	 * it, so it must keep that value until the result arrives.
	 */
	private String imageName;
	private SmileyPicker smileyPicker;
	private LinearLayout parentLayout;

	/**
	 * Background UI refresher
	 */
	private Runnable runnable = new Runnable() {

		// Polls once, then posts itself again, so one refresh runs every 10 seconds until
		// removeCallbacks cancels it.
		@Override
		public void run() {
			refreshTimer();
			// Runs again after 10 seconds
			delayHandler.postDelayed(this, 1000 * 10);
		}
	};
	/**
	 * Created on each tap of the position item. The fix it requests arrives in
	 * onLocationChanged(AMapLocation).
	 */
	private LocationManagerProxy mLocationManagerProxy;
	private String address;

	@Override
	protected void onDestroy() {
		// Stops the poll loop so the runnable no longer fires after the screen is gone.
		delayHandler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Removing first keeps only one loop pending. onCreate already posted the runnable, and
		// resume would otherwise queue a second copy.
		delayHandler.removeCallbacks(runnable);
		delayHandler.postDelayed(runnable, 1000 * 10);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Polling pauses while the screen is in the background and restarts in onResume.
		delayHandler.removeCallbacks(runnable);
		super.onPause();
	}

	/**
	 * The only place that replaces or grows `chatList`. It touches views, so it must run on the
	 * main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Initial page: the received list replaces `chatList`, a fresh adapter is bound, the
			// view jumps to the last row and the loading panel is hidden.
			case LIST_LETTER_SUCCESS:
				List<ChatMessage> mChatList = (List<ChatMessage>) msg.obj;
				chatList = mChatList;
				adapter = new ChatMessageAdapter(getApplicationContext(),
						chatList, chatListView);
				chatListView.setAdapter(adapter);
				chatListView.setSelection(chatList.size() - 1);
				ll_progress.setVisibility(View.GONE);
				break;

			// One new local message: the input is cleared, the message is appended (creating list
			// and adapter when none exist yet), and the view scrolls to the bottom.
			case LIST_LETTER_ADD:
				et_letter.setText("");
				ChatMessage chatMessage = (ChatMessage) msg.obj;
				if (chatList == null) {
					chatList = new ArrayList<ChatMessage>();
					chatList.add(chatMessage);
					adapter = new ChatMessageAdapter(getApplicationContext(),
							chatList, chatListView);
					chatListView.setAdapter(adapter);
				} else {
					chatList.add(chatMessage);
				}
				adapter.notifyDataSetChanged();
				chatListView.setSelection(chatList.size() - 1);
				break;
			// A batch from polling or from the album picker is appended. The list and adapter are
			// created first if nothing was loaded before.
			case LETTER_UPDATE:
				if (chatList == null) {
					chatList = new ArrayList<ChatMessage>();
					adapter = new ChatMessageAdapter(getApplicationContext(),
							chatList, chatListView);
					chatListView.setAdapter(adapter);
				}
				List<ChatMessage> mList = (List<ChatMessage>) msg.obj;
				chatList.addAll(mList);
				adapter.notifyDataSetChanged();
				break;
			// Marks the load as failed so later sends are refused, and removes the loading panel.
			case LOAD_LETTER_FAILURE:
				UIHelper.ToastMessage(getApplicationContext(), "加载私信失败");
				loadFailure = true;
				ll_progress.setVisibility(View.GONE);
				break;
			// Empty conversation: only the loading panel is hidden, and `chatList` stays null.
			case MESSAGE_NONE:
				ll_progress.setVisibility(View.GONE);
				break;
			case UPDATE_LISTVIEW_POSITION:
				if (chatListView != null && chatList != null
						&& chatList.size() != 0) {
					chatListView.setSelection(chatList.size() - 1);
				}
				break;
			default:
				break;
			}
		}

	};
	/**
	 * The previous keyboard gap. A drop of more than 50 px from it is taken as the keyboard
	 * closing.
	 */
	int previousHeightDiffrence = 0;

	/**
	 * requestWindowFeature must come before setContentView, because Android rejects window
	 * features once content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		initView();

		// Launching with extra do=post_position opens the attachment bar with the location item
		// straight away.
		if (getIntent().hasExtra("do")
				&& getIntent().getStringExtra("do").equals("post_position")) {
			ll_bottom.setVisibility(View.VISIBLE);
		}
		// Seeds keyboardHeight before enablePopUpView, which sizes the emoticon popup from it.
		// Reordering these calls would build the popup with height 0.
		float popUpheight = getResources().getDimension(
				R.dimen.keyboard_height);
		changeKeyboardHeight((int) popUpheight);
		// The listener only fires on later layout passes, by which time enablePopUpView has
		// created the popupWindow it may dismiss.
		checkKeyboardHeight(parentLayout);

		readEmoticons();

		enablePopUpView();

		initData();

		// Loaded here because keyClickedIndex needs it as soon as the picker is used.
		map = AppContext.getInstance().getBeeEmotionsPics();

		// The first poll runs 10 seconds after creation. onResume then replaces it with its own
		// single pending copy.
		delayHandler.postDelayed(runnable, 1000 * 10);

	}

	/**
	 * 获取相应图片
	 * 
	 * @param path
	 * @return
	 */
	private Bitmap getImage(String path) {
		// Opens a file from the assets folder "emoticons/". A failure to open is printed, not
		// thrown, and decoding still runs afterwards.
		AssetManager mngr = getAssets();
		InputStream in = null;
		try {
			in = mngr.open("emoticons/" + path);

		} catch (Exception e) {
			e.printStackTrace();
		}

		Bitmap temp = BitmapFactory.decodeStream(in, null, null);

		return temp;

	}

	/**
	 * 预设PopUpWindow
	 */

	private void enablePopUpView() {

		// Setting the View pager
		ViewPager pager = (ViewPager) popUpView
				.findViewById(R.id.emoticons_pager);
		// Point images
		leftPoint = (ImageView) popUpView.findViewById(R.id.left_point);
		// Three page-indicator dots. Their drawables switch between level 1 (current page) and
		// level 0.
		centerPoint = (ImageView) popUpView.findViewById(R.id.center_point);
		rightPoint = (ImageView) popUpView.findViewById(R.id.right_point);
		// Keeps up to three pages on each side built, so swiping does not re-inflate emoticon
		// grids.
		pager.setOffscreenPageLimit(3);
		// Only positions 0 to 2 change the dots. Any other page leaves them as they were.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				AppLogger.i("position : " + position);
				switch (position) {
				case 0:
					leftPoint.getDrawable().setLevel(1);
					centerPoint.getDrawable().setLevel(0);
					rightPoint.getDrawable().setLevel(0);
					break;
				case 1:
					leftPoint.getDrawable().setLevel(0);
					centerPoint.getDrawable().setLevel(1);
					rightPoint.getDrawable().setLevel(0);
					break;
				case 2:
					leftPoint.getDrawable().setLevel(0);
					centerPoint.getDrawable().setLevel(0);
					rightPoint.getDrawable().setLevel(1);
					break;
				}
				super.onPageSelected(position);
			}

		});

		// Builds names f001.png to f054.png: i=7 gives "f007.png" and i=42 gives "f042.png". Only
		// the two branches advance i, so NO_OF_EMOTICONS must stay below 100.
		ArrayList<String> paths = new ArrayList<String>();
		short i = 1;
		while (i <= NO_OF_EMOTICONS) {
			if (i < 10) {
				paths.add("f00" + i + ".png");
				i++;
			} else if (i < 100) {
				paths.add("f0" + i + ".png");
				i++;
			}

		}
		// This local adapter shadows the chat adapter field. The activity is passed both as
		// context and as the KeyClickListener.
		EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this, paths,
				this);
		pager.setAdapter(adapter);
		// Uses the keyboardHeight known at this moment. Later changes from changeKeyboardHeight do
		// not resize this popup. Passing false leaves it non-focusable, so typing stays in
		// et_letter.
		popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT,
				keyboardHeight, false);
		// backSpace
		TextView backSpace = (TextView) popUpView.findViewById(R.id.back);
		backSpace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds an ACTION_DOWN (action 0) KEYCODE_DEL event, so the edit box deletes one
				// character before the cursor as a hardware backspace would.
				KeyEvent event = new KeyEvent(0, 0, 0,
						KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
				et_letter.dispatchKeyEvent(event);
			}
		});
		// Closing the emoticon popup also hides the attachment bar.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				ll_bottom.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 读取表情资源
	 */
	private void readEmoticons() {

		// Index i loads file i+1 with three-digit padding: i=8 gives f009.png, i=9 gives f010.png,
		// and from i=99 the name is "f" plus the number, for example f100.png.
		emoticons = new Bitmap[NO_OF_EMOTICONS];
		short i = 0;
		while (i < NO_OF_EMOTICONS) {
			if (i < 9) {
				emoticons[i] = getImage("f00" + (i + 1) + ".png");
			} else if (i < 99) {
				emoticons[i] = getImage("f0" + (i + 1) + ".png");
			} else {
				emoticons[i] = getImage("f" + (i + 1) + ".png");
			}
			i++;
		}

	}

	/**
	 * Records the scroll position, then fetches messages newer than the last one held.
	 */
	private void refreshTimer() {
		listViewPosition = chatListView.getFirstVisiblePosition();
		refreshChatData();

	}

	/**
	 * Resolves the friend in one of three ways. An id with a nickname loads messages at once. An
	 * id alone first fetches the user info. No id reads the serialized "friend" UserInfo. An empty
	 * nickname is replaced by a generic word in the title.
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent.hasExtra("friendId")) {
			// The -1 default only applies if the extra exists but is not an int, since this branch
			// runs only when hasExtra is true.
			friendId = getIntent().getIntExtra("friendId", -1);
			if (intent.hasExtra("nickName")) {
				String nickName = getIntent().getStringExtra("nickName");
				tv_title.setText("与" + (nickName.equals("") ? "好友" : nickName)
						+ "聊天");
				initUserData();// 获取最初消息
			} else {
				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(10 * 1000);
				RequestParams params = new RequestParams();
				params.put("userid", "" + friendId);
				// The device id saved in preferences, or an empty string if none was stored. Every
				// request in this class sends it.
				String imei = AppConfig.getSharedPreferences(
						getApplicationContext()).getString("imei", "");
				params.put("imei", imei);
				client.post("https://chat-api.example/api/?do=get_user_info", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								// Every response is also broadcast so other screens can update
								// their counts from it.
								BroadCastUtils.sendCountDataBroadCast(
										getApplicationContext(), content);
								if (JSONUtils.getResult(content)) {
									// The parsed user is kept because later sends fall back to
									// user.getId() when friendId is 0.
									user = JSON.parseObject(
											JSONUtils.getData(content),
											UserInfo.class);
									String nickName = user.getNickname();
									tv_title.setText("与"
											+ (nickName.equals("") ? "好友"
													: nickName) + "聊天");
									initUserData();// 获取最初消息
								} else {
									// A failed lookup never loads messages and leaves the screen
									// blocked for sending through loadFailure.
									handler.sendEmptyMessage(LOAD_LETTER_FAILURE);
								}
							}

						});
			}
		} else {
			// The serialized user supplies both the title and friendId. A missing "friend" extra
			// would leave `user` null here.
			user = (UserInfo) getIntent().getSerializableExtra("friend");
			String nickName = user.getNickname();
			friendId = user.getId();
			tv_title.setText("与" + (nickName.equals("") ? "好友" : nickName)
					+ "聊天");
			initUserData();// 获取最初消息
		}

	}

	/**
	 * 获取用户数据
	 */
	private void initUserData() {
		// Loads the first page (start=0) of the conversation between the stored uid and friendId.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10 * 1000);
		RequestParams params = new RequestParams();
		params.put("userid", ""
				+ AppConfig.getUid(AppConfig
						.getSharedPreferences(getApplicationContext())));
		params.put("start", "0");
		params.put("friendid", "" + friendId);
		String imei = AppConfig.getSharedPreferences(getApplicationContext())
				.getString("imei", "");
		params.put("imei", imei);
		client.post("https://chat-api.example/api/?do=list_user_letter", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				AppLogger.i(content);
				BroadCastUtils.sendCountDataBroadCast(getApplicationContext(),
						content);
				// An empty response hides the loading panel but still falls through to parsing. An
				// empty or null parse result then adds nothing.
				if (!JSONUtils.isDataExist(content)) {
					handler.sendEmptyMessage(MESSAGE_NONE);
				}
				List<ChatMessage> mChatList = JSON.parseArray(
						JSONUtils.getData(content), ChatMessage.class);
				if (mChatList != null && mChatList.size() > 0) {
					Message msg = handler.obtainMessage();
					msg.what = LIST_LETTER_SUCCESS;
					msg.obj = mChatList;
					// Called directly rather than sent, so the list is set inside this response
					// callback.
					handler.handleMessage(msg);
				}
			}
		});
	}

	/**
	 * Refresh the chat list
	 */
	private void refreshChatData() {
		// Polling needs a last message as its cursor, so an empty or unloaded conversation is not
		// polled until a message is added locally.
		if (chatList == null || chatList.size() == 0) {
			return;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userid", ""
				+ AppConfig.getUid(AppConfig
						.getSharedPreferences(getApplicationContext())));
		params.put("friendid", "" + friendId);
		// The cursor is the id and time of the newest local entry. Messages added on this device
		// carry id 999, so after a local send the start value is 999.
		params.put("start", "" + chatList.get(chatList.size() - 1).getId());
		params.put("starttime", ""
				+ chatList.get(chatList.size() - 1).getDateadd());
		String imei = AppConfig.getSharedPreferences(getApplicationContext())
				.getString("imei", "");
		params.put("imei", imei);
		client.post("https://chat-api.example/api/?do=list_recent_letter", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				BroadCastUtils.sendCountDataBroadCast(getApplicationContext(),
						content);
				if (!JSONUtils.isDataExist(content)) {
					handler.sendEmptyMessage(MESSAGE_NONE);
				} else if (!StringUtils.isEmpty(JSONUtils.getData(content))) {
					List<ChatMessage> mChatList = JSON.parseArray(
							JSONUtils.getData(content), ChatMessage.class);
					if (mChatList != null && mChatList.size() > 0) {
						long newDataAdd = mChatList.get(mChatList.size() - 1)
								.getDateadd();
						long oldDataAdd = chatList.get(chatList.size() - 1)
								.getDateadd();
						// The batch is appended only when its newest time differs from the local
						// newest. For example, server last 512 against local last 500 appends, and
						// 500 against 500 is ignored.
						if (newDataAdd != oldDataAdd) {
							Message msg = handler.obtainMessage();
							msg.what = LETTER_UPDATE;
							msg.obj = mChatList;
							handler.handleMessage(msg);
						}
					}
				}
			}
		});
	}

	/**
	 * 获取Views
	 */
	private void initView() {

		container = (RelativeLayout) findViewById(R.id.container);
		// The ids are crossed: `send` holds bt_send and `bt_send` holds bt_add. onClick dispatches
		// by id, not by field.
		send = (Button) findViewById(R.id.bt_send);
		add = (ImageView) findViewById(R.id.iv_add);
		bt_send = (Button) findViewById(R.id.bt_add);
		bt_back = (Button) findViewById(R.id.bt_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_emoji = (ImageView) findViewById(R.id.iv_emoji);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		et_letter = (EditText) findViewById(R.id.et_send_letter);
		parentLayout = (LinearLayout) findViewById(R.id.list_parent);
		smileyPicker = (SmileyPicker) findViewById(R.id.smiley_picker);
		// Connects the picker to the list container and the input, so inserted emoticons go into
		// et_letter.
		smileyPicker.setEdtiText(this, (LinearLayout) findViewById(R.id.list_parent), et_letter);
		iv_emoji.setOnClickListener(this);
		// Inflated here because enablePopUpView looks up the pager, the indicator dots and the
		// backspace key inside it.
		popUpView = this.getLayoutInflater().inflate(R.layout.emotions_popup,
				null);

		et_letter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any text shows the send button in place of the add button. Clearing the box
				// switches them back.
				if (s.length() > 0) {
					add.setVisibility(View.GONE);
					send.setVisibility(View.VISIBLE);
				} else {
					add.setVisibility(View.VISIBLE);
					send.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Tapping the input forces the keyboard open, scrolls to the newest message and closes the
		// attachment bar, smiley picker and emoticon popup.
		et_letter.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocus();
				manager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				if (chatListView != null && chatList != null
						&& chatList.size() != 0) {
					chatListView.setSelection(chatList.size() - 1);
				}
				handler.sendEmptyMessageAtTime(UPDATE_LISTVIEW_POSITION, 2000);
				if (ll_bottom.getVisibility() == View.VISIBLE) {
					ll_bottom.setVisibility(View.GONE);
				}
				if (smileyPicker.isShown()) {
					hideSmileyPicker(true);
				}
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// Returning false lets the EditText still handle the touch, for example to place
				// the cursor.
				return false;
			}
		});

		ll_progress = (LinearLayout) findViewById(R.id.ll_progress_dialog);
		chatListView = (ListView) findViewById(R.id.lv_chat);
		tv_position = (TextView) findViewById(R.id.tv_position);
		tv_camera = (TextView) findViewById(R.id.tv_camera);
		tv_album = (TextView) findViewById(R.id.tv_album);
		chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Keeps listViewPosition on the first visible row while the user scrolls.
				listViewPosition = firstVisibleItem;
			}
		});
		// Touches on the list hide the keyboard through onTouch below.
		chatListView.setOnTouchListener(this);
		tv_position.setOnClickListener(this);
		tv_camera.setOnClickListener(this);
		tv_album.setOnClickListener(this);
		// The bt_add button is styled and wired but starts hidden.
		bt_send.setBackgroundResource(R.drawable.img_tick_select);
		bt_send.setOnClickListener(this);
		bt_send.setVisibility(View.GONE);
		bt_back.setOnClickListener(this);
		add.setOnClickListener(this);
		send.setOnClickListener(this);
		
		
	}

	/**
	 * Measures the keyboard as root view height minus the visible frame bottom. For example, a
	 * root of 1920 and a visible bottom of 1100 give 820, which marks the keyboard as visible and
	 * stores 820 as keyboardHeight.
	 */
	private void checkKeyboardHeight(final View parentLayout) {

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight = parentLayout.getRootView()
								.getHeight();
						int heightDifference = screenHeight - r.bottom;
						
						// A shrink of more than 50 px, for example from 820 to 0, means the
						// keyboard closed, so the emoticon popup is dismissed with it.
						if (previousHeightDiffrence - heightDifference > 50) {
							popupWindow.dismiss();
						}
						previousHeightDiffrence = heightDifference;
						// Gaps of 100 px or less, such as a navigation bar, count as no keyboard.
						if (heightDifference > 100) {
							
							isKeyBoardVisible = true;
							changeKeyboardHeight(heightDifference);

						} else {

							isKeyBoardVisible = false;
						}
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The photo path is rebuilt from imageName, which was set when the camera was launched.
		case TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				String fileName = "ChePM" + System.currentTimeMillis() + ".jpg";
				Uri imageUri = Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), fileName));
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				String path = Environment.getExternalStorageDirectory() + "/"
						+ imageName;
				int userid = AppConfig.getUid(AppConfig
						.getSharedPreferences(getApplicationContext()));
				long dateAdd = System.currentTimeMillis() / 1000;
				// The "imgLocal:" prefix marks a photo still stored on the device. The local entry
				// uses id 999 and the current time in seconds.
				String messageContent = "imgLocal:" + path;
				ChatMessage chatMessage;
				if (friendId != 0) {
					chatMessage = new ChatMessage(999, userid, friendId,
							messageContent, dateAdd);
				} else {
					int toUserId = user.getId();
					chatMessage = new ChatMessage(999, userid, toUserId,
							messageContent, dateAdd);
				}
				Message msg = handler.obtainMessage();
				msg.what = LIST_LETTER_ADD;
				msg.obj = chatMessage;
				// The message is shown first, then the upload service gets the file path.
				handler.handleMessage(msg);
				ArrayList<String> pathList = new ArrayList<String>();
				pathList.add(path);
				startPostService(pathList);
			}
			break;
		case PHOTO_ALBUM:
			// The image grid returns its chosen paths under the "data" extra.
			if (data != null) {
				ArrayList<String> uriList = new ArrayList<String>();
				Bundle bundle = data.getExtras();
				ArrayList<String> imagePathList = bundle
						.getStringArrayList("data");
				uriList.addAll(imagePathList);
				String messageContent;
				int mUserid = AppConfig.getUid(AppConfig
						.getSharedPreferences(getApplicationContext()));
				long mDateAdd = System.currentTimeMillis() / 1000;
				List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
				// Every chosen image becomes one local message with the same timestamp. An empty
				// selection still sends an empty batch and starts the service with an empty list.
				if (uriList.size() > 0) {
					for (int i = 0; i < uriList.size(); i++) {
						messageContent = "imgLocal:" + uriList.get(i);
						ChatMessage chatMessage;
						if (friendId != 0) {
							chatMessage = new ChatMessage(999, mUserid,
									friendId, messageContent, mDateAdd);
						} else {
							int toUserId = user.getId();
							chatMessage = new ChatMessage(999, mUserid,
									toUserId, messageContent, mDateAdd);
						}
						chatMessageList.add(chatMessage);
					}
				}
				Message mMsg = handler.obtainMessage();
				mMsg.what = LETTER_UPDATE;
				mMsg.obj = chatMessageList;
				handler.handleMessage(mMsg);
				startPostService(uriList);

			}
			break;
		}
	}

	/**
	 * 开启异步服务上传照片到服务器
	 * 
	 * @param uriList
	 */
	private void startPostService(ArrayList<String> uriList) {
		// Starts the upload service by action name, limited to this app's package by setPackage.
		Intent intent = new Intent("com.ixvofen.chepm.service.PostChatImageService");
		intent.setPackage(getPackageName());
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("uriList", uriList);
		int mFriendId = 0;
		if (friendId != 0) {
			mFriendId = friendId;
		} else {
			mFriendId = user.getId();
		}
		// friendId is passed as a string. It falls back to the loaded user's id when the field is
		// 0.
		bundle.putString("friendId", "" + mFriendId);
		intent.putExtras(bundle);
		startService(intent);
	}

	/**
	 * 发布图片消息
	 * 
	 * @param pathList
	 */
	public void postImage(List<String> pathList) {
		// For each path, it compresses the image into a file named after the last path segment and
		// uploads it as "blob" together with the device id.
		final List<String> imageStrList = new ArrayList<String>();
		for (int i = 0; i < pathList.size(); i++) {
			String[] imageValues = pathList.get(i).split("/");
			String imageStr = imageValues[imageValues.length - 1];
			final File mFile = ImageUtils.saveBitmapFile(ImageUtils
					.compressImage(ImageUtils.getBitmapFromURL(pathList.get(i))), imageStr);
			RequestParams params = new RequestParams();
			String mImei = AppConfig.getSharedPreferences(
					getApplicationContext()).getString("imei", "");
			params.put("imei", mImei);
			try {
				params.put("blob", mFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (params != null) {
				AsyncHttpClient mClient = new AsyncHttpClient();
				mClient.setTimeout(100000);
				mClient.post("http://chat-api.example/picsrv/upload.php", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								// On success the temporary file is removed. The last segment of
								// the returned URL is posted as text: a URL ending in "/abc.jpg"
								// becomes "img:abc.jpg", without adding a list entry.
								mFile.delete();
								String[] imageValues = JSONUtils.getUrl(content)
										.split("/");
								String imageStr = imageValues[imageValues.length - 1];
								imageStrList.add(imageStr);
								postMessage("img:" + imageStr, false);
							}

						});
			}
		}

	}

	/**
	 * Changes the height of emoticons keyboard according to the soft input box
	 * height
	 * 
	 * @param height
	 */
	private void changeKeyboardHeight(int height) {
		// Heights of 100 px or less are ignored. A value of 80, for example, keeps the previous
		// keyboardHeight.
		if (height > 100) {
			keyboardHeight = height;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, keyboardHeight);

		}
	}

	@Override
	public void keyClickedIndex(String index, int pageNumber) {
		// Page 0 keys insert their code text covered by an ImageSpan of the matching bitmap. The
		// sent text therefore contains the code, while the box shows the picture.
		if (pageNumber == 0) {
			Bitmap bitmap = map.get(index);
			ImageSpan imageSpan = new ImageSpan(this, bitmap);
			SpannableString spannableString = new SpannableString(index);
			spannableString.setSpan(imageSpan, 0, index.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			et_letter.append(spannableString);
		} else {
			// Keys on other pages are inserted as plain text.
			et_letter.append(index);
		}

	}

	@Override
	public void onBackPressed() {
		// Back closes one layer at a time: emoticon popup, then smiley picker, then attachment
		// bar, and only then leaves the screen.
		if (popupWindow.isShowing())
			popupWindow.dismiss();
		else if (smileyPicker.isShown())
			hideSmileyPicker(true);
		else if (ll_bottom.getVisibility() == View.VISIBLE)
			ll_bottom.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}
	
	/**
	 * Fixes the message area's height and drops its weight, so opening the picker or keyboard does
	 * not resize the list.
	 */
	private void lockContainerHeight(int paramInt)
	  {
	    LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)this.container.getLayoutParams();
	    localLayoutParams.height = paramInt;
	    localLayoutParams.weight = 0.0F;
	  }
	  
	  private void showSmileyPicker(boolean showAnimation)
	  {
	    this.smileyPicker.show(this, showAnimation);
	    // Locks the container at the full content height while the picker appears.
	    lockContainerHeight(SmileyPickerUtility.getAppContentHeight(this));
	  }
	  
	  public void hideSmileyPicker(boolean showKeyBoard)
	  {
	    if (this.smileyPicker.isShown()) 
	    {
	      // When the keyboard is about to replace the picker, the container is held at the
	      // picker's top edge. Weight 1 is restored 200 ms later, after the keyboard takes the
	      // space, to avoid a visible jump.
	      if (showKeyBoard)
	      {
	    	LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)this.container.getLayoutParams();
	        localLayoutParams.height = this.smileyPicker.getTop();
	        localLayoutParams.weight = 0.0F;
	        this.smileyPicker.hide(this);
	        SmileyPickerUtility.showKeyBoard(this.et_letter);
	        this.et_letter.postDelayed(new Runnable()
	        {
	          @Override
	          public void run()
	          {
	            ActivitySendLetter.this.unlockContainerHeightDelayed();
	          }
	        }, 200L);
	        return;
	      }
	      // Without the keyboard, the container is unlocked at once so the list fills the freed
	      // space.
	      this.smileyPicker.hide(this);
	      unlockContainerHeightDelayed();
	    }
	  }
	  
	public void unlockContainerHeightDelayed()
	  {
		// Weight 1 lets the container stretch again. The height set while locked stays in its
		// params.
		LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)this.container.getLayoutParams();
	    localLayoutParams.weight = 1.0F;
	  }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_send:
			// The keyboard closes first. Sending is refused while the first page is still loading
			// or after the friend lookup failed.
			manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if (ll_progress.isShown()) {
				UIHelper.ToastMessage(getApplicationContext(), "正在加载......");
				break;
			}
			if (loadFailure) {
				UIHelper.ToastMessage(getApplicationContext(), "加载信息失败，请重试");
				break;
			}
			SpannableString spannableString = new SpannableString("");
			String messageContent = et_letter.getText().toString();
			AppLogger.i("messageContent:" + messageContent);
			// The box is cleared before the empty check, so an empty message clears it and only
			// shows the warning.
			et_letter.setText("");
			if (!StringUtils.isEmpty(messageContent)) {
				postMessage(messageContent, true);
			} else {
				UIHelper.ToastMessage(getApplicationContext(),
						getString(R.string.content_cant_none));
				return;
			}
			break;
		case R.id.iv_emoji:
			// Toggles the smiley picker and swaps the icon between keyboard and emoji images.
			// Whether the picker animates depends on whether the keyboard is judged visible.
			if (smileyPicker.isShown()) {
				iv_emoji.setBackgroundResource(R.drawable.img_send_input_select);
				hideSmileyPicker(true);
			} else {
				if (ll_bottom.getVisibility() == View.VISIBLE) {
					ll_bottom.setVisibility(View.GONE);
				}
				iv_emoji.setBackgroundResource(R.drawable.img_send_emoji_select);
				showSmileyPicker(SmileyPickerUtility.isKeyBoardShowCustomTitle(this));
			}
			break;
		case R.id.iv_add:
			// Toggles the attachment bar. Opening it closes the smiley picker without reopening
			// the keyboard, then hides the keyboard.
			if (ll_bottom.getVisibility() == View.VISIBLE) {
				ll_bottom.setVisibility(View.GONE);
			} else {
				ll_bottom.setVisibility(View.VISIBLE);
				if (smileyPicker.isShown()) {
					hideSmileyPicker(false);
				}
				manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			break;
		case R.id.tv_camera:
			Intent openCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The name uses the current milliseconds and is stored in imageName. The camera writes
			// the photo to that file in the external storage root.
			imageName = "ChePM" + System.currentTimeMillis() + ".jpg";
			String fileName = String.valueOf(imageName);
			Uri imageUri = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), fileName));
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(openCameraIntent, TAKE_PICTURE);
			break;
		case R.id.tv_album:
			Intent picIntent = new Intent(ActivitySendLetter.this,
					ActivityImageGrid.class);
			picIntent.putExtra("from", PHOTO_ALBUM);
			startActivityForResult(picIntent, PHOTO_ALBUM);
			break;
		case R.id.tv_position:
			ll_bottom.setVisibility(View.GONE);
			// Requests a fix from AMap's network provider with a 15 m distance setting and GPS
			// turned off. The result arrives in onLocationChanged(AMapLocation).
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
			mLocationManagerProxy.requestLocationData(
			LocationProviderProxy.AMapNetwork, -1, 15, this);
			mLocationManagerProxy.setGpsEnable(false);
			break;

		case R.id.bt_add:
			// Sends the input through send_letter to user.getId() only, which needs `user` to be
			// loaded. It neither adds a list entry nor clears the box.
			if (!StringUtils.isEmpty(et_letter.getText().toString())) {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put(
						"userid",
						""
								+ AppConfig
										.getUid(AppConfig
												.getSharedPreferences(getApplicationContext())));
				params.put("friendid", "" + user.getId());
				params.put("content", et_letter.getText().toString());
				String imei = AppConfig.getSharedPreferences(
						getApplicationContext()).getString("imei", "");
				params.put("imei", imei);
				client.post("https://chat-api.example/api/?do=send_letter", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								if (JSONUtils.getResult(content)) {
									UIHelper.ToastMessage(
											getApplicationContext(),
											getString(R.string.submit));
								}

							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								super.onFailure(statusCode, headers,
										responseBody, error);
								UIHelper.ToastMessage(getApplicationContext(),
										"发送失败");
							}

						});
			} else {
				UIHelper.ToastMessage(getApplicationContext(),
						getString(R.string.content_cant_none));
				break;
			}
			break;

		}

	}

	/**
	 * Builds the local entry (id 999, current seconds) with the friendId fallback. The request
	 * itself always sends friendId as it is.
	 */
	private void postMessage(String messageContent, boolean update) {
		int userid = AppConfig.getUid(AppConfig
				.getSharedPreferences(getApplicationContext()));
		long dateAdd = System.currentTimeMillis() / 1000;
		ChatMessage chatMessage;
		if (friendId != 0) {
			chatMessage = new ChatMessage(999, userid, friendId,
					messageContent, dateAdd);
		} else {
			int toUserId = user.getId();
			chatMessage = new ChatMessage(999, userid, toUserId,
					messageContent, dateAdd);
		}
		// Image confirmations from postImage pass false, so they are sent without a second list
		// entry.
		if (update) {
			Message msg = handler.obtainMessage();
			msg.what = LIST_LETTER_ADD;
			msg.obj = chatMessage;
			handler.handleMessage(msg);
		}

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put(
				"userid",
				""
						+ AppConfig
								.getUid(AppConfig
										.getSharedPreferences(getApplicationContext())));
		params.put("friendid", "" + friendId);
		params.put("content", messageContent);
		String imei = AppConfig.getSharedPreferences(getApplicationContext())
				.getString("imei", "");
		params.put("imei", imei);
		client.post("https://chat-api.example/api/?do=send_letter", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				BroadCastUtils.sendCountDataBroadCast(getApplicationContext(),
						content);
				// A response reporting failure shows the server's message. A network failure shows
				// a generic toast.
				if (!JSONUtils.getResult(content)) {
					UIHelper.ToastMessage(getApplicationContext(),
							JSONUtils.getMessage(content));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				UIHelper.ToastMessage(getApplicationContext(), "发送失败");
			}

		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A touch down outside other views hides the keyboard and closes the emoticon popup.
		if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			if(popupWindow.isShowing())
				popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hides the keyboard when the chat list is touched. Returning false lets the list still
		// scroll.
		if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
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
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Error code 0 marks a successful fix. The address is only sent once loading has finished
		// and the friend lookup has not failed.
		if(amapLocation!=null
				&&amapLocation.getAMapException().getErrorCode()==0){
			address = amapLocation.getAddress();
			if (!ll_progress.isShown() && !loadFailure) {
				et_letter.setText("");
				int userid = AppConfig.getUid(AppConfig
						.getSharedPreferences(getApplicationContext()));
				// An empty address stops the send with a warning, after the input box has already
				// been cleared.
				if (StringUtils.isEmpty(address)) {
					UIHelper.ToastMessage(getApplicationContext(), getString(R.string.content_cant_none));
					return;
				}
				// The shared location is sent as text with a fixed prefix before the address. It
				// uses friendId directly, without the user-id fallback.
				final ChatMessage chatMessage = new ChatMessage(999, userid,
						friendId, "我在：" + address,
						System.currentTimeMillis() / 1000);

				Message msg = handler.obtainMessage();
				msg.what = LIST_LETTER_ADD;
				msg.obj = chatMessage;
				handler.handleMessage(msg);

				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put(
						"userid",
						""
								+ AppConfig
										.getUid(AppConfig
												.getSharedPreferences(getApplicationContext())));
				params.put("friendid", "" + friendId);
				params.put("content", "我在：" + address);
				String imei = AppConfig.getSharedPreferences(
						getApplicationContext()).getString("imei", "");
				params.put("imei", imei);
				client.post("https://chat-api.example/api/?do=send_letter", params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								// Only a response reporting failure, or a network error, is
								// reported to the user.
								if (!JSONUtils.getResult(content)) {
									UIHelper.ToastMessage(
											getApplicationContext(),
											JSONUtils.getMessage(content));
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								super.onFailure(statusCode, headers,
										responseBody, error);
								UIHelper.ToastMessage(getApplicationContext(),
										"发送失败");
							}

						});
			}
		}
		
	}

}
