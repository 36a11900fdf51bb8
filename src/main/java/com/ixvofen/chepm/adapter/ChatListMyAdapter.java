/*
 * Shows one row per ChatMessage in a conversation list, counting the other party as the peer. The
 * peer is the sender unless the current user sent the message, in which case it is the recipient.
 * The current user id is read from shared preferences once, in the constructor. getItemViewType
 * looks the peer up in the unread map, and getView uses that type to show a BadgeView with the
 * count on the avatar. The avatar loads through ImageLoader with rounded, cached options, and the
 * fade-in animation runs only the first time a URI loads. The time and message preview are
 * formatted from the message's timestamp and content.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvofen.chepm.R;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChatMessage;
import com.ixvofen.chepm.bean.timeline.TimeLineUtility;
import com.ixvofen.chepm.utils.StringUtils;
import com.ixvofen.chepm.view.BadgeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChatListMyAdapter extends BaseAdapter {

	/**
	 * Both codes must stay below getViewTypeCount(), which returns 2.
	 */
	private static final int TYPE_UNREAD = 1;
	private static final int TYPE_READ = 0;

	private LayoutInflater inflater;
	private Context context;
	private ImageLoader imageLoader;
	private ListView listView;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private List<ChatMessage> chatList;
	/**
	 * Maps a peer user id to that peer's unread message count; it may be null or empty.
	 */
	private Map<Integer, Integer> map;
	/**
	 * Read once here, so a login change after construction is not reflected until a new adapter is
	 * built.
	 */
	private int userid;

	public ChatListMyAdapter(Context context, List<ChatMessage> chatList,
			Map<Integer, Integer> map, ListView listView, String unreadLetterStr) {
		this.map = map;
		this.context = context;
		this.chatList = chatList;
		this.listView = listView;
		// The display options must exist before any getView call, because avatar loading passes
		// them to displayImage.
		initAvatarImageLoadOption();
		imageLoader = ImageLoader.getInstance();
		inflater = LayoutInflater.from(context);
		userid = AppConfig.getUid(AppConfig.getSharedPreferences(context));
	}

	@Override
	public int getCount() {
		return chatList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage chatMessage = chatList.get(position);
		int from_user_id = chatMessage.getFrom_user_id();
		int to_user_id = chatMessage.getTo_user_id();
		if (map != null && map.size() > 0) {
			int user_id = from_user_id;
			if (userid == from_user_id) {
				user_id = to_user_id;
			}
			if (map.containsKey(user_id)&& map.get(user_id) > 0) {
				return TYPE_UNREAD;
			} else {
				return TYPE_READ;
			}
		}
		return TYPE_READ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		ChatMessage chatMessage = chatList.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_letter_my_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			viewHolder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			viewHolder.tv_new_message = (TextView) convertView.findViewById(R.id.tv_new_message);
			viewHolder.rl_content = (RelativeLayout) convertView.findViewById(R.id.rl_content);
			viewHolder.badge = (TextView) convertView.findViewById(R.id.badge);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		
		// A new badge object is created for each bind and hidden by default. It is shown only on
		// the unread branch below.
		BadgeView badge = new BadgeView(context, viewHolder.iv_avatar);
		badge.setBadgeMargin(1, 1);
		badge.hide();
		if (getItemViewType(position) == TYPE_READ) {
			badge.hide();
		} else {
			int from_user_id = chatMessage.getFrom_user_id();
			int to_user_id = chatMessage.getTo_user_id();
			int user_id = from_user_id;
			if (userid == from_user_id) {
				user_id = to_user_id;
			}
			// Unboxing is safe here because this branch runs only after getItemViewType found the
			// key with a count above 0. For the same reason, the check below always passes.
			int cnt = map.get(user_id);
			if (cnt > 0) {
				badge.setText("" + cnt);
			}
			badge.show();
		}
		
		String avatar = chatMessage.getAvatar();
		// A null avatar skips the image request and shows the default avatar.
		if (avatar != null) {
			// The URL is the avatar key plus a fixed 300x300 size query, loaded with the rounded
			// options and the fade-in listener.
			String imageUrl = "http://chepm.example/"
					+ "picsrv/show.php?key=" + avatar + "&w=300&h=300&p=1";
			imageLoader.displayImage(imageUrl, viewHolder.iv_avatar, options,
					animateFirstListener);
		} else {
			imageLoader.displayImage(null, viewHolder.iv_avatar, options);
		}

		String nickname = "" + chatMessage.getNickname();
		// An empty nickname, as judged by StringUtils.isEmpty, shows a fixed fallback label.
		if (!StringUtils.isEmpty(nickname)) {
			viewHolder.tv_nickname.setText(nickname);
		} else {
			viewHolder.tv_nickname.setText("无昵称");
		}
		
		long dateAddLong = chatMessage.getDateadd();
		// The string form is needed because isToday and friendly_time take text, while today's
		// clock time is formatted straight from the long value.
		String dateAdd = StringUtils.toStringFromLong(dateAddLong);
		if (StringUtils.isToday(dateAdd)) {// 本日,取时间点
			String dataText = StringUtils.toStringTimeFromLong(dateAddLong);
			viewHolder.tv_time.setText(dataText);
		} else {// 非本日,显示友好时间
			String dataText = StringUtils.friendly_time(dateAdd);
			viewHolder.tv_time.setText(dataText);
		}

		String tv_new_message = chatMessage.getContent();
		// Content must be non-null. A leading "img:" marks an image message, whose preview is a
		// fixed label rather than the raw content.
		if (tv_new_message.startsWith("img:")) {
			viewHolder.tv_new_message.setText("[图片]");
		} else {
			viewHolder.tv_new_message.setText(TimeLineUtility.convertNormalStringToImgSpan(tv_new_message));
		}

		return convertView;
	}

	private class ViewHolder {
		private TextView tv_time;
		private ImageView iv_avatar;
		private TextView tv_nickname;
		private TextView tv_new_message;
		private RelativeLayout rl_content;
		private TextView badge;
	}

	/**
	 * One avatar drawable covers loading, an empty URI and a failed load. Images are cached in
	 * memory and on disk, EXIF orientation is applied, and corners are rounded with radius 6.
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
	 * displayedImages is static, so it is shared by every adapter instance for the life of the
	 * class. A URI fades in only on its first successful load; later loads display without
	 * animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap skips the fade and the bookkeeping, so a failed load does not mark the
			// URI as already shown.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
			// The base listener still runs after the fade bookkeeping.
			super.onLoadingComplete(imageUri, view, loadedImage);
		}
	}
}
