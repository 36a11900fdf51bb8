/*
 * Shows one vehicle report ("chepin") with its owner, car, photos, likes and replies, and lets a
 * logged-in user like it, reply to it, rate it, follow the car, favourite it or share it. The
 * report comes either as a serialized intent extra (initData) or by id from the server
 * (initChePM); both paths end in initChepmView, which fills the list header and loads the first
 * page of replies. Network callbacks pass their results as Message objects to the shared handler,
 * which alone updates replyList, adapter, the like map and the bottom panels. The like, reply and
 * rank actions update the screen at once and then post to the server.
 */
package com.ixvofen.chepm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.adapter.ChePMReplyListAdapter;
import com.ixvofen.chepm.adapter.GridViewChePMDetailAdapter;
import com.ixvofen.chepm.adapter.PopMenuAdapter;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.ChePMReply;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.bean.timeline.TimeLineUtility;
import com.ixvofen.chepm.gallery.GalleryAnimationActivity;
import com.ixvofen.chepm.pulllistview.XListView;
import com.ixvofen.chepm.support.lib.AnimationRect;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.BroadCastUtils;
import com.ixvofen.chepm.utils.ImageDownLoader;
import com.ixvofen.chepm.utils.ImageDownLoader.onImageLoaderListener;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.utils.JSONUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.GridViewNoScroll;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 车品详情
 */
@SuppressLint({ "HandlerLeak", "SdCardPath" })
public class ActivityChePMDetail extends BaseActivity implements OnClickListener,
		XListView.IXListViewListener, OnItemClickListener {

	// Message codes read by the handler below; each value must stay distinct from the others,
	// since the switch picks its branch by this number alone.
	private static final int UPDATE_REPLYLIST = 12;
	private static final int LOAD_MORE = 13;
	private static final int REPLY_SUCCESS = 14;
	private static final int RANK_SUCCESS = 15;
	private static final int LOAD_MORE_FAILURE = 16;
	private static final int DISMISS_PROGRESS = 17;
	private static final int UPDATE_ZAN = 99;
	private static final int UNZAN_CHEPM = 100;

	private Button bt_reply_now, bt_confirm, bt_cancel;
	private EditText et_text;
	private GridViewNoScroll gridView;
	private XListView listView;

	private RatingBar rb_rank;
	private RelativeLayout rl_comment;
	private RelativeLayout rl_grade;
	private RelativeLayout rl_menu;
	private Button bt_back, bt_add;
	private TextView tv_title;

	private TextView tv_nickname;
	private TextView tv_zan_list;
	private ImageView iv_avatar, iv_gender, iv_car, iv_chepm_image, iv_brand;
	private TextView tv_time, tv_pm_type, tv_detail, tv_car_no, tv_car_brand,
			tv_remark_count, tv_reply_count;
	private TextView tv_address;// 地址
	private LinearLayout ll_remark, ll_reply;
	private RelativeLayout top;

	// The report being shown; it is set in initData or when the detail request succeeds, and every
	// click handler reads it, so those handlers assume it is already filled.
	private ChePM chePM;
	// Replies in display order, newest first; the handler, onLoadMore and the reply callback all
	// read and replace this same list.
	private List<ChePMReply> replyList;
	private UserInfo userInfo;

	private ProgressDialog progressDialog;

	private ChePMReplyListAdapter adapter;// 评论列表适配器
	private ImageDownLoader imageDownLoader;// 下载图片类

	// Runs every UI change coming from network callbacks; some callers queue messages with send
	// methods, while others call handleMessage directly, so the branch runs at once on the calling
	// thread.
	@SuppressLint("UseSparseArrays")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Every branch falls through to stopRefresh and stopLoadMore after the switch, so even
			// a progress-dismiss message resets the list's pull state.
			switch (msg.what) {
			case DISMISS_PROGRESS:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case UPDATE_REPLYLIST:
				replyList = (List<ChePMReply>) msg.obj;
				// Fewer than 10 replies is taken to mean there is no further page, so load-more is
				// switched off; with 10 or more it keeps whatever state it had before.
				if (replyList.size() < 10) {
					// 禁用加载更多
					listView.setPullLoadEnable(false);
				}
				adapter = new ChePMReplyListAdapter(getApplicationContext(),
						replyList, listView);
				listView.setAdapter(adapter);
				break;
			// New rows are appended to the existing list and the same adapter is notified, so this
			// branch requires that UPDATE_REPLYLIST or REPLY_SUCCESS has already created the
			// adapter.
			case LOAD_MORE:
				List<ChePMReply> list = (List<ChePMReply>) msg.obj;
				if (list.size() > 0) {
					replyList.addAll((List<ChePMReply>) msg.obj);
				}
				// Runs even when the page was empty, so the footer still stops its loading state.
				adapter.notifyDataSetChanged();
				// 加载完毕
				listView.stopLoadMore();
				break;
			case LOAD_MORE_FAILURE:
				UIHelper.ToastMessage(getApplicationContext(), getResources()
						.getString(R.string.no_more_content));
				// 加载完毕
				listView.stopLoadMore();
				break;
			case REPLY_SUCCESS:// 评论车品成功
				// 更新评论列表
				ChePMReply chePMReply = (ChePMReply) msg.obj;
				if (replyList == null) {
					replyList = new ArrayList<ChePMReply>();
				}
				// A new reply is placed at index 0 so the newest shows first, matching the order
				// of the server's list.
				if (replyList.size() == 0) {
					replyList.add(chePMReply);
				} else {
					replyList.add(0, chePMReply);
				}
				if (adapter == null) {
					adapter = new ChePMReplyListAdapter(
							getApplicationContext(), replyList, listView);
					listView.setAdapter(adapter);
				}

				// The count is derived from the label's own text, for example "3" becomes "4", so
				// the label must already hold a plain integer, as initChepmView sets it.
				tv_reply_count.setText(""
						+ (Integer.parseInt(tv_reply_count.getText().toString()) + 1));
				adapter.notifyDataSetChanged();

				// Closes whichever input panel is open and brings back the bottom menu, then
				// clears the text and toggles the soft keyboard.
				if (rl_comment.getVisibility() == View.VISIBLE
						|| rl_grade.getVisibility() == View.VISIBLE) {
					rl_grade.setVisibility(View.GONE);
					rl_comment.setVisibility(View.GONE);
					rl_menu.setVisibility(View.VISIBLE);
				}
				et_text.setText("");
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			// Sent with a 100 ms delay after a successful rank post; it only swaps the rating
			// panel back for the menu.
			case RANK_SUCCESS:
				rl_grade.setVisibility(View.GONE);
				rl_menu.setVisibility(View.VISIBLE);
				break;
			// Adds the current user to the local like map, keyed by user id, so a second like by
			// the same id replaces the entry rather than adding one; the nickname comes from the
			// cached "userinfo" JSON.
			case UPDATE_ZAN:
				String userInfoJSONStr = ACache.get(getApplicationContext())
						.getAsString("userinfo");
				UserInfo info = JSON
						.parseObject(userInfoJSONStr, UserInfo.class);
				info.setId(AppConfig.getUid(AppConfig
						.getSharedPreferences(getApplicationContext())));
				// The like map may be null when nobody has liked the report yet, so a new map is
				// created and stored on the report.
				if (chePM.getZans() != null) {
					chePM.getZans().put(info.getId(), info.getNickname());
				} else {
					Map<Integer, String> zan = new HashMap<Integer, String>();
					zan.put(info.getId(), info.getNickname());
					chePM.setZans(zan);
				}
				// 更新赞数量
				tv_remark_count.setText(chePM.getZans().size() + "");
				// 更新UI
				updateZanList();
				break;
			// Removes the current user's like; the ll_remark branch sends this only after finding
			// the user id in a non-empty like map, so getZans is not null here.
			case UNZAN_CHEPM:
				int u_id = AppConfig.getUid(AppConfig
						.getSharedPreferences(getApplicationContext()));
				chePM.getZans().remove(u_id);
				// 更新赞数量
				tv_remark_count.setText(chePM.getZans().size() + "");
				// 更新UI
				updateZanList();
				break;
			default:
				break;
			}

			// Always executed, whichever message arrived.
			listView.stopRefresh();
			listView.stopLoadMore();
		}

	};
	// Disk cache shared with StringUtils.getBrandBitmap when the brand icon is built.
	private ACache mCache;

	/**
	 * 图片列表
	 */
	private List<String> list;

	// The window feature is requested before super.onCreate and setContentView because Android
	// throws if a feature is requested after content has been added.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏
		// 必须放在设置内容之前
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chepm_detail);

		imageDownLoader = new ImageDownLoader(getApplicationContext());
		mCache = ACache.get(getApplicationContext());
		initView();

		tv_title.setText("车品");
		// A "chepmId" extra means only the id is known, so the report is fetched from the server
		// behind a progress dialog; otherwise the full object is expected in the intent.
		if (getIntent().hasExtra("chepmId")) {
			// 从通知栏来，请求详情
			progressDialog = ProgressDialog.show(this, "", "加载车品详情...");
			int chepmId = getIntent().getIntExtra("chepmId", 0);
			initChePM(chepmId);
		} else {
			initData();
		}
	}

	/**
	 * 初始化View
	 */
	public void initView() {
		// The header view is inflated on its own, and its children are looked up through that view
		// rather than the activity, because they only join the window when the header is added to
		// the list.
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.chepm_detail, null);
		top = (RelativeLayout) findViewById(R.id.rl_top);
		iv_brand = (ImageView) findViewById(R.id.iv_brand);
		tv_title = (TextView) findViewById(R.id.tv_title);
		bt_add = (Button) findViewById(R.id.bt_add);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_add.setBackgroundResource(R.drawable.img_menu_select);
		tv_remark_count = (TextView) findViewById(R.id.tv_remark_count);
		tv_reply_count = (TextView) findViewById(R.id.tv_reply_count);
		// 车辆
		iv_car = (ImageView) findViewById(R.id.iv_car);
		tv_car_no = (TextView) findViewById(R.id.tv_car_no);
		tv_pm_type = (TextView) findViewById(R.id.tv_pm_type);
		tv_car_brand = (TextView) findViewById(R.id.tv_car_brand);

		// 头像性别使用
		tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
		// 赞列表
		tv_zan_list = (TextView) view.findViewById(R.id.tv_zan_list);
		iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
		iv_gender = (ImageView) view.findViewById(R.id.iv_gender);
		// 违章图片
		iv_chepm_image = (ImageView) view.findViewById(R.id.iv_chepm_image);

		tv_time = (TextView) view.findViewById(R.id.tv_date_time);
		tv_detail = (TextView) view.findViewById(R.id.tv_detail);
		tv_address = (TextView) view.findViewById(R.id.tv_address);
		gridView = (GridViewNoScroll) view.findViewById(R.id.gv_car_pic);
		// 图片点击事件
		gridView.setOnItemClickListener(this);

		// The edit box is made focusable here so the reply button can later focus it and raise the
		// keyboard.
		et_text = (EditText) findViewById(R.id.et_text);
		et_text.setFocusable(true);
		et_text.setFocusableInTouchMode(true);
		bt_reply_now = (Button) findViewById(R.id.bt_reply_now);
		ll_remark = (LinearLayout) findViewById(R.id.ll_remark);
		ll_reply = (LinearLayout) findViewById(R.id.ll_reply);

		bt_cancel = (Button) findViewById(R.id.bt_cancel);
		bt_confirm = (Button) findViewById(R.id.bt_confirm);
		rl_grade = (RelativeLayout) findViewById(R.id.rl_grade);
		rb_rank = (RatingBar) findViewById(R.id.rb_rank);

		rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
		rl_menu = (RelativeLayout) findViewById(R.id.rl_menu);

		listView = (XListView) findViewById(R.id.lv_comment);
		// The header is attached before any adapter is set, as older ListView versions require,
		// and is not selectable; pull-to-refresh and load-more start disabled until replies
		// arrive.
		listView.addHeaderView(view, null, false);
		listView.setAdapter(null);
		listView.setVerticalScrollBarEnabled(false);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		// 隐藏分割线
		listView.setFooterDividersEnabled(false);

		bt_add.setOnClickListener(this);
		bt_back.setOnClickListener(this);
		bt_reply_now.setOnClickListener(this);
		ll_remark.setOnClickListener(this);
		ll_reply.setOnClickListener(this);
		bt_cancel.setOnClickListener(this);
		bt_confirm.setOnClickListener(this);
	}

	/**
	 * 初始化车品详情
	 */
	public void initChePM(int chepmId) {
		// Fetches one report by id along with the user id and the stored "imei" preference; a
		// missing imei is sent as an empty string.
		int userid = AppConfig.getUid(AppConfig
				.getSharedPreferences(getApplicationContext()));
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("id", "" + chepmId);
		params.put("userid", "" + userid);
		// 加入imei android标识
		String mImei = AppConfig.getSharedPreferences(getApplicationContext())
				.getString("imei", "");
		params.put("imei", mImei);
		client.post("https://service.example/api/?do=get_pm_info", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						// The raw response is broadcast before it is checked, so listeners receive
						// it whether the result is success or failure.
						BroadCastUtils.sendCountDataBroadCast(
								getApplicationContext(), content);

						// On success the data part is parsed into chePM and drawn; on a false
						// result a toast built from the response is shown and chePM stays unset.
						if (JSONUtils.getResult(content)) {
							String data = JSONUtils.getData(content);
							chePM = JSON.parseObject(data, ChePM.class);
							initChepmView(chePM);
						} else {
							UIHelper.ReturnFalseToastMessage(
									getApplicationContext(), content);
						}
						// The progress dialog is closed through the handler on both the success
						// and failure paths, so it never stays up after a reply.
						handler.sendEmptyMessage(DISMISS_PROGRESS);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						handler.sendEmptyMessage(DISMISS_PROGRESS);
						super.onFailure(statusCode, headers, responseBody,
								error);
					}

				});

	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		// Starts with an empty reply list so later code that adds to it has a list to work on even
		// before the server answers.
		replyList = new ArrayList<ChePMReply>();
		// The report is read from the "chePM" serializable extra; initChepmView requires it to be
		// present.
		chePM = (ChePM) getIntent().getSerializableExtra("chePM");
		// The viewer's profile comes from the intent when given, otherwise from the cached
		// "userinfo" JSON.
		if (getIntent().hasExtra("userInfo")) {
			userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
		} else {
			String userInfoJSONStr = ACache.get(getApplicationContext())
					.getAsString("userinfo");
			userInfo = JSON.parseObject(userInfoJSONStr, UserInfo.class);
		}
		initChepmView(chePM);
	}

	// Builds the HTML line of liker nicknames from the like map, or hides the line when the map is
	// null or empty.
	private void updateZanList() {
		Map<Integer, String> zans = chePM.getZans();
		if (zans != null && zans.size() > 0) {
			tv_zan_list.setVisibility(View.VISIBLE);
			// Each name is HTML-escaped and wrapped in a coloured font tag followed by ", ", which
			// adds 29 characters plus the name; the loop stops once the string reaches 100
			// characters, so with three-letter names it stops after four (4 x 32 = 128).
			String zanStr = "";
			Collection<String> c = zans.values(); // 获得value集合
			Iterator it = c.iterator();
			while (it.hasNext() && zanStr.length() < 100) {
				zanStr += "<font color=#406BB9>"
						+ TextUtils.htmlEncode(String.valueOf(it.next()))
						+ "</font>, ";
			}
			System.out.println("zanStr 1 :" + zanStr);
			// The string is non-empty here whenever the map had at least one entry.
			if (zanStr.length() > 0) {
				String zanUsers = "";
				// Splitting on "," yields one piece per shown name plus the trailing blank, so
				// four shown names give 5; with 6 likes and 128 characters the test holds and the
				// count suffix is added. The last two characters, the trailing ", ", are always
				// cut before the suffix.
				if (zanStr.length() > 80 && zans.size() >= zanStr.split(",").length) {
					zanUsers = "等" + zans.size() + "人赞";
				}
				// 去掉符号
				zanStr = zanStr.substring(0, zanStr.length() - 2) + zanUsers;
				System.out.println("zanStr 3 :" + zanStr);
				tv_zan_list.setText(Html.fromHtml(zanStr));
			}
		} else {
			tv_zan_list.setVisibility(View.GONE);
		}
	}

	// Fills the header from the report, then either requests the first reply page or uses the
	// replies carried in the report. It needs a non-empty car number and a non-null evidence
	// string.
	private void initChepmView(ChePM chePM) {

		top.setVisibility(View.VISIBLE);

		// 是否显示完整车牌号
		boolean showLast = getIntent().getBooleanExtra("showLast", false);
		// Unless the caller passes showLast, the last character of the plate is replaced, so
		// "ABC123" is shown as "ABC12×".
		if (showLast) {
			tv_car_no.setText(chePM.getCar_no());
		} else {
			String carNo = chePM.getCar_no().substring(0,
					chePM.getCar_no().length() - 1) + "×";
			tv_car_no.setText(carNo);
		}

		// 车辆显示
		String carType = chePM.getCar_type();
		// Only the passenger-car type picks a picture by colour and shows the brand icon; other
		// known types get a fixed picture, and an unknown type or colour leaves the image as the
		// layout set it.
		if (carType != null) {
			if (carType.equals("汽车")) {
				String carColor = chePM.getCar_color();
				if (carColor != null && carColor.length() != 0) {
					if (carColor.equals("黑色")) {
						iv_car.setImageResource(R.drawable.car_detail_car_black);
					} else if (carColor.equals("白色")) {
						iv_car.setImageResource(R.drawable.car_detail_car_white);
					} else if (carColor.equals("蓝色")) {
						iv_car.setImageResource(R.drawable.car_detail_car_blue);
					} else if (carColor.equals("红色")) {
						iv_car.setImageResource(R.drawable.car_detail_car_red);
					} else if (carColor.equals("黄色")) {
						iv_car.setImageResource(R.drawable.car_detail_car_yellow);
					} else if (carColor.equals("灰色")) {
						iv_car.setImageResource(R.drawable.car_detail_car_grey);
					} else if (carColor.equals("棕色")) {
						iv_car.setImageResource(R.drawable.car_detail_car_brown);
					} else if (carColor.equals("银色")) {
						iv_car.setImageResource(R.drawable.car_detail_car_silver);
					} else if (carColor.equals("绿色")) {
						iv_car.setImageResource(R.drawable.car_detail_car_green);
					} else if (carColor.equals("紫色")) {
						iv_car.setImageResource(R.drawable.car_detail_car_purple);
					}
				}
				// A brand id of 0 means no brand icon is looked up.
				if (chePM.getBrand_id() != 0) {
					setBrandBitmap(chePM);
				}
				String car_type = chePM.getCar_type();
				if (car_type != null && car_type.length() > 0) {
					tv_car_brand.setText(car_type);
					tv_car_brand.setVisibility(View.VISIBLE);
				}
			} else if (carType.equals("公交车")) {
				iv_car.setImageResource(R.drawable.car_detail_bus_small);
			} else if (carType.equals("出租车")) {
				iv_car.setImageResource(R.drawable.car_detail_texi_small);
			} else if (carType.equals("大型车")) {
				iv_car.setImageResource(R.drawable.car_detail_truck_small);
			} else if (carType.equals("其他")) {
				iv_car.setImageResource(R.drawable.car_detail_others_small);
			}
		}

		// 用户昵称
		String nickName;
		if (chePM.getNickname() == null) {
			nickName = "无昵称";
		} else {
			nickName = chePM.getNickname();
		}
		tv_nickname.setText(nickName);
		// 用户头像
		String avatarUrlStr = chePM.getAvatar();
		// The avatar key is put into the image service query at 300 x 300; with no key the avatar
		// keeps its layout default.
		if (avatarUrlStr != null) {
			String url = "http://service.example/picsrv/show.php?key="
					+ avatarUrlStr + "&w=" + 300 + "&h=" + 300 + "&p=" + 1;
			Bitmap bitmap = null;
			// The loader may return a bitmap at once and also calls the listener; both paths set
			// the view, so whichever delivers the image fills it, and a null result shows the
			// default avatar.
			bitmap = imageDownLoader.downloadImage(url,
					new onImageLoaderListener() {

						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							if (bitmap != null) {
								iv_avatar.setImageBitmap(bitmap);
							} else {
								iv_avatar.setImageResource(R.drawable.avatar);
							}
						}
					}, true);
			if (bitmap != null) {
				iv_avatar.setImageBitmap(bitmap);
			} else {
				iv_avatar.setImageResource(R.drawable.avatar);
			}
		}

		// 车品类型
		String chepmType = chePM.getType();
		// An empty or null type falls back to a fixed hashtag label.
		if (chepmType != null && chepmType.length() > 0) {
			tv_pm_type.setText(chePM.getType());
		} else {
			tv_pm_type.setText("#违章行车#");
		}
		// 车型
		tv_car_brand.setText(chePM.getCar_info());
		// 内容
		if (!StringUtils.isEmpty(chePM.getDetail())) {
			// Non-empty detail text goes through TimeLineUtility to become a spannable; otherwise
			// a fixed placeholder is shown.
			tv_detail.setText(TimeLineUtility.convertNormalStringToSpannableString(
					chePM.getDetail()));
		} else {
			tv_detail.setText("无描述");
		}
		// 时间
		tv_time.setText(StringUtils.friendly_time(chePM.getEvent_date()));
		// 地址
		tv_address.setText(chePM.getAddress());
		// A zero like count hides the liker line without reading the like map; any other count
		// rebuilds it from the map.
		if (chePM.getZan_cnt() == 0) {
			tv_zan_list.setVisibility(View.GONE);
		} else {
			updateZanList();
		}
		// 赞
		tv_remark_count.setText(chePM.getZan_cnt() + "");
		// 评论数
		tv_reply_count.setText(chePM.getReply_cnt() + "");

		// Evidence is a comma-separated list of image keys; "".split(",") gives one empty entry,
		// so an empty string shows no image.
		String[] evidence = chePM.getEvidence().split(",");
		list = new ArrayList<String>();
		// The list is a fixed-size view over the split array, reused by the share menu to pick its
		// image.
		list = Arrays.asList(evidence);
		if (list.size() > 0 && list.get(0).length() > 0) {
			iv_chepm_image.setVisibility(View.VISIBLE);
			// One key shows a single large image; two or more use the grid. The size test repeats
			// the emptiness check of the outer condition.
			if (list.size() == 1 && list.get(0).length() > 0) {
				Bitmap bitmap = null;
				bitmap = imageDownLoader
						.downloadImage("http://service.example/picsrv/show.php?key="
								+ list.get(0) + "&w=" + 300 + "&h=" + 300 + "&p=wh",
						new onImageLoaderListener() {
	
							@Override
							public void onImageLoader(Bitmap bitmap, String url) {
								if (bitmap != null) {
									iv_chepm_image.setImageBitmap(bitmap);
								}
							}
						}, false);
				if (bitmap != null) {
					iv_chepm_image.setImageBitmap(bitmap);
				}
				iv_chepm_image.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View view) {
						ArrayList<AnimationRect> animationRectArrayList = new ArrayList<AnimationRect>();
						// One animation rectangle is built per evidence key from the tapped view,
						// so the gallery gets a list as long as its key array and opens at index
						// 0.
						for (int i = 0, count = evidence.length; i < count; i++) {
							// 单图时每张都取被点击的 View 计算动画区域
							ImageView imageView = (ImageView) view;
							AnimationRect rect = AnimationRect
									.buildFromImageView(
											getApplicationContext(), imageView);
							animationRectArrayList.add(rect);
						}
	
						Intent intent = GalleryAnimationActivity.newIntent(
								evidence, animationRectArrayList, 0);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
			} else {// 多余1张图
				// Grid taps go to this activity's onItemClick, which opens the gallery at the
				// tapped position.
				gridView.setVisibility(View.VISIBLE);
				GridViewChePMDetailAdapter adapter = new GridViewChePMDetailAdapter(
						getApplicationContext(), list, gridView);
				gridView.setAdapter(adapter);
				// 点击事件
				gridView.setOnItemClickListener(this);
			}
		}

		// A "from" extra of 1 means the replies came embedded in the report; any other value
		// fetches the first page from the server starting at 0.
		if (getIntent().getIntExtra("from", 0) != 1) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("pmid", "" + chePM.getId());
			params.put("start", "0");
			// 加入imei android标识
			String mImei = AppConfig
					.getSharedPreferences(getApplicationContext()).getString(
							"imei", "");
			params.put("imei", mImei);
			client.post("https://service.example/api/?do=list_pm_reply", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String content) {

							if (JSONUtils.getResult(content)) {
								String data = JSONUtils.getData(content);
								// A data string of just brackets, such as "[]", becomes empty once
								// they are removed, so no message is sent and the list keeps its
								// empty state.
								if (!data.replace("[", "").replace("]", "").equals("")) {
									replyList = JSON.parseArray(data, ChePMReply.class);
									Message msg = handler.obtainMessage();
									msg.what = UPDATE_REPLYLIST;
									msg.obj = replyList;
									// Called directly, not queued, so the adapter is built inside
									// this callback.
									handler.handleMessage(msg);
								}
							}
						}
					});
		} else {
			// 如果是车品评论过来的
			replyList = chePM.getReplys();
			// An embedded list under 10 entries disables load-more, the same rule the
			// UPDATE_REPLYLIST branch uses.
			if (replyList != null && replyList.size() > 0) {
				if (replyList.size() < 10) {
					// 禁用加载更多
					listView.setPullLoadEnable(false);
				}
				adapter = new ChePMReplyListAdapter(getApplicationContext(),
						replyList, listView);
				listView.setAdapter(adapter);
			} else {
				listView.setAdapter(null);
				listView.setPullLoadEnable(false);
				listView.setPullRefreshEnable(false);
			}
		}

	}

	// Reads three asset JSON files on each call and lets StringUtils build the brand icon from
	// them and the disk cache; on an IOException the trace is printed and the icon stays hidden.
	private void setBrandBitmap(ChePM chePM) {
	
		String modelMapJsonStr, modelJsonStr, modelListJsonStr;
		try {
			modelMapJsonStr = StringUtils.toConvertString(getResources()
					.getAssets().open("car_models.txt"));
			modelJsonStr = StringUtils.toConvertString(getResources()
					.getAssets().open("car_brands.txt"));
			modelListJsonStr = StringUtils.toConvertString(getResources()
					.getAssets().open("model_list_json.txt"));
			Bitmap bitmap = StringUtils.getBrandBitmap(
					getApplicationContext(), mCache,
					chePM.getBrand_id(), 0, modelListJsonStr,
					modelJsonStr, modelMapJsonStr);
			iv_brand.setImageBitmap(bitmap);
			iv_brand.setVisibility(View.VISIBLE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Created on the first menu tap and reused for later taps.
	private PopupWindow popup;

	/**
	 * 创建一个弹出窗口并显示
	 * 
	 * @param parent
	 */
	@SuppressLint("NewApi")
	private void showWindow(View parent) {
		// Building happens once; each later call only shows the existing popup if it is not
		// already visible.
		if (popup == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.pop_menu, null);

			// Menu taps are dispatched by comparing the label text, so a changed label here must
			// be matched in the click listener below.
			final List<String> itemList = new ArrayList<String>();
			itemList.add("关注车辆");
			itemList.add("收藏车品");
			itemList.add("分享车品");

			List<Integer> imageList = new ArrayList<Integer>();
			imageList.add(R.drawable.guanzhu);
			imageList.add(R.drawable.shoucang);
			imageList.add(R.drawable.share_1);

			ListView lv_menu = (ListView) view.findViewById(R.id.lv_menu);
			PopMenuAdapter adapter = new PopMenuAdapter(
					getApplicationContext(), itemList, imageList);
			lv_menu.setAdapter(adapter);
			lv_menu.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (popup != null && popup.isShowing()) {
						popup.dismiss();
					}

					// A user id of -1 means nobody is logged in; every menu action then only shows
					// a login toast.
					if (AppConfig.getUid(AppConfig
							.getSharedPreferences(getApplicationContext())) != -1) {
						String select = itemList.get(position);
						if (select.equals("收藏车品")) {// 收藏车品
							showCollectDialog();
						} else if (select.equals("关注车辆")) {// 关注车辆
							showFollowDialog();
						} else if (select.equals("分享车品")) {// 分享车品
							// 获取图片
							if (list != null && list.size() > 0) {
								// The first evidence key is downloaded at 300 x 300 and saved as
								// "icon.jpg" before the share sheet opens; without evidence the
								// launcher icon is saved under the same name instead.
								String path = list.get(0);
								Bitmap mBitmap = imageDownLoader.downloadImage(
										"http://service.example/picsrv/show.php?key="
												+ path + "&w=" + 300 + "&h="
												+ 300 + "&p=wh",
										new onImageLoaderListener() {
											@Override
											public void onImageLoader(
													Bitmap bitmap, String url) {
												if (bitmap != null) {
													ImageUtils
															.saveBitmapFile(
																	bitmap,
																	"icon.jpg");
												} else {
													BitmapDrawable draw = (BitmapDrawable) getResources()
															.getDrawable(
																	R.drawable.ic_launcher);
													ImageUtils.saveBitmapFile(
															draw.getBitmap(),
															"icon.jpg");
												}
												showShare("分享一条车品");
											}
										}, false);
								// When the loader returns the bitmap at once it is saved and
								// shared here; the listener above handles the case where it
								// arrives later.
								if (mBitmap != null) {
									ImageUtils.saveBitmapFile(mBitmap,
											"icon.jpg");
									showShare("分享一条车品");
								}
							} else {
								BitmapDrawable draw = (BitmapDrawable) getResources()
										.getDrawable(R.drawable.ic_launcher);
								ImageUtils.saveBitmapFile(draw.getBitmap(),
										"icon.jpg");
								showShare("分享一条车品");
							}
						}
					} else {
						UIHelper.ToastMessage(getApplicationContext(), "请先登录");
					}
				}

				// After confirmation posts the user id, plate and imei to the follow endpoint; in
				// this callback a true isCarExist shows the car_not_exist text and a false one
				// shows the follow success text.
				private void showFollowDialog() {
					new AlertDialog.Builder(ActivityChePMDetail.this)
							.setTitle(
									getResources().getString(
											R.string.follow_car_title))
							.setMessage(
									getResources().getString(
											R.string.follow_car_content)
											+ chePM.getCar_no() + getString(R.string.ma))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											AsyncHttpClient client = new AsyncHttpClient();
											RequestParams params = new RequestParams();
											params.put(
													"userid",
													""
															+ AppConfig
																	.getUid(AppConfig
																			.getSharedPreferences(getApplicationContext())));
											params.put("carno",
													chePM.getCar_no());
											// 新加imei
											String mImei = AppConfig
													.getSharedPreferences(
															getApplicationContext())
													.getString("imei", "");
											params.put("imei", mImei);
											client.post(
													"https://service.example/api/?do=follow_car",
													params,
													new AsyncHttpResponseHandler() {

														@Override
														public void onSuccess(
																String content) {

															if (JSONUtils
																	.getResult(content)) {
																if (JSONUtils
																		.isCarExist(content)) {
																	UIHelper.ToastMessage(
																			getApplicationContext(),
																			getString(R.string.car_not_exist));
																} else {
																	UIHelper.ToastMessage(
																			getApplicationContext(),
																			getString(R.string.follow_car_success));
																}
															} else {
																UIHelper.ToastMessage(
																		getApplicationContext(),
																		JSONUtils.getMessage(content));
															}
														}

													});

										}
									})
							.setNegativeButton(
									getResources().getString(R.string.cancel),
									null).show();
				}

				// After confirmation posts the user id, report id and imei to the favourite
				// endpoint; here a true isCarExist shows the favourite success text, and a false
				// one shows car_not_exist.
				private void showCollectDialog() {
					new AlertDialog.Builder(ActivityChePMDetail.this)
							.setTitle(
									getResources().getString(
											R.string.favor_car_title))
							.setMessage(
									getResources().getString(
											R.string.favor_car_content))
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											AsyncHttpClient client = new AsyncHttpClient();
											RequestParams params = new RequestParams();
											params.put(
													"userid",
													""
															+ AppConfig
																	.getUid(AppConfig
																			.getSharedPreferences(getApplicationContext())));
											params.put("chepinid", ""
													+ chePM.getId());

											String mImei = AppConfig
													.getSharedPreferences(
															getApplicationContext())
													.getString("imei", "");
											params.put("imei", mImei);
											client.post(
													"https://service.example/api/?do=user_add_favor",
													params,
													new AsyncHttpResponseHandler() {

														@Override
														public void onSuccess(
																String content) {

															if (JSONUtils
																	.getResult(content)) {
																if (JSONUtils
																		.isCarExist(content)) {
																	UIHelper.ToastMessage(
																			getApplicationContext(),
																			getString(R.string.favor_car_success));
																} else {
																	UIHelper.ToastMessage(
																			getApplicationContext(),
																			getString(R.string.car_not_exist));
																}
															} else {
																UIHelper.ToastMessage(
																		getApplicationContext(),
																		JSONUtils.getMessage(content));
															}
														}

													});

										}
									})
							.setNegativeButton(
									getResources().getString(R.string.cancel),
									null).show();
				}
			});

			// A focusable popup sized to its content, which closes on outside touches.
			popup = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, true);
			popup.setFocusable(true);
			popup.setOutsideTouchable(true);
			popup.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {

				}
			});
			// A background drawable is set so the popup can receive touches outside its bounds and
			// dismiss.
			popup.setBackgroundDrawable(new BitmapDrawable());
			// An ACTION_OUTSIDE event closes the popup and is consumed; all other events pass
			// through.
			popup.setTouchInterceptor(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popup.dismiss();
						return true;
					}
					return false;
				}
			});
		}
		if (!popup.isShowing()) {
			popup.showAsDropDown(parent, 0, 0);
		}
	}

	// Builds the share title from the masked plate and the report type wrapped in "#", and the
	// body from that title, the detail text and the report's web page, then opens the one-key
	// share sheet.
	private void showShare(String shareContent) {
		int chepmId = chePM.getId();
		String webUrl = "http://service.example/webapp/#/chepins/" + chepmId;
		// Same masking as the header: the last character is replaced, so the car number must be
		// non-empty.
		String carNo = chePM.getCar_no().substring(0,
				chePM.getCar_no().length() - 1) + "×";
		String chepmType = " #" + chePM.getType() + "# ";
		if (chepmType != null && chepmType.length() > 0) {
			tv_pm_type.setText(chePM.getType());
		} else {
			tv_pm_type.setText("#违章行车#");
		}
		String wechatTitle = carNo + "  " + chepmType + " ";
		String weiboContent = wechatTitle + chePM.getDetail() + " 车品详情："
				+ webUrl;
		// The share SDK is initialised before OnekeyShare is built.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.icon_58, getString(R.string.app_name));
		// title标题
		oks.setTitle(wechatTitle);
		oks.setTitleUrl(webUrl);
		// text是分享文本
		oks.setText(weiboContent);
		// imagePath是图片的本地路径
		String imagePath = ImageUtils.getBitmapFileName("/icon") + ".jpg";
		// Points the share at the image path built by ImageUtils.getBitmapFileName from "/icon"
		// plus ".jpg", which the share menu writes before calling this method.
		oks.setImagePath(imagePath);

		// 分享链接
		oks.setUrl(webUrl);
		// comment是我对这条分享的评论
		oks.setComment("");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://www.homepage.example");

		// 启动分享GUI
		oks.show(this, getWindow());
	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// The logged-in user id is read once for all branches; -1 marks a logged-out user.
		int userId = AppConfig.getUid(AppConfig
				.getSharedPreferences(getApplicationContext()));

		switch (view.getId()) {
		case R.id.bt_back:
			/** 返回键 */
			finish();
			break;
		// Posts the rating: the bar's progress minus 3, so progress 5 sends 2 and progress 0 sends
		// -3.
		case R.id.bt_confirm: {
			/** 确定 */
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("userid", Integer.valueOf(AppConfig.getUid(AppConfig
					.getSharedPreferences(getApplicationContext()))));
			params.put("pmid", "" + chePM.getId());
			params.put("rank", "" + (rb_rank.getProgress() - 3));

			String mImei = AppConfig.getSharedPreferences(
					getApplicationContext()).getString("imei", "");
			params.put("imei", mImei);

			client.post("https://service.example/api/?do=rank_pm", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String content) {
							if (JSONUtils.getResult(content)) {
								Message msg = handler.obtainMessage();
								msg.what = RANK_SUCCESS;
								// On success the panel swap is queued with a 100 ms delay; on
								// failure the server message is shown in a Crouton inside the
								// alternate view.
								handler.sendMessageDelayed(msg, 100);
							} else {
								Crouton mCrouton = Crouton.makeText(
										ActivityChePMDetail.this,
										JSONUtils.getMessage(content),
										Style.CHEPM, R.id.alternate_view);
								mCrouton.show();
							}
						}
					});
			break;
		}
		// Toggles the current user's like. The screen is updated first through the handler, then
		// the request is sent; a false result only shows a retry toast, and the local change stays
		// as it was made.
		case R.id.ll_remark:
        /*详情点赞*/
			if (userId != -1) {
				// With an empty or null like map the user cannot have liked yet, so the else
				// branch always sends a like.
				if (chePM.getZans() != null && chePM.getZans().size() > 0) {
					String userInfoJSONStr = ACache.get(
							getApplicationContext()).getAsString("userinfo");
					UserInfo info = JSON.parseObject(userInfoJSONStr,
							UserInfo.class);
					// A like already stored under this user id means this tap removes it.
					if (chePM.getZans().containsKey(userId)) {
						// 取消赞
						handler.sendEmptyMessage(UNZAN_CHEPM);
						AsyncHttpClient mClient = new AsyncHttpClient();
						RequestParams mParams = new RequestParams();
						mParams.put("userid", ""
								+ AppConfig.getUid(AppConfig
										.getSharedPreferences(getApplicationContext())));
						mParams.put("pmid", "" + chePM.getId());

						String mImei = AppConfig.getSharedPreferences(
								getApplicationContext()).getString("imei", "");
						mParams.put("imei", mImei);
						mClient.post("https://service.example/api/?do=unzan_chepin", mParams,
								new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											String content) {
										if (!JSONUtils.getResult(content)) {
											UIHelper.ToastMessage(
													getApplicationContext(),
													"请重试");
										}
									}

									@Override
									public void onFailure(Throwable error,
											String content) {
									}

								});
					} else {
						// 赞
						handler.sendEmptyMessage(UPDATE_ZAN);
						AsyncHttpClient mClient = new AsyncHttpClient();
						RequestParams mParams = new RequestParams();
						mParams.put(
								"userid",
								""
										+ AppConfig.getUid(AppConfig
												.getSharedPreferences(getApplicationContext())));
						mParams.put("pmid", "" + chePM.getId());

						String mImei = AppConfig.getSharedPreferences(
								getApplicationContext()).getString("imei", "");
						mParams.put("imei", mImei);
						mClient.post("https://service.example/api/?do=zan_chepin", mParams,
								new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											String content) {
										if (!JSONUtils.getResult(content)) {
											UIHelper.ToastMessage(
													getApplicationContext(),
													"请重试");
										}
									}

									@Override
									public void onFailure(Throwable error,
											String content) {
									}

								});
					}
				} else {
					handler.sendEmptyMessage(UPDATE_ZAN);
					AsyncHttpClient mClient = new AsyncHttpClient();
					RequestParams mParams = new RequestParams();
					mParams.put("userid", ""
							+ AppConfig.getUid(AppConfig
									.getSharedPreferences(getApplicationContext())));
					mParams.put("pmid", "" + chePM.getId());

					String mImei = AppConfig.getSharedPreferences(
							getApplicationContext()).getString("imei", "");
					mParams.put("imei", mImei);
					mClient.post("https://service.example/api/?do=zan_chepin", mParams,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										String content) {
									if (!JSONUtils.getResult(content)) {
										UIHelper.ToastMessage(
												getApplicationContext(), "请重试");
									}
								}

								@Override
								public void onFailure(Throwable error,
										String content) {
								}

							});
				}

			} else {
				// A logged-out tap closes this screen and switches the main screen to the login
				// page.
				UIHelper.ToastMessage(getApplicationContext(), "请先登录");
				finish();
				Main.updateFragment(UIHelper.PAGE_LOGIN);
			}
			break;
		case R.id.ll_reply:
			/*详情评论*/
			if (userId != -1) {
				// Opens the comment bar in place of the menu, moves focus to the edit box and
				// toggles the soft keyboard.
				rl_comment.setVisibility(View.VISIBLE);
				rl_menu.setVisibility(View.GONE);

				ll_reply.setFocusable(false);
				ll_reply.setFocusableInTouchMode(false);
				et_text.setFocusable(true);
				et_text.setFocusableInTouchMode(true);
				et_text.requestFocus();
				et_text.requestFocusFromTouch();
				// 显示输入框

				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				UIHelper.ToastMessage(getApplicationContext(), "请先登录");
				finish();
				Main.updateFragment(UIHelper.PAGE_LOGIN);

			}
			break;
		case R.id.bt_reply_now:
			/* 评论车品 */
			// 先获取文本框内容
			final String mContent = et_text.getText().toString().trim();
			// The comment bar is closed before the text is checked, so an empty text also closes
			// it and only shows a toast.
			rl_comment.setVisibility(View.GONE);
			rl_menu.setVisibility(View.VISIBLE);
			if (!mContent.equals("")) {
				AsyncHttpClient client2 = new AsyncHttpClient();
				RequestParams params2 = new RequestParams();
				params2.put("userid", AppConfig.getUid(AppConfig
						.getSharedPreferences(getApplicationContext())) + "");
				params2.put("pmid", "" + chePM.getId());
				// Replies are sent with a fixed rank value and the trimmed text.
				params2.put("rank", "-999");
				params2.put("content", mContent);
				String mImei = AppConfig.getSharedPreferences(
						getApplicationContext()).getString("imei", "");
				params2.put("imei", mImei);

				client2.post("https://service.example/api/?do=reply_pm", params2,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								if (!JSONUtils.getResult(content)) {
									UIHelper.ReturnFalseToastMessage(getApplicationContext(), content);
									return;
								}
								Crouton crouton;
								// 评论成功回调方法
								Calendar cal = Calendar.getInstance();
								// On success a local reply is built without waiting for a reload;
								// its time is in seconds, so 5,500 ms becomes 5.
								long nowTime = cal.getTimeInMillis();
								// 生成一个临时评论内容
								ChePMReply chePMReply = new ChePMReply();
								chePMReply.setContent(mContent);
								chePMReply.setDateadd(nowTime / 1000);

								String userInfoStr = ACache.get(
										getApplicationContext())
										.getAsString("userinfo");
								if (userInfoStr != null
										&& userInfoStr.length() > 0) {
									UserInfo userInfo2 = JSON.parseObject(
											userInfoStr, UserInfo.class);
									chePMReply.setAvatar(userInfo2.getAvatar());
									chePMReply.setNickname(userInfo2
											.getNickname());
								}
								// 添加积分
								int point = JSONUtils.getPoints(content);
								// A non-zero points value from the response shows the points
								// message; zero shows the plain success text.
								if (point != 0) {
									// 弹出提示框
									String croutonMsg = String.format(
											getString(R.string.add_point_comment),
											getString(R.string.post_comment),
											point);
									crouton = Crouton
											.makeText(
													ActivityChePMDetail.this,
													croutonMsg,
													Style.CONFIRM,
													R.id.alternate_view_chepm);
								} else {
									crouton = Crouton
											.makeText(
													ActivityChePMDetail.this,
													getString(R.string.post_comment_success),
													Style.CONFIRM,
													R.id.alternate_view_chepm);
								}
								crouton.show();
								Message msg = handler.obtainMessage();
								msg.what = REPLY_SUCCESS;
								msg.obj = chePMReply;
								// Inserts the local reply at the top of the list and raises the
								// reply count through the handler.
								handler.handleMessage(msg);
							}
						});
			} else {
				UIHelper.ToastMessage(getApplicationContext(),
						getResources().getString(R.string.comment_cannot_null));
			}
			break;
		case R.id.bt_cancel:
			/** 取消 */
			rl_grade.setVisibility(View.GONE);
			// Cancel only closes the rating panel and shows the menu again.
			rl_menu.setVisibility(View.VISIBLE);
			break;
		case R.id.bt_add:
			// The menu popup drops down anchored under the add button.
			showWindow(bt_add);
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Back first closes an open comment or rating panel; only when neither is open does it
		// leave the screen.
		if (rl_comment.getVisibility() == View.VISIBLE) {
			rl_comment.setVisibility(View.GONE);
			rl_menu.setVisibility(View.VISIBLE);
		} else if (rl_grade.getVisibility() == View.VISIBLE) {
			rl_grade.setVisibility(View.GONE);
			rl_menu.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	// Pull-to-refresh is disabled in initView, so this callback does nothing.
	@Override
	public void onRefresh() {
	}

	// Requests the next reply page using the smallest reply id seen as the start value; it needs
	// replyList to hold at least one reply.
	@Override
	public void onLoadMore() {
		/** 请求更多回复 */
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("pmid", "" + chePM.getId());

		String mImei = AppConfig.getSharedPreferences(getApplicationContext())
				.getString("imei", "");
		params.put("imei", mImei);

		// Scans for the lowest id, so for ids 40, 37 and 52 the request starts at 37.
		int replyId = replyList.get(0).getId();
		for (int i = 1; i < replyList.size(); i++) {
			if (replyList.get(i).getId() < replyId) {
				replyId = replyList.get(i).getId();
			}
		}

		params.put("start", "" + replyId);
		client.post("https://service.example/api/?do=list_pm_reply", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// A false result or a data string of just brackets counts as having no
						// more replies and shows the no-more-content toast.
						if (JSONUtils.getResult(content)
								&& !JSONUtils.getData(content).replace("[", "").replace("]", "").equals("")) {
							String data = JSONUtils.getData(content);
							List<ChePMReply> mList = new ArrayList<ChePMReply>();
							mList = JSON.parseArray(data, ChePMReply.class);
							Message msg = handler.obtainMessage();
							msg.what = LOAD_MORE;
							msg.obj = mList;
							handler.handleMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = LOAD_MORE_FAILURE;
							handler.handleMessage(msg);
						}
					}
				});
	}

	// Pending Croutons are cancelled so none tries to show after the activity is gone.
	@Override
	protected void onDestroy() {
		// 取消所有未显示的 Crouton
		Crouton.cancelAllCroutons();
		super.onDestroy();
	}

	/**
	 * GridView OnItemClickListener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 初始化数据
		ArrayList<AnimationRect> animationRectArrayList = new ArrayList<AnimationRect>();
		// The gallery gets every evidence key plus a list of the same length holding only null
		// rectangles, and opens at the tapped grid position.
		String[] evidence = chePM.getEvidence().split(",");
		for (int i = 0, count = evidence.length; i < count; i++) {
			AnimationRect rect = null;
			animationRectArrayList.add(rect);
		}

		Intent intent = GalleryAnimationActivity.newIntent(evidence,
				animationRectArrayList, position);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
