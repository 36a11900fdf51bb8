/*
 * Turns a list of TimeLine records into feed rows for a ListView. Each row takes one of nine view
 * types from the record's type string, and the record's JSON data field is parsed with fastjson
 * into a bean for that type. getView inflates or reuses a row, fills the type-specific part
 * through the matching init method, then fills the parts every row shares: poster name and avatar
 * from the shared id-to-UserInfo map, post time, the likes line and the reply list. The comment
 * icon opens a popup. Its like item broadcasts a local update and posts to the server, and its
 * comment item starts ActivityComment for a result. Whether a row's replies are expanded is stored
 * on the TimeLine itself, so it survives view recycling.
 */
package com.ixvofen.chepm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityComment;
import com.ixvofen.chepm.ActivityUserInfo;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChePM;
import com.ixvofen.chepm.bean.FriendRequestBean;
import com.ixvofen.chepm.bean.More;
import com.ixvofen.chepm.bean.PhotoBean;
import com.ixvofen.chepm.bean.Position;
import com.ixvofen.chepm.bean.TimeLine;
import com.ixvofen.chepm.bean.TimeLineReply;
import com.ixvofen.chepm.bean.Trip;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.bean.timeline.TimeLineUtility;
import com.ixvofen.chepm.gallery.GalleryAnimationActivity;
import com.ixvofen.chepm.support.debug.AppLogger;
import com.ixvofen.chepm.support.lib.AnimationRect;
import com.ixvofen.chepm.support.lib.TimeLineImageView;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.utils.Utility;
import com.ixvofen.chepm.view.ListViewForScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

 /** 
 * 类说明 : 时间轴列表Adapter
 */
public class ListTimeLineAdapter extends BaseAdapter {
	/**
	 * Read by position at bind time and again when a click fires, so each listener acts on
	 * whatever item sits at its stored position when it is tapped.
	 */
	private List<TimeLine> timeLineList;
	/**
	 * Holds only the most recently created popup; showWindow replaces it each time, and the like
	 * and comment item listeners dismiss whichever one this field holds.
	 */
	private PopupWindow popup;
	/**
	 * Used by reply-item taps to start ActivityComment with request code 200; the popup's comment
	 * item instead casts context to Activity.
	 */
	private Activity activity;
	/**
	 * Parsed once in the constructor from the cached "userinfo" JSON and null when that entry is
	 * empty; it is the fallback poster and fallback name when a user id is not in map.
	 */
	private UserInfo mUserInfo;
	/**
	 * Held by reference and passed to every ListTimeLineReplyAdapter; getView may add the fallback
	 * user to it, so the caller's map changes too.
	 */
	private Map<Integer, UserInfo> map; // UserInfo by user id

	private ListView listView;
	private LayoutInflater inflater;

	private ImageLoader imageLoader;
	/**
	 * Fades in an image only the first time its URI finishes loading; see
	 * AnimateFirstDisplayListener.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Avatar options with rounded corners and avatar placeholders, built by
	 * initAvatarImageLoadOption.
	 */
	private DisplayImageOptions options;
	/**
	 * Content picture options with the pic_bg_9 placeholder, built by initImageLoadOption.
	 */
	private DisplayImageOptions options_image;

	private ACache mCache;

	private Context context;
	/**
	 * Cached city name that is stripped from displayed addresses; stays null when the cache has no
	 * "city" entry.
	 */
	private String city = null;
	/**
	 * Read once from preferences; when false, initChepmItem replaces the last character of the
	 * plate with a cross.
	 */
	private boolean showLastCarNo;

	/**
	 * Pixel size requested from the static map service for position rows; set in the constructor
	 * from the width argument.
	 */
	private int mWidth;
	private int mHeight;
	
	/**
	 * Full width passed by the caller; only mWidth and mHeight derived from it are used when
	 * binding.
	 */
	private int width;
	
	/**
	 * Row view types; ListView needs them to run from 0 to getViewTypeCount() - 1, so a new type
	 * must take the next number and raise that count.
	 */
	private final static int TYPE_CHEPM = 0;
	private final static int TYPE_POSITION = 1;
	private final static int TYPE_PIC = 2;
	private final static int TYPE_FRIEND = 3;
	private final static int TYPE_VOICE = 4;
	private final static int TYPE_TRIP = 5;
	private final static int TYPE_MORE = 6;
	private final static int TYPE_OTHER = 7;
	private final static int TYPE_ASK_LOCATION = 8;

	/**
	 * Cache and preference values are read once here, so later changes to city, user info or the
	 * plate setting only show up in a new adapter.
	 */
	public ListTimeLineAdapter(Context context, List<TimeLine> timeLineList,
			ListView listview, Map<Integer, UserInfo> myMap, Activity activity, int width) {

		this.map = myMap;
		this.width = width;
		this.context = context;
		this.listView = listview;
		this.activity = activity;
		this.timeLineList = timeLineList;
		// The map image is half the given width at a 2.95:1 ratio; for a width of 1080, mWidth is
		// 540 and mHeight is (int)(540 / 2.95) = 183.
		mWidth = width / 2;
		mHeight = (int) (mWidth / 2.95);
		inflater = LayoutInflater.from(context);

		mCache = ACache.get(context);
		city = mCache.getAsString("city");
		// An empty or missing cache entry leaves mUserInfo null, and every fallback to it must
		// handle that.
		String userInfo = mCache.getAsString("userinfo");
		if (!StringUtils.isEmpty(userInfo)) {
			mUserInfo = JSON.parseObject(userInfo, UserInfo.class);
		}
		// Defaults to false, which masks the last plate character.
		showLastCarNo = AppConfig.getSharedPreferences(context).getBoolean("show_last_carno", false);
		// Both option sets must exist before the first getView, because the bind methods pass them
		// straight to the image loader.
		initAvatarImageLoadOption();
		initImageLoadOption();

		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return timeLineList.size();
	}

	@Override
	public Object getItem(int position) {
		return timeLineList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable across insertions.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Nine types, TYPE_CHEPM (0) through TYPE_ASK_LOCATION (8); this must stay one more than
		// the highest constant.
		return 9;
	}

	@Override
	public int getItemViewType(int position) {
		// Maps the type string to a view type: "pin" gives 0, "pos" 1, "photo" 2, "friend" 3,
		// "voice" 4, "trip" 5, "more" 6 and "asklocation" 8. Any other string, or a null type,
		// gives TYPE_OTHER (7).
		String type = timeLineList.get(position).getType();
		if (type != null)
		return type.equals("pin") ? TYPE_CHEPM
				: type.equals("pos") ? TYPE_POSITION
						: type.equals("more") ? TYPE_MORE
								: type.equals("photo") ? TYPE_PIC
										: type.equals("friend") ? TYPE_FRIEND
												: type.equals("trip") ? TYPE_TRIP
														: type.equals("voice") ? TYPE_VOICE
														: type.equals("asklocation") ? TYPE_ASK_LOCATION
														:TYPE_OTHER;
		return TYPE_OTHER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		TimeLine timeline = timeLineList.get(position);
		// ListView only passes back a convertView built for the same view type, so the ViewHolder
		// in its tag has the fields that this type's case looked up.
		int type = getItemViewType(position);
		String typeName = "";
		switch (type) {
		case TYPE_FRIEND:
			if (convertView == null) {
				holder = new ViewHolder();
				// Friend rows use their own layout, trip rows use theirs, and all other types
				// share timeline_type_chepm.
				view = inflater.inflate(R.layout.timeline_type_friend, null);

				holder.tv_top = (TextView) view.findViewById(R.id.tv_top);
				holder.iv_avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.tv_nick_name = (TextView) view.findViewById(R.id.tv_nick_name);
				holder.tv_message_type = (TextView) view.findViewById(R.id.tv_message_type); // message type
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content); // content
				holder.image = (TimeLineImageView) view.findViewById(R.id.image);
				holder.tv_post_time = (TextView) view.findViewById(R.id.tv_post_time);
				holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				holder.iv_comment = (ImageView) view.findViewById(R.id.iv_comment);
				holder.tv_zan = (TextView) view.findViewById(R.id.tv_zan);
				holder.ll_zan = (LinearLayout) view.findViewById(R.id.ll_zan);
				holder.gridView = (GridView) view.findViewById(R.id.gridview);
				holder.lv_timeline_reply = (ListViewForScrollView) view.findViewById(R.id.lv_timeline_reply);
				holder.tv_show_all = (TextView) view.findViewById(R.id.tv_show_all);

				// The holder is kept in the tag so reused rows skip the findViewById lookups.
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// LinkMovementMethod makes link spans in the content clickable; it is set on every
			// bind, whether the row is new or reused.
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			// typeName becomes the header label and is written to tv_message_type after the
			// switch.
			typeName = "新的好友消息";
			holder.tv_content.setMaxLines(12);
			initTypeFriend(holder, timeline);
			break;
			
		// Ask-location rows reuse the chepm layout and set only their label; no init method reads
		// their data.
		case TYPE_ASK_LOCATION:
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.timeline_type_chepm, null);

				holder.tv_top = (TextView) view.findViewById(R.id.tv_top);
				holder.iv_avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.tv_nick_name = (TextView) view.findViewById(R.id.tv_nick_name);
				holder.tv_message_type = (TextView) view.findViewById(R.id.tv_message_type); // message type
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content); // content
				holder.image = (TimeLineImageView) view.findViewById(R.id.image);
				holder.tv_post_time = (TextView) view.findViewById(R.id.tv_post_time);
				holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				holder.iv_comment = (ImageView) view.findViewById(R.id.iv_comment);
				holder.tv_zan = (TextView) view.findViewById(R.id.tv_zan);
				holder.ll_zan = (LinearLayout) view.findViewById(R.id.ll_zan);
				holder.gridView = (GridView) view.findViewById(R.id.gridview);
				holder.lv_timeline_reply = (ListViewForScrollView) view.findViewById(R.id.lv_timeline_reply);
				holder.tv_show_all = (TextView) view.findViewById(R.id.tv_show_all);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			holder.tv_content.setMaxLines(12);
			typeName = "询问位置";
			break;
			
		// The trip layout has three extra views, and they are looked up only in this case.
		case TYPE_TRIP:
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.timeline_type_trip, null);

				holder.tv_top = (TextView) view.findViewById(R.id.tv_top);
				holder.iv_avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.tv_nick_name = (TextView) view.findViewById(R.id.tv_nick_name);
				holder.tv_message_type = (TextView) view.findViewById(R.id.tv_message_type); // message type
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content); // content
				holder.image = (TimeLineImageView) view.findViewById(R.id.image);
				holder.tv_post_time = (TextView) view.findViewById(R.id.tv_post_time);
				holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				holder.iv_comment = (ImageView) view.findViewById(R.id.iv_comment);
				holder.tv_zan = (TextView) view.findViewById(R.id.tv_zan);
				holder.ll_zan = (LinearLayout) view.findViewById(R.id.ll_zan);
				holder.gridView = (GridView) view.findViewById(R.id.gridview);
				holder.lv_timeline_reply = (ListViewForScrollView) view.findViewById(R.id.lv_timeline_reply);
				holder.tv_show_all = (TextView) view.findViewById(R.id.tv_show_all);

				// These fields are set only in trip holders; only initTypeTrip reads them, and
				// only trip rows call it.
				holder.tv_trip_time = (TextView) view.findViewById(R.id.tv_trip_time);
				holder.iv_trip_image = (ImageView) view.findViewById(R.id.iv_trip_image);
				holder.tv_trip_mode_string = (TextView) view.findViewById(R.id.tv_trip_mode_string);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			typeName = "更新出行信息";
			holder.tv_content.setMaxLines(12);
			initTypeTrip(holder, timeline);
			break;
			
		case TYPE_MORE:
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.timeline_type_chepm, null);

				holder.tv_top = (TextView) view.findViewById(R.id.tv_top);
				holder.iv_avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.tv_nick_name = (TextView) view.findViewById(R.id.tv_nick_name);
				holder.tv_message_type = (TextView) view.findViewById(R.id.tv_message_type); // message type
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content); // content
				holder.image = (TimeLineImageView) view.findViewById(R.id.image);
				holder.tv_post_time = (TextView) view.findViewById(R.id.tv_post_time);
				holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				holder.iv_comment = (ImageView) view.findViewById(R.id.iv_comment);
				holder.tv_zan = (TextView) view.findViewById(R.id.tv_zan);
				holder.ll_zan = (LinearLayout) view.findViewById(R.id.ll_zan);
				holder.gridView = (GridView) view.findViewById(R.id.gridview);
				holder.lv_timeline_reply = (ListViewForScrollView) view
						.findViewById(R.id.lv_timeline_reply);
				holder.tv_show_all = (TextView) view.findViewById(R.id.tv_show_all);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			// "More" rows take their label from type_detail when it is present, or fall back to a
			// fixed label.
			String type_detail = timeline.getType_detail();
			if (!StringUtils.isEmpty(type_detail)) {
				typeName = type_detail;
			} else {
				typeName = "活动";
			}
			holder.tv_content.setMaxLines(12);
			initTypeMore(holder, timeline);
			
			break;
			
		case TYPE_POSITION:
			
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.timeline_type_chepm, null);

				holder.tv_top = (TextView) view.findViewById(R.id.tv_top);
				holder.iv_avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.tv_nick_name = (TextView) view.findViewById(R.id.tv_nick_name);
				holder.tv_message_type = (TextView) view.findViewById(R.id.tv_message_type); // message type
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content); // content
				holder.image = (TimeLineImageView) view.findViewById(R.id.image);
				holder.tv_post_time = (TextView) view.findViewById(R.id.tv_post_time);
				holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				holder.iv_comment = (ImageView) view.findViewById(R.id.iv_comment);
				holder.tv_zan = (TextView) view.findViewById(R.id.tv_zan);
				holder.ll_zan = (LinearLayout) view.findViewById(R.id.ll_zan);
				holder.gridView = (GridView) view.findViewById(R.id.gridview);
				holder.lv_timeline_reply = (ListViewForScrollView) view
						.findViewById(R.id.lv_timeline_reply);
				holder.tv_show_all = (TextView) view.findViewById(R.id.tv_show_all);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			typeName = "发布了一条位置信息";
			holder.tv_content.setMaxLines(12);
			// Position data is parsed and bound inside initTypePosition's own try block.
			initTypePosition(holder, timeline);

			break;
			
		case TYPE_PIC: {
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.timeline_type_chepm, null);

				holder.tv_top = (TextView) view.findViewById(R.id.tv_top);
				holder.iv_avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.tv_nick_name = (TextView) view.findViewById(R.id.tv_nick_name);
				holder.tv_message_type = (TextView) view.findViewById(R.id.tv_message_type); // message type
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content); // content
				holder.image = (TimeLineImageView) view.findViewById(R.id.image);
				holder.tv_post_time = (TextView) view.findViewById(R.id.tv_post_time);
				holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				holder.iv_comment = (ImageView) view.findViewById(R.id.iv_comment);
				holder.tv_zan = (TextView) view.findViewById(R.id.tv_zan);
				holder.ll_zan = (LinearLayout) view.findViewById(R.id.ll_zan);
				holder.gridView = (GridView) view.findViewById(R.id.gridview);
				holder.lv_timeline_reply = (ListViewForScrollView) view
						.findViewById(R.id.lv_timeline_reply);
				holder.tv_show_all = (TextView) view.findViewById(R.id.tv_show_all);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			typeName = "发布图片信息";
			holder.tv_content.setMaxLines(12);
			// Picture rows are filled by initTypePic from a PhotoBean.
			initTypePic(holder, timeline);
			break;
		}
			
		case TYPE_CHEPM: { // CHEPM
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.timeline_type_chepm, null);

				holder.tv_top = (TextView) view.findViewById(R.id.tv_top);
				holder.iv_avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.tv_nick_name = (TextView) view.findViewById(R.id.tv_nick_name);
				holder.tv_message_type = (TextView) view.findViewById(R.id.tv_message_type); // message type
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content); // content
				holder.image = (TimeLineImageView) view.findViewById(R.id.image);
				holder.tv_post_time = (TextView) view.findViewById(R.id.tv_post_time);
				holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				holder.iv_comment = (ImageView) view.findViewById(R.id.iv_comment);
				holder.tv_zan = (TextView) view.findViewById(R.id.tv_zan);
				holder.ll_zan = (LinearLayout) view.findViewById(R.id.ll_zan);
				holder.gridView = (GridView) view.findViewById(R.id.gridview);
				holder.lv_timeline_reply = (ListViewForScrollView) view
						.findViewById(R.id.lv_timeline_reply);
				holder.tv_show_all = (TextView) view.findViewById(R.id.tv_show_all);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			typeName = "发布了一条车品信息";
			holder.tv_content.setMaxLines(12);
			// initChepmItem reads the record by position, not from the timeline local.
			initChepmItem(holder, position);
			break;
		}
			
		case TYPE_VOICE:
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.timeline_type_chepm, null);

				holder.tv_top = (TextView) view.findViewById(R.id.tv_top); // Top flag
				holder.iv_avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.tv_nick_name = (TextView) view.findViewById(R.id.tv_nick_name);
				holder.tv_message_type = (TextView) view.findViewById(R.id.tv_message_type); // message type
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content); // content
				holder.image = (TimeLineImageView) view.findViewById(R.id.image);
				holder.tv_post_time = (TextView) view.findViewById(R.id.tv_post_time);
				holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				holder.iv_comment = (ImageView) view.findViewById(R.id.iv_comment);
				holder.tv_zan = (TextView) view.findViewById(R.id.tv_zan);
				holder.ll_zan = (LinearLayout) view.findViewById(R.id.ll_zan);
				holder.gridView = (GridView) view.findViewById(R.id.gridview);
				holder.lv_timeline_reply = (ListViewForScrollView) view
						.findViewById(R.id.lv_timeline_reply);
				holder.tv_show_all = (TextView) view.findViewById(R.id.tv_show_all);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			typeName = "发布了一条语音车品";
			holder.tv_content.setMaxLines(12);
			// Voice rows are bound exactly like chepm rows; only the label differs.
			initChepmItem(holder, position);
			break;
			
		default: // Other
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.timeline_type_chepm, null);

				holder.tv_top = (TextView) view.findViewById(R.id.tv_top);
				holder.iv_avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.tv_nick_name = (TextView) view.findViewById(R.id.tv_nick_name);
				holder.tv_message_type = (TextView) view.findViewById(R.id.tv_message_type); // message type
				holder.tv_content = (TextView) view.findViewById(R.id.tv_content); // content
				holder.image = (TimeLineImageView) view.findViewById(R.id.image);
				holder.tv_post_time = (TextView) view.findViewById(R.id.tv_post_time);
				holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				holder.iv_comment = (ImageView) view.findViewById(R.id.iv_comment);
				holder.tv_zan = (TextView) view.findViewById(R.id.tv_zan);
				holder.ll_zan = (LinearLayout) view.findViewById(R.id.ll_zan);
				holder.gridView = (GridView) view.findViewById(R.id.gridview);
				holder.lv_timeline_reply = (ListViewForScrollView) view
						.findViewById(R.id.lv_timeline_reply);
				holder.tv_show_all = (TextView) view.findViewById(R.id.tv_show_all);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());
			typeName = "发布了一条其他信息";
			holder.tv_content.setMaxLines(12);
			// Unknown types get only the label; no init method reads their data.
			break;
		}

		// The top badge shows only when the record's top string is non-empty.
		String top = timeline.getTop();
		if (StringUtils.isEmpty(top))
			holder.tv_top.setVisibility(View.GONE);
		else
			holder.tv_top.setVisibility(View.VISIBLE);

		// Name and avatar are filled only when map has entries. A poster missing from map is shown
		// as mUserInfo, and that user is then added under its own id. For example, if user 42 is
		// missing and mUserInfo has id 7, the row shows user 7 and map gains 7 → mUserInfo.
		if (map != null && map.size() > 0) {
			final UserInfo user = map.containsKey(timeline.getUserId()) ? map.get(timeline.getUserId()) //
					: mUserInfo;

			if (user != null) {
				if (map.containsKey(timeline.getUserId()))
					;
				else {
					map.put(user.getId(), user);
				}
				
				// A null or empty nickname shows the fixed "no nickname" text.
				String userName = user.getNickname() == null ? "" //
						: user.getNickname();
				if (!StringUtils.isEmpty(userName)) {
					holder.tv_nick_name.setText(userName);
				} else {
					holder.tv_nick_name.setText("无昵称");
				} 
				// 设置头像
				String mImageUrl = "http://app-server.example/picsrv/show.php?key="
						+ user.getAvatar() + "&w=100&h=100&p=1";
				// The avatar is requested from the picture server by avatar key at 100×100 and
				// drawn with rounded corners.
				imageLoader.displayImage(mImageUrl, holder.iv_avatar, options,
						animateFirstListener);
			}

		}
		
		// A zero timestamp shows a fixed "1 minute ago" text; any other value is turned into a
		// string and shown through StringUtils.friendly_time.
		if (timeline.getDateAdd() == 0.0) {
			holder.tv_post_time.setText("1分钟前");
		} else {
			holder.tv_post_time.setText(StringUtils.friendly_time(StringUtils
					.toStringFromLong(timeline.getDateAdd())));
		}
		
		// Likes and replies are filled for every type after the type-specific binding.
		initZanList(holder, timeline);
        initReplyList(holder, timeline, position);

        holder.tv_message_type.setText(typeName);
        
		// New listeners are made on each bind so they hold the current position; a reused row
		// never keeps an earlier row's position.
		holder.iv_avatar.setOnClickListener(new OnAvatarClickListener(position));
		holder.iv_comment.setOnClickListener(new OnCommentClickListener(position));
		

		return view;
	}
	
	/**
	 * Fills a trip row from the Trip JSON in the data field; empty data leaves the row untouched.
	 */
	private void initTypeTrip(ViewHolder holder, TimeLine timeline) {
		String strTrip = timeline.getData();
		// all trip message are encoded json string
		if (!StringUtils.isEmpty(strTrip)) {
			Trip mTrip = JSON.parseObject(strTrip, Trip.class);
			// The trip duration in seconds is formatted by StringUtils.intToXiaoShi.
			holder.tv_trip_time.setText(StringUtils.intToXiaoShi(mTrip.getSeconds()));

			// Trip rows show time and mode instead of content and address, so both are hidden.
			holder.tv_content.setVisibility(View.GONE);
			holder.tv_address.setVisibility(View.GONE);

			// Modes 1–4 and 6–9 each set a label and an icon; any other mode, such as 5, leaves
			// the label and icon as they were.
			switch (mTrip.getMode()) {
			case 1:
				holder.tv_trip_mode_string.setText("步行");
				holder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_walk);
				break;
			case 2:

				holder.tv_trip_mode_string.setText("自行车");
				holder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_bike);
				break;
			case 3:

				holder.tv_trip_mode_string.setText("自驾车");
				holder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_car);
				break;
			case 4:

				holder.tv_trip_mode_string.setText("公共交通");
				holder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_bus);
				break;

			case 6:

				holder.tv_trip_mode_string.setText("飞机");
				holder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_plane);
				break;

			case 7:

				holder.tv_trip_mode_string.setText("火车");
				holder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_train);
				break;

			case 8:

				holder.tv_trip_mode_string.setText("地铁");
				holder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_subway);
				break;

			case 9:

				holder.tv_trip_mode_string.setText("轮船");
				holder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_boat);
				break;
			}
		}
	}

	/**
	 * Fills a position row: a static map image of the point, a message line and an address line.
	 */
	private void initTypePosition(ViewHolder holder, TimeLine timeLine) {
		String data = timeLine.getData();
		// Parsing and all the binding sit in this try block, so any exception prints a stack trace
		// and stops the binding at that step.
		try {
			Position mPosition = JSON.parseObject(data, Position.class);
			// The location is given as longitude then latitude, the image size comes from the
			// mWidth and mHeight fields, and a marker is placed at the same point.
			String imageUrl = "http://restapi.amap.com/v3/staticmap?location="//
					+ mPosition.getLot() + "," + mPosition.getLat() //
					+ "&scale=2&zoom=10&size=" + mWidth + "*" + mHeight//
					+ "&markers=mid,,A:" + mPosition.getLot() + ","
					+ mPosition.getLat()
					+ "&fontSize=18&key=YOUR_AMAP_KEY";
			
			// These locals shadow the fields only after the URL is built. The view itself is
			// 280×100 dp and the map is stretched into it with FIT_XY.
			int mWidth = Utility.dip2px(280), mHeight = Utility.dip2px(100);
			RelativeLayout.LayoutParams params = (LayoutParams) holder.image
					.getLayoutParams();
			params.width = mWidth;
			params.height = mHeight;
			holder.image.setLayoutParams(params);
			holder.image.setScaleType(ScaleType.FIT_XY);
			imageLoader.displayImage(imageUrl, holder.image, options_image,
					animateFirstListener);
			
			String postionMessage = mPosition.getMsg();
			if ((postionMessage != null) && (postionMessage.length() > 0)) {
				holder.tv_content.setText(mPosition.getMsg());
			} else {
				holder.tv_content.setText("我在：" + mPosition.getAddr());
			}
			// With a known city, the city name is removed from the address, and the rest is shown
			// only when the city is non-empty and the rest differs from it. For example, city
			// "CityA" and address "CityA District 5" show " District 5". Without a city, the full
			// address is shown.
			if (city != null) {
				mPosition.getAddr().replace("中国" + city, "");
				String userPosition = mPosition.getAddr().replace(city, "");
				if ((userPosition != null) && (city.length() > 0)
						&& (!city.equals(userPosition))) {
					holder.tv_address.setText(userPosition);
				}
			} else {
				holder.tv_address.setText(mPosition.getAddr());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills a picture row from a PhotoBean: optional message text, either one sized image or a
	 * grid for several, and the address.
	 */
	private void initTypePic(ViewHolder holder, TimeLine timeLine) {
		String data = timeLine.getData();
		final PhotoBean photo = JSON
				.parseObject(data, PhotoBean.class);
		final String[] evidence;
		List<String> mEvidences;
		if (photo != null) {
			String message = photo.getMessage();
			String pic = photo.getContent();
			if (!StringUtils.isEmpty(message)) {
				// The message goes through TimeLineUtility.convertNormalStringToSpannableString
				// before display; without a message the content view is hidden.
				holder.tv_content.setText(TimeLineUtility.convertNormalStringToSpannableString(
						message));
				holder.tv_content.setVisibility(View.VISIBLE);
			} else {
				holder.tv_content.setVisibility(View.GONE);
			}
			
			// No picture keys: both the single image and the grid are hidden.
			if (pic == null || pic.length() == 0) {
				holder.gridView.setVisibility(View.GONE);
				holder.image.setVisibility(View.GONE);
			} else {
				
				// Picture keys are comma separated. For example, "a.jpg" takes the single-image
				// branch and "a.jpg,b.jpg" takes the grid branch.
				evidence = pic.split(",");
				mEvidences = new ArrayList<String>();
				mEvidences = Arrays.asList(evidence);
				if (mEvidences.size() == 1 && (mEvidences.get(0).length() > 0)) {
					holder.gridView.setVisibility(View.GONE); // cancel gridview
					holder.image.setVisibility(View.VISIBLE);
					// Only the single image is made clickable, and its gif flag is set from
					// ImageUtils.isThisPictureGif for this key.
					holder.image.setClickAble(true); // 设置图片为可点击类型.
					
					String mImageUrl = mEvidences.get(0);
					//如果返回的是gif的URL
					if (ImageUtils.isThisPictureGif(mImageUrl)){
						//说明返回的是gif图片，就设置gif标志.
						holder.image.setGifFlag(true);
						
					}else {
						holder.image.setGifFlag(false);
					}
				
					String imgURL;
					// A key containing "_size_" has its width and height in the last two
					// underscore-separated parts. For "x_size_400_300", width is 400, and height
					// is 300 after StringUtils.replaceImgTag and StringUtils.toInt with 30 as the
					// default.
					if (mImageUrl.contains("_size_")) {
						String[] str = mImageUrl.split("_");
						int width = Integer.parseInt(str[str.length - 2]);
						
						int height = StringUtils.toInt(StringUtils
								.replaceImgTag(str[str.length - 1]), 30);
						int maxWidth = 200;
						// Both sides shrink by 1.2 with int truncation until the width is at most
						// 200. For example, 400×300 becomes 333×250, then 277×208, 230×173 and
						// finally 191×144, which is then converted to pixels as dp.
						while (width > maxWidth) {
							width /= 1.2;
							height /= 1.2;
						}
						int mWidth = Utility.dip2px(width), mHeight = Utility
								.dip2px(height);
						RelativeLayout.LayoutParams params = (LayoutParams) holder.image
								.getLayoutParams();
						params.width = mWidth;
						params.height = mHeight;
						holder.image.setLayoutParams(params);
						
						holder.image.setVisibility(View.VISIBLE);//just one picture ,do not use grid View
						holder.gridView.setVisibility(View.GONE);
						
						// Size-tagged keys are requested as is and stretched with FIT_XY into the
						// computed box.
						imgURL = "http://app-server.example/picsrv/show.php?key="
								+ mImageUrl;
						holder.image.setScaleType(ScaleType.FIT_XY);
					} else {
						// Keys without a size are requested at 200×200 and shown with wrap_content
						// and FIT_CENTER.
						imgURL = "http://app-server.example/picsrv/show.php?key="
								+ mImageUrl + "&w=200&h=200&p=wh";
						holder.image.setScaleType(ScaleType.FIT_CENTER);
						RelativeLayout.LayoutParams params = (LayoutParams) holder.image
								.getLayoutParams();
						params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
						params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						holder.image.setLayoutParams(params);
					}
					
					// Setting the placeholder first means a reused row does not show the previous
					// row's picture while the new one loads.
					holder.image.setImageResource(R.drawable.pic_bg_9); // 填充一个默认图
					imageLoader.displayImage(imgURL, holder.image,
							options_image, animateFirstListener);
					// The listener captures the whole key array and opens the gallery at index 0.
					holder.image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							toImageViewPager(evidence, 0, v);
						}
					});

				} else {
					// The grid is shown, but an adapter and item listener are attached only when
					// the first key is non-empty.
					holder.image.setVisibility(View.GONE);
					holder.gridView.setVisibility(View.VISIBLE); //GridView .
					if (mEvidences.size() > 0 && mEvidences.get(0).length() > 0) {
						holder.gridView.setVisibility(View.VISIBLE);
						// A new GridViewNetAdapter is built on each bind from the parsed keys.
						GridViewNetAdapter mAdapter = new GridViewNetAdapter(context,
								mEvidences, holder.gridView);
						holder.gridView.setAdapter(mAdapter);
						holder.gridView.setOnItemClickListener(new OnGridItemClickListener(evidence));
					}
				}
			}
		}
		
		// The address line clears its text when there is no address. Otherwise city stripping
		// works as in initTypePosition, and with a null city the text is left as it was.
		String userPosition = photo == null ? null : photo.getAddress();
		if ((userPosition != null) && (userPosition.length() > 0)) {
			if (city != null) {
				userPosition.replace("中国" + city, "");
				userPosition = userPosition.replace(city, "");
				if ((userPosition != null) && (city.length() > 0)
						&& (!city.equals(userPosition))) {
					holder.tv_address.setText(userPosition);
				}
			}
		} else {
			holder.tv_address.setText("");
		}
	}
	
	/**
	 * Opens the gallery at the tapped grid index with the full key array from that row.
	 */
	public class OnGridItemClickListener implements OnItemClickListener {
		private String [] evidences;
		public OnGridItemClickListener(String [] evidences){
			this.evidences = evidences;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			toImageViewPager(evidences, position, view);
		}
	}
	
	/**
	 * Fills a friend row. For a request of type "add", the request message is appended to the
	 * record content after a space when present; other types show the content alone.
	 */
	private void initTypeFriend(ViewHolder holder, TimeLine timeLine) {

		String data = timeLine.getData();

		FriendRequestBean fr = JSON.parseObject(data, FriendRequestBean.class);

		if (fr != null) {
			if (fr.getType().equals("add")) {
				String fullMessage = timeLine.getContent();
				if (!StringUtils.isEmpty(fr.getMessage())) {
					holder.tv_content.setText(fullMessage + " " + fr.getMessage());
				} else {
					holder.tv_content.setText(fullMessage);
				}
			} else {
				holder.tv_content.setText(timeLine.getContent());
			}
		}
	}
	
	/**
	 * Fills a "more" row from the More JSON: spannable content, an optional fixed-size banner
	 * image, and no address.
	 */
	private void initTypeMore(ViewHolder holder, TimeLine timeline){
		String data = timeline.getData();
		More more = JSON.parseObject(data, More.class);
		String content = more.getContent();
		holder.tv_content.setText(TimeLineUtility.convertNormalStringToSpannableString(content));
		String imageUri = more.getPic();
		if (imageUri != null && (imageUri.length() > 0)) {
			holder.image.setVisibility(View.VISIBLE);
			// Picture values that do not start with "http" are treated as keys on the picture
			// server; full URLs are used as given.
			if (!imageUri.startsWith("http")) {
				imageUri = "http://app-server.example/picsrv/show.php?key="
						+ imageUri;
			}
			
			// The banner is always 269×110 dp and stretched with FIT_XY.
			int width = Utility.dip2px(269);
			int height = Utility.dip2px(110);
			holder.image.setScaleType(ScaleType.FIT_XY);
			LayoutParams params = (LayoutParams) holder.image.getLayoutParams();
			params.width = width;
			params.height = height;
			holder.image.setLayoutParams(params);
			// Loaded with the loader's default options, so there is no placeholder and no fade-in.
			imageLoader.displayImage(imageUri, holder.image);
			
		} else {
			holder.image.setVisibility(View.GONE);
		}
		holder.tv_address.setVisibility(View.GONE);
	}


	/**
	 * Opens the poster's profile unless the poster is the logged-in user. The UserInfo comes from
	 * map under "data" and is null for ids not in map. FLAG_ACTIVITY_NEW_TASK is needed because
	 * context may not be an Activity.
	 */
	private class OnAvatarClickListener implements OnClickListener{
		private int position;
		public OnAvatarClickListener(int position){
			this.position = position;
		}
		@Override
		public void onClick(View v) {

			 // The poster id is read when the avatar is tapped, from the item at the stored
			 // position.
			 int uid = timeLineList.get(position).getUserId();
			 int mUid = AppConfig.getUid(AppConfig.getSharedPreferences(
			 context));
			 if (mUid != uid) {
				 Intent it = new Intent(context, ActivityUserInfo.class);
				 Bundle bu = new Bundle();
				 UserInfo ui = map.get(uid);
				 bu.putSerializable("data", ui);
				 it.putExtras(bu);
				 it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 context.startActivity(it);
			 }
		}
	}
	/**
	 * The comment icon opens the like/comment popup anchored to the icon.
	 */
	private class OnCommentClickListener implements OnClickListener{
		private int position;
		public OnCommentClickListener(int position){
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			showWindow(v, position);
		}
	}
	
	/**
	 * Fills chepm and voice rows from the ChePM JSON: a coloured plate and tag, the detail, the
	 * address and the evidence pictures.
	 */
	private void initChepmItem(ViewHolder holder, int position) {
		String data = timeLineList.get(position).getData();
		ChePM chepm = JSON.parseObject(data,ChePM.class);
		if (chepm != null) {
			String carNo = chepm.getCar_no();
			String type = chepm.getType();
			String tag;
			String chepm_detail = chepm.getDetail();
			// The type becomes a hashtag, HTML-encoded so its text cannot inject markup into
			// Html.fromHtml. An empty type uses the default traffic-violation tag.
			if (type != null && (type.length()!= 0)) {
				tag = "#" + TextUtils.htmlEncode(type) + "#";
			} else {
				tag = "#违章行车#";
			}
			String content;
			// When showLastCarNo is set, the whole plate is shown, HTML-encoded.
			if (showLastCarNo) {
				content = "<font color=#5877ba>" + TextUtils.htmlEncode(String.valueOf(carNo))
						+ "</font>"
						+ " <font color=#FF971B>" + tag + "</font> ";
			} else {
				// Otherwise the last character is replaced with a cross, for example "ABC123"
				// becomes "ABC12×". Without a plate, only the tag is shown.
				if ((carNo!= null)&&(!StringUtils.isEmpty(carNo))) {
					content = "<font color=#5877ba>" + TextUtils.htmlEncode(carNo.substring(0, carNo.length() - 1)) + "×" + "</font>"
						+ " <font color=#FF971B>" + tag + "</font> ";
				} else {
					content = "<font color=#FF971B>" + tag + "</font>";
				}
			}
			if ((chepm_detail != null) && (chepm_detail.length() > 0)) {
				content += chepm_detail;// 服务器发过来的不过滤,加了标签的也不滤去
			}

			// Html.fromHtml turns the font tags into coloured spans.
			holder.tv_content.setText(Html.fromHtml(content));
			String userPosition = chepm.getAddress();
			// The address is hidden when empty. When a non-empty city differs from the full
			// address, the city text is removed before display.
			if ((userPosition!= null)&&(!StringUtils.isEmpty(userPosition))) {
				holder.tv_address.setVisibility(View.VISIBLE);
				if (city != null && (city.length() > 0)
						&& (!userPosition.equals(city))) {
					userPosition = userPosition.replace(city, "");
					holder.tv_address.setText(userPosition);
				} else {
					holder.tv_address.setText(userPosition);
				}
			} else {
				holder.tv_address.setVisibility(View.GONE);
			}

			String evidenceStr = chepm.getEvidence();
			final String[] evidence;
			List<String> mEvidences ;
			// An empty evidence string hides both picture views.
			if (StringUtils.isEmpty(evidenceStr)) {
				holder.image.setVisibility(View.GONE);
				holder.gridView.setVisibility(View.GONE);
			} else {
				evidence = evidenceStr.split(",");
				mEvidences = new ArrayList<String>();
				mEvidences = Arrays.asList(evidence);
				int size = mEvidences.size();
				int firstLength = mEvidences.get(0).length();
				// One non-empty key gets the single image; several keys with a non-empty first
				// entry get the grid; anything else hides both.
				if (size == 1 && (firstLength > 0)) { //just one image, deal alone.
					holder.image.setVisibility(View.VISIBLE); //set view image visible.
					String imgURL = mEvidences.get(0);
					// Size-tagged keys use the same shrink-to-200 sizing as in initTypePic, for
					// example 400×300 giving 191×144 dp.
					if (imgURL.contains("_size_")) {
						String[] str = imgURL.split("_");
						int width = Integer.parseInt(str[str.length - 2]);
						
						int height = StringUtils.toInt(StringUtils.replaceImgTag(str[str.length - 1]), 30);
						int maxWidth = 200;
						while (width > maxWidth) {
							width /= 1.2;
							height /= 1.2;
						}
						int mWidth = Utility.dip2px(width), mHeight = Utility.dip2px(height);
						LayoutParams params = (LayoutParams) holder.image
								.getLayoutParams();
						params.width = mWidth;
						params.height = mHeight;
						holder.image.setLayoutParams(params);
					} else {
						// Keys without a size use wrap_content with FIT_CENTER.
						holder.image.setScaleType(ScaleType.FIT_CENTER);
						LayoutParams params = (LayoutParams) holder.image
								.getLayoutParams();
						params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
						params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						holder.image.setLayoutParams(params);
					}
					holder.gridView.setVisibility(View.GONE); //hide the grid view.
					// Unlike initTypePic, the URL always asks for 200×200 and is loaded with
					// default options, whether or not the key is size-tagged.
					String imageUri =  "http://app-server.example/picsrv/show.php?key="+ mEvidences.get(0) +"&w=200&h=200&p=wh";
					imageLoader.displayImage(imageUri, holder.image);
					holder.image.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							toImageViewPager(evidence, 0, v);
						}
					});
					
				} else if (size > 1 && (mEvidences.get(0).length() > 0)) { //many images
					// With several keys, the grid takes over and the single image is hidden.
					holder.image.setVisibility(View.GONE); //hide the imageView
					holder.gridView.setVisibility(View.VISIBLE); //set the grid view visible.
					
					GridViewNetAdapter mAdapter = new GridViewNetAdapter(
							context, mEvidences, holder.gridView);
					
					holder.gridView.setAdapter(mAdapter);
					holder.gridView.setOnItemClickListener(new OnGridItemClickListener(evidence));
				} else {//no image , neither image recieved nor grid view recieved.
					// Reached when the first key is empty but the string was not.
					holder.image.setVisibility(View.GONE);
					holder.gridView.setVisibility(View.GONE);
				}
			}
			
		}
	}
	
	/**
	 * TO image view pager.
	 * @param evidence
	 * @param index
	 * @param view
	 */
	private void toImageViewPager(final String [] evidence,final int index, View view){
		
		// Builds one AnimationRect per key, each one from the tapped view, so the gallery can
		// animate from that view.
		final ArrayList<AnimationRect> animationRectArrayList = new ArrayList<AnimationRect>();
		final int size = evidence.length;
		for (int i = 0; i < size; i++) {
			try {
				// A tapped view that is not an ImageView is only logged, and the rect list ends up
				// shorter than the key list.
				ImageView imageView = (ImageView) view;
				final AnimationRect animationRect = AnimationRect.buildFromImageView(context,
						imageView);
				animationRectArrayList.add(animationRect);
			} catch (ClassCastException e) {
				AppLogger.i("view cannot cast to ImageView");
			}
		}
		
		// The gallery receives the key array, the rects and the index to open at.
		Intent intent = GalleryAnimationActivity.newIntent(evidence,
				animationRectArrayList, index);
		// The intent needs FLAG_ACTIVITY_NEW_TASK because context may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * list reply
	 * @param holder
	 * @param timeLine
	 * @param position
	 */
	private void initReplyList(ViewHolder holder, TimeLine timeLine, int position) {
        // Shows the replies under a row. More than five replies, while collapsed, show only the
        // last five plus a "show all" line; otherwise every reply is shown.
        List<TimeLineReply> replyList = timeLine.getReplys();
        if (replyList != null && replyList.size() > 0) {
            int replySize = timeLine.getReplys().size();
            ListTimeLineReplyAdapter adapter;
            if (replySize > 5 && timeLine.getIsShowAll() == 0) {
                // For example, eight collapsed replies show subList(3, 8), which are indices 3 to
                // 7, and the "show all" text carries the total of 8.
                adapter = new ListTimeLineReplyAdapter(context, timeLine.getReplys().subList(replySize-5,replySize), map);
                String bottomTxt = String.format(context.getString(R.string.timeline_reply_show_all_comment), replySize);
                holder.tv_show_all.setText(bottomTxt);
                holder.tv_show_all.setVisibility(View.VISIBLE);
                // The toggle listener keeps this holder and text view so it can swap the reply
                // adapter in place.
                holder.tv_show_all.setOnClickListener(new OnLoadMoreClick(position,holder,holder.tv_show_all));
            } else {
                adapter = new ListTimeLineReplyAdapter(context, timeLine.getReplys(), map);
                holder.tv_show_all.setVisibility(View.GONE);
            }
            holder.lv_timeline_reply.setVisibility(View.VISIBLE);
            // Reply rows are drawn without dividers.
            holder.lv_timeline_reply.setDividerHeight(0);
            holder.lv_timeline_reply.setAdapter(adapter);
            // A new item listener is made on each bind and holds this row's position and record.
            holder.lv_timeline_reply.setOnItemClickListener(new OnCommentReplyItemClickListener(position,timeLine));
        } else {
            // With no replies, both the list and the "show all" line are hidden.
            holder.tv_show_all.setVisibility(View.GONE);
            holder.lv_timeline_reply.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Switches a row between showing all its replies and the last five.
	 */
	private class OnLoadMoreClick implements View.OnClickListener {

		ViewHolder viewHolder;
		TextView tv_bottom;
		int position;
		public OnLoadMoreClick(int position,ViewHolder viewHolder,TextView tv_bottom){
			this.position = position;
			this.tv_bottom = tv_bottom;
			this.viewHolder = viewHolder;
		}
		@Override
		public void onClick(View v) {
			Context context = v.getContext();
			TimeLine timeline = timeLineList.get(position);
			List<TimeLineReply> replyList = timeline.getReplys();
			int replySize = replyList.size();
			ListTimeLineReplyAdapter adapter;
			// The flag is stored on the TimeLine, so initReplyList uses the same choice when the
			// row is rebound after scrolling.
			if (timeline.getIsShowAll() == 1) {
				// showing all, collapse to the last five
				String bottomTxt = String.format(context.getString(R.string.timeline_reply_show_all_comment), replySize);
				tv_bottom.setText(bottomTxt);
				timeline.setIsShowAll(0);
				// Collapsing shows the last five replies again and restores the "show all" text
				// with the total count.
				adapter = new ListTimeLineReplyAdapter(context, replyList.subList(replySize-5,replySize), map);
			} else {
				// collapsed, show all
				String bottomTxt = context.getString(R.string.timeline_reply_show_some_comment);
				tv_bottom.setText(bottomTxt);
				timeline.setIsShowAll(1);
				adapter = new ListTimeLineReplyAdapter(context, replyList, map);
			}
			// Only this row's reply list gets the new adapter; the outer list is not refreshed.
			viewHolder.lv_timeline_reply.setAdapter(adapter);
		}
	}
	
	/**
	 * Opens ActivityComment to reply to a tapped reply under a row.
	 */
	private class OnCommentReplyItemClickListener implements ListView.OnItemClickListener{
		int pmPosition;
		TimeLine timeLine;

		private OnCommentReplyItemClickListener(int pmPosition,TimeLine timeLine) {
			this.timeLine = timeLine;
			this.pmPosition = pmPosition;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list position is counted from the end of the full reply list; for example, with
			// three replies, position 0 maps to index 2.
			TimeLineReply reply = timeLine.getReplys().get(
					timeLine.getReplys().size() - position - 1);

			Intent intent;
			intent = new Intent(context, ActivityComment.class);

			int targetuserid = reply.getUser_id();
			String targetUserName;
			// The target name comes from map, or falls back to the current user's nickname, or ""
			// when that user is unknown.
			if (map.containsKey(targetuserid))
				targetUserName = map.get(targetuserid).getNickname();
			else
				targetUserName = mUserInfo == null ? "" : mUserInfo.getNickname();

			intent.putExtra("targetUserName", targetUserName);
			intent.putExtra("position", pmPosition);
			intent.putExtra("msgid", timeLine.getId());
			intent.putExtra("targetuserid", targetuserid);

			// Started through the activity field with request code 200, so that activity receives
			// the result.
			activity.startActivityForResult(intent, 200);
		}
	}

	/**
	 * init zan list
	 * @param holder
	 * @param timeline
	 */
	private void initZanList(ViewHolder holder, TimeLine timeline) {
        // Builds the line of users who liked the post as coloured, HTML-encoded names joined by ",
        // ".
        List<Integer> zanList = timeline.getZans();
        if (zanList != null && zanList.size() > 0) {
            String tip = "";
            holder.tv_zan.setVisibility(View.VISIBLE);
            holder.ll_zan.setVisibility(View.VISIBLE);
            for (int uid : zanList) {
                // Id 0 entries are skipped.
                if (uid == 0)
                    continue;
                // Only ids present in map add a name; unknown ids add nothing, and if no id is
                // known the whole line is hidden.
                if (map != null && map.size() > 0 && map.containsKey(uid)) {
                    String nickname;
                    UserInfo user = map.get(uid);
                    if (user != null) {
                        // Names stop being added once the text reaches 80 characters. Each entry
                        // costs about 32 characters with a three-letter name, so at most three
                        // such names fit: 32, then 64, then 96.
                        if (tip.length() < 80) {
                            // A user with an empty or null nickname is shown as a fixed "user ID"
                            // prefix plus the id.
                            nickname = (user.getNickname() == null || user.getNickname().equals("")) ? "用户ID" + uid : user.getNickname();
                            tip += "<font color=#406BB9>" + TextUtils.htmlEncode(nickname) + "</font>" + ", ";
                        }
                    }
                }
            }

            if (tip.length() > 0) {
                String tip2 = "";
                // Over 80 characters, a suffix with the total like count from zanList is appended.
                if (tip.length() > 80
                        && zanList.size() >= tip.split(",").length) {
                    tip2 = "等" + zanList.size() + "人赞";
                }
                // The substring drops the final ", " separator before the suffix is added.
                tip = tip.substring(0, tip.length() - 2) + tip2;
                holder.tv_zan.setText(Html.fromHtml(tip));
            } else {
                holder.tv_zan.setVisibility(View.GONE);
                holder.ll_zan.setVisibility(View.GONE);
            }
        } else {
			holder.ll_zan.setVisibility(View.GONE);
			holder.tv_zan.setVisibility(View.GONE);
		}
    }
	
	/**
	 * Builds and shows the like/comment popup for the row at position, anchored to the tapped
	 * icon.
	 */
	@SuppressLint("NewApi")
	private void showWindow(View parent, int position) {
        List<Integer> zans = timeLineList.get(position).getZans();
		// The logged-in user id; the same value goes to the like listener as the liker.
		final int userid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
        int[] location = new int[2];
        parent.getLocationInWindow(location);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.pop_timeline_menu, null);
		LinearLayout ll_like = (LinearLayout) view.findViewById(R.id.ll_like);
		LinearLayout ll_comment = (LinearLayout) view.findViewById(R.id.ll_comment);
		TextView tv_zan = (TextView) view.findViewById(R.id.tv_zan);
		// The like item reads "cancel" when the current user is already in the like list, and
		// "like" otherwise.
		if (zans != null && zans.contains(userid)) {
			tv_zan.setText("取消");
		} else {
			tv_zan.setText("赞");
		}
        
        ll_like.setOnClickListener(new OnLikeItemClickListener(position,userid));
		ll_comment.setOnClickListener(new OnCommentItemClickListener(position, parent));
		// Made focusable through the constructor and again by setFocusable, so back presses reach
		// the popup.
		popup = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

		popup.setFocusable(true);// 表示窗口将会获取焦点
		popup.setOutsideTouchable(true);
		popup.setAnimationStyle(R.style.PopupAnimationRight);
		
		popup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});
		popup.setBackgroundDrawable(new BitmapDrawable()); // 一定要设置这个才会有点击返回时消失的效果
		// A touch outside the popup closes it and consumes the event.
		popup.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popup.dismiss();
					return true;
				}
				return false;
			}
		});

        // The popup is shown at half the anchor's x and at the anchor's top y in window
        // coordinates.
        if (!popup.isShowing()) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);

            int width = wm.getDefaultDisplay().getWidth();
            int xPos = (location[0]) / 2;

			int yPos = location[1] - 30;

			popup.showAtLocation(parent, Gravity.NO_GRAVITY, xPos, location[1]);
        }
    }
	
	/**
	 * Handles the popup's like item: it toggles the current user's like on the row's post.
	 */
	private class OnLikeItemClickListener implements OnClickListener{
    	int position;
    	int userid;
		List<Integer> zans;
    	private OnLikeItemClickListener(int position, int userid) {
    		this.userid = userid;
    		this.position = position;
			// The like list is taken when the popup is built, and the toggle direction is decided
			// from it.
			this.zans = timeLineList.get(position).getZans();
			int mUserId = AppConfig.getUid(AppConfig.getSharedPreferences(context));
		}
		@Override
		public void onClick(View v) {

			// The popup is closed before anything else so it never stays up over the result.
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
			}
			int uid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
			// A uid of -1 means no one is logged in, and the user is shown a "please log in first"
			// toast.
			if (uid != -1) {
				int msgid = timeLineList.get(position).getId();
				if (zans != null && zans.contains(userid)) {

					// Unlike: a local broadcast with unzan=true and the row position is sent
					// first, so the change can be handled before the server replies.
					Intent msgIntent = new Intent(
							"com.ixvofen.chepm.TIMELINE_RECEIVED_ACTION");
					msgIntent.putExtra("unzan", true);
					msgIntent.putExtra("position", position);
					context.sendBroadcast(msgIntent);

					// The request sends the message id, the liker id and the stored imei. The
					// response handler is empty, so the server's answer is never read.
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("msgid", "" + msgid);
					params.put("userid", "" + userid);
					String mImei = AppConfig.getSharedPreferences(context).getString("imei", "");
					params.put("imei", mImei);
					
					client.post("https://app-server.example/api/?do=unzan_timeline",
							params, new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, String content) {
									
								}
							});
				
				} else {
				
					// Like: the same broadcast without the unzan extra, then a post to the like
					// endpoint with the same parameters.
					Intent msgIntent = new Intent(
							"com.ixvofen.chepm.TIMELINE_RECEIVED_ACTION");
					msgIntent.putExtra("position", position);
					context.sendBroadcast(msgIntent);
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("msgid", "" + msgid);
					params.put("userid", "" + userid);
					String mImei = AppConfig.getSharedPreferences(context).getString("imei", "");
					params.put("imei", mImei);
					
					client.post("https://app-server.example/api/?do=zan_timeline",
							params, new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode, String content) {
									
								}
							});
				}

			} else {
				UIHelper.ToastMessage(context, "请先登录");
			}

		
		}
	}
	/**
	 * Handles the popup's comment item: it opens ActivityComment to comment on the post itself.
	 */
	private class OnCommentItemClickListener implements OnClickListener{

		private int position;
		private View parent;
		public OnCommentItemClickListener(int position,View parent){
			this.position = position;
			this.parent = parent;
		}
		@Override
		public void onClick(View v) {
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
			}
			int uid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
			if (uid != -1) {

				// context is cast to Activity to start ActivityComment with request code 1, so
				// this adapter must be created with an Activity context.
				Intent intent = new Intent(context, ActivityComment.class);

				int targetuserid = timeLineList.get(position).getUserId();
				String targetUserName;
				// When the poster is not in map, the name comes from mUserInfo, which must then be
				// non-null.
				if (map.containsKey(targetuserid))
					targetUserName = map.get(targetuserid).getNickname();
				else
					targetUserName = mUserInfo.getNickname();

				intent.putExtra("targetUserName", targetUserName);
				intent.putExtra("position", position);
				intent.putExtra("msgid",timeLineList.get(position).getId());
				// targetuserid 0 and onlyReply=true are sent here, where reply taps send the
				// replier's id.
				intent.putExtra("targetuserid", 0);
				intent.putExtra("onlyReply", true);
				((Activity) context).startActivityForResult(intent, 1);
			} else {
				UIHelper.ToastMessage(context, "请先登录");
			}
			
		}
	}
	/**
	 * Fades in each image URI the first time it loads.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every adapter instance shares one set of URIs; it only
		 * grows.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Images already faded in once show at once on later loads, for example when a row
				// scrolls back into view.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
			super.onLoadingComplete(imageUri, view, loadedImage);
		}
	}

	/**
	 * Avatar options: the avatar drawable while loading, for empty URIs and on failure; memory and
	 * disk caching; EXIF orientation; corners rounded by 6.
	 */
	private void initAvatarImageLoadOption() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(6)).build();

	}
	/**
	 * Content picture options: the same placeholder for loading, empty and failed URIs, with
	 * caching and EXIF handling but no rounded corners.
	 */
	private void initImageLoadOption() {
		options_image = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_bg_9)
				.showImageForEmptyUri(R.drawable.pic_bg_9)
				.showImageOnFail(R.drawable.pic_bg_9).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.build();
	}

	/**
	 * Holds the looked-up views of one row. All types fill the same core fields, and trip rows
	 * also fill the three trip fields.
	 */
	private class ViewHolder {
		private TextView tv_top, tv_nick_name, tv_message_type, tv_content, tv_post_time,
				tv_address, tv_zan, tv_show_all;
		
		private ImageView iv_avatar, iv_comment, iv_trip_image;
		
		private TextView tv_trip_time, tv_trip_mode_string;

		private TimeLineImageView image;
		private LinearLayout ll_zan;
		private GridView gridView;
		private ListViewForScrollView lv_timeline_reply;
	}


}
