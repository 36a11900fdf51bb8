/*
 * Builds each row of a timeline ListView from a list of TimeLine entries. It picks a row type from
 * the entry's type string and whether the entry has replies, then fills one shared row layout
 * through a ViewHolder. getView stores the holder of the row being bound in a field, and the init
 * helpers read that field, so those helpers only work when called from inside getView. Map and
 * banner images go through the Universal Image Loader; avatars and evidence photos go through
 * ImageDownLoader, whose callbacks find their target view by tag. Tapping a row's comment icon
 * opens a popup whose like item broadcasts the change and posts it to the server, and whose
 * comment item opens the comment screen.
 */
package com.ixvofen.chepm.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.ActivityComment;
import com.ixvofen.chepm.ActivityUserInfo;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.ViewPagerActivity;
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
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.ImageDownLoader;
import com.ixvofen.chepm.utils.ImageUtils;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.utils.UIHelper;
import com.ixvofen.chepm.view.GridViewNoScroll;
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

@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class ListMainPageAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	
	
	
	/** 车品 */
	private static final int TYPE_CHEPM = 0;
	// Fallback code for a null or unrecognised type string such as "add", "user" or "letter".
	// getView has no branch for it, so these rows only get the common fields: time, content, label
	// and avatar.
	private static final int TYPE_OTHER = 1;
	/** 位置 */
	private static final int TYPE_POS = 2;
	/** 位置，没被人评论 */
	private static final int TYPE_POS_NOREPLY = 3;
	/** 车品，没被其他人评论 */
	private static final int TYPE_CHEPM_NOREPLY = 4;
	/** 车品及他人评论 */
	private static final int TYPE_REPLY = 5;

	// Type "more" has no reply/no-reply pair; initTypeMore shows or hides the reply list by
	// itself.
	private static final int TYPE_MORE = 6;
	
	// Type "photo" with at least one reply; the _NOREPLY code is used when the reply list is null
	// or empty.
	private static final int TYPE_PHOTO = 7;
	
	// Type "reply" without replies; getView renders it like TYPE_REPLY and then hides the reply
	// list.
	private static final int TYPE_REPLY_NOREPLY = 8;
	
	private static final int TYPE_PHOTO_NOREPLY = 9;
	
	// Type "friend"; both variants go through initFriendRequest.
	private static final int TYPE_NEW_FRIEND = 10;
	private static final int TYPE_NEW_FRIEND_NOREPLY = 11;
	// Type "trip"; the entry's data string is parsed as a Trip before initTrip runs.
	private static final int TYPE_TRIP = 12;
	private static final int TYPE_TRIP_NOREPLY = 13;
	// Voice entries are rendered by initChepm exactly like TYPE_CHEPM; only the label text set
	// later in getView differs.
	private static final int TYPE_VOICE = 14;
	private static final int TYPE_VOICE_NOREPLY = 15;
	
	// Pixel size requested from the static map service. The width is the passed width divided by
	// 1.2, and the height is that width divided by 2.95, so 1080 gives 900 by 305.
	private int mWidth;
	private int mHeight;
	
	// Fades an image in only the first time its URI completes loading. The static synchronized
	// list is shared by every instance, so a URI faded once shows without animation in later rows
	// too.
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains on a linked list is a linear scan over every URI shown so far.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
			super.onLoadingComplete(imageUri, view, loadedImage);
		}
	}

	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	// 按标签找到头像控件并显示下载好的图片
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message bundle carries the avatar URL under "avatar", which getView also sets as
			// the avatar view's tag. If the row has been recycled to another URL, the lookup
			// returns null and the bitmap is dropped.
			ImageView imageView = (ImageView) listView.findViewWithTag(msg.getData().getString("avatar"));
			Bitmap mBitmap = (Bitmap) msg.obj;
			if (mBitmap != null && imageView != null) {
				imageView.setImageBitmap(mBitmap);
			}
		}
	};

	// Entries held by reference; click listeners look entries up by the position captured when
	// their row was bound.
	private List<TimeLine> list;
	private LayoutInflater inflater;
	private ListView listView;
	private Context context;
	private Activity activity;
	// Holder of the row being bound. Each getView call sets it before anything else, and every
	// init helper writes through it.
	private ViewHolder viewHolder;
	// A new reply adapter is built on each bind of a row whose reply list is non-null.
	private ListTimeLineReplyAdapter replyAdapter;
	ImageLoader imageLoader;
	private ImageDownLoader imageDownLoader;
	// User id to profile map shared with the caller; getView may add the logged-in user's profile
	// to it.
	private Map<Integer, UserInfo> map;
	// Read from the "show_last_carno" preference, default false. When false, the last character of
	// a plate is replaced by "×".
	private boolean showLastCarNo;
	// The like/comment menu built by showWindow; both menu item listeners dismiss it before
	// acting.
	private PopupWindow popup;
	private PopupWindow mpopup;
	// City name cached under "city"; it is removed from displayed addresses.
	private String city;
	private ACache mCache;
	// Logged-in user's profile parsed from the "userinfo" cache entry; stays null when that entry
	// is absent or empty.
	private UserInfo mUserInfo;
	// Code of the row being bound, shared between getView's two rounds of type checks.
	int viewType;

	// Stays true until onScroll first reports visible rows, so the first screen gets its avatars
	// without waiting for a scroll to stop.
	private boolean isFirstEnter = true;

	// 标记第一个可见的item
	private int mFirstVisibleItem;

	// 标记可见item的数量
	private int mVisibleItemCount;

	// City, profile and plate preference are read once here, so later changes are not picked up.
	// The exception is getView, which re-reads the cached profile when a poster is missing from
	// the map.
	public ListMainPageAdapter(Context context, List<TimeLine> list, ListView listView, Map<Integer, UserInfo> map,
			Activity activity, int width) {
		this.map = map;
		this.list = list;
		this.mWidth = (int) (width/1.2);
		this.mHeight = (int) (mWidth/2.95);
		this.context = context;
		this.activity = activity;
		this.listView = listView;
		this.mCache = ACache.get(context);
		this.city = this.mCache.getAsString("city");
		inflater = LayoutInflater.from(context);
		imageDownLoader = new ImageDownLoader(context);
		String userInfoStr = mCache.getAsString("userinfo");
		if (userInfoStr != null && userInfoStr.length() > 0) {
			mUserInfo = JSON.parseObject(userInfoStr, UserInfo.class);
		}
		showLastCarNo = AppConfig.getSharedPreferences(context).getBoolean("show_last_carno", false);
		initImageLoadOption();
		imageLoader = ImageLoader.getInstance();
	}

	// Placeholder avatar for loading, empty URI and failure; corners rounded with radius 10;
	// results cached in memory and on disk.
	private void initImageLoadOption() {
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar)
				.displayer(new RoundedBitmapDisplayer(10)).cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Sixteen matches the codes 0 to 15. The list view needs every code from getItemViewType
		// to be below this count, so a new type must raise it.
		return 16;
	}

	// Chooses the _NOREPLY variant when the reply list is null or empty. For example, "pin" with
	// two replies gives TYPE_CHEPM (0), and "pin" with none gives TYPE_CHEPM_NOREPLY (4).
	@Override
	public int getItemViewType(int position) {
		String type = list.get(position).getType();
		List<TimeLineReply> replys = list.get(position).getReplys();
		int replySize = 0;
		if (type != null) {
			if (replys != null) {
				replySize = replys.size();
			}
			if (type.equals("pin")) {
				return (replys == null || replySize == 0) ? TYPE_CHEPM_NOREPLY : TYPE_CHEPM;
			} else if (type.equals("pos")) {
				return (replys == null || replySize == 0) ? TYPE_POS_NOREPLY : TYPE_POS;
			} else if (type.equals("more")) {
				return TYPE_MORE;
			} else if (type.equals("reply")) {
				return (replys == null || replySize == 0) ? TYPE_REPLY_NOREPLY : TYPE_REPLY;
			} else if (type.equals("photo")) {
				return (replys == null || replySize == 0) ? TYPE_PHOTO_NOREPLY : TYPE_PHOTO;
			} else if (type.equals("friend")) {
				return (replys == null || replySize == 0) ? TYPE_NEW_FRIEND_NOREPLY : TYPE_NEW_FRIEND;
			} else if (type.equals("trip")) {
				return (replys == null || replySize == 0) ? TYPE_TRIP_NOREPLY : TYPE_TRIP;
			} else if (type.equals("voice")) {
				return (replys == null || replySize == 0) ? TYPE_VOICE_NOREPLY : TYPE_VOICE;
			}
		}
		return TYPE_OTHER;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimeLine timeLine = list.get(position);
		// Every type inflates the same layout, and the type branches show or hide parts of it. A
		// recycled row therefore keeps whatever visibility its previous item left, unless a step
		// below sets it again.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fragment_main_item, null);
			viewHolder.top = (TextView) convertView.findViewById(R.id.tv_top);
			viewHolder.iv_avatar = (ImageView) convertView.findViewById(R.id.avatar);
			viewHolder.tv_nick_name = (TextView) convertView.findViewById(R.id.tv_nick_name);
			viewHolder.tv_post_time = (TextView) convertView.findViewById(R.id.tv_post_time);
			viewHolder.tv_message_type = (TextView) convertView.findViewById(R.id.tv_message_type);
			viewHolder.iv_timeline_type = (ImageView) convertView.findViewById(R.id.iv_timeline_type);
			viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			viewHolder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
			viewHolder.gridView = (GridViewNoScroll) convertView.findViewById(R.id.gridview);
			viewHolder.iv_comment = (ImageView) convertView.findViewById(R.id.iv_comment);
			viewHolder.carno = (TextView) convertView.findViewById(R.id.carno);
			viewHolder.chepm_type = (TextView) convertView.findViewById(R.id.chepm_type);
			viewHolder.iv_map = (ImageView) convertView.findViewById(R.id.iv_map);
			viewHolder.lv_timeline_reply = (ListViewForScrollView) convertView.findViewById(R.id.lv_timeline_reply);
			viewHolder.tv_zan = (TextView) convertView.findViewById(R.id.tv_zan);
			viewHolder.ll_zan = (LinearLayout) convertView.findViewById(R.id.ll_zan);
			viewHolder.rl_chepm_message = (RelativeLayout) convertView.findViewById(R.id.rl_chepm_message);
			viewHolder.tv_chepm_type = (TextView) convertView.findViewById(R.id.tv_chepm_type);
			viewHolder.tv_chepm_address = (TextView) convertView.findViewById(R.id.tv_chepm_address);
			viewHolder.tv_carno = (TextView) convertView.findViewById(R.id.tv_carno);
			viewHolder.iv_chepm_image = (ImageView) convertView.findViewById(R.id.iv_chepm_image);
			viewHolder.iv_secretary = (ImageView) convertView.findViewById(R.id.iv_secretary);
			viewHolder.rl_trip_mode = (RelativeLayout) convertView.findViewById(R.id.rl_trip_mode);
			viewHolder.tv_trip_mode_string = (TextView) convertView.findViewById(R.id.tv_trip_mode_string);
			viewHolder.tv_trip_time = (TextView) convertView.findViewById(R.id.tv_trip_time);
			viewHolder.iv_trip_image = (ImageView) convertView.findViewById(R.id.iv_trip_image);
			// 将ViewHolder通过setTag()方法存储在View中
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Listeners are replaced on every bind so they carry this row's position, not the position
		// the recycled view showed before.
		viewHolder.iv_avatar.setOnClickListener(new OnAvatarClickListener(position));

		// 赞的列表
		initZanList(timeLine);

		// Computed again here and kept in the field so the later type checks in this method use
		// the same code.
		viewType = getItemViewType(position);
		if (viewType == TYPE_MORE) { // More
			initTypeMore(timeLine);
		} else if (viewType == TYPE_REPLY) { 
			setTimeLineReplyData(convertView,timeLine);
		} else if (viewType == TYPE_REPLY_NOREPLY) { 
			setTimeLineReplyData(convertView,timeLine);
			viewHolder.lv_timeline_reply.setVisibility(View.GONE);
		} else if (viewType == TYPE_CHEPM || viewType == TYPE_VOICE) { // CHEPM
			// The no-reply variants of these two types are not handled here; they are rendered
			// after the content step further down.
			initChepm(position);
		} else if (viewType == TYPE_POS) { // Position
			initTypePos(timeLine);
		} else if (viewType == TYPE_PHOTO) { // Photo
			initPhotoTimeLine(position);
		} else if (viewType == TYPE_PHOTO_NOREPLY) { // Photo
			initPhotoTimeLine(position);
			viewHolder.lv_timeline_reply.setVisibility(View.GONE);
		} else if (viewType == TYPE_NEW_FRIEND) { // new friend reqeust
			initFriendRequest(position);
		} else if (viewType == TYPE_NEW_FRIEND_NOREPLY) { // new friend reqeust
			initFriendRequest(position);
			viewHolder.lv_timeline_reply.setVisibility(View.GONE);
		} else if (viewType == TYPE_TRIP) { // Trip
			// An empty data string skips initTrip, so the trip block is not filled for that row.
			String tripStr = timeLine.getData();
			if (!StringUtils.isEmpty(tripStr)) {
				Trip trip = JSON.parseObject(tripStr, Trip.class);
				initTrip(trip);
			}
		} else if (viewType == TYPE_TRIP_NOREPLY) { // Trip
			String tripStr = timeLine.getData();
			if (!StringUtils.isEmpty(tripStr)) {
				Trip trip = JSON.parseObject(tripStr, Trip.class);
				initTrip(trip);
			}
			viewHolder.lv_timeline_reply.setVisibility(View.GONE);
		}  else if (viewType == TYPE_POS_NOREPLY) { 
			// Renders like initTypePos, except the map is requested at zoom 10 instead of 17 and
			// tv_content is made visible first.
			viewHolder.iv_map.setVisibility(View.VISIBLE);
			Position mPosition = JSON.parseObject(timeLine.getData(), Position.class);
			// Longitude comes before latitude in both the location and the marker parameters, and
			// the size is mWidth*mHeight.
			String url = "http://restapi.amap.com/v3/staticmap" + "?location=" + mPosition.getLot() + "," + mPosition.getLat() + "&"
					+ "zoom=10" + "&size=" + mWidth + "*" + mHeight + "&" + "markers=mid,,A:" + mPosition.getLot() + ","
					+ mPosition.getLat() + "&key=" + "YOUR_AMAP_KEY";
			System.out.println("GAODE MAP URL : " + url);
			imageLoader.displayImage(url, viewHolder.iv_map);
			viewHolder.tv_content.setVisibility(View.VISIBLE);
			viewHolder.tv_address.setVisibility(View.VISIBLE);
			String posMsg = mPosition.getMsg();
			if (posMsg != null && posMsg.length() > 0) {
				viewHolder.tv_content.setText(mPosition.getMsg());
			} else {
				viewHolder.tv_content.setVisibility(View.GONE);
			}
			if (city != null) {
				String userPosition = mPosition.getAddr().replace("中国" + city, "");
				userPosition = mPosition.getAddr().replace(city, "");
				if (userPosition != null && city.length() > 0 && !city.equals(userPosition)) {
					viewHolder.tv_address.setText(userPosition);
				}
			} else {
				viewHolder.tv_address.setText(mPosition.getAddr());
			}
		}

		// An add-date of zero is shown as one minute ago instead of being formatted.
		if (timeLine.getDateAdd() == 0) {
			viewHolder.tv_post_time.setText("1分钟前");
		} else {
			viewHolder.tv_post_time.setText(StringUtils.friendly_time(StringUtils.toStringFromLong(timeLine.getDateAdd())));
		}
		
		String timeLineContent = timeLine.getContent();
		// CHEPM and VOICE rows keep the rich text initChepm put in tv_content. For every other
		// type this step runs after the helpers, so a non-empty entry content replaces any text a
		// helper set, and an empty content hides the view.
		if (viewType == TYPE_CHEPM || viewType == TYPE_VOICE) {
			// initChepm above has shown the plate, type and detail
		} else if (timeLineContent != null && timeLineContent.length() > 0) {
			viewHolder.tv_content.setVisibility(View.VISIBLE);
			viewHolder.tv_content.setText(timeLine.getContent());
		} else {
			viewHolder.tv_content.setVisibility(View.GONE);
		}
		
		// Rendering these after the content step leaves initChepm's rich text as the final
		// content; the reply list is then hidden.
		if (viewType == TYPE_CHEPM_NOREPLY || viewType == TYPE_VOICE_NOREPLY) {
			initChepm(position);
			viewHolder.lv_timeline_reply.setVisibility(View.GONE);
		}
		
		// The embedded item block belongs only to comment rows; every other type hides it.
		if (viewType != TYPE_REPLY && viewType != TYPE_REPLY_NOREPLY) {
			viewHolder.rl_chepm_message.setVisibility(View.GONE);
		}

		// This step runs last and shows the reply list whenever the list is non-null, even when it
		// is empty. The GONE set by the no-reply branches therefore only lasts when replies are
		// null.
		if (timeLine.getReplys() != null) {
			replyAdapter = new ListTimeLineReplyAdapter(context, timeLine.getReplys(), map);
			viewHolder.lv_timeline_reply.setVisibility(View.VISIBLE);
			viewHolder.lv_timeline_reply.setDividerHeight(0);
			viewHolder.lv_timeline_reply.setAdapter(replyAdapter);
			// The listener gets the outer row position so a tapped reply can address its parent
			// entry.
			viewHolder.lv_timeline_reply.setOnItemClickListener(new OnCommentReplyItemClickListener(position));
		}
		
		// The top marker is shown when the entry's top field is non-empty.
		if (StringUtils.isEmpty(timeLine.getTop())) {
			viewHolder.top.setVisibility(View.GONE);
		} else {
			viewHolder.top.setVisibility(View.VISIBLE);
		}

		// The label comes from the raw type string, which covers more strings than getItemViewType
		// does. The friend, add, user, reply, letter, asklocation and more labels also hide the
		// address line.
		String message_type = timeLine.getType();
		if (message_type != null) {
			if (message_type.equals("pos") || message_type == "pos") {
				viewHolder.tv_message_type.setText("发布一条位置信息");
			} else if (message_type.equals("pin") || message_type == "pin") {
				viewHolder.tv_message_type.setText("发布一条车品信息");
			} else if (message_type.equals("friend") || message_type == "friend") {
				viewHolder.tv_message_type.setText("新的好友消息 ");
				viewHolder.tv_address.setVisibility(View.GONE);
			} else if (message_type.equals("add") || message_type == "add") {
				viewHolder.tv_message_type.setText("新添加好友");
				viewHolder.tv_address.setVisibility(View.GONE);
			} else if (message_type.equals("user") || message_type == "user") {
				viewHolder.tv_message_type.setText("更新用户信息");
				viewHolder.tv_address.setVisibility(View.GONE);
			} else if (message_type.equals("reply") || message_type == "reply") {
				viewHolder.tv_message_type.setText("评论了一条车品");
				viewHolder.tv_address.setVisibility(View.GONE);
			} else if (message_type.equals("letter")) {
				viewHolder.tv_message_type.setText("新私信");
				viewHolder.tv_address.setVisibility(View.GONE);
			} else if (message_type.equals("asklocation")) {
				viewHolder.tv_message_type.setText("询问位置");
				viewHolder.tv_address.setVisibility(View.GONE);
			} else if (message_type.equals("more")) {
				viewHolder.tv_message_type.setText("活动");
				viewHolder.tv_address.setVisibility(View.GONE);
			} else if (message_type.equals("photo")) {
				viewHolder.tv_message_type.setText("发布图片信息");
			} else if (message_type.equals("trip")) {
				viewHolder.tv_message_type.setText("更新了出行信息");
			} else if (message_type.equals("voice")) {
				viewHolder.tv_message_type.setText("发布了一条语音车品");
			} else {
				viewHolder.tv_message_type.setText("发布一条其他信息");
			}
		} else {
			viewHolder.tv_message_type.setText("发布一条其他信息");
		}

		// A poster missing from the map is replaced by the logged-in profile, freshly re-read from
		// cache and stored in the map under that profile's own id. Nothing here runs when the map
		// is null or empty.
		if (map != null && map.size() > 0) {
			UserInfo user;
			if (map.containsKey(timeLine.getUserId())) {
				user = map.get(timeLine.getUserId());
			} else {
				String userInfoStr = mCache.getAsString("userinfo");
				if (userInfoStr != null && userInfoStr.length() > 0) {
					mUserInfo = JSON.parseObject(userInfoStr, UserInfo.class);
				}
				user = mUserInfo;
				if (user != null) {
					map.put(user.getId(), user);
				}
			}
			if (user != null) {
				String nickName = user.getNickname() == null ? "" : user.getNickname();
				if (nickName.length() > 0) {
					viewHolder.tv_nick_name.setText(nickName);
				} else {
					viewHolder.tv_nick_name.setText("无昵称");
				}
				// The avatar URL doubles as the view's tag, which both the download callback and
				// the Handler use to find the view.
				String mImageUrl = "http://app-server.example/picsrv/show.php?" + "key=" + user.getAvatar() + "&w=100&h=100&p=1";
				System.out.println("Avatar path : " + mImageUrl);
				viewHolder.iv_avatar.setTag(mImageUrl);
				if (user.getAvatar() != null && user.getAvatar().length() > 0) {
					// A non-null immediate return is applied at once. The callback finds the view
					// by URL tag, so it only updates a row that still shows that URL.
					Bitmap bitmap = imageDownLoader.downloadImage(mImageUrl, new ImageDownLoader.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							ImageView imageView = (ImageView) listView.findViewWithTag(url);
							if (bitmap == null) {
								if (imageView != null) {
									imageView.setImageResource(R.drawable.avatar);
								}
							} else {
								if (imageView != null) {
									// A failed download falls back to the default avatar; a
									// success gets corners rounded with the same radius 15 as the
									// immediate path.
									imageView.setImageBitmap(ImageUtils.toRoundCorner(bitmap, 15));
								}
							}

						}
					}, true);
					if (bitmap != null) {
						bitmap = ImageUtils.toRoundCorner(bitmap, 15);
						viewHolder.iv_avatar.setImageBitmap(bitmap);
					}
				} else {
					viewHolder.iv_avatar.setImageResource(R.drawable.avatar);
				}
			}
		}
		// The comment icon opens the like/comment popup anchored at the icon.
		viewHolder.iv_comment.setOnClickListener(new OnCommentClickListener(position));
		return convertView;
	}

	// Parses the entry data as a Position and requests a static map image at zoom 17 into iv_map.
	// getView's later content step decides tv_content's final text and visibility.
	private void initTypePos(TimeLine timeLine) {
		// Position
		viewHolder.iv_map.setVisibility(View.VISIBLE);
		Position mPosition = JSON.parseObject(timeLine.getData(), Position.class);
		String url = "http://restapi.amap.com/v3/staticmap" + "?location=" + mPosition.getLot() + "," + mPosition.getLat() + "&"
				+ "zoom=17" + "&size=" + mWidth + "*" + mHeight + "&" + "markers=mid,,A:" + mPosition.getLot() + ","
				+ mPosition.getLat() + "&key=" + "YOUR_AMAP_KEY";
		imageLoader.displayImage(url, viewHolder.iv_map);
		String positionMessage = mPosition.getMsg();
		if (positionMessage != null && positionMessage.length() > 0) {
			viewHolder.tv_content.setText(mPosition.getMsg());
		} else {
			viewHolder.tv_content.setVisibility(View.GONE);
		}
		viewHolder.tv_address.setVisibility(View.VISIBLE);
		// With a cached city, occurrences of it are removed from the address. For example, city
		// "Springfield" and address "Springfield Main St" display " Main St". With no cached city,
		// the full address is shown.
		if (city != null) {
			String userPosition = mPosition.getAddr().replace("中国" + city, "");
			userPosition = mPosition.getAddr().replace(city, "");
			if (userPosition != null && city.length() > 0 && !city.equals(userPosition)) {
				viewHolder.tv_address.setText(userPosition);
			}
		} else {
			viewHolder.tv_address.setText(mPosition.getAddr());
		}
	}

	// Shows an activity entry. The data is parsed as More, the reply list is shown only when
	// replies exist, and the picture is loaded into iv_secretary.
	private void initTypeMore(TimeLine timeLine) {
		viewHolder.iv_secretary.setVisibility(View.VISIBLE);
		String moreStr = timeLine.getData();
		More more = JSON.parseObject(moreStr, More.class);
		List<TimeLineReply> reply = timeLine.getReplys();
		if (reply != null && reply.size() > 0) {
			viewHolder.lv_timeline_reply.setVisibility(View.VISIBLE);
		} else {
			viewHolder.lv_timeline_reply.setVisibility(View.GONE);
		}
		String imageUri = more.getPic();
		if (imageUri != null && imageUri.length() > 0) {
			// A picture value not starting with "http" is treated as a key on the app's picture
			// server; an empty value hides the image instead.
			if (!imageUri.startsWith("http")) {
				imageUri = "http://app-server.example/picsrv/show.php?" + "key=" + imageUri;
			}
			imageLoader.displayImage(imageUri, viewHolder.iv_secretary);
		} else {
			viewHolder.iv_secretary.setVisibility(View.GONE);
		}
	}

	// Builds an HTML list of likers' names in blue, separated by ", ". Ids of 0, ids absent from
	// the map, and every id when the map is empty are skipped.
	private void initZanList(TimeLine timeLine) {
		List<Integer> zans = timeLine.getZans();
		if (zans != null && zans.size() > 0) {
			viewHolder.tv_zan.setVisibility(View.VISIBLE);
			viewHolder.ll_zan.setVisibility(View.VISIBLE);
			String zanStr = "";
			for (int userid : zans) {
				if (userid != 0 && map != null && map.size() > 0) {
					if (map.containsKey(userid)) {
						UserInfo user = map.get(userid);
						// The 80-character limit counts the font tags too. With ten-character
						// names each adds 39 characters: a third name is still added at 78, and a
						// fourth is refused at 117.
						if (user != null && zanStr.length() < 80) {
							zanStr = zanStr
									+ "<font color=#406BB9>"
									+ ((user.getNickname() != null && !user.getNickname().equals("")) ? TextUtils.htmlEncode(user
											.getNickname()) : "用户ID" + userid) + "</font>, ";
						}
					}
				}
			}
			if (zanStr.length() > 0) {
				String zanUsers = "";
				// The "and N people liked" suffix needs the string to pass 80 characters and the
				// like count to reach the number of comma pieces. Three names split into four
				// pieces because of the trailing ", ", so at least four likes are needed.
				if (zanStr.length() > 80 && zans.size() >= zanStr.split(",").length) {
					zanUsers = "等" + zans.size() + "人赞";
				}
				// Drops the final ", " before the suffix is appended.
				zanStr = zanStr.substring(0, zanStr.length() - 2) + zanUsers;
				viewHolder.tv_zan.setText(Html.fromHtml(zanStr));
			} else {
				viewHolder.tv_zan.setVisibility(View.GONE);
				viewHolder.ll_zan.setVisibility(View.GONE);
			}
		} else {
			viewHolder.ll_zan.setVisibility(View.GONE);
			viewHolder.tv_zan.setVisibility(View.GONE);
		}
	}

	// Shows the trip block with the duration formatted from seconds and hides tv_content. Modes 1
	// to 4 are walk, bicycle, car and public transport; any other mode leaves the label and icon
	// unchanged.
	private void initTrip(Trip trip) {
		viewHolder.rl_trip_mode.setVisibility(View.VISIBLE);
		viewHolder.tv_trip_time.setText(StringUtils.intToXiaoShi(trip.getSeconds()));
		viewHolder.tv_content.setVisibility(View.GONE);
		switch (trip.getMode()) {
		case 1:
			viewHolder.tv_trip_mode_string.setText("步行");
			viewHolder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_walk);
			break;
		case 2:
			viewHolder.tv_trip_mode_string.setText("自行车");
			viewHolder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_bike);
			break;
		case 3:
			viewHolder.tv_trip_mode_string.setText("自驾车");
			viewHolder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_car);
			break;
		case 4:
			viewHolder.tv_trip_mode_string.setText("公共交通");
			viewHolder.iv_trip_image.setImageResource(R.drawable.timeline_carlife_bus);
		}
	}

	// Parses the data as FriendRequestBean. For subtype "add" the request message is appended to
	// the entry content after a space; other subtypes show the content alone.
	private void initFriendRequest(int position) {
		viewHolder.iv_comment.setVisibility(View.VISIBLE);
		FriendRequestBean friend = JSON.parseObject(list.get(position).getData(), FriendRequestBean.class);
		TimeLine timeLine = list.get(position);
		if (friend != null) {
			if (friend.getType().equals("add")) {
				String content = timeLine.getContent();
				if (!StringUtils.isEmpty(friend.getMessage())) {
					viewHolder.tv_content.setText(content + " " + friend.getMessage());
				} else {
					viewHolder.tv_content.setText(content);
				}
			} else {
				viewHolder.tv_content.setText(timeLine.getContent());
			}
		}
		viewHolder.tv_chepm_address.setVisibility(View.GONE);
	}

	// Parses the data as PhotoBean and shows its message, or a not-filled text when the message is
	// empty. The photo keys then choose between a single image, the grid, or nothing.
	private void initPhotoTimeLine(int position) {
		viewHolder.iv_comment.setVisibility(View.VISIBLE);
		PhotoBean photo = JSON.parseObject(list.get(position).getData(), PhotoBean.class);
		if (photo != null) {
			viewHolder.tv_content.setText(StringUtils.isEmpty(photo.getMessage()) ? "未填写" : photo.getMessage());
			viewHolder.tv_content.setVisibility(View.VISIBLE);
			viewHolder.gridView.setVisibility(View.GONE);
			if (photo.getContent() != null && photo.getContent().length() != 0) {
				// Keys are comma separated: "a" takes the single-image path, while "a,b" fills the
				// grid through GridViewNetAdapter when the first key is non-empty.
				final String[] evidence = photo.getContent().split(",");
				List<String> list = new ArrayList<String>();
				list = Arrays.asList(evidence);
				if (list.size() == 1 && list.get(0).length() > 0) {
					viewHolder.gridView.setVisibility(View.GONE);
					viewHolder.iv_map.setVisibility(View.VISIBLE);
					viewHolder.iv_map.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					final String tagString = list.get(0);
					String imageUrl = "http://app-server.example/picsrv/show.php?" + "key=" + list.get(0) + "&w=200&h=200&p=wh";
					System.out.println(imageUrl);
					Bitmap bitmap = imageDownLoader.downloadImage(imageUrl, new ImageDownLoader.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							ImageView imageView = (ImageView) listView.findViewWithTag(tagString);
							if (bitmap != null && imageView != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}, false);
					if (bitmap != null) {
						viewHolder.iv_map.setImageBitmap(bitmap);
					}
					// Tapping the single image opens the full-screen viewer at index 0 with the
					// full key array.
					viewHolder.iv_map.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, ViewPagerActivity.class);
							intent.putExtra("data", evidence);
							intent.putExtra("position", 0); // 启动activity时要显示的图片的位置
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 在activity为非fragment里启动activity时
																			// 设置该标志，若不设置，则会报错
							context.startActivity(intent);
						}
					});
				} else {
					viewHolder.iv_map.setVisibility(View.GONE);
					viewHolder.gridView.setVisibility(View.VISIBLE);
					if (list.size() > 0 && list.get(0).length() > 0) {
						viewHolder.gridView.setVisibility(View.VISIBLE);
						GridViewNetAdapter adapter = new GridViewNetAdapter(context, list, viewHolder.gridView);
						viewHolder.gridView.setAdapter(adapter);
						viewHolder.gridView.setOnItemClickListener(new OnGridItemClickListener(evidence));
					}
				}
			} else {
				viewHolder.gridView.setVisibility(View.GONE);
				viewHolder.iv_map.setVisibility(View.GONE);
			}
		}
		// Addresses are shown with the cached city removed; an empty or missing address shows a
		// fixed placeholder text.
		String address = photo == null ? null : photo.getAddress();
		if (address != null && address.length() > 0) {
			if (city != null) {
				String userPosition = address.replace("中国" + city, "");
				userPosition = address.replace(city, "");
				if (userPosition != null && city.length() > 0 && !city.equals(userPosition)) {
					viewHolder.tv_chepm_address.setText(userPosition);
				}
			}
		} else {
			viewHolder.tv_chepm_address.setText("未填写地址");
		}
	}

	// Fills a comment row: the entry content as text, plus the commented item, parsed from data as
	// ChePM, in the embedded block. The block shows its hashtag type (a default when empty),
	// plate, first evidence image and address.
	private void setTimeLineReplyData(View convertView,TimeLine timeLine){
		viewHolder.tv_content.setText(timeLine.getContent());
		viewHolder.tv_address.setVisibility(View.GONE);
		final ChePM chePM = JSON.parseObject(timeLine.getData(), ChePM.class);
		
		if (chePM != null) {
			viewHolder.rl_chepm_message.setVisibility(View.VISIBLE);
			String type = chePM.getType();
			if (type != null && type.length() > 0) {
				viewHolder.tv_chepm_type.setText("#" + type + "#");
			} else {
				viewHolder.tv_chepm_type.setText("#违章行车#");
			}
			
			
			String carNo = chePM.getCar_no();
			if (carNo != null && carNo.length() > 0) {
				if (showLastCarNo) {
					viewHolder.tv_carno.setText(carNo);
				} else {
					// Masks the final character, so a six-character plate shows its first five
					// characters followed by "×".
					viewHolder.tv_carno.setText(carNo.substring(0, carNo.length() - 1) + "×");
				}
			} else {
				viewHolder.tv_carno.setVisibility(View.GONE);
			}

			if (chePM.getEvidence() != null) {
				final String[] evidence = chePM.getEvidence().split(",");
				List<String> list = new ArrayList<String>();
				list = Arrays.asList(evidence);
				if (list.size() > 0 && list.get(0).length() > 0) {
					// Only the first evidence key is shown, at 300 by 300. Its URL tags the image
					// view so the callback, searching within this row's view, can find it.
					String downLoadUrl = "http://app-server.example/picsrv/show.php?key=" + evidence[0] + "&w=300&h=300&p=1";
					viewHolder.iv_chepm_image.setTag(downLoadUrl);
					
					Bitmap bitmap = imageDownLoader.downloadImage(downLoadUrl, new ImageDownLoader.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							ImageView imageView = (ImageView) convertView.findViewWithTag(downLoadUrl);
							if (bitmap != null && imageView != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}, false);
					// The immediate result is set even when it is null, which clears the recycled
					// image until the callback arrives.
					viewHolder.iv_chepm_image.setImageBitmap(bitmap);
				}
			}
			String address = chePM.getAddress();
			if (address != null && address.length() > 0) {
				if (city != null) {
					String userPosition = address.replace("中国" + city, "");
					userPosition = address.replace(city, "");
					if (userPosition != null && city.length() > 0 && !city.equals(userPosition)) {
						viewHolder.tv_chepm_address.setText(userPosition);
					}
				}
			} else {
				viewHolder.tv_chepm_address.setText("未填写地址");
			}

		}
	
	}
	
	@SuppressLint("NewApi")
	private void initChepm(int position) {
		viewHolder.iv_comment.setVisibility(View.VISIBLE);
		final ChePM chePM = JSON.parseObject(list.get(position).getData(), ChePM.class);
		if (chePM != null) {
			final String carno = chePM.getCar_no();
			String type = chePM.getType();
			String chePMDetail = chePM.getDetail();
			String violationType = (type != null && type.length() != 0) ? "#" + type + "#" : "#违章行车#";
			String comentDetail;
			// When showLastCarNo is set, the full plate is shown. Otherwise the plate is masked,
			// or left out when it is empty.
			if (showLastCarNo) {
				comentDetail = "<font color=#5877ba>" + (carno == null ? "null" : TextUtils.htmlEncode(carno)) + "</font>" + " "
						+ "<font color=#FF971B>" + TextUtils.htmlEncode(violationType) + "</font> ";
			} else if (StringUtils.isEmpty(carno)) {
				comentDetail = "<font color=#FF971B>" + TextUtils.htmlEncode(violationType) + "</font> ";
			} else {
				comentDetail = "<font color=#5877ba>" + TextUtils.htmlEncode(carno.substring(0, carno.length() - 1)) + "×</font>"
						+ " <font color=#FF971B>" + TextUtils.htmlEncode(violationType) + "</font> ";
			}
			if (chePMDetail != null && chePMDetail.length() > 0) {
				comentDetail = comentDetail + TextUtils.htmlEncode(chePMDetail);
			}
			viewHolder.tv_content.setVisibility(View.VISIBLE);
			viewHolder.tv_content.setText(Html.fromHtml(comentDetail));

			String address = chePM.getAddress();
			if (!StringUtils.isEmpty(address)) {
				viewHolder.tv_address.setVisibility(View.VISIBLE);
				// The city is removed only when the address is not exactly the city; an address
				// equal to the city is shown unchanged.
				if (city != null && city.length() > 0 && !address.equals(city)) {
					String userPosition = address.replace(city, "");
					viewHolder.tv_address.setText(userPosition);
				} else {
					viewHolder.tv_address.setText(address);
				}
			}
			String evidenceStr = chePM.getEvidence();
			if (StringUtils.isEmpty(evidenceStr)) {
				viewHolder.gridView.setVisibility(View.GONE);
				viewHolder.iv_map.setVisibility(View.GONE);
			} else {
				final String[] evidence = evidenceStr.split(",");
				List<String> list = new ArrayList<String>();
				list = Arrays.asList(evidence);

				// A single non-empty key shows one image in iv_map, tagged with that key so the
				// download callback can find it. Several keys with a non-empty first key fill the
				// grid instead.
				if (list.size() == 1 && list.get(0).length() > 0) {
					viewHolder.gridView.setVisibility(View.GONE);
					viewHolder.iv_map.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					final String tagStr = list.get(0);
					viewHolder.iv_map.setTag(tagStr);
					String imageUrl = "http://app-server.example/picsrv/show.php?" + "key=" + list.get(0) + "&w=200&h=200&p=wh";
					Bitmap bitmap = imageDownLoader.downloadImage(imageUrl, new ImageDownLoader.onImageLoaderListener() {
						@Override
						public void onImageLoader(Bitmap bitmap, String url) {
							ImageView imageView = (ImageView) listView.findViewWithTag(tagStr);
							if (bitmap != null && imageView != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}, false);
					if (bitmap != null) {
						viewHolder.iv_map.setImageBitmap(bitmap);
					}
					viewHolder.iv_map.setVisibility(View.VISIBLE);
					viewHolder.iv_map.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, ViewPagerActivity.class);
							intent.putExtra("data", evidence);
							intent.putExtra("position", 0); // 启动activity时要显示的图片的位置
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 在activity为非fragment里启动activity时
																			// 设置该标志，若不设置，则会报错
							context.startActivity(intent);
						}
					});
				} else if (list.size() > 1 && list.get(0).length() > 0) {
					viewHolder.gridView.setVisibility(View.VISIBLE);
					viewHolder.iv_map.setVisibility(View.GONE);
					GridViewNetAdapter adapter = new GridViewNetAdapter(context, list, viewHolder.gridView);
					viewHolder.gridView.setAdapter(adapter);
					viewHolder.gridView.setOnItemClickListener(new OnGridItemClickListener(evidence));
				}
			}
			// An empty plate falls back to a fixed no-plate text.
			viewHolder.carno.setText(carno == null || carno.length() == 0 ? "无车牌" : carno);
			viewHolder.chepm_type.setText((type != null && type.length() != 0) ? "#" + type + "#" : "#违章行车#");
		}
	}

	// Inflates the like/comment menu as a focusable popup next to the tapped icon. The like label
	// reads cancel when the current user id is already among the entry's likes.
	@SuppressLint("NewApi")
	private void showWindow(final View parent, final int position) {
		List<Integer> zans = list.get(position).getZans();
		int userid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
		int parentX, parentY;
		int[] location = new int[2];
		parent.getLocationInWindow(location);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.pop_timeline_menu, null);
		LinearLayout ll_like = (LinearLayout) view.findViewById(R.id.ll_like);
		LinearLayout ll_comment = (LinearLayout) view.findViewById(R.id.ll_comment);
		TextView tv_zan = (TextView) view.findViewById(R.id.tv_zan);
		if (zans != null && zans.contains(userid)) {
			tv_zan.setText("取消");
		} else {
			tv_zan.setText("赞");
		}
		ll_like.setOnClickListener(new OnLikeItemClickListener(position, userid));
		ll_comment.setOnClickListener(new OnCommentItemClickListener(position, parent));
		popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		// 设置可以获得焦点
		popup.setFocusable(true);
		// 设置弹窗外可点击
		popup.setOutsideTouchable(true);
		// 已设置动画
		popup.setAnimationStyle(R.style.PopupAnimationRight);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		// A background drawable is set so touches outside the popup reach it and can dismiss it.
		popup.setBackgroundDrawable(new BitmapDrawable());
		// 表示在屏幕上的某个点
		parentX = location[0] / 2;
		parentY = location[1] - 30;
		popup.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				// Outside touches dismiss the menu and are consumed.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popup.dismiss();
					flag = true;
				}
				return flag;
			}
		});
		if (!popup.isShowing()) {
			int xPos = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			popup.showAtLocation(parent, Gravity.NO_GRAVITY, parentX, location[1]);
		}
	}

	// Records the visible range for onScrollStateChanged and calls cancelTask on ImageDownLoader
	// on every scroll callback. Only the first call with visible rows also starts loading.
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.mFirstVisibleItem = firstVisibleItem;
		this.mVisibleItemCount = visibleItemCount;

		// 在这里防止第一次显示屏幕的时候，用户没有滚动屏幕，而不能下载图片的问题。
		if (isFirstEnter && visibleItemCount > 0) {
			showImage(mFirstVisibleItem, mVisibleItemCount);
			isFirstEnter = false;
		}
		cancelTask();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 仅当列表静止时才去下载图片
		if (scrollState == SCROLL_STATE_IDLE) {
			showImage(mFirstVisibleItem, mVisibleItemCount);
		}
	}

	/**
	 * 显示用户头像.
	 * 
	 * @param firstVisibleItem
	 * @param visibleItemCount
	 */
	public void showImage(int firstVisibleItem, int visibleItemCount) {
		int i;
		int endindex = firstVisibleItem + visibleItemCount - 4;
		for (i = firstVisibleItem; i < endindex; i++) {
			String mImageUrl = "http://app-server.example/picsrv/show.php?key=" + list.get(i).getAvatar() + "&w=200&h=200&p=1";
			// The view is looked up by its URL tag before the download starts, and the callback
			// sets the bitmap on that view.
			final ImageView mImageView = (ImageView) listView.findViewWithTag(mImageUrl);
			imageDownLoader.downloadImage(mImageUrl, new ImageDownLoader.onImageLoaderListener() {
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					if (mImageView != null && bitmap != null) {
						mImageView.setImageBitmap(bitmap);
					}
				}
			}, true);
		}
	}

	/**
	 * 取消正在下载的任务
	 */
	public void cancelTask() {
		imageDownLoader.cancelTask();
	}

	// Opens the full-screen viewer with every evidence key and the tapped cell's index as the
	// start position.
	public class OnGridItemClickListener implements AdapterView.OnItemClickListener {

		private String[] evidences;

		public OnGridItemClickListener(String[] evidences) {
			this.evidences = evidences;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(context, ViewPagerActivity.class);
			intent.putExtra("data", evidences);
			intent.putExtra("position", position); // 启动activity时要显示的图片的位置
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 在activity为非fragment里启动activity时
															// 设置该标志，若不设置，则会报错
			context.startActivity(intent);
		}
	}

	// Tapping a reply opens the comment screen aimed at that reply's author, with the parent
	// entry's position and id, under request code 200.
	private class OnCommentReplyItemClickListener implements ListView.OnItemClickListener {
		int pmPosition;

		private OnCommentReplyItemClickListener(int pmPosition) {
			this.pmPosition = pmPosition;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TimeLineReply timeLineReply = (TimeLineReply) parent.getItemAtPosition(position);
			Intent intent = new Intent(context, ActivityComment.class);
			int targetUserId = timeLineReply.getUser_id();
			String targetUserName;
			// An author missing from the map falls back to the logged-in user's nickname, or to an
			// empty name when no profile is cached.
			if (map.containsKey(targetUserId)) {
				targetUserName = map.get(targetUserId).getNickname();
			} else {
				targetUserName = mUserInfo == null ? "" : mUserInfo.getNickname();
			}
			intent.putExtra("targetUserName", targetUserName);
			intent.putExtra("position", pmPosition);
			intent.putExtra("msgid", list.get(pmPosition).getId());
			intent.putExtra("targetuserid", targetUserId);
			activity.startActivityForResult(intent, 200);
		}
	}

	// Comment menu item: for a logged-in user (uid not -1) it opens the comment screen on the
	// entry with target user 0 and onlyReply set, under request code 1. Otherwise it shows a
	// log-in prompt.
	private class OnCommentItemClickListener implements View.OnClickListener {
		private int position;
		private View parent;

		public OnCommentItemClickListener(int position, View parent) {
			this.position = position;
			this.parent = parent;
		}

		@Override
		public void onClick(View v) {
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
			}
			if (AppConfig.getUid(AppConfig.getSharedPreferences(context)) != -1) {
				Intent intent = new Intent(context, ActivityComment.class);
				int targetUserId = list.get(position).getUserId();
				String targetUserName;
				if (map.containsKey(targetUserId)) {
					targetUserName = map.get(targetUserId).getNickname();
				} else {
					targetUserName = mUserInfo.getNickname();
				}
				intent.putExtra("targetUserName", targetUserName);
				intent.putExtra("position", position);
				intent.putExtra("msgid", list.get(position).getId());
				intent.putExtra("targetuserid", 0);
				intent.putExtra("onlyReply", true);
				((Activity) context).startActivityForResult(intent, 1);
			} else {
				UIHelper.ToastMessage(context, "请先登录");
			}
		}
	}

	// Like menu item: toggles the current user's like. The likes list is captured when the popup
	// is built, so the choice between like and unlike follows that moment's state.
	private class OnLikeItemClickListener implements View.OnClickListener {
		int position;
		List<Integer> zans;
		int userid;

		private OnLikeItemClickListener(int position, int userid) {
			this.userid = userid;
			this.position = position;
			zans = list.get(position).getZans();
			AppConfig.getUid(AppConfig.getSharedPreferences(context));
		}

		@Override
		public void onClick(View v) {
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
			}
			if (AppConfig.getUid(AppConfig.getSharedPreferences(context)) != -1) {
				final int msgid = list.get(position).getId();
				if (zans != null && zans.contains(userid)) {
					// A broadcast with this action carries the row position, with "unzan" marking
					// a removal. The server request follows, and its response is ignored.
					Intent msgIntent = new Intent("com.ixvofen.chepm.TIMELINE_RECEIVED_ACTION");
					msgIntent.putExtra("unzan", true);
					msgIntent.putExtra("position", position);
					context.sendBroadcast(msgIntent);
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("msgid", msgid + "");
					params.put("userid", userid + "");
					// The request carries the message id, the user id and the stored "imei"
					// preference, which is empty when unset.
					String mImei = AppConfig.getSharedPreferences(context).getString("imei", "");
					params.put("imei", mImei);
					client.post("https://app-server.example/api/?do=unzan_timeline", params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, String content) {
						}
					});
				} else {
					Intent msgIntent = new Intent("com.ixvofen.chepm.TIMELINE_RECEIVED_ACTION");
					msgIntent.putExtra("position", position);
					context.sendBroadcast(msgIntent);
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("msgid", msgid + "");
					params.put("userid", userid + "");
					String mImei = AppConfig.getSharedPreferences(context).getString("imei", "");
					params.put("imei", mImei);
					client.post("https://app-server.example/api/?do=zan_timeline", params, new AsyncHttpResponseHandler() {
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

	// Opens the popup menu for this row, anchored at the tapped icon.
	private class OnCommentClickListener implements View.OnClickListener {

		private int position;

		public OnCommentClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			showWindow(v, position);
		}
	}

	// Caches the views of fragment_main_item so recycled rows skip findViewById; one holder covers
	// the fields of every row type.
	public static class ViewHolder {
		private TextView top;
		public ImageView iv_avatar;
		/** 昵称 */
		public TextView tv_nick_name;
		/** 发布时间 */
		public TextView tv_post_time;
		/** 消息类型 */
		public TextView tv_message_type;
		/** 消息类型图片 */
		public ImageView iv_timeline_type;
		/** 信息内容 */
		public TextView tv_content;
		/** 地址 */
		public TextView tv_address;
		/** 评论 */
		public TextView tv_comment;
		/** 图片 */
		public GridViewNoScroll gridView;
		public ImageView iv_comment;
		public TextView carno;
		public TextView chepm_type;
		/** 显示赞的列表 */
		private TextView tv_zan;
		private ImageView iv_map;
		private ListViewForScrollView lv_timeline_reply;
		private LinearLayout ll_zan;
		private RelativeLayout rl_chepm_message;
		private TextView tv_chepm_type;
		private TextView tv_chepm_address;
		private TextView tv_carno;
		private ImageView iv_chepm_image;
		private ImageView iv_secretary;
		private RelativeLayout rl_trip_mode;
		private TextView tv_trip_mode_string;
		private TextView tv_trip_time;
		private ImageView iv_trip_image;
	}

	// Opens the poster's profile unless the poster is the current user. The profile comes from the
	// user map, so a poster absent from it is passed as null data.
	private class OnAvatarClickListener implements View.OnClickListener {
		
		private int position;
		
		public OnAvatarClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			int userId = list.get(position).getUserId();
			int mUserId = AppConfig.getUid(AppConfig.getSharedPreferences(context));
			if (mUserId != userId) {
				Intent intent = new Intent(context, ActivityUserInfo.class);
				Bundle bundle = new Bundle();
				UserInfo userInfo = map.get(userId);
				bundle.putSerializable("data", userInfo);
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}
}
