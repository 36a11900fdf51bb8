/*
 * Binds a list of ChatMessage records to chat bubbles. Each row is sorted by whether the sender is
 * the signed-in user (the uid is read once from shared preferences) and by what the content holds:
 * text, a picture-server key prefixed "img:", or a local file path prefixed "imgLocal:".
 * getItemViewType does this classification, and getView uses the resulting type to choose which
 * views, names and image source to show. Avatars and nicknames for the user's own messages come
 * from a cached "userinfo" JSON string, while other senders' come from the message itself. Tapping
 * a picture opens ViewPagerActivity.
 */
package com.ixvofen.chepm.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixvofen.chepm.R;
import com.ixvofen.chepm.ViewPagerActivity;
import com.ixvofen.chepm.app.AppConfig;
import com.ixvofen.chepm.bean.ChatMessage;
import com.ixvofen.chepm.bean.UserInfo;
import com.ixvofen.chepm.bean.timeline.TimeLineUtility;
import com.ixvofen.chepm.utils.ACache;
import com.ixvofen.chepm.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {

	/**
	 * Row view type ids returned by getItemViewType; the highest is 6, so getViewTypeCount must
	 * stay above it, as Android requires every type to be below that count.
	 */
	private final static int TYPE_MY = 0;
	private final static int TYPE_OTHER = 2;
	private final static int TYPE_MY_PIC = 3;
	private final static int TYPE_OTHER_PIC = 4;
	private final static int TYPE_MY_PIC_LOCAL = 5;
	private final static int TYPE_OTHER_PIC_LOCAL = 6;

	/**
	 * Avatar display options, built by initAvatarImageLoadOption in the constructor; message
	 * pictures are loaded without them.
	 */
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private Context context;
	private ListView listView;
	private List<ChatMessage> chatList;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private ACache mCache;
	/**
	 * Signed-in user's id; a message whose from_user_id equals it is drawn as the user's own, on
	 * the right-hand layout.
	 */
	private int userid;

	public ChatMessageAdapter(Context context, List<ChatMessage> chatList,
			ListView listView) {
		this.context = context;
		this.chatList = chatList;
		this.listView = listView;
		this.initAvatarImageLoadOption();
		mCache = ACache.get(context);
		
		inflater = LayoutInflater.from(context);

		// 获取 ImageLoader 实例
		imageLoader = ImageLoader.getInstance();

		SharedPreferences mSharedPreferences = AppConfig
				.getSharedPreferences(context);
		userid = AppConfig.getUid(mSharedPreferences);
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
		return 7;
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage chat = chatList.get(position);
		String content = chat.getContent();
		int from_user_id = chat.getFrom_user_id();
		// The sender decides the my/other branch, and the content prefix decides text versus
		// picture. "imgLocal:" does not start with "img:" because their fourth characters differ,
		// so the two prefix checks never overlap. For example, "img:abc" from another user yields
		// TYPE_OTHER_PIC.
		if (from_user_id == userid) {
			if (content.startsWith("img:")) {
				return TYPE_MY_PIC;
			} else if (content.startsWith("imgLocal:")) {
				return TYPE_MY_PIC_LOCAL;
			} else {
				return TYPE_MY;
			}
		} else {
			if (content.startsWith("img:")) {
				return TYPE_OTHER_PIC;
			} else if (content.startsWith("imgLocal:")) {
				return TYPE_OTHER_PIC_LOCAL;
			} else {
				return TYPE_OTHER;
			}
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		ChatMessage chatMessage = chatList.get(position);

		String avatar = null;
		String nickname;
		String imgUrl;
		// New rows inflate the right-hand layout for the user's own messages and the left-hand one
		// otherwise. Reuse relies on ListView only handing back a convertView of the same view
		// type, which keeps sender side and layout matched.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			int from_user_id = chatMessage.getFrom_user_id();
			if (from_user_id == userid) {
				convertView = inflater.inflate(R.layout.chat_item_right, null);
			} else {
				convertView = inflater.inflate(R.layout.chat_item_left, null);
			}

			viewHolder.avatar = (ImageView) convertView
					.findViewById(R.id.avatar);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.sendTime = (TextView) convertView
					.findViewById(R.id.sendTime);
			viewHolder.iv_photo = (ImageView) convertView
					.findViewById(R.id.iv_photo);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		int type = getItemViewType(position);

		// Parsed on every bind; its avatar and nickname are read only in the TYPE_MY cases.
		UserInfo userinfo = JSON.parseObject(mCache.getAsString("userinfo"),
				UserInfo.class);

		// 点击图片，放大
		viewHolder.iv_photo.setOnClickListener(new OnImageClick(position,
				chatMessage.getContent().replace("img:", "")
						.replace("imgLocal:", "")));

		switch (type) {
		case TYPE_MY:
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.iv_photo.setVisibility(View.GONE);
			avatar = userinfo.getAvatar();
			nickname = userinfo.getNickname();
			// Text rows get emoticon spans and a send time; picture rows leave sendTime as it was.
			addEmotions(viewHolder, chatMessage);
			break;
		case TYPE_OTHER:
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.iv_photo.setVisibility(View.GONE);
			avatar = chatMessage.getAvatar();
			nickname = chatMessage.getNickname();
			addEmotions(viewHolder, chatMessage);
			break;
		case TYPE_MY_PIC:
			viewHolder.content.setVisibility(View.GONE);
			viewHolder.iv_photo.setVisibility(View.VISIBLE);
			avatar = userinfo.getAvatar();
			nickname = userinfo.getNickname();

			imgUrl = "http://api.example/picsrv/show.php?key="
					+ chatMessage.getContent().replace("img:", "")
					+ "&w=300&h=300&p=wh";
			imageLoader.displayImage(imgUrl, viewHolder.iv_photo);
			break;
		case TYPE_OTHER_PIC:
			viewHolder.content.setVisibility(View.GONE);
			viewHolder.iv_photo.setVisibility(View.VISIBLE);
			avatar = chatMessage.getAvatar();
			nickname = chatMessage.getNickname();
			imgUrl = "http://api.example/picsrv/show.php?key="
					+ chatMessage.getContent().replace("img:", "")
					+ "&w=300&h=300&p=wh";
			imageLoader.displayImage(imgUrl, viewHolder.iv_photo);
			break;
		case TYPE_MY_PIC_LOCAL:
			viewHolder.content.setVisibility(View.GONE);
			viewHolder.iv_photo.setVisibility(View.VISIBLE);
			avatar = userinfo.getAvatar();
			nickname = userinfo.getNickname();
			imgUrl = "file://"
					+ chatMessage.getContent().replace("imgLocal:", "");
			imageLoader.displayImage(imgUrl, viewHolder.iv_photo);
			break;
		case TYPE_OTHER_PIC_LOCAL:
			viewHolder.content.setVisibility(View.GONE);
			viewHolder.iv_photo.setVisibility(View.VISIBLE);
			avatar = chatMessage.getAvatar();
			nickname = chatMessage.getNickname();
			imgUrl = "file://"
					+ chatMessage.getContent().replace("imgLocal:", "");
			imageLoader.displayImage(imgUrl, viewHolder.iv_photo);
			break;
		default:
			break;
		}

		// Whatever the type, the avatar key chosen above is loaded with the rounded, cached
		// options and the fade-in listener.
		imgUrl = "http://api.example/picsrv/show.php?key=" + avatar
				+ "&w=300&h=300&p=" + 1;
		imageLoader.displayImage(imgUrl, viewHolder.avatar, options,
				animateFirstListener);
		return convertView;
	}

	/**
	 * Holds a row's child views in the row's tag so rebinding skips findViewById.
	 */
	private class ViewHolder {

		private ImageView avatar;
		private ImageView iv_photo;
		private TextView content;
		private TextView sendTime;
	}

	/**
	 * Turns emoticon codes in the text into image spans via TimeLineUtility, and formats the long
	 * dateadd as the send-time string.
	 */
	private void addEmotions(ViewHolder viewHolder, ChatMessage chat) {
		String str = chat.getContent();
		viewHolder.content.setText(TimeLineUtility
				.convertNormalStringToImgSpan(str));
		String sendTime = StringUtils.toStringFromLong(chat.getDateadd());
		viewHolder.sendTime.setText(sendTime);
	}

	/**
	 * Shows the default avatar drawable while loading, for an empty key and on failure. It caches
	 * in memory and on disk, honours EXIF orientation and rounds corners with radius 6.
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
	 * Fades an image in over 500 ms only the first time its URI finishes loading. The static
	 * synchronized list is shared by every adapter instance in the process, so later loads of the
	 * same URI, such as after scrolling back, appear without animation. A null bitmap skips the
	 * fade but still reaches the superclass callback.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);// 图片加载完成后渐入的动画时间
					displayedImages.add(imageUri);
				}
			}
			super.onLoadingComplete(imageUri, view, loadedImage);
		}
	}

	/************************ 图片查看器 **********************/

	private class OnImageClick implements View.OnClickListener {

		/**
		 * Row position and picture path, captured when the row is bound, with both prefixes
		 * already stripped.
		 */
		int position = 0;
		String imagePath = "";

		public OnImageClick(int position, String imagePath) {
			this.position = position;
			this.imagePath = imagePath;
		}

		@Override
		public void onClick(View view) {
			// The viewer receives a one-element array holding this path plus the list position.
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's context is not an
			// Activity.
			String[] evidence = { imagePath };
			Context context = view.getContext();
			Intent intent = new Intent(context, ViewPagerActivity.class);
			intent.putExtra("data", evidence);
			intent.putExtra("position", position);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		}

	}
}
